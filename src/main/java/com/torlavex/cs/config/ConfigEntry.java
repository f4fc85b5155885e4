package com.torlavex.cs.config;

import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cs.wslet.PTListBox;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/** Configuration entry for the System Data Objects */
public class ConfigEntry {
	final static Logger log = Logger.getLogger(ConfigEntry.class);
	/**
	 * One object serves every entry type chosen by the constructors, and several fields mean
	 * different things per type. varLoadAction is also the base name, LDAP attribute and custom
	 * wslet path. varList is also the LDAP alias and a query's last-run date. varExportForm is
	 * also the database listbox type. varDescription is also a subreport's XML content. A type's
	 * Init method creates only the fields that type uses, so the other collections stay null
	 * unless init() ran.
	 */
	private int varType;
	private int varSection;
	private int varDataType;
	private Vector varValues;
	private Vector varDepValues;
	private Vector varDepAttr;
	private Vector varReportData;
	private Vector varLabels;
	private Vector varAttrs;
	private Vector varSortOrder;
	private Vector varSortDir;
	private Vector varSortType;
	/**
	 * Holds the Integer from PTUtility.getSortInt for each entry of varSortType, at the same
	 * index.
	 */
	private Vector varSortTypeInt;
	/**
	 * Keys are bracketed tags such as "[LIST]", "[FILE]" and "[ALIAS]", or raw tags and database
	 * names. Values are Strings or Vectors, depending on which setter wrote them.
	 */
	private Hashtable varFile;
	/**
	 * Dependent values per key, read by the GetDatabaseDepValue methods.
	 */
	private Hashtable varDBDepValues;
	private String varName, varQuery, varList, varLoadAction, varQryString, varTemplate, varMainTemplate, varHdrTemplate, varAttrTemplate, varGroupBy, varLabelTemplate, varImgTemplate;
	private String varGroupTemplate;
	private String varAutoAttrTemplate;
	private String varAutoLabelTemplate;
	private String varSpanAttrTemplate;
	private String varFtrTemplate;
	private String varDescription;
	private String varExportForm;
	private String varProblemDef;
	private String varTaskDef;
	private String varObjectDef;
	private String varLoadFile;
	private String varMaxString;
	private String varMaxQuery;
	private String varLBType;
	private String varIncremental;
	private String varIncrementSize;
	private String external;
	private boolean varUseDB;
	private String promptingQueryXml;
	private String style;
	private String customDisplayOrder;
	private String imagePath;

	/**
	 * Initializes all the member variables of this class
	 */
	public ConfigEntry() {
		init();
	}

	public ConfigEntry(int varType, String varBaseName, String varName, String varQuery, String varDescription, Vector varReportData, String varMaxString,
	                   String varMaxQuery, String varExportForm, String varTemplate, String varIncremental, String varIncrementSize, String varStyle, String customDisplayOrder, String imagePath) {
		// Individual report
		InitDataBasic();
		// Only type 105 builds a relation report. Any other type logs and leaves an entry reset by
		// init() with type -1. SetExportForm turns an empty format into "HTML".
		switch (varType) {
			case 105:
				InitDataRelReport();
				SetType(varType);
				SetName(varName);
				SetBaseName(varBaseName);
				SetQuery(varQuery);
				SetDescription(varDescription);
				SetExportForm(varExportForm);
				SetReportData(varReportData);
				SetMaxString(varMaxString);
				SetMaxQuery(varMaxQuery);
				SetRptTemplate(varTemplate);
				setIncremental(varIncremental);
				setIncrementSize(varIncrementSize);
				setStyle(varStyle);
				setCustomDisplayOrder(customDisplayOrder);
				setImagePath(imagePath);
				break;
			default:
				log.info("ConfigEntry: Invalid Type");
				init();
				break;
		}

	}

	/**
	 * This constructor is used for creating a users profile setting.
	 *
	 * @param varType       is the type of the config entry.
	 * @param varName       is the config entrys name.
	 * @param varDataType   datatype of config entry
	 * @param varUseDB      is this stored in the database?
	 * @param varLoadAction load action name
	 */
	public ConfigEntry(int varType, String varName, int varDataType, boolean varUseDB, String varLoadAction) {
		// Users Profiles
		InitDataBasic();
		// Only type 56. The load action is stored as the base name, which shares varLoadAction.
		switch (varType) {
			case 56:
				InitDataProfile();
				SetType(varType);
				SetName(varName);
				SetDataType(varDataType);
				SetUseDB(varUseDB);
				SetBaseName(varLoadAction);
				break;
			default:
				log.info("ConfigEntry: Invalid Type");
				init();
				break;
		}
	}

	/**
	 * Creates a config entry for Administration Application Mapping entries
	 * This is for the LDAP Users and the Database users
	 *
	 * @param varType     is the type
	 * @param varName     is the name of the config entry
	 * @param varDataType is the datatype of the values associated to this config entry
	 * @param varFile     contains a list of aliases for display to different languages
	 */
	public ConfigEntry(int varType, String varName, int varDataType, Hashtable varFile) {
		// Mapping of Origin type to Destination Type either LDAP or Database objects
		InitDataBasic();
		// Only type 21. varFile here is the alias table that GetAlias reads.
		switch (varType) {
			case 21:
				InitDataAttribute();
				SetType(varType);
				SetName(varName);
				SetDataType(varDataType);
				SetAlias(varFile);
				break;
			default:
				log.info("ConfigEntry: Invalid Type");
				init();
				break;
		}
	}

	/**
	 * Creates a config entry for legacy listboxes which relate to databases
	 *
	 * @param varType  is the type
	 * @param varName  is the name of the config entry
	 * @param varLists contains a list of varDBValues which can be used
	 */
	public ConfigEntry(int varType, String varName, Hashtable varLists) {
		// Listbox entries for listboxes which should be stored in the database?
		InitDataBasic();
		// Only type 10. The caller's table becomes varFile itself.
		switch (varType) {
			case 10:
				InitDataDataListbox();
				SetType(varType);
				SetName(varName);
				SetLists(varLists);
				break;
			default:
				log.info("ConfigEntry: Invalid Type");
				init();
				break;
		}
	}

	/**
	 * Creates a config entry for legacy listboxes which relate to databases
	 *
	 * @param varType is the type
	 * @param varName is the name of the config entry
	 * @param varList is the the varDBValue which can be used
	 */
	public ConfigEntry(int varType, String varName, String varList) {
		// Listbox entries for listboxes which should be stored in the database?
		InitDataBasic();
		switch (varType) {
			case 10:
				InitDataDataListbox();
				SetType(varType);
				SetName(varName);
				// A single list is stored under "[LIST]", the key GetLists falls back to for any
				// tag.
				Hashtable lOutList = new Hashtable();
				lOutList.put("[LIST]", varList);
				SetLists(lOutList);
				break;
			default:
				log.info("ConfigEntry: Invalid Type");
				init();
				break;
		}
	}

	/**
	 * This constructor is used for creating a mapping to the LDAP attribtues used by ProcessTool.
	 *
	 * @param varType       is the type of the config entry.
	 * @param varName       is the config entrys name.
	 * @param varLoadAction administration section such as ALL
	 * @param varList       db name for config entry legacy
	 */
	public ConfigEntry(int varType, String varName, String varLoadAction, String varList) {
		// LDAP Mappings
		InitDataBasic();
		// Only type 273. The LDAP attribute goes into varLoadAction and the LDAP alias into
		// varList.
		switch (varType) {
			case 273:
				InitDataLdapMapping();
				SetType(varType);
				SetName(varName);
				SetLDAPAttr(varLoadAction);
				SetLDAPAlias(varList);
				break;
			default:
				log.info("ConfigEntry: Invalid Type");
				init();
				break;
		}
	}

	/**
	 * This constructor is used for creating System values of parameters to the application. This used varValues to store the parameters.
	 *
	 * @param varType    is the type of the config entry.
	 * @param varName    is the config entrys name.
	 * @param varSection is the section which the config entry appears
	 * @param varValue   are the values for the config entrys.
	 * @param listSep    is the delimited chararacter configured
	 */
	public ConfigEntry(int varType, String varName, int varSection, String varValue, String listSep) {
		// Application Settings
		InitDataBasic();
		// Only type 15. varValue is split on listSep into varValues.
		switch (varType) {
			case 15:
				InitDataList();
				SetType(varType);
				SetName(varName);
				SetSection(varSection);
				SetValues(PTUtility.parseValues(varValue, listSep));
				break;
			default:
				log.info("ConfigEntry: Invalid Type");
				init();
				break;
		}
	}

	/**
	 * This constructor is used for creating config entries for the templates used by the interface. This used varFile to store the templates.
	 *
	 * @param varType       is the type of the config entry.
	 * @param varName       is the config entrys name.
	 * @param varFile       contains a list of the templates and the custom templates if they exist
	 * @param varLoadAction administration section such as ALL
	 * @param varAlias      contains a list of aliases used in the templates which map to extenral names for display
	 * @param listSep       is the separator character found in mapping entry values
	 */
	public ConfigEntry(int varType, String varName, Hashtable varFile, String varLoadAction, String varAlias, String listSep) {
		// Templates
		InitDataBasic();
		// Only type 14. SetFile keeps the caller's table, and SetAttrs replaces the Vector
		// InitDataTemplate created.
		switch (varType) {
			case 14:
				InitDataTemplate();
				SetType(varType);
				SetName(varName);
				SetFile(varFile);
				SetAttrs(varAlias, listSep);
				SetLoadAction(varLoadAction);
				break;
			default:
				log.info("ConfigEntry: Invalid Type");
				init();
				break;
		}
	}

	/**
	 * This constructor is used for creating a query from the web interface
	 *
	 * @param varType      is the type of the config entry.
	 * @param varName      is the config entry name.
	 * @param varQryString is the query to be saved
	 * @param varTemplate  is the template used in conjunction with the query
	 * @param varQryDesc   is the description of the query
	 * @param varDateLast  date time stamp of when the query was last run.
	 */
	public ConfigEntry(int varType, String varName, String varQryString, String varTemplate, String varQryDesc, String varDateLast, String promptingQueryXml) {
		// Query Entry
		InitDataBasic();
		// Only type 16. The last-run date text is stored in varList, so GetList returns it for
		// query entries.
		switch (varType) {
			case 16:
				InitDataQuery();
				SetType(varType);
				SetName(varName);
				SetQryString(varQryString);
				SetQryTemplate(varTemplate);
				SetDescription(varQryDesc);
				SetDateLastRun(varDateLast);
				SetPromptingQueryXml(promptingQueryXml);
				break;
			default:
				log.info("ConfigEntry: Invalid Type");
				init();
				break;
		}
	}

