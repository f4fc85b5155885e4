/*
 * Holds one record's attributes as an ordered list. Lookups by name scan the list and return the
 * first match, so duplicate names are allowed but only the first one is found. Instances convert
 * to and from FormData, and copy duplicates each attribute.
 */
package com.torlavex.cs;

import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FormItem implements FormAttributed {
    private final List<FormAttribute> attributes = new ArrayList<FormAttribute>();
    
    public FormItem() {
    }
    
    public FormItem(FormData o) {
        // Takes the FormData values by reference, in Hashtable order; every value must be a
        // FormAttribute.
        final List<FormAttribute> oFas = Collections.list(o.enumValues());
        for (FormAttribute attr : oFas ) {
        	attributes.add(attr);
        }
    }
    
    public FormItem copy() {
        FormItem res = new FormItem();
        for (int i = 0; i < attributeCount(); i++) {
            FormAttribute oFa = getAttribute(i);
            res.addAttribute(oFa.copy());
        }
        return res;
    }

    public void retainAttributes(List<String> sAttrNames) {
        Set<String> sWhiteList = new HashSet<String>(sAttrNames);
        // task_number and problem_number are always kept, even when they are absent from the list.
        sWhiteList.add("task_number");
        sWhiteList.add("problem_number");
        Iterator<FormAttribute> iter = attributes.iterator();
        while (iter.hasNext()) {
            FormAttribute formAttr = iter.next();
            String attrName = formAttr.getName();
            if (!sWhiteList.contains(attrName)) {
                // Removes through the iterator so the list can shrink during the walk.
                iter.remove();
            }
        }
    }
	
    public Enumeration enumAttributes() {
        return Collections.enumeration(attributes);
    }

	public boolean hasAttribute(String sName) {
		try {
			// getAttribute throws instead of returning null for a missing name, so the catch is
			// what yields false.
			FormAttribute oFa = getAttribute(sName);
			return oFa != null;
		} catch (IndexOutOfBoundsException oIoobe) {
			return false;
		}
    }
	
	public void addAttribute(FormAttribute oFa) {
    	attributes.add(oFa);
    }

    public int attributeCount() {
        return attributes.size();
    }

	public FormData getAttributes() {
		// The attributes are shared, not copied, and keyed by name, so duplicates collapse to the
		// last one in list order.
		FormData oFd = new FormData();
		for (FormAttribute oFa : attributes) {
            oFd.addAttribute(oFa);
		}
		return oFd;
	}
	
    public FormAttribute getAttribute(int i) {
        return attributes.get(i);
    }

    // Returns null instead of throwing when the attribute is unknown.
    public FormAttribute getAttributeNoException(String sAttrName) {
        try {
            return getAttribute(sAttrName);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }
    
    public FormAttribute getAttribute(String sAttrName) {
    	FormAttribute oAttribute = getAttributeOrNull(sAttrName);
    	// A missing name throws IndexOutOfBoundsException rather than returning null.
    	if (oAttribute == null) {
    		throw new IndexOutOfBoundsException("Unknown attribute: " + sAttrName);
    	}
		return oAttribute;
	}
    
    public FormAttribute getAttributeOrNull(String sAttrName) {
        for (int i = 0; i < attributeCount(); i++) {
            if (attributes.get(i).getName().equals(sAttrName)) {
                return attributes.get(i);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("*** Begin FormItem ***" + PTUtility.Line_Separator);
        sb.append("AttributeCount : " + attributeCount() + PTUtility.Line_Separator);
        for (int i = 0; i < attributeCount(); i++) {
            sb.append(getAttribute(i).toString());
        }
        sb.append("*** End FormItem ***" + PTUtility.Line_Separator);
        return sb.toString();
    }
}
