package com.torlavex.cs.user;

import com.torlavex.cs.ChangeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.common.TDSInvalidCredentialsException;
import com.torlavex.tds.common.TDSPasswordInHistoryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.InvalidAttributeValueException;

import org.apache.log4j.Logger;

/**
 * Static helpers that read and write user preferences and profile values through LdapCacheService;
 * the private constructor keeps it from being instantiated.
 */
public class UserPreferenceMgr
{
	final static Logger log = Logger.getLogger( UserPreferenceMgr.class );

	public static final String PREF_FNAME = "user_first_name";
	public static final String PREF_LNAME = "user_last_name";
	public static final String PREF_EMAIL = "user_email";
	public static final String PREF_READ_SECURITY_VALUE = "user_read_security_value";
	public static final String PREF_USER_NAME = "user_name";

	public static final String USERNAME = "%USERNAME%";
	public static final String NAMECHANGE = "namechange";
	public static final String SUBSTITUTION = "substitution";
	public static final String NAMESUBSTITUTION = "namesubstitution";

	// should not be instantiated
	private UserPreferenceMgr()
	{
	}

	// Lists which of the given attributes are read-only, as JavaScript
	public static String listReadOnlySettingsAsJavascript( String ClientToken, Collection attributeList, PTError Error )
	{
		UserInfo userInfo = null;

		try
		{
			CcmApi pm = new CcmApi();
			userInfo = pm.GetActiveUserInfo( ClientToken );
		}
		catch ( CcmApiException e )
		{
			Error.setGeneralError( e.getMessage() );
			return null;
		}

		Hashtable attributes = new Hashtable();
		Iterator it = attributeList.iterator();
		while ( it.hasNext() )
		{
			String attributename = (String) it.next();
			// The two profile container names are never looked up or returned.
			if ( !attributename.equals( "CCM_USER_PROFILE" ) && !attributename.equals( "CCM_USER_PROFILE_READONLY" ) )
			{
				// Annoyingly, we cannot know if useDB is true until we lookup
				// each entry
				// See whether this entry needs adjusting
				ConfigEntry entry = PTUtility.getSystemData().GetUserProfileEntry( attributename );

				if ( null != entry && entry.GetUseDB() )
				{
					// Database-specific entries are keyed per database. For example, "colour" in
					// database "db1" becomes "colour_db1".
					attributes.put( attributename + "_" + userInfo.getDatabase(), "" );
				}
				else
				{
					attributes.put( attributename, "" );
				}
			}
		}

		if ( false == getUserLdapInfoCached( userInfo.getUser(), ClientToken, attributes ) )
		{
			Error.setGeneralError( "Failed to Load User Details" );
			return null;
		}

		StringBuilder sb = new StringBuilder( "var user_preference_RO = new Object();" + PTUtility.Line_Separator );
		Enumeration en = attributes.keys();
		while ( en.hasMoreElements() )
		{
			String attribute = (String) en.nextElement();
			String dbSuffix = "_" + userInfo.getDatabase();
			if ( attribute.endsWith( dbSuffix ) )
			{
				String baseName = attribute.substring( 0, attribute.length() - dbSuffix.length() );
				ConfigEntry baseEntry = PTUtility.getSystemData().GetUserProfileEntry( baseName );
				if ( null != baseEntry && baseEntry.GetUseDB() )
				{
					attribute = baseName;
				}
			}
			// See whether this attribute has an ldap mapping entry
			// If it has, don't put it in the list of read-only attributes
			if ( null == PTUtility.getSystemData().GetLdapMappingEntry( attribute ) )
			{
				// Attributes without a user profile entry are read-only
				ConfigEntry profileEntry = PTUtility.getSystemData().GetUserProfileEntry( attribute );
				sb.append( "user_preference_RO[unescape('" + PTUtility.escape16( attribute ) + "')] = " +
						( null == profileEntry ) + ";" + PTUtility.Line_Separator );
			}
		}

		return sb.toString();
	}

