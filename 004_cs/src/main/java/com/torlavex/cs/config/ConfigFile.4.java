package com.torlavex.cs.config;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/*
 * Holds and validates the ChangeSynergy type configuration data.
 */
public class ConfigFile
{
	static final Logger log = Logger.getLogger(ConfigFile.class); // Set up a category for logging messages	
	
	/**
	 * volatile makes a replaced table visible to all threads. It does not make a pass over the
	 * keys atomic.
	 */
	private volatile Hashtable cfgDataList; // Place to hold the configuration data
	

	
	/**
	 * Writes one tagged [CCM_LIST] block per list entry, separated by Cr. Any exception discards
	 * the partial text and returns "".
	 */
	public String CfgDataList2String(String Cr)
	{
		try {
			
		StringBuilder CfgString = new StringBuilder("");
		Object obj;
		String key;
		
		
		obj = null;
		// Hashtable key order is unspecified, so the order of blocks can differ between runs.
		for (Enumeration e = cfgDataList.keys() ; e.hasMoreElements() ;) 
		{
			key = (String)e.nextElement();
			CfgString.append("[CCM_LIST]");
			CfgString.append("[NAME]");
			CfgString.append(key);
			CfgString.append("[/NAME]");
			
			ConfigEntry currEntry = GetListEntry(key);
				
			String sect = getSectionType(currEntry.GetSection());
			// A section with no name is left out rather than written as an empty tag.
			if(sect.length() > 0){
				CfgString.append("[SECTION]");
				CfgString.append(sect);
				CfgString.append("[/SECTION]");
			}
		
			String vals = currEntry.GetValuesList(GetDelimiter());
			// An empty values string is left out the same way.
			if(vals.length() > 0){
				CfgString.append("[VALUES]");
				CfgString.append(vals);
				CfgString.append("[/VALUES]");
			}
			
			// Every exported list is always marked as appended.
			CfgString.append("[APPEND]");
			CfgString.append("true");
			CfgString.append("[/APPEND]");
			      
			CfgString.append("[/CCM_LIST]");
			// Cr goes only between blocks, never after the last one.
			if(e.hasMoreElements())CfgString.append(Cr);
		}  

		return CfgString.toString();
		
		}
		catch (Exception ex)
		{
			log.info("ConfigFile: CfgDataList2String: Export Configuration Data Error: " + ex.getMessage());
		}
		return "";
	}
	
