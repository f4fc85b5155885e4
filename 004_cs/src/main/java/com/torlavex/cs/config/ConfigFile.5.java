package com.torlavex.cs.config;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Holds report definitions keyed by report name in three tables: problem (17), task (18) and
 * object (19). Also checks the loaded configuration for consistency.
 */
public class ConfigFile 
{
	private volatile Hashtable cfgDataProblem;
	private volatile Hashtable cfgDataTask, cfgDataObject;

	static final Logger log = Logger.getLogger(ConfigFile.class);

	/**
	 * Validates every report definition of one kind: templates exist, attributes are defined, and
	 * sort and group settings are consistent. It keeps checking after a failure so all errors are
	 * logged.
	 */
	private boolean checkReportDefs(int choice)
	{
		String reportName = null;
		boolean rc = true;
		try
		{
			Enumeration myEnum = null;
			ConfigEntry myData = null;

			// 17 = problem, 18 = task, 19 = object report definitions
			switch(choice)
			{
				case 17 :
					myEnum = EnumProblem();
					break;
				case 18 :
					myEnum = EnumTask();
					break;
				case 19 :
					myEnum = EnumObject();
					break;
			}

			// If choice is not 17, 18 or 19, myEnum stays null, so this line throws and the method
			// returns false.
			while (myEnum.hasMoreElements()) 
			{
				reportName = (String)myEnum.nextElement();
				switch(choice)
				{
					case 17 :
						myData = GetProblemEntry(reportName);
						break;
					case 18 :
						myData = GetTaskEntry(reportName);
						break;
					case 19 :
						myData = GetObjectEntry(reportName);
						break;
				}

				// A missing entry leaves myData null, and the resulting exception aborts the
				// remaining definitions and returns false. Otherwise rc only accumulates, so every
				// problem is logged before returning.
				String file = myData.GetMainTemplate();
				// Null or empty template names are not checked; only named templates must exist in
				// the reports directory.
				if (file != null && file.length() > 0)
					if (! doesFileExist(PTUtility.getReportsDir(), file))
					{
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
						rc = false;
					}
	
				file = myData.GetHdrTemplate();
				if (file != null && file.length() > 0)
					if (! doesFileExist(PTUtility.getReportsDir(), file))
					{
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
						rc = false;
					}
				file = myData.GetAttrTemplate();
				if (file != null && file.length() > 0)
					if (! doesFileExist(PTUtility.getReportsDir(), file))
					{
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
						rc = false;
					}
				file = myData.GetLabelTemplate();
				if (file != null && file.length() > 0)
					if (! doesFileExist(PTUtility.getReportsDir(), file))
					{
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
						rc = false;
					}
				file = myData.GetAutoAttrTemplate();
				if (file != null && file.length() > 0)
					if (! doesFileExist(PTUtility.getReportsDir(), file))
					{
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
						rc = false;
					}
				file = myData.GetAutoLabelTemplate();
				if (file != null && file.length() > 0)
					if (! doesFileExist(PTUtility.getReportsDir(), file))
					{
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
						rc = false;
					}
				file = myData.GetSpanAttrTemplate();
				if (file != null && file.length() > 0)
					if (! doesFileExist(PTUtility.getReportsDir(), file))
					{
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
						rc = false;
					}
				file = myData.GetFtrTemplate();
				if (file != null && file.length() > 0)
					if (! doesFileExist(PTUtility.getReportsDir(), file))
					{
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
						rc = false;
					}
	
				file = myData.GetGroupTemplate();
				if (file != null && file.length() > 0)
					if (! doesFileExist(PTUtility.getReportsDir(), file))
					{
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
						rc = false;
					}
	
				file = myData.GetImgTemplate();
				if (file != null && file.length() > 0)
					if (! doesFileExist(PTUtility.getReportsDir(), file))
					{
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
						rc = false;
					}
	
	
				int numAttrs = myData.SizeAttrs();
				for (int i=0; i< numAttrs; i++)
				{
					ConfigEntry reportAttrDefs = GetAttributeEntry(myData.GetAttrbyIndex(i).getName());

					if (reportAttrDefs == null)
					{
						log.info("Attribute: " + myData.GetAttrbyIndex(i).getName() + ": is Undefined for Report Definition: " + reportName);
						rc = false;
					}
				}

				// Sort and group fields are checked against the report's own attribute list
				// through GetAttrbyString, which returns below zero when the field is absent. The
				// attribute list itself is checked against the global attribute definitions.
				int numSortFields = myData.SizeSortOrder();
				for (int i=0; i< numSortFields; i++)
				{
					if (myData.GetAttrbyString(myData.GetSortOrderbyIndex(i)) < 0)
					{
						log.info("Sorting Attribute: " + myData.GetSortOrderbyIndex(i) + ": is Undefined " + "for Report Definition: " + reportName);
						rc = false;
					}
					// The type is wrapped in pipes before the search so only whole names match.
					// For example, "intb" becomes "|intb|" and is found, while "in" becomes "|in|"
					// and is not.
					if ("|float|int|intb|intf|intbm|intfm|string|listbox|date|years|quarters|months|weeks|days|hours|minutes|seconds|".indexOf("|"+myData.GetSortTypebyIndex(i)+"|") < 0)
					{
						log.info(
							"Invalid Sorting Data Type: " + myData.GetSortTypebyIndex(i) + ": " + 
							"Valid Types: " + "|float|int|intb|intf|intbm|intfm|string|listbox|date|years|quarters|months|weeks|days|hours|minutes|seconds|" + " : " + 
							"for Report Definition: " + reportName);
						rc = false;
					}
					// This is a plain substring test with no pipe delimiters, so "A" and "D" pass
					// and so does any other substring of "A|D".
					if ("A|D".indexOf(myData.GetSortDirbyIndex(i)) < 0)
					{
						log.info("Invalid Sort Direction Value: " + myData.GetSortDirbyIndex(i) + ": " + "Valid Values: " + "A|D" + " : " + "for Report Definition: " + reportName);
						rc = false;
					}
				}
				String groupByField = myData.GetGroupBy();
				if (groupByField != null && groupByField.length() > 0)
				{
					if (myData.GetAttrbyString(groupByField) < 0)
					{
						log.info("Grouping Attribute: " + groupByField + ": is Undefined for Report Definition: " + reportName);
						rc = false;
					}
					if (myData.SizeSortOrder() > 0)
					{
						// When a report both groups and sorts, the group-by attribute must be the
						// first sort key. The match is exact and case-sensitive. With no sort
						// order, this rule is not checked.
						if (myData.GetSortOrderbyIndex(0).compareTo(groupByField) != 0)
						{
							log.info("Grouping Attribute: " + groupByField + ": is in Error for Report Definition: " + reportName);
							rc = false;
						}
					}
				}
			}
		}
		catch (Exception e)
		{ 	
			log.info("Failed Configuration File Check: CheckReportDefs");
			return false;
		}
		return rc;
	}

