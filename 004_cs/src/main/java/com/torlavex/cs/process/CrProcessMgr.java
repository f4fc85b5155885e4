package com.torlavex.cs.process;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.NodeListImpl;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads and queries CR process XML documents and also serves as a Comparator for sorting their
 * nodes. One instance holds mutable state (the base web type table and CompareType), so two sorts
 * or loads running at once on it interfere.
 */
public class CrProcessMgr extends XmlMgrBase implements Comparator {

	private static final Logger log = Logger.getLogger(CrProcessMgr.class);
	/**
	 * Maps custom web type NAME to BASE_WEB_TYPE for the most recently loaded document. It is null
	 * until a load and again after clearBaseWebType.
	 */
	private java.util.Hashtable webTypeTable = null;
	private Map<String, Node> sourceAttrTable = null;
	
	/**
	 * Compare type
	 * 0=>Source Attribute
	 * 1=>State
	 * 2=>Role Security
	 * 3=>Attribute Security
	 */
	public int CompareType = 0;
	/**
	 * Orders DOM nodes by one text attribute chosen by CompareType, using case-sensitive
	 * String.compareTo. Both arguments must be Nodes.
	 */
	public int compare(Object val, Object otherVal) {
		String lval = null;
		String rval = null;
		Node lNode = (Node)val;
		Node rNode = (Node)otherVal;
		// ATTR_COMPARE and any value outside 1..3 fall to the default branch and sort by ALIAS.
		switch (CompareType) {
			case STATE_COMPARE:
				lval = getNodeAttribute(lNode, TAG_LABEL, TAG_STATE);
				rval = getNodeAttribute(rNode, TAG_LABEL, TAG_STATE);
				break;
			case ROLE_SEC_COMPARE:
				lval = getNodeAttribute(lNode, TAG_NAME, TAG_ROLE_SECURITY);
				rval = getNodeAttribute(rNode, TAG_NAME, TAG_ROLE_SECURITY);
				break;
			case ATTR_SEC_COMPARE:
				lval = getNodeAttribute(lNode, TAG_NAME, TAG_ATTR_SECURITY);
				rval = getNodeAttribute(rNode, TAG_NAME, TAG_ATTR_SECURITY);
				break;
			default:
				lval = getNodeAttribute(lNode, TAG_ALIAS, TAG_ATTRIBUTE);
				rval = getNodeAttribute(rNode, TAG_ALIAS, TAG_ATTRIBUTE);
				break;
		}
		return lval.compareTo(rval);
	}
	
	public boolean equals(Object obj) {
		return false;
	}

	public int hashCode() {
		return 0;
	}

