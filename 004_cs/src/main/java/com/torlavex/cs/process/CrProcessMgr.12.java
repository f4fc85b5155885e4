package com.torlavex.cs.process;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Builds JavaScript source text that fills CR_PROCESS_DATA.CR_PROCESS from XML field nodes. Each
 * method creates only the last index it names. In the page, every enclosing array on that path
 * must already exist before these statements run, or the assignment fails.
 */
public class CrProcessMgr extends XmlMgrBase implements Comparator
{

	static private final Logger log = Logger
			.getLogger(CrProcessMgr.class);
	
	
    
	/**
	 * Emits the OPT_FIELD list for one transition slot. In the output the index order is iPS,
	 * iCount, iRole, which differs from the parameter order. For example, iPS=1, iRole=0,
	 * iCount=2, iScript=3, nIdx=4, nParent=5 and sDBFieldType "T" give
	 * "CR_PROCESS_DATA.CR_PROCESS[3][1][2][0][3][4][5] = new Array(); //T_OPT_FIELD". Returns null
	 * if anything throws.
	 */
	private String GetOptAttributeData(int iPS, int iRole, int iCount,
			int nParent, Node optField, String sDBFieldType, int nIdx,
			int iScript, PTError error) {
		String optData = null;

		try {
			Node firstPostnode = null;
			// 128 is only the initial capacity; the builder grows as needed.
			StringBuilder optFieldAttrData = new StringBuilder(128);
			optFieldAttrData.append("CR_PROCESS_DATA");
			optFieldAttrData.append(".");
			optFieldAttrData.append("CR_PROCESS");
			optFieldAttrData.append("[3][" + iPS + "][" + iCount
					+ "][" + iRole + "][" + iScript + "][" + nIdx + "][" + nParent + "] = new Array(); //"+sDBFieldType+"_"+"OPT_FIELD");
			// The line separator ends the JavaScript "//" comment. Without it, the next generated
			// statement would be commented out.
			optFieldAttrData.append(PTUtility.Line_Separator);
			// With no child nodes, the slot stays an empty array in the output.
			if (optField.hasChildNodes()) {

				firstPostnode = GetFirstObjectNodeByName(optField
						.getFirstChild(), sDBFieldType + "_" + "OPT_FIELD",
						"TRANSITION");

				optFieldAttrData.append("// " + sDBFieldType+"_"+"OPT_FIELD");
				optFieldAttrData.append(PTUtility.Line_Separator);

				optFieldAttrData.append("CR_PROCESS_DATA");
				optFieldAttrData.append(".");
				optFieldAttrData.append("CR_PROCESS");
				// Uses the same index path as the empty-array line, so this assignment replaces
				// that empty array with the serialized attributes.
				optFieldAttrData.append("[3][" + iPS + "][" + iCount
						+ "][" + iRole + "][" + iScript + "][" + nIdx + "][" + nParent + "] = "
						+ GetFieldAttributeData(firstPostnode, sDBFieldType+"_"+"OPT_FIELD").serialize());
				optFieldAttrData.append(";");
				optFieldAttrData.append(PTUtility.Line_Separator);
			}
			optData = optFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}

		return optData;
	}

	/**
	 * Emits the READ_ONLY_FIELD list into a five-index slot with no iScript or nIdx, so it sits at
	 * a different depth than the seven-index overload. The output order is again iPS, iCount,
	 * iRole, nParent.
	 */
	private String GetROAttributeData(int iPS, int iRole, int iCount,
			int nParent, Node roField, PTError error) {

		String optData = null;

		try {
			Node firstPostnode = null;
			StringBuilder optFieldAttrData = new StringBuilder(128);
			optFieldAttrData.append("CR_PROCESS_DATA");
			optFieldAttrData.append(".");
			optFieldAttrData.append("CR_PROCESS");
			optFieldAttrData.append("[3][" + iPS + "]" + "[" + iCount + "]"
					+ "[" + iRole + "]" + "[" + nParent + "] = new Array(); //"+"READ_ONLY_FIELD");
			optFieldAttrData.append(PTUtility.Line_Separator);
			if (roField.hasChildNodes()) {

				firstPostnode = GetFirstObjectNodeByName(roField
						.getFirstChild(), "READ_ONLY_FIELD", "TRANSITION");
				// When no matching node is found, the output holds only the empty-array line.
				if ( firstPostnode != null )
				{
					optFieldAttrData.append("CR_PROCESS_DATA.CR_PROCESS[3][" + iPS
							+ "]" + "[" + iCount + "]" + "[" + iRole + "]"
							+ "[" + nParent + "] = "
							+ GetFieldAttributeData(firstPostnode,"READ_ONLY_FIELD").serialize());
					optFieldAttrData.append(";");
					optFieldAttrData.append(PTUtility.Line_Separator);
				}
			}
			optData = optFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}

		return optData;
	}

