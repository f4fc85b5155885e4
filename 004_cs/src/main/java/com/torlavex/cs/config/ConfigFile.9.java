package com.torlavex.cs.config;

import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.session.HostSettings;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.DateUtils;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/*
 * Configuration File Information Class
 */
public class ConfigFile
{
	static final Logger log =  Logger.getLogger(ConfigFile.class);
	
	/**
	 * Keys are the bracketed configuration tags. Values are raw strings, a Long for the user
	 * session timeout, or nested tables for databases, hosts, roles, MIME types and report
	 * encodings. volatile covers only the reference, not the table contents.
	 */
	private volatile Hashtable cfgSystem; // Lists System wide configuration values
	private volatile Hashtable roleTable; // Lists Permitted Roles
	
	/* user session timeout is given in minutes and stored in milliseconds; invalid or non-positive values become 0 */
	private void SystemUserSessionTimeout(String timeout)
	{
		long lTmp;
		try
		{
			lTmp = Long.parseLong(timeout);
		}
		catch (NumberFormatException e)
		{
			log.info("Invalid value for [USER_SESSION_TIMEOUT]: " + timeout + ". Integer value expected.");
			lTmp = 0;
		}

		// Example: "20" becomes 20 * 60 * 1000 = 1200000 ms. Unlike the other timers this value is
		// stored as a Long, so callers must not cast it to String.
		if (lTmp <= 0)
			lTmp = 0;
		else
			lTmp = lTmp * 60 * 1000;

		cfgSystem.put("[USER_SESSION_TIMEOUT]", new Long(lTmp));
	}

	private void SystemSearchIndexTimer(String val)
	{
		cfgSystem.put("[SEARCH_INDEX_TIMER]", val);
	}

	private void SystemSearchAnalyzer(String val)
	{
		cfgSystem.put("[SEARCH_ANALYZER]", val);
	}

	private void SystemSearchNonIndexWebtypes(String val)
	{
		cfgSystem.put("[SEARCH_NON_INDEXED_WEBTYPES]", val);
	}

	
	/**
	 * Returns the report encoding table with the given name.
	 * @param name report encode table name.
	 * @return the table of the given name, or null if it is not available.
	 */
	public HashMap GetReportEncodeTable(String name)
	{
		HashMap table;
		HashMap table_entry;
		
		try
		{
			// A missing [REPORT_ENCODING] table or an entry of another type is caught and returns
			// null. An unknown name also returns null, but without logging.
			table = (HashMap) cfgSystem.get("[REPORT_ENCODING]");
			table_entry = (HashMap) table.get(name);
		}
		catch (Exception e)
		{
			log.info("ConfigFile: GetReportEncodeTable: Invalid Report Encoding Table Name: " + name);
			return null;
		}

		return table_entry;
    }

	/**
	 * Returns ROOT_USER
	 */
	public String GetRootUser()
	{
		return ((String) cfgSystem.get("[ROOT_USER]"));
	}
	
	public void SystemRootUser(String val)
	{
		cfgSystem.put("[ROOT_USER]", val);
	}
	
	public String GetRootPassword()
	{
		return ((String) cfgSystem.get("[ROOT_PASSWORD]"));
	}

	public void SystemRootPassword(String val)
	{
		cfgSystem.put("[ROOT_PASSWORD]", val);
	}

	public void SystemPTListbox(String val)
                  {
		cfgSystem.put("[PTLISTBOXDIR]", val);
	}	

	
	private void SystemStartOffload(String val)
	{	
		cfgSystem.put("[START_OFFLOAD]", val);
	}
	
	public boolean GetStartOffload()
	{
		// Boolean.valueOf is true only for "true" in any letter case, so an unset value reads as
		// false.
		return Boolean.valueOf( ((String)cfgSystem.get("[START_OFFLOAD]"))  ).booleanValue();
	}

	private void SystemOffloadWait(String val)
	{	
		try
		{
			int iWait = Integer.parseInt(val);
			// Waits under 30 seconds are replaced by the 180 second default. Accepted values are
			// kept as the original string.
			if (iWait < 30)
			{
				log.info("Invalid value for [START_OFFLOAD_WAIT]: '" + iWait + "'. Defaulting to 180 seconds.");
				cfgSystem.put("[START_OFFLOAD_WAIT]", "180");
			}
			else
			{
				cfgSystem.put("[START_OFFLOAD_WAIT]", val);
			}
		}
		catch (Exception e)
		{
			log.info("Unusable value for [START_OFFLOAD_WAIT]: '" + val + "'. Defaulting to 180 seconds.");
			cfgSystem.put("[START_OFFLOAD_WAIT]", "180");
		}
	}
	
