/*
 * Loads CR_PROCESS XML process definitions, answers queries about their lifecycles, states,
 * transitions, web roles and attribute lists, and turns a whole definition into JavaScript source
 * that rebuilds it as nested arrays under CR_PROCESS_DATA.CR_PROCESS. A document is loaded with
 * LoadCRProcessFile or LoadCRProcessBuffer, and each load also rebuilds the custom-to-base web
 * type table that getBaseWebType reads, so that lookup needs a load first. The role-based query
 * getters build element names such as role + "_REQ_FIELD", and their merged forms combine the
 * per-role lists through getUniqueAttributes in source attribute order. GetCRProcessData drives
 * the script path: GetTableData calls the section builders in a fixed order, and most builders
 * assign the container array they fill before the elements under it. A builder that fails sets a
 * general error on the PTError and returns null, and each caller checks both before appending.
 */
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
import com.torlavex.cs.lifecycle.AttributeFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.io.FileNotFoundException;
import com.ibm.json.java.JSONArray;
import com.torlavex.cs.util.StringUtils;
import org.w3c.dom.Element;
import com.torlavex.cs.lifecycle.icon.RelationshipIcons;
import com.torlavex.cs.lifecycle.icon.UniqueIconPicker;
import org.w3c.dom.NodeList;

/**
 * Reads and queries CR process XML documents and also serves as a Comparator for sorting their
 * nodes. One instance holds mutable state (the base web type table and CompareType), so two sorts
 * or loads running at once on it interfere.
 * This is the Process Management class.
 * Manager class responsible for the access, creation and update of Change Request(CR) Process
 * information
 * Reads a CR_PROCESS document: its lifecycles, states and transitions, and the role-specific
 * attribute lists attached to them. The source attribute table is cached per instance.
 * Builds the script text that describes the life cycle states of a change request process,
 * including their role, user and attribute security entries and their required, optional
 * and read-only fields.
 * Builds JavaScript assignment statements that fill slot 3 of CR_PROCESS_DATA.CR_PROCESS with
 * security entries read from the process XML.
 * Turns CR process XML attribute definitions into either JSON rows or JavaScript assignment text.
 * Both forms use the same eleven slots per ATTRIBUTE: 0 NAME, 1 TYPE, 2 LABEL, 3 HEIGHT, 4 LENGTH,
 * 5 SORT_ORDER, 6 SPAN_COLUMN, 7 INHERIT_VALUE, 8 DEFAULT_VALUE, 9 CUSTOM_CONTEXT_DATA, 10
 * EXPANDED. Keep them in step when a field is added.
 * Builds JavaScript source text that fills CR_PROCESS_DATA.CR_PROCESS from XML field nodes. Each
 * method creates only the last index it names. In the page, every enclosing array on that path
 * must already exist before these statements run, or the assignment fails.
 * Comparator is implemented as a raw type, and the class-wide suppression covers the unchecked
 * warnings that follow from it.
 */
@SuppressWarnings("unchecked")
public class CrProcessMgr extends XmlMgrBase implements Comparator {