	/**
	 * Unlike the overload above, this one checks for no child nodes and writes no "new Array()"
	 * line. It emits only the "//" label and the assignment into the seven-index slot, so that
	 * slot's enclosing array must already exist in the generated script.
	 */
	private String GetROAttributeData(int iPS, int iRole, int iCount,
			int nParent, Node optField, String sDBFieldType, int nIdx,
			int iScript, PTError error) {
		String optData = null;

		try {
			Node firstPostnode = null;
			StringBuilder optFieldAttrData = new StringBuilder(128);
			firstPostnode = GetFirstObjectNodeByName(optField
					.getFirstChild(), sDBFieldType + "_"+"READ_ONLY_FIELD",
					"TRANSITION");

			optFieldAttrData.append("// " + sDBFieldType + "_"+"READ_ONLY_FIELD");
			optFieldAttrData.append(PTUtility.Line_Separator);

			optFieldAttrData.append("CR_PROCESS_DATA");
			optFieldAttrData.append(".");
			optFieldAttrData.append("CR_PROCESS");
			optFieldAttrData.append("[3][" + iPS + "][" + iCount
					+ "][" + iRole + "][" + iScript + "][" + nIdx + "][" + nParent + "] = "
					+ GetFieldAttributeData(firstPostnode,sDBFieldType+"_"+"READ_ONLY_FIELD").serialize());
			optFieldAttrData.append(";");
			optFieldAttrData.append(PTUtility.Line_Separator);
			optData = optFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}

		return optData;
	}

	/**
	 * Writes the process-wide required-field list into top-level slot 14. Slots 15 and 16 hold the
	 * optional and read-only lists. With no children, or no matching node, the result is just
	 * "CR_PROCESS_DATA.CR_PROCESS[14] = new Array(); //CR_PROCESS_REQ_FIELD" plus a line
	 * separator.
	 */
	private String GetCRPReqAttributeData(Node requiredNode,
			PTError error) {

		String reqData = null;

		try {
			Node firstPostnode = null;
			StringBuilder reqFieldAttrData = new StringBuilder(128);
			reqFieldAttrData.append("CR_PROCESS_DATA");
			reqFieldAttrData.append(".");
			reqFieldAttrData.append("CR_PROCESS");
			reqFieldAttrData.append("[14] = new Array(); //" + "CR_PROCESS_REQ_FIELD" );
			reqFieldAttrData.append(PTUtility.Line_Separator);
			// The child check comes first because the search starts at getFirstChild(), which is
			// null for a node with no children.
			if (requiredNode.hasChildNodes()) {

				firstPostnode = GetFirstObjectNodeByName(requiredNode
						.getFirstChild(), "CR_PROCESS_REQ_FIELD",
						"CR_PROCESS");
				if(firstPostnode!=null)
				{
					String strReqData = GetCRPFieldAttributeData(14,firstPostnode, "CR_PROCESS_REQ_FIELD", error);
					// A null result, or a fatal state on the shared error object after the call,
					// turns into a general error and a null return. The header line built so far
					// is dropped, so the caller gets nothing rather than an empty array.
					if(strReqData != null && !error.isFatalError())
					{
						reqFieldAttrData.append(strReqData);
					}
					else
					{
						log.info("CR_PROCESS:REQ_FIELD is Invalid");
						error.setGeneralError("CR_PROCESS:REQ_FIELD is Invalid");
						return null;
					}
				}
			}
			reqData = reqFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}

		return reqData;
	}
	