	// returns all settings as JavaScript variables for the given array list of settings
	public static String getSettingsAsJavascriptVariables( String ClientToken, Collection attributeList, FormData formData, PTError Error )
	{
		UserInfo userInfo = null;

		try
		{
			CcmApi pm = new CcmApi();
			userInfo = pm.GetActiveUserInfo( ClientToken );
		}
		catch ( CcmApiException e )
		{
			Error.setGeneralError( e.getMessage() );
			return null;
		}

		Hashtable attributes = new Hashtable();
		Iterator it = attributeList.iterator();
		while ( it.hasNext() )
		{
			String attributename = (String) it.next();
			if ( !attributename.equals( "CCM_USER_PROFILE" ) && !attributename.equals( "CCM_USER_PROFILE_READONLY" ) )
			{
				// Annoyingly, we cannot know if useDB is true until we lookup
				// each entry
				// See whether this entry needs adjusting
				ConfigEntry entry = PTUtility.getSystemData().GetUserProfileEntry( attributename );
				boolean haveMapping = null != PTUtility.getSystemData().GetLdapMappingEntry( attributename )
						|| null != PTUtility.getSystemData().GetLdapAliasEntry( attributename );

				// Attributes with an LDAP mapping or alias keep their plain name even when the
				// entry is database-specific, unlike listReadOnlySettingsAsJavascript.
				if ( null != entry && entry.GetUseDB() && !haveMapping )
				{
					attributes.put( attributename + "_" + userInfo.getDatabase(), "" );
				}
				else
				{
					// Without a database
					attributes.put( attributename, "" );
				}
			}
		}

		if ( false == getUserLdapInfoCached( userInfo.getUser(), ClientToken, attributes ) )
		{
			Error.setGeneralError( "Failed to Load User Details" );
			return null;
		}

		String result = formatSettingsAsJavascriptVariables( attributes, userInfo, formData );
		if ( null == result )
		{
			Error.setGeneralError( "Failed to Parse User Details" );
			return null;
		}

		return result;
	}

	private static String formatSettingsAsJavascriptVariables( Map settingMap, UserInfo userInfo, FormData formData )
	{
		StringBuilder sb = new StringBuilder( "" );

		String database = userInfo.getDatabase();

		Iterator it = settingMap.keySet().iterator();
		while ( it.hasNext() )
		{
			String settingname = (String) it.next();
			Object o = settingMap.get( settingname );
			// Values that were replaced by a non-String object from the directory produce no
			// variable.
			if ( false == o instanceof String )
			{
				continue;
			}

			String value = (String) o;
			// The database suffix is cut off so the JavaScript variable uses the base name. For
			// example, with database "db1", "colour_db1" ends with "_db1", and removing it
			// gives "colour".
			String dbSuffix = "_" + database;
			if ( settingname.endsWith( dbSuffix ) )
			{
				// The suffix includes the underscore which
				// preceeds the database name
				settingname = settingname.substring( 0, settingname.length() - dbSuffix.length() );
			}

			// The data type of the setting decides how the Javascript variable is written
			String dataType;

			// Any failure here, such as a null entry, falls back to CCM_STRING and leaves formData
			// without this setting.
			try
			{
				ConfigEntry entry = PTUtility.getSystemData().GetUserProfileEntry( settingname );
				dataType = PTUtility.getControlType( entry.GetDataType() );
				
				// Settings that have an LDAP alias are added to the form as read-only.
				if (PTUtility.getSystemData().GetLdapAliasEntry( settingname ) == null){
					formData.addAttribute(new FormAttribute(entry.GetBaseName(),value, false));					
				}else{
					FormAttribute fa = new FormAttribute(entry.GetBaseName(),value, false);
					fa.setReadOnly();
					formData.addAttribute(fa);					
				}
			}
			catch ( Exception e )
			{
				dataType = "CCM_STRING";
			}

			// set the javascript variable according to data type
			switch ( PTUtility.getControlType( dataType ) )
			{
				case 6:
				case 11:
				case 12:
				case 71:
				case 122:
				case 157:
				case 172:
				case 173:
				case 201:
				case 285:
				case 296:
				case 306:
				case 336:
					sb.append( "var " + settingname + " = unescape(\"" + PTUtility.escape16( value ) + "\");" ).append( PTUtility.Line_Separator );
					break;
				case 7:
					// Anything other than "true" in any letter case is written as the literal
					// false.
					value = value.equalsIgnoreCase( "true" ) ? "true" : "false";
					sb.append( "var " + settingname + " = " + value + ";" ).append( PTUtility.Line_Separator );
					break;
				// Unknown control types are logged and still written as a string.
				default:
					log.info( "PTLoadData: Invalid Control Type: " + settingname + ":" + dataType );
					// Default to a normal string
					sb.append( "var " + settingname + " = unescape(\"" + PTUtility.escape16( value ) + "\");" ).append( PTUtility.Line_Separator );
					break;
			}
		}

		// The output is only logged when debug is enabled, but it is logged at info level.
		if (log.isDebugEnabled())
		{
			log.info( "Returned PTLoadData javascript:" );
			log.info( sb.toString() );
		}
		return sb.toString();
	}

