/*
 * Names used by the LDAP data service for its cache stores, for the project cache entry and the
 * keys of each project row, and for the data store configuration file.
 */
package com.hcl.ds.data;

import com.torlavex.cs.util.PTUtility;

public class LdapdataServiceConstants {

	public	static	String	USER_PREF_DATA_STORE_NAME = "LdapUserPreferenceData";
	public	static	String	USER_PROFILE_DATA_STORE_NAME = "LdapUserProfileData";
	public  static  String	USER_EXT_ATTRIBUTE_DATA_STORE_NAME = "UserExtAttrData";
	public	static	String	GLOBAL_ASSIGNMENT_DATA_STORE_NAME = "GlobalAssignmentData";
	public	static	String	DATA_STORE_CONFIG_FILE_NAME	= "data_store_config.xml";
	
	public	static	String	GLOBAL_ASSIGNMENT_DATABASE_KEY = "DATABASES";
	public	static	String	GLOBAL_ASSIGNMENT_PROJECT_KEY = "PROJECT";
	public	static	String	GLOBAL_ASSIGNMENT_PROJECT_ID_KEY = "ID";
	public	static	String	GLOBAL_ASSIGNMENT_PROJECT_NAME_KEY = "NAME";
	public	static	String	GLOBAL_ASSIGNMENT_PROJECT_VALUE_KEY = "VALUE";
	/**
	 * Prefix for the per-attribute keys inside a rule-set map; addProject appends a counter that
	 * starts at 1.
	 */
	public	static	String	GLOBAL_ASSIGNMENT_PROJECT_RULE_KEY = "RULE";
	public	static	String	GLOBAL_ASSIGNMENT_PROJECT_RULES_KEY = "RULES";
	public	static	String	GLOBAL_ASSIGNMENT_PROJECT_ROLES_KEY = "ROLES";
	public	static	String	GLOBAL_ASSIGNMENT_PROJECT_MEMBERS_KEY = "MEMBERS";
	public	static	String	GLOBAL_ASSIGNMENT_PROJECT_EDITORS_KEY = "EDITORS";
	public	static	String	GLOBAL_ASSIGNMENT_PROJECT_ADMINS_KEY = "ADMINS";
	public	static	String	GLOBAL_ASSIGNMENT_PROJECT_PARENT_GUID_KEY = "PARENT_GUID";
	public	static	String	LOBAL_ASSIGNMENT_UPDATETIME_KEY = "UPDATETIME";
	

	public	static String	getDataStoreConfigFileName()
	{
		// The file name is appended directly to the configuration directory, with no separator
		// added between them.
		return	(PTUtility.getWsconfigDir() + DATA_STORE_CONFIG_FILE_NAME);
	}
}