	public static final String CONSIDER_ALL_ROLES = "_$___CONSIDER_ALL_ROLES___$_"; 
	public static final String TAG_TABLE = "CR_PROCESS";
	public static final String TAG_LIFE_CYCLE = "LIFE_CYCLE";
	public static final String TAG_READ_ONLY_FIELD = "READ_ONLY_FIELD";
	public static final String TAG_OPT_FIELD = "OPT_FIELD";
	public static final String TAG_REQ_FIELD = "REQ_FIELD";
	public static final String TAG_ATTRIBUTE = "ATTRIBUTE";
	public static final String TAG_STATE = "STATE";
	public static final String TAG_TRANSITION = "TRANSITION";
	public static final String TAG_BRANCH_ATTRIBUTE = "BRANCH_SECURITY";
	public static final String TAG_USER_SECURITY = "USER_SECURITY";
	public static final String TAG_ATTR_SECURITY = "ATTR_SECURITY";
	public static final String TAG_ROLE_SECURITY = "ROLE_SECURITY";
	public static final String TAG_SOURCE_ATTRIBUTES = "SOURCE_ATTRIBUTES";
	public static final String TAG_WEB_ROLES = "WEB_ROLES";
	public static final String TAG_CUSTOM_WEB_TYPES = "CUSTOM_WEB_TYPES";
	public static final String TAG_CUSTOM_WEB_TYPE = "CUSTOM_WEB_TYPE";
	public static final String TAG_BASE_WEB_TYPE = "BASE_WEB_TYPE";
	public static final String TAG_LIFE_CYCLE_READ_ONLY_FIELD = "LIFE_CYCLE_READ_ONLY_FIELD";
	public static final String TAG_LIFE_CYCLE_OPT_FIELD = "LIFE_CYCLE_OPT_FIELD";
	public static final String TAG_LIFE_CYCLE_REQ_FIELD = "LIFE_CYCLE_REQ_FIELD";
	public static final String TAG_LIFE_CYCLE_SOURCE_ATTRS = "LIFE_CYCLE_SOURCE_ATTRS";
	public static final String TAG_CR_PROCESS_READ_ONLY_FIELD = "CR_PROCESS_READ_ONLY_FIELD";
	public static final String TAG_CR_PROCESS_OPT_FIELD = "CR_PROCESS_OPT_FIELD";
	public static final String TAG_CR_PROCESS_REQ_FIELD = "CR_PROCESS_REQ_FIELD";
	public static final String TAG_PRE_TRIGGER = "PRE_TRIGGER";
	public static final String TAG_POST_TRIGGER = "POST_TRIGGER";
	public static final String TAG_POST_RELATION_TRIGGER_TYPE = "POST_RELATION_TRIGGER_TYPE";
	public static final String TAG_POST_MODIFY_ONLY_TRIGGER = "POST_MODIFY_ONLY_TRIGGER";
	public static final String TAG_POST_GENERAL_TRIGGER = "POST_GENERAL_TRIGGER";
	public static final String TAG_POST_MODIFY_ONLY_GENERAL_TRIGGER = "POST_MODIFY_ONLY_GENERAL_TRIGGER";
	public static final String CREATE_ONLY = "CREATE_ONLY";
	public static final String DELETE_ONLY = "DELETE_ONLY";
	public static final String CREATE_AND_DELETE = "BOTH";
	public static final String TAG_ICON = "ICON";
	public static final String TAG_ENABLED_IN_BROWSE_QUERIES = "ENABLED_IN_BROWSE_QUERIES";