	/**
	 * Per-role variant. Role lists live under [29][iRole]. The last index is 0 for required, 1 for
	 * optional and 2 for read-only, and the life-cycle role variants keep the same 0/1/2 meaning.
	 */
	private String GetCRPReqAttributeData(Node requiredNode, String sRole,
			int iRole, PTError error) {

		String reqData = null;

		try {
			Node firstPostnode = null;
			StringBuilder reqFieldAttrData = new StringBuilder(128);

			reqFieldAttrData.append("CR_PROCESS_DATA");
			reqFieldAttrData.append(".");
			reqFieldAttrData.append("CR_PROCESS");
			reqFieldAttrData.append("[29]" + "[" + iRole + "]" + "[0] = new Array(); //"
					+ sRole + "_" + "CR_PROCESS_REQ_FIELD");
			reqFieldAttrData.append(PTUtility.Line_Separator);
			if (requiredNode.hasChildNodes()) {

				// The element searched for is prefixed with the role name, so it must match
				// exactly. For example, sRole "X" looks for "X_CR_PROCESS_REQ_FIELD".
				firstPostnode = GetFirstObjectNodeByName(requiredNode
						.getFirstChild(), sRole + "_" + "CR_PROCESS_REQ_FIELD",
						"CR_PROCESS");

				if(firstPostnode!=null)
				{
					String strReqData = GetCRPFieldAttributeData(iRole, 0, firstPostnode, sRole + "_" + "CR_PROCESS_REQ_FIELD", error);
					if(strReqData != null && !error.isFatalError())
					{
						reqFieldAttrData.append(strReqData);
					}
					else
					{
						log.info("CR_PROCESS:REQ_FIELD is Invalid"+" for Role: "+sRole);
						error.setGeneralError("CR_PROCESS:REQ_FIELD is Invalid"+" for Role: "+sRole);
						return null;
					}
				}
			}
			reqData = reqFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}

		return reqData;
	}

	/**
	 * Same flow as the required-field method, but for top-level slot 15.
	 */
	private String GetCRPOptAttributeData(Node requiredNode,
			PTError error) {

		String reqData = null;

		try {
			Node firstPostnode = null;
			StringBuilder optFieldAttrData = new StringBuilder(128);

			optFieldAttrData.append("CR_PROCESS_DATA");
			optFieldAttrData.append(".");
			optFieldAttrData.append("CR_PROCESS");
			optFieldAttrData.append("[15] = new Array(); //" + "CR_PROCESS_OPT_FIELD" );
			optFieldAttrData.append(PTUtility.Line_Separator);
			if (requiredNode.hasChildNodes()) {

				firstPostnode = GetFirstObjectNodeByName(requiredNode
						.getFirstChild(), "CR_PROCESS_OPT_FIELD",
						"CR_PROCESS");
				if(firstPostnode!=null)
				{
					String strOptData = GetCRPFieldAttributeData(15,firstPostnode, "CR_PROCESS_OPT_FIELD", error);
					if(strOptData != null && !error.isFatalError())
					{
						optFieldAttrData.append(strOptData);
					}
					else
					{
						log.info("CR_PROCESS:OPT_FIELD is Invalid");
						error.setGeneralError("CR_PROCESS:OPT_FIELD is Invalid");
						return null;
					}
				}
			}
			reqData = optFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}

		return reqData;
	}
	
	/**
	 * Per-role optional list at [29][iRole][1].
	 */
	private String GetCRPOptAttributeData(Node requiredNode, String sRole,
			int iRole, PTError error) {

		String reqData = null;

		try {
			Node firstPostnode = null;
			StringBuilder optFieldAttrData = new StringBuilder(128);

			optFieldAttrData.append("CR_PROCESS_DATA");
			optFieldAttrData.append(".");
			optFieldAttrData.append("CR_PROCESS");
			optFieldAttrData.append("[29]" + "[" + iRole + "]" + "[1] = new Array(); //"
					+ sRole + "_" + "CR_PROCESS_OPT_FIELD");
			optFieldAttrData.append(PTUtility.Line_Separator);
			if (requiredNode.hasChildNodes()) {

				firstPostnode = GetFirstObjectNodeByName(requiredNode
						.getFirstChild(), sRole + "_" + "CR_PROCESS_OPT_FIELD",
						"CR_PROCESS");
				if(firstPostnode!=null)
				{
					String strOptData = GetCRPFieldAttributeData(iRole, 1, firstPostnode, sRole + "_" + "CR_PROCESS_OPT_FIELD", error);
					if(strOptData != null && !error.isFatalError())
					{
						optFieldAttrData.append(strOptData);
					}
					else
					{
						log.info("CR_PROCESS:OPT_FIELD is Invalid"+" for Role: "+sRole);
						error.setGeneralError("CR_PROCESS:OPT_FIELD is Invalid"+" for Role: "+sRole);
						return null;
					}
				}
			}
			reqData = optFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}

		return reqData;
	}

