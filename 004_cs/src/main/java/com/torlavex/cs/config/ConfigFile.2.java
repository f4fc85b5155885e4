package com.torlavex.cs.config;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.util.PTUtility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Parses, merges and exports configuration data.
 */
public class ConfigFile {

	static final Logger log = Logger.getLogger(ConfigFile.class);

	private final int configFileType;
	private volatile Hashtable cfgDataAttribute;
	private volatile Hashtable cfgDataUserProfile;
	private volatile Hashtable cfgDataLdapMapping;
	private volatile Hashtable<String, MirroredAttribute> mirroredAttributes;
	/**
	 * True from the start to the end of Load and MergeLoad. Every return path in those methods
	 * clears it.
	 */
	private volatile boolean isLoadingConfig;
	
	
	/**
	 * Rebuilds the attribute, state and transition listboxes from the CR process security data.
	 * Nothing is built when that data is not loaded yet.
	 */
	public synchronized void loadSecurityData() {
		try {
			CrProcessSecurity crps = PTUtility.getCRProcessSecurity();
			if (crps.isCRProcessLoaded()) {
				List sourceAttributeList = new ArrayList(crps.getSourceAttributes());
				// Sorting fixes the order of every list built below. The elements must be
				// Comparable; otherwise ClassCastException reaches the outer catch and nothing is
				// built.
				Collections.sort(sourceAttributeList);
				Iterator iter = sourceAttributeList.iterator();
				String Source_Attributes = "";
				String source_attribute_aliases = "";
				String source_attribute_types = "";
				String queriable_attributes = "";
				String queriable_attribute_aliases = "";
				String reportable_attributes = "";
				String reportable_attribute_aliases = "";
				String searchable_attributes = "";
				String searchable_attribute_aliases = "";

				while (iter.hasNext()) {
					AttributeDefinition attribute = (AttributeDefinition) iter.next();
					String attribute_name = attribute.getName();
					String attribute_type = crps.getBaseWebType(attribute.getWebType());
					String attribute_alias = attribute.getAlias();
					boolean queryable = false;
					// A failing query or report check counts as false, so one bad attribute does
					// not abort the whole load.
					try {
						queryable = attribute.isQueryAttribute();
					} catch (Exception e) {
						queryable = false;
					}
					boolean reportable = false;
					try {
						reportable = attribute.isReportAttribute();
					} catch (Exception e) {
						reportable = false;
					}
					if (queryable) {
						// Names and aliases are parallel lists, so the delimiter goes onto both
						// together. Two queryable attributes "a" and "b" with aliases "A" and "B"
						// give "a<d>b" and "A<d>B".
						if (queriable_attributes.length() > 0) {
							queriable_attributes += GetDelimiter();
							queriable_attribute_aliases += GetDelimiter();
						}
						queriable_attributes += attribute_name;
						queriable_attribute_aliases += attribute_alias;
					}
					if (reportable) {
						if (reportable_attributes.length() > 0) {
							reportable_attributes += GetDelimiter();
							reportable_attribute_aliases += GetDelimiter();
						}
						reportable_attributes += attribute_name;
						reportable_attribute_aliases += attribute_alias;
					}
					// Only attributes whose base web type is CCM_SUBSCRIPTION, compared ignoring
					// case, become searchable.
					if (attribute_type.equalsIgnoreCase("CCM_SUBSCRIPTION")) {
						if (searchable_attributes.length() > 0) {
							searchable_attributes += GetDelimiter();
							searchable_attribute_aliases += GetDelimiter();
						}
						searchable_attributes += attribute_name;
						searchable_attribute_aliases += attribute_alias;
					}
					if (Source_Attributes.length() > 0) {
						Source_Attributes += GetDelimiter();
						source_attribute_aliases += GetDelimiter();
					}
					Source_Attributes += attribute_name;
					source_attribute_aliases += attribute_alias;
					// Types get their own emptiness check but stay position-aligned with
					// Source_Attributes, because one type is added per attribute.
					if (source_attribute_types.length() > 0) {
						source_attribute_types += GetDelimiter();
					}
					source_attribute_types += attribute_type;
				}
				// attribute lists
				NewValueListBox("SOURCE_ATTRIBUTES", Source_Attributes, source_attribute_aliases);
				// Attribute names are the values and base web types the labels. This only lines up
				// because both lists are built in the same sorted order.
				NewValueListBox("SOURCE_ATTRIBUTE_WEBTYPES", Source_Attributes, source_attribute_types);
				NewValueListBox("QUERIABLE_ATTRIBUTES", queriable_attributes, queriable_attribute_aliases);
				NewValueListBox("REPORTABLE_ATTRIBUTES", reportable_attributes, reportable_attribute_aliases);
				NewValueListBox("SEARCHABLE_ATTRIBUTES", searchable_attributes, searchable_attribute_aliases);
				// now the life cycles
				String Reportable_attribute_lists = "";
				String lifecycles = "";
				// Starts from the listbox default, so the first state is delimited from it when
				// that default is non-empty. States from all life cycles land here with no
				// duplicate check.
				String local_crstatus = GetListboxDefault();
				Node[] life_cycles = crps.getLifeCycles();
				Node life_cycle;
				Node transition;

				transition = null;

				life_cycle = null;
				for (int k = 0, n = life_cycles.length; k < n; k++) {
					String LFC = crps.getNodeAttribute(life_cycles[k], "NAME", "LIFE_CYCLE");
					if (lifecycles.length() > 0) {
						lifecycles += GetDelimiter();
					}
					lifecycles += LFC;
					if (Reportable_attribute_lists.length() > 0) {
						Reportable_attribute_lists += GetDelimiter();
					}
					Reportable_attribute_lists += "REPORTABLE_ATTRIBUTES_" + LFC;
					Node[] LFC_transitions = crps.getTransitions(life_cycles[k]);
					String LFC_transition_string = "";
					for (int x = 0, y = LFC_transitions.length; x < y; x++) {
						Node transtion = LFC_transitions[x];
						String name = crps.getNodeAttribute(transtion, "NAME", "TRANSITION");
						String from = crps.getNodeAttribute(transtion, "FROM_STATE", "TRANSITION");
						String to = crps.getNodeAttribute(transtion, "TO_STATE", "TRANSITION");
						String label = crps.getNodeAttribute(transtion, "LABEL", "TRANSITION");
						if (LFC_transition_string.length() > 0) {
							LFC_transition_string += GetDelimiter();
						}
						// Each transition is stored as name:label:from:to, e.g.
						// "t1:Submit:entered:assigned".
						LFC_transition_string += name + ":" + label + ":" + from + ":" + to;
					}
					NewListBox("LIFECYCLE_TRANSITIONS_" + LFC, LFC_transition_string, "", "", PTUtility.getEtcDir(),
							"", "", "", "SYSTEM");
					// Reset before the states loop reuses this builder; without it every state
					// entry would be appended after the transitions already written.
					LFC_transition_string = "";
					Node[] LFC_states = crps.getStates(life_cycles[k]);
					for (int m = 0, u = LFC_states.length; m < u; m++) {
						Node stat = LFC_states[m];
						String name = crps.getNodeAttribute(stat, "NAME", "STATE");
						String label = crps.getNodeAttribute(stat, "LABEL", "STATE");
						String ptdateattr = crps.getNodeAttribute(stat, "PT_DATE_ATTR", "STATE");
						String metastate = crps.getNodeAttribute(stat, "META_STATE", "STATE");
						// States named START_HERE and COPY are left out of both the global
						// crstatus list and this life cycle's state list.
						if ((name.compareTo("START_HERE") == 0) || (name.compareTo("COPY") == 0)) {
							continue;
						}
						if (local_crstatus.length() > 0) {
							local_crstatus += GetDelimiter();
						}
						local_crstatus += name;
						if (LFC_transition_string.length() > 0) {
							LFC_transition_string += GetDelimiter();
						}
						// Each state is stored as name:label:ptdateattr:metastate.
						LFC_transition_string += name + ":" + label + ":" + ptdateattr + ":" + metastate;
					}
					NewListBox("LIFECYCLE_STATES_" + LFC, LFC_transition_string, "", "", PTUtility.getEtcDir(), "", "",
							"", "SYSTEM");
					// Selectors 0, 1 and 2 go with the source, queriable and reportable lists,
					// each passed with its matching alias list.
					NewValueListBox("SOURCE_ATTRIBUTES_" + LFC,
							crps.GetLFCValues(0,life_cycles[k], Source_Attributes),
							crps.GetLFCLabels(0,life_cycles[k], source_attribute_aliases));
					NewValueListBox("QUERIABLE_ATTRIBUTES_" + LFC,
							crps.GetLFCValues(1,life_cycles[k], queriable_attributes),
							crps.GetLFCLabels(1,life_cycles[k], queriable_attribute_aliases));
					NewValueListBox("REPORTABLE_ATTRIBUTES_" + LFC,
							crps.GetLFCValues(2,life_cycles[k], reportable_attributes),
							crps.GetLFCLabels(2,life_cycles[k], reportable_attribute_aliases));
					// The three listbox names are joined with '|' in this order.
					NewList("PROBLEMTASKOBJECTATTRS_" + LFC, getSectionType("CCM_VALUELISTBOX"),
							"REPORTABLE_ATTRIBUTES_" + LFC + "|REPORTABLE_TASK_ATTRIBUTES|REPORTABLE_OBJECT_ATTRIBUTES");
				}
				NewListBox("crstatus", local_crstatus, "", "", PTUtility.getEtcDir(), "", "", "", "SYSTEM");
				NewListBox("LIFECYCLES", lifecycles, "", "", PTUtility.getEtcDir(), "", "", "", "SYSTEM");
				// Holds only the names REPORTABLE_ATTRIBUTES_<life cycle> of the per-life-cycle
				// listboxes created in the loop above.
				NewList("LIFECYCLE_CR_ATTRS", getSectionType("CCM_VALUELISTBOX"), Reportable_attribute_lists);
				NewDataListBox("LIFECYCLE_CR_ATTRS", "LIFECYCLE_CR_ATTRS");
			} else {
				log.info("CR Process security data is not loaded yet.");
			}

		} catch (Exception e) {
			log.info("CR Process security data is not loaded yet.");
			log.error(e);
		}

	}