	public static final String TAG_CCM_ROLES = "CCM_ROLES";
	public static final String TAG_NAME = "NAME";
	public static final String TAG_DESCRIPTION = "DESCRIPTION";
	public static final String TAG_HEIGHT = "HEIGHT";
	public static final String TAG_LENGTH = "LENGTH";
	public static final String TAG_SORT_ORDER = "SORT_ORDER";
	public static final String TAG_SPAN_COLUMN = "SPAN_COLUMN";
	public static final String TAG_INHERIT_VALUE = "INHERIT_VALUE";
	public static final String TAG_DEFAULT_VALUE = "DEFAULT_VALUE";
	public static final String TAG_CUSTOM_CONTEXT_DATA = "CUSTOM_CONTEXT_DATA";
	public static final String TAG_VALUE = "VALUE";
	public static final String TAG_TYPE = "TYPE";
	public static final String TAG_LABEL = "LABEL";
	public static final String TAG_EXPANDED = "EXPANDED";
	public static final String TAG_FROM_STATE = "FROM_STATE";
	public static final String TAG_TO_STATE = "TO_STATE";
	public static final String TAG_COPY_RELATION = "COPY_RELATION";
	public static final String TAG_ADMIN_ROLE = "ADMIN_ROLE";
	public static final String TAG_IMAGE_FILE = "IMAGE_FILE";
	public static final String TAG_PT_DATE_ATTR = "PT_DATE_ATTR";
	public static final String TAG_PT_USER_ATTR = "PT_USER_ATTR";
	public static final String TAG_PT_COMMENT_ATTR = "PT_COMMENT_ATTR";
	public static final String TAG_CRPROC_ID = "CRPROC_ID";
	public static final String TAG_PACKAGE_TEMPLATE = "PACKAGE_TEMPLATE";
	public static final String TAG_MERGE_LOG = "MERGE_LOG";
	public static final String TAG_MERGE_LOG_VIEW = "MERGE_LOG_VIEW";
	public static final String TAG_VERSION = "VERSION";
	public static final String TAG_ASSOCIATE_TASK = "ASSOCIATE_TASK";
	public static final String TAG_DISASSOCIATE_TASK = "DISASSOCIATE_TASK";
	public static final String TAG_META_STATE = "META_STATE";
	public static final String TAG_ID_MAPPING = "ID_MAPPING";
	public static final String TAG_STATE_MAPPING = "STATE_MAPPING";
	public static final String TAG_ATTR_MAPPING = "ATTR_MAPPING";
	public static final String TAG_REL_SEC_MODE = "REL_SEC_MODE";
	public static final String TAG_ALIAS = "ALIAS";
	public static final String TAG_WEB_TYPE = "WEB_TYPE";
	public static final String TAG_ROLE = "ROLE";
	public static final String TAG_CMROLE = "CMROLE";
	public static final String TAG_BASE_SHOW = "BASE_SHOW";
	public static final String TAG_BASE_SUBMIT = "BASE_SUBMIT";
	public static final String TAG_BASE_COPY = "BASE_COPY";
	public static final String TAG_BASE_TRANSITION = "BASE_TRANSITION";
	public static final String TAG_BASE_QUERY = "BASE_QUERY";
	public static final String TAG_QUERY_ATTRIBUTE = "QUERY_ATTRIBUTE";
	public static final String TAG_REPORT_ATTRIBUTE = "REPORT_ATTRIBUTE";
	public static final String TAG_USERPREF_ATTRIBUTE = "USER_PREF_ATTRIBUTE";
	public static final String TAG_TRIGGER_ATTRIBUTE = "TRIGGER_ATTRIBUTE";
	public static final String TAG_DEPENDENT_ATTRS = "DEPENDENT_ATTRS";
	public static final String TAG_LISTBOX_VALUES = "LISTBOX_VALUES";
	public static final String TAG_LISTBOX_LABELS = "LISTBOX_LABELS";
	public static final String TAG_VALID_SUBMIT = "VALID_SUBMIT";
	public static final String TAG_HDR_BGCOLOR = "HDR_BGCOLOR";
	public static final String TAG_HDR_TXTCOLOR = "HDR_TXTCOLOR";
	public static final String TAG_CR_TYPE_ATTR = "CR_TYPE_ATTRIBUTE";
	public static final String TAG_READ_SECURITY_ATTR = "READ_SECURITY_ATTRIBUTE";
	public static final String TAG_PRIMARY_TRANSITION = "PRIMARY_TRANSITION";
	public static final String TAG_REQUIRE_DIALOG = "REQUIRE_DIALOG";
	public static final String TAG_EQUALITY = "EQUALITY";
	public static final String TAG_INTEGRATION_ROLE = "INTEGRATION_ROLE";
	public static final String TAG_INTEGRATION_ACTIVE = "INTEGRATION_ACTIVE";
	public static final String TAG_ASSIGNED_QUERY = "ASSIGNED_QUERY";
	
	public static final String TAG_COMPLETE_REPORT = "COMPLETE_REPORT";
	public static final String TAG_COMPLETE_REPORT_NAME = "COMPLETE_REPORT_NAME";
	public static final String TAG_COMPLETE_REPORT_QUERY = "COMPLETE_REPORT_QUERY";
	public static final String TAG_COMPLETE_REPORT_FORMAT = "COMPLETE_REPORT_FORMAT";
	public static final String TAG_COMPLETE_REPORT_DESC = "COMPLETE_REPORT_DESC";
	public static final String TAG_COMPLETE_REPORT_ATTRS = "COMPLETE_REPORT_ATTRS";
	public static final String TAG_COMPLETE_REPORT_SORT_ORDER = "COMPLETE_REPORT_SORT_ORDER";
	public static final String TAG_COMPLETE_REPORT_LFC = "COMPLETE_REPORT_LFC";
	
