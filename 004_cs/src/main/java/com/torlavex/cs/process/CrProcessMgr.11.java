package com.torlavex.cs.process;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Comparator is implemented as a raw type, and the class-wide suppression covers the unchecked
 * warnings that follow from it.
 */
@SuppressWarnings("unchecked")
public class CrProcessMgr extends XmlMgrBase implements Comparator
{
	// Define a static logger variable
	private static final Logger log = Logger.getLogger(CrProcessMgr.class);
	/**
	 * Writes one JavaScript array per ATTRIBUTE child of SLOT into
	 * CR_PROCESS_DATA.CR_PROCESS[3][processIndex][stateIndex][i], with elements 0 to 10 in the
	 * fixed order NAME, TYPE, LABEL, HEIGHT, LENGTH, SORT_ORDER, SPAN_COLUMN, INHERIT_VALUE,
	 * DEFAULT_VALUE, CUSTOM_CONTEXT_DATA, EXPANDED. For example, with processIndex 2 and
	 * stateIndex 1, the TYPE of the second attribute is written to [3][2][1][1][1]. A single bad
	 * attribute returns null for the whole slot and drops the text built for earlier attributes.
	 */
	private String GetLCFieldAttributeData(int processIndex,int stateIndex,Node SLOT,String prefix, PTError err) {
		try{
			Node xmlNode = null;
			Node fieldNode = null;
			int i = 0;
			StringBuilder buffer = new StringBuilder(128);
			// A slot with no children yields an empty string, not null. This lets callers tell
			// "nothing to write" apart from a failure.
			if (SLOT.hasChildNodes() == false ) { return buffer.toString();}
			xmlNode = GetFirstObjectNodeByName(SLOT.getFirstChild(),"ATTRIBUTE",prefix);
			while (xmlNode != null)
			{

				buffer.append("CR_PROCESS_DATA");
				buffer.append(".");
				buffer.append("CR_PROCESS");
				// The new Array() line must come before the element assignments below, because
				// they index into this array.
				buffer.append("[3][" + processIndex + "][" + stateIndex + "][" + i + "] = new Array(); //");
				buffer.append("ATTRIBUTE");
				buffer.append(PTUtility.Line_Separator);
				if (xmlNode.hasChildNodes() == true )
				{
					// NAME is required. Without it the whole method returns null and sets err.
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"NAME", "ATTRIBUTE");
					if (fieldNode != null)
					{
						buffer.append("CR_PROCESS_DATA");
						buffer.append(".");
						buffer.append("CR_PROCESS");
						buffer.append("[3][" + processIndex + "][" + stateIndex + "][" + i + "][0] = ");
						buffer.append(StringUtils.valueToJSString(GetAttributeNodeValue(fieldNode)));
						buffer.append("; //NAME");
						buffer.append(PTUtility.Line_Separator);
					}
					else
					{
						log.info("ATTRIBUTE:NAME is Invalid");
						err.setGeneralError("ATTRIBUTE:NAME is Invalid");
						return null;
					}
					// TYPE is required in the same way as NAME.
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"TYPE", "ATTRIBUTE");
					if (fieldNode != null)
					{
						buffer.append("CR_PROCESS_DATA");
						buffer.append(".");
						buffer.append("CR_PROCESS");
						buffer.append("[3][" + processIndex + "][" + stateIndex + "][" + i + "][1] = ");
						buffer.append(StringUtils.valueToJSString(GetAttributeNodeValue(fieldNode)));
						buffer.append("; //TYPE");
						buffer.append(PTUtility.Line_Separator);
					}
					else
					{
						log.info("ATTRIBUTE:TYPE is Invalid");
						err.setGeneralError("ATTRIBUTE:TYPE is Invalid");
						return null;
					}
					// LABEL is read with getElementValue rather than GetAttributeNodeValue. When
					// the label is absent, null is passed on to valueToJSString.
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"LABEL", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][" + stateIndex + "][" + i + "][2] = ");
					buffer.append(StringUtils.valueToJSString((fieldNode == null)?null:getElementValue(fieldNode)));
					buffer.append("; //LABEL");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"HEIGHT", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][" + stateIndex + "][" + i + "][3] = ");
					// The defaults "4" and "40" go through valueToJSString just like a present
					// value, so a default and a given value are emitted in the same form.
					buffer.append(StringUtils.valueToJSString((fieldNode == null)?"4":GetAttributeNodeValue(fieldNode)));
					buffer.append("; //HEIGHT");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"LENGTH", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][" + stateIndex + "][" + i + "][4] = ");
					buffer.append(StringUtils.valueToJSString((fieldNode == null)?"40":GetAttributeNodeValue(fieldNode)));
					buffer.append("; //LENGTH");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"SORT_ORDER", "ATTRIBUTE");
					// An absent SORT_ORDER writes -1, the same value as a non-numeric one.
					if (fieldNode == null)
					{
						buffer.append("CR_PROCESS_DATA");
						buffer.append(".");
						buffer.append("CR_PROCESS");
						buffer.append("[3][" + processIndex + "][" + stateIndex + "][" + i + "][5] = ");
						buffer.append("-1");
						buffer.append("; //SORT_ORDER");
						buffer.append(PTUtility.Line_Separator);
					}
					else
					{
						buffer.append("CR_PROCESS_DATA");
						buffer.append(".");
						buffer.append("CR_PROCESS");
						buffer.append("[3][" + processIndex + "][" + stateIndex + "][" + i + "][5] = ");
						// The value is written unquoted, as a number. Only text that
						// Integer.parseInt accepts is kept: "12" gives 12, while "1.5", an empty
						// value or "3000000000" (outside int range) gives -1.
						try
						{
							// only a numeric sort order is written out
							Integer.parseInt(GetAttributeNodeValue(fieldNode));
							// The original text is written, not the parsed int, so a leading plus
							// sign or leading zeros pass through exactly as given.
							buffer.append(GetAttributeNodeValue(fieldNode));
						}
						catch (Exception e)
						{
							buffer.append("-1");
						}
						buffer.append("; //SORT_ORDER");
						buffer.append(PTUtility.Line_Separator);
					}


					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"SPAN_COLUMN", "ATTRIBUTE");
					if (fieldNode == null)
					{
						buffer.append("CR_PROCESS_DATA");
						buffer.append(".");
						buffer.append("CR_PROCESS");
						buffer.append("[3][" + processIndex + "][" + stateIndex + "][" + i + "][6] = ");
						buffer.append("false");
						buffer.append("; //SPAN_COLUMN");
						buffer.append(PTUtility.Line_Separator);
					}
					else
					{
						buffer.append("CR_PROCESS_DATA");
						buffer.append(".");
						buffer.append("CR_PROCESS");
						buffer.append("[3][" + processIndex + "][" + stateIndex + "][" + i + "][6] = ");
						// Only a case-insensitive "true" gives true, so "TRUE" gives true and
						// "yes" or "1" gives false. Either way the output is a bare JavaScript
						// boolean.
						if (GetAttributeNodeValue(fieldNode).compareToIgnoreCase("true")!=0)
							buffer.append("false");
						else
							buffer.append("true");
						buffer.append("; //SPAN_COLUMN");
						buffer.append(PTUtility.Line_Separator);
					}

					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"INHERIT_VALUE", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][" + stateIndex + "][" + i + "][7] = ");
					// Unlike SPAN_COLUMN, a present value is written verbatim and unquoted, so its
					// text lands in the script exactly as it appears in the XML.
					buffer.append((fieldNode == null)?"false":GetAttributeNodeValue(fieldNode));
					buffer.append("; //INHERIT_VALUE");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"DEFAULT_VALUE", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][" + stateIndex + "][" + i + "][8] = ");
					// When DEFAULT_VALUE is absent, null is handed to valueToJSString.
					// CUSTOM_CONTEXT_DATA below is handled the same way.
					buffer.append(StringUtils.valueToJSString((fieldNode == null) ? null : GetAttributeNodeValue(fieldNode)));
					buffer.append("; //DEFAULT_VALUE");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][" + stateIndex + "][" + i + "][9] = ");
					buffer.append(StringUtils.valueToJSString(fieldNode==null?null:GetAttributeNodeValue(fieldNode)));
					buffer.append("; //CUSTOM_CONTEXT_DATA");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"EXPANDED", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][" + stateIndex + "][" + i + "][10] = ");
					// Written verbatim and unquoted, the same as INHERIT_VALUE.
					buffer.append((fieldNode==null)?"false":GetAttributeNodeValue(fieldNode));
					buffer.append("; //EXPANDED");
					buffer.append(PTUtility.Line_Separator);
				}
				else
				{
					// An ATTRIBUTE element with no children is treated as invalid rather than
					// skipped.
					log.info("ATTRIBUTE is Invalid");
					err.setGeneralError("ATTRIBUTE is Invalid");
					return null;
				}
				// i only advances for matched ATTRIBUTE elements, so the indices stay 0, 1, 2 and
				// so on, even when other nodes sit between them.
				xmlNode = GetNextObjectNodeByName(xmlNode,"ATTRIBUTE");
				i++;
			}
			return buffer.toString();
		}
		catch(Exception e)
		{
			// Every exception ends here, including one from a null SLOT, so every failure reports
			// the same parse error and returns null.
			log.info("XML File cannot be Parsed");
			err.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}
	/**
	 * Same element layout as the overload above, one level deeper, under a literal 22 level. For
	 * example, with processIndex 0, stateIndex 4 and fieldIndex 2, the TYPE of the first attribute
	 * goes to [3][0][22][4][2][0][1]. Keep the two methods in step when an element is added or
	 * moved.
	 */
	private String GetLCFieldAttributeData(int processIndex,int stateIndex,int fieldIndex,Node SLOT,String prefix, PTError err) {
		try{
			Node xmlNode = null;
			Node fieldNode = null;
			int i = 0;
			StringBuilder buffer = new StringBuilder(128);
			if (SLOT.hasChildNodes() == false ) { return buffer.toString();}
			xmlNode = GetFirstObjectNodeByName(SLOT.getFirstChild(),"ATTRIBUTE",prefix);
			while (xmlNode != null)
			{

				buffer.append("CR_PROCESS_DATA");
				buffer.append(".");
				buffer.append("CR_PROCESS");
				buffer.append("[3][" + processIndex + "][22][" + stateIndex + "][" + fieldIndex + "][" + i + "] = new Array(); //");
				buffer.append("ATTRIBUTE");
				buffer.append(PTUtility.Line_Separator);
				if (xmlNode.hasChildNodes() == true )
				{
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"NAME", "ATTRIBUTE");
					if (fieldNode != null)
					{
						buffer.append("CR_PROCESS_DATA");
						buffer.append(".");
						buffer.append("CR_PROCESS");
						buffer.append("[3][" + processIndex + "][22][" + stateIndex + "][" + fieldIndex + "][" + i + "][0] = ");
						buffer.append(StringUtils.valueToJSString(GetAttributeNodeValue(fieldNode)));
						buffer.append("; //NAME");
						buffer.append(PTUtility.Line_Separator);
					}
					else
					{
						log.info("ATTRIBUTE:NAME is Invalid");
						err.setGeneralError("ATTRIBUTE:NAME is Invalid");
						return null;
					}
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"TYPE", "ATTRIBUTE");
					if (fieldNode != null)
					{
						buffer.append("CR_PROCESS_DATA");
						buffer.append(".");
						buffer.append("CR_PROCESS");
						buffer.append("[3][" + processIndex + "][22][" + stateIndex + "][" + fieldIndex + "][" + i + "][1] = ");
						buffer.append(StringUtils.valueToJSString(GetAttributeNodeValue(fieldNode)));
						buffer.append("; //TYPE");
						buffer.append(PTUtility.Line_Separator);
					}
					else
					{
						log.info("ATTRIBUTE:TYPE is Invalid");
						err.setGeneralError("ATTRIBUTE:TYPE is Invalid");
						return null;
					}
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"LABEL", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][22][" + stateIndex + "][" + fieldIndex + "][" + i + "][2] = ");
					buffer.append(StringUtils.valueToJSString((fieldNode == null)?null:getElementValue(fieldNode)));
					buffer.append("; //LABEL");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"HEIGHT", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][22][" + stateIndex + "][" + fieldIndex + "][" + i + "][3] = ");
					buffer.append(StringUtils.valueToJSString((fieldNode == null)?"4":GetAttributeNodeValue(fieldNode)));
					buffer.append("; //HEIGHT");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"LENGTH", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][22][" + stateIndex + "][" + fieldIndex + "][" + i + "][4] = ");
					buffer.append(StringUtils.valueToJSString((fieldNode == null)?"40":GetAttributeNodeValue(fieldNode)));
					buffer.append("; //LENGTH");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"SORT_ORDER", "ATTRIBUTE");
					if (fieldNode == null)
					{
						buffer.append("CR_PROCESS_DATA");
						buffer.append(".");
						buffer.append("CR_PROCESS");
						buffer.append("[3][" + processIndex + "][22][" + stateIndex + "][" + fieldIndex + "][" + i + "][5] = ");
						buffer.append("-1");
						buffer.append("; //SORT_ORDER");
						buffer.append(PTUtility.Line_Separator);
					}
					else
					{
						buffer.append("CR_PROCESS_DATA");
						buffer.append(".");
						buffer.append("CR_PROCESS");
						buffer.append("[3][" + processIndex + "][22][" + stateIndex + "][" + fieldIndex + "][" + i + "][5] = ");
						try
						{
							// only a numeric sort order is written out
							Integer.parseInt(GetAttributeNodeValue(fieldNode));
							buffer.append(GetAttributeNodeValue(fieldNode));
						}
						catch (Exception e)
						{
							buffer.append("-1");
						}
						buffer.append("; //SORT_ORDER");
						buffer.append(PTUtility.Line_Separator);
					}
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"SPAN_COLUMN", "ATTRIBUTE");
					if (fieldNode == null)
					{
						buffer.append("CR_PROCESS_DATA");
						buffer.append(".");
						buffer.append("CR_PROCESS");
						buffer.append("[3][" + processIndex + "][22][" + stateIndex + "][" + fieldIndex + "][" + i + "][6] = ");
						buffer.append("false");
						buffer.append("; //SPAN_COLUMN");
						buffer.append(PTUtility.Line_Separator);
					}
					else
					{
						buffer.append("CR_PROCESS_DATA");
						buffer.append(".");
						buffer.append("CR_PROCESS");
						buffer.append("[3][" + processIndex + "][22][" + stateIndex + "][" + fieldIndex + "][" + i + "][6] = ");
						if (GetAttributeNodeValue(fieldNode).compareToIgnoreCase("true")!=0)
							buffer.append("false");
						else
							buffer.append("true");
						buffer.append("; //SPAN_COLUMN");
						buffer.append(PTUtility.Line_Separator);
					}
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"INHERIT_VALUE", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][22][" + stateIndex + "][" + fieldIndex + "][" + i + "][7] = ");
					buffer.append((fieldNode == null)?"false":GetAttributeNodeValue(fieldNode));
					buffer.append("; //INHERIT_VALUE");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"DEFAULT_VALUE", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][22][" + stateIndex + "][" + fieldIndex + "][" + i + "][8] = ");
					buffer.append(StringUtils.valueToJSString((fieldNode == null) ? null : GetAttributeNodeValue(fieldNode)));
					buffer.append("; //DEFAULT_VALUE");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][22][" + stateIndex + "][" + fieldIndex + "][" + i + "][9] = ");
					buffer.append(StringUtils.valueToJSString(fieldNode==null?null:GetAttributeNodeValue(fieldNode)));
					buffer.append("; //CUSTOM_CONTEXT_DATA");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"EXPANDED", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][22][" + stateIndex + "][" + fieldIndex + "][" + i + "][10] = ");
					buffer.append((fieldNode==null)?"false":GetAttributeNodeValue(fieldNode));
					buffer.append("; //EXPANDED");
					buffer.append(PTUtility.Line_Separator);
				}
				else
				{
					log.info("ATTRIBUTE is Invalid");
					err.setGeneralError("ATTRIBUTE is Invalid");
					return null;
				}
				xmlNode = GetNextObjectNodeByName(xmlNode,"ATTRIBUTE");
				i++;
			}
			return buffer.toString();
		}
		catch(Exception e)
		{
			log.info("XML File cannot be Parsed");
			err.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}


	/**
	 * The path puts fieldIndex before stateIndex and fieldIndex2 before fieldIndex1, which is not
	 * the parameter order. For example, with processIndex 1, stateIndex 2, fieldIndex 3, slotIndex
	 * 0, fieldIndex1 5 and fieldIndex2 6, the path is [3][1][3][2][6][5][0].
	 */
	private String GetReqAttributeData(int processIndex,int stateIndex,int fieldIndex,int slotIndex,Node child,String prefix,int fieldIndex1,int fieldIndex2, PTError err) {
		try{
			Node xmlChild = null;
			StringBuilder buffer = new StringBuilder(128);
			buffer.append("CR_PROCESS_DATA");
			buffer.append(".");
			buffer.append("CR_PROCESS");
			buffer.append("[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + fieldIndex2 + "][" +fieldIndex1 + "][" + slotIndex + "] = new Array(); //" + prefix + "_" + "REQ_FIELD");
			// The empty array is written even when child has no children, so the slot always
			// exists in the script.
			buffer.append(PTUtility.Line_Separator);
			if (child.hasChildNodes() == false ) { return buffer.toString();}
			xmlChild = GetFirstObjectNodeByName(child.getFirstChild(),prefix + "_" + "REQ_FIELD","TRANSITION");
			buffer.append("// " + prefix + "_" + "REQ_FIELD");
			buffer.append(PTUtility.Line_Separator);
			buffer.append("CR_PROCESS_DATA");
			buffer.append(".");
			buffer.append("CR_PROCESS");
			// This assigns to the same path as the placeholder above, so it replaces the empty
			// array rather than filling it.
			buffer.append("[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + fieldIndex2 + "][" +fieldIndex1 + "][" + slotIndex + "] = ");
			buffer.append(GetFieldAttributeData(xmlChild,prefix + "_" + "REQ_FIELD").serialize());
			buffer.append(";");
			buffer.append(PTUtility.Line_Separator);
			return buffer.toString();
		}
		catch(Exception e)
		{
			log.error("XML File cannot be Parsed");
			err.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/**
	 * Unlike the prefixed overload, no placeholder array is written. Nothing is emitted when child
	 * has no children or has no REQ_FIELD, so the slot stays undefined in the script.
	 */
	private String GetReqAttributeData(int processIndex,int stateIndex,int fieldIndex,int slotIndex,Node child, PTError err) {
		try{
			Node xmlChild = null;
			StringBuilder buffer = new StringBuilder(128);
			if (child.hasChildNodes() == false ) { return buffer.toString();}
			xmlChild = GetFirstObjectNodeByName(child.getFirstChild(),"REQ_FIELD","TRANSITION");
			if (xmlChild != null)
			{
				buffer.append("//REQ_FIELD");
				buffer.append(PTUtility.Line_Separator);
				buffer.append("CR_PROCESS_DATA");
				buffer.append(".");
				buffer.append("CR_PROCESS");
				buffer.append("[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "] = ");
				buffer.append(GetFieldAttributeData(xmlChild,"REQ_FIELD").serialize());
				buffer.append(";");
				buffer.append(PTUtility.Line_Separator);
			}
			return buffer.toString();
		}
		catch(Exception e)
		{
			log.info("XML File cannot be Parsed");
			err.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}
	/**
	 * The placeholder array is always written, and it is only replaced when an OPT_FIELD is
	 * present. The slot is therefore defined even when that element is missing.
	 */
	private String GetOptAttributeData(int processIndex,int stateIndex,int fieldIndex,int slotIndex,Node child, PTError err) {
		try{
			Node xmlChild = null;
			StringBuilder buffer = new StringBuilder(128);
			buffer.append("CR_PROCESS_DATA");
			buffer.append(".");
			buffer.append("CR_PROCESS");
			buffer.append("[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "] = new Array(); //");
			buffer.append("OPT_FIELD");
			buffer.append(PTUtility.Line_Separator);
			if (child.hasChildNodes() == false ) {return buffer.toString();}
			xmlChild = GetFirstObjectNodeByName(child.getFirstChild(),"OPT_FIELD","TRANSITION");
			if (xmlChild != null)
			{
				buffer.append("CR_PROCESS_DATA");
				buffer.append(".");
				buffer.append("CR_PROCESS");
				buffer.append("[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "] = ");
				buffer.append(GetFieldAttributeData(xmlChild,"OPT_FIELD").serialize());
				buffer.append(";");
				buffer.append(PTUtility.Line_Separator);
			}
			return buffer.toString();
		}
		catch(Exception e)
		{
			log.info("XML File cannot be Parsed");
			err.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

}
