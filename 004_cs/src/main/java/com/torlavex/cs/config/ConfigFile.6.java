package com.torlavex.cs.config;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Holds one table per kind of configuration entry. AddConfiguration fills the tables one entry at
 * a time, and later entries with the same name replace or extend earlier ones.
 */
public class ConfigFile {
	/**
	 * Matches one bracketed tag; group 1 is the text inside the brackets. For example, "[/FOO]"
	 * gives "/FOO", so closing tags match as well.
	 */
	private static final Pattern CONFIG_TAG_REX = Pattern.compile("\\[([^]]+)\\]");

	static final Logger log = Logger.getLogger(ConfigFile.class);

	/**
	 * volatile, so every thread reads the latest table assigned to the field.
	 */
	private volatile Hashtable cfgDataUserProfile;
	private volatile Hashtable cfgDataLdapMapping;
	private volatile Hashtable cfgDataListBox;
	private volatile Hashtable cfgDataValueListBox;
	private volatile Hashtable cfgDataList;
	private volatile Hashtable cfgDataQuery;
	private volatile Hashtable cfgDataRelReport;
	private volatile Hashtable cfgSystem;
	private volatile Hashtable<String, MirroredAttribute> mirroredAttributes;

	/*
	 * Takes one configuration entry, picks its type and routes the parsed tag values
	 * to the routine that creates or updates the matching list, report, template,
	 * attribute or system setting.
	 */
	public void AddConfiguration(String cfgBuffer, String fileName) {

		// Starts at 0 so the catch below can test it even when getConfigEntryType throws.
		int cfgId = 0;

		// Strip out any comments
		if (cfgBuffer.charAt(0) == PTUtility.Comment_ID.charValue())
			return;

		// Skip Begin and End tags
		if (cfgBuffer.startsWith("[TRANS_SERVER_CONFIG]") ||
				cfgBuffer.startsWith("[/TRANS_SERVER_CONFIG]")) 
			return;

		// Only the steps inside this try are caught. The comment and begin/end checks above run
		// first, so a null or empty cfgBuffer throws out of this method. Inside, any exception is
		// logged and the rest of the entry is dropped, but setters and puts that already ran are
		// kept.
		try {
			// Entry type codes come from getConfigEntryType; a code not handled below ends in the
			// default branch and is only logged.
			cfgId = getConfigEntryType(cfgBuffer);
			switch (cfgId) {
			case 14:
				/*
				 * Template entry:
				 * [NAME] myGroup [/NAME]
				 * [FILE] myGroup.txt [/FILE]
				 * optional [ONLOAD_ACTION] and [ATTRS] sections,
				 * followed by one file per role tag.
				 * [ATTRS] gives the order in which the template formats the attributes.
				 */
				/*
				 * Make sure under roles, TEMPLATE info is specified properly
				 */
			{
                ConfigEntry ce = null;
				Vector beginRoles = GetBeginRoles();
				Vector endRoles = GetEndRoles();
				// A failed role-tag check is only logged; the entry is still stored.
				if (validateTemplateEntry(cfgBuffer) == false) {
					log.info("ConfigFile: Configuration Buffer has Invalid Role Tags: " + cfgBuffer);
				}
				String name = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
				// An existing template is updated in place; otherwise a full table is built and a
				// new template is created.
				if (!((ce = GetTemplateEntry(name)) != null)) {
					Hashtable ht = new Hashtable();
                    /*
                     *  Default Tag
                     */
					String onloadAction = 
						StringUtils.extract(cfgBuffer,"[ONLOAD_ACTION]","[/ONLOAD_ACTION]");
                    String file = StringUtils.extract(cfgBuffer,"[FILE]","[/FILE]");
                    String attrs = StringUtils.extract(cfgBuffer,"[ATTRS]", "[/ATTRS]");
					// [FILE] is stored even when empty, so a new template always has a default
					// key. A replacement only sets it when a file is given.
					ht.put("[FILE]", file);
					if (PTUtility.getDebug()) {
						log.info("New Template: " + name);
						log.info(name + " Template Default: " + file);
					}
                    /*
                     *  Role Tags
                     */
                    String s1;
                    String s2;
                    String s3;
					int i = 0;
					int size = beginRoles.size();
					while (i < size) {
						s1 = (String) beginRoles.elementAt(i);
						// i is advanced in the second read, so both tags come from the same index.
						// beginRoles and endRoles are parallel, and endRoles must be at least as
						// long as beginRoles.
						s2 = (String) endRoles.elementAt(i++);
						s3 = StringUtils.extract(cfgBuffer,s1,s2);
						// Roles without a section are left out of the table rather than stored as
						// empty strings.
						if (s3.length() > 0) {
							ht.put(s1,s3);
	                           if (PTUtility.getDebug())
	                                log.info(name + " Template Role: " + s1 + ": File: " + s3);
						}
					}
					NewTemplate(name, ht, onloadAction, attrs);
				}
                else {
                    /*
                     *  Default Tag
                     */
					String file = StringUtils.extract(cfgBuffer,"[FILE]","[/FILE]");
					String attrs = StringUtils.extract(cfgBuffer,"[ATTRS]", "[/ATTRS]");
					// On replacement, only the parts given in this entry change; empty sections
					// keep the stored values.
					if (attrs.length() > 0)
						ce.SetAttrs(attrs, GetDelimiter());
					if (file.length() > 0) {
						ce.SetFile("[FILE]", file);
						if (PTUtility.getDebug())
							log.info("REPLACEMENT: " + name + " Template Default: " + file);
					}
                    /*
                     *  Role Tags
                     */
		            String ces;
		            String start;
		            String end;
					int i = 0;
					int size = beginRoles.size();
					while (i < size) {
						start = (String) beginRoles.elementAt(i);
						end = (String) endRoles.elementAt(i++);
						ces = StringUtils.extract(cfgBuffer,start,end);
						if (ces.length() > 0) {
							ce.SetFile(start, ces);
	                           if (PTUtility.getDebug())
	                                log.info("REPLACEMENT: " + name + " Template Role: " + start + ": File: " + ces);
						}
					}
                }
				break;
			}

			case 16:
			{
				String name = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
				String qry_string = StringUtils.extract(cfgBuffer,"[QRY_STRING]","[/QRY_STRING]");
				String template = StringUtils.extract(cfgBuffer,"[QRY_TEMPLATE]","[/QRY_TEMPLATE]");
				String description = StringUtils.extract(cfgBuffer, "[DESCRIPTION]", "[/DESCRIPTION]");
				String time = StringUtils.extract(cfgBuffer, "[DATE_LAST_RUN]", "[/DATE_LAST_RUN]");

				String promptingQueryXml = 
						StringUtils.extract(cfgBuffer, "[PROMPTING_QUERY_XML]", "[/PROMPTING_QUERY_XML]");

				// Debug logging only; the lookup changes nothing. New entries read from pt.cfg are
				// not logged as NEW.
				if (PTUtility.getDebug()) {
					if (cfgDataQuery.get(name) != null)
						log.info("QUERY REPLACEMENT: " + name);
					else if (fileName.compareTo("pt.cfg") != 0)
						log.info("NEW QUERY: " + name);
				}
				// time is the last time you run the query
				NewQuery(name, qry_string, template, description, time, promptingQueryXml);
				break;
			}

			case 13:
				// A [RELATION] section marks a report with subreport structure
				String relations = StringUtils.extract(cfgBuffer,"[RELATION]","[/RELATION]");
				Object rptData = null;
				// A non-empty RELATION section selects the subreport form. For example,
				// "[RELATION]x[/RELATION]" gives 105 and no RELATION gives 13.
				int subType = ((relations.length()==0) ? 13 : 105);

				// Check for the type first...
				switch (subType) {
				case 13:
				{	
					/*
					 * Report whose data is defined by the [PROBLEM_DEF],
					 * [TASK_DEF] and [OBJECT_DEF] sections.
					 */
					String name = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
					String query = StringUtils.extract(cfgBuffer,"[QUERY]","[/QUERY]");
					String problem_def = StringUtils.extract(cfgBuffer,"[PROBLEM_DEF]","[/PROBLEM_DEF]");
					String task_def = StringUtils.extract(cfgBuffer,"[TASK_DEF]","[/TASK_DEF]");
					String object_def = StringUtils.extract(cfgBuffer,"[OBJECT_DEF]","[/OBJECT_DEF]");
					String description = StringUtils.extract(cfgBuffer,"[DESCRIPTION]","[/DESCRIPTION]");
					String max_string = StringUtils.extract(cfgBuffer,"[MAX_STRING]","[/MAX_STRING]");
					String max_query = StringUtils.extract(cfgBuffer,"[MAX_QUERY]","[/MAX_QUERY]");
					String exportFormat = StringUtils.extract(cfgBuffer,"[EXPORT_FORMAT]","[/EXPORT_FORMAT]");
					String rptTemplate = StringUtils.extract(cfgBuffer,"[RPT_TEMPLATE]","[/RPT_TEMPLATE]");
					String incremental = StringUtils.extract(cfgBuffer,"[INCREMENTAL]","[/INCREMENTAL]");
					String incrementSize = StringUtils.extract(cfgBuffer,"[INCREMENT_SIZE]","[/INCREMENT_SIZE]");
					String style = StringUtils.extract(cfgBuffer,"[STYLE]","[/STYLE]");
					/*
					 * Optional CUSTOM_DISPLAY_ORDER section, and IMAGE_PATH
					 * holding the path to the chart image.
					 */
					String custom_display_order = 
							StringUtils.extract(cfgBuffer, createBeginConfigEntry("CUSTOM_DISPLAY_ORDER"),
									createEndConfigEntry("CUSTOM_DISPLAY_ORDER"));
					
					String chart_image_path = 
						StringUtils.extract(cfgBuffer, createBeginConfigEntry("IMAGE_PATH"),
								createEndConfigEntry("IMAGE_PATH"));

					// Fall back to the system limits
					if (max_query == null || max_query.length() == 0) 
						max_query = GetMaxQuery();
					if (max_string == null || max_string.length() == 0)
						max_string = GetMaxString();

					// Parse the data section. Sections are composed of:
					// [PROBLEM_DEF]
					// [TASK_DEF]
					// [OBJECT_DEF]
					rptData = ConvertReportData(problem_def, task_def, object_def);
					// A report whose data cannot be converted is logged and not stored.
					if (rptData == null) {
						log.info("ConfigFile: ParseReportData: " + cfgBuffer);
						// Leaves only the inner switch; control then reaches the outer break, so
						// nothing is stored for this report.
						break;
					}
					if (PTUtility.getDebug()) {
						if (cfgDataRelReport.get(name) != null)
							log.info("REPORT REPLACEMENT: " + name);
						else if (fileName.compareTo("pt.cfg") != 0)
							log.info("NEW REPORT: " + name);
					}
					// An empty base name is passed for a report that has no base report; the 105
					// form passes BASE_NAME instead.
					NewRelReport("", name, query, description, (Vector)rptData, 
							max_string, max_query, exportFormat, rptTemplate, incremental, incrementSize, style, custom_display_order, chart_image_path);
					break;
				}
				// RelationReport with SubReport structure
				case 105:	
				{
					String name = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
					String base_name = StringUtils.extract(cfgBuffer,"[BASE_NAME]","[/BASE_NAME]");
					String query = StringUtils.extract(cfgBuffer,"[QUERY]","[/QUERY]");
					String description = StringUtils.extract(cfgBuffer,"[DESCRIPTION]","[/DESCRIPTION]");
					String max_string = StringUtils.extract(cfgBuffer,"[MAX_STRING]","[/MAX_STRING]");
					String max_query = StringUtils.extract(cfgBuffer,"[MAX_QUERY]","[/MAX_QUERY]");
					String exportFormat = StringUtils.extract(cfgBuffer,"[EXPORT_FORMAT]","[/EXPORT_FORMAT]");
					String rptTemplate = StringUtils.extract(cfgBuffer,"[RPT_TEMPLATE]","[/RPT_TEMPLATE]");
					String incremental = StringUtils.extract(cfgBuffer,"[INCREMENTAL]","[/INCREMENTAL]");
					String incrementSize = StringUtils.extract(cfgBuffer,"[INCREMENT_SIZE]","[/INCREMENT_SIZE]");
					String style = StringUtils.extract(cfgBuffer,"[STYLE]","[/STYLE]");
					/*
					 * Optional CUSTOM_DISPLAY_ORDER section, and IMAGE_PATH
					 * holding the path to the chart image.
					 */
					String custom_display_order = 
							StringUtils.extract(cfgBuffer, createBeginConfigEntry("CUSTOM_DISPLAY_ORDER"),
									createEndConfigEntry("CUSTOM_DISPLAY_ORDER"));
					
					String chart_image_path = 
						StringUtils.extract(cfgBuffer, createBeginConfigEntry("IMAGE_PATH"),
								createEndConfigEntry("IMAGE_PATH"));

					// Fall back to the system limits
					if (max_query == null || max_query.length() == 0) 
						max_query = GetMaxQuery();
					if (max_string == null || max_string.length() == 0)
						max_string = GetMaxString();

					// Parse the data section from the whole buffer
					rptData = parseReportData(cfgBuffer);
					if (rptData == null) {
						log.info("ConfigFile: ParseReportData: " + cfgBuffer);
						break;
					}
					if (PTUtility.getDebug()) {
						if (cfgDataRelReport.get(name) != null)
							log.info("REPORT REPLACEMENT: " + name);
						else if (fileName.compareTo("pt.cfg") != 0)
							log.info("NEW REPORT: " + name);
					}
					/*
					 * A subreport buffer has a base report
					 */
					NewRelReport(base_name, name, query, description, (Vector)rptData, 
							max_string, max_query, exportFormat, rptTemplate, incremental, incrementSize, style, custom_display_order, chart_image_path);
					break;
				}
				default:
					log.info("ConfigFile: Invalid Report Definition: " + cfgBuffer);
					break;
				}
				// end case 13
				break;

			case 17:
			case 18:
			case 19:
				// cfgId is passed on so addSubreport can tell the three kinds apart.
				addSubreport(cfgId, cfgBuffer, fileName);
				break;

			case 71:
				String valueName = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
				String valueValues = StringUtils.extract(cfgBuffer,"[VALUES]","[/VALUES]");
				String valueLabels = StringUtils.extract(cfgBuffer,"[LABELS]","[/LABELS]");
				if (PTUtility.getDebug()) {
					if (cfgDataValueListBox.get(valueName) != null)
						log.info("VALUELISTBOX REPLACEMENT: " + valueName);
					else if (fileName.compareTo("pt.cfg") != 0)
						log.info("NEW VALUELISTBOX: " + valueName);
				}
				NewValueListBox(valueName, valueValues, valueLabels);
				break;

			case 273:
				String ldapName = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
				String ldapAttribute = StringUtils.extract(cfgBuffer,"[LDAP_ATTRIBUTE]","[/LDAP_ATTRIBUTE]");
				String ldapAlias  = StringUtils.extract(cfgBuffer,"[ALIAS]","[/ALIAS]");
				if (PTUtility.getDebug()) {
					if (cfgDataLdapMapping.get(ldapName) != null)
						log.info("Ldap MAPPING REPLACEMENT: " + ldapName);
					else if (fileName.compareTo("pt.cfg") != 0)
						log.info("NEW Ldap MAPPING: " + ldapName);
				}
				NewLdapMapping(ldapName, ldapAttribute, ldapAlias);
				break;

			// Recognised but not stored; only a message is logged.
			case 12:
				log.info("ConfigFile: Config Type not supported yet");
				break;

			// Recognised but not stored; only a message is logged.
			case 336:
				log.info("ConfigFile: Config Type not supported yet");
				break;

			case 10:
			{
				/*	
				 *  [NAME]
				 * <name> 
				 * [/NAME]
				 * [LIST]
				 * <default_data_list>
				 * [/LIST]
				 * [<role_name>]
				 * <role_name_data_list>
				 * [/<role_name>]
				 */
                ConfigEntry ce = null;
				Vector beginRoles = GetBeginRoles();
				Vector endRoles = GetEndRoles();
				String name = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
				// An existing data listbox is updated in place; otherwise the default list and
				// role lists are collected and a new one is created.
				if ((ce = GetDataListBoxEntry(name)) == null) {
					// First, create each List
					Hashtable htList = new Hashtable();
					String list = StringUtils.extract(cfgBuffer,"[LIST]","[/LIST]");
					//   Make sure default list is available
					if (list == null || list.length() == 0) {
						log.info("DataListBox: " + name + " does not have a valid default list");
						// The replacement branch below has no such requirement and keeps the
						// stored default when LIST is empty.
						break;
					}
					htList.put("[LIST]", list);
					if (PTUtility.getDebug()) {
						log.info("New DataListBox: " + name);	
						log.info(name + " List Default: " + list);
					}
                    /*
                     *  Role Tags
                     */
                    String s1;
                    String s2;
		            String se;
					int i = 0;
					int size = beginRoles.size();
					while (i < size) {
						s1 = (String) beginRoles.elementAt(i);
						s2 = (String) endRoles.elementAt(i++);
						se = StringUtils.extract(cfgBuffer,s1,s2);
						if (se.length() > 0) {
							htList.put(s1,se);
	                           if (PTUtility.getDebug())
									log.info(name + " DataListBox Role: " + s1 + ": List: " + se);
						}
					}
					if (PTUtility.getDebug() && fileName.compareTo("pt.cfg") != 0)
						log.info("NEW DATALISTBOX: " + name);

					NewDataListBox(name, htList);
				}
				else {
					if (PTUtility.getDebug())
						log.info("DATALISTBOX REPLACEMENT: " + name);
                    /*
                     *  Default Tag
                     */
					String list = StringUtils.extract(cfgBuffer,"[LIST]","[/LIST]");
					//   Only replace the default list when one is given
					if (list.length() > 0) {
						// The default list is replaced only when LIST is given.
						ce.SetLists("[LIST]", list);
						if (PTUtility.getDebug())
							log.info("REPLACEMENT: " + name + " List Default: " + list);
					}
                    /*
                     *  Role Tags
                     */
                    String s1;
                    String s2;
		            String se;
					int i = 0;
					int size = beginRoles.size();
					while (i < size) {
						s1 = (String) beginRoles.elementAt(i);
						s2 = (String) endRoles.elementAt(i++);
						se = StringUtils.extract(cfgBuffer,s1,s2);
						if (se.length() > 0) {
							ce.SetLists(s1, se);
	                        if (PTUtility.getDebug())
								log.info("REPLACEMENT: " + name + " DataListBox Role: " + s1 + ": List: " + se);
						}
					}
				}
				break;
			}

			case 11: //Individual Listbox definitions
			{
				String name = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
				String list = StringUtils.extract(cfgBuffer,"[VALUES]","[/VALUES]");
				String file = StringUtils.extract(cfgBuffer,"[FILE]","[/FILE]");
				String external = StringUtils.extract(cfgBuffer,"[EXTERNAL]","[/EXTERNAL]");
				String fromDatabase = StringUtils.extract(cfgBuffer,"[FROM_DATABASE]","[/FROM_DATABASE]");
				String sublistbox = StringUtils.extract(cfgBuffer,"[SUBLISTBOX]","[/SUBLISTBOX]");
				String dependentAttr = 
						StringUtils.extract(cfgBuffer,"[DEPENDENT_ATTR]","[/DEPENDENT_ATTR]");
				String lbType = 
						StringUtils.extract(cfgBuffer,"[TYPE]", "[/TYPE]");
				String databaseSpecific = 
					StringUtils.extract(cfgBuffer,"[DATABASE_SPECIFIC]", "[/DATABASE_SPECIFIC]");
				// Defaulted so the equals checks below never see an empty value.
				if (databaseSpecific.length() == 0) {
					databaseSpecific = "NOT_DATABASE_SPECIFIC";
				}

				/*
				 * A missing or unknown type defaults to STANDARD.
				 * Known types: STANDARD, SUBLISTBOX, ATTRIBUTE, SYSTEM
				 */
				if (lbType.length() == 0) {
					// A missing or unknown TYPE falls back to STANDARD. An unknown value is
					// logged, and an empty one is not.
					lbType = "STANDARD";
				} else if (lbType.compareTo("STANDARD") != 0 && 
						lbType.compareTo("SUBLISTBOX") != 0 && 
						lbType.compareTo("ATTRIBUTE") != 0 && 
						lbType.compareTo("SYSTEM") != 0) {
					log.info("Invalid Listbox Type: " + name + ": " + lbType + ": Defaulting to " + "STANDARD");
					lbType = "STANDARD";
				}

				/*
				 * Listboxes from pt.cfg and new listboxes are always taken; an already
				 * defined listbox from another file is only replaced when it is a SYSTEM listbox.
				 */
				if (PTUtility.getDebug()) {
					if ((ConfigEntry) cfgDataListBox.get(name) != null)
						log.info("LISTBOX REPLACEMENT: " + name);
					else if (fileName.compareTo("pt.cfg") != 0)
						log.info("NEW LISTBOX: " + name);
				}
				// Precedence: an entry from pt.cfg always replaces, and a name not yet defined is
				// always created. From any other file, an existing listbox is replaced only when
				// the one already stored is SYSTEM; the type of the incoming entry is not checked.
				if (fileName.compareTo("pt.cfg") == 0) { // override Listbox
					NewListBox(name,list,file,external,PTUtility.getEtcDir(),fromDatabase, 
							dependentAttr, sublistbox, lbType, databaseSpecific);
				} else if ((ConfigEntry) cfgDataListBox.get(name) == null) { // new Listbox
					NewListBox(name,list,file,external,PTUtility.getEtcDir(),fromDatabase, 
							dependentAttr, sublistbox, lbType, databaseSpecific);
				} else if (((ConfigEntry) cfgDataListBox.get(name)).GetLBType().equals("SYSTEM")) { 
					// override Listbox that is already marked as SYSTEM Listbox
					NewListBox(name,list,file,external,PTUtility.getEtcDir(),fromDatabase, 
							dependentAttr, sublistbox, lbType, databaseSpecific);
				} else {
					if (PTUtility.getDebug())
						log.info("LISTBOX ENTRY: " + name + " Must be configured in the pt_listbox.cfg file");
					// Leaving here also skips the field-section parsing below, so a rejected entry
					// changes nothing in the existing listbox.
					break;
				}
				
				/*
				 * Sections after [/DATABASE_SPECIFIC] up to [/CCM_LISTBOX]:
				 * [SUPERLISTBOX][SUPERLISTBOX_SUBLISTBOX][/SUPERLISTBOX][/SUPERLISTBOX_SUBLISTBOX]
				 * ...
				 * Every second tag found is the name of a field section.
				 */
				String bulkParse = 
					StringUtils.extract(cfgBuffer, "[/DATABASE_SPECIFIC]", "[/CCM_LISTBOX]");
				// Every tag is matched, closing tags included, so even positions are taken as
				// field names. For example, "[A]x[/A][B]y[/B]" matches A, /A, B, /B and keeps A
				// and B. This only holds when each field's open and close tags follow each other
				// directly.
				Matcher m = CONFIG_TAG_REX.matcher(bulkParse);
				List ids = new ArrayList();
				int cntr = 0;
				List tags;
				while (m.find()) {
					if (cntr % 2 == 0) {
						ids.add(m.group(1));
					}
					cntr++;
				}
				tags = ids;
				// Read again after NewListBox, so the fields below are applied to the entry as it
				// is stored now.
				ConfigEntry ce = (ConfigEntry) cfgDataListBox.get(name);
				if (ce != null) {
					for (Iterator iter = tags.iterator(); iter.hasNext();) {
						String field = (String) iter.next();
						if (field == null) {
							continue;
						}
						String fields = "["+field+"]";
						String sublist = 
							StringUtils.extract(cfgBuffer, fields, "[/"+field+"]");
						if (sublist.length() > 0) {
							// databaseSpecific decides what a field section holds. The default
							// NOT_DATABASE_SPECIFIC matches none of these branches, so such
							// sections are ignored.
							if (databaseSpecific.equals("FROM_DATABASE_FILE")) {
								ce.SetDBFileName(field, sublist); // Need to update db filename so it can be added to the refresh
								DbUtils.LoadDBListbox(ce, field, GetDelimiter(), GetJavaStringCharSet());
							} else if (databaseSpecific.equals("FROM_DATABASE_VALUES")) {
								DbUtils.LoadDBListboxValues(ce, field, GetDelimiter(), sublist);
							} else if (databaseSpecific.equals("FROM_DATABASE_ATTRIBUTE")) {
								ce.SetDBFileName(field, sublist); // Need to update db filename so it can be added to the refresh
							} else if (databaseSpecific.equals("FROM_EXTERNAL_SOURCE")) {
								ce.SetDBFileName(field, sublist); // Need to update db filename so it can be added to the refresh
							}
						}
                    
						/*
						 * The values of [<FIELDNAME>_SUBLISTBOX] are separated by the
						 * delimiter and stored as the dependent values of the field.
						 */
						fields = "["+field+"_SUBLISTBOX]";
						// Dependent values are split on the system delimiter and stored under the
						// field name.
						String dbAttribute = 
							StringUtils.extract(cfgBuffer, fields, 
								"[/"+field+"_SUBLISTBOX]");
						if (dbAttribute.length() > 0) {
							ce.SetDatabaseDepValues(PTUtility.parseValues(dbAttribute, GetDelimiter()),
								field);
						}
					}
				}
				break;
			}

			case 15:
			{
				int isAppend = 0;

				String name = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
				String list_type = StringUtils.extract(cfgBuffer,"[SECTION]","[/SECTION]");
				String values = StringUtils.extract(cfgBuffer,"[VALUES]","[/VALUES]");
				String append  = StringUtils.extract(cfgBuffer,"[APPEND]","[/APPEND]");
				// Only "TRUE", in any case, appends. Any other or missing value replaces the list.
				if (append.equalsIgnoreCase("TRUE"))
					isAppend = 1;

				if (PTUtility.getDebug()) {
					if (cfgDataList.get(name) != null) {
						if (isAppend==1)
							log.info("LIST APPEND: " + name);
						else
							log.info("LIST REPLACEMENT: " + name);
					}
					else if (fileName.compareTo("pt.cfg") != 0)
						log.info("NEW LIST: " + name);
				}

				/*
				 * Appending needs an existing list with the same section identifier.
				 */
				ConfigEntry ce;
				// Append needs both APPEND=TRUE and an existing list. If there is no list, a new
				// one is created from the values even when APPEND is set.
				if (isAppend==1 && (ce = GetListEntry(name))!=null) {
					// Section types are compared as returned by getSectionType. On a mismatch, the
					// existing list is left untouched.
					if (getSectionType(list_type) != ce.GetSection()) {
						log.info("Cannot Append to: " + name + ": Lists have different section identifiers");
						break;
					}
					Vector vals = PTUtility.parseValues(values, GetDelimiter());
					int size = vals.size();
					for (int i=0; i < size; i++) {
						ce.AddToValues((String)vals.elementAt(i));
					}
				} else
					NewList(name, getSectionType(list_type), values);
				break;
			}

			case 20: 
			{
                String s1;
				s1 = StringUtils.extract(cfgBuffer,"[ROOT_USER]","[/ROOT_USER]");
				// Each setting is applied only when its section is non-empty, so a later system
				// entry overrides just the tags it contains.
				if (s1.length() > 0) SystemRootUser(s1);
				s1 = StringUtils.extract(cfgBuffer,"[ROOT_PASSWORD]","[/ROOT_PASSWORD]");
				if (s1.length() > 0) SystemRootPassword(s1);
				s1 = StringUtils.extract(cfgBuffer,"[ROLE]","[/ROLE]");
				if (s1.length() > 0) SystemRole(s1);
				s1 = StringUtils.extract(cfgBuffer,"[START_OFFLOAD]","[/START_OFFLOAD]");
				if (s1.length() > 0) SystemStartOffload(s1);
				s1 = StringUtils.extract(cfgBuffer,"[START_OFFLOAD_WAIT]","[/START_OFFLOAD_WAIT]");
				if (s1.length() > 0) SystemOffloadWait(s1);
				s1 = StringUtils.extract(cfgBuffer,"[ACTIVE_USER_TIMEOUT]","[/ACTIVE_USER_TIMEOUT]");
				if (s1.length() > 0) SystemActiveUserTimeout(s1);
				s1 = 
				StringUtils.extract(cfgBuffer,"[MAX_SESSION_AGE]", "[/MAX_SESSION_AGE]");
				if (s1.length() > 0) SystemMaxSessionAge(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[SESSION_MANAGER_TIMER]", "[/SESSION_MANAGER_TIMER]");
				if (s1.length() > 0) SystemSessionManagerTimer(s1);
				s1 = 
				StringUtils.extract(cfgBuffer,"[DEFAULT_DATABASE]", "[/DEFAULT_DATABASE]");
				if (s1.length() > 0) SystemDefaultDatabase(s1); 
				s1 =
					StringUtils.extract(cfgBuffer,"[CENTRAL_CR_DATABASE]", "[/CENTRAL_CR_DATABASE]");
				if (s1.length() > 0) systemCentralCrDatabase(s1);
				s1 = 
				StringUtils.extract(cfgBuffer,"[CCM_OPTIONAL_START_ARGS]", "[/CCM_OPTIONAL_START_ARGS]");
				if (s1.length() > 0) SystemOptionalStartArgs(s1); 
				s1 = 
				StringUtils.extract(cfgBuffer,"[REQUEST_RETRY_COUNT]", "[/REQUEST_RETRY_COUNT]");
				if (s1.length() > 0) SystemRequestRetry(s1);
				s1 = 
				StringUtils.extract(cfgBuffer,"[CCM_DATABASE]", "[/CCM_DATABASE]");
				if (s1.length() > 0) SystemCcmDatabase(s1); 
				s1 =
				StringUtils.extract(cfgBuffer,"[CCM_HOST]", "[/CCM_HOST]");
				if (s1.length() > 0) SystemCcmHost(s1); 
				s1 = StringUtils.extract(cfgBuffer,
						createBeginConfigEntry("GENERAL_CR_TRIGGER"),
						createEndConfigEntry("GENERAL_CR_TRIGGER"));
				if (s1.length() > 0) 
					setGeneralCrTrigger(s1);
				// ACLs
				s1 = StringUtils.extract(cfgBuffer,"[CR_ACL]","[/CR_ACL]");
				// These ACL keys keep their brackets while the CLASSNAME keys below are stored
				// without them; readers must use the same key form.
				if (s1.length() > 0)
					cfgSystem.put("[CR_ACL]", s1);
				s1 = StringUtils.extract(cfgBuffer,"[TASK_ACL]","[/TASK_ACL]");
				if (s1.length() > 0)
					cfgSystem.put("[TASK_ACL]", s1);
				s1 = StringUtils.extract(cfgBuffer,"[OBJECT_ACL]","[/OBJECT_ACL]");
				if (s1.length() > 0)
					cfgSystem.put("[OBJECT_ACL]", s1);
				s1 = StringUtils.extract(cfgBuffer,
						createBeginConfigEntry("CR_ACL_CLASSNAME"),
						createEndConfigEntry("CR_ACL_CLASSNAME"));
				if (s1.length() > 0)
					cfgSystem.put("CR_ACL_CLASSNAME", s1);
				s1 = StringUtils.extract(cfgBuffer,
						createBeginConfigEntry("TASK_ACL_CLASSNAME"),
						createEndConfigEntry("TASK_ACL_CLASSNAME"));
				if (s1.length() > 0)
					cfgSystem.put("TASK_ACL_CLASSNAME", s1);
				s1 = StringUtils.extract(cfgBuffer,
						createBeginConfigEntry("OBJECT_ACL_CLASSNAME"),
						createEndConfigEntry("OBJECT_ACL_CLASSNAME"));
				if (s1.length() > 0)
					cfgSystem.put("OBJECT_ACL_CLASSNAME", s1);
				s1 = StringUtils.extract(cfgBuffer,"[REPORT_ENCODING]", "[/REPORT_ENCODING]");
				if (s1.length() > 0) SystemReportEncode(s1);
				s1 = StringUtils.extract(cfgBuffer,"[MIME_TYPE]", "[/MIME_TYPE]");
				if (s1.length() > 0) SystemMimeType(s1);
				// Role mapping, only taken when both parts are given
				String rol1 =
					StringUtils.extract(cfgBuffer,"[CCM_ROLE]", "[/CCM_ROLE]");
				String rol2 =
					StringUtils.extract(cfgBuffer,"[WEB_ROLES]", "[/WEB_ROLES]");
				// A role mapping is taken only when both CCM_ROLE and WEB_ROLES are given; one
				// alone is ignored.
				if (rol1.length() > 0 && rol2.length() > 0)
					systemCcmRoles(rol1, rol2);
				s1 = StringUtils.extract(cfgBuffer,"[BROWSER_OS]", "[/BROWSER_OS]");
				if (s1.length() > 0) SystemBOS(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[GENERATED_LINKS]", "[/GENERATED_LINKS]");
				if (s1.length() > 0) SystemGeneratedLinks(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[DEFAULT_HOST_TYPE]", "[/DEFAULT_HOST_TYPE]");
				if (s1.length() > 0) SystemDefaultHostType(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[REPORT_SAVE_LIMIT]", "[/REPORT_SAVE_LIMIT]");
				if (s1.length() > 0) SystemReportSaveLimit(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[ENABLE_CRSTATUS_HYPERLINKS]", "[/ENABLE_CRSTATUS_HYPERLINKS]");
				if (s1.length() > 0) systemCrstatusHyperlink(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[USER_SESSION_TIMEOUT]", "[/USER_SESSION_TIMEOUT]");
				if (s1.length() > 0) SystemUserSessionTimeout(s1);
				s1 = 
					StringUtils.extract(cfgBuffer,"[SEARCH_INDEX_TIMER]", "[/SEARCH_INDEX_TIMER]");
				if (s1.length() > 0) SystemSearchIndexTimer(s1);
				s1 = 
					StringUtils.extract(cfgBuffer,"[SEARCH_ANALYZER]", "[/SEARCH_ANALYZER]");
				if (s1.length() > 0) SystemSearchAnalyzer(s1);
				s1 = 
					StringUtils.extract(cfgBuffer,"[SEARCH_NON_INDEXED_WEBTYPES]", "[/SEARCH_NON_INDEXED_WEBTYPES]");
				if (s1.length() > 0) SystemSearchNonIndexWebtypes(s1);
				s1 = 
					StringUtils.extract(cfgBuffer,"[HTML_CONTENT]", "[/HTML_CONTENT]");
				if (s1.length() > 0) SystemContentType(s1);
				s1 = 
					StringUtils.extract(cfgBuffer,"[JAVA_STRING_CHARSET]", "[/JAVA_STRING_CHARSET]");
				if (s1.length() > 0) SystemJavaStringCharSet(s1);
				s1 = 
					StringUtils.extract(cfgBuffer,"[EOL_DEFAULT]", "[/EOL_DEFAULT]");
				if (s1.length() > 0) SystemEolDefault(s1);
				s1 = 
					StringUtils.extract(cfgBuffer,"[MAX_STRING]", "[/MAX_STRING]");
				if (s1.length() > 0) SystemMaxString(s1);
				s1 = StringUtils.extract(cfgBuffer, "[SUBREPORT_LEVELS]", "[/SUBREPORT_LEVELS]");
				if (s1.length() > 0) SystemSubReportLevel(s1);
				s1 = 
					StringUtils.extract(cfgBuffer, "[REPORT_PROFILING_LEVEL]", "[/REPORT_PROFILING_LEVEL]");
				if (s1.length() > 0) SystemReportProfilingLevel(s1);
				s1 = 
					StringUtils.extract(cfgBuffer,"[USER_SCOPE]", "[/USER_SCOPE]");
				if (s1.length() > 0) SystemUserScope(s1);	
				s1 = 
					StringUtils.extract(cfgBuffer,"[MAX_QUERY]", "[/MAX_QUERY]");
				if (s1.length() > 0) SystemMaxQuery(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[LISTBOX_DEFAULT]", "[/LISTBOX_DEFAULT]");
				if (s1.length() > 0) SystemListboxDefault(s1);
				s1 = 
				StringUtils.extract(cfgBuffer,"[CS_JAVA_APPLET]", "[/CS_JAVA_APPLET]");
				if (s1.length() > 0) SystemCSJavaApplet(s1);
				s1 = 
				StringUtils.extract(cfgBuffer,"[JAVA_APPLET_ROLES]", "[/JAVA_APPLET_ROLES]");
				if (s1.length() > 0) SystemJavaAppletRoles(s1);
				s1 =
				StringUtils.extract(cfgBuffer,"[HOME_PAGE_ADMIN_ROLE]", "[/HOME_PAGE_ADMIN_ROLE]");
				if (s1.length() > 0) SystemHomePageAdminRole(s1);
                // Date Formats
				s1 =
				StringUtils.extract(cfgBuffer,"[SUBMIT_DATE_FORMAT]", "[/SUBMIT_DATE_FORMAT]");
				if (s1.length() > 0) SystemSubmitDateFormat(s1);
				s1 =
				StringUtils.extract(cfgBuffer,"[SHOW_DATE_FORMAT]", "[/SHOW_DATE_FORMAT]");
				if (s1.length() > 0) SystemShowDateFormat(s1);
				s1 =
				StringUtils.extract(cfgBuffer,"[ACCENT_ORIG_DATE_FORMAT]", "[/ACCENT_ORIG_DATE_FORMAT]");
				if (s1.length() > 0) SystemAccentFormat(s1);
				s1 =
				StringUtils.extract(cfgBuffer,"[ACCENT_JAVA_DATE_FORMAT]", "[/ACCENT_JAVA_DATE_FORMAT]");
				if (s1.length() > 0) SystemAccentJavaFormat(s1);
				s1 =
				StringUtils.extract(cfgBuffer, "[API_DATE_FORMAT]", "[/API_DATE_FORMAT]");
				if (s1.length() > 0) SystemApiDateFormat(s1);
				s1 =
				StringUtils.extract(cfgBuffer,"[QUERY_DATE_FORMAT]", "[/QUERY_DATE_FORMAT]");
				// MAX_ADMIN_SESSIONS_PERCENT and RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF are read only
				// inside this block. They take effect only when the same entry also has a
				// non-empty QUERY_DATE_FORMAT; otherwise both are ignored.
				if (s1.length() > 0) {
					SystemQueryDateFormat(s1);
					s1 =
					StringUtils.extract(cfgBuffer, "[MAX_ADMIN_SESSIONS_PERCENT]", "[/MAX_ADMIN_SESSIONS_PERCENT]");
					if (s1.length() > 0)
						setAdminSessionRatio(s1);
					// Turn BSF support on/off
					s1 =
					 StringUtils.extract(cfgBuffer, 
							 "[RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF]", 
							 "[/RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF]");
					if (s1.length() > 0)
						cfgSystem.put("[RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF]", s1);
				}
				s1 =
				StringUtils.extract(cfgBuffer, "[REPORTS_DATE_FORMAT]", "[/REPORTS_DATE_FORMAT]");
				if (s1.length() > 0) SystemReportsFormat(s1);
				// Window Options
				s1 =
				StringUtils.extract(cfgBuffer,"[ADMIN_WINDOW_OPTIONS]", "[/ADMIN_WINDOW_OPTIONS]");
				if (s1.length() > 0) SystemAdminWindowOptions(s1);
				s1 =
				StringUtils.extract(cfgBuffer,"[USER_WINDOW_OPTIONS]", "[/USER_WINDOW_OPTIONS]");
				if (s1.length() > 0) SystemUserWindowOptions(s1);
				s1 = 
				StringUtils.extract(cfgBuffer,"[REPORT_WINDOW_OPTIONS]", "[/REPORT_WINDOW_OPTIONS]");
				if (s1.length() > 0) SystemReportWindowOptions(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[UTILITY_WINDOW_OPTIONS]", "[/UTILITY_WINDOW_OPTIONS]");
				if (s1.length() > 0) SystemUtilityWindowOptions(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[UTILITY_SMALL_WINDOW_OPTIONS]", "[/UTILITY_SMALL_WINDOW_OPTIONS]");
				if (s1.length() > 0) SystemUtilitySmallWindowOptions(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[FILE_DOWNLOAD_WINDOW_OPTIONS]", "[/FILE_DOWNLOAD_WINDOW_OPTIONS]");
				if (s1.length() > 0) SystemFileDownloadWindowOptions(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[CACHE_HEADERS]", "[/CACHE_HEADERS]");
				if (s1.length() > 0) SystemCacheHeaders(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[PTLISTBOXDIR]","[/PTLISTBOXDIR]");
				if (s1.length() > 0) SystemPTListbox(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[ENGINE_DAEMON]", "[/ENGINE_DAEMON]");
				if (s1.length() > 0) SystemEsd(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[SUPPORT_TASKS]", "[/SUPPORT_TASKS]");
				if (s1.length() > 0) SystemSupportTasks(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[INCLUDE_ADMIN_IN_TRIGGERS]", "[/INCLUDE_ADMIN_IN_TRIGGERS]");
				if (s1.length() > 0) SystemAdminInTriggers(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[TRIGGER_OUTPUT_IS_UTF8]", "[/TRIGGER_OUTPUT_IS_UTF8]");
				if (s1.length() > 0) SystemTriggerOutputIsUtf8(s1);
				s1 = StringUtils.extract(cfgBuffer,"[DOORS_SERVER_ID]", "[/DOORS_SERVER_ID]");
				if (s1.length() > 0) SystemDoorsServerId(s1);
				s1 = 
					StringUtils.extract(cfgBuffer,"[MAX_TRANSITION_USERS]", "[/MAX_TRANSITION_USERS]");
				if (s1.length() > 0) SystemMaxTransitionUser(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[MAX_TRIGGER_THREADS]", "[/MAX_TRIGGER_THREADS]");
				if (s1.length() > 0) SystemMaxTriggerThreads(s1);
				// delays
				s1 = 
					StringUtils.extract(cfgBuffer,"[BUSY_SESSION_DELAY]", "[/BUSY_SESSION_DELAY]");
				if (s1.length() > 0) SystemBusySessionDelay(s1);
				s1 = 
					StringUtils.extract(cfgBuffer, "[CONFIG_FILES_DELAY]", "[/CONFIG_FILES_DELAY]");
				if (s1.length() > 0) SystemConfigFilesDelay(s1);
				s1 = 
					StringUtils.extract(cfgBuffer, "[USER_SECURITY_DELAY]", "[/USER_SECURITY_DELAY]");
				if (s1.length() > 0) SystemUserSecurityDelay(s1);
				// begin and end weekdays
				s1 =
				StringUtils.extract(cfgBuffer, "[BEGIN_DAY_OF_WEEK]", "[/BEGIN_DAY_OF_WEEK]");
				if (s1.length() > 0) SystemBeginWeekDay(s1);
				s1 =
				StringUtils.extract(cfgBuffer, "[END_DAY_OF_WEEK]", "[/END_DAY_OF_WEEK]");
				if (s1.length() > 0) SystemEndWeekDay(s1);
				s1 =
				StringUtils.extract(cfgBuffer, "[CM_STARTUP_MESSAGES]", "[/CM_STARTUP_MESSAGES]");
				if (s1.length() > 0)
					systemStartupMessages(s1);
				// Mail settings
				s1 = 
					StringUtils.extract(cfgBuffer, "[MAIL_FILE]", "[/MAIL_FILE]");
				if (s1.length() > 0) SystemMailFile(s1);
				s1 =
					StringUtils.extract(cfgBuffer, "[MAIL_ADDR]", "[/MAIL_ADDR]");
				if (s1.length() > 0) SystemMailAddr(s1);
				s1 =
					StringUtils.extract(cfgBuffer, "[SEND_MAIL]", "[/SEND_MAIL]");
				if (s1.length() > 0) SystemSendMail(s1);
				s1 =
					StringUtils.extract(cfgBuffer, "[MAIL_PROTOCOL]", "[/MAIL_PROTOCOL]");
				if (s1.length() > 0) SystemMailProtocol(s1);
				s1 =
					StringUtils.extract(cfgBuffer, 	"[MAIL_SERVER]", "[/MAIL_SERVER]");
				if (s1.length() > 0) SystemMailServer(s1);
				s1 =
					StringUtils.extract(cfgBuffer, "[HOSTMAIL_SERVER]", "[/HOSTMAIL_SERVER]");
				if (s1.length() > 0) SystemHostMailServer(s1);
				s1 = 
					StringUtils.extract(cfgBuffer, "[CFG_MERGE]", "[/CFG_MERGE]");
				if (s1.length() > 0) SystemCfgMerges(s1);	
				s1 =
					StringUtils.extract(cfgBuffer, "[DELIMITER]", "[/DELIMITER]");
				if (s1.length() > 0) SystemDelimiter(s1);
				s1 =
					StringUtils.extract(cfgBuffer, "[CHART_COLORS]", "[/CHART_COLORS]");
				if (s1.length() > 0) SystemChartColors(s1);		
				s1 =
					StringUtils.extract(cfgBuffer, "[CHART_UNDEFINED_LABEL]", "[/CHART_UNDEFINED_LABEL]");
				if (s1.length() > 0) SystemChartUndefinedLabel(s1);
				s1 =
					StringUtils.extract(cfgBuffer, "[USERNAME_FORMAT]", "[/USERNAME_FORMAT]");
				if (s1.length() > 0) SystemUserNameFormat(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[ALL_USERS_THRESHOLD]","[/ALL_USERS_THRESHOLD]");
				if (s1.length() > 0) AllUsersThreshold(s1);
				s1 = 
					StringUtils.extract(cfgBuffer,"[ALL_USERS_ABS_LIMIT]","[/ALL_USERS_ABS_LIMIT]");
				if (s1.length() > 0) AllUsersAbsoluteLimit(s1);
				s1 = 
					StringUtils.extract(cfgBuffer, "[ADMIN_AUDIT_ENABLE]", "[/ADMIN_AUDIT_ENABLE]");
				if (s1.length() > 0) systemAdminAuditEnable(s1);
				s1 = 
					StringUtils.extract(cfgBuffer, 
							createBeginConfigEntry("HANDLE_DCM_EXTENDED_TEXT"), 
							createEndConfigEntry("HANDLE_DCM_EXTENDED_TEXT"));
				if (s1.length() > 0) 
					cfgSystem.put(createBeginConfigEntry("HANDLE_DCM_EXTENDED_TEXT"), s1);
				s1 = StringUtils.extract(cfgBuffer, 
						createBeginConfigEntry("CR_SEARCH_DISPLAY_ATTRIBUTES"),
						createEndConfigEntry("CR_SEARCH_DISPLAY_ATTRIBUTES"));
				if (s1.length() > 0)
					setCrSearchDisplayAttributes(s1);
				s1 = StringUtils.extract(cfgBuffer, 
						createBeginConfigEntry("TASK_SEARCH_DISPLAY_ATTRIBUTES"),
						createEndConfigEntry("TASK_SEARCH_DISPLAY_ATTRIBUTES"));
				if (s1.length() > 0)
					setTaskSearchDisplayAttributes(s1);
				s1 = StringUtils.extract(cfgBuffer, 
						createBeginConfigEntry("SEARCH_INDEX_DIRECTORY"), 
						createEndConfigEntry("SEARCH_INDEX_DIRECTORY"));
				if (s1.length() > 0) 
					cfgSystem.put("SEARCH_INDEX_DIRECTORY", s1);
				s1 = StringUtils.extract(cfgBuffer, 
						createBeginConfigEntry("BROWSE_VIEW_DISPLAY_STATUS_ATTRS"),
						createEndConfigEntry("BROWSE_VIEW_DISPLAY_STATUS_ATTRS"));
				if (s1.length() > 0)
					cfgSystem.put("BROWSE_VIEW_DISPLAY_STATUS_ATTRS", s1);
				/*
				 * Maximum number of search results
				 */
				s1 = StringUtils.extract(cfgBuffer, createBeginConfigEntry("SEARCH_MAX_RESULTS"),
						createEndConfigEntry("SEARCH_MAX_RESULTS"));
				if (s1.length() > 0)
					cfgSystem.put("SEARCH_MAX_RESULTS", s1);
				s1 = StringUtils.extract(cfgBuffer, createBeginConfigEntry("BROWSE_RELATION_FILTER"),
						createEndConfigEntry("BROWSE_RELATION_FILTER"));
				if (s1.length() > 0)
					systemSetBrowseRelationFilter(s1);
				/*
				 * Email Address and Email Server
				 */
				s1 = StringUtils.extract(cfgBuffer, "[SMTP_SERVER]", "[/SMTP_SERVER]");
				if (s1.length() > 0)
					SystemSMTPServer(s1);
				s1 = StringUtils.extract(cfgBuffer, "[FROM_EMAIL_ADDRESS]", "[/FROM_EMAIL_ADDRESS]");
				if (s1.length() > 0)
					SystemFromEmailAddr(s1);
				s1 = StringUtils.extract(cfgBuffer, createBeginConfigEntry("ATTACHMENT_DOWNLOAD_USE_CACHE_PATH"),
						createEndConfigEntry("ATTACHMENT_DOWNLOAD_USE_CACHE_PATH"));
				if (s1.length() > 0)
					cfgSystem.put("ATTACHMENT_DOWNLOAD_USE_CACHE_PATH", s1);
				/*
				 * Turns the bulk relate functionality on and off
				 */
				s1 = StringUtils.extract(cfgBuffer, createBeginConfigEntry("ENABLE_BULK_RELATE"),
						createEndConfigEntry("ENABLE_BULK_RELATE"));
				if (s1.length() > 0)
					cfgSystem.put(createBeginConfigEntry("ENABLE_BULK_RELATE"), s1);
				/*
				 * Relations that show up during a bulk relate operation
				 */
				s1 = StringUtils.extract(cfgBuffer, createBeginConfigEntry("BULK_RELATE_RELATION_LIST"),
						createEndConfigEntry("BULK_RELATE_RELATION_LIST"));
				if (s1.length() > 0)
					cfgSystem.put(createBeginConfigEntry("BULK_RELATE_RELATION_LIST"), s1);
			break;
			}

			case 56: 
			{
				String newName = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
				String newdatabase_specific = StringUtils.extract(cfgBuffer,
						"[DATABASE_SPECIFIC]", 
						"[/DATABASE_SPECIFIC]");
				String newAttribute = StringUtils.extract(cfgBuffer,"[ATTRIBUTE]","[/ATTRIBUTE]");
				String newDataType  = StringUtils.extract(cfgBuffer,"[TYPE]","[/TYPE]");
				int    newItemDataType = PTUtility.getControlType(newDataType);
				if (PTUtility.getDebug()) {
					if (cfgDataUserProfile.get(newName) != null)
						log.info("USER PROFILE REPLACEMENT: " + newName);
					else if (fileName.compareTo("pt.cfg") != 0)
						log.info("NEW USER PROFILE: " + newName);
				}
				// Boolean.valueOf gives true only for "true", ignoring case. An empty or other
				// DATABASE_SPECIFIC value gives false.
				NewUserProfile(newName, newItemDataType, (Boolean.valueOf(newdatabase_specific)).booleanValue(), newAttribute);
				break;
			}

			case 21: 
			{
                ConfigEntry ce = null;
				Vector beginRoles = GetBeginRoles();
				Vector endRoles = GetEndRoles();
				String attribute_name  = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
				String dataType  = StringUtils.extract(cfgBuffer,"[TYPE]","[/TYPE]");
				int    itemDataType = PTUtility.getControlType(dataType);
				// An existing attribute is updated in place; otherwise a new one is built from
				// ALIAS and the role sections.
				if (!((ce = GetAttributeEntry(attribute_name)) != null)) {
					Hashtable ht = new Hashtable();
	                /*
	                 *  Default Tag
	                 */
	                String val = StringUtils.extract(cfgBuffer,"[ALIAS]","[/ALIAS]");
					// ALIAS is stored even when empty.
					ht.put("[ALIAS]", val);
					if (PTUtility.getDebug()) {
						log.info("New Attribute: " + attribute_name);	
						log.info(attribute_name + " Alias Default: " + val);
					}
                    /*
                     *  Role Tags
                     */
                    String s1;
                    String s2;
                    String s3;
					int i = 0;
					int size = beginRoles.size();
					while (i < size) {
						s1 = (String) beginRoles.elementAt(i);
						s2 = (String) endRoles.elementAt(i++);
						s3 = StringUtils.extract(cfgBuffer,s1,s2);
						if (s3.length() > 0) {
							ht.put(s1,s3);
	                           if (PTUtility.getDebug())
									log.info(attribute_name + " Attribute Role: " + s1 + ": Alias: " + s3);
						}
					}
					if (PTUtility.getDebug() && fileName.compareTo("pt.cfg") != 0)
						log.info("NEW ATTRIBUTE: " + attribute_name);
					NewAttribute(attribute_name, itemDataType, ht);
				}
				else {
					if (PTUtility.getDebug())
						log.info("ATTRIBUTE REPLACEMENT: " + attribute_name);
	                /*
	                 *  Default Tag
	                 */
	                String val = StringUtils.extract(cfgBuffer,"[ALIAS]","[/ALIAS]");
					// Unlike templates and data lists, an attribute replacement always overwrites
					// the default alias and the data type, even when ALIAS or TYPE is missing from
					// the entry.
					ce.SetAlias("[ALIAS]", val);
					ce.SetDataType(PTUtility.getControlType(StringUtils.extract(cfgBuffer,"[TYPE]","[/TYPE]")));
					if (PTUtility.getDebug())
						log.info("REPLACEMENT: " + attribute_name + " Alias Default: " + val);
                    /*
                     *  Role Tags
                     */
                    String start;
                    String end;
					int i = 0;
					int size = beginRoles.size();
					while (i < size) {
						start = (String) beginRoles.elementAt(i);
						end = (String) endRoles.elementAt(i++);
						val = StringUtils.extract(cfgBuffer,start,end);
						if (val.length() > 0) {
							ce.SetAlias(start, val);
	                        if (PTUtility.getDebug())
								log.info("REPLACEMENT: " + attribute_name + " Attribute Role: " + start + ": Alias: " + val);
						}
					}
				}
				break;
			}

			case 30000:
			{
				String mirrorName = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
				String mirrorAttribute = StringUtils.extract(cfgBuffer,"[ATTRIBUTE]","[/ATTRIBUTE]");
				String mirrorType = StringUtils.extract(cfgBuffer,"[TYPE]","[/TYPE]");
				String mirrorDelimiter = StringUtils.extract(cfgBuffer,"[DELIMITER]","[/DELIMITER]");
				String mirrorQuery = StringUtils.extract(cfgBuffer,"[QRY_STRING]","[/QRY_STRING]");
				// Missing sections are only logged. The mirrored attribute is still stored and
				// registered below.
				if (mirrorName == null || mirrorName.length() == 0)
					log.error("A mirrored attribute entry is incomplete, missing NAME section.");
				if (mirrorAttribute == null || mirrorAttribute.length() == 0)
					log.error("The '" + mirrorName + "' mirrored attribute entry is incomplete, missing ATTRIBUTE section.");
				if (mirrorType == null || mirrorType.length() == 0)
					log.error("The '" + mirrorName + "' mirrored attribute entry is incomplete, missing TYPE section.");
				if (mirrorDelimiter == null || mirrorDelimiter.length() == 0)
					log.error("The '" + mirrorName + "' mirrored attribute entry is incomplete, missing DELIMITER section.");
				if (mirrorQuery == null || mirrorQuery.length() == 0)
					log.error("The '" + mirrorName + "' mirrored attribute entry is incomplete, missing QRY_STRING section.");
				// A later entry with the same name replaces the earlier mirrored attribute.
				mirroredAttributes.put(mirrorName, 
						new MirroredAttribute(mirrorName, mirrorAttribute, mirrorType, mirrorDelimiter, mirrorQuery));
				// The mirrored attribute is also registered as an attribute aliased by its own name
				Hashtable ht = new Hashtable(1);
				ht.put("[ALIAS]", mirrorName);
				NewAttribute(mirrorName, 6, ht);
				break;
			}

			default:
				// Unknown entry types are logged with their full text and otherwise ignored.
				log.info("ConfigFile: Invalid Config File Entry: " + cfgBuffer);
				break;

			} // end of switch

		}
		catch (Exception e) {
			// System configuration entries may hold the root password, so they are not logged
			if (cfgId == 20)
				log.info("ConfigFile: Invalid Config File Entry: system configuration");
			else
				log.info("ConfigFile: Invalid Config File Entry: " + cfgBuffer);
		}

		return;
	}
	
}