	/** Store the given collection of attributes associated with the given user. */
	private static void SavePreferences( Map<String, Object> attributes, String taskuser ) throws NamingException
	{
		if ( log.isDebugEnabled() )
		{
			log.info( "Saving user preference attributes in the Torlavex directory server." );
			logTableContents( attributes );
		}

		// Ldap will not accept a zero length string - remove from the attributes map.
		// Password values are left as they are.
		Iterator<String> it = attributes.keySet().iterator();
		while ( it.hasNext() )
		{
			String key = it.next();
			if ( key.equalsIgnoreCase( "generic_data" ) || key.equalsIgnoreCase( "old_generic_data" ) )
			{
				continue;
			}

			Object value = attributes.get( key );
			if ( value instanceof String && 0 == ( (String) value ).length() )
			{
				// Removing through the iterator avoids a ConcurrentModificationException while
				// walking the key set.
				it.remove();
			}
		}

		LdapCacheService.setUserPreferences( taskuser, attributes, true );
	}

	/**
	 * Changes the password only when both old_generic_data and new generic_data are present.
	 * Errors go into the given PTError and are never thrown.
	 */
	private static void savePassword( Hashtable attributes, String taskuser, PTError error )
	{
		String oldPasswd = (String) attributes.get( "old_generic_data" );
		String newPasswd = (String) attributes.get( "generic_data" );

		// Only perform this step if there is a (non-null) new password
		if ( ( null != newPasswd ) && ( null != oldPasswd ) )
		{
			try
			{
				TDSService.changeUserPassword( taskuser, oldPasswd, newPasswd );
			}
			catch ( InvalidAttributeValueException e )
			{
				// catch but don't re-throw - preferences are already saved..
				error.setGeneralError();
				error.appendMessage( PTUtility.getSystemData().getResourceString( "passwordRequired" ) );
				log.error( "Failed to change password...", e );
			}
			catch ( NamingException e )
			{
				// catch but don't re-throw - preferences are already saved.
				error.setGeneralError();
				error.appendMessage( e.getMessage() );
				log.error( "Failed to change password...", e );
			}
			catch ( TDSException e )
			{
				log.error( "Failed to change password...", e );
				error.setGeneralError();

				// Known directory-server failures get their own resource message; the others use
				// the exception text.
				if ( e instanceof TDSPasswordInHistoryException )
				{
					error.appendMessage( PTUtility.getSystemData().getResourceString( "tdsPasswdInHistory" ) );
				}
				else if ( e instanceof TDSInvalidCredentialsException )
				{
					error.appendMessage( PTUtility.getSystemData().getResourceString( "tdsPasswdWrongOldPassword" ) );
				}
				else
				{
					error.setGeneralError();
					error.appendMessage( e.getMessage() );
				}
			}
		}
	}

	/** Fills the given attributes with the user's values, using the cache where possible.
	 * 
	 * @param attributes
	 *            HashTable to hold all user preferences.
	 * @param ClientToken
	 *            The token of the current session.
	 */
	public static boolean getUserLdapInfoCached( String taskUser, String ClientToken, Hashtable attributes )
	{
		try
		{
			return getUserLdapInfo( taskUser, ClientToken, attributes, true );
		}
		catch ( NamingException e )
		{
			log.info( PTUtility.getSystemData().getResourceString( "java0540" ) );
			return false;
		}
	}
	
	/** Fills the given attributes with the user's values, using the cache where possible.
	 * 
	 * @param attributes
	 *            HashTable to hold all user preferences.
	 * @param ClientToken
	 *            The token of the current session.
	 * @throws NamingException 
	 */
	public static boolean getUserLdapInfoFromCache( String taskUser, String ClientToken, Hashtable attributes ) throws NamingException
	{
		return getUserLdapInfo( taskUser, ClientToken, attributes, true );
	}
	
