package com.torlavex.cs.bulk;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.ListboxDependencies;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Decides which CR attributes may be offered for bulk modify. Every attribute is allowed except
 * state transition attributes and internal attributes.
 */
public class BulkModifyUtils { 

    public static final String SCCS_ID = "@(#) %full_filespec: BulkModifyUtils.java,20:java:W#1 %";
	
	final ListboxDependencies listboxes = PTUtility.getCRProcessSecurity().getListboxDependencies();

	private final Set nonBulkModifyAttributes;

	/**
	 * The excluded set is built once per instance and cannot change afterwards.
	 */
	public BulkModifyUtils() {
		Set s = new HashSet();
		s.addAll(getTransitionAttributeNames());
		s.addAll(getInternalAttributes());
		nonBulkModifyAttributes = Collections.unmodifiableSet(s);
	}

	/**
	 * Collects the PT_DATE_ATTR and PT_USER_ATTR attribute names of the states
	 * of the first lifecycle. The "resolver" user attribute is skipped.
	 * 
	 * @return the transition attribute names
	 */
	private static List<String> getTransitionAttributeNames() {
		List<String> attributes = new ArrayList<String>();
		CrProcessSecurity security = PTUtility.getCRProcessSecurity();
		// Only the first lifecycle is read, so at least one lifecycle must exist or indexing 0
		// throws.
		Node[] states = security.getStates((security.getLifeCycles())[0]);
		for(int i = 0; i < states.length; i++) {
			String dateAttr = XmlMgrBase.getElementValue(XmlMgrBase.getChildElementByTagName(states[i], "PT_DATE_ATTR"));
			if(null != dateAttr) attributes.add(dateAttr);
			String userAttr = XmlMgrBase.getElementValue(XmlMgrBase.getChildElementByTagName(states[i], "PT_USER_ATTR"));
			if( (null != userAttr) && (!userAttr.equals("resolver"))) attributes.add(userAttr);
		}
		return attributes;
	}

	/**
	 * Checks the "SOURCE_ATTRIBUTES" ptconfig list  for attributes that are not safe for bulk modifying, and keeps track of them.
	 */
	private static List<String> getInternalAttributes() { 
		final List<String> internalAttributes = new ArrayList<String>();
		ConfigEntry entry = PTUtility.getSystemData().GetValueListBoxEntry("SOURCE_ATTRIBUTES");
    for(int i = 0; i < entry.SizeValues(); i++)
    {
			String attribute = entry.GetValuebyIndex(i);
			// Names starting with "_" are internal, except _COMMENTS, which stays bulk modifiable.
			if(attribute.startsWith("_") && !attribute.equals("_COMMENTS")) {
        internalAttributes.add(attribute);
			} else {
        // The listed data type codes always exclude the attribute. Type 11 excludes it only when
        // one of its listbox ancestors starts with "_".
        switch(PTUtility.getSystemData().GetAttributeEntry(attribute).GetDataType())
        {
            case 157:
            case 296:
            case 361:
            case 285:
            case 201:
            case 199:
            case 306:
            internalAttributes.add(attribute);
            break;
            case 11:
            if(hasAncestorWithUnderscore(attribute))
                internalAttributes.add(attribute);
            break;
            default:
            break;
        }
		  }
		}
    
    // These core attributes are excluded even when SOURCE_ATTRIBUTES does not list them.
    internalAttributes.add("crstatus");
    internalAttributes.add("problem_number"); 
    internalAttributes.add("creator");
    internalAttributes.add("owner");
    internalAttributes.add("submitter");
    internalAttributes.add("create_time");
    internalAttributes.add("modify_time");
    internalAttributes.add("created_in");
		return internalAttributes;
	}

	private static boolean hasAncestorWithUnderscore(String attribute) {
		ListboxDependencies listboxes = PTUtility.getCRProcessSecurity().getListboxDependencies();
		for(Iterator iter =listboxes.getAncestors(attribute).iterator(); iter.hasNext();  ) {
			String ancestor = (String) iter.next();
			if(ancestor.startsWith("_")) return true;
		}
		return false;
	}
	
	/**
	 * Given a list of attribute names, returns the attributes that must be
	 * modified together with them: for each attribute not yet included, its
	 * whole listbox family is appended to the result.
	 * 
	 * @param attributes a collection of attribute names.
	 * @return the collection of attributes that MUST be modified 
	 */
	public List calculateRequiredAttributes(List attributes) {
		// Attributes already added through an earlier family are skipped. removeAll before addAll
		// keeps the list free of duplicates and moves overlapping members next to their new
		// family. For example, [x, y] with family(x)=[x] and family(y)=[y, z] gives [x, y, z].
		List includedAttributesList = new ArrayList(attributes.size() * 2);
		for(Iterator iter = attributes.iterator(); iter.hasNext(); ) {
			String attr = (String)iter.next();
			if(includedAttributesList.contains(attr)) continue;
			List family = listboxes.getFamily(attr);
			includedAttributesList.removeAll(family);
			includedAttributesList.addAll(family);
		}
		return includedAttributesList;
	}

	public String getBulkModifyAttributeInfoAsJavascript(String javascriptVarName) {
		StringBuilder sb = new StringBuilder(1024);
		sb.append("var " + javascriptVarName + " = new Array();" + PTUtility.Line_Separator);
    ConfigEntry entry = PTUtility.getSystemData().GetValueListBoxEntry("SOURCE_ATTRIBUTES");

		// i walks the config list while l counts only emitted entries, so the JavaScript array has
		// no gaps. For example, if entry 1 of 3 is excluded, entries 0 and 2 become [0] and [1].
		for(int i = 0, l = 0; i < entry.SizeValues(); i++) { 
			String name = entry.GetValuebyIndex(i);
      String label = entry.GetLabelbyIndex(i);
			if(isBulkModifiableAttribute(name)) {
        sb.append(javascriptVarName + "[" + l + "] = new Object();" + PTUtility.Line_Separator);
				// Names and labels go through escape16 and are decoded by unescape in the browser.
				sb.append(javascriptVarName + "[" + l + "].name = unescape('" + PTUtility.escape16(name) + "');" + PTUtility.Line_Separator);
				sb.append(javascriptVarName + "[" + l + "].label = unescape('" + PTUtility.escape16(label) + "');" + PTUtility.Line_Separator);
				l++;
			}
		}
		return sb.toString();
	}

	/**
	 * Checks to see if the given attribute "attr" may be bulk modified.
	 * @param attr - The name of the attribute to be checked.
	 * @return true if the attribute is bulk modifiable.
	 */
	public boolean isBulkModifiableAttribute(String attr) {
		return !nonBulkModifyAttributes.contains(attr);
	}

}
