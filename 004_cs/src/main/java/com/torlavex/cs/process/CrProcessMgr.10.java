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
import org.w3c.dom.NodeList;

/**
 * Turns CR process XML attribute definitions into either JSON rows or JavaScript assignment text.
 * Both forms use the same eleven slots per ATTRIBUTE: 0 NAME, 1 TYPE, 2 LABEL, 3 HEIGHT, 4 LENGTH,
 * 5 SORT_ORDER, 6 SPAN_COLUMN, 7 INHERIT_VALUE, 8 DEFAULT_VALUE, 9 CUSTOM_CONTEXT_DATA, 10
 * EXPANDED. Keep them in step when a field is added.
 */
public class CrProcessMgr extends XmlMgrBase implements Comparator
{
	private static final Logger log = Logger.getLogger( CrProcessMgr.class );

	
	/**
	 * Counts ATTRIBUTE elements in the REQ_FIELD, OPT_FIELD and READ_ONLY_FIELD sections chosen by
	 * the flags. A missing section adds 0, and with no flag set the result is 0. Example: 3
	 * required and 2 optional attributes, with bReq and bOpt set, give 5.
	 */
	private int dialogAttrCount( Node dialogNode, boolean bReq, boolean bOpt, boolean bReadOnly )
	{
		Element ff = null;
		int retVal = 0;

		if ( bReq )
		{
			ff = getElementByTagName( dialogNode, "REQ_FIELD" );
			if ( ff != null )
			{
				retVal += getChildElementsByTagName( ff,  "ATTRIBUTE" ).getLength();
			}
		}
		if ( bOpt )
		{
			ff = getElementByTagName( dialogNode, "OPT_FIELD");
			if ( ff != null )
			{
				retVal += getChildElementsByTagName( ff,  "ATTRIBUTE" ).getLength();
			}
		}
		if ( bReadOnly )
		{
			ff = getElementByTagName( dialogNode, "READ_ONLY_FIELD");
			if ( ff != null )
			{
				retVal += getChildElementsByTagName( ff,  "ATTRIBUTE" ).getLength();
			}
		}

		return retVal;
	}

	/**
	 * True only when some node in nl has a NAME element whose value equals attrName exactly, case
	 * included. A null list or null name gives false. The scan stops at the first match.
	 */
	private boolean attrInList( NodeList nl, String attrName )
	{
		boolean bRetVal = false;
		int i;

		if ( nl != null && attrName != null )
		{
			for( i = 0; i < nl.getLength(); i++ )
			{
				Element nameElem =  getElementByTagName( nl.item( i ), "NAME" );
				if ( nameElem != null )
				{
					String name = getElementValue( nameElem, true );
					if ( name != null && name.equals( attrName ) )
					{
						bRetVal = true;
						break;
					}
				}
			}
		}

		return bRetVal;
	}