	/**
	 * Every check runs even after an earlier one fails, so a single call logs every problem in the
	 * file. An exception caught here is only logged and does not clear ok. Each check already
	 * catches its own exceptions and returns false.
	 */
	public boolean CheckData()
	{
		boolean ok = true;
		
		String roles;
		
		// This call sits outside any try, so an exception here leaves CheckData before any check
		// runs.
		roles = GetSystemRolesInStringFormat();
    	
		try {
			    			
			if(!checkRoles(roles))ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckRoles(): Data Consistency Check Error: " + e.getMessage());
		}	
		
		try {
			
    		if(!checkMailSetup())ok = false;
    			
		}catch (Exception e) {
			log.info("CheckData(): CheckMailSetup(): Data Consistency Check Error: " + e.getMessage());
		}
		
		try {
			    			
			if(!checkProfileAttrs())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckProfileAttrs(): Data Consistency Check Error: " + e.getMessage());
		}	
				
		try {
			    			
			if(!checkCcmAttrs())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckCcmAttrs(): Data Consistency Check Error: " + e.getMessage());
		}		
				
		try {
			    			
			if(!checkObjectReports())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckObjectReports(): Data Consistency Check Error: " + e.getMessage());
		}		
				
		try {
			    			
			if(!checkTaskReports())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckTaskReports(): Data Consistency Check Error: " + e.getMessage());
		}		
				
		try {
			    			
			if(!checkProblemReports())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckProblemReports(): Data Consistency Check Error: " + e.getMessage());
		}		
				
		try {
			    			
			if(!checkReports())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckReports(): Data Consistency Check Error: " + e.getMessage());
		}		
	
		try {
			    			
			if(!CheckQueries())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckQueries(): Data Consistency Check Error: " + e.getMessage());
		}		
	
		try {
			    			
			if(!checkListBoxes())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckListBoxes(): Data Consistency Check Error: " + e.getMessage());
		}		
				
    	try {
			    			
			if(!checkValueListBoxes())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckValueListBoxes(): Data Consistency Check Error: " + e.getMessage());
		}		
		
    	try {
			    			
			if(!checkLists())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckLists(): Data Consistency Check Error: " + e.getMessage());
		}		
		
    	
    	try {
			    			
			if(!checkDataListBoxes())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckDataListBoxes(): Data Consistency Check Error: " + e.getMessage());
		}		
		
    	try {
			    			
			if(!checkTemplates())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckTemplates(): Data Consistency Check Error: " + e.getMessage());
		}		
								
		if(ok) log.info("Passed configuration file check");
		else log.info("Failed configuration file check");
		
		return ok;
	}
	
	
	/**
	 * A template must have an OnLoad action and a [FILE] entry. Every file must exist in the forms
	 * directory, every other file key must be a change role, and every attribute must be defined.
	 */
	private boolean checkTemplates()
	{
		try {
			
		boolean ok = true;
		Enumeration e = EnumTemplate();
		ConfigEntry templ;
		String key, val;
		Object obj = null;
		String str = null;
		String dir = null;
		
    	int nbrRoleCheck = 0;
    	int i = 0;
    	Vector changeRoleList = GetBeginRoles();
    	nbrRoleCheck = changeRoleList.size();

		
		while(e.hasMoreElements()){
			val = (String)e.nextElement();
			
			templ = GetTemplateEntry(val);
			
			str = templ.GetLoadAction();
			if((str == null )||(str.length() == 0)){
				log.info("Template: " + val + ": does not have a OnLoad action defined");
				ok = false;
			}	
			
			str = templ.GetFile(null);
			if((str != null )&&(str.length() > 0)){
				
				dir = PTUtility.getFormsDir();
				if(!doesFileExist(dir, str)){
					log.info("Template File: " + str + ": does not exist for Template: " + val);
					ok = false;
				}								
			}else{
				log.info("Template: " + val + ": Must have a entry for [FILE][/FILE]");
				ok = false;
			}	
			
			boolean found = false;
			for(Enumeration e2 = templ.FileKeys() ; e2.hasMoreElements() ;){
				
				key = (String)e2.nextElement();
				
				// The [FILE] key is the default file, not a role, so it is skipped in the role
				// check.
				if(key.compareTo("[FILE]") == 0)continue;
				
				found = false;
				for(i=0;i < nbrRoleCheck; i++){
					 
					// Role names must match exactly, including case.
					if(key.compareTo((String)changeRoleList.elementAt(i)) == 0){
						found = true;
						break;
					}							
				}
				
				if(!found){
					log.info("Role: " + key + ": is not a valid Torlavex Change Role for Template: " + val);
					ok = false;
				}							
			}
			
			// Every file named, the default one included, must exist in the forms directory.
			for(Enumeration e3 = templ.FileElements() ; e3.hasMoreElements() ;){
				
				str = (String)e3.nextElement();
				
				dir = PTUtility.getFormsDir();
				
				if(!doesFileExist(dir, str)){
					log.info("Template File: " + str + ": does not exist for Template: " + val);
					ok = false;
				}			
			}
			
			int nbrAttrs = templ.SizeAttrs();
			for(i=0;i<nbrAttrs;i++){
				Attribute attrib = templ.GetAttrbyIndex(i);
				String attrName = attrib.getName();
				
				ConfigEntry attr = GetAttributeEntry(attrName);
				
				if(attr == null){
					log.info("Attribute: " + attrName + ": is Undefined for Report Definition: " + val );
					ok = false;
				}
			}
		}
		
		return ok;
		
		
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckTemplates");
			return false;
		}
	}
	