	/*
	 * Returns the type of this configuration file.
	 */

	public int getConfigFileType() {
		return configFileType;
	}

	/**
	 * Load configuration parameters
	 */
	public synchronized void Load(String filename) {
		isLoadingConfig = true;
		BufferedReader buffreader = null;
		if (filename.equals("pt.cfg")) {
			// cannot load pt.cfg
			log.info("Cannot load pt.cfg...");
			isLoadingConfig = false;
			return;
		}
		if (filename.equals("admin_framework.cfg")) {
			log.info("Cannot load admin_framework.cfg...");
			isLoadingConfig = false;
			return;
		}
		if (filename.equals("user_framework.cfg")) {
			log.info("Cannot load user_framework.cfg...");
			isLoadingConfig = false;
			return;
		}
		if (filename.equals("task_framework.cfg")) {
			log.info("Cannot load task_framework.cfg...");
			isLoadingConfig = false;
			return;
		}
		if (filename.equals("pt_listbox.cfg")) {
			log.info("Loading pt_listbox.cfg...");
			try {
				// The directory is concatenated directly with the file name, so it has to end with
				// a separator.
				FileInputStream ccmlistboxcfg = new FileInputStream(GetPTListboxDir() + "pt_listbox.cfg");
				buffreader = new BufferedReader(new InputStreamReader(ccmlistboxcfg, GetJavaStringCharSet()));
				String inputLine;
				while ((inputLine = buffreader.readLine()) != null) {
					if (inputLine.length() <= 0) {
						continue;
					}
					ParseConfiguration(inputLine);
				}
				buffreader.close();
			} catch (Exception ecmlistboxcfg) {
				// A missing listbox file is normal before one exists, so it is reported only in
				// debug mode.
				if (PTUtility.getDebug()) {
					log.info("pt_listbox.cfg: Listbox configuration file does not exist yet");
				}
			}
			isLoadingConfig = false;
			return;
		}
		log.info("Loading Custom Configuration File: " + filename + "...");

		try {
			FileInputStream ccmletccfg = new FileInputStream(PTUtility.getWsconfigDir() + filename);
			buffreader = new BufferedReader(new InputStreamReader(ccmletccfg, GetJavaStringCharSet()));
			String inputLine;
			while ((inputLine = buffreader.readLine()) != null) {
				if (inputLine.length() <= 0) {
					continue;
				}
				MergeConfiguration(inputLine, filename);
			}
			buffreader.close();
		} catch (Exception eccmletc) {
			log.info("Load Custom Configuration File Failure: " + filename);
			log.error(eccmletc);
		}
		isLoadingConfig = false;
	}