	/**
	 * This constructor is used for creating a list box from the web interface and storing it in varValues / varFile
	 *
	 * @param varType             is the type of the config entry.
	 * @param varName             is the config entry name.
	 * @param varValues           is the values for the listbox
	 * @param varLabels           is the labels for the values, or the file to load the values from
	 * @param varReplace          is the external source of the listbox
	 * @param varFilePath         is the directory of the file to load
	 * @param listSep             separator character used
	 * @param varLDAPList         is the Saved LDAP list to be loaded
	 * @param varDepAttr          is the dependent attribute
	 * @param varDepValues        is the dependent values (depAttr=depVal)
	 * @param varLBType           is the listbox type
	 * @param varEncoding         is the encoding of the file to load
	 * @param databaseListboxType is the database listbox type
	 */
	public ConfigEntry(int varType, String varName, String varValues, String varLabels, String varReplace, String varFilePath, String listSep, String varLDAPList,
	                   String varDepAttr, String varDepValues, String varLBType, String varEncoding, String databaseListboxType) {
		// Listboxes 11 or 71
		InitDataBasic();
		// Type 11 is a listbox whose values may also come from a file; type 71 is a value listbox
		// with separate labels.
		switch (varType) {
			case 11:
				// Type 11
				InitDataListbox();
				SetType(varType);
				SetName(varName);
				SetValues(PTUtility.parseValues(varValues, listSep));
				SetList(varLDAPList);
				SetDepValues(PTUtility.parseValues(varDepValues, listSep));
				SetDepAttr(PTUtility.parseValues(varDepAttr, listSep));
				SetLBType(varLBType);
			    // Stored in varExportForm. A null or empty type becomes NOT_DATABASE_SPECIFIC,
			    // which SizeValues and GetValuebyIndex test.
			    SetDatabaseListboxType(databaseListboxType);
			    setExternal(varReplace);
				// A non-empty varLabels names a file under varFilePath whose lines supply values,
				// decoded with varEncoding.
				if (varLabels.length() > 0) {// Read in the list from a file
					try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(varFilePath + varLabels), varEncoding))) {
						StringBuilder lReadBuff = new StringBuilder("");
						String lStringIn;
						while ((lStringIn = in.readLine()) != null) {
							// Lines are joined with listSep so parseValues splits the file like an
							// inline list. A line that itself contains listSep yields several
							// values.
							if (lReadBuff.length() > 0) {
								lReadBuff.append(listSep);
							} else {
								// This branch runs only while the buffer is still empty, that is
								// for the first line and any empty lines before it. Those empty
								// lines add nothing and no separator.
								if (varEncoding.equals("UTF-8")) {
									if (lStringIn.length() > 0) {
										if (lStringIn.charAt(0) == '\ufeff') {
											// Sometimes when byte order marks are saved for UTF-8 files, they are not properly ignored
											// Therefore, it is neccessary to remove the byte order mark if it is present
											lStringIn = lStringIn.substring(1);
										}
									}
								}
							}
							lReadBuff.append(lStringIn);
						}
						in.close();
						// SetValues appends, so values from the file follow those parsed from
						// varValues above.
						SetValues(PTUtility.parseValues(lReadBuff.toString(), listSep));
						SetLoadFile(varLabels);
					} catch (Exception e) {
						log.info("ConfigEntry: File Error: " + varFilePath + varLabels + ": " + e.getMessage());
						ClearValues();
						SetValues(PTUtility.parseValues(varValues, listSep));
					}
				}
				break;
			case 71:
				// Values and labels are parsed separately and pair by index. GetValueValuesAsHTML
				// emits nothing if their counts differ.
				InitDataValueListbox();
				SetType(varType);
				SetName(varName);
				SetValues(PTUtility.parseValues(varValues, listSep));
				SetLabels(PTUtility.parseValues(varLabels, listSep));
				break;
			default:
				log.info("ConfigEntry: Invalid Type");
				init();
				break;
		}
	}

	/**
	 * This constructor is used for creating a subreports from the web interface
	 *
	 * @param varType              is the type of the config entry.
	 * @param varName              is the config entry name.
	 * @param varMainTemplate      is the main template for the report
	 * @param varHdrTemplate       is the heading template for the report
	 * @param varAttrTemplate      is the attribute template for the report
	 * @param varimgTemplate       is the base64 gif used in the report
	 * @param varGroupTemplate     is the grouping template used
	 * @param varAutoAttrTemplate  is the automation attribute template
	 * @param varSpanAttrTemplate  is the template combining attribute name and label
	 * @param varFtrTemplate       is the footer template
	 * @param varLabelTemplate     is the label template used
	 * @param varAutoLabelTemplate is the automation label template
	 * @param varValues            is the attributes to be displayed in the report
	 * @param varGroupBy           is the attributes to be grouped
	 * @param varSortOrder         is the ordering of the attributes from the grouping
	 * @param varFile              is the custom wslet
	 * @param varAlias             is the contents of a customDisplay.xml file
	 * @param listSep              is the delimited character
	 */
	public ConfigEntry(int varType, String varName, String varMainTemplate, String varHdrTemplate, String varAttrTemplate, String varimgTemplate, String varGroupTemplate, String varAutoAttrTemplate, String varSpanAttrTemplate, String varFtrTemplate, String varLabelTemplate, String varAutoLabelTemplate, String varValues, String varGroupBy, String varSortOrder, String varFile, String varAlias, String listSep) {
		// Subreport
		InitDataBasic();
		// Types 17, 18 and 19 share one subreport layout.
		switch (varType) {
			case 17:
			case 18:
			case 19:
				InitSubreport();
				SetType(varType);
				SetName(varName);
				SetMainTemplate(varMainTemplate);
				SetHdrTemplate(varHdrTemplate);
				SetAttrTemplate(varAttrTemplate);
				SetLabelTemplate(varLabelTemplate);
				SetImgTemplate(varimgTemplate);
				SetGroupTemplate(varGroupTemplate);
				SetAutoAttrTemplate(varAutoAttrTemplate);
				SetAutoLabelTemplate(varAutoLabelTemplate);
				SetSpanAttrTemplate(varSpanAttrTemplate);
				SetFtrTemplate(varFtrTemplate);
				SetAttrs(varValues, listSep);
				SetSortOrderInfo(varGroupBy, varSortOrder, listSep);
				// The custom wslet path is kept in varLoadAction and the XML content in
				// varDescription.
				SetCustomWslet(varFile);
				SetXmlContent(varAlias);
				break;
			default:
				log.info("ConfigEntry: Invalid Type");
				init();
				break;
		}
	}


	/**
	 * Runs first in every constructor, so an entry whose type does not match its constructor has
	 * type -1 and an empty name.
	 */
	private void InitDataBasic() {
		varName = "";
		SetType(-1);
	}

	private void InitDataAttribute() {
		varFile = new Hashtable();
		SetDataType(-1);
	}

	private void InitDataProfile() {
		SetUseDB(false);
	}

	private void InitDataLdapMapping() {
		SetUseDB(false);
		varList = "";
		varLoadAction = "";
	}

	private void InitDataDataListbox() {
		varFile = new Hashtable();
	}

	/**
	 * Creates the Vectors that SetValues, SetDepValues and SetDepAttr append to, so it must run
	 * before them.
	 */
	private void InitDataListbox() {
		varValues = new Vector();
		varDepAttr = new Vector();
		varDepValues = new Vector();
		varLoadFile = "";
		varList = "";
		varLBType = "";
		varExportForm = "";
		varFile = new Hashtable();
		varDBDepValues = new Hashtable();
		external = "";
	}

	private void InitDataValueListbox() {
		varValues = new Vector();
		varLabels = new Vector();
	}

	private void InitDataList() {
		varValues = new Vector();
		SetSection(-1);
	}

	private void InitDataTemplate() {
		varLoadAction = "";
		varFile = new Hashtable();
		varAttrs = new Vector();
	}

	private void InitDataQuery() {
		varTemplate = "";
		varQryString = "";
		varDescription = ""; // Query Desc
		varIncremental = "";
		varIncrementSize = "";
		varList = "";
	}

	private void InitDataRelReport() {
		varReportData = null;
		varTemplate = "";
		varQuery = "";
		varDescription = "";
		varIncremental = "";
		varIncrementSize = "";
		varExportForm = "";
		varMaxString = "";
		varMaxQuery = "";
		varLoadAction = "";
	}

	/**
	 * Creates the sort Vectors that SetSortOrderInfo clears and fills; without it that call throws
	 * NullPointerException.
	 */
	private void InitSubreport() {
		varMainTemplate = "";
		varHdrTemplate = "";
		varAttrTemplate = "";
		varLabelTemplate = "";
		varImgTemplate = "";
		varGroupTemplate = "";
		varAutoAttrTemplate = "";
		varAutoLabelTemplate = "";
		varSpanAttrTemplate = "";
		varFtrTemplate = "";
		varGroupBy = "";
		varMaxString = "";
		varMaxQuery = "";
		varDescription = "";
		varLoadAction = "";
		varIncremental = "";
		varIncrementSize = "";
		varSortOrder = new Vector();
		varSortDir = new Vector();
		varSortType = new Vector();
		varSortTypeInt = new Vector();
		varAttrs = new Vector();
	}


	/**
	 * Creates every collection except varReportData and empties most strings, so an entry with an
	 * unrecognised type can still be passed to the list accessors.
	 */
	private void init() {
		varName = "";
		SetType(-1);
		varValues = new Vector();
		varDepAttr = new Vector();
		varDepValues = new Vector();
		varLabels = new Vector();
		varAttrs = new Vector();
		varSortOrder = new Vector();
		varSortDir = new Vector();
		varSortType = new Vector();
		varSortTypeInt = new Vector();
		varFile = new Hashtable();
		varDBDepValues = new Hashtable();
		varList = "";
		varLoadAction = "";
		varQryString = "";
		varQuery = "";
		varTemplate = "";
		varLoadFile = "";
		varMainTemplate = "";
		varHdrTemplate = "";
		varAttrTemplate = "";
		varLabelTemplate = "";
		varImgTemplate = "";
		varGroupBy = "";
		varMaxString = "";
		varMaxQuery = "";
		varGroupTemplate = "";
		varAutoAttrTemplate = "";
		varAutoLabelTemplate = "";
		varSpanAttrTemplate = "";
		varFtrTemplate = "";
		varDescription = "";
		varIncremental = "";
		varIncrementSize = "";
		varExportForm = "";
		varProblemDef = "";
		varTaskDef = "";
		varObjectDef = "";
		external = "";
		promptingQueryXml = "";
		SetDataType(-1);
		SetSection(-1);
	}

	/////////////////////////////////////////////////
	//
	// Accessors to the contents of the config entry
	//
	/////////////////////////////////////////////////
	private void SetAlias(Hashtable lHash) {
		// Keeps the caller's table rather than a copy, so later SetAlias(String, String) calls and
		// ClearAll also change it.
		varFile = lHash;
	}

	/**
	 * Adds an alias to the alias hashtable
	 *
	 * @param sTag   is the tag which control the display
	 * @param sAlias is the display value of the listbox
	 */
	public void SetAlias(String sTag, String sAlias) {
		varFile.put(sTag, sAlias);
	}

	/**
	 * Returns the alias for the specified listbox tag
	 *
	 * @param sAlias is the tag for which the alias is to be returned
	 * @return the alias
	 */
	public String GetAlias(String sAlias) {
		// A null or empty tag returns the "[ALIAS]" default. Other tags are bracketed before
		// lookup and fall back to "[ALIAS]", so "de" reads "[de]" and then "[ALIAS]". Returns null
		// if neither key exists.
		if (sAlias == null) {
			return (String) varFile.get("[ALIAS]");
		} else if (sAlias.length() == 0) {
			return (String) varFile.get("[ALIAS]");
		} else {
			String lTmpLookup = null;
			lTmpLookup = (String) varFile.get("[" + sAlias + "]");

			if (lTmpLookup == null) {
				// Default to the default tag if nothing has been found
				lTmpLookup = (String) varFile.get("[ALIAS]");
			}
			return lTmpLookup;
		}
	}

	private void SetLists(Hashtable lStringLists) {
		// Keeps the caller's table rather than a copy.
		varFile = lStringLists;
	}

	/**
	 * Copies all contents of each of the database dependign values
	 *
	 * @return a hashtable with the complete list of values
	 */
	public Hashtable CopyLists() {
		// A new table with the same keys and the same value objects; Vector values are shared with
		// this entry.
		Hashtable lTableReturn = new Hashtable();

		Enumeration lEntries = ListKeys();
		String lTmpKey = "";
		while (lEntries.hasMoreElements()) {
			lTmpKey = (String) lEntries.nextElement();
			lTableReturn.put(lTmpKey, varFile.get(lTmpKey));
		}

		return lTableReturn;
	}

	/**
	 * Adds a value to the tag group in varFile
	 *
	 * @param list is the value to add
	 * @param tag  is the tag for the group to add to
	 */
	public void AddToLists(String list, String tag) {
		// Stores under "[tag]", the form GetLists looks up. SetLists(String, String) and
		// SetFile(String, String) store under the key as given.
		varFile.put("[" + tag + "]", list);
	}

	/**
	 * Returns the dependent values for the specific tag and default if nothing can be found matching
	 *
	 * @param sTag is the tag for the listbox
	 * @return a delimited list of conditions for values
	 */
	public String GetLists(String sTag) {
		// Same lookup rule as GetAlias, with "[LIST]" as the default. Example: "DB1" reads "[DB1]"
		// and then "[LIST]".
		if (sTag == null) {
			return (String) varFile.get("[LIST]");
		} else if (sTag.length() == 0) {
			return (String) varFile.get("[LIST]");
		} else {
			String lTmpLookup = null;
			lTmpLookup = (String) varFile.get("[" + sTag + "]");
			if (lTmpLookup == null) {
				// Default to the default tag if nothing has been found
				lTmpLookup = (String) varFile.get("[LIST]");
			}

			return lTmpLookup;
		}
	}

	/**
	 * Add to the varFile hashtable for the dependent values
	 *
	 * @param lKey    is the tag entries
	 * @param lSource is the conditions for the values based on these tags
	 */
	public void SetLists(String lKey, String lSource) {
		varFile.put(lKey, lSource);
	}

	/**
	 * Returns the destination file configured for this config entry.
	 *
	 * @param lTag is the tag of the configuration parameter to be found.
	 * @return is the external file assigned to each of the tag parameters encountered.
	 */
	public String GetFile(String lTag) {
		// Same lookup rule as GetAlias, with "[FILE]" as the default.
		if (lTag == null) {
			return (String) varFile.get("[FILE]");
		} else if (lTag.length() == 0) {
			return (String) varFile.get("[FILE]");
		} else {
			String lTmpLookup = null;
			lTmpLookup = (String) varFile.get("[" + lTag + "]");
			if (lTmpLookup == null) {
				// Default to the default tag if nothing has been found
				lTmpLookup = (String) varFile.get("[FILE]");
			}
			return lTmpLookup;
		}
	}

	/**
	 * Returns the file for the specified key without performing the tag searching.
	 *
	 * @param lTag is the tag which the external value is required.
	 * @return the file for the tag
	 */
	public String GetFileFromTag(String lTag) {
		// Unlike GetFile, the tag is used exactly as given, so callers include the brackets if the
		// entry was stored with them.
		if (lTag == null) {
			return (String) varFile.get("[FILE]");
		} else if (lTag.length() == 0) {
			return (String) varFile.get("[FILE]");
		} else {
			String lTmpLookup = null;
			lTmpLookup = (String) varFile.get(lTag);
			if (lTmpLookup == null) {
				// Default to the default tag if nothing has been found
				lTmpLookup = (String) varFile.get("[FILE]");
			}
			return lTmpLookup;
		}
	}

	public String GetListFromTag(String lTag) {
		// Uses the tag exactly as given, falling back to "[LIST]".
		if (lTag == null) {
			return (String) varFile.get("[LIST]");
		} else if (lTag.length() == 0) {
			return (String) varFile.get("[LIST]");
		} else {
			String lTmpLookup = null;
			lTmpLookup = (String) varFile.get(lTag);
			if (lTmpLookup == null) {
				// Default to the default tag if nothing has been found
				lTmpLookup = (String) varFile.get("[LIST]");
			}
			return lTmpLookup;
		}
	}

	/**
	 * Initialises the file hashtable with the value passed in the constructor
	 *
	 * @param lTableSource is a hashtable containing tag associations
	 */
	public void SetFile(Hashtable lTableSource) {
		// Keeps the caller's table rather than a copy, so SetFile(String, String) and ClearAll
		// change the caller's table too.
		varFile = lTableSource;
	}

	/**
	 * Saves the file to the hashtable
	 *
	 * @param lTag         is the tag which this entry is associated
	 * @param lStringLists is the destination external file
	 */
	public void SetFile(String lTag, String lStringLists) {
		varFile.put(lTag, lStringLists);
	}

	/**
	 * Returns the index of the value that matches the passed value
	 *
	 * @param list  is a hashtable of tags and their associated values
	 * @param value is the value to be found
	 * @return the index of the value being searched for
	 */
	public int GetValuebyString(String list, String value) {
		// value must be non-null. Not found returns the size rather than -1. The listbox builders
		// treat a start index equal to the size as a value outside the list and append sTitle as
		// an extra selected option. Example: with values [a, b, c], looking up "z" returns 3.
		int lMax = SizeValues(list);
		for (int i = 0; i < lMax; i++) {
			if (value.compareTo(GetValuebyIndex(list, i)) == 0) {
				return i;
			}
		}
		// Return the max size index b/c the number is out of body
		return lMax;
	}

	/**
	 * True when a list name or an external source is set; null and empty both count as unset.
	 */
	private boolean addListboxDefault() {
		boolean lReturn = false;
		if (GetList() != null) {
			if (GetList().length() > 0) {
				lReturn = true;
			}
		}

		if (getExternal() != null) {
			if (getExternal().length() > 0) {
				lReturn = true;
			}
		}
		return lReturn;

	}

	///////////////////////////////////////////////////
	//
	// Converters for values
	//
	///////////////////////////////////////////////////
	/**
	 * Returns the options for the listbox in the format of HTML
	 *
	 * @return the html options for a listbox
	 */
	public String GetValuesAsHTML() {
		return GetValuesAsHTML(-1, null, null, false);
	}

	public String GetValuesAsHTML(String list, boolean displayUserNames) {
		return GetValuesAsHTML(list, null, displayUserNames);
	}

	public String GetValuesAsHTML(String list, String sAttrName, boolean displayUserNames) {
		return GetValuesAsHTML(list, -1, null, sAttrName, displayUserNames);
	}

	/**
	 * Emits the default option first, then this entry's values, then sTitle, then extra values
	 * from sListName. Option values are index strings; with displayUserNames they are the raw
	 * values, labelled with the LDAP display name. Passing -1 selects nothing.
	 */
	public String GetValuesAsHTML(int iStartIndex, String sTitle, String sListName, boolean displayUserNames) {
		StringBuilder lHtmlOptions = new StringBuilder();
		int lSize = SizeValues();

		// Add the default Value if a list has been configured
		if (addListboxDefault()) {
			// "-1" marks the default option, outside the 0-based value indices.
			PTListBox.generateOption(lHtmlOptions, "-1", PTUtility.getSystemData().GetListboxDefault(), false);
		}

		for (int iOptionIndex = 0; iOptionIndex < lSize; iOptionIndex++) {
			boolean lSelected = iOptionIndex == iStartIndex;
			if (displayUserNames) {
				PTListBox.generateOption(lHtmlOptions, GetValuebyIndex(iOptionIndex), LdapCacheService.getUserDisplayName(GetValuebyIndex(iOptionIndex)), lSelected);
			} else {
				PTListBox.generateOption(lHtmlOptions, Integer.toString(iOptionIndex), GetValuebyIndex(iOptionIndex), lSelected);
			}
		}
		if (iStartIndex == lSize) {
			if (displayUserNames) {
				PTListBox.generateOption(lHtmlOptions, sTitle, LdapCacheService.getUserDisplayName(sTitle), true);
			} else {
				PTListBox.generateOption(lHtmlOptions, Integer.toString(iStartIndex), sTitle, true);
			}
		}

		// Extra values already in varValues are skipped, and the rest are numbered on from the
		// current size. Example: with three own values and sListName values [b, x, y], where b is
		// already present, x gets "3" and y gets "4".
		if (sListName != null) {
			ConfigEntry cListbox = PTUtility.getSystemData().GetListBoxEntry(sListName);
			if (cListbox != null) {
				int lListSize = cListbox.SizeValues();
				for (int iOptionIndex = 0; iOptionIndex < lListSize; iOptionIndex++) {
					if (!hasValue(cListbox.GetValuebyIndex(iOptionIndex))) {
						if (displayUserNames) {
							PTListBox.generateOption(lHtmlOptions, cListbox.GetValuebyIndex(iOptionIndex), LdapCacheService.getUserDisplayName(cListbox.GetValuebyIndex(iOptionIndex)), false);
						} else {
							PTListBox.generateOption(lHtmlOptions, Integer.toString(lSize), cListbox.GetValuebyIndex(iOptionIndex), false);
						}
						lSize++;
					}
				}
			}

		}


		return lHtmlOptions.toString();

	}

	/**
	 * Returns the options for the listbox in the format of HTML
	 *
	 * @param list          is the tag
	 * @param iStartIndex   is the index point to start searching
	 * @param sTitle        is the display value to add
	 * @param displayUsernames is where usernames should be converted to display names
	 * @return the html options for a listbox
	 */
	public String GetValuesAsHTML(String list, int iStartIndex, String sTitle, boolean displayUsernames) {
		return GetValuesAsHTML(list, iStartIndex, sTitle, null, displayUsernames);
	}

	/**
	 * Same layout as the index-based overload, but values come from the tag-aware SizeValues and
	 * GetValuebyIndex. Extra values from sListName are still checked against varValues only.
	 */
	public String GetValuesAsHTML(String list, int iStartIndex, String sTitle, String sListName, boolean displayUsernames) {
		StringBuilder lHtmlOptions = new StringBuilder("");
		int lSize = SizeValues(list);


		// Add the default Value if a list has been configured for that type
		if (addListboxDefault()) {
			PTListBox.generateOption(lHtmlOptions, "-1", PTUtility.getSystemData().GetListboxDefault(), false);
		}

		for (int iOptionIndex = 0; iOptionIndex < lSize; iOptionIndex++) {
			boolean lSelected = iOptionIndex == iStartIndex;
			if (displayUsernames) {
				PTListBox.generateOption(lHtmlOptions, GetValuebyIndex(list, iOptionIndex), LdapCacheService.getUserDisplayName(GetValuebyIndex(list, iOptionIndex)), lSelected);
			} else {
				PTListBox.generateOption(lHtmlOptions, Integer.toString(iOptionIndex), GetValuebyIndex(list, iOptionIndex), lSelected);
			}
		}
		if (iStartIndex == lSize) {
			if (displayUsernames) {
				PTListBox.generateOption(lHtmlOptions, sTitle, LdapCacheService.getUserDisplayName(sTitle), true);
			} else {
				PTListBox.generateOption(lHtmlOptions, Integer.toString(iStartIndex), sTitle, true);
			}
		}

		if (sListName != null) {
			ConfigEntry cListbox = PTUtility.getSystemData().GetListBoxEntry(sListName);
			if (cListbox != null) {
				int lListSize = cListbox.SizeValues();
				for (int iOptionIndex = 0; iOptionIndex < lListSize; iOptionIndex++) {
					if (!hasValue(cListbox.GetValuebyIndex(iOptionIndex))) {
						if (displayUsernames) {
							PTListBox.generateOption(lHtmlOptions, cListbox.GetValuebyIndex(iOptionIndex), LdapCacheService.getUserDisplayName(cListbox.GetValuebyIndex(iOptionIndex)), false);
						} else {
							PTListBox.generateOption(lHtmlOptions, Integer.toString(lSize), cListbox.GetValuebyIndex(iOptionIndex), false);
						}
						lSize++;
					}
				}
			}

		}


		return lHtmlOptions.toString();

	}

	/**
	 * Returns the formatted XML for the lstbox values
	 *
	 * @return the xml formatted listbox values
	 */
	public String GetValuesAsXML() {
		return GetValuesAsXML(-1, null);
	}

	/**
	 * Returns the formatted XML for the lstbox values
	 *
	 * @param varList is the tag name for the values required
	 * @return the xml formatted listbox values
	 */
	public String GetValuesAsXML(String varList) {
		return GetValuesAsXML(varList, -1, null);
	}

	/**
	 * Returns the formatted XML for the lstbox values
	 *
	 * @param iStartIndex is the initial index to start adding items
	 * @param sTitle      is the display name to add to the end of the values
	 * @return the xml formatted listbox values
	 */
	public String GetValuesAsXML(int iStartIndex, String sTitle) {
		// Only a non-empty list name adds the default entry here; the tagged overload uses
		// addListboxDefault, which also counts an external source. Output is value/label element
		// pairs with no wrapper, and values are indices.
		StringBuilder lXMLOptions = new StringBuilder("");
		int lSize = SizeValues();

		// Add the default Value if a list has been configured
		if (GetList() != null) {
			if (GetList().length() > 0) {
				lXMLOptions.append("<csapi_listbox_value>");
				lXMLOptions.append("-1");
				lXMLOptions.append("</csapi_listbox_value>");
				lXMLOptions.append("<csapi_listbox_label>");
				lXMLOptions.append(PTUtility.xmlEncode(PTUtility.getSystemData().GetListboxDefault(), false));
				lXMLOptions.append("</csapi_listbox_label>");
			}
		}

		for (int iIndex = 0; iIndex < lSize; iIndex++) {
			lXMLOptions.append("<csapi_listbox_value>");
			lXMLOptions.append(Integer.toString(iIndex));
			lXMLOptions.append("</csapi_listbox_value>");
			lXMLOptions.append("<csapi_listbox_label>");
			lXMLOptions.append(PTUtility.xmlEncode(GetValuebyIndex(iIndex), false));
			lXMLOptions.append("</csapi_listbox_label>");
		}
		if (iStartIndex == lSize) {
			lXMLOptions.append("<csapi_listbox_value>");
			lXMLOptions.append(Integer.toString(iStartIndex));
			lXMLOptions.append("</csapi_listbox_value>");
			lXMLOptions.append("<csapi_listbox_label>");
			lXMLOptions.append(PTUtility.xmlEncode(sTitle, false));
			lXMLOptions.append("</csapi_listbox_label>");
		}

		//Return the XML
		return lXMLOptions.toString();
	}

	/**
	 * Returns the formatted XML for the lstbox values
	 *
	 * @param varList     is the tag name for the values required
	 * @param iStartIndex is the initial index to start adding items
	 * @param sTitle      is the display name to add to the end of the values
	 * @return the xml formatted listbox values
	 */
	public String GetValuesAsXML(String varList, int iStartIndex, String sTitle) {
		// Emits value/label element pairs with no wrapper. Values are indices, and labels are
		// XML-encoded.
		StringBuilder lXMLOptions = new StringBuilder("");
		int lSize = SizeValues(varList);


		// Add the default Value if a list has been configured
		if (addListboxDefault()) {
			lXMLOptions.append("<csapi_listbox_value>");
			lXMLOptions.append("-1");
			lXMLOptions.append("</csapi_listbox_value>");
			lXMLOptions.append("<csapi_listbox_label>");
			lXMLOptions.append(PTUtility.xmlEncode(PTUtility.getSystemData().GetListboxDefault(), false));
			lXMLOptions.append("</csapi_listbox_label>");
		}

		for (int iIndex = 0; iIndex < lSize; iIndex++) {
			lXMLOptions.append("<csapi_listbox_value>");
			lXMLOptions.append(Integer.toString(iIndex));
			lXMLOptions.append("</csapi_listbox_value>");
			lXMLOptions.append("<csapi_listbox_label>");
			lXMLOptions.append(PTUtility.xmlEncode(GetValuebyIndex(varList, iIndex), false));
			lXMLOptions.append("</csapi_listbox_label>");
		}
		if (iStartIndex == lSize) {
			lXMLOptions.append("<csapi_listbox_value>");
			lXMLOptions.append(Integer.toString(iStartIndex));
			lXMLOptions.append("</csapi_listbox_value>");
			lXMLOptions.append("<csapi_listbox_label>");
			lXMLOptions.append(PTUtility.xmlEncode(sTitle, false));
			lXMLOptions.append("</csapi_listbox_label>");
		}
		//Return the XML
		return lXMLOptions.toString();
	}

	/**
	 * Returns the size of the values available for the varList, if they are database lists
	 *
	 * @param varList is the tag name for the values required
	 * @return is the size
	 */
	public int SizeValues(String varList) {
		// The source chosen here must match GetValuebyIndex(String, int), because callers loop up
		// to this size and then index with that method. A null tag reads the default database's
		// Vector when a list name is set. A non-null tag reads that tag's Vector when a list name
		// is set or the database listbox type is not NOT_DATABASE_SPECIFIC, but only if that
		// Vector is non-empty. Any exception, such as from a null list name, falls back to
		// varValues.
		try {
			if (varList == null) {
				if (GetList().length() > 0) {
					// Unlike the tagged branch, an empty Vector here gives 0 rather than falling
					// back to varValues.
					return GetDBValues(PTUtility.getSystemData().GetDefaultDatabase()).size();
				}
			} else {
				if (GetList().length() > 0 || !GetDatabaseListboxType().equals("NOT_DATABASE_SPECIFIC")) {
					int error = GetDBValues(varList).size();
					if (error > 0) {
						return error;
					}
				}
			}
		} catch (Exception e) {
			//return varValues - default
		}

		return varValues.size();
	}

	/**
	 * Returns the size of the values available for the varList, if they are database lists
	 *
	 * @param varList is the tag name for the values required
	 * @return is the size
	 */
	public int SizeDBValues(String varList) {
		// Any failure reading the Vector counts as zero values.
		try {
			return GetDBValues(varList).size();
		} catch (Exception e) {
			// Return default
		} // Nothing from the DB so use default
		return 0;
	}

	/**
	 * Returns a delimited list of values from the valueslist vector
	 *
	 * @param varList is the tag name associated with the values to be returned
	 * @param listSep is the delimiter
	 * @return string containing value entries
	 */
	public String GetValuesList(String varList, String listSep) {
		// Separator only between values: [a, b, c] with "," gives "a,b,c"; an empty list gives an
		// empty string.
		StringBuilder lReturn = new StringBuilder("");
		int lSize = SizeValues(varList);
		for (int i = 0; i < lSize; i++) {
			lReturn.append(GetValuebyIndex(varList, i));
			if (i < (lSize - 1)) {
				lReturn.append(listSep);
			}
		}

		return lReturn.toString();
	}

	/**
	 * Returns a delimited list of values from the varDBValue hashtable
	 *
	 * @param varList is the key into the hashtable to retrieve the vector
	 * @param listSep is the delimiter
	 * @return string containing value entries
	 */
	public String GetDBValuesList(String varList, String listSep) {
		StringBuilder lReturn = new StringBuilder("");
		// Uses only the tag's database Vector; a missing tag gives an empty string.
		int lSize = SizeDBValues(varList);
		for (int i = 0; i < lSize; i++) {
			lReturn.append(GetDBValuebyIndex(varList, i));
			if (i < (lSize - 1)) {
				lReturn.append(listSep);
			}
		}

		return lReturn.toString();
	}

	/**
	 * Returns the value for the database at that index
	 *
	 * @param varList is the name for this list
	 * @param iIndex  is the index of the value required
	 * @return the value
	 */
	public String GetDBValuebyIndex(String varList, int iIndex) {
		// Any failure, including an index past the end, gives an empty string.
		try {
			return (String) GetDBValues(varList).elementAt(iIndex);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns the value for the database at that index
	 *
	 * @param varList is the name for this list
	 * @param iIndex  is the index of the value required
	 * @return the value
	 */
	public String GetValuebyIndex(String varList, int iIndex) {
		// Makes the same source choice as SizeValues(String), so an index below that size
		// addresses the same list.
		try {
			if (varList == null) {
				if (GetList().length() > 0) {
					return (String) GetDBValues(PTUtility.getSystemData().GetDefaultDatabase()).elementAt(iIndex);
				}
			} else {
				if (GetList().length() > 0 || !GetDatabaseListboxType().equals("NOT_DATABASE_SPECIFIC")) {
					if (GetDBValues(varList).size() > 0) {
						return (String) GetDBValues(varList).elementAt(iIndex);
					}
				}
			}
		} catch (Exception e) {
			// Return Default
		} // Nothing from the DB so use default

		// This line is outside the try, so an index beyond varValues throws
		// ArrayIndexOutOfBoundsException, unlike GetValuebyIndex(int), which returns an empty
		// string.
		return (String) varValues.elementAt(iIndex);
	}

	/**
	 * Sets the file configured for each destination tag
	 *
	 * @param lTag         is the tag configured
	 * @param lStringLists is the destination file
	 */
	public void SetDBFileName(String lTag, String lStringLists) {
		// Bracketed key, matching the lookup in GetDBFileName.
		varFile.put("[" + lTag + "]", lStringLists);
	}

	/**
	 * Returns the destination file name for the configured tag
	 *
	 * @param lTag is the tag required
	 * @return the file name for that tag
	 */
	public String GetDBFileName(String lTag) {
		Object lTmpVal = null;
		// A null tag becomes the key "[null]", which normally ends at the "[FILE]" default.
		lTmpVal = (String) varFile.get("[" + lTag + "]");
		if (lTmpVal == null) {
			return (String) varFile.get("[FILE]");

		} else
			return (String) lTmpVal;
	}

	/**
	 * Sets the values for a specific tag in hashtable varFile
	 *
	 * @param lValues
	 * @param lTag
	 */
	public void SetDBValues(List lValues, String lTag) {
		// Copies into a new Vector, so later changes to lValues do not alter the stored list; the
		// elements themselves are shared. The key is used as given, without brackets.
		Vector lVectValues = new Vector();
		lVectValues.addAll(lValues);
		varFile.put(lTag, lVectValues);
	}

	/**
	 * Returns the vector list for a specified key of the hashtable
	 *
	 * @param lTag
	 * @return a vector of values
	 */
	public Vector GetDBValues(String lTag) {
		// Returns the stored Vector itself, not a copy, or a new empty Vector when the key is
		// absent. A String entry under the key, such as one stored by SetLists, throws
		// ClassCastException.
		if (varFile.get(lTag) != null)
			return (Vector) varFile.get(lTag);
		else
			return new Vector();
	}

	/**
	 * Returns the enumeration of data values in the hashtable
	 *
	 * @return a enumeration for the file stored
	 */
	public Enumeration FileKeys() {
		return varFile.keys();
	}

	/**
	 * Returns the enumeration of values in varFile, used for dependent values
	 *
	 * @return a list of keys for varFile
	 */
	public Enumeration ListKeys() {
		return varFile.keys();
	}

	/**
	 * Returns the elements of the varFile hashtable
	 *
	 * @return Enumeration of the elements fo the hashtable not keys!
	 */
	public Enumeration FileElements() {
		return varFile.elements();
	}

	/**
	 * Returns a delimited list of the dependent attributes of this listbox
	 *
	 * @param li is the delimiter
	 * @return String list of the dependent attributes
	 */
	public String GetDepAttrList(String li) {
		StringBuilder lReturn = new StringBuilder("");
		int lSize = SizeDepAttr();
		for (int i = 0; i < lSize; i++) {

			lReturn.append(GetDepAttrbyIndex(i));

			if (i < (lSize - 1)) {
				lReturn.append(li);
			}
		}

		// Return List
		return lReturn.toString();
	}

	/**
	 * Returns the nuimber of values configured for this entry
	 *
	 * @return count of varDepAttr
	 */
	public int SizeDepAttr() {
		return varDepAttr.size();
	}

	/**
	 * Returns the DepAttribute at the configure index
	 *
	 * @param iLocation is the index requested
	 * @return value at the index location
	 */
	public String GetDepAttrbyIndex(int iLocation) {
		try {
			return (String) varDepAttr.elementAt(iLocation);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns the Dependent attribute
	 *
	 * @param lValue is the value searching for
	 * @return the index
	 */
	public int GetDepAttrbyString(String lValue) {
		// Not found gives -1, unlike GetValuebyString, which gives the size.
		int lMax = SizeDepAttr();
		for (int i = 0; i < lMax; i++) {
			if (lValue.compareTo(GetDepAttrbyIndex(i)) == 0) {
				return i;
			}
		}
		// Return -1
		return -1;
	}

	/**
	 * Adds the dependent attributes to the DepAttrbutes value vector
	 *
	 * @param vDepAttr is the vector of dependent attributes
	 */
	public void SetDepAttr(Vector vDepAttr) {
		// Appends to varDepAttr; call ClearDepAttr first to replace.
		int i, iSize = vDepAttr.size();
		for (i = 0; i < iSize; i++) {
			varDepAttr.addElement(vDepAttr.elementAt(i));
		}
	}

	public void ClearDepAttr() {
		if (varDepAttr != null) {
			varDepAttr.removeAllElements();
		}
	}

	/**
	 * Adds a vector of the passed values to the varValues vector
	 *
	 * @param vLists is a vector of values to be added to varValues
	 */
	public void SetValues(List vLists) {
		// Appends rather than replaces; call ClearValues first to replace. varValues must already
		// exist.
		int i, iSize = vLists.size();
		for (i = 0; i < iSize; i++) {
			varValues.addElement(vLists.get(i));
		}
	}

	public void ClearValues() {
		if (varValues != null) {
			varValues.removeAllElements();
		}
	}

	/**
	 * Returns the live Vector, so changes by the caller alter this entry.
	 */
	public Vector GetValues() {
		return varValues;
	}

	/**
	 * Adds the value to the varValues vector
	 *
	 * @param lListValue is the value to be added
	 */
	public void AddToValues(String lListValue) {
		varValues.addElement(lListValue);
	}
	
	/**
	 * lListValue must be non-null. Relies on GetValuebyString returning the size for not found,
	 * and searches varValues only, never tag or database values.
	 */
	public boolean hasValue(String lListValue) {
		int lFoundPos = GetValuebyString(lListValue);
		if (SizeValues() == lFoundPos) {
			return false;
		}
		
		return true;
	}

	/**
	 * Adds a value to the varValues vector in the position alphabetically sorted for the list
	 *
	 * @param lListValue is the value to be added
	 */
	public void AddToValuesSorted(String lListValue) {
		// Keeps order only if varValues is already sorted by case-sensitive String.compareTo. An
		// equal value is inserted again ahead of the existing one, so duplicates are not rejected
		// here, unlike in MergeWithValues.
		boolean lInsert = false;
		int lMax = SizeValues();
		for (int i = 0; i < lMax; i++) {
			if (lListValue.compareTo(GetValuebyIndex(i)) < 0) {
				// If the value is less than the the value searching against then add
				varValues.insertElementAt(lListValue, i);
				lInsert = true;
				break;
			} else if (lListValue.compareTo(GetValuebyIndex(i)) == 0) {
				// Check if value already exists
				varValues.insertElementAt(lListValue, i);
				lInsert = true;
				break;
			}
		}

		if (lInsert == false) {
			// Just Add to the end as nothing is matching
			varValues.addElement(lListValue);
		}
	}

	/**
	 * Appends an ArrayList of values to a listbox.  Duplicates are not allowed in the result.
	 *
	 * @param lList - the list of values to merge with the current list
	 */
	public void MergeWithValues(ArrayList lList) {
		// The set starts with the current values, so duplicates already in varValues remain. Each
		// value from lList is appended only the first time it is seen, in lList order and
		// unsorted. Elements must be Strings, or the cast throws ClassCastException.
		HashSet lListUniqueUsers = new HashSet(varValues);
		Iterator lListUsersIter = lList.iterator();
		while (lListUsersIter.hasNext()) {
			String lNextUser = (String) lListUsersIter.next();
			if (lListUniqueUsers.add(lNextUser)) {
				AddToValues(lNextUser);
			}
		}
	}

	/**
	 * Performs a sort for the current values vector
	 */
	public void SortValues() {
		// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
		Collections.sort(varValues);
	}

	public void sortValuesCaseInsensitive() {
		Collections.sort(varValues, String.CASE_INSENSITIVE_ORDER);
	}
	
	/**
	 * Adds a label to the varLabels vector
	 *
	 * @param varLabels is a labels to be added
	 */
	public void SetLabels(Vector varLabels) {
		// Replaces the Vector with the caller's own, unlike SetValues, which appends to the
		// existing one.
		this.varLabels = varLabels;
	}

	/**
	 * Adds a label to the labels vector
	 *
	 * @param lListLabel is a label to be added
	 */
	public void AddToLabels(String lListLabel) {
		varLabels.addElement(lListLabel);
	}

	/**
	 * Sets the varRelations vector to the vector passed
	 *
	 * @param varRels
	 */
	public void SetReportData(Vector varRels) {
		varReportData = varRels;
	}

	/**
	 * Returns the varRelations vector containing all of the data required for the report
	 *
	 * @return is the vector containing the reports data
	 */
	public Vector GetReportData() {
		return varReportData;
	}

	/**
	 * Returns a copy of the relations vector
	 *
	 * @return make a copy of the varRels
	 */
	public Vector CopyReportData() {
		// varReportData must be non-null and hold RelationProperties. The result holds, in order,
		// what CopyRelation returns for each element.
		Vector lCopy = new Vector();
		RelationProperties lRel;
		int lMax = varReportData.size();
		for (int i = 0; i < lMax; i++) {
			lRel = (RelationProperties) varReportData.elementAt(i);
			lCopy.addElement(lRel.CopyRelation());
		}

		return lCopy;
	}

	/**
	 * Creates a new attribute object and appends it to the Attributes objects
	 *
	 * @param lStringValues is the list expected to be separated by ":" as follows: Def Name : Sort Position : Column Span
	 * @param listSep is the character which separates attributes
	 */
	public void SetAttrs(String lStringValues, String listSep) {
		// Replaces varAttrs instead of appending. Each listSep-separated item is parsed by
		// ReportingAttr.
		Vector lSortDefs = PTUtility.parseValues(lStringValues, listSep);
		varAttrs = new Vector();

		int lCount = lSortDefs.size();

		for (int i = 0; i < lCount; i++) {
			AddToAttrsSorted(new ReportingAttr((String) lSortDefs.elementAt(i)));
		}
	}

	/**
	 * Keeps varAttrs ascending by sort position. A new attribute goes before the first one whose
	 * position is greater or equal, so among equal positions the later-added one comes first.
	 * Example: adding positions 2 (A), 1 (B), 2 (C) gives B, C, A.
	 */
	private void AddToAttrsSorted(ReportingAttr lAttrClass) {
		// Keep these in a sort order of sort positions
		boolean lInsert = false;
		int lMax = SizeAttrs();
		for (int i = 0; i < lMax; i++) {
			if (lAttrClass.getSortPosition() < this.GetAttrbyIndex(i).getSortPosition()) {
				// If the sort position value is less than the the value searching against then add
				varAttrs.insertElementAt(lAttrClass, i);
				lInsert = true;
				break;
			} else if (lAttrClass.getSortPosition() == this.GetAttrbyIndex(i).getSortPosition()) {
				// Check if value already exists at the sortPosition
				varAttrs.insertElementAt(lAttrClass, i);
				lInsert = true;
				break;
			}
		}

		if (lInsert == false) {
			// Just Add to the end as nothing is matching
			varAttrs.addElement(lAttrClass);
		}
	}

	/**
	 * This method is invoked once to set the internal representation of group by and sort order It assumes that groupBy need not be the same as sortBy
	 *
	 * @param lGroupBy
	 * @param lSortFor
	 * @param listSep
	 */
	public void SetSortOrderInfo(String lGroupBy, String lSortFor, String listSep) {
		// lGroupBy and lSortFor must be non-null. The text of lGroupBy before its first ':'
		// becomes the group-by attribute. The whole of lGroupBy is put in front of lSortFor, so
		// grouping is always the first sort key. Example with listSep ",": "owner:string:D" and
		// "date:date" give group-by "owner", orders [owner, date], types [string, date] and
		// directions [D, A].
		int lStartIndex = 0;
		int lLastIndex = 0;

		// If group by is not empty initialize varGroupBy
		if (lGroupBy.length() > 0) {
			if ((lLastIndex = lGroupBy.indexOf(":", lStartIndex)) != -1) {
				SetGroupBy(lGroupBy.substring(lStartIndex, lLastIndex));
			} else {
				SetGroupBy(lGroupBy);
			}
			lSortFor = lGroupBy + listSep + lSortFor;
		}

		// Here we parse the whole string for sort order
		varSortOrder.clear();
		varSortType.clear();
		varSortTypeInt.clear();
		varSortDir.clear();

		if (lSortFor.length() == 0) {
			return;
		}

		// Now we parse for Sort Definitons in sort order
		while ((lLastIndex = lSortFor.indexOf(listSep, lStartIndex)) != -1) {
			String lSortDef = lSortFor.substring(lStartIndex, lLastIndex);
			if (lSortDef.length() > 0) {
				ParseSortValue(lSortDef);
			}
			lStartIndex = lLastIndex + 1;
		}

		// Parse the rest of the string now
		ParseSortValue(lSortFor.substring(lStartIndex));
	}

	/**
	 * Parse the varSortOrders to extract Def, Type and Direction of sort
	 *
	 * @param lSortFor string which contains the Def, Type and Direction .. .logic to handle the case where type or direction is missing
	 */
	public void ParseSortValue(String lSortFor) {
		// Accepts def, def:type or def:type:dir and appends exactly one element to each of the
		// four sort Vectors. A missing or empty type becomes "string", and a missing or empty
		// direction becomes "A". Everything after the second ':' is the direction, so "a:b:c:d"
		// gives direction "c:d". Examples: "name" gives name/string/A, and "date::" gives
		// date/string/A. Empty input adds nothing.
		int lStartIndex = 0;
		int lLastIndex = 0;
		String lDelimiter = ":";

		if (lSortFor.length() == 0) {
			return;
		}

		if ((lLastIndex = lSortFor.indexOf(lDelimiter, lStartIndex)) != -1) {
			String lSortOrder = lSortFor.substring(lStartIndex, lLastIndex);
			String lSortType;
			String lSortDir;

			varSortOrder.addElement(lSortOrder);

			// Check if there is Type Information
			lStartIndex = lLastIndex + 1;

			if ((lLastIndex = lSortFor.indexOf(lDelimiter, lStartIndex)) != -1) {
				lSortType = lSortFor.substring(lStartIndex, lLastIndex);
				if (lSortType.length() == 0) {
					lSortType = "string";
				}
				varSortType.addElement(lSortType);
				// varSortTypeInt gets an element whenever varSortType does, so both stay aligned
				// with varSortOrder.
				varSortTypeInt.addElement(PTUtility.getSortInt(lSortType));

				lStartIndex = lLastIndex + 1;
				lSortDir = lSortFor.substring(lStartIndex, lSortFor.length());
				if (lSortDir.length() == 0) {
					lSortDir = "A";
				}
				varSortDir.addElement(lSortDir);
			} else {
				lSortType = lSortFor.substring(lStartIndex, lSortFor.length());
				if (lSortType.length() == 0) {
					lSortType = "string";
				}
				lSortDir = "A";   // use default direction here

				varSortType.addElement(lSortType);
				varSortTypeInt.addElement(PTUtility.getSortInt(lSortType));
				varSortDir.addElement(lSortDir);
			}

		} else {
			// Default string and direction!
			String lSortOrder = lSortFor.substring(lStartIndex, lSortFor.length());
			String lSortType = "string";
			String lSortDir = "A";
			varSortOrder.addElement(lSortOrder);
			varSortType.addElement(lSortType);
			varSortTypeInt.addElement(PTUtility.getSortInt(lSortType));
			varSortDir.addElement(lSortDir);
		}
		return;
	}

	/////////////////////////////////////////////////////
	//
	// Accessors for the various items in VarValues
	//
	/////////////////////////////////////////////////////

	/**
	 * Searches for the definition of the passed relation in the reports configuration
	 *
	 * @param iType is the type of relation searching for
	 * @return String definition
	 */
	public String SearchDef(int iType) {
		// varReportData must be non-null. The loop ends when GetRelationType returns -1 past the
		// end, but a relation whose own type is zero or negative also ends the search there.
		for (int i = 0;; i++) {
			int lTmp = GetRelationType(i);
			if (lTmp <= 0) {
				return null;
				// If nothing is found return null
			}

			if (lTmp == iType) {
				return GetRelationDef(i);
			}

		}
	}

	/**
	 * Returns the type of the relation definition passed
	 *
	 * @param varDef is the relation definition searching for
	 * @return int is the type of relation
	 */
	public int SearchDefType(String varDef) {
		// varDef must be non-null. The loop ends when GetRelationDef returns null past the end,
		// and a relation with a null definition also ends it.
		for (int i = 0;; i++) {
			String lTmpval = GetRelationDef(i);
			if (lTmpval == null) {
				return -1;
				//If nothing is found return -1
			}
			if (lTmpval.compareTo(varDef) == 0) {
				return GetRelationType(i);
			}
		}
	}

	/**
	 * Returns the rel type of the base rel for the relations report
	 *
	 * @return base type is the varrelations vector at position 0
	 */
	public int GetRelReportBaseType() {
		// The base relation is the first element, so an empty or null varReportData throws.
		return ((RelationProperties) varReportData.elementAt(0)).GetRelationType();
	}

	/**
	 * Returns the definition of the base relation for the reports
	 *
	 * @return relationDef is the relation definition for the base relation for this report
	 */
	public String GetRelReportBaseDef() {
		return ((RelationProperties) varReportData.elementAt(0)).GetRelationDef();
	}

	/**
	 * Returns the type of the relation where the index is located in the varRelations vector
	 *
	 * @param index is the index of the requested relation type
	 * @return int which represents the relation type
	 */
	public int GetRelationType(int index) {
		// -1 outside the range is what ends the loop in SearchDef.
		if (index < 0) {
			return -1;
		} else if (index >= varReportData.size()) {
			return -1;
		}
		return ((RelationProperties) varReportData.elementAt(index)).GetRelationType();
	}

	/**
	 * Returns the definition of the relation where index is the location in the varRelations vector
	 *
	 * @param index is the index of the requested relation definition
	 * @return the relation definition or null if none if not found
	 */
	public String GetRelationDef(int index) {
		// null outside the range is what ends the loop in SearchDefType.
		if (index < 0) {
			return null;
		} else if (index >= varReportData.size()) {
			return null;
		}
		return ((RelationProperties) varReportData.elementAt(index)).GetRelationDef();
	}

	/**
	 * Returns the relation name when the index is located in the varRelations vector
	 *
	 * @param index is the index of the requested relation name
	 * @return the relation name default is null
	 */
	public String GetRelationName(int index) {
		if (index < 0) {
			return null;
		} else if (index >= varReportData.size()) {
			return null;
		}
		return ((RelationProperties) varReportData.elementAt(index)).GetRelationName();
	}

	/**
	 * Returns a delimited list of values from the valueslist vector
	 *
	 * @param listSep delimeter between values
	 * @return a string containing the list of values
	 */
	public String GetValuesList(String listSep) {
		StringBuilder lReturn = new StringBuilder("");
		int lSize = SizeValues();
		for (int i = 0; i < lSize; i++) {
			lReturn.append(GetValuebyIndex(i));
			if (i < (lSize - 1)) {
				lReturn.append(listSep);
			}
		}

		return lReturn.toString();
	}

	/**
	 * Returns the element at the passed index if it exists.
	 *
	 * @param iIndex index to get val from
	 * @return String val at iIndex
	 */
	public String GetValuebyIndex(int iIndex) {
		// Any index outside varValues gives an empty string rather than an exception.
		try {
			return (String) varValues.elementAt(iIndex);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns a string list of all the labels in the this config entry
	 *
	 * @param listSep delimeter between labels
	 * @return a string containing the list of labels
	 */
	public String GetLabelsList(String listSep) {
		StringBuilder lReturn = new StringBuilder("");
		int lSize = SizeLabels();
		for (int i = 0; i < lSize; i++) {
			lReturn.append(GetLabelbyIndex(i));
			if (i < (lSize - 1)) {
				lReturn.append(listSep);
			}
		}

		return lReturn.toString();
	}

	/**
	 * Returns the label at the iIndex passed
	 *
	 * @param iIndex
	 * @return String of the 'label'
	 */
	public String GetLabelbyIndex(int iIndex) {
		try {
			return (String) varLabels.elementAt(iIndex);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns the attribute at the specified index
	 *
	 * @param iIndex is the index of the sort order entry to return
	 * @return the sort def
	 */
	public ReportingAttr GetAttrbyIndex(int iIndex) {
		//Returns the profilePrefs attribute at the specified index
		try {
			// Out of range gives null, so callers must stay below SizeAttrs before calling getName
			// on the result.
			return (ReportingAttr) varAttrs.elementAt(iIndex);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Is the varAttrs vector representaive of the passed attr name
	 *
	 * @param lValue is the attribute string names
	 * @return boolean true if found
	 */
	public boolean isAttrRepresented(String lValue) {
		int lMax = SizeAttrs();
		boolean lFound = false;
		for (int lIntLoop = 0; lIntLoop < lMax; lIntLoop++) {
			if (GetAttrbyIndex(lIntLoop).getName().compareTo(lValue) == 0) {
				lFound = true;
				break;
			}
		}

		return lFound;
	}

	/**
	 * Returns a delimited String of the varAttrs vector sortdef values
	 *
	 * @param li separator character
	 * @return the list in a string
	 */
	public String GetAttrsList(String li) {
		// Example: attribute owner at position 1 without span and date at position 2 with span,
		// with li ",", give "owner:1:false,date:2:true".
		StringBuilder lReturn = new StringBuilder("");
		int lSize = SizeAttrs();
		for (int i = 0; i < lSize; i++) {
			if (lReturn.length() > 0) {
				lReturn.append(li);
			}
			lReturn.append(this.GetAttrbyIndex(i).getName());
			lReturn.append(":");
			lReturn.append(Integer.toString(this.GetAttrbyIndex(i).getSortPosition()));
			lReturn.append(":");
			lReturn.append(this.GetAttrbyIndex(i).getColumnSpan() ? "true" : "false");
		}

		//Return List
		return lReturn.toString();
	}

	/**
	 * Returns a delimited list of the varSortOrder values
	 *
	 * @param li is the separator charater
	 * @return the list in a string
	 */
	public String GetSortOrderList(String li) {
		// Writes each key as def:type:dir, the form ParseSortValue reads, so the result can be
		// passed back through SetSortOrderInfo with the same separator. Example:
		// "owner:string:D,date:date:A".
		StringBuilder lReturn = new StringBuilder("");
		int lSize = SizeSortOrder();
		for (int i = 0; i < lSize; i++) {
			lReturn.append(GetSortOrderbyIndex(i));
			lReturn.append(":");
			lReturn.append(GetSortTypebyIndex(i));
			lReturn.append(":");
			lReturn.append(GetSortDirbyIndex(i));
			if (i < (lSize - 1)) {
				lReturn.append(li);
			}
		}
		//Return List
		return lReturn.toString();
	}

	/**
	 * Returns the value of sort order at iIndex
	 *
	 * @param iIndex is the index of the sort definition to be returned
	 * @return the value in the vector or empty if not found
	 */
	public String GetSortOrderbyIndex(int iIndex) {
		try {
			return (String) varSortOrder.elementAt(iIndex);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns the value of sort direction at iIndex
	 *
	 * @param iIndex is the index of the sort dir
	 * @return the value in the vector or empty
	 */
	public String GetSortDirbyIndex(int iIndex) {
		try {
			return (String) varSortDir.elementAt(iIndex);
		} catch (Exception e) {
			return "";
		}

	}

	/**
	 * Returns the value of sort type at iIndex
	 *
	 * @param iIndex is the index of the sort type
	 * @return the value in the vector or empty
	 */
	public String GetSortTypebyIndex(int iIndex) {
		try {
			return (String) varSortType.elementAt(iIndex);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns the int type of the sort per index
	 *
	 * @param iIndex is the index of the type
	 * @return the int of the type configured
	 */
	public int GetSortIntbyIndex(int iIndex) {
		// Out of range gives 0.
		try {
			return (Integer) varSortTypeInt.elementAt(iIndex);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Returns the size of the values vector of this config entry
	 *
	 * @return an int of the current size
	 */
	public int SizeValues() {
		return varValues.size();
	}

	/**
	 * Returns the size of the labels vector of this config entry
	 *
	 * @return the labels vector size
	 */
	public int SizeLabels() {
		return varLabels.size();
	}

	/**
	 * Returns the size of the attributes vector of this config entry
	 *
	 * @return the attributes vector size
	 */
	public int SizeAttrs() {
		return varAttrs.size();
	}

	/**
	 * Returns the size of the varsortorder vector
	 *
	 * @return the size of the order sort vector
	 */
	public int SizeSortOrder() {
		return varSortOrder.size();
	}

	/**
	 * Returns the size of the varSortDir vector
	 *
	 * @return the size of the direction sort vector
	 */
	public int SizeSortDir() {
		return varSortDir.size();
	}

	/**
	 * Returns the size of the varSortType vector
	 *
	 * @return the size of the type sort vector
	 */
	public int SizeSortType() {
		return varSortType.size();
	}

	/**
	 * Returns the index of the list that matches the (case sentitive) string passed
	 *
	 * @param lTest is the string to match against
	 * @return the index of the value
	 */
	public int GetValuebyString(String lTest) {
		// Case-sensitive exact match, first match wins. Not found returns the size, which hasValue
		// and the listbox builders test for.
		int lMax = SizeValues();
		for (int i = 0; i < lMax; i++) {
			if (lTest.compareTo(GetValuebyIndex(i)) == 0) {
				return i;
			}
		}
		// Return the max size index b/c the number is out of body
		return SizeValues();
	}

	/**
	 * Deletes the named value from the varValues vector if it exits
	 *
	 * @param lTest is the value to find
	 * @return true if value found
	 */
	public boolean DeleteValue(String lTest) {
		// Removes only the first equal value and returns at once, so indices shifting after
		// removal do not matter.
		int lMax = SizeValues();
		for (int i = 0; i < lMax; i++) {
			if (lTest.compareTo(GetValuebyIndex(i)) == 0) {
				varValues.removeElementAt(i);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the index of the specified value
	 *
	 * @param lTest is the value to find the index of
	 * @return the index of the value
	 */
	public int GetLabelbyString(String lTest) {
		// Not found returns the label count, matching GetValuebyString's convention.
		int lMax = SizeLabels();
		for (int i = 0; i < lMax; i++) {
			if (lTest.compareTo(GetLabelbyIndex(i)) == 0) {
				return i;
			}
		}
		// Return the max size index b/c the number is out of body
		return SizeLabels();
	}

	/**
	 * Deletes a value from the labels vector
	 *
	 * @param lTest is the value to delete
	 * @return true if removed
	 */
	public boolean DeleteLabel(String lTest) {
		int lMax = SizeLabels();
		for (int i = 0; i < lMax; i++) {
			if (lTest.compareTo(GetLabelbyIndex(i)) == 0) {
				varLabels.removeElementAt(i);
				return true;
			}
		}

		return false;
	}

	/**
	 * Matches the label at iLoc to the one specified
	 *
	 * @param v1   label to compare
	 * @param iLoc is location of the previous label
	 * @return the comparison result of v1 and the label at specified index iLoc
	 */
	public boolean LabelCompare(String v1, int iLoc) {
		// Indices at or beyond the label count give false without a lookup.
		if (iLoc >= SizeLabels()) {
			return false;
		}
		if (v1.compareTo(GetLabelbyIndex(iLoc)) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns an int of the location of the string definition in the varAttributes vector
	 *
	 * @param attrDef is the provided attr name split string
	 * @return the int of the location of the searched definition
	 */
	public int GetAttrbyString(String attrDef) {
		int lMax = SizeAttrs();
		for (int i = 0; i < lMax; i++) {
			if (attrDef.equals(this.GetAttrbyIndex(i).getName())) {
				return i;
			}
		}

		// A miss is logged only in debug mode, whereas GetSortOrderbyString always logs.
		if (PTUtility.getDebug()) {
			log.info("ConfigEntry: GetAttrbyString: Failed to find " + attrDef + " in " + this.GetName());
		}
		// Return -1 if the def is not found
		return -1;
	}

	/**
	 * Gets the sort order by string for the specified value
	 *
	 * @param attrDef is the definition of the sort order entry
	 * @return int is the index of the position in the vector
	 */
	public int GetSortOrderbyString(String attrDef) {
		int lMax = SizeSortOrder();
		for (int i = 0; i < lMax; i++) {
			if (attrDef.equals(GetSortOrderbyIndex(i))) {
				return i;
			}
		}

		log.info("ConfigEntry: GetSortOrderbyString: Failed to find " + attrDef + " in " + this.GetName());
		// Return -1 if the def is not found
		return -1;
	}

	/**
	 * Removes the attribute definition from the attributes vector
	 *
	 * @param lTest is the attribute definition to be deleted
	 * @return true if it was deleted
	 */
	public boolean DeleteAttr(String lTest) {
		int lMax = SizeAttrs();
		for (int i = 0; i < lMax; i++) {
			if (lTest.compareTo(this.GetAttrbyIndex(i).getName()) == 0) {
				varAttrs.removeElementAt(i);
				return true;
			}
		}

		return false;
	}

	/**
	 * Matches the def at iLoc to the one specified
	 *
	 * @param v1   def to compare
	 * @param iLoc is location of the previous def
	 * @return the comparison result of v1 and the def at specified index iLoc
	 */
	public boolean AttrCompare(String v1, int iLoc) {
		if (iLoc >= SizeAttrs()) {
			return false;
		}
		if (v1.compareTo(this.GetAttrbyIndex(iLoc).getName()) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the Listbox default value for nullvalue in HTML
	 *
	 * @return the html option for the default value
	 */
	public String GetListboxDefaultAsHTML() {
		StringBuilder lHtmlOption = new StringBuilder();
		PTListBox.generateOption(lHtmlOption, "-1", PTUtility.getSystemData().GetListboxDefault(), false);

		//Return HTML String
		return lHtmlOption.toString();
	}

	/**
	 * Extra options from sListName are numbered from 1 upward, counting only values not already in
	 * varValues; the default keeps "-1".
	 */
	public String GetListboxDefaultAsHTML(String sListName) {
		StringBuilder lHtmlOptions = new StringBuilder();
		PTListBox.generateOption(lHtmlOptions, "-1", PTUtility.getSystemData().GetListboxDefault(), false);
		int lIndex = 1;
		if (sListName != null) {
			ConfigEntry cListbox = PTUtility.getSystemData().GetListBoxEntry(sListName);
			if (cListbox != null) {
				int lSize = cListbox.SizeValues();
				for (int iIndex = 0; iIndex < lSize; iIndex++) {
					if (!hasValue(cListbox.GetValuebyIndex(iIndex))) {
						PTListBox.generateOption(lHtmlOptions, Integer.toString(lIndex), cListbox.GetValuebyIndex(iIndex), false);
						lIndex++;
					}
				}
			}

		}

		//Return HTML String
		return lHtmlOptions.toString();
	}

	/**
	 * Returns the listbox default value in XML
	 *
	 * @return <CSAPI_LISTBOX_VALUE> value </CSAPI_LISTBOX_VALUE> <CSAPI_LISTBOX_LABEL> label </CSAPI_LISTBOX_LABEL>
	 */
	public String GetListboxDefaultAsXML() {
		StringBuilder lXMLOption = new StringBuilder("");
		lXMLOption.append("<csapi_listbox_value>");
		lXMLOption.append("-1");
		lXMLOption.append("</csapi_listbox_value>");
		lXMLOption.append("<csapi_listbox_label>");
		lXMLOption.append(PTUtility.getSystemData().GetListboxDefault());
		lXMLOption.append("</csapi_listbox_label>");

		return lXMLOption.toString();
	}

	/**
	 * Returns the extra listbox options that need to be appended to the listbox
	 *
	 * @param sSelected is the value which has been selected
	 * @return the html formatted options
	 */
	public String getExternalDependentValuesAsHtml(String sSelected, String sListName, boolean displayUsernames) {
		//The default option for listboxes
		StringBuilder lOptions = new StringBuilder();
		if (addListboxDefault()) {
			PTListBox.generateOption(lOptions, "-1", PTUtility.getSystemData().GetListboxDefault(), false);
		}
		// The selected value is emitted with value "-1", the same value as the default option.
		// Extra options keep their index in the other list, so skipped values leave gaps in the
		// numbering.
		PTListBox.generateOption(lOptions, "-1", sSelected, true);

		if (sListName != null) {
			ConfigEntry cListbox = PTUtility.getSystemData().GetListBoxEntry(sListName);
			if (cListbox != null) {
				int lSize = cListbox.SizeValues();
				for (int iIndex = 0; iIndex < lSize; iIndex++) {
					if (!hasValue(cListbox.GetValuebyIndex(iIndex))) {
						if (displayUsernames) {
							PTListBox.generateOption(lOptions, cListbox.GetValuebyIndex(iIndex), LdapCacheService.getUserDisplayName(cListbox.GetValuebyIndex(iIndex)), false);
						} else {
							PTListBox.generateOption(lOptions, Integer.toString(iIndex), cListbox.GetValuebyIndex(iIndex), false);
						}
					}
				}
			}
		}
		return lOptions.toString();
	}

	/**
	 * Returns the Value Listbox options in HTML
	 *
	 * @return the HTML formatted
	 */
	public String GetValueValuesAsHTML() {
		StringBuilder lHtmlOptions = new StringBuilder();
		int lSize = SizeValues();
		// Values and labels pair by index; if the counts differ, nothing is emitted. Option values
		// are the stored values, not indices.
		if (lSize != SizeLabels()) {
			//Return empty
			return lHtmlOptions.toString();
		}

		for (int iOptionIndex = 0; iOptionIndex < lSize; iOptionIndex++) {
			PTListBox.generateOption(lHtmlOptions, GetValuebyIndex(iOptionIndex), GetLabelbyIndex(iOptionIndex), false);
		}

		//Return the HTML values
		return lHtmlOptions.toString();
	}

	/**
	 * Returns the Value Listbox options in XML
	 *
	 * @return the XML formatted
	 */
	public String GetValueValuesAsXML() {
		StringBuilder lXMLOptions = new StringBuilder("");

		int lSize = SizeValues();
		if (lSize != SizeLabels()) {
			//Return empty
			return lXMLOptions.toString();
		}

		for (int i = 0; i < lSize; i++) {
			lXMLOptions.append("<csapi_listbox_value>");
			lXMLOptions.append(GetValuebyIndex(i));
			lXMLOptions.append("</csapi_listbox_value>");
			lXMLOptions.append("<csapi_listbox_label>");
			lXMLOptions.append(PTUtility.xmlEncode(GetLabelbyIndex(i), false));
			lXMLOptions.append("</csapi_listbox_label>");
		}


		//Return the XML values
		return lXMLOptions.toString();
	}

	/**
	 * Returns the Value Listbox options in HTML, where there is an initial starting point
	 *
	 * @param iStartIndex the initial startingPoint
	 * @param sTitle      the stemName of the newly added option
	 * @return the HTML formatted
	 */
	public String GetValueValuesAsHTML(int iStartIndex, String sTitle) {
		StringBuilder lHtmlOptions = new StringBuilder();
		int lSize = SizeValues();
		if (lSize != SizeLabels()) {
			//Return empty
			return lHtmlOptions.toString();
		}

		for (int iOptionIndex = 0; iOptionIndex < lSize; iOptionIndex++) {
			PTListBox.generateOption(lHtmlOptions, GetValuebyIndex(iOptionIndex), GetLabelbyIndex(iOptionIndex), iStartIndex == iOptionIndex);
		}
		// A start index equal to the size adds sTitle as both value and label, selected.
		if (iStartIndex == lSize) {
			PTListBox.generateOption(lHtmlOptions, sTitle, sTitle, true);
		}

		//Return the HTML values
		return lHtmlOptions.toString();
	}

	/**
	 * Returns the Value Listbox options in XML, where there is an initial starting point
	 *
	 * @param iStartIndex the initial startingPoint
	 * @param stemName    the stemName of the newly added option
	 * @return the XML formatted
	 */
	public String GetValueValuesAsXML(int iStartIndex, String stemName) {
		StringBuilder lXMLOptions = new StringBuilder("");
		int lSize = SizeValues();

		// Values and labels pair by index; differing counts give an empty result.
		if (lSize != SizeLabels()) {
			//Return empty
			return lXMLOptions.toString();
		}

		for (int i = 0; i < lSize; i++) {
			lXMLOptions.append("<csapi_listbox_value>");
			lXMLOptions.append(GetValuebyIndex(i));
			lXMLOptions.append("</csapi_listbox_value>");
			lXMLOptions.append("<csapi_listbox_label>");
			lXMLOptions.append(PTUtility.xmlEncode(GetLabelbyIndex(i), false));
			lXMLOptions.append("</csapi_listbox_label>");
		}

		if (iStartIndex == lSize) {
			lXMLOptions.append("<csapi_listbox_value>");
			lXMLOptions.append(PTUtility.xmlEncode(stemName, false));
			lXMLOptions.append("</csapi_listbox_value>");
			lXMLOptions.append("<csapi_listbox_label>");
			lXMLOptions.append(PTUtility.xmlEncode(stemName, false));
			lXMLOptions.append("</csapi_listbox_label>");
		}

		//Return the XML values
		return lXMLOptions.toString();
	}

	/////////////////////////////////////
	//
	// Accesors to varTemplate contents
	//
	/////////////////////////////////////


	/**
	 * Returns varType
	 *
	 * @return int type
	 */
	public int GetType() {
		return varType;
	}

	/**
	 * Sets varType
	 *
	 * @param value - int containing a SystemData type
	 */
	public void SetType(int value) {
		varType = value;
	}

	/**
	 * Sets the LoadAction for the class
	 *
	 * @param strLoadAction is the section in which this config entry should be loaded/saved
	 */
	public void SetLoadAction(String strLoadAction) {
		varLoadAction = strLoadAction;
	}

	/**
	 * Returns the load action
	 *
	 * @return varLoadAction
	 */
	public String GetLoadAction() {
		return varLoadAction;
	}

	/**
	 * Base name, LDAP attribute, custom wslet and load action all read and write varLoadAction.
	 */
	public String GetLDAPAttr() {
		return varLoadAction;
	}

	public void SetLDAPAttr(String strLoadAction) {
		varLoadAction = strLoadAction;
	}

	public String GetBaseName() {
		return varLoadAction;
	}

	public void SetBaseName(String strLoadAction) {
		varLoadAction = strLoadAction;
	}

	/**
	 * Returns the list for this config entry
	 *
	 * @return is the datapool lists section
	 */
	public String GetList() {
		return varList;
	}

	/**
	 * Sets the list for this config entry
	 *
	 * @param strList
	 */
	public void SetList(String strList) {
		varList = strList;
	}

	/**
	 * Shares varList with GetList and with a query's last-run date.
	 */
	public String GetLDAPAlias() {
		return varList;
	}

	public void SetLDAPAlias(String strList) {
		varList = strList;
	}

	/**
	 * Returns the name of this config entry
	 *
	 * @return is the config entry name
	 */
	public String GetName() {
		return varName;
	}

	/**
	 * Sets the name of this config entry
	 *
	 * @param value is the config entry name
	 */
	public void SetName(String value) {
		varName = value;
	}

	/**
	 * Is this config entry stored in the datapool or a file?
	 *
	 * @return is the config entry stored in the db
	 */
	public boolean GetUseDB() {
		return varUseDB;
	}

	/**
	 * Is this config entry saved in the datapool?
	 *
	 * @param value is store in datapool
	 */
	public void SetUseDB(boolean value) {
		varUseDB = value;
	}

	/** What listbox type is this config entry */
	public String GetLBType() {
		return varLBType;
	}

	/** Set what listbox type this object is */
	public void SetLBType(String value) {
		varLBType = value;
	}

	/**
	 * Returns the section in which the config entry should be in
	 *
	 * @return int of section for this config entry
	 */
	public int GetSection() {
		return varSection;
	}

	/**
	 * Sets the section in which this config should be stored
	 *
	 * @param value Section where config entry resides
	 */
	public void SetSection(int value) {
		varSection = value;
	}

	/**
	 * Returns the query String
	 *
	 * @return varQryString is the string version of the query
	 */
	public String GetQryString() {
		return varQryString;
	}

	/**
	 * Sets the string version of the query
	 *
	 * @param value string version of the query
	 */
	public void SetQryString(String value) {
		varQryString = value;
	}

	/**
	 * Returns the date last saved in string format
	 *
	 * @return Date Last Run
	 */
	public String GetDateLastRunAsStr() {
		return varList;
	}

	/**
	 * Set date last run from string format
	 *
	 * @param value Date Last run
	 */
	public void SetDateLastRun(String value) {
		varList = value;
	}

	public void SetPromptingQueryXml(String promptingQueryXml) {
		// Null is stored as an empty string, so the getter returns non-null after this setter has
		// run.
		if (null == promptingQueryXml)
			this.promptingQueryXml = "";
		else
			this.promptingQueryXml = promptingQueryXml;
	}

	public String GetPromptingQueryXml() {
		return promptingQueryXml;
	}

	/**
	 * Returns the last execution date for this query
	 *
	 * @return date of last run for schedules
	 */
	public Date GetDateLastRun() {

		// For query entries varList holds the date text written in the query date format by
		// SetDateLastRun(Date), so the two round-trip. Text that does not parse gives null rather
		// than an exception.
		CsDateFormat lDateFormat = new CsDateFormat(PTUtility.getSystemData().GetQueryDateFormat());
		try {
			return lDateFormat.parse(varList);
		} catch (ParseException pe) {
			// Return null for incorrectly formatted dates
			return null;
		}
	}


	/**
	 * Sets the date last executed for schedules compares
	 *
	 * @param value last date run
	 */
	public void SetDateLastRun(Date value) {
		varList = (new CsDateFormat(PTUtility.getSystemData().GetQueryDateFormat())).format(value);
	}

	/**
	 * Returns varQuery
	 *
	 * @return string version of query
	 */
	public String GetQuery() {
		return varQuery;
	}

	/**
	 * Sets varQuery
	 *
	 * @param value string of the query
	 */
	public void SetQuery(String value) {
		varQuery = value;
	}

	/**
	 * What is this grouped by
	 *
	 * @return is the attribute def which is grouped
	 */
	public String GetGroupBy() {
		return varGroupBy;
	}

	/** Returns the problem definition */
	public String GetProblemDef() {
		return varProblemDef;
	}

	/** Returns the task definition */
	public String GetTaskDef() {
		return varTaskDef;
	}

	/** Returns the object definition */
	public String GetObjectDef() {
		return varObjectDef;
	}

	/** What is the maximum number of report results to display */
	public String GetMaxString() {
		return varMaxString;
	}

	/** Return the maxstring value as an integer */
	public int getMaxStringAsInt(int defaultStringValue) {
		// Only an empty string falls back to the default; text that is not a whole number throws
		// NumberFormatException.
		if (varMaxString.length() == 0) {
			return defaultStringValue;
		} else {
			return Integer.parseInt(varMaxString);
		}
	}

	/** What is the maximum number of query results to return */
	public String GetMaxQuery() {
		return varMaxQuery;
	}

	/** What is the data type of this config entry? */
	public int GetDataType() {
		return varDataType;
	}

	/**
	 * Is the description for the query?
	 *
	 * @return varDescription for a query
	 */
	public String GetDescription() {
		return varDescription;
	}

	public boolean getIncremental() {
		// Boolean.valueOf is true only for "true" in any letter case; empty text, null or any
		// other text gives false.
		return Boolean.valueOf(varIncremental);
	}

	public String getIncrementSize() {
		return varIncrementSize;
	}

	public String getStyle() {
		return style;
	}

	public String getCustomDisplayOrder() {
		return customDisplayOrder;
	}

	public String getImagePath() {
		return imagePath;
	}

	/**
	 * Configure the attribute by top level group
	 *
	 * @param value is the attribute name which groups this report
	 */
	public void SetGroupBy(String value) {
		varGroupBy = value;
	}

	/**
	 * Set max number of results to display after query
	 *
	 * @param value string of maxString
	 */
	public void SetMaxString(String value) {
		varMaxString = value;
	}

	/**
	 * Set max number of results to show after query
	 *
	 * @param value string of maxQuery
	 */
	public void SetMaxQuery(String value) {
		varMaxQuery = value;
	}

	/**
	 * Configure the problem definition for this report if defined
	 *
	 * @param value problem definition
	 */
	public void SetProblemDef(String value) {
		varProblemDef = value;
	}

	/**
	 * Configure the task definition for this report if defined
	 *
	 * @param value is the task definition
	 */
	public void SetTaskDef(String value) {
		varTaskDef = value;
	}

	/**
	 * Configure the object definition for this report if defined
	 *
	 * @param value is the object definition
	 */
	public void SetObjectDef(String value) {
		varObjectDef = value;
	}

	/**
	 * Configure the data type of this object
	 *
	 * @param value is the data type
	 */
	public void SetDataType(int value) {
		varDataType = value;
	}

	/**
	 * Set this config entry description
	 *
	 * @param value
	 */
	public void SetDescription(String value) {
		this.varDescription = value;
	}

	public void setIncremental(String val) {
		varIncremental = val;
	}

	public void setIncrementSize(String val) {
		varIncrementSize = val;
	}

	public void setStyle(String val) {
		style = val;
	}

	public void setCustomDisplayOrder(String val) {
		customDisplayOrder = val;
	}

	public void setImagePath(String val) {
		imagePath = val;
	}

	/**
	 * Returns the database listbox type
	 *
	 * @return the database listbox type
	 */
	public String GetDatabaseListboxType() {
		// Reads the same field as GetExportForm. Listbox entries use it for the database listbox
		// type and report entries for the export format, so whichever setter ran last wins.
		return varExportForm;
	}

	/**
	 * Sets the database listbox type, NOT_DATABASE_SPECIFIC if none is given
	 *
	 * @param value is the database listbox type
	 */
	public void SetDatabaseListboxType(String value) {
		if (value == null || value.length() == 0) {
			varExportForm = "NOT_DATABASE_SPECIFIC";
		} else {
			varExportForm = value;
		}
	}

	/**
	 * Returns the export format for this config entry
	 *
	 * @return is the export format
	 */
	public String GetExportForm() {
		return varExportForm;
	}

	/**
	 * Sets the export format for this config entry
	 *
	 * @param value is the export format (PDF, RTF..)
	 */
	public void SetExportForm(String value) {
		//Default to HTML if NULL is passed
		if (value == null || value.length() == 0) {
			varExportForm = "HTML";
		} else {
			varExportForm = value;
		}
	}

	/**
	 * Returns the association template for this config entry
	 *
	 * @return is the assocation template
	 */
	public String GetQryTemplate() {
		return varTemplate;
	}

	/**
	 * Sets the template which needs to be generated for this config entry
	 *
	 * @param value
	 */
	public void SetQryTemplate(String value) {
		varTemplate = value;
	}

	/**
	 * Returns the location to where the list was saved
	 *
	 * @return location the list was loaded
	 */
	public String GetLoadFile() {
		return varLoadFile;
	}

	/**
	 * Configures the saved value for this config entry
	 *
	 * @param value is the value saved
	 */
	public void SetLoadFile(String value) {
		varLoadFile = value;
	}

	public String getDbExternal(String lTag) {
		return GetDBFileName(lTag);
	}

	public String getExternal() {
		return external;
	}

	public void setExternal(String external) {
		this.external = external;
	}

	/**
	 * Return the relation report template being used
	 *
	 * @return is the name of the template being used for this config entry
	 */
	public String GetRptTemplate() {
		return varTemplate;
	}

	/**
	 * Sets the relation report template
	 *
	 * @param value sets the actual template
	 */
	public void SetRptTemplate(String value) {
		varTemplate = value;
	}

	/**
	 * Returns the Main report template
	 *
	 * @return a string of the main template
	 */
	public String GetMainTemplate() {
		return varMainTemplate;
	}

	/**
	 * Sets the main report template.
	 *
	 * @param value sets the main template
	 */
	public void SetMainTemplate(String value) {
		varMainTemplate = value;
	}

	/**
	 * Returns the header template used for this report
	 *
	 * @return String of headertemplate
	 */
	public String GetHdrTemplate() {
		return varHdrTemplate;
	}

	/**
	 * Sets the header template used for the report
	 *
	 * @param value is the header template to use
	 */
	public void SetHdrTemplate(String value) {
		varHdrTemplate = value;
	}

	/**
	 * Returns the template used when displaying each attribute
	 *
	 * @return attrTemplate is the template used for an attribute line
	 */
	public String GetAttrTemplate() {
		return varAttrTemplate;
	}

	/**
	 * Sets the attribute template
	 *
	 * @param value is the template to use
	 */
	public void SetAttrTemplate(String value) {
		varAttrTemplate = value;
	}

	/**
	 * Returns the label template used in WSLET rendering
	 *
	 * @return is the attribute label template
	 */
	public String GetLabelTemplate() {
		return varLabelTemplate;
	}

	/**
	 * Sets the label template user in WSLET rendering
	 *
	 * @param value is the label template to use
	 */
	public void SetLabelTemplate(String value) {
		varLabelTemplate = value;
	}

	/**
	 * Returns the images unique template used for the reports used as WSLET
	 *
	 * @return varImgTemplate is the template used for the image
	 */
	public String GetImgTemplate() {
		return varImgTemplate;
	}

	/**
	 * Sets the image template to be used in the template.
	 *
	 * @param value is the image template to use
	 */
	public void SetImgTemplate(String value) {
		varImgTemplate = value;
	}

	/**
	 * Returns the group template used in a WSLET rendering
	 *
	 * @return template used for a grouping item
	 */
	public String GetGroupTemplate() {
		return varGroupTemplate;
	}

	/**
	 * Sets the group template used in a WSLET rendering
	 *
	 * @param value
	 */
	public void SetGroupTemplate(String value) {
		varGroupTemplate = value;
	}

	/**
	 * Returns the automation attribute template with placeholders
	 *
	 * @return is the automation template
	 */
	public String GetAutoAttrTemplate() {
		return varAutoAttrTemplate;
	}

	/**
	 * Sets the template for an automation attribute line
	 *
	 * @param value is the template
	 */
	public void SetAutoAttrTemplate(String value) {
		varAutoAttrTemplate = value;
	}

	/**
	 * Returns the automation label template
	 *
	 * @return is the template for the wslet label
	 */
	public String GetAutoLabelTemplate() {
		return varAutoLabelTemplate;
	}

	/**
	 * Sets the automation label template which relates to the relationship attributes
	 *
	 * @param value is the template
	 */
	public void SetAutoLabelTemplate(String value) {
		varAutoLabelTemplate = value;
	}

	/**
	 * Returns the concatenated attribute line name +label
	 *
	 * @return varSpanAttrTemplate
	 */
	public String GetSpanAttrTemplate() {
		return varSpanAttrTemplate;
	}

	/**
	 * Sets the template for a <name>-<label> line
	 *
	 * @param value attribute template for combining the attribute name and label
	 */
	public void SetSpanAttrTemplate(String value) {
		varSpanAttrTemplate = value;
	}

	/**
	 * Returns the footer WSLET template
	 *
	 * @return  varFtrTemplate is the footer template
	 */
	public String GetFtrTemplate() {
		return varFtrTemplate;
	}

	/**
	 * Sets the footer template
	 *
	 * @param value is the ender template
	 */
	public void SetFtrTemplate(String value) {
		varFtrTemplate = value;
	}

	/**
	 * Returns the custom wslet filename which is saved in the load action varialbe
	 *
	 * @return the wslet location
	 */
	public String GetCustomWslet() {
		return varLoadAction;
	}

	/**
	 * Sets the LOADACTION in this case it will be the String location of the custom WSlet
	 *
	 * @param value the path to the custom wslet
	 */
	public void SetCustomWslet(String value) {
		varLoadAction = value;
	}

	/**
	 * Returns the custom XML document that replaces wslets
	 *
	 * @return the XML document
	 */
	public String GetXmlContent() {
		// Shares varDescription with GetDescription.
		return varDescription;
	}

	/**
	 * Sets the description to the value of the XML document
	 *
	 * @param value is the XML document
	 */
	public void SetXmlContent(String value) {
		varDescription = value;
	}


	////////////////////////////////////
	//
	// Methods to manage dep values
	//
	////////////////////////////////////


	/**
	 * Returns a delimited list of the dependent values, using the delimiter passed in listSep, of this listbox
	 *
	 * @param listSep is the delimiter
	 * @return String list of the dependent values
	 */
	public String GetDepValuesList(String listSep) {
		StringBuilder lReturn = new StringBuilder("");
		int lSize = SizeDepValues();
		for (int i = 0; i < lSize; i++) {
			lReturn.append(GetDepValuebyIndex(i));
			if (i < (lSize - 1)) {
				lReturn.append(listSep);
			}
		}

		// Return List
		return lReturn.toString();
	}

	/**
	 * Adds the dependent values to the DepValues value vector
	 *
	 * @param vDepValues is the vector of dependent values
	 */
	public void SetDepValues(Vector vDepValues) {
		// Appends to varDepValues; call ClearDepValues first to replace.
		int i, iSize = vDepValues.size();
		for (i = 0; i < iSize; i++) {
			varDepValues.addElement(vDepValues.elementAt(i));
		}
	}

	public void ClearDepValues() {
		if (varDepValues != null) {
			varDepValues.removeAllElements();
		}
	}


	/**
	 * Returns the DepValues at the configure index
	 *
	 * @param iLocation is the index requested
	 * @return value at the index location
	 */
	public String GetDepValuebyIndex(int iLocation) {
		try {
			return (String) varDepValues.elementAt(iLocation);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns the number of configured dependent values for this config item
	 *
	 * @return varDepValues.size()
	 */
	public int SizeDepValues() {
		return varDepValues.size();
	}


	//////////////////////////////////////
	//
	// Hashtable DepValues Methods
	//
	//////////////////////////////////////

	/**
	 * Returns a delimited list of the dependent values, using the delimiter passed in listSep, of this listbox from the hashtable
	 * we need a key here to identfy the hashtable
	 *
	 * @param key     is the key of the hashtable
	 * @param listSep is the delimiter
	 * @return String list of the dependent values
	 */
	public String GetDatabaseDepValuesList(String key, String listSep) {
		StringBuilder lReturn = new StringBuilder("");
		int lSize = SizeDatabaseDepValues(key);
		for (int i = 0; i < lSize; i++) {
			lReturn.append(GetDatabaseDepValuebyIndex(i, key));
			if (i < (lSize - 1)) {
				lReturn.append(listSep);
			}
		}

		// Return List
		return lReturn.toString();
	}

	/**
	 * Adds the dependent values to the hashtable with key
	 *
	 * @param vDepValues is the vector of dependent values
	 * @param key        is the key of the hashtable
	 */
	public void SetDatabaseDepValues(Vector vDepValues, String key) {
		// A null key is ignored, and the Vector is stored by reference.
		if (key == null) {
			return;
		}
		varDBDepValues.put(key, vDepValues);
	}

	/**
	 * This function will get the vector at key
	 *
	 * @param key is the key of the hashtable
	 * @return vector at key
	 */
	public Vector GetDatabaseDepValues(String key) {
		// Null for a null key or for a key with nothing stored.
		if (key == null) {
			return null;
		}
		return (Vector) varDBDepValues.get(key);
	}

	/**
	 * This function will clear the vector at key
	 *
	 * @param key is the key of the hashtable
	 */
	public void ClearDatabaseDepValues(String key) {
		if (key == null) {
			return;
		}
		if (varDBDepValues != null) {
			varDBDepValues.remove(key);
		}
	}

	public void ClearDatabaseDepValues() {
		if (varDBDepValues != null) {
			varDBDepValues.clear();
		}
	}

	/**
	 * Returns the DepValue in the vector at key
	 * Returns the value from varDBDepValues if the key has database values, otherwise defaults to the dependent values
	 *
	 * @param iLocation is is the index requested
	 * @return value at the index location in key vector
	 */
	public String GetDatabaseDepValuebyIndex(int iLocation, String key) {
		// Database dependent values are used only when varDBDepValues has a Vector for key and
		// varFile also holds a non-empty values Vector under the same key. Otherwise the static
		// dependent values are used. SizeDatabaseDepValues(String) makes the same choice, and the
		// two must stay in step for index loops.
		if (key == null) {
			return GetDepValuebyIndex(iLocation);
		} else if (varDBDepValues.get(key) == null) // Nothing in the depvalues dabase
		{
			return GetDepValuebyIndex(iLocation);
		} else {
			if (GetDBValues(key).size() > 0) {
				// An index outside this Vector throws here, rather than returning an empty string
				// like GetDepValuebyIndex.
				return (String) ((Vector) varDBDepValues.get(key)).elementAt(iLocation);
			} else {
				return GetDepValuebyIndex(iLocation);
			}
		}
	}

	/**
	 * Returns the number of configured dependent values for this config item
	 * returns the size of vector at key
	 *
	 * @param key is the key of the hashtable
	 * @return ((vector)varDBDepValues.get(key).size());
	 */
	public int SizeDatabaseDepValues(String key) {
		// Same source choice as GetDatabaseDepValuebyIndex, so sizes and indices agree.
		if (key == null) {
			return SizeDepValues();
		} else if (varDBDepValues.get(key) == null) // Nothing in the values
		{
			return SizeDepValues();
		} else {
			if (GetDBValues(key).size() > 0) {
				return ((Vector) varDBDepValues.get(key)).size();
			} else {
				return SizeDepValues();
			}
		}
	}

	/**
	 * Counts keys, not values.
	 */
	public int SizeDatabaseDepValues() {
		return varDBDepValues.size();
	}


	/**
	 * Empties collections in place instead of replacing them, so a table passed to SetFile,
	 * SetLists or SetAlias, or a Vector passed to SetLabels, is emptied for its other holders too.
	 * Null collections are skipped, so it works for any entry type.
	 */
	public void ClearAll() {
		//Clear all content
		if (varValues != null) {
			varValues.removeAllElements();
		}
		if (varDepAttr != null) {
			varDepAttr.removeAllElements();
		}
		if (varDepValues != null) {
			varDepValues.removeAllElements();
		}
		if (varLabels != null) {
			varLabels.removeAllElements();
		}
		if (varAttrs != null) {
			varAttrs.removeAllElements();
		}
		if (varSortOrder != null) {
			varSortOrder.removeAllElements();
		}
		if (varSortDir != null) {
			varSortDir.removeAllElements();
		}
		if (varSortType != null) {
			varSortType.removeAllElements();
		}
		if (varSortTypeInt != null) {
			varSortTypeInt.removeAllElements();
		}
		if (varFile != null) {
			varFile.clear();
		}
		if (varDBDepValues != null) {
			varDBDepValues.clear();
		}
		varType = -1;
		varSection = -1;
		varDataType = -1;
		varUseDB = false;
		varLBType = "";
		varLoadAction = "";
		varName = "";
		varList = "";
		varQryString = "";
		varQuery = "";
		varTemplate = "";
		varLoadFile = "";
		varMainTemplate = "";
		varAttrTemplate = "";
		varLabelTemplate = "";
		varGroupBy = "";
		varProblemDef = "";
		varTaskDef = "";
		varObjectDef = "";
		varDescription = "";
		varIncremental = "";
		varIncrementSize = "";
		varExportForm = "";
		varGroupTemplate = "";
		varAutoAttrTemplate = "";
		varAutoLabelTemplate = "";
		varSpanAttrTemplate = "";
		varFtrTemplate = "";
		external = "";
		promptingQueryXml = "";
	}
}
