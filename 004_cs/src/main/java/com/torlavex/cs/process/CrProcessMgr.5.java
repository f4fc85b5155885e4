package com.torlavex.cs.process;

import com.ibm.json.java.JSONArray;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CrProcessMgr extends XmlMgrBase implements Comparator
{
	private static final Logger log = Logger.getLogger(CrProcessMgr.class);	
	
	/**
	 * The default query is used only when ASSIGNED_QUERY is absent. A present element with a null
	 * value gives "" instead of the default.
	 */
	public static String getAssignedQuery(Node crProcessNode) 
	{
		String assignedQuery;
		Element assignedQueryElement = XmlMgrBase.getChildElementByTagName(crProcessNode, "ASSIGNED_QUERY");
		if (null==assignedQueryElement) {
			assignedQuery = "crstatus='assigned' and resolver='%user'";
		} else {
			assignedQuery = XmlMgrBase.getElementValue(assignedQueryElement, true);
			if (null==assignedQuery) assignedQuery="";
		}
		return assignedQuery;
	}
	
	/**
	 * Builds JavaScript statements that fill CR_PROCESS_DATA.CR_PROCESS[3], one sub-array per
	 * LIFE_CYCLE. On any invalid node it sets ptError and returns null, so partial text is never
	 * returned. Any exception is reported as a parse error.
	 */
	private String GetLifeCycleData(Node CR_PROCESSNode, PTError ptError)
	{
		Node attr = null;
		String value = null;

		try
		{
	    //LIFE_CYCLE_DATA array is actually CR_PROCESS_DATA[3][ index ][ attr_index ].
	    //The index is used for multiple life cycle and attr_index specifies individual attributes of each life cycle.
	    //
	    // ATTRIBUTE_INDEX		      LIFE_CYCLE_DATA_ARRAY
	    // 				0 - NAME 
	    // 				1 - DESCRIPTION
	    // 				2 - ADMIN_ROLE
	    // 				3 - IMAGE_FILE
	    // 				4 - STATE 
	    // 				5 - TRANSITION 
	    // 				6 - BASE_SHOW
	    // 				7 - BASE_SUBMIT
	    // 				8 - BASE_TRANSITION
	    // 				9 - BASE_QUERY
	    // 				10 - REQ_FIELD
	    // 				11 - OPT_FIELD
	    // 				12 - RO_FIELD
	    // 				13 - COMPLETE_REPORT_LFC
	    // 				14 - COMPLETE_REPORT_NAME_LFC
	    // 				15 - COMPLETE_REPORT_QUERY_LFC
	    // 				16 - COMPLETE_REPORT_FORMAT_LFC
	    // 				17 - COMPLETE_REPORT_DESC_LFC
	    // 				18 - COMPLETE_REPORT_ATTRS_LFC
	    // 				19 - COMPLETE_REPORT_SORT_ORDER_LFC
	    // 				20 - Empty place holder
	    // 				21 - BASE_COPY
	    // 				22 - ROLE_DIALOG - for various roles - Array index (role)[ index ][ attr_index ]
	    // 				23 - HDR_BGCOLOR
	    // 				24 - HDR_TXTCOLOR
	    // 				25 - LIFE_CYCLE_SOURCE_ATTRS
			StringBuilder sb = new StringBuilder(128);
			
			if (!CR_PROCESSNode.hasChildNodes())
			{//No child nodes: report the error and stop.
				log.info("CR_PROCESS:LIFE_CYCLE is Invalid");
				ptError.setGeneralError("CR_PROCESS:LIFE_CYCLE is Invalid");
				return null;
			}
			
			Node LCNode = GetFirstObjectNodeByName(CR_PROCESSNode.getFirstChild(), 
												   "LIFE_CYCLE", 
												   "CR_PROCESS");

			int LCCount = 0;
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			// The [3] array must be declared before any [3][n] assignment runs in the emitted
			// script.
			sb.append("[3] = new Array(); //LIFE_CYCLE");
			sb.append(PTUtility.Line_Separator);
			// No LIFE_CYCLE is not an error; the result is just the empty [3] declaration.
			if (LCNode == null)
				return sb.toString();

			while (LCNode != null)
			{
		//LCCount is actually the number of life cycles - used for indexing.
		    	sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				// Each lifecycle's array is declared before its slots are assigned. For example,
				// the second lifecycle (LCCount 1) emits CR_PROCESS_DATA.CR_PROCESS[3][1] = new
				// Array();
				sb.append("[3][" + LCCount + "] = new Array(); //LIFE_CYCLE");
				sb.append(PTUtility.Line_Separator);
				if (!LCNode.hasChildNodes())
				{
					log.info("LIFE_CYCLE is Invalid");
					ptError.setGeneralError("LIFE_CYCLE is Invalid");
					return null;
				}

				Node child = LCNode.getFirstChild();

				// NAME and DESCRIPTION are required; a missing one fails the whole result. The
				// other attributes read from child are optional.
				attr = GetFirstAttributeNodeByName(child, "NAME", "LIFE_CYCLE");

				if (attr == null) {
					log.info("LIFE_CYCLE:NAME is Invalid");
					ptError.setGeneralError("LIFE_CYCLE:NAME is Invalid");
					return null;
				}

				// Kept in a variable because it is reused in the comment line written before index
				// 25.
				String lifeCycleName = GetAttributeNodeValue(attr);

//XML Attribute NAME: index 0.
		    sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][0] = ");
			sb.append(StringUtils.valueToJSString(lifeCycleName));
			sb.append("; //NAME");
			sb.append(PTUtility.Line_Separator);

				// Find first sibling of description
				attr = GetFirstAttributeNodeByName(child, "DESCRIPTION", "LIFE_CYCLE");

				if (attr == null) {
					log.info("LIFE_CYCLE:DESCRIPTION is Invalid");
	                ptError.setGeneralError("LIFE_CYCLE:DESCRIPTION is Invalid");
					return null;
				}

//XML Attribute DESCRIPTION: index 1.
		    sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][1] = ");
			sb.append(StringUtils.valueToJSString(GetAttributeNodeValue(attr)));  
			sb.append("; //DESCRIPTION");
			sb.append(PTUtility.Line_Separator);

				// Find first sibling of admin_role; it is optional
				attr = GetFirstAttributeNodeByName(child, "ADMIN_ROLE", "LIFE_CYCLE");

//XML Attribute ADMIN_ROLE: index 2.
		    sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][2] = ");
			// An absent optional attribute still gets its index assigned, with null passed to
			// valueToJSString, so positions stay aligned.
			sb.append(StringUtils.valueToJSString(attr == null ? null : GetAttributeNodeValue(attr))); 
			sb.append("; //ADMIN_ROLE");
			sb.append(PTUtility.Line_Separator);

				// Find first sibling of IMAGE_FILE; it is optional
				attr = GetFirstAttributeNodeByName(child, "IMAGE_FILE", "LIFE_CYCLE");

//XML Attribute IMAGE_FILE: index 3.
		    sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][3] = ");
			sb.append(StringUtils.valueToJSString(attr == null ? null : GetAttributeNodeValue(attr)));
			sb.append("; //IMAGE_FILE");
			sb.append(PTUtility.Line_Separator);

			// For each STATE under this LIFE_CYCLE
			value = GetStateData(CR_PROCESSNode, LCNode, LCCount, ptError);
		    
	    // Both checks are needed: a helper can record a fatal error in ptError and still return
	    // text, and that text must not be appended.
	    if (value != null && !ptError.isFatalError()) {
				sb.append(value);
			}
			else {
				log.info("LIFE_CYCLE:STATE is Invalid");
				ptError.setGeneralError("LIFE_CYCLE:STATE is Invalid"); 
			    return null;  
			}

			// Get the transition data. Need to do this after states.
			value = GetTransitionData(CR_PROCESSNode, LCNode, LCCount, ptError);
		    
	    if (value != null && !ptError.isFatalError()) {
				sb.append(value);				
			}
			else {
				log.info("LIFE_CYCLE:TRANSITION is Invalid");
				ptError.setGeneralError("LIFE_CYCLE:TRANSITION is Invalid");
			    return null;  
			}

