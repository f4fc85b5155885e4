package com.torlavex.cs.ldap;

import com.hcl.ds.ldap.LdapServiceProvider;
import com.hcl.ds.ldap.LdapUtil;
import com.hcl.ds.ldap.MultiDSHandler;
import com.hcl.ds.ldap.MultiDSHelper;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.dynamicroles.ProjectSecurityUsers;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.common.TDSInvalidCredentialsException;
import com.torlavex.tds.common.TDSPasswordInHistoryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.InvalidAttributeValueException;

import org.apache.log4j.Logger;

public class LdapUserUtilsAjax
{

	public static final String SCCS_ID = "@(#) %full_filespec: LdapUserUtilsAjax.java,43:java:W#1 %";

	private static Logger log = Logger.getLogger(LdapUserUtilsAjax.class);

	/*
	 * An ajax method for setting one user preference
	 * 
	 * @param sid is obtained from the cookie stored on the client.
	 * 
	 * @param pref contains the name of the preference to set
	 * 
	 * @param val contains the value of the preference
	 */
	public void setStringPreference(String sid, String pref, String val) throws AjaxException
	{
		// activateUser runs before anything else, so an unknown session fails before any
		// preference is touched.
		UserInfo userinfo = AjaxUtils.activateUser(sid);

		PTError error = new PTError();
		Hashtable prefs = new Hashtable(2);

		// Hashtable rejects null values, so a missing value is stored as the empty string.
		if (val == null)
			val = "";
		prefs.put(pref, val);
		try
		{
			UserPreferenceMgr.processPreferences(userinfo.getUser(), prefs, false, error);

		}
		catch (javax.naming.CommunicationException e)
		{
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
		}
		catch (javax.naming.NamingException e)
		{
			log.error(e.getMessage());
			throw new AjaxException(e.getMessage());
		}
	}

	/*
	 * queryAllUsers obtains all the users who match the passed in search criteria. The wildcard has to
	 * be taken into account, if there is one, for the user search.
	 * 
	 * @param sessionId represents the user session.
	 * 
	 * @param searchAttribute represents the attribute to search. One of the following:
	 * tdsSYNERGYUserName, sn, uid, cn or givenName.
	 * 
	 * @param searchValue contains the search string. The wildcard * can be used at the beginning
	 * and/or end of string.
	 * 
	 * @param excludeUsers List of userNames to exclude in the returned users.
	 * 
	 * @return list of ProfileBeans
	 */
	public List<ProfileBean> queryAllUsers(String sessionId, final String searchAttribute, final String searchValue, List<String> excludeUsers)
			throws AjaxException
	{

		AjaxUtils.activateUser(sessionId);

		try
		{
			String filter = buildSearchFilter(searchAttribute, searchValue);
			List<ProfileBean> foundProfiles = null;
			// Without LDAP, users come from the cache, which leaves out excludeUsers; with LDAP they
			// are removed after the merge below.
			if(!LdapUtil.isLDAPConfigured()){
				foundProfiles = LdapCacheService.getLdapUsersProfileBeans(filter, excludeUsers);
			}
			else{
				foundProfiles = LdapServiceProvider.listUsers(searchAttribute, searchValue);
				if (MultiDSHelper.isSecondaryLDAPConfigured()) {
					List<ProfileBean> secondaryDSProfiles = MultiDSHandler.listUsers(searchAttribute, searchValue);
					// The secondary directory is merged only when it returned users, and
					// removeDuplicateUsers_Profile's result replaces the primary list.
					if (secondaryDSProfiles.size() > 0) {
						List<ProfileBean> finalList = MultiDSHelper.removeDuplicateUsers_Profile(secondaryDSProfiles, foundProfiles);
						foundProfiles.clear();
						foundProfiles = finalList;
					}
				}
				foundProfiles.removeIf(p -> excludeUsers.contains(p.getUid()));
			}
			return foundProfiles;
		}
		catch (javax.naming.SizeLimitExceededException e)
		{
			throw new AjaxException(PTUtility.getSystemData().getResourceString("tooManyLdapUserResults"));
		}
		catch (javax.naming.CommunicationException e)
		{
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
		}
		catch (javax.naming.NamingException e)
		{
			throw new AjaxException(e.getMessage());
		}
		catch (com.torlavex.cs.ChangeRuntimeException e)
		{
			throw new AjaxException(e.getMessage());
		}
	}