	/**
	 * Merge configuration data on top of existing config data
	 */
	public synchronized void MergeLoad() {
		isLoadingConfig = true;
		BufferedReader buffreader = null;
		log.info("Merging custom configuration files...");

		try {
			Vector FileVector = GetCfgMerges();
			if (FileVector != null) {
				Enumeration fenum = FileVector.elements();
				if (fenum.hasMoreElements()) {
					String element;
					while (fenum.hasMoreElements()) {
						// Open a new reader for each merge file
						element = (String) fenum.nextElement();
						try {
							FileInputStream cmergefiles = new FileInputStream(PTUtility.getWsconfigDir() + element);
							buffreader = new BufferedReader(new InputStreamReader(cmergefiles, GetJavaStringCharSet()));
						} catch (Exception ecmergefiles) {
							log.info("Merge Custom Configuration File Failure: " + element);
							log.error(ecmergefiles);
							continue;
						}
						log.info("Merging custom configuration file: " + element + "...");
						try {
							String inputLine;
							while ((inputLine = buffreader.readLine()) != null) {
								// Ignore blank lines
								if (inputLine.length() <= 0) {
									continue;
								}
								// Parse Input Line
								MergeConfiguration(inputLine, element);
							}
						} catch (Exception eloop2) {
							log.info("Merge Custom Configuration File Failure: " + element);
							log.error(eloop2);
						}
						buffreader.close();
					}
				}
			}
		} catch (Exception e) {
			// Only the message is logged here, not the stack trace.
			log.info("Merge Configuration Data Error: " + e.getMessage());
		}
		isLoadingConfig = false;
	}