	/** Fills the given attributes with the user's values, bypassing the cache.
	 * 
	 * @param attributes
	 *            HashTable to hold all user preferences.
	 * @param ClientToken
	 *            The token of the current session.
	 */
	public static boolean getUserLdapInfoLive( String taskUser, String ClientToken, Hashtable attributes )
	{
		try
		{
			return getUserLdapInfo( taskUser, ClientToken, attributes, false );
		}
		catch ( NamingException e )
		{
			log.info( PTUtility.getSystemData().getResourceString( "java0540" ) );
			return false;
		}
	}

	/**
	 * Fills only the keys already in attributes; keys found in neither source keep their original
	 * value. Returns false only when the active user of the token cannot be read.
	 */
	private static boolean getUserLdapInfo( String taskUser, String ClientToken, Hashtable<String, Object> attributes,
			boolean fromCacheIfPossible ) throws NamingException
	{
		UserInfo userInfo = null;

		try
		{
			CcmApi pm = new CcmApi();
			userInfo = pm.GetActiveUserInfo( ClientToken );
		}
		catch ( CcmApiException e )
		{
			log.info( "Failed to get user information." );
			return false;
		}

		// A null taskUser means the user who owns the token.
		taskUser = ( null == taskUser ) ? userInfo.getUser() : taskUser;

		Map<String, Object> userPreferences = LdapCacheService.getUserPreferences( taskUser, fromCacheIfPossible, true);
		Map<String, String> userProfile = LdapCacheService.getUserProfileWithLdapMappings( taskUser, userInfo.getDatabase(), fromCacheIfPossible );

		Iterator iter = attributes.keySet().iterator();
		while ( iter.hasNext() )
		{
			String key = (String) iter.next();
			if ( userPreferences.containsKey( key ) )
			{
				// Only values of existing keys are replaced, so the key set is not structurally
				// changed and the iteration stays valid.
				attributes.put( key, userPreferences.get( key ) );
			}

			// This runs after the preference lookup, so a profile value wins over a preference
			// with the same key.
			if ( userProfile.containsKey( key ) )
			{
				attributes.put( key, userProfile.get( key ) );
			}
		}

		return true;
	}

	public static String setUserLdapInfo( String taskUser, Hashtable attributes, PTError Error )
	{
		return setUserLdapInfo( taskUser, attributes, false, Error );
	}

	/**
	 * Merges the given attributes into the stored preferences and writes the full set back. An
	 * empty string deletes the key, and password keys are never stored.
	 */
	public static void processPreferences( String taskuser, Hashtable attributes, boolean suppressPasswordChanges,
			PTError error ) throws NamingException
	{
		Map<String, Object> userPreferenceMap = LdapCacheService.getUserPreferences( taskuser, true, false );

		Iterator it = attributes.keySet().iterator();
		while ( it.hasNext() )
		{
			String attribute = (String) it.next();
			// Password attributes are not stored as preferences
			if ( attribute.equalsIgnoreCase( "generic_data" ) || attribute.equalsIgnoreCase( "old_generic_data" ) )
			{
				continue;
			}

			Object value = attributes.get( attribute );
			if ( value instanceof String && 0 == ( (String) value ).length() )
			{
				userPreferenceMap.remove( attribute );
			}
			else
			{
				userPreferenceMap.put( attribute, value );
			}
		}

		SavePreferences( userPreferenceMap, taskuser );
		
		// The password change runs after the preferences are saved, so a password failure never
		// undoes saved preferences.
		if (!suppressPasswordChanges)
		{
			// Even if the supplied attributes do not contain any user profile details,
			// if there has been a password change then it should be allowed.
			savePassword( attributes, taskuser, error );
		}
	}
	
	/** Set the given collection of attributes associated with the given user. */
	public static String setUserLdapInfo( String taskUser, Hashtable attributes, boolean suppressPasswordChanges, PTError Error )
	{
		try
		{
			processPreferences( taskUser, attributes, suppressPasswordChanges, Error );
		}
		catch ( NamingException e )
		{
			log.info( "Failed to set user preference attributes on Torlavex Directory Server." );
			Error.setGeneralError();
			Error.appendMessage( PTUtility.getSystemData().getResourceString( "java0543" ) );
		}

		if ( Error.isFatalError() )
		{
			return Error.getMessage();
		}
		else
		{
			return PTUtility.getSystemData().getResourceString( "java0544" );
		}
	}

