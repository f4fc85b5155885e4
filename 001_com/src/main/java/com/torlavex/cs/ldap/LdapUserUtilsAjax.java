package com.torlavex.cs.ldap;

import com.hcl.ds.ldap.LdapServiceProvider;
import com.hcl.ds.ldap.LdapUtil;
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
import java.util.Iterator;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.InvalidAttributeValueException;

import org.apache.log4j.Logger;

/**
 * A class of support methods for user/group LDAP lookup in webed.
 */
public class LdapUserUtilsAjax {
	public static final String SCCS_ID =
		"@(#) %full_filespec: LdapUserUtilsAjax.java,38:java:W#1 %"; //$NON-NLS-1$

	private static Logger log = Logger.getLogger(LdapUserUtilsAjax.class);

	/**
	 * Escapes the LDAP filter special characters (RFC 4515) in a filter
	 * component, leaving the '*' wildcard intact.
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\5c"); //$NON-NLS-1$
				break;
			case '(':
				sb.append("\\28"); //$NON-NLS-1$
				break;
			case ')':
				sb.append("\\29"); //$NON-NLS-1$
				break;
			case '\u0000':
				sb.append("\\00"); //$NON-NLS-1$
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}



	/**
	 * Set a user preference using WebED.
	 * Note that if preferenceValue was null an empty string rather than a
	 * null will be stored as the value of the preference.
	 *
	 * @param authUser is the name of the logged in user
	 * @param preferenceName the name of preference to set
	 * @param preferenceValue the value to assign to the named preference
	 */
	public void setStringPreference(String authUser, String preferenceName,
			String preferenceValue) throws AjaxException {

		UserInfo ui = AjaxUtils.activateUser(authUser);
		PTError error = new PTError();
		Hashtable<String,String> oHash = new Hashtable<String,String>(2);

		oHash.put(preferenceName, preferenceValue == null ? "" : preferenceValue); //$NON-NLS-1$

		try {
			UserPreferenceMgr.processPreferences(ui.getUser(),oHash, false,error);
		} catch (CommunicationException e) {
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable")); //$NON-NLS-1$
		} catch (NamingException e) {
			log.error(e.getMessage());
			throw new AjaxException(e.getMessage());
		}
	}

	/**
	 * Search method for the user query.  Finds all LDAP entries which
	 * fit the filter and returns the set of ProfileBeans so that the webed
	 * client can decide what to show and display the results using one of
	 * several methods.
	 */
	public List<ProfileBean> queryAllUsers(String authUser, String filterAttr, String filterStr, List<String> groups)
			throws AjaxException {

		AjaxUtils.activateUser(authUser);
		try {
			String filter = escapeFilterValue(filterAttr) + "=" + escapeFilterValue(filterStr); //$NON-NLS-1$

			List<ProfileBean> users = null;
		    if (LdapUtil.isLDAPConfigured()) {
		    	users = LdapServiceProvider.listUsers(filterAttr, filterStr);
		    	users.removeIf(p -> groups.contains(p.getUid()));
		    } else {
		    	users = LdapCacheService.getLdapUsersProfileBeans(filter, groups);
		    }
			return users;
		} catch (SizeLimitExceededException e) {
			/**
			 * Show error to user if too many matches.
			 */
			throw new AjaxException(PTUtility.getSystemData().getResourceString("tooManyLdapUserResults")); //$NON-NLS-1$
		} catch (CommunicationException e) {
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable")); //$NON-NLS-1$

		} catch (NamingException e) {
			throw new AjaxException(e.getMessage());
		} catch (ChangeRuntimeException e) {
			throw new AjaxException(e.getMessage());
		}
	}


	/**
	 * Search method for the user query.  Finds all LDAP entries which
	 * fit the filter and returns a list of just display names pulled
	 * from the ProfileBeans.
	 *
	 */
	public List<DisplayName> queryUsers(String authUser, String filterAttr, String filterStr)
			throws AjaxException {
		return queryLdapUsers(authUser, filterAttr, filterStr, false);
	}

	public List<DisplayName> queryLdapUsers(String authUser, String filterAttr, String filterStr, boolean markPotential)
			throws AjaxException {

		AjaxUtils.activateUser(authUser);
		String filter = escapeFilterValue(filterAttr) + "=" + escapeFilterValue(filterStr); //$NON-NLS-1$

		String nameAttribute = PTUtility.getSystemData().getUserNameFormat();

		List<DisplayName> displayNames = new ArrayList<DisplayName>();

		try {
		    if (LdapUtil.isLDAPConfigured()) {
		    	displayNames = LdapServiceProvider.getAllUsers(filterAttr, filterStr);
		    } else {
		    	List<ProfileBean> userList = TDSService.getUserListForCache(filter, nameAttribute);
		    	displayNames = TDSService.getUserDisplayNames(userList);
		    }

	    	if (markPotential) {
 		    	/* flag all matching users who are potential users */
	           Iterator<DisplayName> iter = displayNames.iterator();
	           while (iter.hasNext()) {
		           DisplayName dn = (DisplayName) iter.next();
		           if (ProjectSecurityUsers.getAllPotentialUsers().contains(dn.getName()) ) {
			           dn.setAPotentialUser(true);
		           }
	           }
	       }

		   Collections.sort(displayNames);
		} catch (CommunicationException e) {
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable")); //$NON-NLS-1$
		} catch (NamingException e) {
			log.error(e.getMessage());
			throw new AjaxException(e.getMessage());
		} catch (ChangeRuntimeException e) {
			throw new AjaxException(e);
		}
		return displayNames;
	}