	/**
	 * Export Configuration Data - default sections
	 */

	public String CfgData2DelimitedString(String delimiter) {
		try {
			return CfgData2DelimitedString(delimiter, false, false, true, true, true, true, true, true, true, true, true,
					true, false, false);
		} catch (Exception e) {
			log.info("ConfigFile: CfgData2DelimitedString: Export Configuration Data Error: " + e.getMessage());
			return "";
		}
	}

	public String CfgData2DelimitedString(String delimiter, boolean exportUserProfile, boolean exportAttribute,
			boolean exportProblem, boolean exportTask, boolean exportObject, boolean exportQuery, boolean exportRelReport,
			boolean exportTemplate, boolean exportListBox, boolean exportValueListBox, boolean exportList,
			boolean exportDataListBox, boolean exportLdapMapping, boolean exportMirroredAttributes) {
		// Sections are written in this fixed order, not in parameter order. An empty section adds
		// no delimiter, so a skipped or failed section leaves no doubled separator. Because each
		// section method returns "" on error, a failure drops that section silently.
		try {
			StringBuilder dataString = new StringBuilder("");
			String appendString = null;
			if (exportUserProfile) {
				appendString = CfgDataUserProfile2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportLdapMapping) {
				appendString = CfgDataLDAPMapping2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportAttribute) {
				appendString = CfgDataAttribute2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportProblem) {
				appendString = CfgDataProblem2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportTask) {
				appendString = CfgDataTask2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportObject) {
				appendString = CfgDataObject2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportQuery) {
				appendString = CfgDataQuery2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportRelReport) {
				appendString = CfgDataRelReport2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportTemplate) {
				appendString = CfgDataTemplate2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportListBox) {
				appendString = CfgDataListBox2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportValueListBox) {
				appendString = CfgDataValueListBox2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportList) {
				appendString = CfgDataList2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportDataListBox) {
				appendString = CfgDataDataListBox2String(delimiter);
				dataString.append(appendString);
			}
			if (exportMirroredAttributes) {
				dataString.append(cfgDataCopyMirroredAttributes(delimiter));
			}
			return dataString.toString();
		} catch (Exception e) {
			log.info("ConfigFile: CfgData2DelimitedString: Export Configuration Data Error: " + e.getMessage());
			return "";
		}
	}