	public long GetOffloadWait()
	{
		String value = ((String)cfgSystem.get("[START_OFFLOAD_WAIT]"));
		try {
			// Stored in seconds, returned in milliseconds: the default "180" gives 180 * 1000 =
			// 180000.
			return Integer.parseInt(value) * 1000;
		}
		catch(Exception ex) {
			log.info("Unusable value for [START_OFFLOAD_WAIT]: '" + value + "'. Defaulting to 180 seconds.");
			return 180000;
		}
	}

	public void SystemActiveUserTimeout(String val)
	{	
		try
		{
			int iTmp = Integer.parseInt(val);
			if (iTmp < 1)
			{
				log.info("Invalid value for [ACTIVE_USER_TIMEOUT]: '" + iTmp + "'. Defaulting to 30 minutes.");
				cfgSystem.put("[ACTIVE_USER_TIMEOUT]", "30");
			}
			else
			{
				cfgSystem.put("[ACTIVE_USER_TIMEOUT]", val);
			}
		}
		catch (Exception e)
		{
			log.info("Unusable value for [ACTIVE_USER_TIMEOUT]: '" + val + "'. Defaulting to 30 minutes.");
			cfgSystem.put("[ACTIVE_USER_TIMEOUT]", "30");
		}
	}
	
	public long GetActiveUserTimeout()
	{
		String value = (String)cfgSystem.get("[ACTIVE_USER_TIMEOUT]");
		try
		{
			// Stored in minutes, returned in milliseconds: the default 30 gives 30 * 60000 =
			// 1800000.
			return Integer.parseInt(value) * 60000;
		}
		catch (Exception e)
		{
			log.info("Unusable value for [ACTIVE_USER_TIMEOUT]: '" + value + "'. Defaulting to 30 minutes.");
			return 1800000;
		}
		
	}

	public void SystemMaxSessionAge(String val)
	{	
		try
		{
			int iTmp = Integer.parseInt(val);
			if (iTmp < 1)
			{
				log.info("Invalid value for [MAX_SESSION_AGE]: '" + iTmp + "'. Defaulting to 24 hours.");
				cfgSystem.put("[MAX_SESSION_AGE]", "24");
			}
			else
			{
				cfgSystem.put("[MAX_SESSION_AGE]", val);
			}
		}
		catch (Exception e)
		{
			log.info("Unusable value for [MAX_SESSION_AGE]: '" + val + "'. Defaulting to 24 hours.");
			cfgSystem.put("[MAX_SESSION_AGE]", "24");
		}
	}
	
	public long GetMaxSessionAge()
	{
		String value = (String)cfgSystem.get("[MAX_SESSION_AGE]");
		try
		{
			// Stored in hours. The 24 hour default is used when the stored value is missing or not
			// numeric.
			return DateUtils.hoursToMs(Integer.parseInt(value));
		}
		catch (Exception e)
		{
			log.info("Unusable value for [MAX_SESSION_AGE]: '" + value + "'. Defaulting to 24 hours.");
			return DateUtils.hoursToMs(24L);
		}
		
	}


	public void SystemDefaultDatabase(String val)					
	{
		cfgSystem.put("[DEFAULT_DATABASE]", val);
	}

	/** @return the default Change Request database
	 */
	public String GetDefaultDatabase()				
	{
		return ((String) cfgSystem.get("[DEFAULT_DATABASE]"));
	}

	public void systemCentralCrDatabase(String value)				
	{
		cfgSystem.put("[CENTRAL_CR_DATABASE]", value);
	}

	public String getCentralCrDatabase()				
	{
		return ((String) cfgSystem.get("[CENTRAL_CR_DATABASE]"));
	}


	public void SystemSessionManagerTimer(String val)
	{	
		try
		{
			int iTmp = Integer.parseInt(val);
			if (iTmp < 1)
			{
				log.info("Invalid value for [SESSION_MANAGER_TIMER]: '" + iTmp + "'. Defaulting to 5 minutes.");
				cfgSystem.put("[SESSION_MANAGER_TIMER]", "5");
			}
			else
			{
				cfgSystem.put("[SESSION_MANAGER_TIMER]", val);
			}
		}
		catch (Exception e)
		{
			log.info("Unusable value for [SESSION_MANAGER_TIMER]: '" + val + "'. Defaulting to 5 minutes.");
			cfgSystem.put("[SESSION_MANAGER_TIMER]", "5");
		}
	}
	