	/**
	 * Builds one JSONArray row per ATTRIBUTE of the given field type. Unlike the script builders,
	 * this skips a malformed attribute with a warning instead of failing, so later rows move up
	 * one position. A null or childless FieldNode gives an empty array.
	 */
	private JSONArray GetFieldAttributeData( Node FieldNode, String sFieldType )
	{
		Node AttrNode = null;
		Node tmpNode = null;
		JSONArray elem = null;
		JSONArray jsArray = new JSONArray();
		int index = 0;
		
		if( FieldNode != null && FieldNode.hasChildNodes() )
		{
			AttrNode = GetFirstObjectNodeByName(
										(Node)FieldNode.getFirstChild(),
										"ATTRIBUTE", sFieldType );
			// Every skip branch must advance AttrNode before continue, or the loop would revisit
			// the same node forever.
			while( AttrNode != null )
			{
				elem = null;
				elem = new JSONArray();
				// if no children - continue.
				if (AttrNode.hasChildNodes() == false )
				{
					log.warn("A process ATTRIBUTE is malformed");
					AttrNode = GetNextObjectNodeByName( ( Node ) AttrNode,
											"ATTRIBUTE" );
					index++;
					continue;
				}	

				tmpNode = GetFirstAttributeNodeByName(
									(Node)AttrNode.getFirstChild(),
									"NAME", "ATTRIBUTE" );
				if ( tmpNode == null )
				{
					log.warn("A process ATTRIBUTE/NAME is missing");
					AttrNode = GetNextObjectNodeByName( ( Node ) AttrNode,
											"ATTRIBUTE" );
					index++;
					continue;
				}	
				elem.add( GetAttributeNodeValue( tmpNode ) );

				tmpNode = null;
				tmpNode = GetFirstAttributeNodeByName(
								(Node)AttrNode.getFirstChild(),
								"TYPE", "ATTRIBUTE" );
				// Skipping here throws away the NAME already put into elem. jsArray only ever
				// receives complete rows.
				if ( tmpNode == null )
				{
					log.warn("ATTRIBUTE:TYPE is Invalid");
					AttrNode = GetNextObjectNodeByName( ( Node ) AttrNode,
											"ATTRIBUTE" );
					index++;
					continue;
				}	
				elem.add(GetAttributeNodeValue( tmpNode ));

				tmpNode = null;
				tmpNode = GetFirstAttributeNodeByName(
								(Node)AttrNode.getFirstChild(),
								"LABEL", "ATTRIBUTE" );
				if ( tmpNode == null){
					elem.add("");
				}
				else{
					elem.add(getElementValue( tmpNode ));
				}

				tmpNode = null;
				tmpNode = GetFirstAttributeNodeByName(
								(Node)AttrNode.getFirstChild(),
								"HEIGHT", "ATTRIBUTE" );
				if ( tmpNode == null ){
					// Missing HEIGHT and LENGTH default to the strings "4" and "40", the same type
					// as values read from the XML.
					elem.add("4");
				}
				else{
					elem.add(GetAttributeNodeValue( tmpNode ));
				}	

				tmpNode = null;
				tmpNode = GetFirstAttributeNodeByName( (Node)AttrNode.getFirstChild(),
								"LENGTH", "ATTRIBUTE");
				if ( tmpNode == null ){
					elem.add("40");
				}
				else{
					elem.add(GetAttributeNodeValue( tmpNode ));
				}

				tmpNode = null;
				tmpNode = GetFirstAttributeNodeByName(
							(Node)AttrNode.getFirstChild(), "SORT_ORDER", "ATTRIBUTE" );
				// SORT_ORDER is stored as an Integer. Missing text and unparsable text such as
				// "abc" or "2.5" both become -1.
				if ( tmpNode == null )
					elem.add(-1);
				else {
					try 
					{
						elem.add(Integer.parseInt(GetAttributeNodeValue( tmpNode )));
					}
					catch(Exception ex) 
					{
					    elem.add(-1);
					}	
				}
				
				tmpNode = null;
				tmpNode = GetFirstAttributeNodeByName(
						(Node)AttrNode.getFirstChild(), "SPAN_COLUMN", "ATTRIBUTE" );
				if ( tmpNode == null )
					elem.add(false);
				else {
					// Any case of "true" gives true. Every other value, including an empty one,
					// gives false.
					if( GetAttributeNodeValue( tmpNode ).compareToIgnoreCase("true") != 0)
						elem.add(false);
					else
						elem.add(true);
				}	

				tmpNode = null;
				tmpNode = GetFirstAttributeNodeByName(
						(Node)AttrNode.getFirstChild(), "INHERIT_VALUE", "ATTRIBUTE" );
				if ( tmpNode == null )
					elem.add(false);
				else {
					// Boolean.parseBoolean also accepts "true" in any case and gives false for
					// anything else, null included.
					elem.add(Boolean.parseBoolean(GetAttributeNodeValue( tmpNode )));
				}	

				tmpNode = null;
				tmpNode = GetFirstAttributeNodeByName(
						(Node)AttrNode.getFirstChild(), "DEFAULT_VALUE", "ATTRIBUTE" );
				if ( tmpNode == null )
					elem.add("");
				else {
					elem.add(GetAttributeNodeValue( tmpNode ) );
				}
					
				tmpNode = null;
				tmpNode = GetFirstAttributeNodeByName(
						(Node)AttrNode.getFirstChild(), "CUSTOM_CONTEXT_DATA", "ATTRIBUTE" );
				if ( tmpNode == null )
					elem.add("");
				else {
					elem.add(GetAttributeNodeValue( tmpNode ) );
				}

				tmpNode = null;
				tmpNode = GetFirstAttributeNodeByName(
						(Node)AttrNode.getFirstChild(), "EXPANDED", "ATTRIBUTE" );
				if ( tmpNode == null )
					elem.add(false);
				else 
					elem.add(Boolean.parseBoolean(GetAttributeNodeValue( tmpNode )) );
				
				jsArray.add(elem);
				// Get a pointer to the next object of the same type. ie : "ATTRIBUTE".
				AttrNode = GetNextObjectNodeByName( ( Node ) AttrNode,
											"ATTRIBUTE" );
				index++;
			}
		}
		return jsArray;
	}

