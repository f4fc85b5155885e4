package com.torlavex.cs.process;

import com.ibm.json.java.JSONArray;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Builds JavaScript assignment statements that fill slot 3 of CR_PROCESS_DATA.CR_PROCESS with
 * security entries read from the process XML.
 */
public class CrProcessMgr extends XmlMgrBase implements Comparator{

	final private static Logger log = Logger.getLogger(CrProcessMgr.class);

	//This data is basically used for forming the script, that's why JavaScript formatting is used

	private String GetUserSecurityData(int dt_action_index,int dt_value_index,int crt_action_index,int crt_value_index,Node nodUserSecurity,String stXmlName,PTError ptError){
		try{
			Node nodObject=null;
			Node nodAttribute=null;
			JSONArray arrayCrSecCrEnt=null;
			StringBuilder sbScript=new StringBuilder(128);

			sbScript.append("CR_PROCESS_DATA");
			sbScript.append(".");
			sbScript.append("CR_PROCESS");
			// The index order is dt_action, crt_action, dt_value, crt_value, which is not the
			// parameter order. For example dt_action=1, dt_value=2, crt_action=3, crt_value=4
			// gives "CR_PROCESS[3][1][3][2][4] = new Array();".
			sbScript.append("[3][" + dt_action_index + "][" + crt_action_index + "][" + dt_value_index + "][" + crt_value_index + "] = new Array(); //" + "USER_SECURITY" + " ENTRIES");
			sbScript.append(PTUtility.Line_Separator);

			// With no child nodes the script still declares the empty array, so the client always
			// finds the slot defined.
			if(!nodUserSecurity.hasChildNodes()){
				return sbScript.toString();
			}
			// Entries are numbered from 0 with no gaps, in document order.
			int icr=0;
			nodObject=GetFirstObjectNodeByName(nodUserSecurity.getFirstChild(),"USER_SECURITY",stXmlName);
			while(nodObject!=null){
				if(!nodObject.hasChildNodes()){
					log.info("USER_SECURITY is Invalid");
					ptError.setGeneralError("USER_SECURITY is Invalid");
					// A null return means failure, and ptError then holds the message. Script
					// built so far is discarded.
					return null;
				}
				nodAttribute=GetFirstAttributeNodeByName(nodObject.getFirstChild(),"NAME","USER_SECURITY");
				if(nodAttribute==null){
					log.info("USER_SECURITY:NAME is Invalid");
					ptError.setGeneralError("USER_SECURITY:NAME is Invalid");
					return null;
				}
				
				sbScript.append("CR_PROCESS_DATA");
				sbScript.append(".");
				sbScript.append("CR_PROCESS");
				sbScript.append("[3][" + dt_action_index + "][" + crt_action_index + "][" + dt_value_index + "][" + crt_value_index + "][" + icr + "] = new Array(); //" + "USER_SECURITY");
				

				sbScript.append(PTUtility.Line_Separator);
				sbScript.append("CR_PROCESS_DATA");
				sbScript.append(".");
				sbScript.append("CR_PROCESS");
				// Each user entry is laid out as [0]=NAME and [1]=array of attribute entries.
				sbScript.append("[3][" + dt_action_index + "][" + crt_action_index + "][" + dt_value_index + "][" + crt_value_index + "][" + icr + "][0] = ");
				sbScript.append(StringUtils.valueToJSString(GetAttributeNodeValue(nodAttribute)));
				sbScript.append("; //NAME");
				sbScript.append(PTUtility.Line_Separator);
				// Passing false makes each attribute entry a one-element array holding only its
				// name.
				arrayCrSecCrEnt=GetSecurityAttributeData(false,nodObject,"USER_SECURITY");
				// Emitted as its own JavaScript comment line between the NAME and attribute
				// assignments.
				sbScript.append(" // User security attribute entries");
				
				sbScript.append(PTUtility.Line_Separator);
				sbScript.append("CR_PROCESS_DATA");
				sbScript.append(".");
				sbScript.append("CR_PROCESS");
				sbScript.append("[3][" + dt_action_index + "][" + crt_action_index + "][" + dt_value_index + "][" + crt_value_index + "][" + icr + "][1] = ");
				sbScript.append(arrayCrSecCrEnt.serialize());
				sbScript.append(";");

				sbScript.append(PTUtility.Line_Separator);
				
				nodObject= GetNextObjectNodeByName(nodObject,"USER_SECURITY");
				icr++;
			}
			return sbScript.toString();
		}catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			ptError.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}
	private String GetAttrSecurityData(int dt_action_index,int dt_value_index,int crt_action_index,int crt_value_index,Node nodAttrSecurity,String stXmlName,PTError ptError){
		try{
			Node nodObject=null;
			Node nodAttribute=null;
			JSONArray arraySec=null;
			StringBuilder sbScript=new StringBuilder(128);

			sbScript.append("CR_PROCESS_DATA");
			sbScript.append(".");
			sbScript.append("CR_PROCESS");
			sbScript.append("[3][" + dt_action_index + "][" + crt_action_index + "][" + dt_value_index + "][" + crt_value_index + "] = new Array(); //" + "ATTR_SECURITY" + " ENTRIES");
			sbScript.append(PTUtility.Line_Separator);

			if(!nodAttrSecurity.hasChildNodes()){
				return sbScript.toString();
			}
			int icr=0;
			nodObject=GetFirstObjectNodeByName(nodAttrSecurity.getFirstChild(),"ATTR_SECURITY",stXmlName);
			while(nodObject!=null){
				if(!nodObject.hasChildNodes()){
					log.info("ATTR_SECURITY is Invalid");
					ptError.setGeneralError("ATTR_SECURITY is Invalid");
					return null;
				}
				nodAttribute=GetFirstAttributeNodeByName(nodObject.getFirstChild(),"NAME","ATTR_SECURITY");
				if(nodAttribute==null){
					log.info("ATTR_SECURITY:NAME is Invalid");
					ptError.setGeneralError("ATTR_SECURITY:NAME is Invalid");
					return null;
				}
				
				sbScript.append("CR_PROCESS_DATA");
				sbScript.append(".");
				sbScript.append("CR_PROCESS");
				sbScript.append("[3][" + dt_action_index + "][" + crt_action_index + "][" + dt_value_index + "][" + crt_value_index + "][" + icr + "] = new Array(); //" + "ATTR_SECURITY");
				

				sbScript.append(PTUtility.Line_Separator);
				sbScript.append("CR_PROCESS_DATA");
				sbScript.append(".");
				sbScript.append("CR_PROCESS");
				// Each attribute-security entry is laid out as [0]=NAME, [1]=attribute entries and
				// [2]=ROLE.
				sbScript.append("[3][" + dt_action_index + "][" + crt_action_index + "][" + dt_value_index + "][" + crt_value_index + "][" + icr + "][0] = ");
				sbScript.append(StringUtils.valueToJSString(GetAttributeNodeValue(nodAttribute)));
				sbScript.append("; //NAME");
				sbScript.append(PTUtility.Line_Separator);
				arraySec=GetSecurityAttributeData(false,nodObject,"ATTR_SECURITY");
				sbScript.append(" // Attribute security attribute entries");
				
				sbScript.append(PTUtility.Line_Separator);
				sbScript.append("CR_PROCESS_DATA");
				sbScript.append(".");
				sbScript.append("CR_PROCESS");
				sbScript.append("[3][" + dt_action_index + "][" + crt_action_index + "][" + dt_value_index + "][" + crt_value_index + "][" + icr + "][1] = ");
				sbScript.append(arraySec.serialize());
				sbScript.append(";");
				

				sbScript.append(PTUtility.Line_Separator);
				// ROLE is optional here. When it is absent, null is passed on to valueToJSString
				// instead of failing the whole entry.
				nodAttribute=GetFirstAttributeNodeByName(nodObject.getFirstChild(),"ROLE","ATTR_SECURITY");
				sbScript.append("CR_PROCESS_DATA");
				sbScript.append(".");
				sbScript.append("CR_PROCESS");
				sbScript.append("[3][" + dt_action_index + "][" + crt_action_index + "][" + dt_value_index + "][" + crt_value_index + "][" + icr + "][2] = ");
				sbScript.append(StringUtils.valueToJSString(nodAttribute == null ? null : GetAttributeNodeValue(nodAttribute)));
				sbScript.append("; //ROLE");
				sbScript.append(PTUtility.Line_Separator);
				
				nodObject= GetNextObjectNodeByName(nodObject,"ATTR_SECURITY");
				icr++;
			}
			return sbScript.toString();
		}catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			ptError.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}
	private String GetBranchSecurityData(int dt_action_index,int dt_value_index,int crt_action_index,int crt_value_index,Node nodBranchSecurity,String stXmlName,PTError ptError){
		try{
			Node nodObject=null;
			Node nodAttribute=null;
			JSONArray arraySec=null;
			StringBuilder sbScript=new StringBuilder(128);

			sbScript.append("CR_PROCESS_DATA");
			sbScript.append(".");
			sbScript.append("CR_PROCESS");
			sbScript.append("[3][" + dt_action_index + "][" + crt_action_index + "][" + dt_value_index + "][" + crt_value_index + "] = new Array(); //" + "BRANCH_SECURITY" + " ENTRIES");
			sbScript.append(PTUtility.Line_Separator);

			if(!nodBranchSecurity.hasChildNodes()){
				return sbScript.toString();
			}
			int icr=0;
			nodObject=GetFirstObjectNodeByName(nodBranchSecurity.getFirstChild(),"BRANCH_SECURITY",stXmlName);
			// Unlike user and attribute security, a branch entry has no NAME and no check for an
			// empty element.
			while(nodObject!=null){
				sbScript.append("CR_PROCESS_DATA");
				sbScript.append(".");
				sbScript.append("CR_PROCESS");
				sbScript.append("[3][" + dt_action_index + "][" + crt_action_index + "][" + dt_value_index + "][" + crt_value_index + "][" + icr + "] = new Array(); //" + "BRANCH_SECURITY");
				

				sbScript.append(PTUtility.Line_Separator);
				// Passing true makes each attribute entry a [name, value] pair.
				arraySec=GetSecurityAttributeData(true,nodObject,"BRANCH_SECURITY");
				sbScript.append(" // Branch security attribute entries");
				
				sbScript.append(PTUtility.Line_Separator);
				sbScript.append("CR_PROCESS_DATA");
				sbScript.append(".");
				sbScript.append("CR_PROCESS");
				// Each branch entry is laid out as [0]=attribute pairs, [1]=ROLE and [2]=EQUALITY.
				sbScript.append("[3][" + dt_action_index + "][" + crt_action_index + "][" + dt_value_index + "][" + crt_value_index + "][" + icr + "][0] = ");
				sbScript.append(arraySec.serialize());
				sbScript.append(";");

				sbScript.append(PTUtility.Line_Separator);
				
				nodAttribute=GetFirstAttributeNodeByName(nodObject.getFirstChild(),"ROLE","BRANCH_SECURITY");
				sbScript.append("CR_PROCESS_DATA");
				sbScript.append(".");
				sbScript.append("CR_PROCESS");
				sbScript.append("[3][" + dt_action_index + "][" + crt_action_index + "][" + dt_value_index + "][" + crt_value_index + "][" + icr + "][1] = ");
				sbScript.append(StringUtils.valueToJSString(nodAttribute == null ? null : GetAttributeNodeValue(nodAttribute)));
				sbScript.append("; //ROLE");
				sbScript.append(PTUtility.Line_Separator);
				
				nodAttribute=GetFirstAttributeNodeByName(nodObject.getFirstChild(),"EQUALITY","BRANCH_SECURITY");
				sbScript.append("CR_PROCESS_DATA");
				sbScript.append(".");
				sbScript.append("CR_PROCESS");
				sbScript.append("[3][" + dt_action_index + "][" + crt_action_index + "][" + dt_value_index + "][" + crt_value_index + "][" + icr + "][2] = ");
				sbScript.append(StringUtils.valueToJSString(GetAttributeNodeValue(nodAttribute)));
				sbScript.append("; //EQUALITY");
				sbScript.append(PTUtility.Line_Separator);

				
				nodObject= GetNextObjectNodeByName(nodObject,"BRANCH_SECURITY");
				icr++;
			}
			return sbScript.toString();
		}catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			ptError.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}
	/**
	 * Returns one array per valid ATTRIBUTE child: [name] or, when bHasValue is set, [name,
	 * value]. Invalid children are logged and skipped, never reported as errors, so the result may
	 * be shorter than the child count, or empty.
	 */
	private JSONArray GetSecurityAttributeData(boolean bHasValue,Node nodXmlSec,String stXmlName){
		Node nodAttrSecAttribute=null;
		JSONArray arr=new JSONArray();
		if(!nodXmlSec.hasChildNodes()){
			return arr;
		}
		String stAttrName=null,stAttrVal=null;
		JSONArray arrayAttr=null;
		int icr=0;
		nodAttrSecAttribute=GetFirstObjectNodeByName(nodXmlSec.getFirstChild(),"ATTRIBUTE",stXmlName);
		while(nodAttrSecAttribute!=null){
			if(!nodAttrSecAttribute.hasChildNodes()){
				log.warn("Attribute entry is invalid");
			}else{
				stAttrName=XmlMgrBase.getChildElementValue(nodAttrSecAttribute,"NAME");
				// A missing or empty NAME drops the entry.
				if(stAttrName==null || stAttrName.equals("")){
					log.warn("Attribute entry ATTRIBUTE/NAME is invalid");
				}else{
					arrayAttr=new JSONArray();
					arrayAttr.add(stAttrName);
					if(bHasValue){
						stAttrVal=XmlMgrBase.getChildElementValue(nodAttrSecAttribute,"VALUE");
						// Only a missing VALUE drops the entry. An empty string is kept as a valid
						// value.
						if(stAttrVal==null){
							log.warn("Attribute entry ATTRIBUTE/NAME is invalid");
						}else{
							arrayAttr.add(stAttrVal);
							arr.add(arrayAttr);
						}
					}else{
						arr.add(arrayAttr);
					}
				}
			}
			nodAttrSecAttribute=GetNextObjectNodeByName(nodAttrSecAttribute,"ATTRIBUTE");
			icr++;
		}
		return arr;

	}

}