	public long GetSessionManagerTimer()
	{
		String value = (String)cfgSystem.get("[SESSION_MANAGER_TIMER]");
		try
		{
			// Minutes to milliseconds: the default 5 gives 300000.
			return Integer.parseInt(value) * 60000;
		}
		catch (Exception e)
		{
			log.info("Unusable value for [SESSION_MANAGER_TIMER]: '" + value + "'. Defaulting to 5 minutes.");
			return 300000;
		}
		
	}

	public void SystemOptionalStartArgs(String val)
	{
		cfgSystem.put("[CCM_OPTIONAL_START_ARGS]", val);
	}
	
	/** @return the optional ccm start arguments
	 */
	public String GetOptionalStartArgs()
	{
		String val = (String) cfgSystem.get("[CCM_OPTIONAL_START_ARGS]");
		// Never returns null; callers get an empty string when no arguments are configured.
		if (null == val)
			val = "";
		return val;
	}

	public void SystemRequestRetry(String val)
	{	
		try
		{
			int iTmp = Integer.parseInt(val);
			// Zero is a valid count; only negative values fall back to 5.
			if (iTmp < 0)
			{
				log.info("Invalid value for [REQUEST_RETRY_COUNT]: '" + iTmp + "'. Defaulting to 5 retries.");
				cfgSystem.put("[REQUEST_RETRY_COUNT]", "5");
			}
			else
			{
				cfgSystem.put("[REQUEST_RETRY_COUNT]", val);
			}
		}
		catch (Exception e)
		{
			log.info("Unusable value for [REQUEST_RETRY_COUNT]: '" + val + "'. Defaulting to 5 retries.");
			cfgSystem.put("[REQUEST_RETRY_COUNT]", "5");
		}
	}
	
	public int GetRequestRetry()
	{
		String value = (String)cfgSystem.get("[REQUEST_RETRY_COUNT]");
		try
		{
			return Integer.parseInt(value);
		}
		catch (Exception e)
		{
			log.info("Unusable value for [REQUEST_RETRY_COUNT]: '" + value + "'. Defaulting to 5 retries.");
			return 5;
		}
		
	}





	//------------------------------CM Database Variables-------------------------------------
	
	//-- CCM Database table

	/** @return the configured CCM databases
	 */
	public Hashtable<String, DatabaseConfigEntry> getCcmDatabases()
	{
		Hashtable<?,?> tbl = null;
		
		if ((tbl = (Hashtable<?,?>) cfgSystem.get("[CCM_DATABASE]")) == null)
		{
			log.info("ConfigFile: GetCcmDatabases(): Invalid Database Table");
			return null;
		}
		
		return (Hashtable<String, DatabaseConfigEntry>)tbl;
	}
	
	/**
	 * Gets the DatabaseConfigEntry associated with the given database name.
	 * @param name The name of the database; it is normalized before the lookup.
	 * @return the appropriate DatabaseConfigEntry, or null if not found.
	 */
	public DatabaseConfigEntry getCcmDatabase(String name) {
		Hashtable<?,?> tbl = null;
		
		if ((tbl = (Hashtable<?,?>) cfgSystem.get("[CCM_DATABASE]")) == null)
		{
			log.info("ConfigFile: GetCcmDatabase(): null database table");
			return null;
		}
		
		String key = DbUtils.normalizeDbName(name);
		
		if(tbl.get(key) == null) {
			return null;
		} else {
			return (DatabaseConfigEntry)tbl.get(key);
		}
		
	}
	
	/**
	 * Check if the given string represents a ccm database.
	 * @param name the potential database name to be checked
	 * @return true if it is one of the known databases
	 */
	public boolean isCcmDatabase(String name) {
		Hashtable<?,?> tbl = null;
		
		if ((tbl = (Hashtable<?,?>) cfgSystem.get("[CCM_DATABASE]")) == null)
		{
			return false;
		}
		
		return tbl.get(DbUtils.normalizeDbName(name)) != null;
	}
	
