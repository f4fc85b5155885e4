/*
 * Holds a form's attributes in a Hashtable keyed by attribute name, together with a context type
 * that marks a bulk or single-record operation. Values are usually FormAttribute objects, but
 * addItem can store FormItem objects in the same map, so the typed getters cast and throw
 * ClassCastException when they meet the other kind. Static factories build request data from a
 * process definition and a list of names. Helpers such as trim, addAncestors and
 * removeAllForcedInAttributes edit the map in place. Iteration order follows the Hashtable, not
 * insertion order.
 */
package com.torlavex.cs;

import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.process.ListboxDependencies;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class FormData implements FormAttributed {
    private static final Logger log = Logger.getLogger(FormData.class);
	
    /** The mode of operation that creates an instance of this class 
     ** belongs to a bulk aspect (work with multiple CRs)
     **/
    public static final int CONTEXT_SET_FROM_BULK_OP   = 0;
    
    /** The mode of operation that creates an instance of this class 
     ** belongs to a CR/attribute centric aspect (work with one CR).
     **/
    public static final int CONTEXT_SET_FROM_SINGLE_OP = 1;
    
    /**
     * Shared store for attributes and items; each name maps to one value, so adding a second entry
     * under an existing name replaces the first.
     */
    private final Hashtable<String, Object> queryData;
    private int iType;

    public FormData() {
        queryData = new Hashtable<String, Object>();
        iType = FormData.CONTEXT_SET_FROM_SINGLE_OP;
    }

    /**
     * Copies at the attribute level: each value is duplicated with FormAttribute.copy, so edits to
     * the copy do not reach other. Every value must be a FormAttribute, because a stored FormItem
     * makes the cast throw ClassCastException.
     */
    public FormData(FormData other) {
        iType     = other.iType; 
        queryData = new Hashtable<String, Object>(other.queryData.size());
        for (Map.Entry<String, Object> entry : other.queryData.entrySet()) {
            FormAttribute attr = (FormAttribute) entry.getValue();
            queryData.put(entry.getKey(), attr.copy());
        }
    }

    public boolean hasItem(String sName) {
        return queryData.containsKey(sName);
    }

    public FormItem getItem(String sName) {
        return (FormItem) queryData.get(sName);
    }

    public void addItem(String sName, FormItem oFi) {
        queryData.put(sName, oFi);
    }

    public void removeItem(String sName) {
        queryData.remove(sName);
    }

    public boolean hasAttribute(String sName) {
        return queryData.containsKey(sName);
    }

    public FormAttribute getAttribute(String sName) {
        return (FormAttribute) queryData.get(sName);
    }

    /**
     * The key comes from getName(), which for a non-generic attribute reads its config entry. The
     * key is therefore the configured name, and an attribute already stored under that name is
     * replaced.
     */
    public void addAttribute(FormAttribute oFa) {
        queryData.put(oFa.getName(), oFa);
    }

    public void addAllAttributes(FormData oFd) {
        // The values are copied into a list before the loop, so the walk does not run over a map
        // that is changing, which matters when oFd is this object. The attributes themselves are
        // shared, not copied.
        final List<?> oFas = Collections.list(oFd.enumValues());
        for (Iterator<?> it = oFas.iterator(); it.hasNext();) {
            addAttribute((FormAttribute) it.next());
        }
    }

    public void removeAllForcedInAttributes() {
        Enumeration<String> oEnum = enumKeys();
        // Hashtable key enumerations are not fail-fast, so removing during this walk does not
        // throw ConcurrentModificationException. Every value must be a FormAttribute.
        while (oEnum.hasMoreElements()) {
            String sName = oEnum.nextElement();
            FormAttribute oFa = getAttribute(sName);
            if (oFa.isAForcedInAttribute()) {
                removeAttribute(sName);
            }
        }
    }

    public FormAttribute removeAttribute(String sName) {
        return (FormAttribute) queryData.remove(sName);
    }

    public void trim() {
        Enumeration<String> oEnum = enumKeys();
        while (oEnum.hasMoreElements()) {
            String sN = oEnum.nextElement();
            String sV = getAttribute(sN).getValue();
            // Drops each attribute whose value is null or empty; for example, the values "", null
            // and "x" leave only the "x" entry.
            if ((sV == null) || (sV.length() == 0)) {
                removeAttribute(sN);
            }
        }
    }

    public String toAttrList() {
        // Wraps each key in pipes on both sides; for example, keys a and b give "|a|b|" in
        // Hashtable order, and an empty map gives "|". Any failure returns "".
        StringBuilder oSb = new StringBuilder("|");
        try {
            Enumeration<String> oEnum = enumKeys();
            while (oEnum.hasMoreElements()) {
                String sN = oEnum.nextElement();
                oSb.append(sN + "|");
            }
        } catch (Exception e) {
            log.error(e);
            return "";
        }
        return oSb.toString();
    }

    public List<String> getAttributeNameList() {
        // The order follows Hashtable key enumeration, not insertion order.
        List<String> oRes = new ArrayList<String>(queryData.size());
        try {
            Enumeration<String> oEnum = enumKeys();
            while (oEnum.hasMoreElements()) {
                oRes.add(oEnum.nextElement());
            }
        } catch (Exception e) {
            log.error(e);
            new ArrayList<String>();
        }
        return oRes;
    }

    public String toTriggerXml(boolean bTrigReq, boolean bIncludeBlankAttrs) {
        // Joins each attribute's trigger XML, which skips blank values unless bIncludeBlankAttrs
        // is set. Any exception discards the whole output and returns "".
        StringBuilder oSb = new StringBuilder();
        try {
            Enumeration<FormAttribute> oEnum = enumValues();
            while (oEnum.hasMoreElements()) {
                FormAttribute oFa = oEnum.nextElement();
                oSb.append(oFa.toTriggerXml(bTrigReq, bIncludeBlankAttrs));
            }
        } catch (Exception e) {
            log.error(e);
            return "";
        }
        return oSb.toString();
    }

    /**
     * Adds every missing listbox ancestor of the contained attributes as a
     * readonly attribute.
     */
    public void addAncestors() {
		// The ancestors of all current names are gathered into a set before anything is added,
		// which removes duplicates and leaves the map unchanged while its keys are enumerated.
		// Ancestors added here are not asked for their own ancestors in this pass.
		ListboxDependencies oDeps = PTUtility.getCRProcessSecurity().getListboxDependencies();
        Set<String> oAnces = new HashSet<String>();
        Enumeration<String> oAttrNames = enumKeys();
        while(oAttrNames.hasMoreElements()) {
        	String sAttrName = oAttrNames.nextElement();
            oAnces.addAll(oDeps.getAncestors(sAttrName));
        }
        for (String sAttrName : oAnces) {
            if (!hasAttribute(sAttrName)) {
                // Each missing ancestor gets an empty, non-submit value; setReadOnly also clears
                // the required and optional flags.
                FormAttribute oFa = new FormAttribute(sAttrName, false);
                oFa.setReadOnly();
                addAttribute(oFa);
            }
        }
    }


    public Enumeration<String> enumKeys() {
        return queryData.keys();
    }

    @SuppressWarnings("unchecked")
	public <T> Enumeration<T> enumValues() {
        // The cast is unchecked: the caller picks T, and an element of another type fails only
        // where it is used.
        return (Enumeration<T>) queryData.elements();
    }

    public int size() {
        return queryData.size();
    }

    /**
     * @param iType must be one of:
     *               CONTEXT_SET_FROM_BULK_OP   or
     *               CONTEXT_SET_FROM_SINGLE_OP
     */
    public void setType(int iType) {
        // Stores the value without checking it against the two constants.
        this.iType = iType;
    }
    
    public int getType() {
        return iType;
    }

    public void reuse() {
        // Empties the map but keeps the context type.
        queryData.clear();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(PTUtility.Line_Separator + "*** Begin FormData ***" + PTUtility.Line_Separator);
            Enumeration<?> en = queryData.elements();
            while (en.hasMoreElements()) {
                Object o=en.nextElement();
                try{
                    // Tries FormAttribute first and falls back to FormItem. A value of any other
                    // type throws out of the inner catch, and the outer catch then ends the text
                    // with an error marker instead of the end marker.
                    sb.append(((FormAttribute)o).toString());
                }catch(ClassCastException e){
                    sb.append(((FormItem)o).toString());
                }
            }
        } catch (Exception e) {
            sb.append("*** Error while writing data ***" + PTUtility.Line_Separator);
            return sb.toString();
        }
        sb.append("*** End FormData ***" + PTUtility.Line_Separator);
        return sb.toString();
    }
    
    public static FormData forBulkGetAttributeData(CrProcess oProcess, String compverArr, Collection<String> oAttrNames) {
		FormData oFd = new FormData();
		for (String sAttrName : oAttrNames) {
			if (sAttrName == null)
				continue; // just in case
			// Keeps a name only when it is "cvid" or is defined by the process.
			if ("cvid".equals(sAttrName) || (oProcess.getAttributeDef(sAttrName) != null)) {
				oFd.addAttribute(new FormAttribute(sAttrName, false));
			}
		}
		// Add the values that will identify the CRs to get attributes from.
		oFd.addAttribute(new FormAttribute("problem_number", false));
		// Keys are names, so this empty cvid replaces any cvid added in the loop.
		oFd.addAttribute(new FormAttribute("cvid", false));
		// Add the attribute indicating that a bulk operation should be made.
		oFd.addAttribute(new FormAttribute("COMPVER_ARR", compverArr, false));
		// The context type stays at its single-record default.
		return oFd;
    }
    
	public static FormData forGetAttributeData(CrProcess oProcess, String sPnoval, Collection<String> oAttrNames) {
		FormData oFd = new FormData();
		for (String sAttrName : oAttrNames) {
            if (oProcess.getAttributeDef(sAttrName) != null) {
				oFd.addAttribute(new FormAttribute(sAttrName, false));
            }
		}
        // Undefined names are dropped; problem_number carries sPnoval to identify the record.
        oFd.addAttribute(new FormAttribute("problem_number", sPnoval, false));
        return oFd;
	}

	public static FormData forAttributeNames(Collection<String> oAttrNames, CrProcess oProcess) {
		FormData oFd = new FormData();
		for (String sAttrName : oAttrNames) {
			// Every name must be defined by the process, because the definition's name is read
			// without a null check. The attributes are marked as submit values.
			oFd.addAttribute(new FormAttribute(oProcess.getAttributeDef(sAttrName).getName(), true));
		}
		return oFd;
	}

	public static FormData forUncheckedAttributeNames(Collection<String> oAttrNames) {
		FormData oFd = new FormData();
        for (String sAttrName : oAttrNames) {
            // Generic attributes keep the given name as their key, with no check against any
            // process.
            oFd.addAttribute(new FormAttribute(sAttrName));
        }
		return oFd;
	}
}