//XML Attribute BASE_SHOW: index 6.		    
			attr = GetFirstAttributeNodeByName(child, "BASE_SHOW", "LIFE_CYCLE");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][6] = ");
			sb.append(StringUtils.valueToJSString(attr == null ? null : GetAttributeNodeValue(attr)));
			sb.append("; //BASE_SHOW");
			sb.append(PTUtility.Line_Separator);

//XML Attribute BASE_SUBMIT: index 7.
			attr = GetFirstAttributeNodeByName(child, "BASE_SUBMIT", "LIFE_CYCLE");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][7] = ");
			sb.append(StringUtils.valueToJSString(attr == null ? null : GetAttributeNodeValue(attr)));
			sb.append("; //BASE_SUBMIT");
			sb.append(PTUtility.Line_Separator);

//XML Attribute BASE_TRANSITION: index 8.
			attr = GetFirstAttributeNodeByName(child, "BASE_TRANSITION", "LIFE_CYCLE");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][8] = ");
			sb.append(StringUtils.valueToJSString(attr == null ? null : GetAttributeNodeValue(attr)));
			sb.append("; //BASE_TRANSITION");
			sb.append(PTUtility.Line_Separator);

//XML Attribute BASE_QUERY: index 9.
			attr = GetFirstAttributeNodeByName(child, "BASE_QUERY", "LIFE_CYCLE");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][9] = ");
			sb.append(StringUtils.valueToJSString(attr == null ? null : GetAttributeNodeValue(attr)));
			sb.append("; //BASE_QUERY");
			sb.append(PTUtility.Line_Separator);

			// These calls take no role and give the lifecycle-wide field lists. The per-role
			// versions below also take roleName and roleCount.
			value = GetLCReqAttributeData(LCCount, LCNode ,ptError);
		    
	    if (value != null && !ptError.isFatalError()) {
				sb.append(value);
			}
			else {
				log.info("LIFE_CYCLE:REQ_FIELD is Invalid");
				ptError.setGeneralError("LIFE_CYCLE:REQ_FIELD is Invalid");
			    return null;  
			}

			value = GetLCOptAttributeData(LCCount, LCNode ,ptError);
			    
		    if (value != null && !ptError.isFatalError()) {
					sb.append(value);
				}
				else {
					log.info("LIFE_CYCLE:OPT_FIELD is Invalid");
					ptError.setGeneralError("LIFE_CYCLE:OPT_FIELD is Invalid");
			    return null;  
				}

			value = GetLCROAttributeData(LCCount, LCNode ,ptError);
			    
		    if (value != null && !ptError.isFatalError()) {
					sb.append(value);
				}
				else {
					log.info("LIFE_CYCLE:RO_FIELD is Invalid");
					ptError.setGeneralError("LIFE_CYCLE:RO_FIELD is Invalid");
				    return null;  
				}