	/**
	 * Runs the same checks as checkReportDefs for one named report, but logs details only in debug
	 * mode. An unknown name leaves myData null and yields false.
	 */
	private boolean checkReportDef(int choice, String reportName)
	{
		boolean rc = true;
		try
		{
			ConfigEntry myData = null;

			switch(choice)
			{
				case 17 :
					myData = GetProblemEntry(reportName);
					break;
				case 18 :
					myData = GetTaskEntry(reportName);
					break;
				case 19 :
					myData = GetObjectEntry(reportName);
					break;
			}

			String file = myData.GetMainTemplate();
			if (file != null && file.length() > 0)
				if (! doesFileExist(PTUtility.getReportsDir(), file))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
					rc = false;
				}
	
			file = myData.GetHdrTemplate();
			if (file != null && file.length() > 0)
				if (! doesFileExist(PTUtility.getReportsDir(), file))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
					rc = false;
				}
			file = myData.GetAttrTemplate();
			if (file != null && file.length() > 0)
				if (! doesFileExist(PTUtility.getReportsDir(), file))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
					rc = false;
				}
			file = myData.GetLabelTemplate();
			if (file != null && file.length() > 0)
				if (! doesFileExist(PTUtility.getReportsDir(), file))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
					rc = false;
				}
			file = myData.GetAutoAttrTemplate();
			if (file != null && file.length() > 0)
				if (! doesFileExist(PTUtility.getReportsDir(), file))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
					rc = false;
				}
			file = myData.GetAutoLabelTemplate();
			if (file != null && file.length() > 0)
				if (! doesFileExist(PTUtility.getReportsDir(), file))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
					rc = false;
				}
			file = myData.GetSpanAttrTemplate();
			if (file != null && file.length() > 0)
				if (! doesFileExist(PTUtility.getReportsDir(), file))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
					rc = false;
				}
			file = myData.GetFtrTemplate();
			if (file != null && file.length() > 0)
				if (! doesFileExist(PTUtility.getReportsDir(), file))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
					rc = false;
				}
	
			file = myData.GetGroupTemplate();
			if (file != null && file.length() > 0)
				if (! doesFileExist(PTUtility.getReportsDir(), file))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
					rc = false;
				}
	
			file = myData.GetImgTemplate();
			if (file != null && file.length() > 0)
				if (! doesFileExist(PTUtility.getReportsDir(), file))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
					rc = false;
				}
	
			int numAttrs = myData.SizeAttrs();
			for (int i=0; i< numAttrs; i++)
			{
				ConfigEntry reportAttrDefs = GetAttributeEntry(myData.GetAttrbyIndex(i).getName());

				if (reportAttrDefs == null)
				{
					if (PTUtility.getDebug())
						log.info("Attribute: " + myData.GetAttrbyIndex(i).getName() + ": is Undefined for Report Definition: " + reportName);
					rc = false;
				}
			}

			int numSortFields = myData.SizeSortOrder();
			for (int i=0; i< numSortFields; i++)
			{
				if (myData.GetAttrbyString(myData.GetSortOrderbyIndex(i)) < 0)
				{
					if (PTUtility.getDebug())
						log.info("Sorting Attribute: " + myData.GetSortOrderbyIndex(i) + ": is Undefined " + "for Report Definition: " + reportName);
					rc = false;
				}
				if ("|float|int|intb|intf|intbm|intfm|string|listbox|date|years|quarters|months|weeks|days|hours|minutes|seconds|".indexOf("|"+myData.GetSortTypebyIndex(i)+"|") < 0)
				{
					if (PTUtility.getDebug())
						log.info(
							"Invalid Sorting Data Type: " + myData.GetSortTypebyIndex(i) + ": " +
							"Valid Types: " + "|float|int|intb|intf|intbm|intfm|string|listbox|date|years|quarters|months|weeks|days|hours|minutes|seconds|" + " : " + 
							"for Report Definition: " + reportName);
					rc = false;
				}
				if ("A|D".indexOf(myData.GetSortDirbyIndex(i)) < 0)
				{
					if (PTUtility.getDebug())
						log.info("Invalid Sort Direction Value: " + myData.GetSortDirbyIndex(i) + ": " + "Valid Values: " + "A|D" + " : " + "for Report Definition: " + reportName);
					rc = false;
				}
			}
			String groupByField = myData.GetGroupBy();
			if (groupByField != null && groupByField.length() > 0)
			{
				if (myData.GetAttrbyString(groupByField) < 0)
				{
					if (PTUtility.getDebug())
						log.info("Grouping Attribute: " + groupByField + ": is Undefined for Report Definition: " + reportName);
					rc = false;
				}
				if (myData.SizeSortOrder() > 0)
				{
					if (myData.GetSortOrderbyIndex(0).compareTo(groupByField) != 0)
					{
						if (PTUtility.getDebug())
							log.info("Grouping Attribute: " + groupByField + ": is in Error for Report Definition: " + reportName);
						rc = false;
					}
				}
			}
		}
		catch (Exception e)
		{ 	
			log.info("Failed Report Check: CheckReportDef");
			return false;
		}
		return rc;
	}

	/**
	 * Checks that every defined attribute has a data type that checkDataType accepts.
	 */
	private boolean checkCcmAttrs()
	{
		boolean rc = true;
		try
		{
			String attribute = null;
			Enumeration myEnum = EnumAttribute();
			while (myEnum.hasMoreElements()) 
			{
				attribute = (String)myEnum.nextElement();

				// Any failure in the lookup or the type conversion ends the whole check with
				// false.
				String dataType = PTUtility.getControlType(GetAttributeEntry(attribute).GetDataType());
				if (! checkDataType(attribute, dataType))
					rc = false;
			}
		}
		catch (Exception e)
		{ 	
			log.info("Failed Configuration File Check: CheckCcmAttrs");
			return false;
		}
		return rc;
	}

	/**
	 * Checks each user profile entry: its data type must be valid, and its base attribute and any
	 * listbox it names must be defined.
	 */
	private boolean checkProfileAttrs()
	{
		boolean rc = true;
		try
		{
			String profileAttribute = null;
			Enumeration myEnum = EnumUserProfile();
			while(myEnum.hasMoreElements())
			{
				profileAttribute = (String)myEnum.nextElement();
				ConfigEntry eData = GetUserProfileEntry(profileAttribute);
				String dataType = PTUtility.getControlType(eData.GetDataType());
				String baseAttribute = eData.GetBaseName();

				if (! checkDataType(profileAttribute, dataType))
					rc = false;

				// An empty base name skips the attribute lookup. A null base name throws, and the
				// method returns false.
				if (baseAttribute.length() > 0)
				{
					if (GetAttributeEntry( baseAttribute) == null )
					{
						log.info("CCM_USER_PROFILE entry: [" + profileAttribute + "]: The attribute: [" + baseAttribute + "] is not defined.");
						rc = false;
					}
				}
				// Listbox types must name an existing listbox or value listbox through the base
				// attribute.
				if (dataType == "CCM_LISTBOX" || dataType == "CCM_VALUELISTBOX")
				{
					if (dataType == "CCM_LISTBOX")
					{
						if (GetListBoxEntry(baseAttribute) == null)
						{
							log.info("Listbox Value: " + baseAttribute + ": is not a valid ListBox for : " + profileAttribute);
							rc = false;
						}
					}
					else
					{
						if (GetValueListBoxEntry(baseAttribute) == null)
						{
							log.info("ValueListBox Value: " + baseAttribute + ": is not a valid ValueListBox for : " + profileAttribute);
							rc = false;
						}
					}
				}
			}
		}
		catch (Exception e)
		{ 	
			log.info("Failed Configuration File Check: CheckProfileAttrs"); 
			return false;
		}
		return rc;
	}

	private boolean checkDataType(String attribute, String dataType)
	{
		boolean rc = true;
		try
		{
			// Unlike the sort type check, the data type is not wrapped in pipes, so any substring
			// of the list is accepted. A null dataType makes indexOf throw, and the catch then
			// returns false.
			if (
				"|CCM_CFG|CCM_USER|CCM_VALUELISTBOX|CCM_TOGGLE|CCM_LISTBOX|CCM_TEXT|CCM_STRING|CCM_DATE|CCM_READONLY|CCM_NUMBER|CCM_RELATION|CCM_HIDDEN|CCM_E_SIGNATURE|CCM_SUBSCRIPTION|CCM_LOG|CCM_ANNOTATED_TEXT|".indexOf(dataType) == -1)
			{
				log.info("Invalid Data Type: " + "Attribute: " + attribute + " DataType: " + dataType);
				rc = false;
			}
		}
		catch (Exception e)
		{ 	
			log.info("Failed Configuration File Check: CheckDataType" + ": " + "Attribute: " + attribute + " DataType: " + dataType);
			return false;
		}
		return rc;
	}

	private boolean doesFileExist(String dir, String file)
	{
		try
		{
			// The directory and the file name are joined without a separator, so the directory
			// string must already end with one. For example, "reports/" + "hdr.html" gives
			// "reports/hdr.html", but "reports" + "hdr.html" gives "reportshdr.html".
			boolean doesExist = new File(dir + file).exists();

			File f = null;

			if (! doesExist)		
			{
				if (PTUtility.getDebug())			
					log.info("File Does Not Exist: " + dir + file);
			}

			return doesExist;
		}
		catch (Exception e)
		{
			log.info("Failed Configuration File Check: DoesFileExist: " + dir + file);
			return false;
		}
	}

	/**
	 * Returns at the first missing setting, so only one problem is logged per call. Sending mail
	 * requires protocol, address and server; otherwise a mail file is required.
	 */
	private boolean checkMailSetup()
	{
		boolean rc = true;
		try
		{
			if (SendMail())
			{
				if (GetMailProtocol() == null || GetMailProtocol().length() == 0)
				{
					log.info("Failed Configuration File Check: GetMailProtocol is Invalid");
					return false;
				}
				if (GetMailAddr() == null || GetMailAddr().length() == 0)
				{
					log.info("Failed Configuration File Check: GetMailAddr is Invalid");
					return false;
				}
				if (GetMailServer() == null || GetMailServer().length() == 0)
				{
					log.info("Failed Configuration File Check: GetMailServer is Invalid");
					return false;
				}
			}
			else
			{
				if (GetMailFile() == null || GetMailFile().length() == 0)
				{
					log.info("Failed Configuration File Check: GetMailFile is Invalid");
					return false;
				}
			}
		}
		catch (Exception e)
		{ 	
			log.info("Failed Configuration File Check: CheckMailSetup");
			return false;
		}
		return rc;
	}

	/**
	 * Each begin role must appear, by exact case-sensitive match, in the comma-separated
	 * denyAccess list. With no begin roles, the result is true.
	 */
	private boolean checkRoles(String denyAccess)
	{
		boolean rc = true;
		try
		{
			Vector access = parseRoles(denyAccess, true, "," );
			Vector begin = GetBeginRoles();
	
			for (int i=0; i<begin.size(); i++)
			{
				String beginTag = (String)begin.elementAt(i);
				boolean isValid = false;
	
				for (int j=0; j<access.size(); j++)
				{
					String endTag = (String)access.elementAt(j);
					if (beginTag.compareTo(endTag) == 0)
					{
						isValid = true;
						break;
					}
	
				}
	
				if (! isValid)
				{
					log.info("CheckRoles: This role is invalid: " + beginTag);
					rc = false;
				}
			}
		}
		catch (Exception e)
		{ 	
			log.info("Failed Configuration File Check: CheckRoles");
			return false;
		}
		return rc;
	}

	/**
	 * Parse configuration entries
	 */
	public void ParseConfiguration(String Report)
	{
		/*
		*  Ignore Comments
		*/
		if ( Report.charAt(0) == PTUtility.Comment_ID.charValue() )
			return;
        
		// Lines from the base configuration are tagged "pt.cfg"; addSubreport logs new reports
		// only for other file names. An empty Report makes charAt(0) above throw, so callers must
		// pass non-empty lines.
		AddConfiguration(Report, "pt.cfg");
	}

	public void MergeConfiguration(String Report, String fileName)
	{
		/*
		*  Ignore Comments
		*/
		if ( Report.charAt(0) == PTUtility.Comment_ID.charValue() )
			return;
        
		// The real file name is passed so that reports added by merged files are logged as new
		// rather than treated as base entries.
		AddConfiguration(Report, fileName);
	}

	private static final Pattern CONFIG_TAG_REX = Pattern.compile("\\[([^]]+)\\]");
	/**
	 * Returns true only if every bracketed tag is a known template tag or exactly matches a begin
	 * or end role.
	 */
	private boolean validateTemplateEntry(String Report)
	{
		try
		{
			// every [TAG] in the entry must be a template tag or a known role tag
			boolean contained = false;
			int fromIndex = 0;
			int beginIdx = 0;
			int endIdx = 0;
			String strTag = "";

			// An empty entry is rejected; any exception during the scan also yields false.
			if( Report.length() == 0 )
				return false;

			Vector <String> beginRoles = GetBeginRoles();
			Vector <String> endRoles = GetEndRoles();

		    // Each pass takes the next "[" and the first "]" after it. A "[" with no later "]"
		    // ends the scan, and that text is not checked.
		    while( (beginIdx = Report.indexOf("[", fromIndex)) >= 0 && (endIdx = Report.indexOf("]", beginIdx)) >= 0)
			{
				// Including the closing bracket makes the tag comparable to entries like "[NAME]",
				// and it also moves fromIndex past this tag.
				endIdx++;		// include the closing ']'
		        strTag = Report.substring(beginIdx, endIdx);

				// Verify Local Statements
				if ("[CCM_TEMPLATE][NAME][/NAME][ONLOAD_ACTION][/ONLOAD_ACTION][FILE][/FILE][ATTRS][/ATTRS][/CCM_TEMPLATE]".indexOf(strTag) < 0)
				{
					contained = false;

					// Verify Beginning Roles
					int sizeRoles = beginRoles.size();
					int i = 0;
					for (i=0; i<sizeRoles; i++)
					{
						String roleString = beginRoles.elementAt(i);

						if (strTag.compareTo(roleString) == 0)
						{
							contained = true;
							break;
						}
					}

					// Verify Ending Roles
					sizeRoles = endRoles.size();
					for (i=0; i<sizeRoles; i++)
					{
						String roleString = endRoles.elementAt(i);

						if (strTag.compareTo(roleString) == 0)
						{
							contained = true;
							break;
						}
					}

					// The first tag that is neither a template tag nor a begin or end role rejects
					// the whole entry.
					if (contained == false)
						return false;
				}
				fromIndex = endIdx;
			}
		}
		catch (Exception ex)
		{
			return false;
		}

		return true;
	}

	/**
	 * Pulls each tagged field out of the entry and stores it as a report of the given kind. Choice
	 * codes are the same as in checkReportDefs.
	 */
	private void addSubreport(int choice, String Report, String fileName)
	{
		//beginning tags
		String substring1 = StringUtils.extract(Report,"[NAME]", "[/NAME]");
		String substring2 = StringUtils.extract(Report,"[MAIN_TEMPLATE]", "[/MAIN_TEMPLATE]");
		String substring3 = StringUtils.extract(Report,"[HDR_TEMPLATE]", "[/HDR_TEMPLATE]");
		String substring4 = StringUtils.extract(Report,"[ATTR_TEMPLATE]", "[/ATTR_TEMPLATE]");
		String substring400 = StringUtils.extract(Report,"[LABEL_TEMPLATE]", "[/LABEL_TEMPLATE]");
		String substring500 = StringUtils.extract(Report,"[IMG_TEMPLATE]", "[/IMG_TEMPLATE]");
		String substring600 = StringUtils.extract(Report,"[GROUP_TEMPLATE]", "[/GROUP_TEMPLATE]");
		String substring700 = StringUtils.extract(Report,"[AUTO_LABEL_TEMPLATE]", "[/AUTO_LABEL_TEMPLATE]");
		String substring5 = StringUtils.extract(Report,"[AUTO_ATTR_TEMPLATE]", "[/AUTO_ATTR_TEMPLATE]");
		String substring6 = StringUtils.extract(Report,"[SPAN_ATTR_TEMPLATE]", "[/SPAN_ATTR_TEMPLATE]");
		String substring7 = StringUtils.extract(Report,"[FTR_TEMPLATE]", "[/FTR_TEMPLATE]");
		String substring8 = StringUtils.extract(Report,"[ATTRS]", "[/ATTRS]");
		String substring9 = StringUtils.extract(Report,"[GROUP_BY]", "[/GROUP_BY]");
		String substring10 = StringUtils.extract(Report,"[SORT_ORDER]", "[/SORT_ORDER]");
		String substring11 = StringUtils.extract(Report,"[CUSTOM_WSLET]", "[/CUSTOM_WSLET]");
		String substring12 = StringUtils.extract(Report,"[XML_CONTENT]", "[/XML_CONTENT]");
		// The XML content is unescaped once here, before it is stored with the other fields.
		substring12 = PTUtility.unescape16(substring12);

		switch(choice)
		{
			case 17 : 
				if(PTUtility.getDebug())
				{
					// The lookup runs before NewSubreport, so it reflects the table as it was
					// before this entry. A name already present is logged as a replacement.
					if (cfgDataProblem.get(substring1) != null)
					{
						// Existing Report
						log.info("CR REPORT REPLACEMENT: " + substring1);
					}
					else
						if (fileName.equals("pt.cfg") == false)
							log.info("NEW CR REPORT: " + substring1);
				}

				// The arguments follow NewSubreport's parameter order, not the extraction order
				// above: image and group templates come before the auto-attribute template, and
				// label and auto-label come after the footer. Reordering the extractions does not
				// change this list, but any change to the parameter list must be matched here in
				// all three cases.
				NewSubreport(choice, substring1, substring2, substring3, substring4, substring500, substring600, substring5, substring6, substring7, substring400, substring700, substring8, substring9, substring10, substring11, substring12);
				break;
			case 18 : 
				if(PTUtility.getDebug())
				{
					if (cfgDataTask.get(substring1) != null)
					{
						// Existing Report
						log.info("TASK REPORT REPLACEMENT: " + substring1);
					}
					else
						if (fileName.equals("pt.cfg") == false)
							log.info("NEW TASK REPORT: " + substring1);
				}

				NewSubreport(choice, substring1, substring2, substring3, substring4, substring500, substring600, substring5, substring6, substring7, substring400, substring700, substring8, substring9, substring10, substring11, substring12);
				break;
			case 19 : 
				if(PTUtility.getDebug())
				{
					if (cfgDataObject.get(substring1) != null)
					{
						// Existing Report
						log.info("OBJECT REPORT REPLACEMENT: " + substring1);
					}
					else
						if (fileName.equals("pt.cfg") == false)
							log.info("NEW OBJECT REPORT: " + substring1);
				}

				NewSubreport(choice, substring1, substring2, substring3, substring4, substring500, substring600, substring5, substring6, substring7, substring400, substring700, substring8, substring9, substring10, substring11, substring12);
				break;
			default:
				log.info("ConfigFile: addSubreport: Invalid Type");
		}
	}
}