	private static final Logger log = Logger.getLogger(CrProcessMgr.class);
	/**
	 * Maps each custom web type NAME to its BASE_WEB_TYPE. initBaseWebType rebuilds it on every
	 * load, so it always reflects the most recently loaded document. It is null before the first
	 * load and after clearBaseWebType, and getBaseWebType reads it without a null check, so a load
	 * has to come before any lookup.
	 */
	private java.util.Hashtable webTypeTable = null;
	/**
	 * Maps each SOURCE_ATTRIBUTES ATTRIBUTE NAME to its node. It is built once, by the first
	 * initSourceAttributeTable call, from the document that call gets, and later calls reuse it
	 * whatever document they pass. One instance therefore gives consistent lifecycle attribute
	 * lookups only for one document. When a NAME repeats, the last node read wins.
	 */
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
	 * The sort key depends on CompareType when the sort runs: STATE_COMPARE uses the state LABEL,
	 * ROLE_SEC_COMPARE and ATTR_SEC_COMPARE use the NAME of the security entry, and ATTR_COMPARE
	 * or any other value uses the ATTRIBUTE ALIAS. Keys are compared with String.compareTo, so the
	 * order is case-sensitive and by code point. For example, "Zeta" sorts before "alpha" because
	 * uppercase letters come first.
	 */
	public int compare(Object val, Object otherVal) {
		String lval = null;
		String rval = null;
		Node lNode = (Node)val;
		Node rNode = (Node)otherVal;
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

	/**
	 * Role sentinel. When it is passed as the role to the role-based attribute getters, they merge
	 * the lists of every web role plus the unprefixed list instead of reading one role's element.
	 * Those getters repeat this literal inline rather than using the constant, so a change here
	 * has to be made there as well.
	 */
	public static final String CONSIDER_ALL_ROLES = "_$___CONSIDER_ALL_ROLES___$_"; 
	/**
	 * Element names read from the process XML. Many methods below repeat these names as string
	 * literals instead of using the constants, so renaming a constant alone does not change which
	 * elements the parsing code looks for.
	 */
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
	/**
	 * CREATE_AND_DELETE holds the value "BOTH", not a string matching its own name, so code
	 * comparing against it must use the constant or that literal.
	 */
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
	
	/**
	 * GetTableData copies the values of the process-level report elements into CR_PROCESS slots 17
	 * to 23, in this order: report, name, query, format, description, attributes, sort order.
	 */
	public static final String TAG_COMPLETE_REPORT = "COMPLETE_REPORT";
	public static final String TAG_COMPLETE_REPORT_NAME = "COMPLETE_REPORT_NAME";
	public static final String TAG_COMPLETE_REPORT_QUERY = "COMPLETE_REPORT_QUERY";
	public static final String TAG_COMPLETE_REPORT_FORMAT = "COMPLETE_REPORT_FORMAT";
	public static final String TAG_COMPLETE_REPORT_DESC = "COMPLETE_REPORT_DESC";
	public static final String TAG_COMPLETE_REPORT_ATTRS = "COMPLETE_REPORT_ATTRS";
	public static final String TAG_COMPLETE_REPORT_SORT_ORDER = "COMPLETE_REPORT_SORT_ORDER";
	public static final String TAG_COMPLETE_REPORT_LFC = "COMPLETE_REPORT_LFC";
	
	/**
	 * The lifecycle-level report names have no reader in this class. GetLifeCycleData writes
	 * lifecycle slots 13 to 19 as empty strings without looking these elements up.
	 */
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

	/**
	 * Empties the table and sets it to null. getBaseWebType then throws a NullPointerException
	 * until the next LoadCRProcessFile or LoadCRProcessBuffer rebuilds the table.
	 */
	public void clearBaseWebType()
	{
		if(webTypeTable != null)
			webTypeTable.clear();
		webTypeTable = null;
	}

	/**
	 * Returns the instance's own table, not a copy, so changes a caller makes appear in later
	 * getBaseWebType results. It is null before any load.
	 */
	public java.util.Hashtable getBaseWebTypeTable()
	{
		return webTypeTable;
	}

	/**
	 * Returns the ATTRIBUTE elements that getChildElementsByTagName finds under docElement, as an
	 * array built by nodeListToArray.
	 */
	public Node[] getSecurityAttributes(Node docElement, String stateRoleName)
	{
		return (nodeListToArray(this.getChildElementsByTagName(docElement, TAG_ATTRIBUTE)));
	}

	/**
	 * This getter and the next four differ only in the tag they collect. The state and transition
	 * role-security getters both read ROLE_SECURITY, and both attribute-security getters read
	 * ATTR_SECURITY, so for the same node each pair returns the same nodes. The branch getter
	 * reads BRANCH_SECURITY.
	 */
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
	/**
	 * Returns null when the document has no CR_PROCESS element, an empty array when CR_PROCESS has
	 * no CUSTOM_WEB_TYPES, and otherwise every CUSTOM_WEB_TYPE under it. Callers have to tell null
	 * apart from empty.
	 */
	public Node[] getCustomWebTypes(Document document)
	{
		Node rootNode = document.getFirstChild();
		Node tableNode = this.GetFirstObjectNodeByName(rootNode, TAG_TABLE, "SKIP");
		if(tableNode == null)
		{
			log.info(TAG_TABLE + " is Invalid");
			return null;
		}
		
		// The search starts at the first child of CR_PROCESS, so only the CR_PROCESS children and
		// their following siblings are considered.
		Node customWebTypesNodes = this.GetFirstObjectNodeByName(tableNode.getFirstChild(), TAG_CUSTOM_WEB_TYPES, TAG_TABLE);
		if(customWebTypesNodes == null) return new Node[0];
		
		return nodeListToArray(this.getChildElementsByTagName(customWebTypesNodes, TAG_CUSTOM_WEB_TYPE));
	}

	//
	// Initialize the base web type table
	//
	private void initBaseWebType(Document document)
	{
		// The old table is cleared before a new one is made, so entries from a previously loaded
		// document cannot mix into this one, even when the new document defines fewer types.
		if(webTypeTable != null)
			clearBaseWebType();
		webTypeTable = new java.util.Hashtable();

		Node rootNode = document.getFirstChild();
		Node tableNode = this.GetFirstObjectNodeByName(rootNode, TAG_TABLE, "SKIP");
		// Without a CR_PROCESS element the new table stays empty, and getBaseWebType then returns
		// every web type unchanged.
		if(tableNode == null)
			return;

		Node webTypeNode = null;
		Node customNode = this.GetFirstObjectNodeByName(tableNode.getFirstChild(), TAG_CUSTOM_WEB_TYPES, TAG_TABLE);

		if(customNode != null)
			webTypeNode = this.GetFirstObjectNodeByName(customNode.getFirstChild(), TAG_CUSTOM_WEB_TYPE, TAG_CUSTOM_WEB_TYPES);

		// Walks the sibling CUSTOM_WEB_TYPE elements. An entry missing NAME or BASE_WEB_TYPE is
		// skipped without an error, unlike in GetTableData. A repeated NAME keeps the last
		// BASE_WEB_TYPE, because put overwrites.
		while(webTypeNode != null)
		{
			// === read the attributes of the custom web type;
			Node nNode = this.GetFirstAttributeNodeByName(webTypeNode.getFirstChild(), TAG_NAME, TAG_CUSTOM_WEB_TYPE);
			if(nNode != null)
			{
				String customName = this.GetAttributeNodeValue(nNode);
				Node bNode = this.GetFirstAttributeNodeByName(webTypeNode.getFirstChild(), TAG_BASE_WEB_TYPE, TAG_CUSTOM_WEB_TYPE);
				if(bNode != null)
				{
					String baseName = this.GetAttributeNodeValue(bNode);
					webTypeTable.put(customName, baseName);
				}
			}
			webTypeNode = this.GetNextObjectNodeByName(webTypeNode, TAG_CUSTOM_WEB_TYPE);
		}
	}

	/**
	 * Returns the mapped base type, or the input unchanged when it is not a custom type. For
	 * example, with a CUSTOM_WEB_TYPE whose NAME is "MyDate" and BASE_WEB_TYPE is "CCM_DATE",
	 * "MyDate" gives "CCM_DATE", and "CCM_DATE" gives itself. A null argument throws, because
	 * Hashtable rejects null keys in containsKey.
	 */
	public String getBaseWebType(String webType)
	{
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
		// The template name is appended to the directory string as it is, so the value from
		// getCRProcessDir has to end with a separator for the path to point inside the directory.
		String fileName = PTUtility.getCRProcessDir() + "new_cr_process.xml";
		return(PackageInstaller.ReadFile(fileName, false));
	}

	//
	// Get a file title in each element of a combo box
	//
	public static String getProcessFilesAsOptions() throws IOException
	{
		// File.list returns null when the directory is missing or cannot be read. That case
		// becomes an IOException with a localized message instead of an empty option list.
		String[] fileNames = new File(PTUtility.getCRProcessDir()).list();

		if(fileNames == null) {
			String s = PTUtility.getSystemData().getResourceString("processDirNotFound", PTUtility.getCRProcessDir());
			throw new IOException(s);
		}

		// The sort ignores case, so "b.xml" is listed before "C.xml", which a plain String sort
		// would put first.
		Arrays.sort(fileNames, String.CASE_INSENSITIVE_ORDER);

		StringBuilder options = new StringBuilder();
		File file = null;

		for(String name : fileNames)
		{
			file = new File(PTUtility.getCRProcessDir() + name);
				// Subdirectories and the new-process template file are left out, so only saved
				// process files can be chosen.
				if (file.isFile() && !name.equals("new_cr_process.xml"))
					options.append("<OPTION>" + name + "</OPTION>");
			}

		return options.toString();
	}

	/**
	 * Builds OPTION markup that starts with two fixed entries, a default choice and a separator
	 * line, followed by each plain file in the base templates directory in File.list order, which
	 * is not sorted. On an unexpected failure it sets a general error on error and returns an
	 * empty string.
	 */
	public String GetCRBaseTemplates(PTError error)
	{
		try
		{
			StringBuilder options = new StringBuilder(128);
			options.append("<OPTION>Use the Default</OPTION>");
			options.append("<OPTION>---------------</OPTION>");
			int i = 0;
			try
			{
				// A missing directory makes list return null, which throws at the first index
				// below. The middle catch swallows that, so the result is just the two fixed
				// entries, and the "not found" message below is not logged for that case.
				String fileNames[] = new File(PTUtility.getBaseTemplatesDir()).list();
				try
				{
					// The loop has no length bound. It ends when i runs past the end of the array
					// and the index throws, and the catch below handles that.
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

	/**
	 * Loads the named file from the process directory, runs the upgrader on it, and turns its
	 * CR_PROCESS element into script text through GetTableData. Null means failure, with a general
	 * error set on error. Any exception along the way, including a path outside the process
	 * directory, gives the "cannot be Parsed" message.
	 */
	public String GetCRProcessData(String file,PTError error)
	{
		try
		{
			Document pDoc = LoadXMLDocument(getCRProcessFile(file), error);

			// The holder collects warnings from the upgrader. GetTableData later writes its
			// trelation warnings into the script as CR_PROCESS_DATA.trelationWarnings.
			ProcessUpgradeWarnings warningsHolder = new ProcessUpgradeWarnings();
			new ProcessUpgrader(warningsHolder).upgradeProcess(pDoc);
			if(pDoc == null)
			{
				log.info("XML Document is Invalid");
				error.setGeneralError("XML Document is Invalid");
				return(null);
			}

			Node rootNode = pDoc.getFirstChild();
			// The string "SKIP" is passed as the parent name when CR_PROCESS itself is looked up
			// from the document root, as in every other CR_PROCESS lookup in this class.
			Node pTBNodes = this.GetFirstObjectNodeByName(rootNode, TAG_TABLE, "SKIP");
			if(pTBNodes == null)
			{
				log.info(TAG_TABLE + " is Invalid");
				error.setGeneralError(TAG_TABLE + " is Invalid");
				return(null);
			}
			String webPage = this.GetTableData(pTBNodes, file, warningsHolder, error);
			// Both conditions are checked, so a page returned while the error object already
			// reports a fatal error is also rejected.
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
			// getCRProcessFile throws for a name that resolves outside the process directory. That
			// exception reaches the catch below and is reported as "cannot be Loaded".
			Document pDoc = LoadXMLDocument(getCRProcessFile(file), error);
			if(pDoc == null)
			{
				log.info("XML Document is Invalid");
				error.setGeneralError("XML Document is Invalid");
				return(null);
			}
			// Rebuilds the web type table from this document and replaces whatever the previous
			// load left, so getBaseWebType answers for the document just returned.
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
		// Joins dir and file as strings, then compares normalized absolute paths. With dir "/p/"
		// and file "../x.xml", the target normalizes to "/x.xml", which does not start with "/p",
		// so an IOException is thrown. Path.startsWith compares whole name elements, so
		// "/p2/a.xml" is rejected as well. An empty name gives the directory itself, which the
		// equality test rejects.
		String dir = PTUtility.getCRProcessDir();
		File target = new File(dir + file);
		Path basePath = new File(dir).toPath().toAbsolutePath().normalize();
		Path targetPath = target.toPath().toAbsolutePath().normalize();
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
			// The buffer text goes straight to LoadXMLDocument, with no file path involved. The
			// web type table is then rebuilt from it, the same as for a file load.
			Document pDoc = LoadXMLDocument(xmlBuffer, error);
			if(pDoc == null)
			{
				log.info("XML Document is Invalid");
				error.setGeneralError("XML Document is Invalid");
				return(null);
			}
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
	
	/**
	 * Keeps the source attributes whose tagName child reads exactly "true". The test is
	 * case-sensitive, so "TRUE" is dropped. When stateNode is null the whole-document list is
	 * used. Otherwise the node goes to the lifecycle overload of getSourceAttributes, which reads
	 * its LIFE_CYCLE_SOURCE_ATTRS.
	 */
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
			if(clickable.compareTo("true") == 0)
				impl.appendNode(sourceAttr);
		}
		Node[] attrs = nodeListToArray(impl);
		// Arrays.sort with this comparator reads CompareType while sorting. With ATTR_COMPARE the
		// filtered attributes come back in ALIAS order, for example alias "Assignee" before
		// "Status".
		Arrays.sort(attrs, this);
		return attrs;
	}
	/**
	 * The getters below come in pairs for each flag (trigger, query, report and user preference):
	 * one form for the whole document and one restricted to a lifecycle's source attribute list.
	 */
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

	/**
	 * Returns every ATTRIBUTE under CR_PROCESS/SOURCE_ATTRIBUTES in document order. Returns null,
	 * with a log line, when either container is missing.
	 */
	public Node[] getSourceAttributes(Document document)
	{
		Node rootNode = document.getFirstChild();
		Node tableNode = this.GetFirstObjectNodeByName(rootNode, TAG_TABLE, "SKIP");
		if(tableNode == null)
		{
			log.info(TAG_TABLE + " is Invalid");
			return null;
		}
		
		Node attrCntNode = this.GetFirstObjectNodeByName(tableNode.getFirstChild(), TAG_SOURCE_ATTRIBUTES, TAG_TABLE);
		if(attrCntNode == null)
		{
			log.info(TAG_TABLE + ":" + TAG_SOURCE_ATTRIBUTES + " is Invalid");
			return null;
		}	
		return nodeListToArray(this.getChildElementsByTagName(attrCntNode, TAG_ATTRIBUTE));
	}

	
	/**
	 *	Logger instance.
	 */	



  public Node[] getSourceAttributes(Document doc, Node lcNode) {
    // Resolves the lifecycle's LIFE_CYCLE_SOURCE_ATTRS names against the whole-document attribute
    // list. Every sign of a bad or empty lifecycle list falls back to the full document list
    // instead of failing. That covers a missing or empty container, an ATTRIBUTE without children,
    // an ATTRIBUTE without NAME, and a list where no name resolves.
    try {
      Node lcSources = GetFirstObjectNodeByName(lcNode.getFirstChild(), "LIFE_CYCLE_SOURCE_ATTRS", "LIFE_CYCLE");
      if (lcSources == null || (!lcSources.hasChildNodes())) {
          return getSourceAttributes(doc);
      }
      Node attrNode = GetFirstObjectNodeByName(lcSources.getFirstChild(), "ATTRIBUTE", "LIFE_CYCLE_SOURCE_ATTRS");
      // The cached name table is built before the loop, and names not found in it are dropped
      // without a log line. For example, lifecycle names "a", "zz", "b" with source attributes "a"
      // and "b" give the nodes for "a" and then "b", in lifecycle order.
      initSourceAttributeTable(doc);
      NodeListImpl ret = new NodeListImpl();
      while (attrNode != null) {
        if (!attrNode.hasChildNodes()) {
          log.info("Failed to parse Lifecycle attributes");
          return getSourceAttributes(doc);
        }

        Node valueNode = GetFirstAttributeNodeByName(attrNode.getFirstChild(), "NAME", "ATTRIBUTE");
        if (valueNode == null) {
          log.info("Failed to parse Lifecycle attributes");
          return getSourceAttributes(doc);
        }
        String value = GetAttributeNodeValue(valueNode);
        if (sourceAttrTable.containsKey(value)) {
          ret.appendNode(sourceAttrTable.get(value));
        }
        attrNode = GetNextObjectNodeByName(attrNode, "ATTRIBUTE");
      }
      // When none of the names resolves, the fallback applies as well, so a lifecycle whose list
      // names only unknown attributes gets the full document list.
      if (ret.getLength() == 0) {
        return getSourceAttributes(doc);
      }
      return nodeListToArray(ret);
    } catch (Exception e) {
      log.info("Source Attribute List cannot be Parsed");
      return null;
    }
  }

  /**
   * Synchronized, so two threads making the first call at the same time build the table only once.
   * The null check means the table is built from whichever document arrives first.
   */
  private synchronized void initSourceAttributeTable(Document doc) {
    if (sourceAttrTable == null) {
      Node[] attrs = getSourceAttributes(doc);
      sourceAttrTable = new HashMap<String, Node>(attrs.length);
      for (Node attr : attrs) {
        String name = getNodeAttribute(attr, "NAME", "ATTRIBUTE");
        sourceAttrTable.put(name, attr);
      }
    }
  }

  /**
   * Looks the name up in the cached table and returns the SOURCE_ATTRIBUTES node with that NAME,
   * or null when no attribute has it. The first call on an instance fixes which document the table
   * comes from.
   */
  public Node getSourceAttribute(Document doc, String attrName) {
    initSourceAttributeTable(doc);
    Node ret = null;
    try {
      ret = sourceAttrTable.get(attrName);
    } catch (NullPointerException e) {
      log.info("Source Attribute List cannot be Parsed");
    }
    return ret;
  }

	/**
	 * Gets the Array of Roles under all CR_Process
	 * @param doc Document
	 * @return Array of Role
	 */

	public Node[] getSourceRoles(Document doc) {

		// Returns null when the document has no CR_PROCESS element. Returns an empty array when
		// CR_PROCESS is empty, has no WEB_ROLES, or parsing throws. Otherwise returns every ROLE
		// under WEB_ROLES. The merged attribute getters size their arrays from this result, and
		// getUniqueAttributes prefers earlier roles in this order.
		Node crProNode =GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS", "SKIP");

		if (crProNode == null) {
			log.info("CR_PROCESS is Invalid");
			return null;
		}
		try
		{
			if(!crProNode.hasChildNodes())
				return new Node[0];
			Node rolesNode = GetFirstObjectNodeByName(crProNode.getFirstChild(), "WEB_ROLES", "CR_PROCESS");
			if(rolesNode==null)

				return new Node[0];
			return nodeListToArray(getChildElementsByTagName(rolesNode, "ROLE"));
		}
		catch(Exception e)
		{
			log.info("Role List cannot be Parsed");
		}
		return new Node[0];
	}

	/**
	 * Gets the Array of CMRoles under Life_Cycle Node
	 * @param lifeCycle Life_Cycle Node
	 * @return Array of CMRole
	 */

	public Node[] getCMRoles(Node lifeCycle) {
		// Collects the CMROLE elements that getChildElementsByTagName finds under the given node.
		return nodeListToArray(getChildElementsByTagName(lifeCycle, "CMROLE"));
	}

	/**
	 * Gets the LifeCycle by Its Name
	 * @param doc Document
	 * @param lifeCycleName Name to be searched in LifeCycle Node
	 * @return LifeCycle Node that matches the given Name
	 */

	public Node getLifeCycle(Document doc, String lifeCycleName) {
			// Linear scan that returns the first LIFE_CYCLE whose NAME equals the given name
			// exactly, or null when none matches.
			Node[] lifeCycles = getLifeCycles(doc);
			Node lifecycle = null;
			for (int i = 0, l = lifeCycles.length; i<l; i++)
				if (getNodeAttribute(lifeCycles[i], "NAME" , "LIFE_CYCLE").equals(lifeCycleName)) {
					lifecycle = lifeCycles[i];
					break;
				}
			return lifecycle;
	}


	/**
	 * Gets the State by Its Name
	 * @param doc Document
	 * @param stateName State Name, to be searched under the matching LifeCycle
	 * @param lifeCycleName Name of the LifeCycle whose states are searched
	 * @return State Node that matches the given Name
	 */

	public Node getState(Document doc, String stateName, String lifeCycleName) {
  		// Searches only the states of lifecycles with a matching NAME. If several lifecycles share
  		// the name, each is tried in order and the first state with a matching NAME is returned.
  		// Null when nothing matches.
  		Node[] lifeCycles = getLifeCycles(doc);
			Node[] states;

			for (int i = 0, l = lifeCycles.length; i < l; i++) {
				if(getNodeAttribute(lifeCycles[i],"NAME", "LIFE_CYCLE").equals(lifeCycleName))
				{
					states = getStates(lifeCycles[i]);


					for(int j=0, lenj = states.length; j < lenj; ++j)
						if(getNodeAttribute(states[j], "NAME", "STATE").equals(stateName))
							return states[j];

				}
			}
			return null;
	}


	/**
	 * Gets the Transition by Its Name
	 * @param doc Document
	 * @param transName Transition Name
	 * @param lifeCycleName Life Cycle Name
	 * @return Transition Node that matches the given Name
	 */

	public Node getTransition(Document doc, String transName, String lifeCycleName) {
		// Same search as getState, over the TRANSITION elements of the matching lifecycles. The
		// first transition with the given NAME wins.
		Node[] lifeCycles = getLifeCycles(doc);
			Node[] transitions;

			for (int i = 0, l = lifeCycles.length; i < l; i++) {
				if(getNodeAttribute(lifeCycles[i],"NAME", "LIFE_CYCLE").equals(lifeCycleName))
				{
					transitions = getTransitions(lifeCycles[i]);

					for(int j=0, lenj = transitions.length; j < lenj; ++j)
						if(getNodeAttribute(transitions[j], "NAME", "TRANSITION").equals(transName))
							return transitions[j];
				}
			}
			return null;
	}


	/**
	 * Gets the Array of lifeCycles under the CrProcess Node
	 * @param doc Document
	 * @return Array of lifeCycles under the CrProcess Node
	 */
	public Node[] getLifeCycles(Document doc) {

		// Returns null, not an empty array, when CR_PROCESS is missing, so callers that loop over
		// the result have to check for null first.
		Node crProNode = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS", "SKIP");

		if (crProNode == null) {
			log.info("CR_PROCESS is Invalid");
			return null;
		}

		return nodeListToArray(getChildElementsByTagName(crProNode, "LIFE_CYCLE"));
	}

	/**
	 * Gets the Array of Transitions under the LifeCycle Node
	 * @param lifeCycle LifeCycle
	 * @return Array of Transition Node
	 */
	public Node[] getTransitions(Node lifeCycle) {
		return nodeListToArray(getChildElementsByTagName(lifeCycle, "TRANSITION"));
	}

	/**
	 * Gets the Array of States
	 * @param lifeCycle = LifeCycle
	 * @return Array of State Node
	 */

	public Node[] getStates(Node lifeCycle) {
		return nodeListToArray(getChildElementsByTagName(lifeCycle, "STATE"));
	}

    /**
	 * Gets all the Array of States regardless which lifeCycle they belong to.
	 * The states of every lifeCycle are concatenated in lifeCycle order.
	 * @param doc Document
	 * @return Array of State Node
	 */
  public Node[] getAllStates(Document doc)
  {
     // Two passes. The first collects each lifecycle's states and adds up their count. The second
     // copies them into one array of exactly that size. For example, lifecycles with 3 and 2
     // states give an array of 5, with the second lifecycle's states at indexes 3 and 4.
     Node[] lifeCycles = getLifeCycles(doc);
     ArrayList allStates = new ArrayList();

     int stateNum = 0;
     for (Node lifeCycle : lifeCycles) {
       Node[] states = this.getStates(lifeCycle);
       stateNum += states.length;
       allStates.add(states);
     }
     Node[] concatenatedStates = new Node[stateNum];
     int runningIdx = 0;
     for (Object state2 : allStates) {
       Node[] nodes = (Node[]) state2;
       System.arraycopy(nodes, 0, concatenatedStates, runningIdx, nodes.length);
       runningIdx += nodes.length;
     }
     return concatenatedStates;
   }

	/**
	 *	Gets transition DOM Node and returns all the Required attributes under it
	 *	@param transition the transition node
	 *	@return Required Attribute List
	 */
	public Node[] getTransitionReqAttributes(Node transition, String role) {

  	// The sentinel switches to the merged form only while getDocument() is non-null. With no
  	// document, the code continues and looks for an element named after the sentinel plus
  	// "_REQ_FIELD", which gives an empty array unless such an element exists.
  	if(getDocument()!=null && role!=null && (role.equals("_$___CONSIDER_ALL_ROLES___$_")))
  	{     //consider all roles
        return getTransitionReqAttributes(transition);
  	}
    // Role lists are separate sibling elements named role + "_REQ_FIELD". Role "Dev" reads
    // Dev_REQ_FIELD, and a null role reads the plain REQ_FIELD. Only the first element with that
    // name is used.
    String fieldName = role==null ? "REQ_FIELD" : role+"_"+"REQ_FIELD";

		Node reqNode = GetFirstObjectNodeByName(transition.getFirstChild(), fieldName, "TRANSITION");

		// A missing list gives an empty array rather than null, so callers tell "no list" from
		// "empty list" only by looking for the element itself.
		if(reqNode==null)
				return new Node[0];
		return nodeListToArray(getChildElementsByTagName(reqNode, "ATTRIBUTE"));
	}

	/**
	 * Builds one list per web role from getSourceRoles, plus the unprefixed list in the last slot,
	 * then merges them with getUniqueAttributes. The array has roles + 1 slots, the shape
	 * getUniqueAttributes indexes. The roles are read from getDocument().
	 */
	public Node[] getTransitionReqAttributes(Node transition) {
    try {
      Node[] rows = getSourceRoles(getDocument());
      int numRoles = rows.length;
      Node[][] nodes = new Node[numRoles + 1][];
      int i;
      for (i=0; i<numRoles; i++) {
        nodes[i] = getTransitionReqAttributes(transition, getNodeAttribute(rows[i], "NAME", "ROLE"));
      }
      // the fields specified without a role
      nodes[i] = getTransitionReqAttributes(transition, null);
      return getUniqueAttributes(nodes);
    } catch (Exception e) {
       // Any exception is logged and gives null. That includes getSourceRoles returning null
       // because getDocument() has no CR_PROCESS.
       log.info("Attribute List cannot be Parsed");
    }
    return null;
	}

	/**
	 *	Gets transition DOM Node and returns all the Optional attributes under it
	 *	@param transition the transition node
	 *	@return Optional Attribute List
	 */
	public Node[] getTransitionOptAttributes(Node transition, String role) {

  	// Same lookup as the required form, using OPT_FIELD. Role "QA" reads QA_OPT_FIELD under the
  	// transition, and a null role reads OPT_FIELD.
  	if(getDocument()!=null && role!=null && (role.equals("_$___CONSIDER_ALL_ROLES___$_")))
  	{     //consider all roles
        return getTransitionOptAttributes(transition);
  	}
   	String fieldName = role==null ? "OPT_FIELD" : role + "_" + "OPT_FIELD";
		Node optNode = GetFirstObjectNodeByName(transition.getFirstChild(), fieldName, "TRANSITION");
		if(optNode==null)
				return new Node[0];
		return nodeListToArray(getChildElementsByTagName(optNode, "ATTRIBUTE"));
	}

	/**
	 * Merged optional list, built like the required one: the per-role lists in role order, then
	 * the unprefixed list, merged in source attribute order.
	 */
	public Node[] getTransitionOptAttributes(Node transition) {
    try {
      Node[] rows = getSourceRoles(getDocument());
      int numRoles = rows.length;
      Node[][] nodes = new Node[numRoles + 1][];
      int i;
      for (i=0; i<numRoles; i++) {
        nodes[i] = getTransitionOptAttributes(transition, getNodeAttribute(rows[i], "NAME", "ROLE"));
      }
      // the fields specified without a role
      nodes[i] = getTransitionOptAttributes(transition, null);
      return getUniqueAttributes(nodes);
  	} catch (Exception e) {
      log.info("Attribute List cannot be Parsed");
    }
    return null;
	}

	/**
	 *	Gets transition DOM Node and returns all the Read Only attributes under it
	 *	@param transition the transition node
	 *	@return Read Only Attribute List
	 */
	public Node[] getTransitionROAttributes(Node transition, String role) {

  	// Read-only counterpart. Role "Dev" reads Dev_READ_ONLY_FIELD, and null reads READ_ONLY_FIELD.
  	if(getDocument()!=null && role!=null && (role.equals("_$___CONSIDER_ALL_ROLES___$_")))
  	{     //consider all roles
        return getTransitionROAttributes(transition);
  	}
    String fieldName = role==null ? "READ_ONLY_FIELD" : role+ "_" + "READ_ONLY_FIELD";

		Node roNode = GetFirstObjectNodeByName(transition.getFirstChild(), fieldName, "TRANSITION");
		if(roNode==null)
				return new Node[0];
		return nodeListToArray(getChildElementsByTagName(roNode, "ATTRIBUTE"));
	}

	/**
	 * Merged read-only list across all web roles and the unprefixed list. Null when any step
	 * throws.
	 */
	public Node[] getTransitionROAttributes(Node transition) {
    try {
      Node[] rows = getSourceRoles(getDocument());
      int numRoles = rows.length;
      Node[][] nodes = new Node[numRoles + 1][];
      int i;
      for (i=0; i<numRoles; i++) {
        nodes[i] = getTransitionROAttributes(transition, getNodeAttribute(rows[i], "NAME", "ROLE"));
      }
      // the fields specified without a role
      nodes[i] = getTransitionROAttributes(transition, null);
      return getUniqueAttributes(nodes);
    } catch (Exception e) {
      log.info("Attribute List cannot be Parsed");
    }
    return null;
	}

	/**
	 *	Gets state DOM Node and returns all the Required attributes under it
	 *	@param state the state node
	 *	@return Required Attribute List
	 */
	public Node[] getStateReqAttributes(Node state, String role) {

  	// Calls equals on the literal, so a null role skips this branch in the same way as the
  	// explicit null checks in the sibling getters.
  	if(getDocument()!=null && ("_$___CONSIDER_ALL_ROLES___$_".equals(role)))
  	{     //consider all roles
        return getStateReqAttributes(state);
  	}
    // Role "Dev" reads Dev_REQ_FIELD under the STATE, and a null role reads REQ_FIELD.
    String fieldName = role==null ? "REQ_FIELD" : role+ "_" + "REQ_FIELD";
		Node reqNode = GetFirstObjectNodeByName(state.getFirstChild(), fieldName, "STATE");
		if(reqNode==null)
				return new Node[0];
		return nodeListToArray(getChildElementsByTagName(reqNode, "ATTRIBUTE"));
	}

  /**
   * These three wrappers only choose the constraint. isCreate selects the state-lifecycle-process
   * fallback chain, and otherwise the transition's own lists for the role are read.
   */
  public Node[] GetReqAttributes(Document crDoc, Node lc, Node trans, boolean isCreate, String role) {
    return getAttributesIntelligently(crDoc, lc, trans, isCreate, role, AttributeFormat.Constraint.REQUIRED);
  }

  public Node[] GetROAttributes(Document crDoc, Node lc, Node trans, boolean isCreate, String role) {
    return getAttributesIntelligently(crDoc, lc, trans, isCreate, role, AttributeFormat.Constraint.READ_ONLY);
  }


  public Node[] GetOptAttributes(Document crDoc, Node lc, Node trans, boolean isCreate, String role) {
    return getAttributesIntelligently(crDoc, lc, trans, isCreate, role, AttributeFormat.Constraint.OPTIONAL);
  }

  /**
   * True when every array given is null or has length zero. Called with no arguments it is also
   * true.
   */
  private static boolean allAreEmpty(Node[]... nodesets) {
    for (Node[] nodeset : nodesets) {
      if (nodeset != null && nodeset.length > 0) {
        return false;
      }
    }
    return true;
  }

  // Fallback logic when isCreate is set:
  // 1.  If the required, optional and read-only fields are all empty for the specified role, try the blank role
  // 2.  If they are all empty for the blank role, try the fields that are specified at the lifecycle node
  // 3.  If they are all empty for the lifecycle node, try the fields that are specified at the cr_process node
  // From the first level that is not all empty, the fields of the requested constraint are returned.
  // Otherwise the fields of the transition are returned for the requested constraint.
  private Node[] getAttributesIntelligently(Document crDoc, Node lc, Node trans, boolean isCreate, String role, AttributeFormat.Constraint constraint) {
    // With isCreate, the trans node is read as a STATE through the state getters. For example,
    // role "Dev" with no Dev_ lists on the state but a plain REQ_FIELD there stops at the first
    // fallback. The plain state lists are then returned even if the lifecycle has Dev lists.
    Node[] reqFields = null;
    if (isCreate) {
      Node[] reqAttrs = getStateReqAttributes(trans, role);
      Node[] optAttrs = getStateOptAttributes(trans, role);
      Node[] roAttrs = getStateROAttributes(trans, role);

      // Each level tests the three lists together. A level that defines only optional fields still
      // wins, so a request for required fields returns empty there instead of moving on to the
      // next level.
      if (allAreEmpty(reqAttrs, optAttrs, roAttrs) && (role != null)) {
        reqAttrs = getStateReqAttributes(trans, null);
        optAttrs = getStateOptAttributes(trans, null);
        roAttrs = getStateROAttributes(trans, null);
      }
      if (allAreEmpty(reqAttrs, optAttrs, roAttrs)) {
        // At the lifecycle level the role lists are read first. If those are all empty and a role
        // was given, the unprefixed LIFE_CYCLE_*_FIELD lists are read.
        reqAttrs = getLifecycleReqAttributes(lc, role);
        optAttrs = getLifecycleOptAttributes(lc, role);
        roAttrs = getLifecycleROAttributes(lc, role);
        if (allAreEmpty(reqAttrs, optAttrs, roAttrs) && (role != null)) {
          reqAttrs = getLifecycleReqAttributes(lc, null);
          optAttrs = getLifecycleOptAttributes(lc, null);
          roAttrs = getLifecycleROAttributes(lc, null);
        }
      }
      if (allAreEmpty(reqAttrs, optAttrs, roAttrs)) {
        // The process level reads the CR_PROCESS_*_FIELD lists from crDoc. The merged form
        // triggered by the sentinel still takes its roles from getDocument().
        reqAttrs = getCRProcessReqAttributes(crDoc, role);
        optAttrs = getCRProcessOptAttributes(crDoc, role);
        roAttrs = getCRProcessROAttributes(crDoc, role);
        if (allAreEmpty(reqAttrs, optAttrs, roAttrs) && (role != null)) {
          reqAttrs = getCRProcessReqAttributes(crDoc, null);
          optAttrs = getCRProcessOptAttributes(crDoc, null);
          roAttrs = getCRProcessROAttributes(crDoc, null);
        }
      }
      
      switch (constraint) {
        case REQUIRED: reqFields = reqAttrs; break;
        case OPTIONAL: reqFields = optAttrs; break;
        case READ_ONLY: reqFields = roAttrs; break;
        // Reached only for a Constraint value other than the three the wrappers pass.
        default: throw new RuntimeException("Invalid constraint: " + constraint);
      }
      // A null from a merged getter that caught an exception becomes an empty array, so this
      // method returns a non-null array on both branches.
      if (reqFields == null || reqFields.length == 0) {
        reqFields = new Node[0];
      }
    } else {
      
      switch (constraint) {
        // Without isCreate there is no fallback: only the transition's own role list, or its
        // unprefixed list for a null role, is read.
        case REQUIRED: reqFields = getTransitionReqAttributes(trans, role); break;
        case OPTIONAL: reqFields = getTransitionOptAttributes(trans, role); break;
        case READ_ONLY: reqFields = getTransitionROAttributes(trans, role); break;
        default: throw new RuntimeException("Invalid constraint: " + constraint);
      }
      if (reqFields == null || reqFields.length == 0) {
        reqFields = new Node[0];
      }
    }
    return reqFields;
  }

  /**
   * Merged state required list: each web role's list from the state, then the unprefixed REQ_FIELD
   * in the last slot, merged by getUniqueAttributes.
   */
  public Node[] getStateReqAttributes(Node state) {
    try {
      Node[] rows = getSourceRoles(getDocument());
      int numRoles = rows.length;
      Node[][] nodes = new Node[numRoles + 1][];
      int i;
      for (i=0; i<numRoles; i++) {
        nodes[i] = getStateReqAttributes(state, getNodeAttribute(rows[i], "NAME", "ROLE"));
      }
      // the fields specified without a role
      nodes[i] = getStateReqAttributes(state, null);
      return getUniqueAttributes(nodes);
    }
  	catch(Exception e)
  	{
   		log.info("Attribute List cannot be Parsed");
  	}
  	return null;
	}

	/**
	 *	Gets state DOM Node and returns all the Optional attributes under it
	 *	@param state the state node
	 *	@return Optional Attribute List
	 */
	public Node[] getStateOptAttributes(Node state, String role) {

  	// State optional list. Role "QA" reads QA_OPT_FIELD under the STATE, and a null role reads
  	// OPT_FIELD.
  	if(getDocument()!=null && role!=null && (role.equals("_$___CONSIDER_ALL_ROLES___$_")))
  	{     //consider all roles
        return getStateOptAttributes(state);
  	}
  	String fieldName = role==null ? "OPT_FIELD" : role+ "_" + "OPT_FIELD";
		Node optNode = GetFirstObjectNodeByName(state.getFirstChild(), fieldName, "STATE");
		if(optNode==null)
				return new Node[0];
		return nodeListToArray(getChildElementsByTagName(optNode, "ATTRIBUTE"));
	}

	/**
	 * Merged state optional list across every web role and the unprefixed list.
	 */
	public Node[] getStateOptAttributes(Node state) {
    try {
      Node[] rows = getSourceRoles(getDocument());
      int numRoles = rows.length;
      Node[][] nodes = new Node[numRoles + 1][];
      int i;
      for (i=0; i<numRoles; i++) {
        nodes[i] = getStateOptAttributes(state, getNodeAttribute(rows[i], "NAME", "ROLE"));
      }
      // the fields specified without a role
      nodes[i] = getStateOptAttributes(state, null);
      return getUniqueAttributes(nodes);
    }
  	catch(Exception e)
  	{
   		log.info("Attribute List cannot be Parsed");
  	}
  	return null;
	}


	/**
	 *	Gets state DOM Node and returns all the Read Only attributes under it
	 *	@param state the state node
	 *	@param role
	 *	@return Read Only Attribute List
	 */
	public Node[] getStateROAttributes(Node state, String role) {

  	// State read-only list. Role "Dev" reads Dev_READ_ONLY_FIELD, and a null role reads
  	// READ_ONLY_FIELD.
  	if(getDocument()!=null && role!=null && (role.equals("_$___CONSIDER_ALL_ROLES___$_")))
  	{     //consider all roles
        return getStateROAttributes(state);
  	}
    String fieldName = role==null ? "READ_ONLY_FIELD" : role+ "_" + "READ_ONLY_FIELD";

		Node roNode = GetFirstObjectNodeByName(state.getFirstChild(), fieldName, "STATE");

		if(roNode==null)
				return new Node[0];
		return nodeListToArray(getChildElementsByTagName(roNode, "ATTRIBUTE"));
	}

	/**
	 * Merged state read-only list. Null if reading the roles or any list throws.
	 */
	public Node[] getStateROAttributes(Node state) {
  	try {
      Node[] rows = getSourceRoles(getDocument());
      int numRoles = rows.length;
      Node[][] nodes = new Node[numRoles + 1][];
      int i;
      for (i=0; i<numRoles; i++) {
        nodes[i] = getStateROAttributes(state, getNodeAttribute(rows[i], "NAME", "ROLE"));
      }
      // the fields specified without a role
      nodes[i] = getStateROAttributes(state, null);
      return getUniqueAttributes(nodes);
   } catch (Exception e) {
      log.info("Attribute List cannot be Parsed");
    }
    return null;
	}

	/**
	 *	Gets life cycle DOM Node and returns all the Required attributes under it
	 *	@param lifecycle the life cycle node
	 *	@return Required Attribute List
	 */
	public Node[] getLifecycleReqAttributes(Node lifecycle, String role) {

  	// Lifecycle lists carry a LIFE_CYCLE_ prefix in their element names. Role "Dev" reads
  	// Dev_LIFE_CYCLE_REQ_FIELD, and a null role reads LIFE_CYCLE_REQ_FIELD.
  	if(getDocument()!=null && role!=null && (role.equals("_$___CONSIDER_ALL_ROLES___$_")))
  	{     //consider all roles
        return getLifecycleReqAttributes(lifecycle);
  	}
  	String fieldName = role==null ? "LIFE_CYCLE_REQ_FIELD" : role+ "_" + "LIFE_CYCLE_REQ_FIELD";
		Node reqNode = GetFirstObjectNodeByName(lifecycle.getFirstChild(), fieldName, "LIFE_CYCLE");
		if(reqNode==null)
				return new Node[0];
		return nodeListToArray(getChildElementsByTagName(reqNode, "ATTRIBUTE"));
	}

	/**
	 * Merged lifecycle required list across all web roles, with the unprefixed list last.
	 */
	public Node[] getLifecycleReqAttributes(Node lifecycle) {
    try {
      Node[] rows = getSourceRoles(getDocument());
      int numRoles = rows.length;
      Node[][] nodes = new Node[numRoles + 1][];
      int i;
      for (i = 0; i<numRoles; i++) {
        nodes[i] = getLifecycleReqAttributes(lifecycle, getNodeAttribute(rows[i], "NAME", "ROLE"));
      }

      // the fields specified without a role
      nodes[i] = getLifecycleReqAttributes(lifecycle, null);
      return getUniqueAttributes(nodes);
  	} catch (Exception e) {
      log.info("Attribute List cannot be Parsed");
  	}
    return null;
	}

  /**
	 *	Gets life cycle DOM Node and returns all the Optional attributes under it
	 *	@param lifecycle the life cycle node
	 *	@return Optional Attribute List
	 */
	public Node[] getLifecycleOptAttributes(Node lifecycle, String role) {

  	// Role "QA" reads QA_LIFE_CYCLE_OPT_FIELD under the LIFE_CYCLE, and null reads
  	// LIFE_CYCLE_OPT_FIELD.
  	if(getDocument()!=null && role!=null && (role.equals("_$___CONSIDER_ALL_ROLES___$_")))
  	{     //consider all roles
        return getLifecycleOptAttributes(lifecycle);
  	}
  	String fieldName = role==null ? "LIFE_CYCLE_OPT_FIELD" : role+ "_" + "LIFE_CYCLE_OPT_FIELD";
		Node optNode = GetFirstObjectNodeByName(lifecycle.getFirstChild(), fieldName, "LIFE_CYCLE");
		if(optNode==null)
				return new Node[0];
		return nodeListToArray(getChildElementsByTagName(optNode, "ATTRIBUTE"));
	}

	/**
	 * Merged lifecycle optional list. Null when an exception is caught.
	 */
	public Node[] getLifecycleOptAttributes(Node lifecycle) {
    try {
      Node[] rows = getSourceRoles(getDocument());
      int numRoles = rows.length;
      Node[][] nodes = new Node[numRoles + 1][];
      int i;
      for (i = 0; i<numRoles; i++) {
        nodes[i] = getLifecycleOptAttributes(lifecycle, getNodeAttribute(rows[i], "NAME", "ROLE"));
      }

      // the fields specified without a role
      nodes[i] = getLifecycleOptAttributes(lifecycle, null);
      return getUniqueAttributes(nodes);
    } catch (Exception e) {
      log.info("Attribute List cannot be Parsed");
    }
    return null;
	}

  /**
	 *	Gets life cycle DOM Node and returns all the Read Only attributes under it
	 *	@param lifecycle the life cycle node
	 *	@return Read Only Attribute List
	 */
	public Node[] getLifecycleROAttributes(Node lifecycle, String role) {

  	// Role "Dev" reads Dev_LIFE_CYCLE_READ_ONLY_FIELD, and null reads LIFE_CYCLE_READ_ONLY_FIELD.
  	if(getDocument()!=null && role!=null && (role.equals("_$___CONSIDER_ALL_ROLES___$_")))
  	{     //consider all roles
        return getLifecycleROAttributes(lifecycle);
  	}
  	String fieldName = role==null ? "LIFE_CYCLE_READ_ONLY_FIELD" : role+ "_" + "LIFE_CYCLE_READ_ONLY_FIELD";

		Node roNode = GetFirstObjectNodeByName(lifecycle.getFirstChild(), fieldName, "LIFE_CYCLE");

		if(roNode==null)
				return new Node[0];
		return nodeListToArray(getChildElementsByTagName(roNode, "ATTRIBUTE"));
	}

	/**
	 * Merged lifecycle read-only list across roles and the unprefixed list.
	 */
	public Node[] getLifecycleROAttributes(Node lifecycle) {
    try {
      Node[] rows = getSourceRoles(getDocument());
      int numRoles = rows.length;
      Node[][] nodes = new Node[numRoles + 1][];
      int i;
      for (i = 0; i<numRoles; i++) {
        nodes[i] = getLifecycleROAttributes(lifecycle, getNodeAttribute(rows[i], "NAME", "ROLE"));
      }

      // the fields specified without a role
      nodes[i] = getLifecycleROAttributes(lifecycle, null);
      return getUniqueAttributes(nodes);
    } catch (Exception e) {
      log.info("Attribute List cannot be Parsed");
    }
    return null;
	}


	/**
	 * This function Returns the array of Nodes of Required Attributes for
	 * specified role from the CR Process File.
	 */
	public Node[] getCRProcessReqAttributes(Document doc, String roleName) {
		// The sentinel test checks getDocument(), while the element lookup below uses the doc
		// argument, so the merged form combines doc's lists using getDocument()'s roles.
		if (getDocument() != null && roleName != null
				&& roleName.equals("_$___CONSIDER_ALL_ROLES___$_")) {
			return getCRProcessReqAttributes(doc);
		}
		String fieldName;
		if (roleName == null) {
			// Process-level lists carry a CR_PROCESS_ prefix. Role "Dev" reads
			// Dev_CR_PROCESS_REQ_FIELD, and null reads CR_PROCESS_REQ_FIELD.
			fieldName = "CR_PROCESS_REQ_FIELD";
		} else {
			fieldName = roleName + "_" + "CR_PROCESS_REQ_FIELD";
		}

		// Get the required Field's object
		Node object = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS",
				"SKIP");
		object = GetFirstObjectNodeByName(object.getFirstChild(), fieldName,
				"CR_PROCESS");

		if (object == null) {
			return new Node[0];
		} else {
			return nodeListToArray(getChildElementsByTagName(object, "ATTRIBUTE"));
		}
	}

	/**
	 * This function Returns the array of Nodes of Required Attributes that
	 * should be visible regardless of "visible to" role, from the CR Process
	 * File.
	 */
	public Node[] getCRProcessReqAttributes(Document doc) {

		// The per-role lists are stored in getSourceRoles order, with the unprefixed list at index
		// rolesLength, the last slot getUniqueAttributes reads.
		try {
			Node[] rolesNodes = getSourceRoles(getDocument());
			int rolesLength = rolesNodes.length;
			Node[][] array = new Node[rolesLength + 1][];
			for (int x = 0; x < rolesLength; ++x) {
				array[x] = getCRProcessReqAttributes(doc, getNodeAttribute(
						rolesNodes[x], "NAME", "ROLE"));
			}
			array[rolesLength] = getCRProcessReqAttributes(doc, null);
			return getUniqueAttributes(array);
		} catch (Exception e) {
			log.info("Attribute List cannot be Parsed");
		}
		return null;
	}

	/**
	 * This function Returns the array of Nodes of Optional Attributes for
	 * specified role from the CR Process File.
	 */
	public Node[] getCRProcessOptAttributes(Document doc, String roleName) {
		if (getDocument() != null && roleName != null
				&& roleName.equals("_$___CONSIDER_ALL_ROLES___$_")) {
			return getCRProcessOptAttributes(doc);
		}
		String fieldName;
		if (roleName == null) {
			fieldName = "CR_PROCESS_OPT_FIELD";
		} else {
			// Role "QA" reads QA_CR_PROCESS_OPT_FIELD under CR_PROCESS.
			fieldName = roleName + "_" + "CR_PROCESS_OPT_FIELD";
		}

		// Get the optional Field's object
		Node object = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS",
				"SKIP");
		object = GetFirstObjectNodeByName(object.getFirstChild(), fieldName,
				"CR_PROCESS");

		if (object == null) {
			return new Node[0];
		} else {
			return nodeListToArray(getChildElementsByTagName(object, "ATTRIBUTE"));
		}
	}

	/**
	 * This function Returns the array of Nodes of Optional Attributes that
	 * should be visible regardless of "visible to" role, from the CR Process
	 * File.
	 */
	public Node[] getCRProcessOptAttributes(Document doc) {

		try {
			// Merged process optional list, in the same shape as the required one.
			Node[] rolesNodes = getSourceRoles(getDocument());
			int rolesLength = rolesNodes.length;
			Node[][] array = new Node[rolesLength + 1][];
			for (int x = 0; x < rolesLength; ++x) {
				array[x] = getCRProcessOptAttributes(doc, getNodeAttribute(
						rolesNodes[x], "NAME", "ROLE"));
			}
			array[rolesLength] = getCRProcessOptAttributes(doc, null);
			return getUniqueAttributes(array);
		} catch (Exception e) {
			log.info("Attribute List cannot be Parsed");
		}
		return null;
	}

	/**
	 * This function Returns the array of Nodes of Read Only Attributes for
	 * specified role from the CR Process File.
	 */
	public Node[] getCRProcessROAttributes(Document doc, String roleName) {
		if (getDocument() != null && roleName != null
				&& roleName.equals("_$___CONSIDER_ALL_ROLES___$_")) {
			return getCRProcessROAttributes(doc);
		}
		String fieldName;
		if (roleName == null) {
			fieldName = "CR_PROCESS_READ_ONLY_FIELD";
		} else {
			// Role "Dev" reads Dev_CR_PROCESS_READ_ONLY_FIELD under CR_PROCESS.
			fieldName = roleName + "_" + "CR_PROCESS_READ_ONLY_FIELD";
		}

		// Get the read only Field's object
		Node object = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS",
				"SKIP");
		object = GetFirstObjectNodeByName(object.getFirstChild(), fieldName,
				"CR_PROCESS");

		if (object == null) {
			return new Node[0];
		} else {
			return nodeListToArray(getChildElementsByTagName(object, "ATTRIBUTE"));
		}
	}

	/**
	 * This function Returns the array of Nodes of Read Only Attributes that
	 * should be visible regardless of "visible to" role, from the CR Process
	 * File.
	 */
	public Node[] getCRProcessROAttributes(Document doc) {

		try {
			// Merged process read-only list. Null when an exception is caught.
			Node[] rolesNodes = getSourceRoles(getDocument());
			int rolesLength = rolesNodes.length;
			Node[][] array = new Node[rolesLength + 1][];
			for (int x = 0; x < rolesLength; ++x) {
				array[x] = getCRProcessROAttributes(doc, getNodeAttribute(
						rolesNodes[x], "NAME", "ROLE"));
			}
			array[rolesLength] = getCRProcessROAttributes(doc, null);
			return getUniqueAttributes(array);
		} catch (Exception e) {
			log.info("Attribute List cannot be Parsed");
		}
		return null;
	}

	/**
	 * This function Returns, in source attribute order, the first Node found
	 * for each source attribute across the per-role arrays passed.
	 */
	public Node[] getUniqueAttributes(Node[][] array) {
		// For each source attribute in document order, the lists are scanned in order, j from 0 up
		// to and including the role count, and the first node with a matching NAME is taken. For
		// example, with source order a, b, c, role 0 listing b, and the unprefixed list holding a
		// and b, the result is a from the unprefixed list, then b from role 0. Names not in
		// SOURCE_ATTRIBUTES are dropped.
		try {
			Node[] rolesNodes = getSourceRoles(getDocument());
			Node[] attributes = getSourceAttributes(getDocument());
			NodeListImpl result = new NodeListImpl();
			boolean found = false;
			int totalAttributes = attributes.length;
			for (int i = 0; i < totalAttributes; ++i) {
				found = false;
				// The bound uses the current role count, so array has to hold at least roles + 1
				// entries built against the same roles. A shorter array throws, and the method
				// returns null.
				for (int j = 0; j <= rolesNodes.length; ++j) {
					int totalObjects = array[j].length;
					for (int x = 0; x < totalObjects; ++x) {
						if (getNodeAttribute(array[j][x], "NAME", "ATTRIBUTE")
								.equals(
										getNodeAttribute(attributes[i], "NAME",
												"ATTRIBUTE"))) {
							found = true;
							// The node appended comes from the list itself, so it carries that
							// list's LABEL, HEIGHT and other settings, not the source attribute
							// node.
							result.appendNode(array[j][x]);
							break;
						}
					}
					if (found)
						break;
				}
			}
			return nodeListToArray(result);
		} catch (Exception e) {
			log.info("Attribute List cannot be Parsed");
		}
		return null;
	}

	/**
	 * This function Returns the name of the IMAGE FILE for the XML Document
	 * Passed.
	 */
	public String getProcessImage(Document doc) {
		// Get the CR_PROCESS Node
		Node crNode = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS",
				"SKIP");
		// Null when CR_PROCESS is missing. Otherwise returns whatever getNodeAttribute gives for
		// IMAGE_FILE, which is passed through unchanged.
		if (crNode == null) {
			log.info("CR_PROCESS is Invalid");
			return null;
		}
		return getNodeAttribute(crNode, "IMAGE_FILE", "CR_PROCESS");
	}

	/**
	 * This function Returns the CR Type attribute for the XML Document Passed.
	 */
	public String getProcessCRTypeAttribute(Document doc) {
		// Get the CR_PROCESS Node
		Node crNode = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS",
				"SKIP");
		if (crNode == null) {
			log.info("CR_PROCESS is Invalid");
			return null;
		}
		// A missing value becomes an empty string here, unlike getProcessImage, which passes null
		// through.
		String result = getNodeAttribute(crNode, "CR_TYPE_ATTRIBUTE", "CR_PROCESS");
		if (result == null)
			result = "";
		return result;
	}