	public void SystemCcmDatabase(String val)
	{
		DatabaseConfigEntry host = new DatabaseConfigEntry();
		String value = "";
		
		value = StringUtils.extract(val,"[NAME]","[/NAME]");
		host.setName(value);
	
		value = StringUtils.extract(val,"[ALIAS]","[/ALIAS]");
		host.setAlias(value);
		
		host.setEnabled(true);
		// A database recorded with status DISABLED is loaded disabled. Any other status, or no
		// recorded error, keeps it enabled.
		DatabaseError dbError = ErrorUtils.getDatabaseError(host.getName());
		if (dbError != null && ErrorConstants.ErrorStatus.valueOf(dbError.getStatus()) == ErrorConstants.ErrorStatus.DISABLED)
			host.setEnabled(false);

		try
		{
			// Non-numeric or non-positive ratios become 5.
			value = StringUtils.extract(val,"[SESSION_RATIO]","[/SESSION_RATIO]");
			host.setSessionRatio(Integer.valueOf(value));
			if (host.getSessionRatio() <= 0)
				host.setSessionRatio(5);
		}
		catch (NumberFormatException e)
		{
			host.setSessionRatio(5);
		}

		
		try
		{
			// Negative or non-numeric minimums become 0; zero itself is allowed.
			value = StringUtils.extract(val,"[MIN_SESSIONS]","[/MIN_SESSIONS]");
			host.setMinSessions(Integer.valueOf(value));
			if (host.getMinSessions() < 0)
				host.setMinSessions(0);
		}
		catch (NumberFormatException e)
		{
			host.setMinSessions(0);
		}
				
		
		try
		{
			// Maximums that are zero, negative or non-numeric become 5.
			value = StringUtils.extract(val,"[MAX_SESSIONS]","[/MAX_SESSIONS]");
			host.setMaxSessions(Integer.valueOf(value));
			if (host.getMaxSessions() <= 0)
				host.setMaxSessions(5);
		}
		catch (NumberFormatException e)
		{
			host.setMaxSessions(5);
		}

		
		host.setDescription(StringUtils.extract(val,"[DESCRIPTION]","[/DESCRIPTION]"));
		host.setUid(StringUtils.extract(val,"[CCM_DATABSE_UID]","[/CCM_DATABSE_UID]"));
		
		SystemCcmDatabase(host);
	}
	
	private void SystemCcmDatabase(DatabaseConfigEntry host)
	{
		Hashtable<?,?> tbl = null;
		
		if ((tbl = (Hashtable<?,?>) cfgSystem.get("[CCM_DATABASE]")) == null)
		{	//-- Entry not found, add an entry
			tbl = new Hashtable<String,DatabaseConfigEntry>();
			cfgSystem.put("[CCM_DATABASE]", tbl);
		}
		
		// Entries without a name are dropped. The table is still created, so getCcmDatabases
		// returns an empty table instead of null afterwards.
		if (host.getName().length() > 0)
			((Hashtable<String, DatabaseConfigEntry>)tbl).put(host.getName(),host);
		
	}
	
	// GENERAL_CR_TRIGGER
	private void setGeneralCrTrigger(String gcrt)
	{
		// The setter and getter must build the key the same way, so both go through
		// createBeginConfigEntry.
		cfgSystem.put(createBeginConfigEntry("GENERAL_CR_TRIGGER"), gcrt);
	}

	public String getGeneralCrTrigger()
	{
		return ((String) cfgSystem.get(createBeginConfigEntry("GENERAL_CR_TRIGGER")));
	}


										//-- CCM Host table

	public boolean isCcmHost(String hst)
	{
		Hashtable<?,?> tbl = null;
		
		if ((tbl = (Hashtable<?,?>) cfgSystem.get("[CCM_HOST]")) == null)
			return false;

		// This is an exact name match; unlike isCcmDatabase, the name is not normalized.
		if (tbl.get(hst) == null)
			return false;
		else
			return true;
	}
	
	public Hashtable<String, HostSettings> GetCcmHosts()
	{
		Hashtable<?, ?> tbl;
		
		if ((tbl = (Hashtable<?, ?>) cfgSystem.get("[CCM_HOST]")) == null)
		{
			log.info("ConfigFile: GetCcmHosts(): Invalid Host Table");
			return null;
		}
		
		return (Hashtable<String, HostSettings>)tbl;
	}
	