	/**
	 * Same flow as the required-field method, but for top-level slot 16.
	 */
	private String GetCRPROAttributeData(Node requiredNode,
			PTError error) {

		String reqData = null;

		try {
			Node firstPostnode = null;
			StringBuilder roFieldAttrData = new StringBuilder(128);

			roFieldAttrData.append("CR_PROCESS_DATA");
			roFieldAttrData.append(".");
			roFieldAttrData.append("CR_PROCESS");
			roFieldAttrData.append("[16] = new Array(); //" + "CR_PROCESS_READ_ONLY_FIELD" );
			roFieldAttrData.append(PTUtility.Line_Separator);
			if (requiredNode.hasChildNodes()) {

				firstPostnode = GetFirstObjectNodeByName(requiredNode
						.getFirstChild(), "CR_PROCESS_READ_ONLY_FIELD",
						"CR_PROCESS");
				if(firstPostnode!=null)
				{
					String strROData = GetCRPFieldAttributeData(16,firstPostnode, "CR_PROCESS_READ_ONLY_FIELD", error);
					if(strROData != null && !error.isFatalError())
					{
						roFieldAttrData.append(strROData);
					}
					else
					{
						log.info("CR_PROCESS:RO_FIELD is Invalid");
						error.setGeneralError("CR_PROCESS:RO_FIELD is Invalid");
						return null;
					}
				}
			}
			reqData = roFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}

		return reqData;
	}
	
	/**
	 * Per-role read-only list at [29][iRole][2].
	 */
	private String GetCRPROAttributeData(Node requiredNode, String sRole,
			int iRole, PTError error) {

		String reqData = null;

		try {
			Node firstPostnode = null;
			StringBuilder roFieldAttrData = new StringBuilder(128);

			roFieldAttrData.append("CR_PROCESS_DATA");
			roFieldAttrData.append(".");
			roFieldAttrData.append("CR_PROCESS");
			roFieldAttrData.append("[29]" + "[" + iRole + "]" + "[2] = new Array(); //"
					+ sRole + "_" + "CR_PROCESS_READ_ONLY_FIELD");
			roFieldAttrData.append(PTUtility.Line_Separator);
			if (requiredNode.hasChildNodes()) {

				firstPostnode = GetFirstObjectNodeByName(requiredNode
						.getFirstChild(), sRole + "_" + "CR_PROCESS_READ_ONLY_FIELD",
						"CR_PROCESS");
				if(firstPostnode!=null)
				{
					String strROData = GetCRPFieldAttributeData(iRole, 2, firstPostnode, sRole + "_" + "CR_PROCESS_READ_ONLY_FIELD", error);
					if(strROData != null && !error.isFatalError())
					{
						roFieldAttrData.append(strROData);
					}
					else
					{
						log.info("CR_PROCESS:RO_FIELD is Invalid"+" for Role: "+sRole);
						error.setGeneralError("CR_PROCESS:RO_FIELD is Invalid"+" for Role: "+sRole);
						return null;
					}
				}
			}
			reqData = roFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}

		return reqData;
	}