	/**
	 * This function Returns the Read Security attribute for the XML Document
	 * Passed.
	 */
	public String getProcessReadSecurityAttribute(Document doc) {
		// Get the CR_PROCESS Node
		Node crNode = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS",
				"SKIP");
		if (crNode == null) {
			log.info("CR_PROCESS is Invalid");
			return null;
		}
		// Like the CR type lookup, a missing value becomes an empty string, while a missing
		// CR_PROCESS still gives null.
		String result = getNodeAttribute(crNode, "READ_SECURITY_ATTRIBUTE",
				"CR_PROCESS");
		if (result == null)
			result = "";
		return result;
	}

	/**
	 * This function Returns the <value> for Specified "name" Attribute from the
	 * XML Document passed.
	 */
	public String getCRProcessAttributeValue(Document doc, String name,
			String value) {

		// Walk the SOURCE_ATTRIBUTES list
		try {
			// Finds the source ATTRIBUTE whose NAME equals name and returns its child element
			// named by value. For example, name "crstatus" with value "ALIAS" returns that
			// attribute's ALIAS text. Every failure path returns an empty string rather than null.
			Node crNode = GetFirstObjectNodeByName(doc.getFirstChild(),
					"CR_PROCESS", "SKIP");
			if (crNode == null) {
				log.info("CR_PROCESS is Invalid");
				return "";
			}
			if (!crNode.hasChildNodes()) {
				log.info("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
				return "";
			}
			Node sourceNode = GetFirstObjectNodeByName(crNode.getFirstChild(),
					"SOURCE_ATTRIBUTES", "CR_PROCESS");
			if (sourceNode == null) {
				log.info("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
				return "";
			}
			Node attNode = GetFirstObjectNodeByName(sourceNode.getFirstChild(),
					"ATTRIBUTE", "SOURCE_ATTRIBUTES");
			if (attNode == null) {
				log.info("SOURCE_ATTRIBUTES:ATTRIBUTE is Invalid");
				return "";
			}
			for (; attNode != null; attNode = GetNextObjectNodeByName(attNode,
					"ATTRIBUTE")) {
				// One ATTRIBUTE with no children ends the whole search with an empty string, even
				// if a later ATTRIBUTE would have matched.
				if (!attNode.hasChildNodes()) {
					log.info("ATTRIBUTE is Invalid");
					return "";
				}
				if (getNodeAttribute(attNode, "NAME", "ATTRIBUTE").compareTo(
						name) == 0) {
					return getNodeAttribute(attNode, value, "ATTRIBUTE");
				}
			}
			log.info("Source Attribute cannot be Found");
		} catch (Exception e) {
			log.info("Source Attribute List cannot be Parsed");
		}
		return "";
	}

	/**
	 * This function Returns the name of the CR Process <Package> name for the
	 * XML Document Passed.
	 */
	public String getPackageName(Document doc) {
		// Get the CR_PROCESS Node
		Node crNode = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS",
				"SKIP");
		// Null when CR_PROCESS is missing, otherwise the CR_PROCESS NAME value.
		if (crNode == null) {
			log.info("CR_PROCESS is Invalid");
			return null;
		}
		return getNodeAttribute(crNode, "NAME", "CR_PROCESS");
	}

	/**
	 * This function Returns the name of the CR Process <Package> Description for
	 * the XML Document Passed.
	 */
	public String getPackageDesc(Document doc) {
		// Get the CR_PROCESS Node
		Node crNode = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS",
				"SKIP");
		// Null when CR_PROCESS is missing, otherwise the CR_PROCESS DESCRIPTION value.
		if (crNode == null) {
			log.info("CR_PROCESS is Invalid");
			return null;
		}
		return getNodeAttribute(crNode, "DESCRIPTION", "CR_PROCESS");
	}

	/**
	 * This function Returns the Name of the Root Template for the XML Document
	 * Passed.
	 */
	public String getRootTemplate(Document doc, int baseType) {
		// Get the CR_PROCESS Node
		Node crNode = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS",
				"SKIP");
		if (crNode == null) {
			log.info("CR_PROCESS is Invalid");
			return null;
		}
		// baseType chooses which CR_PROCESS element is read: 1 BASE_SHOW, 2 BASE_SUBMIT, 3
		// BASE_TRANSITION, 4 BASE_QUERY, 5 COMPLETE_REPORT, 7 BASE_COPY. Any other value,
		// including 6, is logged and gives null.
		switch (baseType) {
		case 4:
			return getNodeAttribute(crNode, "BASE_QUERY", "CR_PROCESS");
		case 1:
			return getNodeAttribute(crNode, "BASE_SHOW", "CR_PROCESS");
		case 2:
			return getNodeAttribute(crNode, "BASE_SUBMIT", "CR_PROCESS");
		case 3:
			return getNodeAttribute(crNode, "BASE_TRANSITION", "CR_PROCESS");
		case 7:
			return getNodeAttribute(crNode, "BASE_COPY", "CR_PROCESS");
		case 5:
			return getNodeAttribute(crNode, "COMPLETE_REPORT", "CR_PROCESS");
		}
		log.info("Error: getRootTemplate(): Unknown Base Template Type");
		return null;
	}

	/**
	 * This function Returns the specified entry for the XML Document Passed.
	 */
	public String getCRProcessAttribute(Document doc, String attribute) {
		// Get the CR_PROCESS Node
		Node crNode = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS",
				"SKIP");
		// Generic reader for any CR_PROCESS child element. It returns an empty string, not null,
		// when CR_PROCESS is missing.
		if (crNode == null) {
			log.info("CR_PROCESS is Invalid");
			return "";
		}
		return getNodeAttribute(crNode, attribute, "CR_PROCESS");
	}

	/**
	 * This function saves the CRProcess File for future reference.
	 */
	public boolean SaveCRProcess(String tempFilePath, String fileName,
			PTError error) {
		// The temporary file is parsed first, so content that cannot be parsed is rejected before
		// anything is written. The parsed Document is not passed on: writeDocument receives the
		// temporary file path and the target path.
		if (PTUtility.getDebug()) {
			log.info(fileName);
			log.info(tempFilePath);
		}

		Document doc = LoadXMLDocument(tempFilePath, error);
		if (doc != null && !error.isFatalError()) {

			// An existing file must be writable.
			try {
				// The target has to resolve inside the process directory and, if it already
				// exists, be writable. A file that does not exist yet is allowed.
				File file = new File(PTUtility.getCRProcessDir() + fileName);
				if (!isInCRProcessDir(file)) {
					log.info("CR Process File cannot be Created");
					error.setGeneralError("CR Process File cannot be Created");
					return false;
				}
				if (file.exists() && !file.canWrite()) {
					log.info("CR Process File cannot be Created");
					error.setGeneralError("CR Process File cannot be Created");
					return false;
				}
			} catch (Exception ex) {
				log.info("CR Process File cannot be Created");
				error.setGeneralError("CR Process File cannot be Created");
				return false;
			}
			// Both write failures report the same message. FileNotFoundException is caught first
			// because it is a subclass of IOException.
			try {
				writeDocument(tempFilePath, PTUtility.getCRProcessDir()
						+ fileName);
			} catch (FileNotFoundException ex) {
				log.info("CR_PROCESS:writeDocument: Failed to write file");
				error.setGeneralError("Failed to Save CRProcess File");
				return false;
			} catch (IOException ex) {
				log.info("CR_PROCESS:writeDocument: Failed to write file");
				error.setGeneralError("Failed to Save CRProcess File");
				return false;
			}
		} else {
			log.info("CR Process File cannot be Created");
			error.setGeneralError("CR Process File cannot be Created");
			return false;
		}
		return true;

	}

	/**
	 * This function checks that the file lies within the CR Process directory.
	 */
	private static boolean isInCRProcessDir(File file) throws IOException {
		// Compares canonical paths, so ".." segments are resolved first. The separator is appended
		// so that a sibling with a longer name fails: base "/data/proc" becomes "/data/proc/", and
		// "/data/proc2/a.xml" does not start with it. The directory itself also fails. An empty or
		// null setting means the working directory.
		String dir = PTUtility.getCRProcessDir();
		File base = new File(dir == null || dir.length() == 0 ? "." : dir)
				.getCanonicalFile();
		String target = file.getCanonicalPath();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.startsWith(basePath);
	}

	/**
	 * This function return the Node Version attribute
	 * 
	 */
	private String getVersionOfXML(Node n) {
		// Reads the VERSION child of the CR_PROCESS node, trimmed. Without one, the version is
		// taken as "3.5". GetSourceAttrsData passes this on, and getAttributeDefinitions compares
		// it with "5.1" to decide how many default attributes to add.
		Node fc = GetFirstAttributeNodeByName(n.getFirstChild(), "VERSION",
				"CR_PROCESS");
		String value = "3.5";
		if (fc == null) {
			return value;
		}
		value = getElementValue(fc);
		return value.trim();
	}

      
    /**
     * Builds the javascript declarations that describe the CR process held in the given node.
     * Returns null and sets a general error on pterr when the process data is invalid.
     */
    private String GetTableData(Node mainNode, String sXml, ProcessUpgradeWarnings warnings, PTError pterr) {
        // Output order is fixed: the name string, an empty CR_PROCESS_DATA object, the trelation
        // warnings, then CR_PROCESS slots 0 to 43 in ascending order. NAME, DESCRIPTION and
        // CRPROC_ID are required. Every other scalar slot gets a default or null when its element
        // is absent.
        try { 
            Node aNode=null;
            StringBuilder sTable = new StringBuilder(128);
            sTable.append("var ");
            sTable.append("CR_PROCESS_XML");
            sTable.append(" = ");
            // sXml is the file name passed in by GetCRProcessData, escaped as a JS string. The XML
            // text itself is not embedded.
            sTable.append(StringUtils.valueToJSString(sXml));
            sTable.append(";");
            sTable.append(PTUtility.Line_Separator);

            sTable.append("var ");
            sTable.append("CR_PROCESS_DATA");
            sTable.append(" = {};");
            sTable.append(PTUtility.Line_Separator);

            // push trelation warnings
            sTable.append("CR_PROCESS_DATA").append(".trelationWarnings = ");
            // The warnings are serialized as a JSON array literal, so an empty list gives [].
            JSONArray jsonArray = new JSONArray();
            jsonArray.addAll(warnings.getTrelationWarnings());
            sTable.append(jsonArray.serialize()).append(";");
            sTable.append(PTUtility.Line_Separator);
 
            sTable.append("CR_PROCESS_DATA");
            sTable.append(".");
            sTable.append("CR_PROCESS");
            // CR_PROCESS is filled by index. The nested builders below assume this array exists
            // and create their own sub-arrays before writing into them.
            sTable.append(" = new Array();"); 
            sTable.append(PTUtility.Line_Separator);        

            {//CR_PROCESS
                Node cpNode = mainNode;
                // A CR_PROCESS with no children cannot hold the required NAME, so it fails here
                // with its own message.
                if(!(cpNode.hasChildNodes())) {
                    log.info("CR_PROCESS is Invalid");
                    pterr.setGeneralError("CR_PROCESS is Invalid");
                    return null;
                }


                {//NAME -- JS_IDX = 0
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "NAME", "CR_PROCESS");
                  if ( aNode == null ){
                    log.info("CR_PROCESS:NAME is Invalid");
                    pterr.setGeneralError("CR_PROCESS:NAME is Invalid");
                    return null;
                  }
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[0] = ");
                  sTable.append(StringUtils.valueToJSString(GetAttributeNodeValue(aNode)));
                  sTable.append("; //NAME");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//DESCRIPTION -- JS_IDX = 1
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "DESCRIPTION", "CR_PROCESS");
                  if ( aNode == null ){
                    log.info("CR_PROCESS:DESCRIPTION is Invalid");
                    pterr.setGeneralError("CR_PROCESS:DESCRIPTION is Invalid");
                    return null;
                  }
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[1] = ");
                  sTable.append(StringUtils.valueToJSString(GetAttributeNodeValue(aNode)));
                  sTable.append("; //DESCRIPTION");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//SOURCE_ATTRIBUTES
                  // Source attribute definitions go to slot 2. The version read here decides
                  // whether the relationship default attributes are added.
                  String ret = GetSourceAttrsData(cpNode, getVersionOfXML(cpNode), pterr);
                  if ( ret == null || pterr.isFatalError() ) {
                    log.info("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
                    pterr.setGeneralError("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
                    return null;
                  }
                  sTable.append(ret);
                }

                {//LIFE_CYCLE
                  // Lifecycles fill slot 3 with all their states, transitions, field lists and
                  // role dialogs, which is most of the output.
                  String ret = GetLifeCycleData(cpNode, pterr);
                  if ( ret == null || pterr.isFatalError() ) {
                    log.info("CR_PROCESS:LIFE_CYCLE is Invalid");
                    pterr.setGeneralError("CR_PROCESS:LIFE_CYCLE is Invalid");
                    return null;
                  }
                  sTable.append(ret);
                }
                {//IMAGE_FILE -- JS_IDX = 4
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "IMAGE_FILE", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[4] = ");
                  // An absent element is passed as null to valueToJSString, and StringUtils
                  // decides how null is rendered. The same applies to the other optional slots
                  // below.
                  sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                  sTable.append("; //IMAGE_FILE");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//ADMIN_ROLE -- JS_IDX = 5
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "ADMIN_ROLE", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[5] = ");
                  sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                  sTable.append("; //ADMIN_ROLE");
                  sTable.append(PTUtility.Line_Separator);

                }
                {//CRPROC_ID -- JS_IDX = 6
                  // CRPROC_ID is required like NAME and DESCRIPTION. Without it the whole build
                  // stops.
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "CRPROC_ID", "CR_PROCESS");
                  if ( aNode == null ){
                    log.info("CR_PROCESS:CRPROC_ID is Invalid");
                    pterr.setGeneralError("CR_PROCESS:CRPROC_ID is Invalid");
                    return null;
                  }
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[6] = ");
                  sTable.append(StringUtils.valueToJSString(GetAttributeNodeValue(aNode)));
                  sTable.append("; //CRPROC_ID");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//ID_MAPPING -- JS_IDX = 7
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "ID_MAPPING", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[7] = ");
                  sTable.append(StringUtils.valueToJSString(aNode == null ? null : GetAttributeNodeValue(aNode)));
                  sTable.append("; //ID_MAPPING");
                  sTable.append(PTUtility.Line_Separator);
                }
                

                {//STATE_MAPPING -- JS_IDX[8] = STATE_MAPPING
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "STATE_MAPPING", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[8] = ");
                  sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                  sTable.append("; //STATE_MAPPING");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//ATTR_MAPPING --JS_IDX = 9
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "ATTR_MAPPING", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[9] = ");
                  sTable.append(StringUtils.valueToJSString(aNode == null ? null : GetAttributeNodeValue(aNode)));
                  sTable.append("; //ATTR_MAPPING");
                  sTable.append(PTUtility.Line_Separator);
                }
                 //Base CR Process Info
                {
                 //BASE_SHOW --JS_IDX=10
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "BASE_SHOW", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[10] = ");
                  sTable.append(StringUtils.valueToJSString(aNode == null ? null : GetAttributeNodeValue(aNode)));
                  sTable.append("; //BASE_SHOW");
                  sTable.append(PTUtility.Line_Separator);

                 //BASE_SUBMIT --JS_IDX=11
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "BASE_SUBMIT", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[11] = ");
                  sTable.append(StringUtils.valueToJSString(aNode == null ? null : GetAttributeNodeValue(aNode)));
                  sTable.append("; //BASE_SUBMIT");
                  sTable.append(PTUtility.Line_Separator);

                 //BASE_TRANSITION --JS_IDX=12
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "BASE_TRANSITION", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[12] = ");
                  sTable.append(StringUtils.valueToJSString(aNode == null ? null : GetAttributeNodeValue(aNode)));
                  sTable.append("; //BASE_TRANSITION");
                  sTable.append(PTUtility.Line_Separator);

                 //BASE_QUERY --JS_IDX=13
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "BASE_QUERY", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[13] = ");
                  sTable.append(StringUtils.valueToJSString(aNode == null ? null : GetAttributeNodeValue(aNode)));
                  sTable.append("; //BASE_QUERY");
                  sTable.append(PTUtility.Line_Separator);
                }
               //===============

               {//REQ_FIELD
                  // Slots 14, 15 and 16 hold the process-level required, optional and read-only
                  // lists. Each builder assigns its slot an empty array even when the list element
                  // is absent.
                  String ret = GetCRPReqAttributeData(cpNode, pterr);
                  if ( ret == null || pterr.isFatalError() ) {
                    log.info("CR_PROCESS:REQ_FIELD is Invalid");
                    pterr.setGeneralError("CR_PROCESS:REQ_FIELD is Invalid");
                    return null;
                  }
                  sTable.append(ret);
               }
               {//OPT_FIELD
                  String ret = GetCRPOptAttributeData(cpNode, pterr);
                  if ( ret == null || pterr.isFatalError() ) {
                    log.info("CR_PROCESS:OPT_FIELD is Invalid");
                    pterr.setGeneralError("CR_PROCESS:OPT_FIELD is Invalid");
                    return null;
                  }
                  sTable.append(ret);
               }
               {//RO_FIELD
                  String ret = GetCRPROAttributeData(cpNode, pterr);
                  if ( ret == null || pterr.isFatalError() ) {
                    log.info("CR_PROCESS:RO_FIELD is Invalid");
                    pterr.setGeneralError("CR_PROCESS:RO_FIELD is Invalid");
                    return null;
                  }
                  sTable.append(ret);
               }

               {//COMPLETE_REPORT --JS_IDX= 17
                   aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "COMPLETE_REPORT", "CR_PROCESS");
                   sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[17] = ");
                   sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                   sTable.append("; //COMPLETE_REPORT");
                   sTable.append(PTUtility.Line_Separator);
               }

               {//COMPLETE_REPORT_NAME --JS_IDX= 18
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "COMPLETE_REPORT_NAME", "CR_PROCESS");
                   sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[18] = ");
                   sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                   sTable.append("; //COMPLETE_REPORT_NAME");
                   sTable.append(PTUtility.Line_Separator);
               }

               {//COMPLETE_REPORT_QUERY --JS_IDX= 19
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "COMPLETE_REPORT_QUERY", "CR_PROCESS");
                   sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[19] = ");
                   sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                   sTable.append("; //COMPLETE_REPORT_QUERY");
                   sTable.append(PTUtility.Line_Separator);
               }
               {//COMPLETE_REPORT_FORMAT --JS_IDX= 20
                   aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "COMPLETE_REPORT_FORMAT", "CR_PROCESS");
                   sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[20] = ");
                   // The only report slot with a non-null default: a missing
                   // COMPLETE_REPORT_FORMAT becomes "HTML".
                   sTable.append(StringUtils.valueToJSString(aNode==null ? "HTML" : GetAttributeNodeValue(aNode) ));
                   sTable.append("; //COMPLETE_REPORT_FORMAT");
                   sTable.append(PTUtility.Line_Separator);
               }
               {//COMPLETE_REPORT_DESC --JS_IDX= 21
                   aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "COMPLETE_REPORT_DESC", "CR_PROCESS");
                   sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[21] = ");
                   sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                   sTable.append("; //COMPLETE_REPORT_DESC");
                   sTable.append(PTUtility.Line_Separator);
               }
               {//COMPLETE_REPORT_ATTRS --JS_IDX= 22
                   aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "COMPLETE_REPORT_ATTRS", "CR_PROCESS");
                   sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[22] = ");
                   sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                   sTable.append("; //COMPLETE_REPORT_ATTRS");
                   sTable.append(PTUtility.Line_Separator);
               }
                {//COMPLETE_REPORT_SORT_ORDER --JS_IDX= 23
                   aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "COMPLETE_REPORT_SORT_ORDER", "CR_PROCESS");
                   sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[23] = ");
                   sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                   sTable.append("; //COMPLETE_REPORT_SORT_ORDER");
                   sTable.append(PTUtility.Line_Separator);
                }
                {//CCM_ROLES --JS_IDX= 24
                    aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "CCM_ROLES", "CR_PROCESS");
                    sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[24] = ");
                    sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                    sTable.append("; //CCM_ROLES");
                    sTable.append(PTUtility.Line_Separator);
                }
                {//UNUSED --JS_IDX= 25
                    // Slot 25 is always an empty string, which keeps the later slots at their
                    // fixed indexes.
                    sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[25] = ''; // Empty place holder value");
                    sTable.append(PTUtility.Line_Separator);
                }
                {//VERSION --JS_IDX= 26
                    sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[26] = ");
                    // VERSION comes from getVersionOfXML, so a missing element still gives "3.5"
                    // here.
                    sTable.append(StringUtils.valueToJSString(getVersionOfXML(cpNode)));
                    sTable.append("; //VERSION");
                    sTable.append(PTUtility.Line_Separator);
                }
                {//BASE_COPY --JS_IDX= 27
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "BASE_COPY", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[27] = ");
                  sTable.append(StringUtils.valueToJSString(aNode == null ? null : GetAttributeNodeValue(aNode)));
                  sTable.append("; //BASE_COPY");
                  sTable.append(PTUtility.Line_Separator);
                }

                {//WEB_ROLES
                  // Slot 28 holds the web role table built by GetRoleData.
                  String ret = GetRoleData(cpNode, pterr);
                  if ( ret == null || pterr.isFatalError() ) {
                    log.info("CR_PROCESS:WEB_ROLES is Invalid");
                    pterr.setGeneralError("CR_PROCESS:WEB_ROLES is Invalid");
                    return null;
                  }
                  sTable.append(ret);
                }

                {//ROLE BASED DIALOG--JS_IDX[29]

                  Node[] wrolNodes = null;
                  try {
                      // GetRoles reports its own failures by setting an error and returning null.
                      // Only a thrown exception is turned into an empty role list here. A null
                      // return reaches wrolNodes.length and ends in the outer catch.
                      wrolNodes =  GetRoles(cpNode, pterr);
                  } catch (Exception ex) {
                      log.info("WEB_ROLES are Invalid: "+ex.getMessage());
                      wrolNodes = new Node[0];
                  }
                  int nrols = wrolNodes.length;
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[29] = new Array(); //ROLE BASED DIALOGS");
                  sTable.append(PTUtility.Line_Separator);

                  // For role i, slot [29][i] gets three lists: [0] required, [1] optional and [2]
                  // read-only, read from elements such as role + "_CR_PROCESS_REQ_FIELD". For
                  // example, a second role "QA" fills [29][1][0] from QA_CR_PROCESS_REQ_FIELD.
                  for(int i=0; i< nrols; i++){
                      sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[29]["+i+"] = new Array(); //ROLE DIALOG");
                      sTable.append(PTUtility.Line_Separator);

                      String aRole = GetRoleName(wrolNodes[i]);
                      {//REQ_FIELD
                          String ret = GetCRPReqAttributeData(cpNode, aRole, i, pterr);
                          if ( ret == null || pterr.isFatalError() ) {
                              log.info("CR_PROCESS:REQ_FIELD is Invalid for Role: " + aRole);
                              pterr.setGeneralError("CR_PROCESS:REQ_FIELD is Invalid for Role: " + aRole);
                              return null;
                          }
                          sTable.append(ret);
                      }
                      {//OPT_FIELD
                          String ret = GetCRPOptAttributeData(cpNode, aRole, i, pterr);
                          if ( ret == null || pterr.isFatalError() ) {
                              log.info("CR_PROCESS:OPT_FIELD is Invalid for Role: " + aRole);
                              pterr.setGeneralError("CR_PROCESS:OPT_FIELD is Invalid for Role: " + aRole);
                              return null;
                          }
                          sTable.append(ret);
                      }
                      {//RO_FIELD
                          String ret = GetCRPROAttributeData(cpNode, aRole, i, pterr);
                          if ( ret == null || pterr.isFatalError() ) {
                              log.info("CR_PROCESS:RO_FIELD is Invalid for Role: " + aRole);
                              pterr.setGeneralError("CR_PROCESS:RO_FIELD is Invalid for Role: " + aRole);
                              return null;
                          }
                          sTable.append(ret);
                      }
                  } //for ROLES

                }

                {//CUSTOM WEB TYPE --JS_IDX[30]
                  // Slot 30 lists the custom web types as [NAME, BASE_WEB_TYPE] pairs. Unlike
                  // initBaseWebType, an entry missing either part fails the whole build.
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[30] = new Array(); //CUSTOM WEB TYPES");
                  sTable.append(PTUtility.Line_Separator);
                  
                  Node webTypeNode =  GetFirstObjectNodeByName(cpNode.getFirstChild(), "CUSTOM_WEB_TYPES", "CR_PROCESS");
                  if(webTypeNode != null) {
                    webTypeNode =  GetFirstObjectNodeByName(webTypeNode.getFirstChild(), "CUSTOM_WEB_TYPE", "CUSTOM_WEB_TYPES");
                  }
                  int i=0;
                  while(webTypeNode != null ){
                      sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[30]["+i+"] = new Array(); //CUSTOM WEB TYPE");
                      sTable.append(PTUtility.Line_Separator);

                      //name
                      aNode = GetFirstAttributeNodeByName(webTypeNode.getFirstChild(), "NAME", "CUSTOM_WEB_TYPE");
                      if ( aNode == null ){
                        log.info("CR_PROCESS:CUSTOM_WEB_TYPE is Invalid");
                        pterr.setGeneralError("CR_PROCESS:CUSTOM_WEB_TYPE is Invalid");
                        return null;
                      }
                      sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[30]["+i+"][0] = ");
                      sTable.append(StringUtils.valueToJSString(GetAttributeNodeValue(aNode)));
                      sTable.append("; //NAME");
                      sTable.append(PTUtility.Line_Separator);
                      
                      //BASE_WEB_TYPE
                      aNode = GetFirstAttributeNodeByName(webTypeNode.getFirstChild(), "BASE_WEB_TYPE", "CUSTOM_WEB_TYPE");
                      if ( aNode == null ){
                        log.info("CR_PROCESS:CUSTOM_WEB_TYPE is Invalid");
                        pterr.setGeneralError("CR_PROCESS:CUSTOM_WEB_TYPE is Invalid");
                        return null;
                      }
                      sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[30]["+i+"][1] = ");
                      sTable.append(StringUtils.valueToJSString(GetAttributeNodeValue(aNode)));
                      sTable.append("; //BASE_WEB_TYPE");
                      sTable.append(PTUtility.Line_Separator); 
                        
                      //get next custom web type
                      webTypeNode = GetNextObjectNodeByName(webTypeNode, "CUSTOM_WEB_TYPE");
                      i++;
                  }

                }

                {//HDR_BGCOLOR --JS_IDX= 31
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "HDR_BGCOLOR", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[31] = ");
                  // At process level a missing background color becomes "White" and a missing text
                  // color "Black". The lifecycle-level colors default to null instead.
                  sTable.append(StringUtils.valueToJSString(aNode == null ? "White" : GetAttributeNodeValue(aNode)));
                  sTable.append("; //HDR_BGCOLOR");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//HDR_TXTCOLOR --JS_IDX= 32
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "HDR_TXTCOLOR", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[32] = ");
                  sTable.append(StringUtils.valueToJSString(aNode == null ? "Black" : GetAttributeNodeValue(aNode)));
                  sTable.append("; //HDR_TXTCOLOR");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//MERGE_LOG --JS_IDX= 33
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "MERGE_LOG", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[33] = ");
                  sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                  sTable.append("; //MERGE_LOG");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//MERGE_LOG_VIEW --JS_IDX= 34
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "MERGE_LOG_VIEW", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[34] = ");
                  // MERGE_LOG_VIEW is written as a bare boolean literal through toJSBoolean and
                  // defaults to false. Slots 39 and 40 use the same conversion but default to
                  // true.
                  sTable.append(toJSBoolean(aNode==null ? null : GetAttributeNodeValue(aNode), false));
                  sTable.append("; //MERGE_LOG_VIEW");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//READ_SECURITY_ATTRIBUTE --JS_IDX= 35
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "READ_SECURITY_ATTRIBUTE", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[35] = ");
                  sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                  sTable.append("; //READ_SECURITY_ATTRIBUTE");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//REL_SEC_MODE --JS_IDX= 36
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "REL_SEC_MODE", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[36] = ");
                  // Missing REL_SEC_MODE becomes "NONE". Below, a missing PACKAGE_TEMPLATE becomes
                  // "None" and a missing INTEGRATION_ROLE "User".
                  sTable.append(StringUtils.valueToJSString(aNode==null ? "NONE" : GetAttributeNodeValue(aNode) ));
                  sTable.append("; //REL_SEC_MODE");
                  sTable.append(PTUtility.Line_Separator);
                }
                
                {//PACKAGE_TEMPLATE --JS_IDX= 37
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "PACKAGE_TEMPLATE", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[37] = ");
                  sTable.append(StringUtils.valueToJSString(aNode==null ? "None" : GetAttributeNodeValue(aNode) ));
                  sTable.append("; //PACKAGE_TEMPLATE");
                  sTable.append(PTUtility.Line_Separator);
                }

                {//POST_GENERAL_TRIGGER --JS_IDX= 38
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "POST_GENERAL_TRIGGER", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[38] = ");
                  sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                  sTable.append("; //POST_GENERAL_TRIGGER");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//POST_MODIFY_ONLY_GENERAL_TRIGGER --JS_IDX= 39
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "POST_MODIFY_ONLY_GENERAL_TRIGGER", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[39] = ");
                  sTable.append(toJSBoolean(aNode==null ? null : GetAttributeNodeValue(aNode), true));
                  sTable.append("; //POST_MODIFY_ONLY_GENERAL_TRIGGER");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//INTEGRATION_ACTIVE --JS_IDX= 40
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "INTEGRATION_ACTIVE", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[40] = ");
                  sTable.append(toJSBoolean(aNode==null ? null : GetAttributeNodeValue(aNode), true));
                  sTable.append("; //INTEGRATION_ACTIVE");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//INTEGRATION_ROLE --JS_IDX= 41
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "INTEGRATION_ROLE", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[41] = ");
                  sTable.append(StringUtils.valueToJSString(aNode==null ? "User" : GetAttributeNodeValue(aNode) ));
                  sTable.append("; //INTEGRATION_ROLE");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//ASSIGNED_QUERY --JS_IDX= 42
                  // getAssignedQuery supplies a fixed default query when the element is absent.
                  String assignedQuery = getAssignedQuery(cpNode);
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[42] = ");
                  sTable.append(StringUtils.valueToJSString(assignedQuery));
                  sTable.append("; //ASSIGNED_QUERY");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//CR_TYPE_ATTRIBUTE --JS_IDX= 43
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "CR_TYPE_ATTRIBUTE", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[43] = ");
                  sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                  sTable.append("; //CR_TYPE_ATTRIBUTE");
                  sTable.append(PTUtility.Line_Separator);
                }
                
            } //CR_PROCESS


            return sTable.toString();
        } catch ( Exception e ){
            // Unlike the other builders in this class, this catch logs the exception with its
            // stack trace.
            log.error("CR process file could not be parsed", e);
            pterr.setGeneralError("CR process file could not be parsed");
        }
        return null;
    }

    /**
     * Returns a javascript boolean literal for the given attribute value,
     * or the default when the value is not a boolean.
     */
    private static String toJSBoolean(String value, boolean defaultValue) {
        // Only "true" or "false" are honored, ignoring case and surrounding blanks, so " TRUE "
        // gives true, while "yes" or "" gives the default. The result is always one of the two
        // literals, never the raw input.
        if (value != null) {
            String v = value.trim();
            if ("true".equalsIgnoreCase(v)) {
                return "true";
            }
            if ("false".equalsIgnoreCase(v)) {
                return "false";
            }
        }
        return defaultValue ? "true" : "false";
    }

    
    
	
	/**
	 * Reads ASSIGNED_QUERY from the given CR_PROCESS node. A missing element gives a fixed default
	 * query, and a present element whose value comes back null gives an empty string, so "missing"
	 * and "empty" lead to different results.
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
	 * Writes slot 3 as one array per LIFE_CYCLE, laid out as in the index table below. For each
	 * lifecycle it writes 0 to 3, delegates states to 4 and transitions to 5, writes 6 to 12,
	 * empty strings at 13 to 20, then 21, the role dialogs at 22, and 23 to 25. Any failure
	 * returns null for the whole process.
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
			sb.append("[3] = new Array(); //LIFE_CYCLE");
			sb.append(PTUtility.Line_Separator);
			// No lifecycles is valid: slot 3 is then just an empty array.
			if (LCNode == null)
				return sb.toString();

			while (LCNode != null)
			{
		//LCCount is actually the number of life cycles - used for indexing.
		    	sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[3][" + LCCount + "] = new Array(); //LIFE_CYCLE");
				sb.append(PTUtility.Line_Separator);
				if (!LCNode.hasChildNodes())
				{
					log.info("LIFE_CYCLE is Invalid");
					ptError.setGeneralError("LIFE_CYCLE is Invalid");
					return null;
				}

				Node child = LCNode.getFirstChild();

				// child is the lifecycle's first child, and every lookup below starts from it, so
				// the order of the lookups does not depend on the order of the elements.
				attr = GetFirstAttributeNodeByName(child, "NAME", "LIFE_CYCLE");

				if (attr == null) {
					log.info("LIFE_CYCLE:NAME is Invalid");
					ptError.setGeneralError("LIFE_CYCLE:NAME is Invalid");
					return null;
				}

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

			// The lifecycle field lists go to 10, 11 and 12, and each builder assigns its slot
			// even when the list element is absent.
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

			try {
				// The role list is read again for every lifecycle. Role r gets [22][r], with its
				// required, optional and read-only lists at [0], [1] and [2].
				arrayRoles = GetRoles(CR_PROCESSNode, ptError);
				
			} catch (Exception e) {
				//No usable WEB_ROLE(s): continue without role dialogs.
				log.info("WEB_ROLES are Invalid: " + e.getMessage());
				arrayRoles = new Node[0];
			}
			 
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
			// Slot 25 is a JSON array literal of one-element arrays, for example
			// [["crstatus"],["resolver"]], instead of a series of indexed assignments.
			sb.append(GetLFCSourceAttributeData(LCNode).serialize());
			sb.append(";");
			sb.append(PTUtility.Line_Separator);
			
			// LCCount grows only after a lifecycle is fully written, and any failure returns
			// early, so indexes stay dense: the third LIFE_CYCLE element is always [3][2].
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
	 * Returns an empty array when the lifecycle has no LIFE_CYCLE_SOURCE_ATTRS or it has no
	 * children. Entries without children or without NAME are skipped with a log line instead of
	 * failing, unlike most builders in this class.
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
	 * Wraps getAttributeDefinitions for slot 2 and adds two script comment lines describing the
	 * column order. A missing SOURCE_ATTRIBUTES still produces the slot, as "[2] = [];", with no
	 * defaults added.
	 */
	private String GetSourceAttrsData(Node CR_PROCESSNode, String version, PTError ptError)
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
			srcAttrsNode = GetFirstObjectNodeByName(child, "SOURCE_ATTRIBUTES", "CR_PROCESS");

			sb.append("// Attribute Definitions");
			sb.append(PTUtility.Line_Separator);
			// This format line is emitted into the script. It lists the same 17 columns
			// getAttributeDefinitions writes, so the two have to change together.
			sb.append("// Format is [name, type, web_type, alias, query_attribute, dependent_attrs, report_attribute, listbox_values, listbox_lablels, post_trigger, post_modify_only_trigger, user_pref_attribute, description, trigger_attribute, post_relation_trigger_type, icon_name, show_in_browse_queries]");
			sb.append(PTUtility.Line_Separator);
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			// getAttributeDefinitions can set a general error and still return the rows built so
			// far. GetTableData checks pterr after this returns and rejects the result then.
			sb.append("[2] = " + getAttributeDefinitions(srcAttrsNode,version,ptError).serialize() + ";");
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
	

    /**
     * Returns JS code that fills CR_PROCESS_DATA.CR_PROCESS[28] with the web roles and their CM roles.
     * 
     * @param fieldConfigurationRootNode root DOM node 
     * @param err Error object used to report any errors
     * @return JS string containing the web roles (JS array), null on errors
     */
    private String GetRoleData( Node fieldConfigurationRootNode, PTError err )
    {
        Node elementName = null;
        try
        {
            StringBuilder roleData = new StringBuilder(128);
            Node roleNode, attributeNode, cmRoleNode;
            String nodeValue;

            if ( fieldConfigurationRootNode.hasChildNodes() )
            {
                roleNode = GetFirstObjectNodeByName( fieldConfigurationRootNode.getFirstChild(),
                        "WEB_ROLES", "CR_PROCESS" );
            }
            else
            {
                log.info( "CR_PROCESS:WEB_ROLES is Invalid" );
                err.setGeneralError( "CR_PROCESS:WEB_ROLES is Invalid" );
                return null;
            }

            // write the position of the role data within CR_PROCESS_DATA

            roleData.append( "CR_PROCESS_DATA" );
            roleData.append( "." );
            roleData.append( "CR_PROCESS" );
            roleData.append( "[28] = new Array(); //WEB_ROLES" );
            roleData.append( PTUtility.Line_Separator );

            // A missing WEB_ROLES is valid and leaves slot 28 as an empty array.
            if ( roleNode == null )
            {
                return roleData.toString();
            }

            elementName = GetFirstObjectNodeByName( roleNode.getFirstChild(), "ROLE", "WEB_ROLES" );

            int currentRole = 0;

            while ( elementName != null )
            {
                attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(), "NAME",
                        "ROLE" );

                // A ROLE without NAME is skipped with only a log line, and currentRole does not
                // advance, so the roles that are written keep dense indexes.
                if ( attributeNode == null )
                {
                    log.info( "ROLE:NAME is Invalid" );
                    elementName = GetNextObjectNodeByName( elementName, "ROLE" );
                    continue;
                }

                roleData.append( "CR_PROCESS_DATA" );
                roleData.append( "." );
                roleData.append( "CR_PROCESS" );
                roleData.append( "[28][" + currentRole + "] = new Array(); //ROLE" );
                roleData.append( PTUtility.Line_Separator );

                roleData.append( "CR_PROCESS_DATA" );
                roleData.append( "." );
                roleData.append( "CR_PROCESS" );
                roleData.append( "[28][" + currentRole + "][0] = " );

                nodeValue = GetAttributeNodeValue( attributeNode );

                roleData.append( StringUtils.valueToJSString(nodeValue) );
                roleData.append( "; //NAME" );
                roleData.append( PTUtility.Line_Separator );

                attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                        "DESCRIPTION", "ROLE" );
                roleData.append( "CR_PROCESS_DATA" );
                roleData.append( "." );
                roleData.append( "CR_PROCESS" );
                roleData.append( "[28][" + currentRole + "][1] = " );

                nodeValue = ( attributeNode == null ) ? null : GetAttributeNodeValue( attributeNode );

                roleData.append( StringUtils.valueToJSString(nodeValue) );
                roleData.append( "; //DESCRIPTION" );
                roleData.append( PTUtility.Line_Separator );

                roleData.append( "CR_PROCESS_DATA" );
                roleData.append( "." );
                roleData.append( "CR_PROCESS" );
                // Element 2 holds the role's own index as a number, so the third role written gets
                // 2.
                roleData.append( "[28][" + currentRole + "][2] = " + currentRole + "; //POSITION" );
                roleData.append( PTUtility.Line_Separator );

                roleData.append( "CR_PROCESS_DATA" );
                roleData.append( "." );
                roleData.append( "CR_PROCESS" );
                // Element 3 lists the role's CMROLE names in document order, for example
                // [28][0][3][1] for the second CMROLE of the first role.
                roleData.append( "[28][" + currentRole + "][3] = new Array(); //CM ROLES" );
                roleData.append( PTUtility.Line_Separator );

                // now write the CMROLES

                cmRoleNode = GetFirstObjectNodeByName( elementName.getFirstChild(), "CMROLE", "ROLE" );
                int currentCMRole = 0;

                while ( cmRoleNode != null )
                {
                    attributeNode = GetFirstAttributeNodeByName( cmRoleNode.getFirstChild(), "NAME",
                            "CMROLE" );

                    // A CMROLE without NAME fails the whole build, unlike a ROLE without NAME.
                    if ( attributeNode == null )
                    {
                        log.info( "CMROLE:NAME is Invalid" );
                        err.setGeneralError( "CMROLE:NAME is Invalid" );
                        return null;
                    }

                    roleData.append( "CR_PROCESS_DATA" );
                    roleData.append( "." );
                    roleData.append( "CR_PROCESS" );
                    roleData.append( "[28][" + currentRole + "][3][" + currentCMRole + "] = " );

                    nodeValue = GetAttributeNodeValue( attributeNode );

                    roleData.append( StringUtils.valueToJSString(nodeValue) );
                    roleData.append( "; //NAME" );
                    roleData.append( PTUtility.Line_Separator );

                    cmRoleNode = GetNextObjectNodeByName( cmRoleNode, "CMROLE" );

                    currentCMRole = currentCMRole + 1;

                }

                elementName = GetNextObjectNodeByName( elementName, "ROLE" );

                currentRole = currentRole + 1;

            }

            return roleData.toString();

        }
        catch ( Exception Ex )
        {
            log.info( "XML File cannot be Parsed" );
            err.setGeneralError( "XML File cannot be Parsed" );
            return null;
        }
    }


    
    /**
     * Returns the value of the ROLE's NAME child. The callers use it to build per-role element
     * names such as Dev_REQ_FIELD.
     */
    private String GetRoleName( Node iRole )
    {
        Node attributeNode;
        attributeNode = GetFirstAttributeNodeByName( iRole.getFirstChild(), "NAME", "ROLE" );
        return GetAttributeNodeValue( attributeNode );
    }
    
    /**
     * Makes two passes over WEB_ROLES: one counts the ROLE elements to size the array, the next
     * fills it, so the array has no empty slots. Returns an empty array when CR_PROCESS has no
     * children or no WEB_ROLES, and null with an error set if anything throws.
     */
    private Node[] GetRoles( Node fieldConfigurationRootNode, PTError err )
    {
        Node roleNode, elementName = null;
        try
        {
            if ( fieldConfigurationRootNode.hasChildNodes() )
            {
                roleNode = GetFirstObjectNodeByName( fieldConfigurationRootNode.getFirstChild(),
                        "WEB_ROLES", "CR_PROCESS" );
            }
            else
            {
                return new Node[0];
            }
            
            if ( roleNode == null )
                return new Node[0];
            
            int nRoles = 0;
            Node aRole = GetFirstObjectNodeByName( roleNode.getFirstChild(), "ROLE", "WEB_ROLES" );
            while ( aRole != null )
            {
            	nRoles++;
            	aRole = GetNextObjectNodeByName( aRole, "ROLE" );
            }
            Node result[] = new Node[nRoles];
            
            roleNode = GetFirstObjectNodeByName( fieldConfigurationRootNode.getFirstChild(), "WEB_ROLES", "CR_PROCESS" );
            elementName = GetFirstObjectNodeByName( roleNode.getFirstChild(), "ROLE", "WEB_ROLES" );
            int i = 0;
            while ( elementName != null )
            {
            	result[i++] = elementName;
            	elementName = GetNextObjectNodeByName( elementName, "ROLE" );
            }
            
            return result; 
        }
        catch (Exception Ex)
        {
            log.info( "XML File cannot be Parsed" );
            err.setGeneralError( "XML File cannot be Parsed" );
            return null;
        }        
    }

    /**
     * Fills a JSONArray with the definitions of the custom attributes and adds the missing default ones
     * @param sourceAttributesNode DOM XML Node 
     * @param version tool version; for "5.1" the relationship defaults are not added
     * @param err Error value used to report any errors during parsing
     * @return JSONArray of attribute definitions, the ones read so far on errors
     */
    
    private JSONArray getAttributeDefinitions( Node sourceAttributesNode, String version, PTError err )
    {
    	// Builds one 17-element row per source ATTRIBUTE in document order, then appends default
    	// rows for built-in attributes the document lacks. A missing NAME or TYPE stops the method
    	// with the rows built so far and an error set.
    	JSONArray result = new JSONArray();
        if (sourceAttributesNode == null)
        	return result;
        UniqueIconPicker iconPicker = new UniqueIconPicker( RelationshipIcons.getNames() );
        
        Node elementName = null;
        Node attributeNode;
        String nodeValue;
        boolean hasFieldNone = false;
        boolean hasFieldModifyUser = false;
        boolean hasFieldModifyTime = false;
        boolean hasFieldAssocCV = false;
        boolean hasFieldHasAssocCV = false;
        boolean hasFieldAssocTask = false;

        // A SOURCE_ATTRIBUTES element with no children is an error here. An absent element was
        // already handled above as an empty result.
        if ( sourceAttributesNode.hasChildNodes() )
        {
            elementName = GetFirstObjectNodeByName( sourceAttributesNode.getFirstChild(),
                    "ATTRIBUTE", "SOURCE_ATTRIBUTES" );
        }
        else
        {
            log.info( "SOURCE_ATTRIBUTES:ATTRIBUTE is Invalid" );
            err.setGeneralError( "SOURCE_ATTRIBUTES:ATTRIBUTE is Invalid" );
            return result;
        }

        while ( elementName != null )
        {
            JSONArray attributeDef = new JSONArray();
            if ( elementName.hasChildNodes() )
            {
                attributeNode = elementName.getFirstChild();
            }
            else
            {
                log.info( "ATTRIBUTE is Invalid" );
                err.setGeneralError( "ATTRIBUTE is Invalid" );
                return result;
            }

            // each attribute will be mapped to a NAME, TYPE, WEB_TYPE, ALIAS and QUERY_ATTRIBUTE(Singled
            // Queried)
            // ATTRIBUTE attributes

            attributeNode = GetFirstAttributeNodeByName( attributeNode, "NAME", "ATTRIBUTE" );

            if ( attributeNode == null )
            {
                log.info( "ATTRIBUTE:NAME is Invalid" );
                err.setGeneralError( "ATTRIBUTE:NAME is Invalid" );
                return result;
            }

            String attributeName = GetAttributeNodeValue( attributeNode );

            attributeDef.add( attributeName ); // element with index 0
            
            // These flags record which built-in names the document defines, so the defaults added
            // after the loop do not duplicate them. Names match exactly and with case, so
            // "Modify_Time" does not count as modify_time.
            if ( attributeName.equals( "NONE" ) ) 
            {
                hasFieldNone = true;
            }
            
            if ( attributeName.equals( "modify_time" ) )
            {
                hasFieldModifyTime = true;
            }
            
            if ( attributeName.equals( "modify_user" ) )
            {
                hasFieldModifyUser = true;
            }
            
            if ( attributeName.equals( "associated_cv" ) )
            {
            	hasFieldAssocCV = true;
            }
            
            if ( attributeName.equals( "has_associated_cv" ) )
            {
            	hasFieldHasAssocCV = true;
            }
            
            if ( attributeName.equals( "has_associated_task" ) )
            {
            	hasFieldAssocTask = true;
            }
          
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(), "TYPE",
                    "ATTRIBUTE" );

            if ( attributeNode == null )
            {
                log.info( "ATTRIBUTE:TYPE is Invalid" );
                err.setGeneralError( "ATTRIBUTE:TYPE is Invalid" );
                return result;
            }
            attributeDef.add( GetAttributeNodeValue( attributeNode ) ); // element with index 1
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(), "WEB_TYPE",
                    "ATTRIBUTE" );
            // nodeValue keeps the WEB_TYPE for the icon choice further down. It is null when
            // WEB_TYPE is absent.
            nodeValue = ( attributeNode == null ) ? null : GetAttributeNodeValue( attributeNode );
             // Web Type is optional so we deal with
            attributeDef.add( nodeValue ); // it here
            // this is optional, so deal with gracefully. If its null, just tell it its null.
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(), "ALIAS",
                    "ATTRIBUTE" );
            attributeDef.add( ( attributeNode == null ) ? "" : GetAttributeNodeValue( attributeNode ) ); // element
                                                                                                 // with
                                                                                                 // index
                                                                                                 // 3
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "QUERY_ATTRIBUTE", "ATTRIBUTE" );
            // Flags are stored as JSON booleans. QUERY_ATTRIBUTE counts as true only for "true" in
            // any case, and is false when absent.
            attributeDef.add( ( attributeNode == null ) ? false : ( GetAttributeNodeValue(
                    attributeNode).compareToIgnoreCase( "true" ) == 0 ) ); // element with index
                                                                        // 4
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "DEPENDENT_ATTRS", "ATTRIBUTE" );
            attributeDef.add( ( attributeNode == null ) ? "" : GetAttributeNodeValue( attributeNode ) ); // element
                                                                                                 // with
                                                                                                 // index
                                                                                                 // 5

            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "REPORT_ATTRIBUTE", "ATTRIBUTE" );

            // if no report_attribute, we inplicitly assume it is to be reported on

            attributeDef.add( ( attributeNode == null ) ? true
                                                       : (GetAttributeNodeValue( attributeNode ).compareToIgnoreCase( "true" ) == 0) ); // element with
                                                                                             // index 6

            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "LISTBOX_VALUES", "ATTRIBUTE" );
            attributeDef.add( ( attributeNode == null ) ? "" : GetAttributeNodeValue( attributeNode ) ); // element
                                                                                                 // with
                                                                                                 // index
                                                                                                 // 7
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "LISTBOX_LABELS", "ATTRIBUTE" );
            attributeDef.add( ( attributeNode == null ) ? "" : GetAttributeNodeValue( attributeNode ) ); // element
                                                                                                 // with
                                                                                                 // index
                                                                                                 // 8
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "POST_TRIGGER", "ATTRIBUTE" );
            attributeDef.add( ( attributeNode == null ) ? "" : GetAttributeNodeValue( attributeNode ) ); // element
                                                                                                 // with
                                                                                                 // index
                                                                                                 // 9
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "POST_MODIFY_ONLY_TRIGGER", "ATTRIBUTE" );

            // if no POST_MODIFY_ONLY_TRIGGER, we inplicitly assume it is to be true

            attributeDef.add( ( attributeNode == null ) ? true
                                                       : ( GetAttributeNodeValue( attributeNode).compareToIgnoreCase( "true" ) == 0) ); // element
                                                                                                  // with
                                                                                                  // index
                                                                                                  // 10
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "USER_PREF_ATTRIBUTE", "ATTRIBUTE" );
            // USER_PREF_ATTRIBUTE, like QUERY_ATTRIBUTE and TRIGGER_ATTRIBUTE, is false when
            // absent, while REPORT_ATTRIBUTE and POST_MODIFY_ONLY_TRIGGER are true when absent.
            attributeDef.add( ( attributeNode == null ) ? false : ( GetAttributeNodeValue(
                    attributeNode).compareToIgnoreCase( "true" ) == 0 ) ); // element with
                                                                               // index 11
                                                                               
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "DESCRIPTION", "ATTRIBUTE" );
            attributeDef.add( ( attributeNode == null ) ? "" : GetAttributeNodeValue( attributeNode ) ); // element
                                                                                               // with
                                                                                               // index
                                                                                               // 12
            
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "TRIGGER_ATTRIBUTE", "ATTRIBUTE" );
            attributeDef.add( ( attributeNode == null ) ? false : ( GetAttributeNodeValue( attributeNode ).compareToIgnoreCase( "true" ) == 0 ) ); // element
                                                                                                                               // with
                                                                                                                               // index
                                                                                                                               // 13
            
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "POST_RELATION_TRIGGER_TYPE", "ATTRIBUTE" );
            attributeDef.add( ( attributeNode == null ) ? "" : GetAttributeNodeValue( attributeNode ) ); // element
            																		             // with
            																		             // index
            																			 	             // 14   

            String iconName;
            // Icons apply only to relation attributes, meaning WEB_TYPE exactly "CCM_RELATION" and
            // a name other than "NONE". An ICON given in the document wins. Otherwise the picker
            // supplies one for the attribute name. Every other attribute gets an empty string.
            if ( "CCM_RELATION".equals( nodeValue) && !"NONE".equals( attributeName ) )
            {
                attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                        "ICON", "ATTRIBUTE" );
                if ( attributeNode == null )
                {                                                                            // element
                                                                                           // with
                																				   // index
                                                                                           // 15
                    iconName = iconPicker.nextIcon( attributeName );    
                }
                else
                {
                    iconName = GetAttributeNodeValue( attributeNode );
                }
            }
            else
            {
                iconName = "";
                
            }
            attributeDef.add( iconName );        

            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "ENABLED_IN_BROWSE_QUERIES", "ATTRIBUTE" );
            // ENABLED_IN_BROWSE_QUERIES uses Boolean.valueOf, so only "true" in any case is true,
            // and an absent element means true.
            attributeDef.add( ( attributeNode == null ) ? true : ( Boolean.valueOf( GetAttributeNodeValue( attributeNode ) ).booleanValue() ) ); // element
			 // with
			// index
			 //	16                                                                                                                             

            elementName = GetNextObjectNodeByName( elementName, "ATTRIBUTE" );

            result.add( attributeDef );
        }

        if ( !hasFieldNone )
        {
            // Defaults are appended in this order: NONE, modify_time, modify_user, then the three
            // relationship attributes. They come after all document attributes, so document rows
            // keep their indexes.
            result.add( buildAttributeDefinition( "NONE", "child", "CCM_RELATION", "Copy", false, "", false, "", "", "", true, false, "", false, "", "", false ) );
        }
           
        if ( !hasFieldModifyTime )
        {
            result.add( buildAttributeDefinition( "modify_time", "time", "CCM_DATE", "Last Modified Time", true, "", true, "", "", "", true, false, "The time when the object was last modified.", false, "", "", false ) );
        }
        
        if ( !hasFieldModifyUser )
        {
            result.add( buildAttributeDefinition( "modify_user", "string", "CCM_READONLY", "Last Modified User", true, "", true, "", "", "", true, false, "The user who last modified the object.", false, "", "", false ) );
        }
        
        // For version "5.1" only the first three defaults are added. Any other version string,
        // including the "3.5" default, also gets associated_cv, has_associated_cv and
        // has_associated_task when they are missing.
        if ( "5.1".equals(version) )
        {
        	return result;
        }
        
        if ( !hasFieldAssocCV )
        {
            result.add( buildAttributeDefinition( "associated_cv", "child", "CCM_RELATION", "Associated Objects", false, "", false, "", "", "", true, false, "Relationship that displays the associated objects of the task.", false, "", iconPicker.nextIcon( "associated_cv" ), true ) );

        }
        
        if ( !hasFieldHasAssocCV )
        {
            result.add( buildAttributeDefinition( "has_associated_cv", "child", "CCM_RELATION", "Tasks for Object", false, "", false, "", "", "", true, false, "Relationship that displays the associated tasks of the object.", false, "", iconPicker.nextIcon( "has_associated_cv" ), true ) );
        }
        
        if ( !hasFieldAssocTask )
        {
            result.add( buildAttributeDefinition( "has_associated_task", "child", "CCM_RELATION", "Associated CRs", false, "", false, "", "", "", true, false, "Relationship that displays the associated CRs of a task.", false, "", iconPicker.nextIcon( "has_associated_task" ), true ) );
        }

        return result;
    }
    
    /**
     * Builds a row in the same 17-column order as the loop above: name, type, web type, alias
     * title, query flag, dependent attributes, report flag, listbox values, listbox labels, post
     * trigger, post-modify-only flag, user preference flag, description, trigger flag, post
     * relation trigger type, icon and browse flag.
     */
    private static JSONArray buildAttributeDefinition( final String name, final String type, final String webtype,
            final String title, final boolean can_query, final String dep_attrs, final boolean can_report, final String listbox_values, final String listbox_display,
            final String cv_trigger, final boolean must_modify_to_trigger, final boolean user_preference,
            final String description, final boolean is_post_trigger_type_attribute, final String post_trigger_type, final String icon_name, final boolean enabled_in_browse_queries )
    {
        JSONArray attributeDef = new JSONArray();
        
        attributeDef.add( name );
        attributeDef.add( type );
        attributeDef.add( webtype );
        attributeDef.add( title );
        attributeDef.add( can_query );
        attributeDef.add( dep_attrs );
        attributeDef.add( can_report );
        attributeDef.add( listbox_values );
        attributeDef.add( listbox_display );
        attributeDef.add( cv_trigger );
        attributeDef.add( must_modify_to_trigger );
        attributeDef.add( user_preference );
        attributeDef.add( description );
        attributeDef.add( is_post_trigger_type_attribute );
        attributeDef.add( post_trigger_type );
        attributeDef.add( icon_name );
        attributeDef.add( enabled_in_browse_queries );
        
        return attributeDef;
    }    

	
	/**
	 * Builds the state entries of a life cycle.
	 * 
	 * @param crProcessNode node the web roles are read from
	 * @param lifeCycleNode LIFE_CYCLE node holding the STATE entries
	 * @param processIndex index of the process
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
	private String GetStateData(Node crProcessNode, Node lifeCycleNode, int processIndex, PTError error) {
		try {
			Node tempAttrNode = null;
			boolean copyState = false;
			StringBuilder sb = new StringBuilder(128);
			// A lifecycle with no children at all fails here, before any state array is written.
			if (!lifeCycleNode.hasChildNodes()) {
				String err = "LIFE_CYCLE:STATE is Invalid";
				log.info(err);
				error.setGeneralError(err);
				return null;
			}
			int ind = 0;
			Node node = GetFirstObjectNodeByName(lifeCycleNode.getFirstChild(), "STATE", "LIFE_CYCLE");
			// Every state slot lives under CR_PROCESS[3][processIndex][4][ind][field]. For
			// processIndex 2, the second state's LABEL is CR_PROCESS[3][2][4][1][2].
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4] = new Array(); //STATE");
			sb.append(PTUtility.Line_Separator);
			// If There are no states then exit...
			if (node == null) return sb.toString();
			
			// state
			while (node!=null){
				sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "] = new Array(); //STATE");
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
				sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][0] = " 
				+StringUtils.valueToJSString(GetAttributeNodeValue(tempAttrNode)) + "; //NAME");
				sb.append(PTUtility.Line_Separator);
				// A state named exactly "COPY", with that case, stops the virtual COPY state from
				// being added after the loop.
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
				sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][1] = " 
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
				sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][2] = " 
				+StringUtils.valueToJSString(GetAttributeNodeValue(tempAttrNode)) + "; //LABEL");
				sb.append(PTUtility.Line_Separator);
				
				// PT_DATE_ATTR(3)
				tempAttrNode = GetFirstAttributeNodeByName(node.getFirstChild(), "PT_DATE_ATTR", "STATE");
				sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][3] = " 
				+StringUtils.valueToJSString((tempAttrNode==null) ? null:GetAttributeNodeValue(tempAttrNode)) + "; //PT_DATE_ATTR");
				sb.append(PTUtility.Line_Separator);
				
				// PT_USER_ATTR(4)
				tempAttrNode = GetFirstAttributeNodeByName(node.getFirstChild(), "PT_USER_ATTR", "STATE");
				sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][4] = " 
				+StringUtils.valueToJSString((tempAttrNode==null) ? null:GetAttributeNodeValue(tempAttrNode)) + "; //PT_USER_ATTR");
				sb.append(PTUtility.Line_Separator);
			
				// PT_COMMENT_ATTR(5)
				tempAttrNode = GetFirstAttributeNodeByName(node.getFirstChild(), "PT_COMMENT_ATTR", "STATE");
				sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][5] = " 
				+StringUtils.valueToJSString((tempAttrNode==null) ? null:GetAttributeNodeValue(tempAttrNode)) + "; //PT_COMMENT_ATTR");
				sb.append(PTUtility.Line_Separator);
				
				// ROLE_SECURITY(6)
				String rtnVal = GetRoleSecurityData(processIndex, ind, 4, 6, node, "STATE", error);
				if (rtnVal==null || error.isFatalError()){
					String err = "STATE:ROLE_SECURITY is Invalid";
					log.info(err);
					error.setGeneralError(err);
					return null;
				}
				sb.append(rtnVal);
		
				// USER_SECURITY (7)
				rtnVal = GetUserSecurityData(processIndex, ind, 4, 7, node, "STATE", error);
				if (rtnVal==null || error.isFatalError()){
					String err = "STATE:USER_SECURITY is Invalid";
					log.info(err);
					error.setGeneralError(err);
					return null;
				}
				sb.append(rtnVal);
		
				// ATTR_SECURITY(8)
				rtnVal = GetAttrSecurityData(processIndex, ind, 4, 8, node, "STATE", error);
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
					sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][9] = " 
					+"false; //ASSOCIATE_TASK");
					sb.append(PTUtility.Line_Separator);
				}
				else {
					// When the system supports tasks, ASSOCIATE_TASK is written as the raw element
					// text, not a quoted string, and otherwise as false. A missing element gives
					// false in both cases.
					sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][9] = " 
					+(PTUtility.getSystemData().SupportTasks() ? GetAttributeNodeValue(tempAttrNode) : "false") + "; //ASSOCIATE_TASK");
					sb.append(PTUtility.Line_Separator);
				}
		
				// REQ_FIELD(10)
				rtnVal = GetReqAttributeData(processIndex, ind, 4, 10, node, error);
				if (rtnVal==null || error.isFatalError()){
					String err = "STATE:REQ_FIELD is Invalid";
					log.info(err);
					error.setGeneralError(err);
					return null;
				}
				sb.append(rtnVal);
		
				// OPT_FIELDS(11)
				rtnVal = GetOptAttributeData(processIndex, ind, 4, 11, node, error);
				if (rtnVal==null || error.isFatalError()){
					String err = "STATE:OPT_FIELD is Invalid";
					log.info(err);
					error.setGeneralError(err);
					return null;
				}
				sb.append(rtnVal);
			
				// READ_ONLY_FIELDS(12)
				rtnVal = GetROAttributeData(processIndex, ind, 4, 12, node, error);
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
					sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][13] = " 
					+"'Ignore'; //META_STATE");
					sb.append(PTUtility.Line_Separator);
				}
				else {
					sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][13] = " 
					+"'" + GetAttributeNodeValue(tempAttrNode) + "'; //META_STATE");
					sb.append(PTUtility.Line_Separator);
				}
			
				// ROLE BASED DIALOGS (14)
				Node temp[];
				int nrole, j;
				// The web roles are read again for every state, so each state's slot 14 has one
				// entry per ROLE under WEB_ROLES.
				try{
					temp = GetRoles(crProcessNode, error);
				}
				catch (Exception ex) {
					String err = "WEB_ROLES are Invalid: " + ex.getMessage();
					log.info(err);
					temp = new Node[0];
				}
				nrole = temp.length;
				j = 0;
				sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][14] = new Array(); //ROLE BASED DIALOGS");
				sb.append(PTUtility.Line_Separator);
				while (j<nrole) {
					sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][14][" + j + "] = new Array(); //ROLE DIALOG");
					sb.append(PTUtility.Line_Separator);
					String roleName = GetRoleName(temp[j]);
					// REQ_FIELD
					rtnVal = GetReqAttributeData(processIndex, ind, 4, 0, node, roleName, j, 14, error);
					if (rtnVal==null || error.isFatalError()){
						String err = "STATE:REQ_FIELD is Invalid for Role: " + roleName;
						log.info(err);
						error.setGeneralError(err);
						return null;
					}
					sb.append(rtnVal);
		
					// OPT_FIELDS
					rtnVal = GetOptAttributeData(processIndex, ind, 4, 1, node, roleName, j, 14, error);
					if (rtnVal==null || error.isFatalError()){
						String err = "STATE:OPT_FIELD is Invalid for Role: " + roleName;
						log.info(err);
						error.setGeneralError(err);
						return null;
					}
					sb.append(rtnVal);
			
					// READ_ONLY_FIELDS
					rtnVal = GetROAttributeData(processIndex, ind, 4, 2, node, roleName, j, 14, error);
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
					sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][15] = " 
					+"false; //DISASSOCIATE_TASK");
					sb.append(PTUtility.Line_Separator);
				}
				else {
					sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][15] = " 
					+(PTUtility.getSystemData().SupportTasks() ? GetAttributeNodeValue(tempAttrNode) : "false") + "; //DISASSOCIATE_TASK");
					sb.append(PTUtility.Line_Separator);
				}
				
				node = GetNextObjectNodeByName(node,"STATE");
				ind++;
			}
			// When no state is named COPY, one more state is added at index ind, which equals the
			// number of real states. It has a fixed name, description and label, empty lists, and
			// META_STATE 'Ignore'.
			if (copyState) return sb.toString();
			
			// Add a virtual COPY state when none was defined
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "] = new Array(); //STATE");
			sb.append(PTUtility.Line_Separator);
			// NAME(0)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][0] = " 
			+StringUtils.valueToJSString("COPY") + "; //NAME");
			sb.append(PTUtility.Line_Separator);
			// DESCRIPTION(1)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][1] = " 
			+StringUtils.valueToJSString("Virtual State for CR copy creation") + "; //DESCRIPTION");
			sb.append(PTUtility.Line_Separator);
			// LABEL(2)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][2] = " 
			+StringUtils.valueToJSString("Copy Change Request") + "; //LABEL");
			sb.append(PTUtility.Line_Separator);
			// PT_DATE_ATTR(3)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][3] = " 
			+"''; //PT_DATE_ATTR");
			sb.append(PTUtility.Line_Separator);
			// PT_USER_ATTR(4)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][4] = " 
			+"''; //PT_USER_ATTR");
			sb.append(PTUtility.Line_Separator);
			// PT_COMMENT_ATTR(5)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][5] = " 
			+"''; //PT_COMMENT_ATTR");
			sb.append(PTUtility.Line_Separator);
			// ROLE_SECURITY(6)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][6] = new Array(); //ROLE_SECURITY ENTRIES");
			sb.append(PTUtility.Line_Separator);
			// USER_SECURITY(7)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][7] = new Array(); //USER_SECURITY ENTRIES");
			sb.append(PTUtility.Line_Separator);
			// ATTR_SECURITY(8)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][8] = new Array(); //ATTR_SECURITY ENTRIES");
			sb.append(PTUtility.Line_Separator);
			// ASSOCIATE_TASK(9)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][9] = " 
			+"false; //ASSOCIATE_TASK");
			sb.append(PTUtility.Line_Separator);
			// REQ_FIELD(10)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][10] = new Array(); //REQ_FIELD");
			sb.append(PTUtility.Line_Separator);
			// OPT_FIELDS(11)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][11] = new Array(); //OPT_FIELD");
			sb.append(PTUtility.Line_Separator);
			// READ_ONLY_FIELDS(12)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][12] = new Array(); //READ_ONLY_FIELD");
			sb.append(PTUtility.Line_Separator);
			// META_STATE(13)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][13] = " 
			+"'Ignore'; //META_STATE");
			sb.append(PTUtility.Line_Separator);
			// ROLE BASED DIALOGS (14)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][14] = new Array(); //ROLE BASED DIALOGS");
			sb.append(PTUtility.Line_Separator);
			// DISASSOCIATE_TASK(15)
			sb.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][4][" + ind + "][15] = " 
			+"false; //DISASSOCIATE_TASK");
			sb.append(PTUtility.Line_Separator);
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
	 * @param processIndex second array index
	 * @param stateIndex fourth array index
	 * @param fieldIndex third array index
	 * @param slotIndex fifth array index
	 * @param node node holding the ROLE_SECURITY entries
	 * @param parentEntity name of the parent entity
	 * @param error receives the error on failure
	 * @return script text, or null on error. Each entry holds:
	 *
	 *	[0]	NAME
	 *	[1]	ATTR_SECURITY ENTRIES
	 */
	private String GetRoleSecurityData(int processIndex, int stateIndex,int fieldIndex, int slotIndex, Node node, String parentEntity, PTError error) {
		try {
			Node child = null;
			Node child2 = null;
			// The path order is [3][processIndex][fieldIndex][stateIndex][slotIndex], with fieldIndex
			// before stateIndex. From GetStateData, processIndex 2, state 0 and slot 6 give
			// CR_PROCESS[3][2][4][0][6].
			StringBuilder secBuf = new StringBuilder(128);
			int ind;
			
			// First set up the main ARRAY
			secBuf.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "] = new Array(); //"
					+ "ROLE_SECURITY ENTRIES");

			secBuf.append(PTUtility.Line_Separator);
			// Test for Children
			if (!node.hasChildNodes()) return secBuf.toString();
			
			// If not, test for ROLE_SECURITY
			child = GetFirstObjectNodeByName(node.getFirstChild(),
					"ROLE_SECURITY", parentEntity);
			// start for each ROLE_SECURITY
			ind = 0;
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
				secBuf.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "][" + ind + "] = new Array(); //ROLE_SECURITY");
				secBuf.append(PTUtility.Line_Separator);
				// Add NAME into first array element
				secBuf.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "][" + ind + "][0] = " + StringUtils.valueToJSString(GetAttributeNodeValue(child2)) + "; //NAME");
				secBuf.append(PTUtility.Line_Separator);
				
				// JSONArray of ATTR_SECURITY ENTRIES
				JSONArray attrSecArr = GetSecurityAttributeData(false, child, "ROLE_SECURITY");
				// Print it into JS format
				secBuf.append(" // Role security attribute entries");
				secBuf.append(PTUtility.Line_Separator);
				secBuf.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "][" + ind + "][1] = " 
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


	//This data is basically used for forming the script, that's why JavaScript formatting is used

	private String GetUserSecurityData(int processIndex,int stateIndex,int fieldIndex,int slotIndex,Node nodUserSecurity,String stXmlName,PTError ptError){
		// Builds the USER_SECURITY container the same way the role-security builder does. Each
		// entry gets its NAME at [0] and a JSON list of its ATTRIBUTE names at [1]. An entry
		// without children or without NAME fails the whole build.
		try{
			Node nodObject=null;
			Node nodAttribute=null;
			JSONArray arrayCrSecCrEnt=null;
			StringBuilder sbScript=new StringBuilder(128);

			sbScript.append("CR_PROCESS_DATA");
			sbScript.append(".");
			sbScript.append("CR_PROCESS");
			// The index order is processIndex, fieldIndex, stateIndex, slotIndex, which is not the
			// parameter order. For example processIndex=1, stateIndex=2, fieldIndex=3, slotIndex=4
			// gives "CR_PROCESS[3][1][3][2][4] = new Array();".
			sbScript.append("[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "] = new Array(); //" + "USER_SECURITY" + " ENTRIES");
			sbScript.append(PTUtility.Line_Separator);

			if(!nodUserSecurity.hasChildNodes()){
				return sbScript.toString();
			}
			int icr=0;
			nodObject=GetFirstObjectNodeByName(nodUserSecurity.getFirstChild(),"USER_SECURITY",stXmlName);
			while(nodObject!=null){
				if(!nodObject.hasChildNodes()){
					log.info("USER_SECURITY is Invalid");
					ptError.setGeneralError("USER_SECURITY is Invalid");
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
				sbScript.append("[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "][" + icr + "] = new Array(); //" + "USER_SECURITY");
				

				sbScript.append(PTUtility.Line_Separator);
				sbScript.append("CR_PROCESS_DATA");
				sbScript.append(".");
				sbScript.append("CR_PROCESS");
				sbScript.append("[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "][" + icr + "][0] = ");
				sbScript.append(StringUtils.valueToJSString(GetAttributeNodeValue(nodAttribute)));
				sbScript.append("; //NAME");
				sbScript.append(PTUtility.Line_Separator);
				// The attribute list is read without values, so each element is a one-item array
				// such as ["crstatus"].
				arrayCrSecCrEnt=GetSecurityAttributeData(false,nodObject,"USER_SECURITY");
				sbScript.append(" // User security attribute entries");
				
				sbScript.append(PTUtility.Line_Separator);
				sbScript.append("CR_PROCESS_DATA");
				sbScript.append(".");
				sbScript.append("CR_PROCESS");
				sbScript.append("[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "][" + icr + "][1] = ");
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
	/**
	 * Like the user-security builder, but each ATTR_SECURITY entry also gets the optional ROLE at
	 * [2]. For example, entry 0 of transition 3 in lifecycle 1 sits in slot 12, so its ROLE goes
	 * to [3][1][5][3][12][0][2].
	 */
	private String GetAttrSecurityData(int processIndex,int stateIndex,int fieldIndex,int slotIndex,Node nodAttrSecurity,String stXmlName,PTError ptError){
		try{
			Node nodObject=null;
			Node nodAttribute=null;
			JSONArray arraySec=null;
			StringBuilder sbScript=new StringBuilder(128);

			sbScript.append("CR_PROCESS_DATA");
			sbScript.append(".");
			sbScript.append("CR_PROCESS");
			sbScript.append("[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "] = new Array(); //" + "ATTR_SECURITY" + " ENTRIES");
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
				sbScript.append("[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "][" + icr + "] = new Array(); //" + "ATTR_SECURITY");
				

				sbScript.append(PTUtility.Line_Separator);
				sbScript.append("CR_PROCESS_DATA");
				sbScript.append(".");
				sbScript.append("CR_PROCESS");
				sbScript.append("[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "][" + icr + "][0] = ");
				sbScript.append(StringUtils.valueToJSString(GetAttributeNodeValue(nodAttribute)));
				sbScript.append("; //NAME");
				sbScript.append(PTUtility.Line_Separator);
				arraySec=GetSecurityAttributeData(false,nodObject,"ATTR_SECURITY");
				sbScript.append(" // Attribute security attribute entries");
				
				sbScript.append(PTUtility.Line_Separator);
				sbScript.append("CR_PROCESS_DATA");
				sbScript.append(".");
				sbScript.append("CR_PROCESS");
				sbScript.append("[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "][" + icr + "][1] = ");
				sbScript.append(arraySec.serialize());
				sbScript.append(";");
				

				sbScript.append(PTUtility.Line_Separator);
				nodAttribute=GetFirstAttributeNodeByName(nodObject.getFirstChild(),"ROLE","ATTR_SECURITY");
				sbScript.append("CR_PROCESS_DATA");
				sbScript.append(".");
				sbScript.append("CR_PROCESS");
				sbScript.append("[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "][" + icr + "][2] = ");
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
	/**
	 * BRANCH_SECURITY entries use a different layout: [0] is the attribute list with values, [1]
	 * the ROLE and [2] the EQUALITY. Entries are not checked for children or NAME. The attribute
	 * list is read with values, so each element is a [name, value] pair.
	 */
	private String GetBranchSecurityData(int processIndex,int stateIndex,int fieldIndex,int slotIndex,Node nodBranchSecurity,String stXmlName,PTError ptError){
		try{
			Node nodObject=null;
			Node nodAttribute=null;
			JSONArray arraySec=null;
			StringBuilder sbScript=new StringBuilder(128);

			sbScript.append("CR_PROCESS_DATA");
			sbScript.append(".");
			sbScript.append("CR_PROCESS");
			sbScript.append("[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "] = new Array(); //" + "BRANCH_SECURITY" + " ENTRIES");
			sbScript.append(PTUtility.Line_Separator);

			if(!nodBranchSecurity.hasChildNodes()){
				return sbScript.toString();
			}
			int icr=0;
			nodObject=GetFirstObjectNodeByName(nodBranchSecurity.getFirstChild(),"BRANCH_SECURITY",stXmlName);
			while(nodObject!=null){
				sbScript.append("CR_PROCESS_DATA");
				sbScript.append(".");
				sbScript.append("CR_PROCESS");
				sbScript.append("[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "][" + icr + "] = new Array(); //" + "BRANCH_SECURITY");
				

				sbScript.append(PTUtility.Line_Separator);
				arraySec=GetSecurityAttributeData(true,nodObject,"BRANCH_SECURITY");
				sbScript.append(" // Branch security attribute entries");
				
				sbScript.append(PTUtility.Line_Separator);
				sbScript.append("CR_PROCESS_DATA");
				sbScript.append(".");
				sbScript.append("CR_PROCESS");
				sbScript.append("[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "][" + icr + "][0] = ");
				sbScript.append(arraySec.serialize());
				sbScript.append(";");

				sbScript.append(PTUtility.Line_Separator);
				
				nodAttribute=GetFirstAttributeNodeByName(nodObject.getFirstChild(),"ROLE","BRANCH_SECURITY");
				sbScript.append("CR_PROCESS_DATA");
				sbScript.append(".");
				sbScript.append("CR_PROCESS");
				sbScript.append("[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "][" + icr + "][1] = ");
				sbScript.append(StringUtils.valueToJSString(nodAttribute == null ? null : GetAttributeNodeValue(nodAttribute)));
				sbScript.append("; //ROLE");
				sbScript.append(PTUtility.Line_Separator);
				
				nodAttribute=GetFirstAttributeNodeByName(nodObject.getFirstChild(),"EQUALITY","BRANCH_SECURITY");
				sbScript.append("CR_PROCESS_DATA");
				sbScript.append(".");
				sbScript.append("CR_PROCESS");
				sbScript.append("[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + slotIndex + "][" + icr + "][2] = ");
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
	 * Returns a JSON array with one entry per usable ATTRIBUTE under nodXmlSec: [name], or [name,
	 * value] when bHasValue is set. For example, NAME crstatus with VALUE open gives
	 * [["crstatus","open"]]. Entries with no children or an empty NAME are skipped with a warning.
	 */
	private JSONArray GetSecurityAttributeData(boolean bHasValue,Node nodXmlSec,String stXmlName){
		Node nodAttrSecAttribute=null;
		JSONArray arr=new JSONArray();
		if(!nodXmlSec.hasChildNodes()){
			return arr;
		}
		String stAttrName=null,stAttrVal=null;
		JSONArray arrayAttr=null;
		nodAttrSecAttribute=GetFirstObjectNodeByName(nodXmlSec.getFirstChild(),"ATTRIBUTE",stXmlName);
		while(nodAttrSecAttribute!=null){
			if(!nodAttrSecAttribute.hasChildNodes()){
				log.warn("Attribute entry is invalid");
			}else{
				stAttrName=XmlMgrBase.getChildElementValue(nodAttrSecAttribute,"NAME");
				if(stAttrName==null || stAttrName.equals("")){
					log.warn("Attribute entry ATTRIBUTE/NAME is invalid");
				}else{
					arrayAttr=new JSONArray();
					arrayAttr.add(stAttrName);
					if(bHasValue){
						stAttrVal=XmlMgrBase.getChildElementValue(nodAttrSecAttribute,"VALUE");
						// A missing VALUE drops the whole entry, so a branch list never holds a
						// name without its value.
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
		}
		return arr;

	}


	// Log4j logger for this class

	/**
	 * Builds the JavaScript text that fills CR_PROCESS_DATA.CR_PROCESS[3][processIndex][5] with one
	 * array per TRANSITION under pLifeCycleNode. Any missing required part sets a general error on
	 * pError and returns null, so a caller never gets partial script.
	 */
	private String GetTransitionData(Node crProcessNode, Node pLifeCycleNode,
			int processIndex, PTError pError) {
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
			transitionData.append("[3][" + processIndex + "][5] = new Array(); //"
					+ label);
			transitionData.append(PTUtility.Line_Separator);
			// A lifecycle without TRANSITION elements produces just the empty slot 5.
			if (transitionNode == null) {
				return transitionData.toString();
			}
			// The do-while relies on the null check above. Each pass writes one transition array
			// at [3][processIndex][5][transitionCount], with slots 0 to 20.
			do {
				//
				// Append the Transition Array
				//

				transitionData.append("CR_PROCESS_DATA");
				transitionData.append(".");
				transitionData.append("CR_PROCESS");
				transitionData.append("[3][" + processIndex + "][5]"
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
				transitionData.append("[3]" + "[" + processIndex + "][5]"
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
				transitionData.append("[3]" + "[" + processIndex + "][5]"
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
				transitionData.append("[3]" + "[" + processIndex + "][5]"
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
				transitionData.append("[3]" + "[" + processIndex + "][5]"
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
				transitionData.append("[3][" + processIndex + "][5]" + "["
						+ transitionCount + "][4] = ");
				transitionData
						.append(StringUtils.valueToJSString(GetAttributeNodeValue(propertyNode)));
				transitionData.append("; //" + label);
				transitionData.append(PTUtility.Line_Separator);

				// IGNORE PRE TRANS
				transitionData.append("CR_PROCESS_DATA");
				transitionData.append(".");
				transitionData.append("CR_PROCESS");
				transitionData.append("[3][" + processIndex + "][5]" + "["
						+ transitionCount + "][5] = ''; // deprecated pre-trans");
				transitionData.append(PTUtility.Line_Separator);

				// IGNORE POST TRANS
				transitionData.append("CR_PROCESS_DATA");
				transitionData.append(".");
				transitionData.append("CR_PROCESS");
				transitionData.append("[3][" + processIndex + "][5]" + "["
						+ transitionCount + "][6] = ''; // deprecate post-trans");
				transitionData.append(PTUtility.Line_Separator);

				//
				// Get the REQ ATTRIBUTES
				//
				String attrData = GetReqAttributeData(processIndex, transitionCount,
						5, 7, transitionNode, pError);
				if (attrData == null || pError.isFatalError()) {
					log.info("TRANSITION:REQ_FIELD is Invalid");
					pError.setGeneralError("TRANSITION:REQ_FIELD is Invalid");
					return null;
				}
				transitionData.append(attrData);
				//
				// Get the OPT ATTRIBUTES
				//
				attrData = GetOptAttributeData(processIndex, transitionCount, 5, 8,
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
				attrData = GetROAttributeData(processIndex, transitionCount, 5, 9,
						transitionNode, pError);
				if (attrData == null || pError.isFatalError()) {
					log.info("TRANSITION:RO_FIELD is Invalid");
					pError.setGeneralError("TRANSITION:RO_FIELD is Invalid");
					return null;
				}
				transitionData.append(attrData);
				// Auto-inserted read-only attributes are written into slot 9 after the read-only
				// list, continuing its numbering.
				transitionData.append(forceInTransAttrs(processIndex, transitionCount, 5, 9, transitionNode));

				//
				// Get the Role Based Security
				//
				attrData = GetRoleSecurityData(processIndex, transitionCount, 5, 10,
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
				attrData = GetUserSecurityData(processIndex, transitionCount, 5, 11,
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
				attrData = GetAttrSecurityData(processIndex, transitionCount, 5, 12,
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
				attrData = GetBranchSecurityData(processIndex, transitionCount, 5, 13,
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
				transitionData.append("CR_PROCESS_DATA");
				transitionData.append(".");
				transitionData.append("CR_PROCESS");
				transitionData.append("[3][" + processIndex + "][5]" + "["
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
				// Roles are read from crProcessNode, not from the current transition, so every
				// transition in the loop gets the same role list. A failure here is only logged
				// and treated as no roles, which leaves slot 15 as an empty array.
				try {
					roleData = GetRoles(crProcessNode, pError);
				} catch (Exception ex) {
					log.info("WEB_ROLES are Invalid: " + ex.getMessage());
					roleData = new Node[0];
				}

				int roleCount = roleData.length;
				label = "ROLE BASED DIALOGS";
				transitionData.append("CR_PROCESS_DATA");
				transitionData.append(".");
				transitionData.append("CR_PROCESS");
				transitionData.append("[3][" + processIndex + "][5]" + "["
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
					transitionData.append("[3][" + processIndex + "][5]" + "["
							+ transitionCount + "][15][" + loop + "] = new "
							+ "Array(); //" + label);
					transitionData.append(PTUtility.Line_Separator);

					String roleName = GetRoleName(roleData[loop]);
					attrData = GetReqAttributeData(processIndex, transitionCount, 5, 0,
							transitionNode, roleName, loop, 15, pError);
					if (attrData == null || pError.isFatalError()) {
						log.info("TRANSITION:REQ_FIELD is Invalid " + "for Role: "
								+ roleName);
						pError.setGeneralError("TRANSITION:REQ_FIELD is Invalid "
								+ "for Role: " + roleName);
						return null;
					}
					transitionData.append(attrData);
					attrData = GetOptAttributeData(processIndex, transitionCount, 5, 1,
							transitionNode, roleName, loop, 15, pError);
					if (attrData == null || pError.isFatalError()) {
						log.info("TRANSITION:OPT_FIELD is Invalid " + "for Role: "
								+ roleName);
						pError.setGeneralError("TRANSITION:OPT_FIELD is Invalid "
								+ "for Role: " + roleName);
						return null;
					}
					transitionData.append(attrData);
					attrData = GetROAttributeData(processIndex, transitionCount, 5, 2,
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
				// A missing VALID_SUBMIT defaults to true. A present value is copied into the
				// script without quotes, as are REQUIRE_DIALOG and PRIMARY_TRANSITION below.
				if (propertyNode == null) {
					label = "VALID_SUBMIT";
					transitionData.append("CR_PROCESS_DATA");
					transitionData.append(".");
					transitionData.append("CR_PROCESS");
					transitionData.append("[3][" + processIndex + "][5]" + "["
							+ transitionCount + "][16] = true; //" + label);
					transitionData.append(PTUtility.Line_Separator);

				} else {
					label = "VALID_SUBMIT";
					transitionData.append("CR_PROCESS_DATA");
					transitionData.append(".");
					transitionData.append("CR_PROCESS");
					transitionData.append("[3][" + processIndex + "][5]" + "["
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
				transitionData.append("[3][" + processIndex + "][5]" + "["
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
				transitionData.append("[3][" + processIndex + "][5]" + "["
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
				transitionData.append("[3][" + processIndex + "][5]" + "["
						+ transitionCount + "][19] = ");
				// A missing REQUIRE_DIALOG defaults to true, and a missing PRIMARY_TRANSITION,
				// below, to false.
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
				transitionData.append("[3][" + processIndex + "][5]" + "["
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
				transitionCount++;
			} while (transitionNode != null);
			return transitionData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			pError.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	private int transitionType(Node pNode) {
		// transition type
		// -1 - not a transition / no from state
		// 0 - regular transition
		// 1 - start here
		// 2 - copy
		int retval = -1;
		// Only a node named exactly TRANSITION is classified. Anything else, including null, stays
		// -1.
		if (pNode != null && pNode.getNodeName().equals("TRANSITION")) {
			retval = 0;
			Element elem = getElementByTagName(pNode, "FROM_STATE");
			if (elem == null) {
				return -1;
			}
			String s = getElementValue(elem, true);
			// The match is exact: "START_HERE" gives 1, "COPY" gives 2, and any other FROM_STATE
			// text gives 0.
			if (s.equals("START_HERE")) {
				retval = 1;
			} else if (s.equals("COPY")) {
				retval = 2;
			}
		}
		return retval;
	}

	/**
	 * Adds script for problem_number and crstatus as read-only dialog attributes when the
	 * transition's unprefixed field lists do not name them. A regular transition needs both, a
	 * copy transition only problem_number, and a start transition or non-transition neither. Each
	 * inserted entry uses the 11-element layout with fixed values: type CCM_READONLY, empty label,
	 * height and length "0", sort order -1.
	 */
	private String forceInTransAttrs(int processIndex, int entityIndex, int entityType, int subEntityObjectType, Node pNode) {
		StringBuilder retval = new StringBuilder(128);
		String label = null;
		boolean needProblemNumber = false;
		boolean needCrStatus = false;
		switch (transitionType(pNode)) {
		case 0:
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
		// base is the slot path [3][processIndex][entityType][entityIndex][subEntityObjectType].
		// GetTransitionData passes entityType 5 and subEntityObjectType 9.
		final String base = "CR_PROCESS_DATA" + "." + "CR_PROCESS" + "[3]" + "[" + processIndex
				+ "][" + entityType + "][" + entityIndex + "][" + subEntityObjectType
				+ "]";

		if (needProblemNumber) {
			retval.append("//Auto-inserted attribute" + PTUtility.Line_Separator);
			String attr = base + "[" + idx + "]";
			idx++;
			label = "READ_ONLY_FIELD";
			retval.append(attr + " = new Array(); //" + label + PTUtility.Line_Separator);

			// Report Attribute Name
			label = "NAME";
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
	 * Returns true as soon as attrName appears as an ATTRIBUTE NAME in any of the selected
	 * REQ_FIELD, OPT_FIELD or READ_ONLY_FIELD lists. Only unprefixed element names are looked up,
	 * so a name listed only in a role list such as Dev_REQ_FIELD does not count.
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


	
	/**
	 * Adds up the ATTRIBUTE counts of the selected unprefixed lists, with a missing list adding 0.
	 * forceInTransAttrs asks for the read-only count only, to know where its inserted entries
	 * start.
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
	 * Compares each item's NAME text exactly and with case. A null list or a null name gives
	 * false.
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
	 * JSON form of an attribute list: one 11-element array per ATTRIBUTE, in the order the class
	 * comment gives. Malformed entries, meaning no children, no NAME or no TYPE, are skipped with
	 * a warning, so the result can be shorter than the number of ATTRIBUTE elements. A null or
	 * childless FieldNode gives [].
	 */
	private JSONArray GetFieldAttributeData( Node FieldNode, String sFieldType )
	{
		Node AttrNode = null;
		Node tmpNode = null;
		JSONArray elem = null;
		JSONArray jsArray = new JSONArray();
		
		if( FieldNode != null && FieldNode.hasChildNodes() )
		{
			AttrNode = GetFirstObjectNodeByName(
										FieldNode.getFirstChild(),
										"ATTRIBUTE", sFieldType );
			while( AttrNode != null )
			{
				elem = null;
				elem = new JSONArray();
				// if no children - continue.
				if (AttrNode.hasChildNodes() == false )
				{
					log.warn("A process ATTRIBUTE is malformed");
					AttrNode = GetNextObjectNodeByName( AttrNode,
											"ATTRIBUTE" );
					continue;
				}	

				tmpNode = GetFirstAttributeNodeByName(
									AttrNode.getFirstChild(),
									"NAME", "ATTRIBUTE" );
				if ( tmpNode == null )
				{
					log.warn("A process ATTRIBUTE/NAME is missing");
					AttrNode = GetNextObjectNodeByName( AttrNode,
											"ATTRIBUTE" );
					continue;
				}	
				elem.add( GetAttributeNodeValue( tmpNode ) );

				tmpNode = null;
				tmpNode = GetFirstAttributeNodeByName(
								AttrNode.getFirstChild(),
								"TYPE", "ATTRIBUTE" );
				if ( tmpNode == null )
				{
					log.warn("ATTRIBUTE:TYPE is Invalid");
					AttrNode = GetNextObjectNodeByName( AttrNode,
											"ATTRIBUTE" );
					continue;
				}	
				elem.add(GetAttributeNodeValue( tmpNode ));

				tmpNode = null;
				tmpNode = GetFirstAttributeNodeByName(
								AttrNode.getFirstChild(),
								"LABEL", "ATTRIBUTE" );
				if ( tmpNode == null){
					elem.add("");
				}
				else{
					// LABEL is read with getElementValue, while the other fields use
					// GetAttributeNodeValue.
					elem.add(getElementValue( tmpNode ));
				}

				tmpNode = null;
				tmpNode = GetFirstAttributeNodeByName(
								AttrNode.getFirstChild(),
								"HEIGHT", "ATTRIBUTE" );
				if ( tmpNode == null ){
					// HEIGHT and LENGTH default to the strings "4" and "40" and stay strings,
					// while SORT_ORDER becomes a JSON number.
					elem.add("4");
				}
				else{
					elem.add(GetAttributeNodeValue( tmpNode ));
				}	

				tmpNode = null;
				tmpNode = GetFirstAttributeNodeByName( AttrNode.getFirstChild(),
								"LENGTH", "ATTRIBUTE");
				if ( tmpNode == null ){
					elem.add("40");
				}
				else{
					elem.add(GetAttributeNodeValue( tmpNode ));
				}

				tmpNode = null;
				tmpNode = GetFirstAttributeNodeByName(
							AttrNode.getFirstChild(), "SORT_ORDER", "ATTRIBUTE" );
				if ( tmpNode == null )
					elem.add(-1);
				else {
					try 
					{
						// A non-numeric SORT_ORDER such as "first" becomes -1, and "3" becomes the
						// number 3.
						elem.add(Integer.parseInt(GetAttributeNodeValue( tmpNode )));
					}
					catch(Exception ex) 
					{
					    elem.add(-1);
					}	
				}
				
				tmpNode = null;
				tmpNode = GetFirstAttributeNodeByName(
						AttrNode.getFirstChild(), "SPAN_COLUMN", "ATTRIBUTE" );
				if ( tmpNode == null )
					elem.add(false);
				else {
					// SPAN_COLUMN is true only for "true" in any case. INHERIT_VALUE and EXPANDED
					// use Boolean.parseBoolean, which gives the same result for the same text.
					if( GetAttributeNodeValue( tmpNode ).compareToIgnoreCase("true") != 0)
						elem.add(false);
					else
						elem.add(true);
				}	

				tmpNode = null;
				tmpNode = GetFirstAttributeNodeByName(
						AttrNode.getFirstChild(), "INHERIT_VALUE", "ATTRIBUTE" );
				if ( tmpNode == null )
					elem.add(false);
				else {
					elem.add(Boolean.parseBoolean(GetAttributeNodeValue( tmpNode )));
				}	

				tmpNode = null;
				tmpNode = GetFirstAttributeNodeByName(
						AttrNode.getFirstChild(), "DEFAULT_VALUE", "ATTRIBUTE" );
				if ( tmpNode == null )
					elem.add("");
				else {
					elem.add(GetAttributeNodeValue( tmpNode ) );
				}
					
				tmpNode = null;
				tmpNode = GetFirstAttributeNodeByName(
						AttrNode.getFirstChild(), "CUSTOM_CONTEXT_DATA", "ATTRIBUTE" );
				if ( tmpNode == null )
					elem.add("");
				else {
					elem.add(GetAttributeNodeValue( tmpNode ) );
				}

				tmpNode = null;
				tmpNode = GetFirstAttributeNodeByName(
						AttrNode.getFirstChild(), "EXPANDED", "ATTRIBUTE" );
				if ( tmpNode == null )
					elem.add(false);
				else 
					elem.add(Boolean.parseBoolean(GetAttributeNodeValue( tmpNode )) );
				
				jsArray.add(elem);
				// Get a pointer to the next object of the same type. ie : "ATTRIBUTE".
				AttrNode = GetNextObjectNodeByName( AttrNode,
											"ATTRIBUTE" );
			}
		}
		return jsArray;
	}

	/**
	 * Script form of a process-level list: one assignment per element at [posInTable][index], in
	 * the same 11-element order as GetFieldAttributeData, but a malformed ATTRIBUTE fails the
	 * whole list. A missing LABEL, DEFAULT_VALUE or CUSTOM_CONTEXT_DATA is passed as null to
	 * valueToJSString instead of becoming an empty string.
	 */
	private String GetCRPFieldAttributeData( int posInTable, Node FieldNode, String sFieldType, PTError error)
	{
		Node AttrNode = null;
		Node tmpNode = null;
		StringBuilder retStr = new StringBuilder( 128 );
		int index = 0;
		try{
			if( FieldNode.hasChildNodes() )
			{
				AttrNode = GetFirstObjectNodeByName(
											FieldNode.getFirstChild(),
											"ATTRIBUTE", sFieldType );
				while( AttrNode != null )
				{
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					// The element array is created before the checks. On failure the method
					// returns null, so the caller discards that partial text with everything else.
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
										AttrNode.getFirstChild(),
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
					retStr.append( "; //" + "NAME" );
					retStr.append( PTUtility.Line_Separator );
					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName(
									AttrNode.getFirstChild(),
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
									AttrNode.getFirstChild(),
									"LABEL", "ATTRIBUTE" );
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[" + posInTable + "][" + index + "][2] = " );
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
									AttrNode.getFirstChild(),
									"HEIGHT", "ATTRIBUTE" );
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[" + posInTable + "][" + index + "][3] = " );
					if ( tmpNode == null ){
						retStr.append(StringUtils.valueToJSString("4"));
					}
					else{
						retStr.append(StringUtils.valueToJSString(GetAttributeNodeValue( tmpNode )));
					}		
					retStr.append( "; //" + "HEIGHT" );
					retStr.append( PTUtility.Line_Separator );
					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName( AttrNode.getFirstChild(),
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
								AttrNode.getFirstChild(), "SORT_ORDER", "ATTRIBUTE" );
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
							// parseInt only validates. The original text is then written unquoted,
							// so "12" is written as 12, while "1.5" or " 7" fail to parse and are
							// written as -1.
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
							AttrNode.getFirstChild(), "SPAN_COLUMN", "ATTRIBUTE" );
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
						// Only "true" in any case gives true. Every other present value, including
						// "yes", is written as false.
						if( GetAttributeNodeValue( tmpNode ).compareToIgnoreCase("true") != 0)
							retStr.append( "false" );
						else
							retStr.append( "true" );
						
						retStr.append( "; //" + "SPAN_COLUMN" );
						retStr.append( PTUtility.Line_Separator );
					}	

					tmpNode = null;
					tmpNode = GetFirstAttributeNodeByName(
							AttrNode.getFirstChild(), "INHERIT_VALUE", "ATTRIBUTE" );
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
							AttrNode.getFirstChild(), "DEFAULT_VALUE", "ATTRIBUTE" );
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					retStr.append( "[" + posInTable + "][" + index + "][8] = " );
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
							AttrNode.getFirstChild(), "CUSTOM_CONTEXT_DATA", "ATTRIBUTE" );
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
							AttrNode.getFirstChild(), "EXPANDED", "ATTRIBUTE" );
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
					AttrNode = GetNextObjectNodeByName( AttrNode,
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

	

	/**
	 * Same as the overload above but writes to [29][posInTable1][posInTable2][index]: the role
	 * index, then 0, 1 or 2 for required, optional or read-only. For example, the NAME of the
	 * third optional attribute of role 1 goes to [29][1][1][2][0].
	 */
	private String GetCRPFieldAttributeData( int posInTable1, int posInTable2, Node FieldNode, String sFieldType, PTError error)
	{
		Node AttrNode = null;
		Node tmpNode = null;
		StringBuilder retStr = new StringBuilder( 128 );
		int index = 0;
		try{
			if( FieldNode.hasChildNodes() )
			{
				AttrNode = GetFirstObjectNodeByName(
											FieldNode.getFirstChild(),
											"ATTRIBUTE", sFieldType );
				while( AttrNode != null )
				{
					retStr.append("CR_PROCESS_DATA");
					retStr.append(".");
					retStr.append("CR_PROCESS");
					// The per-role container [29][posInTable1][posInTable2] is assigned by the
					// caller before this text, so each element array here has a parent to attach
					// to.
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
										AttrNode.getFirstChild(),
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
									AttrNode.getFirstChild(),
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
									AttrNode.getFirstChild(),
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
									AttrNode.getFirstChild(),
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
					tmpNode = GetFirstAttributeNodeByName( AttrNode.getFirstChild(),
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
								AttrNode.getFirstChild(), "SORT_ORDER", "ATTRIBUTE" );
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
							AttrNode.getFirstChild(), "SPAN_COLUMN", "ATTRIBUTE" );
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
							AttrNode.getFirstChild(), "INHERIT_VALUE", "ATTRIBUTE" );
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
							AttrNode.getFirstChild(), "DEFAULT_VALUE", "ATTRIBUTE" );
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
							AttrNode.getFirstChild(), "CUSTOM_CONTEXT_DATA", "ATTRIBUTE" );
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
							AttrNode.getFirstChild(), "EXPANDED", "ATTRIBUTE" );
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
					AttrNode = GetNextObjectNodeByName( AttrNode,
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

	

	
	// Define a static logger variable
	/**
	 * Writes one JavaScript array per ATTRIBUTE child of SLOT into
	 * CR_PROCESS_DATA.CR_PROCESS[3][processIndex][slotIndex][i], with elements 0 to 10 in the
	 * fixed order NAME, TYPE, LABEL, HEIGHT, LENGTH, SORT_ORDER, SPAN_COLUMN, INHERIT_VALUE,
	 * DEFAULT_VALUE, CUSTOM_CONTEXT_DATA, EXPANDED. For example, with processIndex 2 and
	 * slotIndex 1, the TYPE of the second attribute is written to [3][2][1][1][1]. A single bad
	 * attribute returns null for the whole slot and drops the text built for earlier attributes.
	 */
	private String GetLCFieldAttributeData(int processIndex,int slotIndex,Node SLOT,String prefix, PTError err) {
		try{
			Node xmlNode = null;
			Node fieldNode = null;
			int i = 0;
			StringBuilder buffer = new StringBuilder(128);
			// A list element with no children returns an empty string and writes nothing, which
			// leaves the slot array created by the caller empty.
			if (SLOT.hasChildNodes() == false ) { return buffer.toString();}
			xmlNode = GetFirstObjectNodeByName(SLOT.getFirstChild(),"ATTRIBUTE",prefix);
			while (xmlNode != null)
			{

				buffer.append("CR_PROCESS_DATA");
				buffer.append(".");
				buffer.append("CR_PROCESS");
				buffer.append("[3][" + processIndex + "][" + slotIndex + "][" + i + "] = new Array(); //");
				buffer.append("ATTRIBUTE");
				buffer.append(PTUtility.Line_Separator);
				// An ATTRIBUTE without children fails the whole slot here, after its element array
				// was already written into the buffer that is then dropped.
				if (xmlNode.hasChildNodes() == true )
				{
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"NAME", "ATTRIBUTE");
					if (fieldNode != null)
					{
						buffer.append("CR_PROCESS_DATA");
						buffer.append(".");
						buffer.append("CR_PROCESS");
						buffer.append("[3][" + processIndex + "][" + slotIndex + "][" + i + "][0] = ");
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
						buffer.append("[3][" + processIndex + "][" + slotIndex + "][" + i + "][1] = ");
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
					buffer.append("[3][" + processIndex + "][" + slotIndex + "][" + i + "][2] = ");
					buffer.append(StringUtils.valueToJSString((fieldNode == null)?null:getElementValue(fieldNode)));
					buffer.append("; //LABEL");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"HEIGHT", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][" + slotIndex + "][" + i + "][3] = ");
					buffer.append(StringUtils.valueToJSString((fieldNode == null)?"4":GetAttributeNodeValue(fieldNode)));
					buffer.append("; //HEIGHT");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"LENGTH", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][" + slotIndex + "][" + i + "][4] = ");
					buffer.append(StringUtils.valueToJSString((fieldNode == null)?"40":GetAttributeNodeValue(fieldNode)));
					buffer.append("; //LENGTH");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"SORT_ORDER", "ATTRIBUTE");
					if (fieldNode == null)
					{
						buffer.append("CR_PROCESS_DATA");
						buffer.append(".");
						buffer.append("CR_PROCESS");
						buffer.append("[3][" + processIndex + "][" + slotIndex + "][" + i + "][5] = ");
						buffer.append("-1");
						buffer.append("; //SORT_ORDER");
						buffer.append(PTUtility.Line_Separator);
					}
					else
					{
						buffer.append("CR_PROCESS_DATA");
						buffer.append(".");
						buffer.append("CR_PROCESS");
						buffer.append("[3][" + processIndex + "][" + slotIndex + "][" + i + "][5] = ");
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
						buffer.append("[3][" + processIndex + "][" + slotIndex + "][" + i + "][6] = ");
						buffer.append("false");
						buffer.append("; //SPAN_COLUMN");
						buffer.append(PTUtility.Line_Separator);
					}
					else
					{
						buffer.append("CR_PROCESS_DATA");
						buffer.append(".");
						buffer.append("CR_PROCESS");
						buffer.append("[3][" + processIndex + "][" + slotIndex + "][" + i + "][6] = ");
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
					buffer.append("[3][" + processIndex + "][" + slotIndex + "][" + i + "][7] = ");
					// Like SPAN_COLUMN, a present value is reduced to a bare true or false literal;
					// any case of "true" gives true.
					buffer.append((fieldNode == null)?"false":String.valueOf(Boolean.parseBoolean(GetAttributeNodeValue(fieldNode))));
					buffer.append("; //INHERIT_VALUE");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"DEFAULT_VALUE", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][" + slotIndex + "][" + i + "][8] = ");
					buffer.append(StringUtils.valueToJSString((fieldNode == null) ? null : GetAttributeNodeValue(fieldNode)));
					buffer.append("; //DEFAULT_VALUE");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][" + slotIndex + "][" + i + "][9] = ");
					buffer.append(StringUtils.valueToJSString(fieldNode==null?null:GetAttributeNodeValue(fieldNode)));
					buffer.append("; //CUSTOM_CONTEXT_DATA");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"EXPANDED", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][" + slotIndex + "][" + i + "][10] = ");
					// Reduced to a bare boolean literal, the same as INHERIT_VALUE.
					buffer.append((fieldNode==null)?"false":String.valueOf(Boolean.parseBoolean(GetAttributeNodeValue(fieldNode))));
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
	 * Same element layout as the overload above, one level deeper, under a literal 22 level. For
	 * example, with processIndex 0, roleIndex 4 and slotIndex 2, the TYPE of the first attribute
	 * goes to [3][0][22][4][2][0][1]. Keep the two methods in step when an element is added or
	 * moved.
	 */
	private String GetLCFieldAttributeData(int processIndex,int roleIndex,int slotIndex,Node SLOT,String prefix, PTError err) {
		try{
			Node xmlNode = null;
			Node fieldNode = null;
			int i = 0;
			StringBuilder buffer = new StringBuilder(128);
			// As in the overload above, a childless list writes nothing and the caller's array at
			// [22][roleIndex][slotIndex] stays empty.
			if (SLOT.hasChildNodes() == false ) { return buffer.toString();}
			xmlNode = GetFirstObjectNodeByName(SLOT.getFirstChild(),"ATTRIBUTE",prefix);
			while (xmlNode != null)
			{

				buffer.append("CR_PROCESS_DATA");
				buffer.append(".");
				buffer.append("CR_PROCESS");
				buffer.append("[3][" + processIndex + "][22][" + roleIndex + "][" + slotIndex + "][" + i + "] = new Array(); //");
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
						buffer.append("[3][" + processIndex + "][22][" + roleIndex + "][" + slotIndex + "][" + i + "][0] = ");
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
						buffer.append("[3][" + processIndex + "][22][" + roleIndex + "][" + slotIndex + "][" + i + "][1] = ");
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
					buffer.append("[3][" + processIndex + "][22][" + roleIndex + "][" + slotIndex + "][" + i + "][2] = ");
					buffer.append(StringUtils.valueToJSString((fieldNode == null)?null:getElementValue(fieldNode)));
					buffer.append("; //LABEL");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"HEIGHT", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][22][" + roleIndex + "][" + slotIndex + "][" + i + "][3] = ");
					buffer.append(StringUtils.valueToJSString((fieldNode == null)?"4":GetAttributeNodeValue(fieldNode)));
					buffer.append("; //HEIGHT");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"LENGTH", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][22][" + roleIndex + "][" + slotIndex + "][" + i + "][4] = ");
					buffer.append(StringUtils.valueToJSString((fieldNode == null)?"40":GetAttributeNodeValue(fieldNode)));
					buffer.append("; //LENGTH");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"SORT_ORDER", "ATTRIBUTE");
					if (fieldNode == null)
					{
						buffer.append("CR_PROCESS_DATA");
						buffer.append(".");
						buffer.append("CR_PROCESS");
						buffer.append("[3][" + processIndex + "][22][" + roleIndex + "][" + slotIndex + "][" + i + "][5] = ");
						buffer.append("-1");
						buffer.append("; //SORT_ORDER");
						buffer.append(PTUtility.Line_Separator);
					}
					else
					{
						buffer.append("CR_PROCESS_DATA");
						buffer.append(".");
						buffer.append("CR_PROCESS");
						buffer.append("[3][" + processIndex + "][22][" + roleIndex + "][" + slotIndex + "][" + i + "][5] = ");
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
						buffer.append("[3][" + processIndex + "][22][" + roleIndex + "][" + slotIndex + "][" + i + "][6] = ");
						buffer.append("false");
						buffer.append("; //SPAN_COLUMN");
						buffer.append(PTUtility.Line_Separator);
					}
					else
					{
						buffer.append("CR_PROCESS_DATA");
						buffer.append(".");
						buffer.append("CR_PROCESS");
						buffer.append("[3][" + processIndex + "][22][" + roleIndex + "][" + slotIndex + "][" + i + "][6] = ");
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
					buffer.append("[3][" + processIndex + "][22][" + roleIndex + "][" + slotIndex + "][" + i + "][7] = ");
					buffer.append((fieldNode == null)?"false":String.valueOf(Boolean.parseBoolean(GetAttributeNodeValue(fieldNode))));
					buffer.append("; //INHERIT_VALUE");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"DEFAULT_VALUE", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][22][" + roleIndex + "][" + slotIndex + "][" + i + "][8] = ");
					buffer.append(StringUtils.valueToJSString((fieldNode == null) ? null : GetAttributeNodeValue(fieldNode)));
					buffer.append("; //DEFAULT_VALUE");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][22][" + roleIndex + "][" + slotIndex + "][" + i + "][9] = ");
					buffer.append(StringUtils.valueToJSString(fieldNode==null?null:GetAttributeNodeValue(fieldNode)));
					buffer.append("; //CUSTOM_CONTEXT_DATA");
					buffer.append(PTUtility.Line_Separator);
					fieldNode = GetFirstAttributeNodeByName(xmlNode.getFirstChild(),"EXPANDED", "ATTRIBUTE");
					buffer.append("CR_PROCESS_DATA");
					buffer.append(".");
					buffer.append("CR_PROCESS");
					buffer.append("[3][" + processIndex + "][22][" + roleIndex + "][" + slotIndex + "][" + i + "][10] = ");
					buffer.append((fieldNode==null)?"false":String.valueOf(Boolean.parseBoolean(GetAttributeNodeValue(fieldNode))));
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
	 * Per-role list for a state or transition role dialog. The path order is
	 * [3][processIndex][fieldIndex][stateIndex][fieldIndex2][fieldIndex1][slotIndex]. From
	 * GetStateData, lifecycle 0, state 1 and role 2 give [3][0][4][1][14][2][0]. The slot is first
	 * created empty and then replaced with the JSON list from GetFieldAttributeData.
	 */
	private String GetReqAttributeData(int processIndex,int stateIndex,int fieldIndex,int slotIndex,Node child,String prefix,int fieldIndex1,int fieldIndex2, PTError err) {
		try{
			Node xmlChild = null;
			StringBuilder buffer = new StringBuilder(128);
			buffer.append("CR_PROCESS_DATA");
			buffer.append(".");
			buffer.append("CR_PROCESS");
			buffer.append("[3][" + processIndex + "][" + fieldIndex + "][" + stateIndex + "][" + fieldIndex2 + "][" +fieldIndex1 + "][" + slotIndex + "] = new Array(); //" + prefix + "_" + "REQ_FIELD");
			buffer.append(PTUtility.Line_Separator);
			if (child.hasChildNodes() == false ) { return buffer.toString();}
			// The element name is prefix + "_REQ_FIELD", where prefix is the role name.
			// "TRANSITION" is passed as the parent name for states too. When the element is
			// absent, GetFieldAttributeData gets null and the slot becomes [].
			xmlChild = GetFirstObjectNodeByName(child.getFirstChild(),prefix + "_" + "REQ_FIELD","TRANSITION");
			buffer.append("// " + prefix + "_" + "REQ_FIELD");
			buffer.append(PTUtility.Line_Separator);
			buffer.append("CR_PROCESS_DATA");
			buffer.append(".");
			buffer.append("CR_PROCESS");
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
	 * Unprefixed list for a state (fieldIndex 4) or a transition (fieldIndex 5). No empty array is
	 * written first, so when there is no REQ_FIELD the slot is not assigned at all.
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
				// The JSON list comes from GetFieldAttributeData, so malformed ATTRIBUTE entries
				// are dropped rather than failing, unlike the lifecycle and process builders.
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
	 * Creates the slot as an empty array and, when the node has an OPT_FIELD, overwrites it with
	 * the JSON list. GetTransitionData passes fieldIndex 5 and slot 8, so for transition 0 of
	 * lifecycle 1 that is [3][1][5][0][8].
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


	
	
    
	/**
	 * Emits the OPT_FIELD list for one transition slot. In the output the index order is
	 * processIndex, fieldIndex, stateIndex, which differs from the parameter order. For example,
	 * processIndex=1, stateIndex=0, fieldIndex=2, fieldIndex2=3, fieldIndex1=4, slotIndex=5 and
	 * prefix "T" give
	 * "CR_PROCESS_DATA.CR_PROCESS[3][1][2][0][3][4][5] = new Array(); //T_OPT_FIELD". Returns null
	 * if anything throws.
	 */
	private String GetOptAttributeData(int processIndex, int stateIndex, int fieldIndex,
			int slotIndex, Node child, String prefix, int fieldIndex1,
			int fieldIndex2, PTError error) {
		String optData = null;

		try {
			Node optFieldNode = null;
			StringBuilder optFieldAttrData = new StringBuilder(128);
			optFieldAttrData.append("CR_PROCESS_DATA");
			optFieldAttrData.append(".");
			optFieldAttrData.append("CR_PROCESS");
			optFieldAttrData.append("[3][" + processIndex + "][" + fieldIndex
					+ "][" + stateIndex + "][" + fieldIndex2 + "][" + fieldIndex1 + "][" + slotIndex + "] = new Array(); //"+prefix+"_"+"OPT_FIELD");
			optFieldAttrData.append(PTUtility.Line_Separator);
			if (child.hasChildNodes()) {

				optFieldNode = GetFirstObjectNodeByName(child
						.getFirstChild(), prefix + "_" + "OPT_FIELD",
						"TRANSITION");

				optFieldAttrData.append("// " + prefix+"_"+"OPT_FIELD");
				optFieldAttrData.append(PTUtility.Line_Separator);

				optFieldAttrData.append("CR_PROCESS_DATA");
				optFieldAttrData.append(".");
				optFieldAttrData.append("CR_PROCESS");
				optFieldAttrData.append("[3][" + processIndex + "][" + fieldIndex
						+ "][" + stateIndex + "][" + fieldIndex2 + "][" + fieldIndex1 + "][" + slotIndex + "] = "
						+ GetFieldAttributeData(optFieldNode, prefix+"_"+"OPT_FIELD").serialize());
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
	 * Emits the READ_ONLY_FIELD list into a five-index slot with no fieldIndex2 or fieldIndex1, so it
	 * sits at a different depth than the seven-index overload. The output order is again
	 * processIndex, fieldIndex, stateIndex, slotIndex.
	 */
	private String GetROAttributeData(int processIndex, int stateIndex, int fieldIndex,
			int slotIndex, Node child, PTError error) {

		String roData = null;

		try {
			Node roFieldNode = null;
			StringBuilder roFieldAttrData = new StringBuilder(128);
			roFieldAttrData.append("CR_PROCESS_DATA");
			roFieldAttrData.append(".");
			roFieldAttrData.append("CR_PROCESS");
			roFieldAttrData.append("[3][" + processIndex + "]" + "[" + fieldIndex + "]"
					+ "[" + stateIndex + "]" + "[" + slotIndex + "] = new Array(); //"+"READ_ONLY_FIELD");
			roFieldAttrData.append(PTUtility.Line_Separator);
			if (child.hasChildNodes()) {

				roFieldNode = GetFirstObjectNodeByName(child
						.getFirstChild(), "READ_ONLY_FIELD", "TRANSITION");
				if ( roFieldNode != null )
				{
					roFieldAttrData.append("CR_PROCESS_DATA.CR_PROCESS[3][" + processIndex
							+ "]" + "[" + fieldIndex + "]" + "[" + stateIndex + "]"
							+ "[" + slotIndex + "] = "
							+ GetFieldAttributeData(roFieldNode,"READ_ONLY_FIELD").serialize());
					roFieldAttrData.append(";");
					roFieldAttrData.append(PTUtility.Line_Separator);
				}
			}
			roData = roFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}

		return roData;
	}

	/**
	 * Role read-only list. Unlike the required and optional role forms, it writes no empty array
	 * first and goes straight to the first child without checking for children.
	 */
	private String GetROAttributeData(int processIndex, int stateIndex, int fieldIndex,
			int slotIndex, Node child, String prefix, int fieldIndex1,
			int fieldIndex2, PTError error) {
		String roData = null;

		try {
			Node roFieldNode = null;
			StringBuilder roFieldAttrData = new StringBuilder(128);
			roFieldNode = GetFirstObjectNodeByName(child
					.getFirstChild(), prefix + "_"+"READ_ONLY_FIELD",
					"TRANSITION");

			roFieldAttrData.append("// " + prefix + "_"+"READ_ONLY_FIELD");
			roFieldAttrData.append(PTUtility.Line_Separator);

			roFieldAttrData.append("CR_PROCESS_DATA");
			roFieldAttrData.append(".");
			roFieldAttrData.append("CR_PROCESS");
			roFieldAttrData.append("[3][" + processIndex + "][" + fieldIndex
					+ "][" + stateIndex + "][" + fieldIndex2 + "][" + fieldIndex1 + "][" + slotIndex + "] = "
					+ GetFieldAttributeData(roFieldNode,prefix+"_"+"READ_ONLY_FIELD").serialize());
			roFieldAttrData.append(";");
			roFieldAttrData.append(PTUtility.Line_Separator);
			roData = roFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}

		return roData;
	}

	/**
	 * Process-level required list at slot 14. The slot is created empty, then filled element by
	 * element from CR_PROCESS_REQ_FIELD when that element exists. A failing element builder gives
	 * null with a slot-specific message, and an exception gives null with the parse message.
	 */
	private String GetCRPReqAttributeData(Node crProcessNode,
			PTError error) {

		String reqData = null;

		try {
			Node reqFieldNode = null;
			StringBuilder reqFieldAttrData = new StringBuilder(128);
			reqFieldAttrData.append("CR_PROCESS_DATA");
			reqFieldAttrData.append(".");
			reqFieldAttrData.append("CR_PROCESS");
			reqFieldAttrData.append("[14] = new Array(); //" + "CR_PROCESS_REQ_FIELD" );
			reqFieldAttrData.append(PTUtility.Line_Separator);
			if (crProcessNode.hasChildNodes()) {

				reqFieldNode = GetFirstObjectNodeByName(crProcessNode
						.getFirstChild(), "CR_PROCESS_REQ_FIELD",
						"CR_PROCESS");
				if(reqFieldNode!=null)
				{
					String strReqData = GetCRPFieldAttributeData(14,reqFieldNode, "CR_PROCESS_REQ_FIELD", error);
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
	 * Role form at [29][iRole][0], reading role + "_CR_PROCESS_REQ_FIELD". For example, role "Dev"
	 * at index 0 reads Dev_CR_PROCESS_REQ_FIELD into [29][0][0].
	 */
	private String GetCRPReqAttributeData(Node crProcessNode, String sRole,
			int iRole, PTError error) {

		String reqData = null;

		try {
			Node reqFieldNode = null;
			StringBuilder reqFieldAttrData = new StringBuilder(128);

			reqFieldAttrData.append("CR_PROCESS_DATA");
			reqFieldAttrData.append(".");
			reqFieldAttrData.append("CR_PROCESS");
			reqFieldAttrData.append("[29]" + "[" + iRole + "]" + "[0] = new Array(); //"
					+ sRole + "_" + "CR_PROCESS_REQ_FIELD");
			reqFieldAttrData.append(PTUtility.Line_Separator);
			if (crProcessNode.hasChildNodes()) {

				reqFieldNode = GetFirstObjectNodeByName(crProcessNode
						.getFirstChild(), sRole + "_" + "CR_PROCESS_REQ_FIELD",
						"CR_PROCESS");

				if(reqFieldNode!=null)
				{
					String strReqData = GetCRPFieldAttributeData(iRole, 0, reqFieldNode, sRole + "_" + "CR_PROCESS_REQ_FIELD", error);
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
	 * Optional counterpart at slot 15, read from CR_PROCESS_OPT_FIELD.
	 */
	private String GetCRPOptAttributeData(Node crProcessNode,
			PTError error) {

		String optData = null;

		try {
			Node optFieldNode = null;
			StringBuilder optFieldAttrData = new StringBuilder(128);

			optFieldAttrData.append("CR_PROCESS_DATA");
			optFieldAttrData.append(".");
			optFieldAttrData.append("CR_PROCESS");
			optFieldAttrData.append("[15] = new Array(); //" + "CR_PROCESS_OPT_FIELD" );
			optFieldAttrData.append(PTUtility.Line_Separator);
			if (crProcessNode.hasChildNodes()) {

				optFieldNode = GetFirstObjectNodeByName(crProcessNode
						.getFirstChild(), "CR_PROCESS_OPT_FIELD",
						"CR_PROCESS");
				if(optFieldNode!=null)
				{
					String strOptData = GetCRPFieldAttributeData(15,optFieldNode, "CR_PROCESS_OPT_FIELD", error);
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
			optData = optFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}

		return optData;
	}
	
	/**
	 * Role form at [29][iRole][1], read from role + "_CR_PROCESS_OPT_FIELD". For example, role
	 * "QA" at index 2 fills [29][2][1].
	 */
	private String GetCRPOptAttributeData(Node crProcessNode, String sRole,
			int iRole, PTError error) {

		String optData = null;

		try {
			Node optFieldNode = null;
			StringBuilder optFieldAttrData = new StringBuilder(128);

			optFieldAttrData.append("CR_PROCESS_DATA");
			optFieldAttrData.append(".");
			optFieldAttrData.append("CR_PROCESS");
			optFieldAttrData.append("[29]" + "[" + iRole + "]" + "[1] = new Array(); //"
					+ sRole + "_" + "CR_PROCESS_OPT_FIELD");
			optFieldAttrData.append(PTUtility.Line_Separator);
			if (crProcessNode.hasChildNodes()) {

				optFieldNode = GetFirstObjectNodeByName(crProcessNode
						.getFirstChild(), sRole + "_" + "CR_PROCESS_OPT_FIELD",
						"CR_PROCESS");
				if(optFieldNode!=null)
				{
					String strOptData = GetCRPFieldAttributeData(iRole, 1, optFieldNode, sRole + "_" + "CR_PROCESS_OPT_FIELD", error);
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
			optData = optFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}

		return optData;
	}

	/**
	 * Read-only counterpart at slot 16, read from CR_PROCESS_READ_ONLY_FIELD.
	 */
	private String GetCRPROAttributeData(Node crProcessNode,
			PTError error) {

		String roData = null;

		try {
			Node roFieldNode = null;
			StringBuilder roFieldAttrData = new StringBuilder(128);

			roFieldAttrData.append("CR_PROCESS_DATA");
			roFieldAttrData.append(".");
			roFieldAttrData.append("CR_PROCESS");
			roFieldAttrData.append("[16] = new Array(); //" + "CR_PROCESS_READ_ONLY_FIELD" );
			roFieldAttrData.append(PTUtility.Line_Separator);
			if (crProcessNode.hasChildNodes()) {

				roFieldNode = GetFirstObjectNodeByName(crProcessNode
						.getFirstChild(), "CR_PROCESS_READ_ONLY_FIELD",
						"CR_PROCESS");
				if(roFieldNode!=null)
				{
					String strROData = GetCRPFieldAttributeData(16,roFieldNode, "CR_PROCESS_READ_ONLY_FIELD", error);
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
			roData = roFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}

		return roData;
	}
	
	/**
	 * Role form at [29][iRole][2], read from role + "_CR_PROCESS_READ_ONLY_FIELD".
	 */
	private String GetCRPROAttributeData(Node crProcessNode, String sRole,
			int iRole, PTError error) {

		String roData = null;

		try {
			Node roFieldNode = null;
			StringBuilder roFieldAttrData = new StringBuilder(128);

			roFieldAttrData.append("CR_PROCESS_DATA");
			roFieldAttrData.append(".");
			roFieldAttrData.append("CR_PROCESS");
			roFieldAttrData.append("[29]" + "[" + iRole + "]" + "[2] = new Array(); //"
					+ sRole + "_" + "CR_PROCESS_READ_ONLY_FIELD");
			roFieldAttrData.append(PTUtility.Line_Separator);
			if (crProcessNode.hasChildNodes()) {

				roFieldNode = GetFirstObjectNodeByName(crProcessNode
						.getFirstChild(), sRole + "_" + "CR_PROCESS_READ_ONLY_FIELD",
						"CR_PROCESS");
				if(roFieldNode!=null)
				{
					String strROData = GetCRPFieldAttributeData(iRole, 2, roFieldNode, sRole + "_" + "CR_PROCESS_READ_ONLY_FIELD", error);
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
			roData = roFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}

		return roData;
	}

	/**
	 * Life-cycle lists for one life cycle share top-level index 3 with the transition slots. Under
	 * [3][processIndex], index 10 holds required fields, 11 optional and 12 read-only, while 22 holds
	 * the per-role lists.
	 */
	private String GetLCReqAttributeData(int processIndex, Node lifeCycleNode,
			PTError error) {

		String reqData = null;

		try {
			Node reqFieldNode = null;
			StringBuilder lcReqFieldAttrData = new StringBuilder(128);

			lcReqFieldAttrData.append("CR_PROCESS_DATA");
			lcReqFieldAttrData.append(".");
			lcReqFieldAttrData.append("CR_PROCESS");
			lcReqFieldAttrData.append("[3]" + "[" + processIndex + "]" + "[10] = new Array(); //"
					+ "LIFE_CYCLE_REQ_FIELD");
			lcReqFieldAttrData.append(PTUtility.Line_Separator);
			if (lifeCycleNode.hasChildNodes()) {

				reqFieldNode = GetFirstObjectNodeByName(lifeCycleNode
						.getFirstChild(), "LIFE_CYCLE_REQ_FIELD", "LIFE_CYCLE");
				if(reqFieldNode!=null)
				{
					// The element arrays go to [3][processIndex][10][i], so the second required
					// attribute of lifecycle 1 is [3][1][10][1].
					String strReqData = GetLCFieldAttributeData(processIndex,10,reqFieldNode, "LIFE_CYCLE_REQ_FIELD", error);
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
	 * Per-role life-cycle required list at [3][processIndex][22][iRole][0]. For example,
	 * processIndex=2, iRole=1 and sRole "X" give
	 * "CR_PROCESS_DATA.CR_PROCESS[3][2][22][1][0] = new Array(); //X_LIFE_CYCLE_REQ_FIELD".
	 */
	private String GetLCReqAttributeData(int processIndex, Node lifeCycleNode, String sRole, int iRole,
			PTError error) {

		String reqData = null;

		try {
			Node reqFieldNode = null;
			StringBuilder lcReqFieldAttrData = new StringBuilder(128);

			lcReqFieldAttrData.append("CR_PROCESS_DATA");
			lcReqFieldAttrData.append(".");
			lcReqFieldAttrData.append("CR_PROCESS");
			lcReqFieldAttrData.append("[3]" + "[" + processIndex + "]" + "[22]" + "[" + iRole	+ "]" + "[0] = new Array(); //" + sRole + "_" + "LIFE_CYCLE_REQ_FIELD");
			lcReqFieldAttrData.append(PTUtility.Line_Separator);
			if (lifeCycleNode.hasChildNodes()) {

				reqFieldNode = GetFirstObjectNodeByName(lifeCycleNode
						.getFirstChild(), sRole + "_" + "LIFE_CYCLE_REQ_FIELD", "LIFE_CYCLE");
				if(reqFieldNode!=null)
				{
					// The role index comes before the slot here:
					// GetLCFieldAttributeData(processIndex, iRole, 0, ...) writes
					// [3][processIndex][22][iRole][0][i].
					String strReqData = GetLCFieldAttributeData(processIndex,iRole,0,reqFieldNode, sRole + "_" + "LIFE_CYCLE_REQ_FIELD", error);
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
	 * Life-cycle optional list at [3][processIndex][11]. It fails and returns null the same way as
	 * the required-field method.
	 */
	private String GetLCOptAttributeData(int processIndex, Node lifeCycleNode,
			PTError error) {

		String optData = null;

		try {
			Node optFieldNode = null;
			StringBuilder lcOptFieldAttrData = new StringBuilder(128);

			lcOptFieldAttrData.append("CR_PROCESS_DATA");
			lcOptFieldAttrData.append(".");
			lcOptFieldAttrData.append("CR_PROCESS");
			lcOptFieldAttrData.append("[3]" + "[" + processIndex + "]" + "[11] = new Array(); //"
					+ "LIFE_CYCLE_OPT_FIELD");
			lcOptFieldAttrData.append(PTUtility.Line_Separator);
			if (lifeCycleNode.hasChildNodes()) {

				optFieldNode = GetFirstObjectNodeByName(lifeCycleNode
						.getFirstChild(), "LIFE_CYCLE_OPT_FIELD", "LIFE_CYCLE");
				if(optFieldNode!=null)
				{
					// Optional elements go to [3][processIndex][11][i]. A failing element gives
					// null for the whole lifecycle build.
					String strOptData = GetLCFieldAttributeData(processIndex,11,optFieldNode, "LIFE_CYCLE_OPT_FIELD", error);
					if(strOptData != null && !error.isFatalError())
					{
						lcOptFieldAttrData.append(strOptData);
					}
					else
					{
						log.info("LIFE_CYCLE:OPT_FIELD is Invalid");
						error.setGeneralError("LIFE_CYCLE:OPT_FIELD is Invalid");
						return null;
					}
				}						
			}
			optData = lcOptFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}
		return optData;
	}
	
	/**
	 * Per-role life-cycle optional list at [3][processIndex][22][iRole][1].
	 */
	private String GetLCOptAttributeData(int processIndex, Node lifeCycleNode, String sRole, int iRole,
			PTError error) {

		String optData = null;

		try {
			Node optFieldNode = null;
			StringBuilder lcOptFieldAttrData = new StringBuilder(128);
			
			lcOptFieldAttrData.append("CR_PROCESS_DATA");
			lcOptFieldAttrData.append(".");
			lcOptFieldAttrData.append("CR_PROCESS");
			lcOptFieldAttrData.append("[3]" + "[" + processIndex + "]" + "[22]" + "[" + iRole	+ "]" + "[1] = new Array(); //" + sRole + "_" + "LIFE_CYCLE_OPT_FIELD");
			lcOptFieldAttrData.append(PTUtility.Line_Separator);
			if (lifeCycleNode.hasChildNodes()) {

				optFieldNode = GetFirstObjectNodeByName(lifeCycleNode
						.getFirstChild(), sRole + "_" + "LIFE_CYCLE_OPT_FIELD", "LIFE_CYCLE");
				
				if(optFieldNode!=null)
				{
					// The per-role optional elements go to [3][processIndex][22][iRole][1][i].
					String strOptData = GetLCFieldAttributeData(processIndex,iRole,1,optFieldNode, sRole + "_" + "LIFE_CYCLE_OPT_FIELD", error);
					if(strOptData != null && !error.isFatalError())
					{
						lcOptFieldAttrData.append(strOptData);
					}
					else
					{
						log.info("LIFE_CYCLE:OPT_FIELD is Invalid" +" for Role: "+sRole);
						error.setGeneralError("LIFE_CYCLE:OPT_FIELD is Invalid" +" for Role: "+sRole);
						return null;
					}
				}
			}
			optData = lcOptFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}
		return optData;
	}
	
	/**
	 * Life-cycle read-only list at [3][processIndex][12].
	 */
	private String GetLCROAttributeData(int processIndex, Node lifeCycleNode,
			PTError error) {

		String roData = null;

		try {
			Node roFieldNode = null;
			StringBuilder lcROFieldAttrData = new StringBuilder(128);

			lcROFieldAttrData.append("CR_PROCESS_DATA");
			lcROFieldAttrData.append(".");
			lcROFieldAttrData.append("CR_PROCESS");
			lcROFieldAttrData.append("[3]" + "[" + processIndex + "]" + "[12] = new Array(); //"
					+ "LIFE_CYCLE_READ_ONLY_FIELD");
			lcROFieldAttrData.append(PTUtility.Line_Separator);
			if (lifeCycleNode.hasChildNodes()) {

				roFieldNode = GetFirstObjectNodeByName(lifeCycleNode
						.getFirstChild(), "LIFE_CYCLE_READ_ONLY_FIELD", "LIFE_CYCLE");
				
				if(roFieldNode!=null)
				{
					// Read-only elements go to [3][processIndex][12][i].
					String strROData = GetLCFieldAttributeData(processIndex,12,roFieldNode, "LIFE_CYCLE_READ_ONLY_FIELD", error);
					if(strROData != null && !error.isFatalError())
					{
						lcROFieldAttrData.append(strROData);
					}
					else
					{
						log.info("LIFE_CYCLE:RO_FIELD is Invalid");
						error.setGeneralError("LIFE_CYCLE:RO_FIELD is Invalid");
						return null;
					}
				}
			}
			roData = lcROFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}
		return roData;
	}
	
	
	/**
	 * Per-role life-cycle read-only list at [3][processIndex][22][iRole][2].
	 */
	private String GetLCROAttributeData(int processIndex, Node lifeCycleNode, String sRole, int iRole,
			PTError error) {

		String roData = null;

		try {
			Node roFieldNode = null;
			StringBuilder lcROFieldAttrData = new StringBuilder(128);

			lcROFieldAttrData.append("CR_PROCESS_DATA");
			lcROFieldAttrData.append(".");
			lcROFieldAttrData.append("CR_PROCESS");
			lcROFieldAttrData.append("[3]" + "[" + processIndex + "]" + "[22]" + "[" + iRole + "]" + "[2] = new Array(); //" + sRole + "_" + "LIFE_CYCLE_READ_ONLY_FIELD");
			lcROFieldAttrData.append(PTUtility.Line_Separator);
			if (lifeCycleNode.hasChildNodes()) {

				roFieldNode = GetFirstObjectNodeByName(lifeCycleNode
						.getFirstChild(), sRole + "_" + "LIFE_CYCLE_READ_ONLY_FIELD", "LIFE_CYCLE");
				
				if(roFieldNode!=null)
				{
					// The per-role read-only elements go to [3][processIndex][22][iRole][2][i].
					// This matches the order GetLifeCycleData uses when it creates [22][iRole]
					// just before.
					String strROData = GetLCFieldAttributeData(processIndex,iRole,2,roFieldNode, sRole + "_" + "LIFE_CYCLE_READ_ONLY_FIELD", error);
					if(strROData != null && !error.isFatalError())
					{
						lcROFieldAttrData.append(strROData);
					}
					else
					{
						log.info("LIFE_CYCLE:RO_FIELD is Invalid" +" for Role: "+sRole);
						error.setGeneralError("LIFE_CYCLE:RO_FIELD is Invalid" +" for Role: "+sRole);
						return null;
					}
				}
			}
			roData = lcROFieldAttrData.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
		}
		return roData;
	}
}