	/*
	 * queryUsers obtains all the users who match the passed in search criteria. The wildcard has to be
	 * taken into account, if there is one, for the user search.
	 * 
	 * @param sessionId represents the user session.
	 * 
	 * @param searchAttribute represents the attribute to search. One of the following:
	 * tdsSYNERGYUserName, sn, uid, cn or givenName.
	 * 
	 * @param searchValue contains the search string. The wildcard * can be used at the beginning and/or
	 * end of string.
	 * 
	 * @return list of DisplayName
	 */
	public List<DisplayName> queryUsers(String sessionId, String searchAttribute, String searchValue) throws AjaxException
	{
		return queryLdapUsers(sessionId, searchAttribute, searchValue, false);
	}

	/*
	 * queryLdapUsers is similar to queryUsers, but can additionally mark potential SYNERGY users.
	 * 
	 * Like queryUsers, obtains all the users who match the passed in search criteria. The wildcard has
	 * to be taken into account, if there is one, for the user search.
	 * 
	 * @param sessionId represents the user session.
	 * 
	 * @param searchAttribute represents the attribute to search. One of the following:
	 * tdsSYNERGYUserName, sn, uid, cn or givenName.
	 * 
	 * @param searchValue contains the search string. The wildcard * can be used at the beginning and/or
	 * end of string.
	 * 
	 * @param markPotentialUsers is an indicator designating whether the found users that are potential
	 * users should be flagged as such.
	 * 
	 * @return list of DisplayNames.
	 */
	public List<DisplayName> queryLdapUsers(String sessionId, String searchAttribute, String searchValue, boolean markPotentialUsers) throws AjaxException
	{

		AjaxUtils.activateUser(sessionId);

		String filter = buildSearchFilter(searchAttribute, searchValue);
		String nameFormat = PTUtility.getSystemData().getUserNameFormat();
		List<DisplayName> users = new ArrayList<DisplayName>();

		try
		{ 
			if(!LdapUtil.isLDAPConfigured()){
				users = TDSService.getUserDisplayNames(
						TDSService.getUserListForCache(filter, nameFormat));
			}
			else{  
				users = LdapServiceProvider.getAllUsers(searchAttribute, searchValue); 

				if (MultiDSHelper.isSecondaryLDAPConfigured()){
					List<DisplayName> secondaryDSUsers = MultiDSHandler.getAllUsers(searchAttribute, searchValue);

					if (secondaryDSUsers.size() > 0){
						users.addAll(secondaryDSUsers);
						List<DisplayName> finalList = MultiDSHelper.removeDuplicateUsers_DisplayNames(users);
						users.clear();
						users = finalList;
					}
				}
			}
			// getAllPotentialUsers is fetched again for each user, and matching is by getName.
			if (markPotentialUsers)
			{
				for (DisplayName user : users)
				{
					if (ProjectSecurityUsers.getAllPotentialUsers().contains(user.getName()))
					{
						user.setAPotentialUser(true);
					}
				}
			}
			// Results come back sorted by DisplayName's natural order, whichever source supplied
			// them.
			Collections.sort(users);
		}
		catch (javax.naming.CommunicationException e)
		{
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
		}
		catch (SizeLimitExceededException e)
		{
			throw new AjaxException(PTUtility.getSystemData().getResourceString("tooManyLdapUserResults"));
		}
		catch (NamingException ne)
		{
			log.error(ne.getMessage());
			throw new AjaxException(ne.getMessage());
		}
		catch (ChangeRuntimeException e)
		{
			throw new AjaxException(e);
		}
		return users;
	}