	/**
	 * Life-cycle lists for one status share top-level index 3 with the transition slots. Under
	 * [3][statNo], index 10 holds required fields, 11 optional and 12 read-only, while 22 holds
	 * the per-role lists.
	 */
	private String GetLCReqAttributeData(int statNo, Node requiredNode,
			PTError error) {

		String reqData = null;

		try {
			Node firstPostnode = null;
			StringBuilder lcReqFieldAttrData = new StringBuilder(128);

			lcReqFieldAttrData.append("CR_PROCESS_DATA");
			lcReqFieldAttrData.append(".");
			lcReqFieldAttrData.append("CR_PROCESS");
			lcReqFieldAttrData.append("[3]" + "[" + statNo + "]" + "[10] = new Array(); //"
					+ "LIFE_CYCLE_REQ_FIELD");
			lcReqFieldAttrData.append(PTUtility.Line_Separator);
			if (requiredNode.hasChildNodes()) {

				firstPostnode = GetFirstObjectNodeByName(requiredNode
						.getFirstChild(), "LIFE_CYCLE_REQ_FIELD", "LIFE_CYCLE");
				if(firstPostnode!=null)
				{
					String strReqData = GetLCFieldAttributeData(statNo,10,firstPostnode, "LIFE_CYCLE_REQ_FIELD", error);
					if(strReqData != null && !error.isFatalError())
					{
						lcReqFieldAttrData.append(strReqData);
					}
					else
					{
						log.info("LIFE_CYCLE:REQ_FIELD is Invalid");
						error.setGeneralError("LIFE_CYCLE:REQ_FIELD is Invalid");
						return null;
					}
				}						
			}
			reqData = lcReqFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}
		return reqData;
	}
	
	
	/**
	 * Per-role life-cycle required list at [3][statNo][22][iRole][0]. For example, statNo=2,
	 * iRole=1 and sRole "X" give "CR_PROCESS_DATA.CR_PROCESS[3][2][22][1][0] = new Array();
	 * //X_LIFE_CYCLE_REQ_FIELD".
	 */
	private String GetLCReqAttributeData(int statNo, Node requiredNode, String sRole, int iRole,
			PTError error) {

		String reqData = null;

		try {
			Node firstPostnode = null;
			StringBuilder lcReqFieldAttrData = new StringBuilder(128);

			lcReqFieldAttrData.append("CR_PROCESS_DATA");
			lcReqFieldAttrData.append(".");
			lcReqFieldAttrData.append("CR_PROCESS");
			lcReqFieldAttrData.append("[3]" + "[" + statNo + "]" + "[22]" + "[" + iRole	+ "]" + "[0] = new Array(); //" + sRole + "_" + "LIFE_CYCLE_REQ_FIELD");
			lcReqFieldAttrData.append(PTUtility.Line_Separator);
			if (requiredNode.hasChildNodes()) {

				firstPostnode = GetFirstObjectNodeByName(requiredNode
						.getFirstChild(), sRole + "_" + "LIFE_CYCLE_REQ_FIELD", "LIFE_CYCLE");
				if(firstPostnode!=null)
				{
					String strReqData = GetLCFieldAttributeData(statNo,iRole,0,firstPostnode, sRole + "_" + "LIFE_CYCLE_REQ_FIELD", error);
					if(strReqData != null && !error.isFatalError())
					{
						lcReqFieldAttrData.append(strReqData);
					}
					else
					{
						log.info("LIFE_CYCLE:REQ_FIELD is Invalid" +" for Role: "+sRole);
						error.setGeneralError("LIFE_CYCLE:REQ_FIELD is Invalid" +" for Role: "+sRole);
						return null;
					}
				}
			}
			reqData = lcReqFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}
		return reqData;
	}

	/**
	 * Life-cycle optional list at [3][statNo][11]. It fails and returns null the same way as the
	 * required-field method.
	 */
	private String GetLCOptAttributeData(int statNo, Node requiredNode,
			PTError error) {

		String reqData = null;

		try {
			Node firstPostnode = null;
			StringBuilder lcOptFieldAttrData = new StringBuilder(128);

			lcOptFieldAttrData.append("CR_PROCESS_DATA");
			lcOptFieldAttrData.append(".");
			lcOptFieldAttrData.append("CR_PROCESS");
			lcOptFieldAttrData.append("[3]" + "[" + statNo + "]" + "[11] = new Array(); //"
					+ "LIFE_CYCLE_OPT_FIELD");
			lcOptFieldAttrData.append(PTUtility.Line_Separator);
			if (requiredNode.hasChildNodes()) {

				firstPostnode = GetFirstObjectNodeByName(requiredNode
						.getFirstChild(), "LIFE_CYCLE_OPT_FIELD", "LIFE_CYCLE");
				if(firstPostnode!=null)
				{
					String strReqData = GetLCFieldAttributeData(statNo,11,firstPostnode, "LIFE_CYCLE_OPT_FIELD", error);
					if(strReqData != null && !error.isFatalError())
					{
						lcOptFieldAttrData.append(strReqData);
					}
					else
					{
						log.info("LIFE_CYCLE:OPT_FIELD is Invalid");
						error.setGeneralError("LIFE_CYCLE:OPT_FIELD is Invalid");
						return null;
					}
				}						
			}
			reqData = lcOptFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}
		return reqData;
	}
	