	/**
	 * Returns the display names of all users.
	 *
	 */
	public List<DisplayName> getUsers(String authUser)
			throws AjaxException {

		AjaxUtils.activateUser(authUser);
		String nameAttribute = PTUtility.getSystemData().getUserNameFormat();

		List<DisplayName> dn = new ArrayList<DisplayName>();

		try {
		    if (LdapUtil.isLDAPConfigured()) {
		    	dn = LdapServiceProvider.getAllUserDisplayNames(nameAttribute);
		    } else {
		    	List<ProfileBean> allUser = TDSService.getUserListForCache(nameAttribute);
		    	dn = TDSService.getUserDisplayNames(allUser);
		    }
			Collections.sort(dn);
		} catch (CommunicationException e) {
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable")); //$NON-NLS-1$
		} catch (NamingException e) {
			log.error(e.getMessage());
			throw new AjaxException(e.getMessage());
		} catch (ChangeRuntimeException e) {
			throw new AjaxException(e);
		}
		return dn;
	}


	public List<ProfileBean> getAllUsers(String authUser, List<String> groups)
			throws AjaxException {

		AjaxUtils.activateUser(authUser);

		return queryAllUsers(authUser, "tdsSYNERGYUserName", "*", groups);
	}

	/**
	 * Search method to find all users with a given cm role.
	 * @param roleName the rolename to filter for
	 * @param groups list of groups passed on to the query
	 */
	public static List<ProfileBean> getUsersWithCmRole(String authUser, String roleName, List<String> groups)
			throws AjaxException {
		List<ProfileBean> users = new ArrayList<ProfileBean>();
		try {
			AjaxUtils.activateUser(authUser);
			users = ServiceLocator.userQueryService().getUsersWithCmRole(roleName, groups);

		} catch (CommunicationException e) {
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable")); //$NON-NLS-1$
		} catch (NamingException e) {
			log.error(e.getMessage());
			throw new AjaxException(e.getMessage());
		} catch (ChangeRuntimeException e) {
			throw new AjaxException(e);
		}
		return users;
	}

	/**
	 * Search method to find all users with a given cm role and returns a
	 * list of DisplayName.
	 * @param roleName the rolename to filter for
	 * @param groups list of groups passed on to the query
	 */
	public static List<DisplayName> getUserListWithCmRole(String authUser, String roleName, List<String> groups)
			throws AjaxException {
		List<DisplayName> userList = new ArrayList<DisplayName>();
		try {
			AjaxUtils.activateUser(authUser);
			List<ProfileBean> users = ServiceLocator.userQueryService().getUsersWithCmRole(roleName, groups);
			Iterator<ProfileBean> iter = users.iterator();
			while(iter.hasNext()) {
				ProfileBean pb = (ProfileBean) iter.next();
				DisplayName dn = new DisplayName(pb.getDisplayName(), pb.getUid());
				userList.add(dn);
			}
			Collections.sort(userList);

		} catch (CommunicationException e) {
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable")); //$NON-NLS-1$
		} catch (NamingException e) {
			log.error(e.getMessage());
			throw new AjaxException(e.getMessage());
		} catch (ChangeRuntimeException e) {
			throw new AjaxException(e);
		}
		return userList;
	}

	public static String changeUserPassword(String userid,
			String encodedNewPassword, String encodedOldPassword) throws CommunicationException {
	    String changePasswordResult = null; // Null means success

		String passNew = RequestParameters.unencodePassword(encodedNewPassword);
		String passOld = RequestParameters.unencodePassword(encodedOldPassword);

		if ( userid != null && passNew != null && passOld != null) {
			try {
				TDSService.changeUserPassword(userid, passOld, passNew);
			} catch (InvalidAttributeValueException ex) {
				changePasswordResult = PTUtility.getSystemData().getResourceString("passwordRequired"); //$NON-NLS-1$
				log.error(ex.getMessage());
			} catch (CommunicationException e) {
				log.error(e.getMessage());
				throw new CommunicationException(PTUtility.getSystemData().getResourceString("authServerUnavailable")); //$NON-NLS-1$
			} catch (NamingException e) {
				changePasswordResult = PTUtility.getSystemData().getResourceString("java0481"); //$NON-NLS-1$
				log.error(e.getMessage());
			} catch (TDSException e) {
				log.error("Failed to change password...", e);
				if ( e instanceof TDSPasswordInHistoryException ) {
					changePasswordResult = PTUtility.getSystemData().getResourceString("tdsPasswdInHistory"); //$NON-NLS-1$
				}
				else if ( e instanceof TDSInvalidCredentialsException ) {
					changePasswordResult = PTUtility.getSystemData().getResourceString("tdsPasswdWrongOldPassword"); //$NON-NLS-1$
				} else {
					changePasswordResult = PTUtility.getSystemData().getResourceString("java0481");
				}
			}
		} else {
			changePasswordResult = PTUtility.getSystemData().getResourceString("java0481"); //$NON-NLS-1$
		}

		return "loginResult(" + StringUtils.valueToJSString(changePasswordResult) + ");"; //$NON-NLS-1$ //$NON-NLS-2$

	}


}