	/**
	 * Every list named by a data list box must exist as a list entry.
	 */
	private boolean checkDataListBoxes()
	{
		try {
		boolean ok = true;
		Enumeration e = EnumDataListBox();
		ConfigEntry box;
		String val, top, listName;
		Object obj = null;
		
		while(e.hasMoreElements()){
			val = (String)e.nextElement();
			box = GetDataListBoxEntry(val);
		
			for(Enumeration e2 = box.ListKeys() ; e2.hasMoreElements() ;){
				top = (String)(String)e2.nextElement();
								
				listName = box.GetLists(top);
				
				obj = GetListEntry(listName);
			
				if(obj == null){
					log.info("List: " + listName + ": is not a valid List for DataListBox: " + val);
					ok = false;
				}			
		
			}
		}	
		return ok;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckDataListBoxes");
			return false;
		}	
		
	}
	
	
	private boolean checkLists()
	{
		try {
		boolean ok = true;
		Enumeration e = EnumList();
		ConfigEntry list;
		String key, val;
		Object obj = null;
		int section = 0;
		String sect = "";
		
    	final String VALID_SECTIONS = "CCM_QUERY|CCM_REPORT|CCM_LISTBOX|CCM_LIST|CCM_VALUELISTBOX";
    	
		while(e.hasMoreElements()){
			key = (String)e.nextElement();
			list = GetListEntry(key);
			
			section = list.GetSection();
			sect = getSectionType(section);
			
			// This is a substring test against the pipe-separated text, so any section name found
			// anywhere inside it passes.
			if(VALID_SECTIONS.indexOf(sect) < 0)
			{
				log.info("List: " + key + ": has a Invalid Section: " + sect);
				ok = false;
				continue;
			}
			
			int nbrVals = list.SizeValues();
			for(int i=0;i<nbrVals;i++){
				val = list.GetValuebyIndex(i);
				// The section code tells which kind of entry each value must name
				switch(section)
				{
					// The codes match the log messages: 15 values must be lists, 11 listboxes, 71
					// value listboxes, 16 queries and 13 reports. Values in any other section go
					// unchecked.
					case 15: 
						obj = GetListEntry(val);
						if(obj == null){
							log.info("List Value: " + val + ": is not a valid List for List: " + key);
							ok = false;
						}
						break;
					case 11: 
						obj = GetListBoxEntry(val);
						if(obj == null){
							log.info("List Value: " + val + ": is not a valid ListBox for List: " + key);
							ok = false;
						}
						break;
					case 71: 
						obj = GetValueListBoxEntry(val);
						if(obj == null){
							log.info("List Value: " + val + ": is not a valid ValueListBox for List: " + key);
							ok = false;
						}
						break;
					case 16: 
						obj = GetQueryEntry(val);
						if(obj == null){
							log.info("List Value: " + val + ": is not a valid Query for List: " + key);
							ok = false;
						}
						break;
					case 13: 
						obj = GetRelReportEntry(val);
						if(obj == null){
							log.info("List Value: " + val + ": is not a valid Report for List: " + key);
							ok = false;
						}
						break;					
				}				
			}
			
		}
		return ok;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckLists");
			return false;
		}
	}
	
	/**
	 * A list box's load file is optional. When one is given, it must exist in the etc directory.
	 */
	private boolean checkListBoxes()
	{
		try {
		boolean ok = true;
		Enumeration e = EnumListBox();
		ConfigEntry box;
		String key, val;
		Object obj = null;
		
		while(e.hasMoreElements()){
			key = (String)e.nextElement();
			box = GetListBoxEntry(key);
			
			val = box.GetLoadFile();
			if((val != null )&&(val.length() > 0)){
				
				String dir = PTUtility.getEtcDir();
				if(!doesFileExist(dir, val)){
					
					log.info("Load ListBox File: " + val + ": does not exist for ListBox: " + key);
					ok = false;
				}			
			}
			
		}
		
		return ok;
		
		
	}
	catch (Exception ex)
	{
		log.info("Failed Configuration File Check: CheckListBoxes");
		return false;
	}
	}
	
	
	/**
	 * Labels and values are paired, so their counts must be equal.
	 */
	private boolean checkValueListBoxes()
	{
		try {
		boolean x, ok = true;
		Enumeration e = EnumValueListBox();
		ConfigEntry box;
		String key;
		Object obj = null;
		
		while(e.hasMoreElements()){
			key = (String)e.nextElement();
			box = GetValueListBoxEntry(key);
			
			x = (box.SizeLabels() != box.SizeValues());
			if(x){
					
					log.info("Value List Box: " + key + ": does not contain the correct number of Labels versus Values");
					ok = false;			
			}
			
		}
		return ok;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckValueListBoxes");
			return false;
		}
	}