	public static final String TAG_COMPLETE_REPORT_NAME_LFC = "COMPLETE_REPORT_NAME_LFC";
	public static final String TAG_COMPLETE_REPORT_QUERY_LFC = "COMPLETE_REPORT_QUERY_LFC";
	public static final String TAG_COMPLETE_REPORT_FORMAT_LFC = "COMPLETE_REPORT_FORMAT_LFC";
	public static final String TAG_COMPLETE_REPORT_DESC_LFC = "COMPLETE_REPORT_DESC_LFC";
	public static final String TAG_COMPLETE_REPORT_ATTRS_LFC = "COMPLETE_REPORT_ATTRS_LFC";
	public static final String TAG_COMPLETE_REPORT_SORT_ORDER_LFC = "COMPLETE_REPORT_SORT_ORDER_LFC";
	
	/**
	 * Source attribute compare
	 */
	public static final int ATTR_COMPARE = 0;
	/**
	 * State comparison
	 */
	public static final int STATE_COMPARE = 1;
	/**
	 * Role security compare
	 */
	public static final int ROLE_SEC_COMPARE = 2;
	/**
	 * Attribute security compare
	 */
	public static final int ATTR_SEC_COMPARE = 3;

	public void clearBaseWebType()
	{
		if(webTypeTable != null)
			webTypeTable.clear();
		// Setting the field to null means getBaseWebType fails until the next load.
		webTypeTable = null;
	}

	public java.util.Hashtable getBaseWebTypeTable()
	{
		return webTypeTable;
	}

	public Node[] getSecurityAttributes(Node docElement, String stateRoleName)
	{
		// stateRoleName plays no part in the result, which is every ATTRIBUTE child of docElement.
		return (nodeListToArray(this.getChildElementsByTagName(docElement, TAG_ATTRIBUTE)));
	}

	public Node[] getStateRoleSecuritys(Node docElement)
	{
		return(nodeListToArray(this.getChildElementsByTagName(docElement, TAG_ROLE_SECURITY)));
	}

	public Node[] getStateAttributeSecuritys(Node docElement)
	{
		return(nodeListToArray(this.getChildElementsByTagName(docElement, TAG_ATTR_SECURITY)));
	}

	public Node[] getTransitionRoleSecuritys(Node docElement)
	{
		// This selects the same child elements as getStateRoleSecuritys, and the one below matches
		// getStateAttributeSecuritys. Only the caller's choice of state or transition node
		// differs.
		return(nodeListToArray(this.getChildElementsByTagName(docElement, TAG_ROLE_SECURITY)));
	}

	public Node[] getTransitionAttributeSecuritys(Node docElement)
	{
		return(nodeListToArray(this.getChildElementsByTagName(docElement, TAG_ATTR_SECURITY)));
	}

	public Node[] getTransitionBranchSecuritys(Node docElement)
	{
		return(nodeListToArray(this.getChildElementsByTagName(docElement, TAG_BRANCH_ATTRIBUTE)));
	}
	public Node[] getCustomWebTypes(Document document)
	{
		Node rootNode = document.getFirstChild();
		Node tableNode = this.GetFirstObjectNodeByName(rootNode, TAG_TABLE, "SKIP");
		if(tableNode == null)
		{
			log.info(TAG_TABLE + " is Invalid");
			return null;
		}
		
		Node customWebTypesNodes = this.GetFirstObjectNodeByName(tableNode.getFirstChild(), TAG_CUSTOM_WEB_TYPES, TAG_TABLE);
		// Returns an empty array when the container is absent but null when CR_PROCESS itself is
		// missing, so callers must handle both cases.
		if(customWebTypesNodes == null) return new Node[0];
		
		return nodeListToArray(this.getChildElementsByTagName(customWebTypesNodes, TAG_CUSTOM_WEB_TYPE));
	}