	// CSAPI method
	// Assumes proper value is passed in. Does not check whether or not a given
	// user preference is a USERDB setting.
	public static Hashtable csapiGatherPreferenceAttributes( String database, String userDatabase, String attribute, String userName,
			String userIdentifier, String modificationType )
	{
		// Builds the preference keys a CSAPI call acts on. Returns null when the attribute is not
		// a profile entry, not a SHARED or _USER_CFG_ setting, and not a namesubstitution.
		Hashtable<String, String> attributes = new Hashtable();

		// First see what type of user profile parameter the given attribute represents
		ConfigEntry entry = PTUtility.getSystemData().GetUserProfileEntry( attribute );

		List dbs = ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames();

		String[] allDBs = new String[dbs.size()];
		int dbIndex = 0;
		Iterator it0 = dbs.iterator();
		while ( it0.hasNext() )
		{
			String dbn = (String) it0.next();
			if ( null == dbn )
			{
				continue;
			}

			allDBs[dbIndex] = dbn;
			dbIndex++;
		}

		boolean anyUserDatabase = false;

		if ( null == userName )
		{
			userName = "";
		}

		// A null or empty userDatabase means every local database. Otherwise the database
		// parameter, not userDatabase, names the key.
		if ( null == userDatabase || 0 == userDatabase.length() )
		{
			anyUserDatabase = true;
		}

		if ( null != entry )
		{
			if ( entry.GetUseDB() )
			{
				// This user profile entry is database-specific
				if ( !anyUserDatabase )
				{
					if ( null != modificationType && modificationType.equalsIgnoreCase( NAMECHANGE ) )
					{
						// With namechange the value also carries the suffix. For example,
						// attribute "x", database "db1" and user "u" give "x_db1" = "u_db1".
						attributes.put( attribute + "_" + database, userName + "_" + database );
					}
					else
					{
						attributes.put( attribute + "_" + database, userName );
					}
				}
				else
				{
					for ( int x = 0; x < allDBs.length; x++ )
					{
						if ( null != modificationType && modificationType.equalsIgnoreCase( NAMECHANGE ) )
						{
							attributes.put( attribute + "_" + allDBs[x], userName + "_" + allDBs[x] );
						}
						else
						{
							attributes.put( attribute + "_" + allDBs[x], userName );
						}
					}
				}
			}
			else
			{
				// This user profile entry is not database-specific
				attributes.put( attribute, userName );
			}
		}
		else if ( attribute.endsWith( "SHARED" ) )
		{
			// Shared preference
			attributes.put( attribute, userName );
		}
		else if ( attribute.startsWith( "_USER_CFG_" ) )
		{
			// Construct the complete setting name
			if ( null == userIdentifier || 0 == userIdentifier.length() )
			{
				// The %USERNAME% placeholder is replaced per user when preferences are added,
				// deleted or edited. For example, "_USER_CFG_%USERNAME%_db1".
				userIdentifier = USERNAME;
			}

			String name = attribute + userIdentifier;

			if ( anyUserDatabase )
			{
				// Set this setting on all databases
				for ( int x = 0; x < allDBs.length; x++ )
				{
					attributes.put( name + "_" + allDBs[x], userName );
				}
			}
			else
			// Just set it in the specified database
			{
				attributes.put( name + "_" + database, userName );
			}
		}
		else if ( null != modificationType && modificationType.equalsIgnoreCase( NAMESUBSTITUTION ) )
		{
			attributes.put( attribute, userName );
		}
		else
		{
			return null;
		}

		return attributes;
	}