	public void SystemCcmHost(String val)
	{
		String name = StringUtils.extract(val,"[NAME]","[/NAME]");
		String host_type = StringUtils.extract(val,"[HOST_TYPE]","[/HOST_TYPE]");
		String max_sessions = StringUtils.extract(val,"[MAX_SESSIONS]","[/MAX_SESSIONS]");
		String description = StringUtils.extract(val,"[DESCRIPTION]","[/DESCRIPTION]");
		String priority = StringUtils.extract(val,"[PRIORITY]","[/PRIORITY]");
		String threshold = StringUtils.extract(val,"[THRESHOLD]","[/THRESHOLD]");
		// Hosts read from configuration always start enabled.
		String enabled = "true";

		SystemCcmHost(name,host_type,max_sessions,description,priority,threshold,enabled);
	}
	
	private void SystemCcmHost(
		String name,
		String host_type,
		String max_sessions,
		String description,
		String priority,
		String threshold,
		String enabled)
	{
		Hashtable<?,?> tbl = null;
		
		if ((tbl = (Hashtable<?,?>) cfgSystem.get("[CCM_HOST]")) == null)
		{	//-- Entry not found, add an entry
			tbl = new Hashtable<String,HostSettings>();
			cfgSystem.put("[CCM_HOST]", tbl);
		}
		
		// Unnamed hosts are skipped, and a repeated name replaces the earlier host.
		if (name.length() > 0)
		{
			HostSettings host = new HostSettings();

			try {
				// Zero, negative or unparseable maximums become "5". HostSettings keeps all values
				// as strings.
				int maxSess = Integer.parseInt(max_sessions);
				if (maxSess <= 0)
					max_sessions = "5";
			}
			catch(Exception ex) {
				max_sessions = "5";
			}
			
			try {
				// Priority is clamped to 1..10: 0 becomes 1 and 15 becomes 10. Unparseable values
				// become 1.
				int iPrio = Integer.parseInt(priority);
				if (iPrio < 1)
					priority = "1";
				else if (iPrio > 10)
					priority = "10";
			}
			catch(Exception ex) {
				priority = "1";
			}
			
			try {
				// Non-positive or unparseable thresholds become "3".
				int iThreshold = Integer.parseInt(threshold);
				if (iThreshold <= 0)
					threshold = "3";
			}
			catch(Exception ex) {
				threshold = "3";
			}

			// Anything other than "true" in any letter case becomes "false".
			enabled = Boolean.valueOf(enabled).toString();
			
			host.setHostType(host_type);
			host.setMaxSessions(max_sessions);
			host.setDescription(description);
			host.setPriority(priority);
			host.setThreshold(threshold);
			host.setEnabled(enabled);
			
			((Hashtable<String, HostSettings>)tbl).put(name, host);
		}
		
	}

	public Hashtable GetSystemRoles()
	{
		Hashtable<?,?> tbl = null;
		
		if ((tbl = (Hashtable<?,?>) cfgSystem.get("[ROLE]")) == null)
		{
			log.info("ConfigFile: GetRoles(): Invalid Role Table");
			return null;
		}
		
		return tbl;
	}
	
	public String GetSystemRolesInStringFormat()
	{
		String sRoles = "";
		// Requires at least one role entry, since GetSystemRoles returns null when none was read.
		// Hashtable enumeration order is unspecified, so the names can come out in a different
		// order than configured.
		Enumeration <String> e = GetSystemRoles().keys();
		
		while (e.hasMoreElements())
		{
			if (sRoles.length() > 0)
				sRoles += ',';
			
			sRoles += (String) e.nextElement();
		}
		
		return sRoles;
	}
	
	private void SystemRole(String str)
	{
		roleTable = null;
		
		// The role table lives in cfgSystem and roleTable only points at it. A later entry with
		// the same name replaces the description.
		if ((roleTable = (Hashtable<?,?>) cfgSystem.get("[ROLE]")) == null)
		{	//-- Entry not found, add an entry
			roleTable = new Hashtable<String,String>();
			cfgSystem.put("[ROLE]", roleTable);
		}

		String key = StringUtils.extract(str,"[NAME]","[/NAME]");
		String value = StringUtils.extract(str,"[DESCRIPTION]","[/DESCRIPTION]");
		if (key.length() > 0)
		{	
			((Hashtable<String,String>)roleTable).put(key, value);
			// AddRole reads the [ROLES] and [/ROLES] lists, so SetRoles must have run before any
			// role entry is processed.
			AddRole(key);
		}
	}

