package com.torlavex.cs.process;

import com.ibm.json.java.JSONArray;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

// Builds the script text that describes the life cycle states of a change request process,
// including their role, user and attribute security entries and their required, optional
// and read-only fields.
public class CrProcessMgr extends XmlMgrBase implements Comparator {
	private static final Logger log = Logger.getLogger(CrProcessMgr.class);
	
	/**
	 * Builds the state entries of a life cycle.
	 * 
	 * @param tempNode node the web roles are read from
	 * @param stateNode LIFE_CYCLE node holding the STATE entries
	 * @param stateIndex index of the process
	 * @param error receives the error on failure
	 * @return script text, or null on error. Each state holds:
	 *
	 *	NAME(0)
	 *	DESCRIPTION(1)
	 *	LABEL(2)
	 *	PT_DATE_ATTR(3)
	 *	PT_USER_ATTR(4)
	 *	PT_COMMENT_ATTR(5)
	 *	ROLE_SECURITY(6)
	 *	USER_SECURITY(7)
	 *	ATTR_SECURITY(8)
	 *	ASSOCIATE_TASK(9)
	 *	REQ_FIELD(10)
	 *	OPT_FIELD(11)
	 *	RO_FIELD(12)
	 *	META_STATE(13)
	 *	ROLE BASED DIALOGS(14)
	 *	DISASSOCIATE_TASK(15)
	 */
	private String GetStateData(Node tempNode, Node stateNode, int stateIndex, PTError error) {
		try {
			Node tempAttrNode = null;
			boolean copyState = false;
			StringBuilder sb = new StringBuilder(128);
			// A LIFE_CYCLE with no children at all is an error. One with children but no STATE
			// yields only the empty state array.
			if (!stateNode.hasChildNodes()) {
				String err = "LIFE_CYCLE:STATE is Invalid";
				log.info(err);
				error.setGeneralError(err);
				return null;
			}
			int ind = 0;
			Node node = GetFirstObjectNodeByName(stateNode.getFirstChild(), "STATE", "LIFE_CYCLE");
			// Every state slot lives under CR_PROCESS[3][stateIndex][4][ind][field]. For
			// stateIndex 2, the second state's LABEL is CR_PROCESS[3][2][4][1][2].
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4] = new Array(); //STATE");
			sb.append(PTUtility.Line_Separator);
			// If There are no states then exit...
			if (node == null) return sb.toString();
			
			// state
			while (node!=null){
				// The state array is opened before validation. Any later failure returns null, so
				// partial text never reaches the caller.
				sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "] = new Array(); //STATE");
				sb.append(PTUtility.Line_Separator);
				
				// State
				if (!node.hasChildNodes()) {
					String err = "STATE is Invalid";
					log.info(err);
					error.setGeneralError(err);
					return null;
				}
		
				// NAME(0)
				tempAttrNode = GetFirstAttributeNodeByName(node.getFirstChild(), "NAME", "STATE");
				if (tempAttrNode == null) {
					String err = "STATE:NAME is Invalid";
					log.info(err);
					error.setGeneralError(err);
					return null;
				}
				sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][0] = " 
				+StringUtils.valueToJSString(GetAttributeNodeValue(tempAttrNode)) + "; //NAME");
				sb.append(PTUtility.Line_Separator);
				// Only an exact "COPY" match suppresses the virtual COPY state appended after the
				// loop.
				if (GetAttributeNodeValue(tempAttrNode).equals("COPY")) {
					copyState = true;
				}
			
				// DESCRIPTION(1)
				tempAttrNode = GetFirstAttributeNodeByName(node.getFirstChild(), "DESCRIPTION", "STATE");
				if (tempAttrNode == null) {
					String err = "STATE:DESCRIPTION is Invalid";
					log.info(err);
					error.setGeneralError(err);
					return null;
				}
				sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][1] = " 
				+StringUtils.valueToJSString(GetAttributeNodeValue(tempAttrNode)) + "; //DESCRIPTION");
				sb.append(PTUtility.Line_Separator);
			
				// LABEL(2)
				tempAttrNode = GetFirstAttributeNodeByName(node.getFirstChild(), "LABEL", "STATE");
				if (tempAttrNode == null) {
					String err = "STATE:LABEL is Invalid";
					log.info(err);
					error.setGeneralError(err);
					return null;
				}
				sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][2] = " 
				+StringUtils.valueToJSString(GetAttributeNodeValue(tempAttrNode)) + "; //LABEL");
				sb.append(PTUtility.Line_Separator);
				
				// PT_DATE_ATTR(3)
				tempAttrNode = GetFirstAttributeNodeByName(node.getFirstChild(), "PT_DATE_ATTR", "STATE");
				// PT_DATE_ATTR, PT_USER_ATTR and PT_COMMENT_ATTR are optional. A missing one is
				// passed as null to valueToJSString instead of failing, unlike NAME, DESCRIPTION
				// and LABEL.
				sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][3] = " 
				+StringUtils.valueToJSString((tempAttrNode==null) ? null:GetAttributeNodeValue(tempAttrNode)) + "; //PT_DATE_ATTR");
				sb.append(PTUtility.Line_Separator);
				
				// PT_USER_ATTR(4)
				tempAttrNode = GetFirstAttributeNodeByName(node.getFirstChild(), "PT_USER_ATTR", "STATE");
				sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][4] = " 
				+StringUtils.valueToJSString((tempAttrNode==null) ? null:GetAttributeNodeValue(tempAttrNode)) + "; //PT_USER_ATTR");
				sb.append(PTUtility.Line_Separator);
			
				// PT_COMMENT_ATTR(5)
				tempAttrNode = GetFirstAttributeNodeByName(node.getFirstChild(), "PT_COMMENT_ATTR", "STATE");
				sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][5] = " 
				+StringUtils.valueToJSString((tempAttrNode==null) ? null:GetAttributeNodeValue(tempAttrNode)) + "; //PT_COMMENT_ATTR");
				sb.append(PTUtility.Line_Separator);
				
				// ROLE_SECURITY(6)
				String rtnVal = GetRoleSecurityData(stateIndex, ind, 4, 6, node, "STATE", error);
				// A non-null result is still rejected when the helper has flagged a fatal error in
				// the shared PTError.
				if (rtnVal==null || error.isFatalError()){
					String err = "STATE:ROLE_SECURITY is Invalid";
					log.info(err);
					error.setGeneralError(err);
					return null;
				}
				sb.append(rtnVal);
		
				// USER_SECURITY (7)
				rtnVal = GetUserSecurityData(stateIndex, ind, 4, 7, node, "STATE", error);
				if (rtnVal==null || error.isFatalError()){
					String err = "STATE:USER_SECURITY is Invalid";
					log.info(err);
					error.setGeneralError(err);
					return null;
				}
				sb.append(rtnVal);
		
				// ATTR_SECURITY(8)
				rtnVal = GetAttrSecurityData(stateIndex, ind, 4, 8, node, "STATE", error);
				if (rtnVal==null || error.isFatalError()){
					String err = "STATE:ATTR_SECURITY is Invalid";
					log.info(err);
					error.setGeneralError(err);
					return null;
				}
				sb.append(rtnVal);
			
				// ASSOCIATE_TASK(9)
				tempAttrNode = GetFirstAttributeNodeByName(node.getFirstChild(), "ASSOCIATE_TASK", "STATE");
				if (tempAttrNode == null) {
					sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][9] = " 
					+"false; //ASSOCIATE_TASK");
					sb.append(PTUtility.Line_Separator);
				}
				else {
					// The attribute value is written unquoted, so it lands in the script as a
					// literal. When tasks are not supported the slot is always false, whatever the
					// XML says.
					sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][9] = " 
					+(PTUtility.getSystemData().SupportTasks() ? GetAttributeNodeValue(tempAttrNode) : "false") + "; //ASSOCIATE_TASK");
					sb.append(PTUtility.Line_Separator);
				}
		
				// REQ_FIELD(10)
				rtnVal = GetReqAttributeData(stateIndex, ind, 4, 10, node, error);
				if (rtnVal==null || error.isFatalError()){
					String err = "STATE:REQ_FIELD is Invalid";
					log.info(err);
					error.setGeneralError(err);
					return null;
				}
				sb.append(rtnVal);
		
				// OPT_FIELDS(11)
				rtnVal = GetOptAttributeData(stateIndex, ind, 4, 11, node, error);
				if (rtnVal==null || error.isFatalError()){
					String err = "STATE:OPT_FIELD is Invalid";
					log.info(err);
					error.setGeneralError(err);
					return null;
				}
				sb.append(rtnVal);
			
				// READ_ONLY_FIELDS(12)
				rtnVal = GetROAttributeData(stateIndex, ind, 4, 12, node, error);
				if (rtnVal==null || error.isFatalError()){
					String err = "STATE:RO_FIELD is Invalid";
					log.info(err);
					error.setGeneralError(err);
					return null;
				}
				sb.append(rtnVal);
		
				// META_STATE(13)
				tempAttrNode = GetFirstAttributeNodeByName(node.getFirstChild(), "META_STATE", "STATE");
				if (tempAttrNode == null) {
					sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][13] = " 
					+"'Ignore'; //META_STATE");
					sb.append(PTUtility.Line_Separator);
				}
				else {
					// The value is placed between single quotes as read, without valueToJSString.
					// A missing META_STATE defaults to 'Ignore', the same as the virtual COPY
					// state.
					sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][13] = " 
					+"'" + GetAttributeNodeValue(tempAttrNode) + "'; //META_STATE");
					sb.append(PTUtility.Line_Separator);
				}
			
				// ROLE BASED DIALOGS (14)
				Node temp[];
				int nrole, j;
				// A GetRoles failure does not stop the build. It is logged, error is not set, and
				// the state gets an empty role dialog array.
				try{
					temp = GetRoles(tempNode, error);
				}
				catch (Exception ex) {
					String err = "WEB_ROLES are Invalid: " + ex.getMessage();
					log.info(err);
					temp = new Node[0];
				}
				nrole = temp.length;
				j = 0;
				// This array is written even when there are no roles, so slot 14 always exists.
				sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][14] = new Array(); //ROLE BASED DIALOGS");
				sb.append(PTUtility.Line_Separator);
				while (j<nrole) {
					sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][14][" + j + "] = new Array(); //ROLE DIALOG");
					sb.append(PTUtility.Line_Separator);
					String roleName = GetRoleName(temp[j]);
					// REQ_FIELD
					rtnVal = GetReqAttributeData(stateIndex, ind, 4, 0, node, roleName, j, 14, error);
					if (rtnVal==null || error.isFatalError()){
						String err = "STATE:REQ_FIELD is Invalid for Role: " + roleName;
						log.info(err);
						error.setGeneralError(err);
						return null;
					}
					sb.append(rtnVal);
		
					// OPT_FIELDS
					rtnVal = GetOptAttributeData(stateIndex, ind, 4, 1, node, roleName, j, 14, error);
					if (rtnVal==null || error.isFatalError()){
						String err = "STATE:OPT_FIELD is Invalid for Role: " + roleName;
						log.info(err);
						error.setGeneralError(err);
						return null;
					}
					sb.append(rtnVal);
			
					// READ_ONLY_FIELDS
					rtnVal = GetROAttributeData(stateIndex, ind, 4, 2, node, roleName, j, 14, error);
					if (rtnVal==null || error.isFatalError()){
						String err = "STATE:RO_FIELD is Invalid for Role: " + roleName;
						log.info(err);
						error.setGeneralError(err);
						return null;
					}
					sb.append(rtnVal);
					j++;
				}
			
				// DISASSOCIATE_TASK (15)
				tempAttrNode = GetFirstAttributeNodeByName(node.getFirstChild(), "DISASSOCIATE_TASK", "STATE");
				if (tempAttrNode == null) {
					sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][15] = " 
					+"false; //DISASSOCIATE_TASK");
					sb.append(PTUtility.Line_Separator);
				}
				else {
					sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][15] = " 
					+(PTUtility.getSystemData().SupportTasks() ? GetAttributeNodeValue(tempAttrNode) : "false") + "; //DISASSOCIATE_TASK");
					sb.append(PTUtility.Line_Separator);
				}
				
				// ind only advances per STATE read, so state entries are numbered densely from 0.
				node = GetNextObjectNodeByName(node,"STATE");
				ind++;
			}
			// Reached only after at least one STATE was read, since an empty life cycle returns
			// earlier. If no state is named exactly "COPY" (case-sensitive), a virtual COPY state
			// is appended at index ind, the count of real states. For example, three states put it
			// at [4][3].
			if (copyState) return sb.toString();
			
			// Add a virtual COPY state when none was defined
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "] = new Array(); //STATE");
			sb.append(PTUtility.Line_Separator);
			// NAME(0)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][0] = " 
			+StringUtils.valueToJSString("COPY") + "; //NAME");
			sb.append(PTUtility.Line_Separator);
			// DESCRIPTION(1)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][1] = " 
			+StringUtils.valueToJSString("Virtual State for CR copy creation") + "; //DESCRIPTION");
			sb.append(PTUtility.Line_Separator);
			// LABEL(2)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][2] = " 
			+StringUtils.valueToJSString("Copy Change Request") + "; //LABEL");
			sb.append(PTUtility.Line_Separator);
			// PT_DATE_ATTR(3)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][3] = " 
			+"''; //PT_DATE_ATTR");
			sb.append(PTUtility.Line_Separator);
			// PT_USER_ATTR(4)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][4] = " 
			+"''; //PT_USER_ATTR");
			sb.append(PTUtility.Line_Separator);
			// PT_COMMENT_ATTR(5)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][5] = " 
			+"''; //PT_COMMENT_ATTR");
			sb.append(PTUtility.Line_Separator);
			// ROLE_SECURITY(6)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][6] = new Array(); //ROLE_SECURITY ENTRIES");
			sb.append(PTUtility.Line_Separator);
			// USER_SECURITY(7)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][7] = new Array(); //USER_SECURITY ENTRIES");
			sb.append(PTUtility.Line_Separator);
			// ATTR_SECURITY(8)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][8] = new Array(); //ATTR_SECURITY ENTRIES");
			sb.append(PTUtility.Line_Separator);
			// ASSOCIATE_TASK(9)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][9] = " 
			+"false; //ASSOCIATE_TASK");
			sb.append(PTUtility.Line_Separator);
			// REQ_FIELD(10)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][10] = new Array(); //REQ_FIELD");
			sb.append(PTUtility.Line_Separator);
			// OPT_FIELDS(11)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][11] = new Array(); //OPT_FIELD");
			sb.append(PTUtility.Line_Separator);
			// READ_ONLY_FIELDS(12)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][12] = new Array(); //READ_ONLY_FIELD");
			sb.append(PTUtility.Line_Separator);
			// META_STATE(13)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][13] = " 
			+"'Ignore'; //META_STATE");
			sb.append(PTUtility.Line_Separator);
			// ROLE BASED DIALOGS (14)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][14] = new Array(); //ROLE BASED DIALOGS");
			sb.append(PTUtility.Line_Separator);
			// DISASSOCIATE_TASK(15)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + stateIndex + "][4][" + ind + "][15] = " 
			+"false; //DISASSOCIATE_TASK");
			sb.append(PTUtility.Line_Separator);
			// The virtual state fills all sixteen slots with empty or false defaults so it has the
			// same shape as a real state.
			return sb.toString();
		}
		catch (Exception ex) {
			String err = "XML File cannot be Parsed";
			log.info(err);
			error.setGeneralError(err);
			return null;
		}
	}
	
	/**
	 * Builds the ROLE_SECURITY entries of a node.
	 * 
	 * @param tnode second array index
	 * @param snode1 fourth array index
	 * @param snode2 third array index
	 * @param parmLevel fifth array index
	 * @param node node holding the ROLE_SECURITY entries
	 * @param parentEntity name of the parent entity
	 * @param error receives the error on failure
	 * @return script text, or null on error. Each entry holds:
	 *
	 *	[0]	NAME
	 *	[1]	ATTR_SECURITY ENTRIES
	 */
	private String GetRoleSecurityData(int tnode, int snode1,int snode2, int parmLevel, Node node, String parentEntity, PTError error) {
		try {
			Node child = null;
			Node child2 = null;
			// The path order is [3][tnode][snode2][snode1][parmLevel], with snode2 before snode1.
			// From GetStateData, stateIndex 2, state 0 and slot 6 give CR_PROCESS[3][2][4][0][6].
			StringBuilder secBuf = new StringBuilder(128);
			int ind;
			
			// First set up the main ARRAY
			secBuf.append("CR_PROCESS_DATA.CR_PROCESS[3][" + tnode + "][" + snode2 + "][" + snode1 + "][" + parmLevel + "] = new Array(); //"
					+ "ROLE_SECURITY ENTRIES");

			// The empty array is emitted before any check, so the slot exists even when node has
			// no children or no ROLE_SECURITY.
			secBuf.append(PTUtility.Line_Separator);
			// Test for Children
			if (!node.hasChildNodes()) return secBuf.toString();
			
			// If not, test for ROLE_SECURITY
			child = GetFirstObjectNodeByName(node.getFirstChild(),
					"ROLE_SECURITY", parentEntity);
			// start for each ROLE_SECURITY
			ind = 0;
			// Each ROLE_SECURITY gets the next dense index. One entry without children or NAME
			// fails the whole call, not just that entry.
			while (child!=null) {
				// Test for Children
				if (!child.hasChildNodes()) {
					String err = "ROLE_SECURITY is Invalid";
					log.info(err);
					error.setGeneralError(err);
					return null;
				}
				// If not, test for NAME (only attribute)
				child2 = GetFirstAttributeNodeByName(child.getFirstChild(), "NAME", "ROLE_SECURITY");
				if (child2==null) {
					String err = "ROLE_SECURITY:NAME is Invalid";
					log.info(err);
					error.setGeneralError(err);
					return null;
				}
				// setup space for the ROLE_SECURITY array (entries)
				secBuf.append("CR_PROCESS_DATA.CR_PROCESS[3][" + tnode + "][" + snode2 + "][" + snode1 + "][" + parmLevel + "][" + ind + "] = new Array(); //ROLE_SECURITY");
				secBuf.append(PTUtility.Line_Separator);
				// Add NAME into first array element
				secBuf.append("CR_PROCESS_DATA.CR_PROCESS[3][" + tnode + "][" + snode2 + "][" + snode1 + "][" + parmLevel + "][" + ind + "][0] = " + StringUtils.valueToJSString(GetAttributeNodeValue(child2)) + "; //NAME");
				secBuf.append(PTUtility.Line_Separator);
				
				// JSONArray of ATTR_SECURITY ENTRIES
				JSONArray attrSecArr = GetSecurityAttributeData(false, child, "ROLE_SECURITY");
				// Print it into JS format
				secBuf.append(" // Role security attribute entries");
				secBuf.append(PTUtility.Line_Separator);
				// The JSON array text is a valid script array literal, so it is inlined as the
				// entry's second element.
				secBuf.append("CR_PROCESS_DATA.CR_PROCESS[3][" + tnode + "][" + snode2 + "][" + snode1 + "][" + parmLevel + "][" + ind + "][1] = " 
				+attrSecArr.serialize() + ";");
				secBuf.append(PTUtility.Line_Separator);

				// Next ROLE_SECURITY
				child = GetNextObjectNodeByName(child,"ROLE_SECURITY");
				ind++;
			}
			return secBuf.toString();
		}
		catch (Exception ex) {
			String err = "XML File cannot be Parsed";
			log.info(err);
			error.setGeneralError(err);
			return null;
		}
	}
}