	// CSAPI method
	// Supports the deletion of all or some user preferences for a given user or
	// all users
	public static boolean csapiDeleteUserPreferences( String taskuser, Hashtable<String, String> attributes )
	{
		// Retrieve from Ldap and then remove the listed attributes and re-publish
		try
		{
			// A single user, or all users if none is given
			List<String> users = apiGetUserList( taskuser );
			if ( null == users )
			{
				return false;
			}

			if ( null == attributes )
			{
				for ( String aUser : users )
				{
					LdapCacheService.deletePreferences( aUser, true );
				}
			}
			else
			{
				Map<String, Object> userPreferenceMap = null;
				for ( String aUser : users )
				{
					userPreferenceMap = LdapCacheService.getUserPreferences( aUser, true, false );
					// The names may contain %USERNAME%, so substitute before removing
					for ( String preferenceName : attributes.keySet() )
					{
						// Names are resolved per user. For example, "a_%USERNAME%" becomes
						// "a_jdoe" for user jdoe.
						String name = PTUtility.substitute( preferenceName, USERNAME, aUser );
						if ( userPreferenceMap.containsKey( name ) )
						{
							userPreferenceMap.remove( name );
						}
					}

					SavePreferences( userPreferenceMap, aUser );
				}
			}
		}
		catch ( NamingException ex )
		{
			log.info( "Failed to delete user preferences from Ldap" );
			return false;
		}

		return true;
	}

	/**
	 * A null or empty taskuser means every user on the master list. Returns null when that list
	 * cannot be loaded.
	 */
	private static List<String> apiGetUserList( String taskuser )
	{
		List<String> result = new ArrayList();

		if ( null == taskuser || 0 == taskuser.length() )
		{
			try
			{
				result = TDSService.getMasterUserList( false );
			}
			catch ( Exception ex )
			{
				log.info( "Failed to load the list of all users." );
				log.info( "Could not delete preferences for all users." );
				return null;
			}
		}
		else
		{
			result.add( taskuser );
		}

		return result;
	}

	// CSAPI method
	// Supports the addition of all or some user preferences for a given user or
	// all users
	public static boolean csapiAddUserPreferences( String taskuser, Hashtable<String, String> attributes )
	{
		// Retrieve from Ldap, add the listed attributes and re-publish
		try
		{
			// You always get a list of users, because you may be asking to add prefs for more than one
			List<String> users = apiGetUserList( taskuser );
			if ( null == users )
			{
				return false;
			}

			Map<String, Object> userPreferenceMap = null;
			for ( String aUser : users )
			{
				// Always retrieve the current list of all preferences, otherwise you would
				// have to specify and see all the other existing preferences, or they would
				// be removed from Ldap when you re-publish.
				userPreferenceMap = LdapCacheService.getUserPreferences( aUser, true, false );

				for ( String name : attributes.keySet() )
				{
					String value = attributes.get( name );
					userPreferenceMap.put( PTUtility.substitute( name, USERNAME, aUser ), value );
				}

				SavePreferences( userPreferenceMap, aUser );
			}
		}
		catch ( NamingException ex )
		{
			log.info( "Failed to add user preferences to Ldap" );
			return false;
		}

		return true;
	}

	// CSAPI method
	// namechange -  renames user preference keys for a given user or all users.
	// substitution -  substitutes text in the values of the given preferences.
	// namesubstitution -  substitutes text in all preference key names.
	public static boolean csapiEditUserPreferences( String taskuser, Hashtable<String, String> attributes, String modificationType,
			String modificationValue ) throws ChangeException, NamingException
	{
		// Retrieve from Ldap, edit the listed attributes and re-publish

		// You always get a list of users, because you may be asking to edit prefs for more than one user
		List<String> users = apiGetUserList( taskuser );

		if ( null == users )
		{
			return false;
		}

		for ( String aUser : users )
		{
			// Always retrieve the current of all preferences, otherwise you would
			// have to specify and see all the other existing preferences, or they would
			// be removed from Ldap when you re-publish.
			Map<String, Object> userPreferenceMap = LdapCacheService.getUserPreferences( aUser, true, false );

			for ( String oldName : attributes.keySet() )
			{
				String newName = attributes.get( oldName );

				String substituteOldName = PTUtility.substitute( oldName, USERNAME, aUser );

				if ( NAMECHANGE.equalsIgnoreCase( modificationType ) )
				{
					// This checks whether newName already appears among the stored keys, and then
					// rejects the whole edit.
					if ( userPreferenceMap.containsKey( newName ) )
					{
						throw new ChangeException( "Cannot change key name, " + newName + " is already defined as a user preference" );
					}

					if ( userPreferenceMap.containsKey( substituteOldName ) )
					{
						// The value moves from the old key to newName; a missing old key is
						// ignored.
						userPreferenceMap.put( newName, userPreferenceMap.remove( substituteOldName ) );
					}
				}
				else if ( SUBSTITUTION.equalsIgnoreCase( modificationType ) )
				{
					Object value = userPreferenceMap.get( substituteOldName );
					if ( null != value && value instanceof String )
					{
						// Here the table value is the text to find and modificationValue replaces
						// it, only in String values.
						userPreferenceMap.put( substituteOldName, PTUtility.substitute( value.toString(), newName, modificationValue ) );
					}
				}
				else if ( NAMESUBSTITUTION.equalsIgnoreCase( modificationType ) )
				{
					// The keys are iterated over a copy so every key can be removed and re-added
					// in the live map. If two names end up the same after substitution, one value
					// is lost, and which one depends on Hashtable order.
					Map copyMap = new Hashtable();
					copyMap.putAll( userPreferenceMap );
					Iterator it = copyMap.keySet().iterator();
					while ( it.hasNext() )
					{
						String prefName = (String) it.next();
						Object value = copyMap.get( prefName );
						userPreferenceMap.remove( prefName );
						userPreferenceMap.put( PTUtility.substitute( prefName, newName, modificationValue ), value );
					}
				}
			}

			SavePreferences( userPreferenceMap, aUser );
		}

		return true;
	}