	private void SystemReportEncode(String str)
	{
		HashMap table_entry = null;
		HashMap table = null;
    
		if ((table = (HashMap) cfgSystem.get("[REPORT_ENCODING]")) == null)
		{	//-- Entry not found, add an entry
			table = new HashMap();
			cfgSystem.put("[REPORT_ENCODING]", table);
		}

		//-- check for table name 
		String key = StringUtils.extract(str,"[NAME]","[/NAME]");
	
		if ((table_entry = (HashMap) table.get(key)) == null)
		{ 
			table_entry = new HashMap();
			table.put(key, table_entry);
		}

		//-- Store table entry
		String find = StringUtils.extract(str, "[FIND_CHAR]", "[/FIND_CHAR]");
		String rep = StringUtils.extract(str, "[REPLACEMENT_TEXT]", "[/REPLACEMENT_TEXT]");

		// Only single characters or the names CRLF, NULL and TAB are accepted. A rejected entry
		// still leaves its named table in place, possibly empty, because the table is added before
		// this check.
		if ((find.length() != 1) && (!find.equals("CRLF")) &&
			(!find.equals("NULL")) && (!find.equals("TAB")))
     	{
			log.info("ConfigFile: SystemReportEncode: Invalid Report Encoding Entry: " + str);
			return;
     	}
		
		table_entry.put(find, rep);
  	}

	//-- Generates the mime type based on the extension and browser
	public String GetMimeType(String type, boolean bDefault, String browser)
	{	
		if (type == null)
		{	
			if (bDefault)
				return "binary/octet-stream";
			else
				return "octet-stream";
		}
		
		// A null browser or a malformed entry lands in the catch, which always returns
		// "binary/octet-stream" whatever bDefault is.
		try
		{
			boolean isNotIe = browser.indexOf("MSIE") < 0 ? true : false;
			Hashtable<?, ?> tbl = null;
			if ((tbl = (Hashtable<?,?>) cfgSystem.get("[MIME_TYPE]")) == null)
			{
				tbl = new Hashtable<Object, Object>();
			}
			// SystemMimeType stores extensions lower-cased, so the lookup lower-cases too.
			String[] mime = null;
			//-- Retrieve entry from table
			mime = (String[]) ((Hashtable<String,String[]>)tbl).get(type.toLowerCase());
		
			if (mime == null)
			{	
				if (bDefault)
					return "binary/octet-stream";
				else
					return "octet-stream";
			} 
			else
			{
				// mime holds {content type, Internet Explorer flag, Netscape flag}. A browser
				// string containing "MSIE" is checked against the Internet Explorer flag, and any
				// other browser against the Netscape flag. A "false" flag yields the octet-stream
				// fallback.
				if (mime[1].equalsIgnoreCase("false") && (isNotIe == false))
				{	
					if (bDefault)
						return "binary/octet-stream";
					else
						return "octet-stream";
				}
			
				if (mime[2].equalsIgnoreCase("false") && isNotIe == true)
				{	
					if (bDefault)
						return "binary/octet-stream";
					else
						return "octet-stream";
				}

				return mime[0];
			}
		}
		catch (Exception e)
		{
			log.info("ConfigFile: GetMimeType: Invalid Mime Type File Extension: " + type);
			return "binary/octet-stream";
		}
	}

	private void SystemMimeType(String str)
	{
		Hashtable<?,?> tbl = null;
		
		if ((tbl = (Hashtable<?,?>) cfgSystem.get("[MIME_TYPE]")) == null)
		{
			//-- Entry not found, add an entry
			tbl = new Hashtable<String,String[]>();
			cfgSystem.put("[MIME_TYPE]", tbl);
		}

		//-- check for file extension 
		String key = StringUtils.extract(str,"[FILE_EXTENSION]","[/FILE_EXTENSION]");
		String value = StringUtils.extract(str, "[CONTENT_TYPE]", "[/CONTENT_TYPE]");
		String Is = StringUtils.extract(str, "[INTERNET_EXPLORER]", "[/INTERNET_EXPLORER]");
		String Ns = StringUtils.extract(str, "[NETSCAPE]", "[/NETSCAPE]");

		//-- set true by default
		if (Is.length() == 0)
				Is = "true";
		if (Ns.length() == 0)
				Ns = "true";

		//-- Store table entry
		if ((key.length() > 0) && (value.length() > 0))
     	{
			String[] table = new String[3];
			table[0] = value;
			table[1] = Is;
			table[2] = Ns;
				
			//-- Store table entry, extension is stored in lower case 
			((Hashtable<String, String[]>)tbl).put(key.toLowerCase(), table);
		}
  	}
	