	/**
	 * A query's template is optional. Whenever one is set, it must name a defined template, with
	 * or without a query string.
	 */
	private boolean CheckQueries()
	{
		try {
		boolean ok = true;
		Enumeration e = EnumQuery();
		ConfigEntry qry;
		String key, val;
		Object obj = null;
		
		while(e.hasMoreElements()){
			key = (String)e.nextElement();
			qry = GetQueryEntry(key);
			
			val = qry.GetQryString();
			if((val != null)&&(val.length() != 0)){
				
				val = qry.GetQryTemplate();
				if((val != null )&&(val.length() > 0)){
				
					obj = GetTemplateEntry(val);
					if(obj == null){
						log.info("Template: " + val + ": is not a valid Query Template for Query: " + key);
						ok = false;
					}							
				}
				continue;
			}
			
			val = qry.GetQryTemplate();
			if((val != null )&&(val.length() > 0)){
			
				obj = GetTemplateEntry(val);
				if(obj == null){
					log.info("Template: " + val + ": is not a valid Query Template for Query: " + key);
					ok = false;
				}				
			}
					
		}		
		return ok;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckQueries");
			return false;
		}
	}
	
	
	/**
	 * A report's template and query are optional, but each must resolve when given. Every relation
	 * must name a defined problem (17), task (18) or object (19) definition.
	 */
	private boolean checkReports()
	{
	
		try {
		int relType = 0;
		boolean ok = true;
		Enumeration e = EnumRelReport();
		ConfigEntry rel;
		String val, key, mainTemplate;
		Object obj = null;
		
		while(e.hasMoreElements()){
			key = (String)e.nextElement();
			rel = GetRelReportEntry(key);
						
			val = rel.GetRptTemplate();
			if((val != null )&&(val.length() > 0)){
			
				obj = GetTemplateEntry(val);
				if(obj == null){
					log.info("Report Template: " + val + ": is Invalid for Report: " + key);
					ok = false;
				}								
			}
					
			val = rel.GetQuery();
			if((val != null )&&(val.length() > 0)){
			
				obj = GetQueryEntry(val);
				if(obj == null){
					log.info("Report Query: " + val + ": is Invalid for Report: " + key);
					ok = false;
				}				
			}
					
			// The scan stops at the first index whose relation type is not positive, so relations
			// after a gap are never checked.
			for(int i=0;rel.GetRelationType(i) > 0;i++){
				
				val = rel.GetRelationDef(i);
				relType = rel.GetRelationType(i);
				
				switch(relType)
				{
					case 17: // problem
				
						obj = GetProblemEntry(val);
						if(obj == null){
							log.info("Problem Report Definition: " + val + ": is Invalid for Report: " + key);
							ok = false;
						}else{
							// Only the first relation needs a main template, and names starting
							// with "data_report" are exempt.
							if(i == 0 && !val.startsWith("data_report")){
								mainTemplate = GetProblemEntry(val).GetMainTemplate();
								if(mainTemplate == null || mainTemplate.length() == 0){
									log.info("Problem Report Definition: " + val + ": must have a Main Template: Used in Report: " + key);
									ok = false;
								}
							}
						}
						break;						
												
					case 18: // task
				
						obj = GetTaskEntry(val);
						if(obj == null){
							log.info("Task Report Definition: " + val + ": is Invalid for Report: " + key);
							ok = false;
						}
						else{
							if(i == 0 && !val.startsWith("data_report")){
								mainTemplate = GetTaskEntry(val).GetMainTemplate();
								if(mainTemplate == null || mainTemplate.length() == 0){
									log.info("Task Report Definition: " + val + ": must have a Main Template: Used in Report: " + key);
									ok = false;
								}
							}
						}
						
						break;
						
					case 19: // object
						obj = GetObjectEntry(val);
						if(obj == null){
							log.info("Object Report Definition: " + val + ": is Invalid for Report: " + key);
							ok = false;
						}
						else{
							if(i == 0 && !val.startsWith("data_report")){
								mainTemplate = GetObjectEntry(val).GetMainTemplate();
								if(mainTemplate == null || mainTemplate.length() == 0){
									log.info("Object Report Definition: " + val + ": must have a Main Template: Used in Report: " + key);
									ok = false;
								}
							}
						}
						break;							
						
				}
				
			}
			
		}	
			
		return ok;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckReports");
			return false;
		}		
	}	
	