	/**
	 * Emits JavaScript statements that fill CR_PROCESS_DATA.CR_PROCESS[posInTable][index][slot]
	 * with the eleven slots. A malformed ATTRIBUTE (no children, no NAME or no TYPE) aborts the
	 * call: it returns null, sets error and discards all text built so far. A FieldNode without
	 * children yields an empty string, so callers tell failure from "no attributes" only by null.
	 * Example line: CR_PROCESS_DATA.CR_PROCESS[2][0][5] = -1; //SORT_ORDER
	 */
	private String GetCRPFieldAttributeData( int posInTable, Node FieldNode, String sFieldType, PTError error)
	{
		Node AttrNode = null;
		Node tmpNode = null;
		JSONArray elem = null;
		String tmpStr = null;
		StringBuilder retStr = new StringBuilder( 128 );
		int index = 0;
		try{
			// A null FieldNode throws here and is reported through the catch as a parse failure.
			if( FieldNode.hasChildNodes() )
			{
				AttrNode = GetFirstObjectNodeByName(
											(Node)FieldNode.getFirstChild(),
											"ATTRIBUTE", sFieldType );
				while( AttrNode != null )
				{
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					// The row array is declared before the attribute is validated. On failure this
					// statement is discarded with the rest of the text.
					retStr.append( "[" + posInTable + "][" + index + "] = new Array(); //" + "ATTRIBUTE" );
					retStr.append( PTUtility.Line_Separator );
					// if no children - fail.
					if (AttrNode.hasChildNodes() == false )
					{
						log.info("ATTRIBUTE is Invalid");
						error.setGeneralError("ATTRIBUTE is Invalid");
						return null;	
					}	

					tmpNode = GetFirstAttributeNodeByName(
										(Node)AttrNode.getFirstChild(),
										"NAME", "ATTRIBUTE" );
					if ( tmpNode == null )
					{
						log.info("ATTRIBUTE:NAME is Invalid");
						error.setGeneralError("ATTRIBUTE:NAME is Invalid");
						return null;
					}	
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[" + posInTable + "][" + index + "][0] = " );
					retStr.append(StringUtils.valueToJSString(GetAttributeNodeValue( tmpNode )));
					// Each statement ends with a trailing // label, so the line separator is
					// required. Without it, the next assignment would fall inside the comment.
					retStr.append( "; //" + "NAME" );
					retStr.append( PTUtility.Line_Separator );
					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName(
									(Node)AttrNode.getFirstChild(),
									"TYPE", "ATTRIBUTE" );
					if ( tmpNode == null )
					{
						log.info("ATTRIBUTE:TYPE is Invalid");
						error.setGeneralError("ATTRIBUTE:TYPE is Invalid");
						return null;	
					}	
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[" + posInTable + "][" + index + "][1] = " );
					retStr.append( StringUtils.valueToJSString(GetAttributeNodeValue( tmpNode )));
					retStr.append( "; //" + "TYPE" );
					retStr.append( PTUtility.Line_Separator );
					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName(
									(Node)AttrNode.getFirstChild(),
									"LABEL", "ATTRIBUTE" );
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[" + posInTable + "][" + index + "][2] = " );
					if ( tmpNode == null){
						// A missing LABEL goes through valueToJSString(null). The JSON form stores
						// "" instead.
						retStr.append(StringUtils.valueToJSString(null));
					}
					else{
						
						retStr.append(StringUtils.valueToJSString(getElementValue( tmpNode )));
					}
					retStr.append( "; //" + "LABEL" );
					retStr.append( PTUtility.Line_Separator );
					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName(
									(Node)AttrNode.getFirstChild(),
									"HEIGHT", "ATTRIBUTE" );
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[" + posInTable + "][" + index + "][3] = " );
					if ( tmpNode == null ){
						// HEIGHT and LENGTH defaults are emitted as strings through
						// valueToJSString, like values read from the XML.
						retStr.append(StringUtils.valueToJSString("4"));
					}
					else{
						retStr.append(StringUtils.valueToJSString(GetAttributeNodeValue( tmpNode )));
					}		
					retStr.append( "; //" + "HEIGHT" );
					retStr.append( PTUtility.Line_Separator );
					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName( (Node)AttrNode.getFirstChild(),
									"LENGTH", "ATTRIBUTE");
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[" + posInTable + "][" + index + "][4] = " );
					if ( tmpNode == null ){
						retStr.append(StringUtils.valueToJSString("40"));
					}
					else{
						retStr.append(StringUtils.valueToJSString(GetAttributeNodeValue( tmpNode )));
					}	
					retStr.append( "; //" + "LENGTH" );
					retStr.append( PTUtility.Line_Separator );

					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName(
								(Node)AttrNode.getFirstChild(), "SORT_ORDER", "ATTRIBUTE" );
					if ( tmpNode == null )
					{
						retStr.append("CR_PROCESS_DATA");
						retStr.append(".");
						retStr.append("CR_PROCESS");
						retStr.append( "[" + posInTable + "][" + index + "][5] = " );
						retStr.append( "-1" );
						retStr.append( "; //" + "SORT_ORDER" );
						retStr.append( PTUtility.Line_Separator );
					}
					else 
					{
						retStr.append("CR_PROCESS_DATA");
						retStr.append(".");
						retStr.append("CR_PROCESS");
						retStr.append( "[" + posInTable + "][" + index + "][5] = " );
						try 
						{
							// Parsing first means only an integer literal reaches the script text.
							// "12" is written as 12, while "abc" or "1.5" becomes -1.
							Integer.parseInt(GetAttributeNodeValue( tmpNode ));
							retStr.append( GetAttributeNodeValue( tmpNode ));
						}
						catch(Exception ex) 
						{
							retStr.append( "-1" );
						}	
						retStr.append( "; //" + "SORT_ORDER" );
						retStr.append( PTUtility.Line_Separator );
					}
				
					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName(
							(Node)AttrNode.getFirstChild(), "SPAN_COLUMN", "ATTRIBUTE" );
					if ( tmpNode == null )
					{
						retStr.append("CR_PROCESS_DATA");
						retStr.append(".");
						retStr.append("CR_PROCESS");
						retStr.append( "[" + posInTable + "][" + index + "][6] = " );
						retStr.append( "false" );
						retStr.append( "; //" + "SPAN_COLUMN" );
						retStr.append( PTUtility.Line_Separator );
					}
					else 
					{
						retStr.append("CR_PROCESS_DATA");
						retStr.append(".");
						retStr.append("CR_PROCESS");
						retStr.append( "[" + posInTable + "][" + index + "][6] = " );
						// Written as a bare literal, so only true or false can appear in the
						// script. Any case of "true" maps to true.
						if( GetAttributeNodeValue( tmpNode ).compareToIgnoreCase("true") != 0)
							retStr.append( "false" );
						else
							retStr.append( "true" );
						
						retStr.append( "; //" + "SPAN_COLUMN" );
						retStr.append( PTUtility.Line_Separator );
					}	

					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName(
							(Node)AttrNode.getFirstChild(), "INHERIT_VALUE", "ATTRIBUTE" );
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[" + posInTable + "][" + index + "][7] = " );
					if ( tmpNode == null ){
						retStr.append( "false" );
					}
					else {
						// only a JS boolean literal goes into the script
						retStr.append(String.valueOf(Boolean.parseBoolean(GetAttributeNodeValue( tmpNode ))));
					}	
					retStr.append( "; //" + "INHERIT_VALUE" );
					retStr.append( PTUtility.Line_Separator );
					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName(
							(Node)AttrNode.getFirstChild(), "DEFAULT_VALUE", "ATTRIBUTE" );
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[" + posInTable + "][" + index + "][8] = " );
					if ( tmpNode == null ){
						// A missing DEFAULT_VALUE or CUSTOM_CONTEXT_DATA goes through
						// valueToJSString(null), as a missing LABEL does.
						retStr.append(StringUtils.valueToJSString(null));
					}
					else {
						retStr.append(StringUtils.valueToJSString(GetAttributeNodeValue( tmpNode )));
						
					}
					retStr.append( "; //" + "DEFAULT_VALUE" );
					retStr.append( PTUtility.Line_Separator );	
					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName(
							(Node)AttrNode.getFirstChild(), "CUSTOM_CONTEXT_DATA", "ATTRIBUTE" );
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[" + posInTable + "][" + index + "][9] = " );
					if ( tmpNode == null ){
						retStr.append(StringUtils.valueToJSString(null));
					}
					else {
						retStr.append(StringUtils.valueToJSString(GetAttributeNodeValue( tmpNode )));
					}
						
					retStr.append( "; //" + "CUSTOM_CONTEXT_DATA" );
					retStr.append( PTUtility.Line_Separator );

					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName(
							(Node)AttrNode.getFirstChild(), "EXPANDED", "ATTRIBUTE" );
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[" + posInTable + "][" + index + "][10] = " );
					if ( tmpNode == null )
					{
						retStr.append("false");	
					}
					else 
						retStr.append( String.valueOf(Boolean.parseBoolean(GetAttributeNodeValue( tmpNode ))));	
					
					retStr.append( "; //" + "EXPANDED" );
					retStr.append( PTUtility.Line_Separator );
					
					// Get a pointer to the next object of the same type. ie : "ATTRIBUTE".
					AttrNode = GetNextObjectNodeByName( ( Node ) AttrNode,
												"ATTRIBUTE" );
					index++;
				}
			}
		}
		catch(Exception ex){
			// Any exception raised while building ends here, not only XML errors, and always with
			// null and the same message.
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
		return retStr.toString();
	}

	

	/**
	 * Same output as the single-index form, but each row sits under
	 * CR_PROCESS[29][posInTable1][posInTable2][index]. Slot order, defaults and failure rules are
	 * identical, so a change to one form must be made to both.
	 */
	private String GetCRPFieldAttributeData( int posInTable1, int posInTable2, Node FieldNode, String sFieldType, PTError error)
	{
		Node AttrNode = null;
		Node tmpNode = null;
		JSONArray elem = null;
		String tmpStr = null;
		StringBuilder retStr = new StringBuilder( 128 );
		int index = 0;
		try{
			if( FieldNode.hasChildNodes() )
			{
				AttrNode = GetFirstObjectNodeByName(
											(Node)FieldNode.getFirstChild(),
											"ATTRIBUTE", sFieldType );
				while( AttrNode != null )
				{
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[29][" + posInTable1 + "][" + posInTable2 + "][" + index + "] = new Array(); //" + "ATTRIBUTE" );
					retStr.append( PTUtility.Line_Separator );
					// if no children - fail.
					if (AttrNode.hasChildNodes() == false )
					{
						log.info("ATTRIBUTE is Invalid");
						error.setGeneralError("ATTRIBUTE is Invalid");
						return null;	
					}	

					tmpNode = GetFirstAttributeNodeByName(
										(Node)AttrNode.getFirstChild(),
										"NAME", "ATTRIBUTE" );
					if ( tmpNode == null )
					{
						log.info("ATTRIBUTE:NAME is Invalid");
						error.setGeneralError("ATTRIBUTE:NAME is Invalid");
						return null;
					}	
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[29][" + posInTable1 + "][" + posInTable2 + "][" + index + "][0] = " );
					retStr.append(StringUtils.valueToJSString(GetAttributeNodeValue( tmpNode )));
					retStr.append( "; //" + "NAME" );
					retStr.append( PTUtility.Line_Separator );
					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName(
									(Node)AttrNode.getFirstChild(),
									"TYPE", "ATTRIBUTE" );
					if ( tmpNode == null )
					{
						log.info("ATTRIBUTE:TYPE is Invalid");
						error.setGeneralError("ATTRIBUTE:TYPE is Invalid");
						return null;	
					}	
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[29][" + posInTable1 + "][" + posInTable2 + "][" + index + "][1] = " );
					retStr.append( StringUtils.valueToJSString(GetAttributeNodeValue( tmpNode )));
					retStr.append( "; //" + "TYPE" );
					retStr.append( PTUtility.Line_Separator );
					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName(
									(Node)AttrNode.getFirstChild(),
									"LABEL", "ATTRIBUTE" );
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[29][" + posInTable1 + "][" + posInTable2 + "][" + index + "][2] = " );
					if ( tmpNode == null){
						retStr.append(StringUtils.valueToJSString(null));
					}
					else{
						retStr.append(StringUtils.valueToJSString(getElementValue( tmpNode )));
					}
					retStr.append( "; //" + "LABEL" );
					retStr.append( PTUtility.Line_Separator );
					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName(
									(Node)AttrNode.getFirstChild(),
									"HEIGHT", "ATTRIBUTE" );
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[29][" + posInTable1 + "][" + posInTable2 + "][" + index + "][3] = " );
					if ( tmpNode == null ){
						retStr.append(StringUtils.valueToJSString("4"));
					}
					else{
						retStr.append(StringUtils.valueToJSString(GetAttributeNodeValue( tmpNode )));
					}	
					retStr.append( "; //" + "HEIGHT" );
					retStr.append( PTUtility.Line_Separator );
					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName( (Node)AttrNode.getFirstChild(),
									"LENGTH", "ATTRIBUTE");
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[29][" + posInTable1 + "][" + posInTable2 + "][" + index + "][4] = " );
					if ( tmpNode == null ){
						retStr.append(StringUtils.valueToJSString("40"));
					}
					else{
						retStr.append(StringUtils.valueToJSString(GetAttributeNodeValue( tmpNode )));
					}	
					retStr.append( "; //" + "LENGTH" );
					retStr.append( PTUtility.Line_Separator );

					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName(
								(Node)AttrNode.getFirstChild(), "SORT_ORDER", "ATTRIBUTE" );
					if ( tmpNode == null )
					{
						retStr.append("CR_PROCESS_DATA");
						retStr.append(".");
						retStr.append("CR_PROCESS");
						retStr.append( "[29][" + posInTable1 + "][" + posInTable2 + "][" + index + "][5] = " );
						retStr.append( "-1" );
						retStr.append( "; //" + "SORT_ORDER" );
						retStr.append( PTUtility.Line_Separator );
					}
					else 
					{
						retStr.append("CR_PROCESS_DATA");
						retStr.append(".");
						retStr.append("CR_PROCESS");
						// As in the single-index form, only text that parses as an int is copied
						// into the script. Anything else is written as -1.
						retStr.append( "[29][" + posInTable1 + "][" + posInTable2 + "][" + index + "][5] = " );
						try 
						{
							Integer.parseInt(GetAttributeNodeValue( tmpNode ));
							retStr.append( GetAttributeNodeValue( tmpNode ));
						}
						catch(Exception ex) 
						{
							retStr.append( "-1" );
						}	
						retStr.append( "; //" + "SORT_ORDER" );
						retStr.append( PTUtility.Line_Separator );
					}
				
					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName(
							(Node)AttrNode.getFirstChild(), "SPAN_COLUMN", "ATTRIBUTE" );
					if ( tmpNode == null )
					{
						retStr.append("CR_PROCESS_DATA");
						retStr.append(".");
						retStr.append("CR_PROCESS");
						retStr.append( "[29][" + posInTable1 + "][" + posInTable2 + "][" + index + "][6] = " );
						retStr.append( "false" );
						retStr.append( "; //" + "SPAN_COLUMN" );
						retStr.append( PTUtility.Line_Separator );
					}
					else 
					{
						retStr.append("CR_PROCESS_DATA");
						retStr.append(".");
						retStr.append("CR_PROCESS");
						retStr.append( "[29][" + posInTable1 + "][" + posInTable2 + "][" + index + "][6] = " );
						if( GetAttributeNodeValue( tmpNode ).compareToIgnoreCase("true") != 0)
							retStr.append( "false" );
						else
							retStr.append( "true" );
						
						retStr.append( "; //" + "SPAN_COLUMN" );
						retStr.append( PTUtility.Line_Separator );
					}	

					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName(
							(Node)AttrNode.getFirstChild(), "INHERIT_VALUE", "ATTRIBUTE" );
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[29][" + posInTable1 + "][" + posInTable2 + "][" + index + "][7] = " );
					if ( tmpNode == null ){
						retStr.append( "false" );
					}
					else {
						// only a JS boolean literal goes into the script
						retStr.append(String.valueOf(Boolean.parseBoolean(GetAttributeNodeValue( tmpNode ))));
					}	
					retStr.append( "; //" + "INHERIT_VALUE" );
					retStr.append( PTUtility.Line_Separator );
					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName(
							(Node)AttrNode.getFirstChild(), "DEFAULT_VALUE", "ATTRIBUTE" );
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[29][" + posInTable1 + "][" + posInTable2 + "][" + index + "][8] = " );
					if ( tmpNode == null ){
						retStr.append(StringUtils.valueToJSString(null));
					}
					else {
						retStr.append(StringUtils.valueToJSString(GetAttributeNodeValue( tmpNode )));
					}
					retStr.append( "; //" + "DEFAULT_VALUE" );
					retStr.append( PTUtility.Line_Separator );	
					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName(
							(Node)AttrNode.getFirstChild(), "CUSTOM_CONTEXT_DATA", "ATTRIBUTE" );
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[29][" + posInTable1 + "][" + posInTable2 + "][" + index + "][9] = " );
					if ( tmpNode == null ){
						retStr.append(StringUtils.valueToJSString(null));
					}
					else {
						retStr.append(StringUtils.valueToJSString(GetAttributeNodeValue( tmpNode )));
					}
						
					retStr.append( "; //" + "CUSTOM_CONTEXT_DATA" );
					retStr.append( PTUtility.Line_Separator );

					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName(
							(Node)AttrNode.getFirstChild(), "EXPANDED", "ATTRIBUTE" );
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[29][" + posInTable1 + "][" + posInTable2 + "][" + index + "][10] = " );
					if ( tmpNode == null )
					{
						retStr.append("false");	
					}
					else 
						retStr.append( String.valueOf(Boolean.parseBoolean(GetAttributeNodeValue( tmpNode ))));	
					
					retStr.append( "; //" + "EXPANDED" );
					retStr.append( PTUtility.Line_Separator );
					
					// Get a pointer to the next object of the same type. ie : "ATTRIBUTE".
					AttrNode = GetNextObjectNodeByName( ( Node ) AttrNode,
												"ATTRIBUTE" );
					index++;
				}
			}
		}
		catch(Exception ex){
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
		return retStr.toString();
	}

	

	
}