//COMPLETE_REPORT entries of the LFC section are written empty.
		    sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][13] = ");
			sb.append("''; //COMPLETE_REPORT_LFC");
			sb.append(PTUtility.Line_Separator);

		    sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][14] = ");
			sb.append("''; //COMPLETE_REPORT_NAME_LFC");
			sb.append(PTUtility.Line_Separator);

		    sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][15] = ");
			sb.append("''; //COMPLETE_REPORT_QUERY_LFC");
			sb.append(PTUtility.Line_Separator);

		    sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][16] = ");
			sb.append("''; //COMPLETE_REPORT_FORMAT_LFC");
			sb.append(PTUtility.Line_Separator);

		    sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][17] = ");
			sb.append("''; //COMPLETE_REPORT_DESC_LFC");
			sb.append(PTUtility.Line_Separator);

		    sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][18] = ");
			sb.append("''; //COMPLETE_REPORT_ATTRS_LFC");
			sb.append(PTUtility.Line_Separator);

		    sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][19] = ");
			sb.append("''; //COMPLETE_REPORT_SORT_ORDER_LFC");
			sb.append(PTUtility.Line_Separator);
				
		    sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][20] = ''; //Empty place holder");
			sb.append(PTUtility.Line_Separator);

//XML Attribute BASE_COPY: index 21.
			attr = GetFirstAttributeNodeByName(child, "BASE_COPY", "LIFE_CYCLE");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][21] = ");
			sb.append(StringUtils.valueToJSString(attr == null ? null : GetAttributeNodeValue(attr)));
			sb.append("; //BASE_COPY");
			sb.append(PTUtility.Line_Separator);
			
			// LIFE_CYCLE role dialogs
			Node[] arrayRoles;

			// A failure to read roles does not fail the lifecycle. The exception is logged, roles
			// become empty, and [22] is still declared as an empty array.
			try {
				arrayRoles = GetRoles(CR_PROCESSNode, ptError);
				
			} catch (Exception e) {
				//No usable WEB_ROLE(s): continue without role dialogs.
				log.info("WEB_ROLES are Invalid: " + e.getMessage());
				arrayRoles = new Node[0];
			}
			 
			// Roles come from CR_PROCESSNode, not LCNode, so every lifecycle gets one dialog entry
			// per process-wide role. roleCount follows the order of arrayRoles.
			int MAX_ROLES = arrayRoles.length; 

			int roleCount = 0;

		    sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][22] = new Array(); //ROLE BASED DIALOGS");
			sb.append(PTUtility.Line_Separator);

			while (roleCount < MAX_ROLES)
			{
			    sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[3][" + LCCount + "][22][" + roleCount + "] = new Array(); //ROLE DIALOG");
				sb.append(PTUtility.Line_Separator);

				String roleName = GetRoleName(arrayRoles[roleCount]);

//REQ Attributes for this particular role in this particular LFC
				value = GetLCReqAttributeData(LCCount, LCNode, roleName, roleCount, ptError);

				if (value != null && !ptError.isFatalError()) {
					sb.append(value);
				}
				else {
					log.info("LIFE_CYCLE:REQ_FIELD is Invalid for Role: " + roleName);
					ptError.setGeneralError("LIFE_CYCLE:REQ_FIELD is Invalid for Role: " + roleName);
				    return null; 
				}

//OPT Attributes for this particular role in this particular LFC
				value = GetLCOptAttributeData(LCCount, LCNode, roleName, roleCount, ptError);
				    
			    if (value != null && !ptError.isFatalError()) {
						sb.append(value);
					}
					else {
						log.info("LIFE_CYCLE:OPT_FIELD is Invalid for Role: " + roleName);
						ptError.setGeneralError("LIFE_CYCLE:OPT_FIELD is Invalid for Role: " + roleName);
					    return null; 
					}
	
//RO Attributes for this particular role in this particular LFC
				value = GetLCROAttributeData(LCCount, LCNode, roleName, roleCount, ptError);
				    
			    if (value != null && !ptError.isFatalError()) {
						sb.append(value);
					}
					else {
						log.info("LIFE_CYCLE:RO_FIELD is Invalid for Role: " + roleName);
						ptError.setGeneralError("LIFE_CYCLE:RO_FIELD is Invalid for Role: " + roleName);
					    return null; 
					}

				roleCount = roleCount + 1;
			}