	//
	// Initialize the base web type table
	//
	private void initBaseWebType(Document document)
	{
		// The table is replaced even when the document has no CR_PROCESS element, leaving it empty
		// rather than null.
		if(webTypeTable != null)
			clearBaseWebType();
		webTypeTable = new java.util.Hashtable();

		Node rootNode = document.getFirstChild();
		Node tableNode = this.GetFirstObjectNodeByName(rootNode, TAG_TABLE, "SKIP");
		if(tableNode == null)
			return;

		Node customWebTypesNode = null;
		Node customNode = this.GetFirstObjectNodeByName(tableNode.getFirstChild(), TAG_CUSTOM_WEB_TYPES, TAG_TABLE);

		if(customNode != null)
			customWebTypesNode = this.GetFirstObjectNodeByName(customNode.getFirstChild(), TAG_CUSTOM_WEB_TYPE, TAG_CUSTOM_WEB_TYPES);

		while(customWebTypesNode != null)
		{
			// === read the attributes of the custom web type;
			Node nNode = this.GetFirstAttributeNodeByName(customWebTypesNode.getFirstChild(), TAG_NAME, TAG_CUSTOM_WEB_TYPE);
			if(nNode != null)
			{
				String customName = this.GetAttributeNodeValue(nNode);
				Node bNode = this.GetFirstAttributeNodeByName(customWebTypesNode.getFirstChild(), TAG_BASE_WEB_TYPE, TAG_CUSTOM_WEB_TYPE);
				// A custom type is recorded only when both NAME and BASE_WEB_TYPE are present. If
				// a NAME repeats, the later entry overwrites the earlier one.
				if(bNode != null)
				{
					String baseName = this.GetAttributeNodeValue(bNode);
					webTypeTable.put(customName, baseName);
				}
			}
			customWebTypesNode = this.GetNextObjectNodeByName(customWebTypesNode, TAG_CUSTOM_WEB_TYPE);
		}
	}

	public String getBaseWebType(String webType)
	{
		// Needs a table built by LoadCRProcessFile or LoadCRProcessBuffer. After clearBaseWebType,
		// or before any load, this throws NullPointerException. A name with no entry comes back
		// unchanged, so base types map to themselves.
		if(webTypeTable.containsKey(webType))
			return (String)webTypeTable.get(webType);
		else
			return(webType);
	}

	//
	// Get the "new" base template
	//
	public String getNewCRProcess()
	{
		String fileName = PTUtility.getCRProcessDir() + "new_cr_process.xml";
		return(PackageInstaller.ReadFile(fileName, false));
	}

	//
	// Get a file title in each element of a combo box
	//
	public static String getProcessFilesAsOptions() throws IOException
	{
		// File.list returns null when the directory is missing or unreadable, and this is turned
		// into an IOException with a localized message.
		String[] fileNames = new File(PTUtility.getCRProcessDir()).list();

		if(fileNames == null) {
			String s = PTUtility.getSystemData().getResourceString("processDirNotFound", PTUtility.getCRProcessDir());
			throw new IOException(s);
		}

		// Case-insensitive order, so "b.xml" sorts between "A.xml" and "C.xml".
		Arrays.sort(fileNames, String.CASE_INSENSITIVE_ORDER);

		StringBuilder options = new StringBuilder();
		File file = null;

		for(String name : fileNames)
		{
			file = new File(PTUtility.getCRProcessDir() + name);
				// Subdirectories are skipped, and so is the blank template returned by
				// getNewCRProcess, so that it is never offered as an existing process.
				if (file.isFile() && !name.equals("new_cr_process.xml"))
					options.append("<OPTION>" + name + "</OPTION>");
			}

		return options.toString();
	}