	/**
	 * Per-role life-cycle optional list at [3][statNo][22][iRole][1].
	 */
	private String GetLCOptAttributeData(int statNo, Node requiredNode, String sRole, int iRole,
			PTError error) {

		String reqData = null;

		try {
			Node firstPostnode = null;
			StringBuilder lcOptFieldAttrData = new StringBuilder(128);
			
			lcOptFieldAttrData.append("CR_PROCESS_DATA");
			lcOptFieldAttrData.append(".");
			lcOptFieldAttrData.append("CR_PROCESS");
			lcOptFieldAttrData.append("[3]" + "[" + statNo + "]" + "[22]" + "[" + iRole	+ "]" + "[1] = new Array(); //" + sRole + "_" + "LIFE_CYCLE_OPT_FIELD");
			lcOptFieldAttrData.append(PTUtility.Line_Separator);
			if (requiredNode.hasChildNodes()) {

				firstPostnode = GetFirstObjectNodeByName(requiredNode
						.getFirstChild(), sRole + "_" + "LIFE_CYCLE_OPT_FIELD", "LIFE_CYCLE");
				
				if(firstPostnode!=null)
				{
					String strReqData = GetLCFieldAttributeData(statNo,iRole,1,firstPostnode, sRole + "_" + "LIFE_CYCLE_OPT_FIELD", error);
					if(strReqData != null && !error.isFatalError())
					{
						lcOptFieldAttrData.append(strReqData);
					}
					else
					{
						log.info("LIFE_CYCLE:OPT_FIELD is Invalid" +" for Role: "+sRole);
						error.setGeneralError("LIFE_CYCLE:OPT_FIELD is Invalid" +" for Role: "+sRole);
						return null;
					}
				}
			}
			reqData = lcOptFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}
		return reqData;
	}
	
	/**
	 * Life-cycle read-only list at [3][statNo][12].
	 */
	private String GetLCROAttributeData(int statNo, Node requiredNode,
			PTError error) {

		String reqData = null;

		try {
			Node firstPostnode = null;
			StringBuilder lcROFieldAttrData = new StringBuilder(128);

			lcROFieldAttrData.append("CR_PROCESS_DATA");
			lcROFieldAttrData.append(".");
			lcROFieldAttrData.append("CR_PROCESS");
			lcROFieldAttrData.append("[3]" + "[" + statNo + "]" + "[12] = new Array(); //"
					+ "LIFE_CYCLE_READ_ONLY_FIELD");
			lcROFieldAttrData.append(PTUtility.Line_Separator);
			if (requiredNode.hasChildNodes()) {

				firstPostnode = GetFirstObjectNodeByName(requiredNode
						.getFirstChild(), "LIFE_CYCLE_READ_ONLY_FIELD", "LIFE_CYCLE");
				
				if(firstPostnode!=null)
				{
					String strReqData = GetLCFieldAttributeData(statNo,12,firstPostnode, "LIFE_CYCLE_READ_ONLY_FIELD", error);
					if(strReqData != null && !error.isFatalError())
					{
						lcROFieldAttrData.append(strReqData);
					}
					else
					{
						log.info("LIFE_CYCLE:RO_FIELD is Invalid");
						error.setGeneralError("LIFE_CYCLE:RO_FIELD is Invalid");
						return null;
					}
				}
			}
			reqData = lcROFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}
		return reqData;
	}
	
	
	/**
	 * Per-role life-cycle read-only list at [3][statNo][22][iRole][2].
	 */
	private String GetLCROAttributeData(int statNo, Node requiredNode, String sRole, int iRole,
			PTError error) {

		String reqData = null;

		try {
			Node firstPostnode = null;
			StringBuilder lcROFieldAttrData = new StringBuilder(128);

			lcROFieldAttrData.append("CR_PROCESS_DATA");
			lcROFieldAttrData.append(".");
			lcROFieldAttrData.append("CR_PROCESS");
			lcROFieldAttrData.append("[3]" + "[" + statNo + "]" + "[22]" + "[" + iRole + "]" + "[2] = new Array(); //" + sRole + "_" + "LIFE_CYCLE_READ_ONLY_FIELD");
			lcROFieldAttrData.append(PTUtility.Line_Separator);
			if (requiredNode.hasChildNodes()) {

				firstPostnode = GetFirstObjectNodeByName(requiredNode
						.getFirstChild(), sRole + "_" + "LIFE_CYCLE_READ_ONLY_FIELD", "LIFE_CYCLE");
				
				if(firstPostnode!=null)
				{
					String strReqData = GetLCFieldAttributeData(statNo,iRole,2,firstPostnode, sRole + "_" + "LIFE_CYCLE_READ_ONLY_FIELD", error);
					if(strReqData != null && !error.isFatalError())
					{
						lcROFieldAttrData.append(strReqData);
					}
					else
					{
						log.info("LIFE_CYCLE:RO_FIELD is Invalid" +" for Role: "+sRole);
						error.setGeneralError("LIFE_CYCLE:RO_FIELD is Invalid" +" for Role: "+sRole);
						return null;
					}
				}
			}
			reqData = lcROFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}
		return reqData;
	}
}