	/*
	 * getUsers obtains the display names of all users.
	 * 
	 * @param sid represents the user session.
	 * 
	 * @return list of DisplayNames.
	 */
	private static String buildSearchFilter(String attribute, String value) throws AjaxException
	{
		// The attribute must start with a letter or digit and may then contain only letters,
		// digits, '.', ';' and '-'. A null attribute, or one holding '=' or a parenthesis, is
		// rejected before any filter is built.
		if (attribute == null || !attribute.matches("[A-Za-z0-9][A-Za-z0-9.;\\-]*"))
		{
			throw new AjaxException("Invalid search attribute");
		}
		// String.valueOf turns a null value into the text "null", which is then searched
		// literally.
		String text = String.valueOf(value);
		// The initial capacity allows one character for '='. Escapes add two characters each, and
		// the builder grows to fit them.
		StringBuilder sb = new StringBuilder(attribute.length() + text.length() + 1);
		sb.append(attribute).append('=');
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '\\':
					sb.append("\\5c");
					break;
				case '(':
					sb.append("\\28");
					break;
				case ')':
					sb.append("\\29");
					break;
				case '\0':
					sb.append("\\00");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

	public List<DisplayName> getUsers(String sid) throws AjaxException
	{

		AjaxUtils.activateUser(sid);
		String nameFormat = PTUtility.getSystemData().getUserNameFormat();
		List<DisplayName> users = new ArrayList<DisplayName>();

		try
		{
			if(!LdapUtil.isLDAPConfigured()){
				users = TDSService.getUserDisplayNames(
						TDSService.getUserListForCache(nameFormat));
			}
			else{
				users = LdapServiceProvider.getAllUserDisplayNames(nameFormat);

				if (MultiDSHelper.isSecondaryLDAPConfigured()){
					List<DisplayName> secondaryDS_userDisplayNames = new ArrayList<DisplayName>();

					secondaryDS_userDisplayNames = MultiDSHandler.getAllUserDisplayNames(nameFormat);

					// As with the search methods, primary and secondary names are concatenated and
					// then de-duplicated, and only when the secondary list is non-empty.
					if (secondaryDS_userDisplayNames.size() > 0){               
						users.addAll(secondaryDS_userDisplayNames);
						List<DisplayName> finalList = MultiDSHelper.removeDuplicateUsers_DisplayNames(users);
						users.clear();
						users = finalList;
					}
				}
			}
			Collections.sort(users);
		}
		catch (javax.naming.CommunicationException e)
		{
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
		}
		catch (NamingException ne)
		{
			log.error(ne.getMessage());
			throw new AjaxException(ne.getMessage());
		}
		catch (ChangeRuntimeException e)
		{
			throw new AjaxException(e);
		}
		return users;
	}

	/*
	 * getAllUsers returns a list of all TDS Synergy-specific users
	 */
	public List<ProfileBean> getAllUsers(String sessionId, List<String> excludeUsers) throws AjaxException
	{
		AjaxUtils.activateUser(sessionId);
		// The attribute "tdsSYNERGYUserName" with the value "*" yields the filter
		// "tdsSYNERGYUserName=*", which matches every user holding that attribute. The session is
		// activated again inside queryAllUsers.
		return queryAllUsers(sessionId, "tdsSYNERGYUserName", "*", excludeUsers);
	}

	/*
	 * getUsersWithCmRole method obtains a list of current Synergy users who have the specified CM Role
	 * assigned to them.
	 * 
	 * @param sessionId is obtained from the cookie stored on the client
	 * 
	 * @param role is a CM role name
	 * 
	 * @param excludeUsers List of userNames to exclude in the returned users.
	 * 
	 * @return list of ProfileBeans
	 */
	public static List<ProfileBean> getUsersWithCmRole(String sessionId, String role, List<String> excludeUsers) throws AjaxException
	{
		// A naming error other than a communication failure is reported to the caller as an
		// AjaxException.
		List<ProfileBean> users = new ArrayList<ProfileBean>();

		try
		{
			AjaxUtils.activateUser(sessionId);
			users = ServiceLocator.userQueryService().getUsersWithCmRole(role, excludeUsers);
		}
		catch (javax.naming.CommunicationException e)
		{
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
		}
		catch (NamingException ne)
		{
			log.error(ne.getMessage());
			throw new AjaxException(ne.getMessage());
		}
		catch (ChangeRuntimeException e)
		{
			throw new AjaxException(e);
		}

		return users;
	}

	/*
	 * getUserListWithCmRole method obtains a list of current Synergy users who have the specified CM
	 * Role assigned to them.
	 * 
	 * @param sessionId is obtained from the cookie stored on the client
	 * 
	 * @param role is a CM role name
	 * 
	 * @param excludeUsers List of userNames to exclude in the returned users.
	 * 
	 * @return sorted list of DisplayNames built from display name and uid
	 */
	public static List<DisplayName> getUserListWithCmRole(String sessionId, String role, List<String> excludeUsers) throws AjaxException
	{
		List<DisplayName> users = new ArrayList<DisplayName>();

		try
		{
			AjaxUtils.activateUser(sessionId);

			List<ProfileBean> profiles = ServiceLocator.userQueryService().getUsersWithCmRole(role, excludeUsers);
			for (ProfileBean profile : profiles)
			{
				// Each profile becomes a DisplayName pairing its display name with its uid.
				users.add(new DisplayName(profile.getDisplayName(), profile.getUid()));
			}
			Collections.sort(users);
		}
		catch (javax.naming.CommunicationException e)
		{
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
		}
		catch (NamingException ne)
		{
			log.error(ne.getMessage());
			throw new AjaxException(ne.getMessage());
		}
		catch (ChangeRuntimeException e)
		{
			throw new AjaxException(e);
		}

		return users;
	}

	/*
	 * ChangeUserPassword change the user password.
	 * 
	 * @param userName is user name of whom password will be changed
	 * 
	 * @param encodedOldPassword is old password in encoded format
	 * 
	 * @param encodedNewPassword is new password in encoded format
	 */
	public static String changeUserPassword(String userName, String encodedOldPassword, String encodedNewPassword) throws javax.naming.CommunicationException
	{

		String errorMsg = null;

		String oldPassword = RequestParameters.unencodePassword(encodedOldPassword);
		String newPassword = RequestParameters.unencodePassword(encodedNewPassword);

		// If any of the three values is null, no change is attempted and an error message is returned.
		if (userName != null && oldPassword != null && newPassword != null)
		{
			try
			{
				TDSService.changeUserPassword(userName, oldPassword, newPassword);
			}
			catch (javax.naming.directory.InvalidAttributeValueException e)
			{
				errorMsg = PTUtility.getSystemData().getResourceString("passwordRequired");
				log.error(e.getMessage());
			}
			catch (javax.naming.CommunicationException e)
			{
				log.error(e.getMessage());
				throw new javax.naming.CommunicationException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
			}
			catch (NamingException e)
			{
				errorMsg = PTUtility.getSystemData().getResourceString("java0481");
				log.error(e.getMessage());
			}
			catch (TDSException e)
			{
				log.error("Failed to change password...", e);
				if (e instanceof TDSPasswordInHistoryException)
				{
					errorMsg = PTUtility.getSystemData().getResourceString("tdsPasswdInHistory");
				}
				else if (e instanceof TDSInvalidCredentialsException)
				{
					errorMsg = PTUtility.getSystemData().getResourceString("tdsPasswdWrongOldPassword");
				}
				else
				{
					errorMsg = PTUtility.getSystemData().getResourceString("java0481");
				}
			}
		}
		else
		{
			errorMsg = PTUtility.getSystemData().getResourceString("java0481");
		}

		// The reply is a JavaScript call to loginResult, with errorMsg converted to a JS string
		// literal.
		return "loginResult(" + StringUtils.valueToJSString(errorMsg) + ");";
	}
}