	/**
	 * Unlike checkReports, this also accepts a system query from the server at ccmAddr, and it
	 * checks each relation with checkReportDef instead of the main-template rule. Any failure,
	 * including an exception, returns false.
	 */
	public boolean verifyReport(String key, String ccmAddr, PTError err)
	{
		try {
		int relType = 0;
		boolean ok = true;
		String val;
		Object obj = null;
		
		obj = null;
		ConfigEntry rel = GetRelReportEntry(key);
						
		val = rel.GetQuery();
		if((val != null )&&(val.length() > 0)){
			
			obj = GetQueryEntry(val);
			
			if(obj == null)
			{
				// Not in the configuration file, so look for a system query
				obj = PTUtility.getSystemData().GetQueryItem(val, ccmAddr, err);
			}
			
			if(obj == null)
			{
				log.info("Report Query: " + val + ": is Invalid for Report: " + key);
				ok = false;
			}				
		}
				
		// The scan stops at the first index whose relation type is not positive.
		for(int i=0;rel.GetRelationType(i) > 0;i++)
		{
			val = rel.GetRelationDef(i);
			relType = rel.GetRelationType(i);
			
			switch(relType)
			{
				case 17: // problem
			
					obj = GetProblemEntry(val);
					if(obj == null){
						log.info("Problem Report Definition: " + val + ": is Invalid for Report: " + key);
						ok = false;
					}
					else
					{
						if(!checkReportDef(17, val))
						{
							log.info("Problem Report Definition: " + val + ": is Invalid for Report: " + key);
							ok = false;
						}
					}
					break;						
											
				case 18: // task
			
					obj = GetTaskEntry(val);
					if(obj == null){
						log.info("Task Report Definition: " + val + ": is Invalid for Report: " + key);
						ok = false;
					}
					else
					{
						if(!checkReportDef(18, val))
						{
							log.info("Task Report Definition: " + val + ": is Invalid for Report: " + key);
							ok = false;
						}
					}
					break;
					
				case 19: // object
					obj = GetObjectEntry(val);
					if(obj == null){
						log.info("Object Report Definition: " + val + ": is Invalid for Report: " + key);
						ok = false;
					}
					else
					{
						if(!checkReportDef(19, val))
						{
							log.info("Object Report Definition: " + val + ": is Invalid for Report: " + key);
							ok = false;
						}
					}
					break;							

				default:
					// Ignore any other types
					break;
			}				
		}	
			
		return ok;
		}
		catch (Exception ex)
		{
			log.info("Failed Report Check: VerifyReport");
			return false;
		}		
	}
	
	/**
	 * Object report definitions use type 19.
	 */
	private boolean checkObjectReports()
	{
		try 
		{
			boolean ok = checkReportDefs(19);
			if(!ok)log.info("Failed Configuration File Check: CheckObjectReports");
			return ok;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckObjectReports");
			return false;
		}
	}
		
	
	/**
	 * Task report definitions use type 18.
	 */
	private boolean checkTaskReports()
	{
		try 
		{
			boolean ok = checkReportDefs(18);
			if(!ok)log.info("Failed Configuration File Check: CheckTaskReports");
			return ok;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckTaskReports");
			return false;
		}
	}
	
	
	/**
	 * Problem report definitions use type 17.
	 */
	private boolean checkProblemReports()
	{
		try 
		{
			boolean ok = checkReportDefs(17);
			if(!ok)log.info("Failed Configuration File Check: CheckProblemReports");
			return ok;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckProblemReports");
			return false;
		}
	}

	
}