	/**
	 * Records follow Hashtable key order, which is unspecified, with the delimiter only between
	 * records. ALIAS and TYPE are written only when non-empty. Any error discards the whole
	 * section, returning "" and logging the last key. Example:
	 * "[CCM_ATTRIBUTE][NAME]x[/NAME][TYPE]t[/TYPE][/CCM_ATTRIBUTE]".
	 */
	public String CfgDataAttribute2String(String delimiter) {
		StringBuilder dataString = new StringBuilder("");
		Enumeration erecordnames = null;
		String key = null;
		ConfigEntry ce = null;
		try {
			erecordnames = this.cfgDataAttribute.keys();
			while (erecordnames.hasMoreElements()) {
				key = (String) erecordnames.nextElement();
				dataString.append("[CCM_ATTRIBUTE]");
				dataString.append("[NAME]");
				dataString.append(key);
				dataString.append("[/NAME]");
				ce = GetAttributeEntry(key);
				String alias = ce.GetAlias(null);
				if (alias.length() > 0) {
					dataString.append("[ALIAS]");
					dataString.append(alias);
					dataString.append("[/ALIAS]");
				}
				String type = PTUtility.getControlType(ce.GetDataType());
				if (type.length() > 0) {
					dataString.append("[TYPE]");
					dataString.append(type);
					dataString.append("[/TYPE]");
				}
				dataString.append("[/CCM_ATTRIBUTE]");
				if (erecordnames.hasMoreElements()) {
					dataString.append(delimiter);
				}
			}
			return dataString.toString();
		} catch (Exception aerr) {
			log.info("Invalid webtype seleceted for attribute: " + key);
			log.info("ConfigFile: CfgDataAttribute2String: Export Configuration Data Error: " + aerr.getMessage());
			return "";
		}
	}