//XML Attribute HDR_BGCOLOR: index 23.
			attr = GetFirstAttributeNodeByName(child, "HDR_BGCOLOR", "LIFE_CYCLE");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][23] = ");
			sb.append(StringUtils.valueToJSString(attr == null ? null : GetAttributeNodeValue(attr)));
			sb.append("; //HDR_BGCOLOR");
			sb.append(PTUtility.Line_Separator);

//XML Attribute HDR_TXTCOLOR: index 24.
			attr = GetFirstAttributeNodeByName(child, "HDR_TXTCOLOR", "LIFE_CYCLE");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][24] = ");
			sb.append(StringUtils.valueToJSString(attr == null ? null : GetAttributeNodeValue(attr)));
			sb.append("; //HDR_TXTCOLOR");
			sb.append(PTUtility.Line_Separator);
			
			// LIFE_CYCLE_SOURCE attributes for every LFC.
			sb.append("// Attributes for lifecycle ");
			sb.append(lifeCycleName);
			sb.append(PTUtility.Line_Separator);
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[3][" + LCCount + "][25] = ");
			// Index 25 is written as a serialized JSON array, which is also a valid JavaScript
			// literal. For example, two source ATTRIBUTE entries named a and b give [["a"],["b"]].
			sb.append(GetLFCSourceAttributeData(LCNode).serialize());
			sb.append(";");
			sb.append(PTUtility.Line_Separator);
			
			// LCCount only advances after a lifecycle has been written in full. Any failure
			// returns null, so emitted indexes always run 0, 1, 2 with no holes.
			LCNode = GetNextObjectNodeByName(LCNode, "LIFE_CYCLE");
			LCCount = LCCount + 1;
		} //End of while 
		
		return sb.toString();
	}	//End of try
		catch (Exception e) {
			log.info("XML File cannot be Parsed");
			ptError.setGeneralError("XML File cannot be Parsed");
			return null; 
		}
	}

	/**
	 * Never returns null; a missing or empty LIFE_CYCLE_SOURCE_ATTRS gives an empty array. An
	 * ATTRIBUTE without child nodes or without NAME is logged and skipped, not treated as an
	 * error.
	 */
	private JSONArray GetLFCSourceAttributeData(Node LCNode)
	{
//Collect the lifecycle source attribute names, each as a one-element JSON array.
		JSONArray source_array = new JSONArray();

		int LFC_source_count = 0;
		Node sourceNode = null;
		Node child = LCNode.getFirstChild();
		
		Node LFCSourceNode = GetFirstObjectNodeByName(child, "LIFE_CYCLE_SOURCE_ATTRS", "LIFE_CYCLE");
		if (LFCSourceNode == null) {
			return source_array;
		}
		if (!LFCSourceNode.hasChildNodes()) {
			// No lifecycle source attributes
			return source_array;
		}
		
		sourceNode = GetFirstObjectNodeByName(LFCSourceNode.getFirstChild(), "ATTRIBUTE", "LIFE_CYCLE_SOURCE_ATTRS");
		while (sourceNode != null)
		{
			if (!sourceNode.hasChildNodes())
			{
				log.warn("Lifecycle source attribute is invalid");
			} else {
				// NAME is looked up among the children of this ATTRIBUTE only, and only its value
				// is stored.
				Node attr = GetFirstAttributeNodeByName(sourceNode.getFirstChild(), "NAME", "ATTRIBUTE");
				if (attr == null) {
					log.info("Lifecycle source ATTRIBUTE/NAME is Invalid");
				} else {
					JSONArray attr_arr = new JSONArray();
					attr_arr.add(GetAttributeNodeValue(attr));
					source_array.add(attr_arr);
				}
	
			}
			sourceNode = GetNextObjectNodeByName(sourceNode, "ATTRIBUTE");
			LFC_source_count = LFC_source_count + 1;
		}
		return source_array;
	}
	
	/**
	 * Writes CR_PROCESS_DATA.CR_PROCESS[2] as a serialized array of attribute definitions. Entries
	 * follow the field order given in the emitted Format comment line. Any exception gives null
	 * with a parse error set in ptError.
	 */
	private String GetSourceAttrsData(Node CR_PROCESSNode, String srcProcessName, PTError ptError)
	{
		try
		{
			// Source attribute definitions go to CR_PROCESS_DATA.CR_PROCESS[2].
			StringBuilder sb = new StringBuilder(128); 
	    		Node srcAttrsNode = null;
			Node child;
			
			if (!CR_PROCESSNode.hasChildNodes())
			{//No child nodes: report the error and stop.
				log.info("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
				ptError.setGeneralError("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
				return null;  
			}

			child = CR_PROCESSNode.getFirstChild();
			// This may be null when SOURCE_ATTRIBUTES is absent; it is passed on unchanged to
			// getAttributeDefinitions.
			srcAttrsNode = GetFirstObjectNodeByName(child, "SOURCE_ATTRIBUTES", "CR_PROCESS");

			sb.append("// Attribute Definitions");
			sb.append(PTUtility.Line_Separator);
			sb.append("// Format is [name, type, web_type, alias, query_attribute, dependent_attrs, report_attribute, listbox_values, listbox_lablels, post_trigger, post_modify_only_trigger, user_pref_attribute, description, trigger_attribute, post_relation_trigger_type, icon_name, show_in_browse_queries]");
			sb.append(PTUtility.Line_Separator);
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[2] = " + getAttributeDefinitions(srcAttrsNode,srcProcessName,ptError).serialize() + ";");
			sb.append(PTUtility.Line_Separator);
			
			return sb.toString();
		}				// End of try
		catch (Exception e) 
		{
			log.info("XML File cannot be Parsed");
			ptError.setGeneralError("XML File cannot be Parsed");
			return null; 
		}
	}
	
}