	public String GetCRBaseTemplates(PTError error)
	{
		try
		{
			StringBuilder options = new StringBuilder(128);
			// These two entries are always first, and they are all that is returned when the
			// directory cannot be read.
			options.append("<OPTION>Use the Default</OPTION>");
			options.append("<OPTION>---------------</OPTION>");
			int i = 0;
			try
			{
				// If the directory is missing, list() returns null and the loop throws
				// NullPointerException. The next catch logs this, and the caller still gets the
				// two leading options.
				String fileNames[] = new File(PTUtility.getBaseTemplatesDir()).list();
				try
				{
					// This loop has no length bound. It stops when the index runs past the end of
					// the array, and the catch below swallows that exception.
					while(fileNames[i] != null)
					{
						try
						{
							if(new File (PTUtility.getBaseTemplatesDir() + fileNames[i]).isFile())
								options.append("<OPTION>" + fileNames[i] + "</OPTION>");
							i++;
						}
						catch(Exception ex)
						{
							log.info("Base Templates directory error: " + ex.getMessage());
							log.info("Base Templates directory read error: " + PTUtility.getBaseTemplatesDir());
						}
					}
				}
				catch(Exception ex)
				{ /* ignore bounds errors */ }
			}
			catch(Exception ex)
			{
				log.info("Base Templates directory not found: " + PTUtility.getBaseTemplatesDir());
			}
			return(options.toString());
		}
		catch(Exception ex)
		{
			log.info("PTAdmin: Failed to get Base Templates");
			error.appendMessage("Failed to get Base Templates");
			error.setGeneralError();
		}
		return("");
	}

	public String GetCRProcessData(String file,PTError error)
	{
		try
		{
			Document pDoc = LoadXMLDocument(getCRProcessFile(file), error);

			ProcessUpgradeWarnings warningsHolder = new ProcessUpgradeWarnings();
			// Warnings from the upgrade are collected in warningsHolder and handed to
			// GetTableData. An exception raised here is reported as a parse failure.
			new ProcessUpgrader(warningsHolder).upgradeProcess(pDoc);
			if(pDoc == null)
			{
				log.info("XML Document is Invalid");
				error.setGeneralError("XML Document is Invalid");
				return(null);
			}

			// Unlike the two Load methods, this path does not rebuild the base web type table, so
			// the table still reflects the last document loaded through them.
			Node rootNode = pDoc.getFirstChild();
			Node pTBNodes = this.GetFirstObjectNodeByName(rootNode, TAG_TABLE, "SKIP");
			if(pTBNodes == null)
			{
				log.info(TAG_TABLE + " is Invalid");
				error.setGeneralError(TAG_TABLE + " is Invalid");
				return(null);
			}
			String webPage = this.GetTableData(pTBNodes, file, warningsHolder, error);
			// A fatal error recorded in the PTError during table rendering fails the call even
			// when a page was produced.
			if((webPage == null) || (error.isFatalError()))
			{
				log.info(TAG_TABLE + " is Invalid");
				//
				// Raise the Base error
				//
				error.setGeneralError(TAG_TABLE + " is Invalid");
				return(null);
			}
			return(webPage);
		}
		catch(Exception ex)
		{
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}
		return(null);
	}

	//
	// Load a CR Process file stored in the CR process directory
	//
	public Document LoadCRProcessFile(String file, PTError error)
	{
		try
		{
			if(PTUtility.getDebug())
				log.info(file);
			Document pDoc = LoadXMLDocument(getCRProcessFile(file), error);
			if(pDoc == null)
			{
				log.info("XML Document is Invalid");
				error.setGeneralError("XML Document is Invalid");
				return(null);
			}
			// Every successful load rebuilds the shared base web type table from this document.
			initBaseWebType(pDoc);
			return(pDoc);
		}
		catch(Exception ex)
		{
			log.info("CR Process File cannot be Loaded");
			error.setGeneralError("CR Process File cannot be Loaded");
		}
		return(null);
	}

	//
	// Resolve a file name within the CR process directory
	//
	private static File getCRProcessFile(String file) throws IOException
	{
		String dir = PTUtility.getCRProcessDir();
		// The name is appended to the directory string with no separator added, so the directory
		// must end with one. Otherwise "procs" + "a.xml" becomes the sibling "procsa.xml", which
		// the check below rejects.
		File target = new File(dir + file);
		Path basePath = new File(dir).toPath().toAbsolutePath().normalize();
		Path targetPath = target.toPath().toAbsolutePath().normalize();
		// Path.startsWith compares whole name elements after normalizing, so "../other.xml" or an
		// absolute path outside the directory is rejected. An empty or "." name resolves to the
		// directory itself and is rejected as well, so the result always names an entry strictly
		// inside the CR process directory.
		if(!targetPath.startsWith(basePath) || targetPath.equals(basePath))
			throw new IOException("File is not in the CR process directory: " + file);
		return target;
	}

