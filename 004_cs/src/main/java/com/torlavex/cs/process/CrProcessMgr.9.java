package com.torlavex.cs.process;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CrProcessMgr extends XmlMgrBase implements Comparator {

	// Log4j logger for this class
	private static final Logger log = Logger.getLogger(CrProcessMgr.class);

	/**
	 * Builds the JavaScript text that fills CR_PROCESS_DATA.CR_PROCESS[3][processType][5] with one
	 * array per TRANSITION under pLifeCycleNode. Any missing required part sets a general error on
	 * pError and returns null, so a caller never gets partial script.
	 */
	private String GetTransitionData(Node pTransition, Node pLifeCycleNode,
			int processType, PTError pError) {
		try {
			Node transitionNode = null;
			String label = null;
			StringBuilder transitionData = new StringBuilder(128);
			if (!pLifeCycleNode.hasChildNodes()) {
				log.info("LIFE_CYCLE:TRANSITION is Invalid");
				pError.setGeneralError("LIFE_CYCLE:TRANSITION is Invalid");
				return null;
			}
			transitionNode = GetFirstObjectNodeByName(pLifeCycleNode
					.getFirstChild(), "TRANSITION", "LIFE_CYCLE");
			int transitionCount = 0;

			//
			// Append the Global Transition Array
			//
			transitionData.append("CR_PROCESS_DATA");
			transitionData.append(".");
			transitionData.append("CR_PROCESS");
			label = "TRANSITION";
			// The outer array is always declared, so a life cycle with no TRANSITION still yields
			// a valid empty array.
			transitionData.append("[3][" + processType + "][5] = new Array(); //"
					+ label);
			transitionData.append(PTUtility.Line_Separator);
			if (transitionNode == null) {
				return transitionData.toString();
			}
			// Each transition n gets a fixed slot layout: 0 name, 1 label, 2 description, 3 from
			// state, 4 to state, 5 and 6 empty, 7 required, 8 optional, 9 read-only, 10 to 13
			// security, 14 copy relation, 15 role dialogs, 16 valid submit, 17 pre trigger, 18
			// post trigger, 19 require dialog, 20 primary. The page script reads these by
			// position, so moving one shifts every reader.
			do {
				//
				// Append the Transition Array
				//

				transitionData.append("CR_PROCESS_DATA");
				transitionData.append(".");
				transitionData.append("CR_PROCESS");
				transitionData.append("[3][" + processType + "][5]"
						+ "[" + transitionCount + "] = new Array(); //TRANSITION");
				transitionData.append(PTUtility.Line_Separator);

				if (!transitionNode.hasChildNodes()) {
					log.info("TRANSITION is Invalid");
					pError.setGeneralError("TRANSITION is Invalid");
					return null;
				}
				//
				// Get the Name
				//
				Node propertyNode = GetFirstAttributeNodeByName(transitionNode
						.getFirstChild(), "NAME", "TRANSITION");
				if (propertyNode == null) {
					log.info("TRANSITION:NAME is Invalid");
					pError.setGeneralError("TRANSITION:NAME is Invalid");
					return null;
				}
				label = "NAME";
				transitionData.append("CR_PROCESS_DATA");
				transitionData.append(".");
				transitionData.append("CR_PROCESS");
				transitionData.append("[3]" + "[" + processType + "][5]"
						+ "[" + transitionCount + "][0] = ");
				transitionData
						.append(StringUtils.valueToJSString(GetAttributeNodeValue(propertyNode)));
				transitionData.append("; //" + label);
				transitionData.append(PTUtility.Line_Separator);
				//
				// Get the Label
				//
				propertyNode = GetFirstAttributeNodeByName(transitionNode
						.getFirstChild(), "LABEL", "TRANSITION");
				if (propertyNode == null) {
					log.info("TRANSITION:LABEL is Invalid");
					pError.setGeneralError("TRANSITION:LABEL is Invalid");
					return null;
				}
				label = "LABEL";
				transitionData.append("CR_PROCESS_DATA");
				transitionData.append(".");
				transitionData.append("CR_PROCESS");
				transitionData.append("[3]" + "[" + processType + "][5]"
						+ "[" + transitionCount + "][1] = ");
				transitionData
						.append(StringUtils.valueToJSString(GetAttributeNodeValue(propertyNode)));
				transitionData.append("; //" + label);
				transitionData.append(PTUtility.Line_Separator);
				//
				// Get the Description
				//
				propertyNode = GetFirstAttributeNodeByName(transitionNode
						.getFirstChild(), "DESCRIPTION", "TRANSITION");
				if (propertyNode == null) {
					log.info("TRANSITION:DESCRIPTION is Invalid");
					pError.setGeneralError("TRANSITION:DESCRIPTION is Invalid");
					return null;
				}
				label = "DESCRIPTION";
				transitionData.append("CR_PROCESS_DATA");
				transitionData.append(".");
				transitionData.append("CR_PROCESS");
				transitionData.append("[3]" + "[" + processType + "][5]"
						+ "[" + transitionCount + "][2] = ");
				transitionData
						.append(StringUtils.valueToJSString(GetAttributeNodeValue(propertyNode)));
				transitionData.append("; //" + label);
				transitionData.append(PTUtility.Line_Separator);
				//
				// Get The From State
				//
				propertyNode = GetFirstAttributeNodeByName(transitionNode
						.getFirstChild(), "FROM_STATE", "TRANSITION");
				if (propertyNode == null) {
					log.info("TRANSITION:FROM_STATE is Invalid");
					pError.setGeneralError("TRANSITION:FROM_STATE is Invalid");
					return null;
				}
				label = "FROM_STATE";
				transitionData.append("CR_PROCESS_DATA");
				transitionData.append(".");
				transitionData.append("CR_PROCESS");
				transitionData.append("[3]" + "[" + processType + "][5]"
						+ "[" + transitionCount + "][3] = ");
				transitionData
						.append(StringUtils.valueToJSString(GetAttributeNodeValue(propertyNode)));
				transitionData.append("; //" + label);
				transitionData.append(PTUtility.Line_Separator);
				//
				// Get The To State
				//
				propertyNode = GetFirstAttributeNodeByName(transitionNode
						.getFirstChild(), "TO_STATE", "TRANSITION");
				if (propertyNode == null) {
					log.info("TRANSITION:TO_STATE is Invalid");
					pError.setGeneralError("TRANSITION:TO_STATE is Invalid");
					return null;
				}
				label = "TO_STATE";
				transitionData.append("CR_PROCESS_DATA");
				transitionData.append(".");
				transitionData.append("CR_PROCESS");
				transitionData.append("[3][" + processType + "][5]" + "["
						+ transitionCount + "][4] = ");
				transitionData
						.append(StringUtils.valueToJSString(GetAttributeNodeValue(propertyNode)));
				transitionData.append("; //" + label);
				transitionData.append(PTUtility.Line_Separator);

				// IGNORE PRE TRANS
				transitionData.append("CR_PROCESS_DATA");
				transitionData.append(".");
				transitionData.append("CR_PROCESS");
				// Slots 5 and 6 are still written as empty strings so that later slot numbers keep
				// their positions.
				transitionData.append("[3][" + processType + "][5]" + "["
						+ transitionCount + "][5] = ''; // deprecated pre-trans");
				transitionData.append(PTUtility.Line_Separator);

				// IGNORE POST TRANS
				transitionData.append("CR_PROCESS_DATA");
				transitionData.append(".");
				transitionData.append("CR_PROCESS");
				transitionData.append("[3][" + processType + "][5]" + "["
						+ transitionCount + "][6] = ''; // deprecate post-trans");
				transitionData.append(PTUtility.Line_Separator);

				//
				// Get the REQ ATTRIBUTES
				//
				String attrData = GetReqAttributeData(processType, transitionCount,
						5, 7, transitionNode, pError);
				// A helper can return text and still flag a fatal error on pError, so both are
				// checked.
				if (attrData == null || pError.isFatalError()) {
					log.info("TRANSITION:REQ_FIELD is Invalid");
					pError.setGeneralError("TRANSITION:REQ_FIELD is Invalid");
					return null;
				}
				transitionData.append(attrData);
				//
				// Get the OPT ATTRIBUTES
				//
				attrData = GetOptAttributeData(processType, transitionCount, 5, 8,
						transitionNode, pError);
				if (attrData == null || pError.isFatalError()) {
					log.info("TRANSITION:OPT_FIELD is Invalid");
					pError.setGeneralError("TRANSITION:OPT_FIELD is Invalid");
					return null;
				}
				transitionData.append(attrData);
				//
				// Get the RO ATTRIBUTES
				//
				attrData = GetROAttributeData(processType, transitionCount, 5, 9,
						transitionNode, pError);
				if (attrData == null || pError.isFatalError()) {
					log.info("TRANSITION:RO_FIELD is Invalid");
					pError.setGeneralError("TRANSITION:RO_FIELD is Invalid");
					return null;
				}
				transitionData.append(attrData);
				// This must come after the read-only block. It writes into the same slot 9 and
				// numbers its entries after the read-only ones already there.
				transitionData.append(forceInTransAttrs(processType, transitionCount, 5, 9, transitionNode));

				//
				// Get the Role Based Security
				//
				attrData = GetRoleSecurityData(processType, transitionCount, 5, 10,
						transitionNode, "TRANSITION", pError);
				if (attrData == null || pError.isFatalError()) {
					log.info("TRANSITION:ROLE_SECURITY is Invalid");
					pError.setGeneralError("TRANSITION:ROLE_SECURITY is Invalid");
					return null;
				}
				transitionData.append(attrData);
				//
				// Get the User Based Security
				//
				attrData = GetUserSecurityData(processType, transitionCount, 5, 11,
						transitionNode, "TRANSITION", pError);
				if (attrData == null || pError.isFatalError()) {
					log.info("TRANSITION:USER_SECURITY is Invalid");
					pError.setGeneralError("TRANSITION:USER_SECURITY is Invalid");
					return null;
				}
				transitionData.append(attrData);
				//
				// Get the Attr Based Security
				//
				attrData = GetAttrSecurityData(processType, transitionCount, 5, 12,
						transitionNode, "TRANSITION", pError);
				if (attrData == null || pError.isFatalError()) {
					log.info("TRANSITION:ATTR_SECURITY is Invalid");
					pError.setGeneralError("TRANSITION:ATTR_SECURITY is Invalid");
					return null;
				}
				transitionData.append(attrData);
				//
				// Get the Branch Based Security
				//
				attrData = GetBranchSecurityData(processType, transitionCount, 5, 13,
						transitionNode, "TRANSITION", pError);
				if (attrData == null || pError.isFatalError()) {
					log.info("TRANSITION:BRANCH_SECURITY is Invalid");
					pError.setGeneralError("TRANSITION:BRANCH_SECURITY is Invalid");
					return null;
				}
				transitionData.append(attrData);

				// Copy Relation
				propertyNode = GetFirstAttributeNodeByName(transitionNode
						.getFirstChild(), "COPY_RELATION", "TRANSITION");
				// COPY_RELATION is optional. A missing node passes null to valueToJSString instead
				// of failing.
				transitionData.append("CR_PROCESS_DATA");
				transitionData.append(".");
				transitionData.append("CR_PROCESS");
				transitionData.append("[3][" + processType + "][5]" + "["
						+ transitionCount + "][14] = ");
				transitionData.append(StringUtils
						.valueToJSString((propertyNode == null ? null
								: GetAttributeNodeValue(propertyNode))));
				transitionData.append("; //COPY_RELATION");
				transitionData.append(PTUtility.Line_Separator);

				//
				// Get The Role Names for the ActionTransitions
				//
				Node roleData[] = null;
				// Roles are read from pTransition, not from the current transition, so every
				// transition in the loop gets the same role list. A failure here is only logged
				// and treated as no roles, which leaves slot 15 as an empty array.
				try {
					roleData = GetRoles(pTransition, pError);
				} catch (Exception ex) {
					log.info("WEB_ROLES are Invalid: " + ex.getMessage());
					roleData = new Node[0];
				}

				int roleCount = roleData.length;
				label = "ROLE BASED DIALOGS";
				transitionData.append("CR_PROCESS_DATA");
				transitionData.append(".");
				transitionData.append("CR_PROCESS");
				transitionData.append("[3][" + processType + "][5]" + "["
						+ transitionCount + "][15] = new Array(); //" + label);
				transitionData.append(PTUtility.Line_Separator);
				//
				// Walk through the Roles
				//
				for (int loop = 0; loop < roleCount; loop++) {
					label = "ROLE DIALOG";
					transitionData.append("CR_PROCESS_DATA");
					transitionData.append(".");
					transitionData.append("CR_PROCESS");
					transitionData.append("[3][" + processType + "][5]" + "["
							+ transitionCount + "][15][" + loop + "] = new "
							+ "Array(); //" + label);
					transitionData.append(PTUtility.Line_Separator);

					String roleName = GetRoleName(roleData[loop]);
					attrData = GetReqAttributeData(processType, transitionCount, 5, 0,
							transitionNode, roleName, loop, 15, pError);
					if (attrData == null || pError.isFatalError()) {
						log.info("TRANSITION:REQ_FIELD is Invalid " + "for Role: "
								+ roleName);
						pError.setGeneralError("TRANSITION:REQ_FIELD is Invalid "
								+ "for Role: " + roleName);
						return null;
					}
					transitionData.append(attrData);
					attrData = GetOptAttributeData(processType, transitionCount, 5, 1,
							transitionNode, roleName, loop, 15, pError);
					if (attrData == null || pError.isFatalError()) {
						log.info("TRANSITION:OPT_FIELD is Invalid " + "for Role: "
								+ roleName);
						pError.setGeneralError("TRANSITION:OPT_FIELD is Invalid "
								+ "for Role: " + roleName);
						return null;
					}
					transitionData.append(attrData);
					attrData = GetROAttributeData(processType, transitionCount, 5, 2,
							transitionNode, roleName, loop, 15, pError);
					if (attrData == null || pError.isFatalError()) {
						log.info("TRANSITION:RO_FIELD is Invalid " + "for Role: "
								+ roleName);
						pError.setGeneralError("TRANSITION:RO_FIELD is Invalid "
								+ "for Role: " + roleName);
						return null;
					}
					transitionData.append(attrData);
				}
				propertyNode = GetFirstAttributeNodeByName(transitionNode
						.getFirstChild(), "VALID_SUBMIT", "TRANSITION");
				// When VALID_SUBMIT is missing it defaults to true. When present, its value is
				// appended unquoted, so it lands in the script as a literal such as true or false.
				if (propertyNode == null) {
					label = "VALID_SUBMIT";
					transitionData.append("CR_PROCESS_DATA");
					transitionData.append(".");
					transitionData.append("CR_PROCESS");
					transitionData.append("[3][" + processType + "][5]" + "["
							+ transitionCount + "][16] = true; //" + label);
					transitionData.append(PTUtility.Line_Separator);

				} else {
					label = "VALID_SUBMIT";
					transitionData.append("CR_PROCESS_DATA");
					transitionData.append(".");
					transitionData.append("CR_PROCESS");
					transitionData.append("[3][" + processType + "][5]" + "["
							+ transitionCount + "][16] = ");
					transitionData.append(GetAttributeNodeValue(propertyNode));
					transitionData.append("; //" + label);
					transitionData.append(PTUtility.Line_Separator);
				}

				//
				// PRE_TRIGGER
				//
				label = "PRE_TRIGGER";
				propertyNode = GetFirstAttributeNodeByName(transitionNode
						.getFirstChild(), label, "TRANSITION");
				transitionData.append("CR_PROCESS_DATA");
				transitionData.append(".");
				transitionData.append("CR_PROCESS");
				transitionData.append("[3][" + processType + "][5]" + "["
						+ transitionCount + "][17] = ");
				transitionData
						.append(StringUtils.valueToJSString((propertyNode == null ? null
								: GetAttributeNodeValue(propertyNode))));
				transitionData.append("; //" + label);
				transitionData.append(PTUtility.Line_Separator);

				//
				// POST_TRIGGER
				//
				label = "POST_TRIGGER";
				propertyNode = GetFirstAttributeNodeByName(transitionNode
						.getFirstChild(), label, "TRANSITION");
				transitionData.append("CR_PROCESS_DATA");
				transitionData.append(".");
				transitionData.append("CR_PROCESS");
				transitionData.append("[3][" + processType + "][5]" + "["
						+ transitionCount + "][18] = ");
				transitionData
						.append(StringUtils.valueToJSString((propertyNode == null ? null
								: GetAttributeNodeValue(propertyNode))));
				transitionData.append("; //" + label);
				transitionData.append(PTUtility.Line_Separator);

				//
				// REQUIRE_DIALOG
				//
				label = "REQUIRE_DIALOG";
				propertyNode = GetFirstAttributeNodeByName(transitionNode
						.getFirstChild(), label, "TRANSITION");
				transitionData.append("CR_PROCESS_DATA");
				transitionData.append(".");
				transitionData.append("CR_PROCESS");
				transitionData.append("[3][" + processType + "][5]" + "["
						+ transitionCount + "][19] = ");
				// REQUIRE_DIALOG defaults to true and PRIMARY_TRANSITION to false. Like
				// VALID_SUBMIT, values from the XML are appended unquoted.
				String data = "true";
				if (propertyNode != null) {
					data = GetAttributeNodeValue(propertyNode);
				}
				transitionData.append(data);
				transitionData.append("; //" + label);
				transitionData.append(PTUtility.Line_Separator);

				//
				// PRIMARY_TRANSITION
				//
				label = "PRIMARY_TRANSITION";
				propertyNode = GetFirstAttributeNodeByName(transitionNode
						.getFirstChild(), label, "TRANSITION");
				transitionData.append("CR_PROCESS_DATA");
				transitionData.append(".");
				transitionData.append("CR_PROCESS");
				transitionData.append("[3][" + processType + "][5]" + "["
						+ transitionCount + "][20] = ");
				data = "false";
				if (propertyNode != null) {
					data = GetAttributeNodeValue(propertyNode);
				}
				transitionData.append(data);
				transitionData.append("; //" + label);
				transitionData.append(PTUtility.Line_Separator);

				// Move to the next transition and increment the counter
				transitionNode = GetNextObjectNodeByName(transitionNode,
						"TRANSITION");
				// transitionCount must advance together with the node, since it is the index used
				// in every path for the next transition.
				transitionCount++;
			} while (transitionNode != null);
			return transitionData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			pError.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/**
	 * Classifies a node by its FROM_STATE. A null node, a node not named TRANSITION, or a
	 * TRANSITION without FROM_STATE gives -1. START_HERE gives 1 and COPY gives 2. Any other from
	 * state gives 0.
	 */
	private int transitionType(Node pNode) {
		// transition type
		// -1 - not a transition / no from state
		// 0 - regular transition
		// 1 - start here
		// 2 - copy
		int retval = -1;
		if (pNode != null && pNode.getNodeName().equals("TRANSITION")) {
			retval = 0;
			Element elem = getElementByTagName(pNode, "FROM_STATE");
			if (elem == null) {
				return -1;
			}
			String s = getElementValue(elem, true);
			if (s.equals("START_HERE")) {
				retval = 1;
			} else if (s.equals("COPY")) {
				retval = 2;
			}
		}
		return retval;
	}

	/**
	 * Adds read-only entries for attributes that the page needs but the transition's dialog does
	 * not list. A regular transition (type 0) may get problem_number and crstatus. A COPY
	 * transition (type 2) may get only problem_number. START_HERE and invalid nodes get nothing,
	 * and the result is then an empty string.
	 */
	private String forceInTransAttrs(int processType, int entityIndex, int entityType, int subEntityObjectType, Node pNode) {
		StringBuilder retval = new StringBuilder(128);
		String label = null;
		boolean needProblemNumber = false;
		boolean needCrStatus = false;
		switch (transitionType(pNode)) {
		case 0:
			// An attribute already named in the required, optional or read-only list is not
			// inserted again.
			needProblemNumber = !this.hasDialogAttr(pNode,
					"problem_number", true, true, true);
			needCrStatus = !this.hasDialogAttr(pNode, "crstatus", true, true, true);
			break;
		case 2:
			needProblemNumber = !this.hasDialogAttr(pNode, "problem_number", true, true, true);
			break;
		default:
			break;
		}
		// Auto-inserted attributes are appended after the existing read-only ones
		int idx = this.dialogAttrCount(pNode, false, false, true);
		// Parameter order differs from the path order: entityType comes before entityIndex. For
		// example, a call with (2, 4, 5, 9) builds CR_PROCESS_DATA.CR_PROCESS[3][2][5][4][9],
		// which is slot 9 of transition 4.
		final String base = "CR_PROCESS_DATA" + "." + "CR_PROCESS" + "[3]" + "[" + processType
				+ "][" + entityType + "][" + entityIndex + "][" + subEntityObjectType
				+ "]";

		if (needProblemNumber) {
			retval.append("//Auto-inserted attribute" + PTUtility.Line_Separator);
			// If the read-only count is 2 and both attributes are needed, problem_number goes to
			// [2] and crstatus to [3]. That is why idx is advanced here.
			String attr = base + "[" + idx + "]";
			idx++;
			label = "READ_ONLY_FIELD";
			retval.append(attr + " = new Array(); //" + label + PTUtility.Line_Separator);

			// Report Attribute Name
			label = "NAME";
			// Every inserted entry uses the same eleven-slot layout, 0 to 10, as a read-only
			// field. It has an empty label, '0' as the height and length strings, and -1 as the
			// sort order.
			retval.append(attr + "[0]" + " = '" + "problem_number"
					+ "'; //" + label + PTUtility.Line_Separator);

			// Report Attribute Type
			label = "TYPE";
			retval.append(attr + "[1]" + " = '" + "CCM_READONLY"
					+ "'; //" + label + PTUtility.Line_Separator);

			// Report Attribute Label
			label = "LABEL";
			retval.append(attr + "[2]" + " = '" + ""
					+ "'; //" + label + PTUtility.Line_Separator);

			// Report Attribute height
			label = "HEIGHT";
			retval.append(attr + "[3]" + " = '" + "0"
					+ "'; //" + label + PTUtility.Line_Separator);

			// Report Attribute length
			label = "LENGTH";
			retval.append(attr + "[4]" + " = '" + "0"
					+ "'; //" + label + PTUtility.Line_Separator);

			// Report Attribute sort order
			label = "SORT_ORDER";
			retval.append(attr + "[5]" + " = -1; " + "//" + label + PTUtility.Line_Separator);

			// Report Attribute span
			label = "SPAN_COLUMN";
			retval.append(attr + "[6]" + " = false; " + "//" + label + PTUtility.Line_Separator);

			// Report Attribute inherit
			label = "INHERIT_VALUE";
			retval.append(attr + "[7]" + " = false; " + "//" + label + PTUtility.Line_Separator);

			// Report Attribute default value
			label = "DEFAULT_VALUE";
			retval.append(attr + "[8]" + " = ''; " + "//" + label + PTUtility.Line_Separator);

			// Report Attribute custom context data
			label = "CUSTOM_CONTEXT_DATA";
			retval.append(attr + "[9]" + " = ''; " + "//" + label
					+ PTUtility.Line_Separator);

			// Report Attribute expanded
			label = "EXPANDED";
			retval.append(attr + "[10]" + " = false; " + "//" + label
					+ PTUtility.Line_Separator);
		}

		if (needCrStatus) {
			retval.append("//Auto-inserted attribute" + PTUtility.Line_Separator);
			// crstatus takes the next free index, which is after problem_number when both are
			// inserted.
			String attr = base + "[" + idx + "]";
			label = "READ_ONLY_FIELD";
			retval.append(attr + " = new Array(); //" + label + PTUtility.Line_Separator);

			// Report Attribute Name
			label = "NAME";
			retval.append(attr + "[0]" + " = '" + "crstatus" + "'; //"
					+ label + PTUtility.Line_Separator);

			// Report Attribute Type
			label = "TYPE";
			retval.append(attr + "[1]" + " = '" + "CCM_READONLY"
					+ "'; //" + label + PTUtility.Line_Separator);

			// Report Attribute Label
			label = "LABEL";
			retval.append(attr + "[2]" + " = '" + ""
					+ "'; //" + label + PTUtility.Line_Separator);

			// Report Attribute height
			label = "HEIGHT";
			retval.append(attr + "[3]" + " = '" + "0"
					+ "'; //" + label + PTUtility.Line_Separator);

			// Report Attribute length
			label = "LENGTH";
			retval.append(attr + "[4]" + " = '" + "0"
					+ "'; //" + label + PTUtility.Line_Separator);

			// Report Attribute sort order
			label = "SORT_ORDER";
			retval.append(attr + "[5]" + " = -1; " + "//" + label + PTUtility.Line_Separator);

			// Report Attribute span
			label = "SPAN_COLUMN";
			retval.append(attr + "[6]" + " = false; " + "//" + label + PTUtility.Line_Separator);

			// Report Attribute inherit
			label = "INHERIT_VALUE";
			retval.append(attr + "[7]" + " = false; " + "//" + label + PTUtility.Line_Separator);

			// Report Attribute default value
			label = "DEFAULT_VALUE";
			retval.append(attr + "[8]" + " = ''; " + "//" + label + PTUtility.Line_Separator);

			// Report Attribute custom context data
			label = "CUSTOM_CONTEXT_DATA";
			retval.append(attr + "[9]" + " = ''; " + "//" + label
					+ PTUtility.Line_Separator);

			// Report Attribute expanded
			label = "EXPANDED";
			retval.append(attr + "[10]" + " = false; " + "//" + label
					+ PTUtility.Line_Separator);
		}
		return retval.toString();
	}

	/**
	 * Tells whether attrName appears as an ATTRIBUTE under REQ_FIELD, OPT_FIELD or READ_ONLY_FIELD
	 * of pNode. Only the lists whose flag is set are searched. A missing section is skipped, the
	 * first match returns true, and with no match the result is false.
	 */
	private boolean hasDialogAttr(Node pNode, String attrName, boolean includeReq, boolean includeOpt, boolean includeRo){
		boolean retval = false;

		if (includeReq) {
			Element elem = getElementByTagName(pNode, "REQ_FIELD");
			if (elem != null) {
				NodeList nodes = getChildElementsByTagName(elem, "ATTRIBUTE");
				if (attrInList(nodes, attrName)) {
					return true;
				}
			}
		}
		if (includeOpt) {
			Element elem = getElementByTagName(pNode, "OPT_FIELD");
			if (elem != null) {
				NodeList nodes = getChildElementsByTagName(elem, "ATTRIBUTE");
				if (attrInList(nodes, attrName)) {
					return true;
				}
			}
		}
		if (includeRo) {
			Element elem = getElementByTagName(pNode, "READ_ONLY_FIELD");
			if (elem != null) {
				NodeList nodes = getChildElementsByTagName(elem, "ATTRIBUTE");
				if (attrInList(nodes, attrName)) {
					return true;
				}
			}
		}
		return retval;
	}

}