	public String CfgDataUserProfile2String(String delimiter) {
		try {
			StringBuilder dataString = new StringBuilder("");
			Enumeration erecordnames = null;
			String key = null;
			ConfigEntry ce = null;
			erecordnames = cfgDataUserProfile.keys();
			while (erecordnames.hasMoreElements()) {
				key = (String) erecordnames.nextElement();
				dataString.append("[CCM_USER_PROFILE]");
				dataString.append("[NAME]");
				dataString.append(key);
				dataString.append("[/NAME]");
				ce = GetUserProfileEntry(key);
				String type = PTUtility.getControlType(ce.GetDataType());
				if (type.length() > 0) {
					dataString.append("[TYPE]");
					dataString.append(type);
					dataString.append("[/TYPE]");
				}
				String attribute = ce.GetBaseName();
				if (attribute.length() > 0) {
					dataString.append("[ATTRIBUTE]");
					dataString.append(attribute);
					dataString.append("[/ATTRIBUTE]");
				}
				// This is always "True" or "False", so DATABASE_SPECIFIC is always written.
				String db_specific = ce.GetUseDB() ? "True" : "False";
				if (db_specific.length() > 0) {
					dataString.append("[DATABASE_SPECIFIC]");
					dataString.append(db_specific);
					dataString.append("[/DATABASE_SPECIFIC]");
				}
				dataString.append("[/CCM_USER_PROFILE]");
				if (erecordnames.hasMoreElements()) {
					dataString.append(delimiter);
				}
			}
			return dataString.toString();
		} catch (Exception eded2s) {
			log.info("ConfigFile: CfgDataUserProfile2String: Export Configuration Data Error: " + eded2s.getMessage());
			return "";
		}
	}

	/**
	 * Every tag is written even when its value is empty, and a null field appears as the text
	 * "null". Exceptions are not caught here; the caller's catch handles them.
	 */
	private String cfgDataCopyMirroredAttributes(String delimiter) {
		StringBuilder dataString = new StringBuilder();

		for (MirroredAttribute mirroredAttribute : mirroredAttributes.values()) {
			if (dataString.length() > 0) {
				dataString.append(delimiter);
			}
			dataString.append(createBeginConfigEntry("MIRRORED_ATTRIBUTE"));
			{
				dataString.append("[NAME]");
				dataString.append(mirroredAttribute.getName());
				dataString.append("[/NAME]");
				dataString.append("[ATTRIBUTE]");
				dataString.append(mirroredAttribute.getAttribute());
				dataString.append("[/ATTRIBUTE]");
				dataString.append("[TYPE]");
				dataString.append(mirroredAttribute.getType());
				dataString.append("[/TYPE]");
				dataString.append("[DELIMITER]");
				dataString.append(mirroredAttribute.getDelimiter());
				dataString.append("[/DELIMITER]");
				dataString.append("[QRY_STRING]");
				dataString.append(mirroredAttribute.getQueryString());
				dataString.append("[/QRY_STRING]");
			}
			dataString.append(createEndConfigEntry("MIRRORED_ATTRIBUTE"));
		}

		return dataString.toString();
	}

	/**
	 * Same record layout as the attribute export. LDAP_ATTRIBUTE and ALIAS are written only when
	 * non-empty.
	 */
	public String CfgDataLDAPMapping2String(String delimiter) {
		try {
			StringBuilder dataString = new StringBuilder("");
			Enumeration erecordnames = null;
			String key = null;
			ConfigEntry ce = null;
			erecordnames = cfgDataLdapMapping.keys();
			while (erecordnames.hasMoreElements()) {
				key = (String) erecordnames.nextElement();
				dataString.append("[CCM_LDAP_MAPPING]");
				dataString.append("[NAME]");
				dataString.append(key);
				dataString.append("[/NAME]");
				ce = GetLdapMappingEntry(key);
				String ldapAttr = ce.GetLDAPAttr();
				if (ldapAttr.length() > 0) {
					dataString.append("[LDAP_ATTRIBUTE]");
					dataString.append(ldapAttr);
					dataString.append("[/LDAP_ATTRIBUTE]");
				}
				String alias = ce.GetLDAPAlias();
				if (alias.length() > 0) {
					dataString.append("[ALIAS]");
					dataString.append(alias);
					dataString.append("[/ALIAS]");
				}
				dataString.append("[/CCM_LDAP_MAPPING]");
				if (erecordnames.hasMoreElements()) {
					dataString.append(delimiter);
				}
			}
			return dataString.toString();
		} catch (Exception ecldm2s) {
			log.info("ConfigFile: CfgDataLDAPMapping2String: Export Configuration Data Error: " + ecldm2s.getMessage());
			return "";
		}
	}

}