	private void SystemEolDefault(String val)
	{	
		cfgSystem.put("[EOL_DEFAULT]", val);
	}

	private void SystemContentType(String val)
	{	
		cfgSystem.put("[HTML_CONTENT]", val);
	}

	private void SystemJavaStringCharSet(String val)
	{	
		cfgSystem.put("[JAVA_STRING_CHARSET]", val);
	}

	private void SystemDelimiter(String val)
	{	
		cfgSystem.put("[DELIMITER]", val);
	}
	
	/** Replaces the begin and end role tag lists parsed from the given role list
	 */
	private void SetRoles(String val)
	{
		if (cfgSystem.containsKey("[ROLES]"))
			cfgSystem.remove("[ROLES]");
		
		if (cfgSystem.containsKey("[/ROLES]"))
			cfgSystem.remove("[/ROLES]");
		
		// Both lists are rebuilt from the same value, so begin and end tags stay paired.
		cfgSystem.put("[ROLES]", parseRoles(val, true, ","));
		cfgSystem.put("[/ROLES]", parseRoles(val, false, ","));
	}

	//-- returns a list of the roles
	public Vector GetRoles()
	{
		Vector<String> list = new Vector<String>();

		Vector vBeginRoles = (Vector) cfgSystem.get("[ROLES]");
		int iSize = vBeginRoles.size();
		String sTmp;
		for (int i=0; i<iSize; i++)
		{
			sTmp = (String) vBeginRoles.elementAt(i);
			// Strips the enclosing brackets: "[admin]" gives "admin". Each entry must be at least
			// two characters long.
			list.addElement(sTmp.substring(1, sTmp.length()-1));
		}

		return list;
	}
	
	//-- Add a role
	public void AddRole(String role)
	{
		String begin_str = "[" + role + "]";
		String end_str = "[/" + role + "]";

		int iSize;
		String sTmp;
		Vector vBeginRoles = (Vector) cfgSystem.get("[ROLES]");
		Vector vEndRoles = (Vector) cfgSystem.get("[/ROLES]");
		boolean bFound = false;
		iSize = vBeginRoles.size();

		// The begin and end lists are checked separately, and adding an existing role changes
		// neither.
		for (int i=0; i<iSize; i++)
		{
			sTmp = (String) vBeginRoles.elementAt(i);
			if (sTmp.equals(begin_str))
			{
				bFound = true;
				break;
			}
		}
		if (bFound == false)
			vBeginRoles.addElement(begin_str);

		bFound = false;
		iSize = vEndRoles.size();
		for (int i=0; i<iSize; i++)
		{
			sTmp = (String) vEndRoles.elementAt(i);
			if (sTmp.equals(end_str))
			{
				bFound = true;
				break;
			}
		}
		if (bFound == false)
			vEndRoles.addElement(end_str);
	}
	
	public Vector GetBeginRoles()
	{
		return (Vector) cfgSystem.get("[ROLES]");
	}
	
	public Vector GetEndRoles()
	{
		return (Vector) cfgSystem.get("[/ROLES]");
	}


  //-- Miscellaneous Settings
  private void SystemMaxString(String val)
  {	cfgSystem.put("[MAX_STRING]", val);  }
  
  private void SystemMaxQuery(String val)
  {	cfgSystem.put("[MAX_QUERY]", val);  }
  
  /** Set max number of transition users
   */
  private void SystemMaxTransitionUser(String val)
  {	cfgSystem.put("[MAX_TRANSITION_USERS]", val);  }
  
  /** Set max number of threads for triggering
   */
  private void SystemMaxTriggerThreads(String val)
  {	cfgSystem.put("[MAX_TRIGGER_THREADS]", val);  }
   
	/** Set delay when encountering busy session
	 */
	private void SystemBusySessionDelay(String val)
	{	cfgSystem.put("[BUSY_SESSION_DELAY]", val);  }

	/** Set config files delay
	 */
	private void SystemConfigFilesDelay(String val)
	{	cfgSystem.put("[CONFIG_FILES_DELAY]", val);  }

	/** Set user security delay
	 */
	private void SystemUserSecurityDelay(String val)
	{	cfgSystem.put("[USER_SECURITY_DELAY]", val);  }

	
}
