package com.torlavex.cs.servlet;

import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.api.Attribute;
import com.torlavex.cs.api.ChangeRequest;
import com.torlavex.cs.lifecycle.AttributeDefinition;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Turns results (e.g., information about change requests) into XML. 
 */
public abstract class XmlResults {

	public static final String SCCS_ID =
			"@(#) %full_filespec: XmlResults.java,10:java:W#1 %";

	private static final Logger log = Logger.getLogger(XmlResults.class);
	
	/**
	 * Here's a list of some tags we write:
	 *
	 * CHANGE_REQUEST: Holds all data on a change request.
	 * CRID: A child of CHANGE_REQUEST, specifies the CRID.
	 * CVID: A child of CHANGE_REQUEST, specifies the CVID.
	 * ATTRIBUTES: A child of CHANGE_REQUEST that holds a list of ATTRIBUTE
	 *   elements (see below).  There should be just one ATTRIBUTES per CHANGE_REQUEST.
	 * ATTRIBUTE: A child of ATTRIBUTES. Holds information about one
	 *   attribute of a change request.  There may be many ATTRIBUTE elements
	 *   under all ATTRIBUTES.
	 * NAME: A child of ATTRIBUTE, specifies name of the attribute.
	 * STRING_VALUE, DATE_VALUE, or BOOLEAN_VALUE: A child of ATTRIBUTE, specifies the value of the ATTRIBUTE.
	 *   Only one of these (STRING_VALUE, DATE_VALUE, or BOOLEAN_VALUE) appears under any given ATTRIBUTE; 
	 *   it is interpreted according to its tag.
	 *  
	 * @param crs the change requests to write
	 * @param attrsToReturn eligible attributes of crs
	 * @return a string containing the change requests in XML
	 */
	public static String changeRequestsToXml(List<ChangeRequest> crs, String[] attrsToReturn){
		// Each change request becomes one CHANGE_REQUEST element holding CRID, CVID and one
		// ATTRIBUTES element, in list order.
		XmlBuilder xb = new XmlBuilder();
		for (ChangeRequest cr : crs){
			// Every change request must carry a cvid attribute. If one lacks it, the
			// IllegalArgumentException ends the whole call and no XML is returned, not even for
			// earlier requests.
			String cvid = requireAttribute(cr, "cvid").getStringValue();
			xb.beginElement("CHANGE_REQUEST")
			  .simpleElement("CRID", cr.getCrid())
			  .simpleElement("CVID", cvid);
			xb.beginElement("ATTRIBUTES");
            // Output order follows attrsToReturn, not the change request. Names the request lacks
            // are skipped silently, so ATTRIBUTES may be empty. A name listed twice is written
            // twice.
            for (String attributeName : attrsToReturn) {
                Attribute attr = cr.getAttribute(attributeName);
				if (attr != null){
				    writeAttributeElement(attr,xb);
				}
			}         
			// These two calls close the two elements begun above, so their count must match the
			// beginElement calls.
			xb.endElement()/*ATTRIBUTES*/;
			xb.endElement()/*CHANGE_REQUEST*/;
		}
        return xb.toString();
	}

	/** Gets the given attribute for a CR; throws an exception if it can't be found. */
    private static Attribute requireAttribute(ChangeRequest cr,
			String attributeName) {
    	Attribute attrToReturn = cr.getAttribute(attributeName);
        if (null == attrToReturn){
			throw new IllegalArgumentException(
							"internal error: missing required attribute: " + attributeName);
        }
        return attrToReturn;
	}

	/**
	 * Array form of the List version; Arrays.asList gives a fixed-size list view of the array.
	 */
	public static String changeRequestsToXml(ChangeRequest[] crs, String[] attrsToReturn){
		return changeRequestsToXml(Arrays.asList(crs), attrsToReturn);
	}
	
	/**
	 * Turn the given attributes into an XML string: one ATTRIBUTE element per attribute,
	 * with no enclosing element.
	 * 
	 * @param attributes a collection of Attributes
	 * @return the attributes in a form of XML string
	 */
	public static String attributesToXml(Collection<Attribute> attributes){
	    XmlBuilder xb = new XmlBuilder();
	    for (Attribute attr : attributes){
	        writeAttributeElement(attr, xb);
	    }
	    return xb.toString();
	}

	/**
     * Writes an XML representation of the given attribute into the XmlBuilder.
     * 
     * Note: This method is responsible for writing out end tags for all elements
	 * that it begins, whatever the type of data in the attribute.
     */
	private static void writeAttributeElement(Attribute attr, XmlBuilder xb){
		xb.beginElement("ATTRIBUTE");
		xb.simpleElement("NAME", attr.getName());
		String val;
	    // The first non-null value wins, in the order string, date, boolean, so each ATTRIBUTE
	    // holds exactly one value element.
	    if (null != (val = attr.getStringValue())){
			xb.simpleElement("STRING_VALUE", val);
		}else{
		    Date date;
		    if (null != (date = attr.getDateValue())){
				// Dates are written as epoch milliseconds, e.g. a Date one second after the epoch
				// gives "1000".
				xb.simpleElement("DATE_VALUE", String.valueOf(date.getTime()));
			}else{
			    Boolean booleanVal;
        		if( null != (booleanVal = attr.getBooleanValue())) {
        			xb.simpleElement("BOOLEAN_VALUE", booleanVal.toString());
                }else {
        			// With assertions enabled this throws AssertionError. Otherwise it logs the
        			// problem and writes a placeholder string value, so the element still gets a
        			// value and the endElement below still runs.
        			assert (false) : "No value for attribute " + attr.getName();
        			log.error("No value for attribute " + attr.getName());
                    xb.simpleElement("STRING_VALUE", "<void>");          
        		}
			}			
		}
        xb.endElement()/*ATTRIBUTE*/;
	}
	
	public static String attributeDefsToXml(List<AttributeDefinition> attrDefs){
		XmlBuilder xb = new XmlBuilder();
		for (AttributeDefinition attrDef : attrDefs){
			xb.beginElement("ATTRIBUTE_DEF")
			  .simpleElement("NAME", attrDef.getName())
			  .simpleElement("ALIAS", attrDef.getAlias())
			  .endElement();
		}
		return xb.toString();
	}
	
	public static String taskIdsToXml(FormData fd){
		XmlBuilder xb = new XmlBuilder();
		// Every value in the form data must be a FormItem, or the cast throws ClassCastException.
		for (Object value : Collections.list(fd.enumValues())){
			FormItem item = (FormItem) value;
			xb.simpleElement("TASK", item.getAttribute("task_number").getValue());
		}
		return xb.toString();
	}
}