	// CSAPI method
	// Outputs a sorted list of all user preferences for a specified user
	public static String csapiDumpUserProfile( String taskUser )
	{
		// Retrieve from Ldap and then dump as text
		Map<String, Object> hashTable = null;
		try
		{
			// You can only dump prefs for one user
			hashTable = LdapCacheService.getUserPreferences( taskUser, true, false );
		}
		catch ( NamingException e )
		{
			log.info( e.getMessage() );
			hashTable = new Hashtable();
		}

		if ( null != hashTable )
		{
			String[] values = new String[hashTable.size()];
			int index = 0;
			Iterator it = hashTable.keySet().iterator();
			while ( it.hasNext() )
			{
				String name = (String) it.next();
				values[index] = name + " = " + hashTable.get( name );
				index++;
			}

			Arrays.sort( values );

			// Construct result string
			StringBuilder sb = new StringBuilder();
			// Iterate over the list
			for ( String row : values )
			{
				sb.append( row + PTUtility.Line_Separator );
			}

			return sb.toString();
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	private static void logTableContents( Map<String, Object> table )
	{
		Iterator it = table.keySet().iterator();

		while ( it.hasNext() )
		{
			String element = (String) it.next();

			log.info( "Attribute: '" + element + "' Value: '" + table.get( element ) + "'" );
		}
	}

	/**
	 * Returns defValue for a null user, a failed lookup or an empty value.
	 */
	public static String getUserProfileValue( UserInfo usr, String name, String defValue )
	{
		if ( null == usr )
		{
			return defValue;
		}

		// Pay attention to database
		String finalName = getDatabaseSpecificLabel( usr, name );

		Hashtable ht = new Hashtable(1);
		ht.put( finalName, "" );

		if ( false == getUserLdapInfoCached( usr.getUser(), usr.getToken(), ht ) )
		{
			return defValue;
		}

		String prefValue = (String) ht.get( finalName );

		if ( StringUtils.valueIsEmty( prefValue ) )
		{
			return defValue;
		}
		else
		{
			return prefValue;
		}
	}

	/**
	 * Adds the "_" + database suffix only for database-specific entries without an LDAP mapping or
	 * alias. For example, "colour" in "db1" becomes "colour_db1".
	 */
	private static String getDatabaseSpecificLabel( UserInfo usr, String name )
	{
		// See whether this attribute has a user profile entry
		ConfigEntry entry = PTUtility.getSystemData().GetUserProfileEntry( name );
		if ( null == entry )
		{
			return name;
		}

		// See whether this attribute needs database identification
		boolean haveMapping = null != PTUtility.getSystemData().GetLdapMappingEntry( name )
				|| null != PTUtility.getSystemData().GetLdapAliasEntry( name );

		return ( entry.GetUseDB() && !haveMapping ) ? name + "_" + usr.getDatabase() : name;
	}
}