	//
	// Load a new CR Process file from a buffer
	//
	public Document LoadCRProcessBuffer(String xmlBuffer, PTError error)
	{
		try
		{
			Document pDoc = LoadXMLDocument(xmlBuffer, error);
			if(pDoc == null)
			{
				log.info("XML Document is Invalid");
				error.setGeneralError("XML Document is Invalid");
				return(null);
			}
			// Same as the file load: the base web type table now describes this buffer's document.
			initBaseWebType(pDoc);
			return(pDoc);
		}
		catch(Exception ex)
		{
			log.info("CR Process File cannot be Loaded");
			error.setGeneralError("CR Process File cannot be Loaded");
		}
		return(null);
	}
	
	private Node[] getAttributesByTag(Document document, Node stateNode, String tagName)
	{
		Node[] sourceAttrs = null;
		if(stateNode == null)
			sourceAttrs = getSourceAttributes(document);
		else
			sourceAttrs = getSourceAttributes(document, stateNode);
		
		NodeListImpl impl = new NodeListImpl();
		for(Node sourceAttr : sourceAttrs)
		{
			String clickable = getNodeAttribute(sourceAttr, tagName, TAG_ATTRIBUTE);
			// Only the exact lowercase value "true" selects an attribute.
			if(clickable.compareTo("true") == 0)
				impl.appendNode(sourceAttr);
		}
		Node[] attrs = nodeListToArray(impl);
		// The sort key follows the current CompareType, which this method does not set. Callers
		// must set it first, and it stays set after the call.
		Arrays.sort(attrs, this);
		return attrs;
	}
	public Node[] getTriggerAttributes(Document document)
	{
		return getAttributesByTag(document, null, TAG_TRIGGER_ATTRIBUTE);
	}
	
	public Node[] getTriggerAttributes(Document document, Node stateNode)
	{
		return getAttributesByTag(document, stateNode, TAG_TRIGGER_ATTRIBUTE);
	}

	public Node[] getQueryAttributes(Document document)
	{
		return getAttributesByTag(document, null, TAG_QUERY_ATTRIBUTE);
	}
	
	public Node[] getQueryAttributes(Document document, Node stateNode)
	{
		return getAttributesByTag(document, stateNode, TAG_QUERY_ATTRIBUTE);
	}
	
	public Node[] getReportAttributes(Document document)
	{
		return getAttributesByTag(document, null, TAG_REPORT_ATTRIBUTE);
	}

	public Node[] getReportAttributes(Document document, Node stateNode)
	{
		return getAttributesByTag(document, stateNode, TAG_REPORT_ATTRIBUTE);
	}

	public Node[] getUserPrefAttributes(Document document)
	{
		return getAttributesByTag(document, null, TAG_USERPREF_ATTRIBUTE);
	}
	
	public Node[] getUserPrefAttributes(Document document, Node stateNode)
	{
		return getAttributesByTag(document, stateNode, TAG_USERPREF_ATTRIBUTE);
	}

	public Node[] getSourceAttributes(Document document)
	{
		Node rootNode = document.getFirstChild();
		Node tableNode = this.GetFirstObjectNodeByName(rootNode, TAG_TABLE, "SKIP");
		if(tableNode == null)
		{
			log.info(TAG_TABLE + " is Invalid");
			return null;
		}
		
		// Returns null, not an empty array, when either CR_PROCESS or SOURCE_ATTRIBUTES is absent.
		Node attrCntNode = this.GetFirstObjectNodeByName(tableNode.getFirstChild(), TAG_SOURCE_ATTRIBUTES, TAG_TABLE);
		if(attrCntNode == null)
		{
			log.info(TAG_TABLE + ":" + TAG_SOURCE_ATTRIBUTES + " is Invalid");
			return null;
		}	
		return nodeListToArray(this.getChildElementsByTagName(attrCntNode, TAG_ATTRIBUTE));
	}

}
