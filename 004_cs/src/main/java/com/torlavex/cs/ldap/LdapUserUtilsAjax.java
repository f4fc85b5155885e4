/*
 * Serves browser Ajax calls that read and change directory user data. Each public method first
 * calls AjaxUtils.activateUser with the site id, then delegates to LdapCacheService, TDSService,
 * UserPreferenceMgr or the user query service. Directory failures become an AjaxException: a
 * CommunicationException is mapped to the localized authServerUnavailable text, and other naming
 * or runtime failures pass on their own message. User searches build an attr=value filter from
 * escaped parts, and the display-name lists are returned sorted. Password change is the exception
 * to this pattern: it reports its outcome as a JavaScript snippet and throws only on communication
 * failure.
 */
package com.torlavex.cs.ldap;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.RequestParameters;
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

public class LdapUserUtilsAjax {
    
	public static final java.lang.String SCCS_ID = "@(#) %full_filespec: LdapUserUtilsAjax.java,32:java:W#1 %";

	private static Logger log = Logger.getLogger(LdapUserUtilsAjax.class);

      	/**
	 * Set user's string preference.
	 */
	public void setStringPreference(String siteId, String key, String value)
	throws AjaxException {
        // The UserInfo returned by activateUser supplies the user whose preference is written.
        UserInfo userInfo = AjaxUtils.activateUser(siteId);
        PTError error = new PTError();
        
        // A null value is stored as an empty string because Hashtable throws NullPointerException
        // for null values.
        Hashtable preferences = new Hashtable(2);
        preferences.put(key, value == null ? "" : value);
        try {
            UserPreferenceMgr.processPreferences(userInfo.getUser(), preferences, false, error);
        } catch( CommunicationException ce ) {
            // This catch must stay before the NamingException one, because CommunicationException
            // is a subclass of NamingException and would otherwise be unreachable.
            throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
        } catch(NamingException e) {
            // Other naming failures are logged and reported to the caller.
            log.error(e.getMessage());
            throw new AjaxException(e.getMessage());
        }
	}

	/**
	 * Returns profile beans for users matching filterAttr=filterValue, limited to requestedAttrs.
	 * Both sides are escaped, so parentheses, backslashes and NULs become hex escapes while '*'
	 * passes through. For example, attribute cn with value a(b* gives the filter cn=a\28b*.
	 */
	public List<ProfileBean> queryAllUsers(String siteId, String filterAttr, String filterValue, List<String> requestedAttrs) throws AjaxException {
		AjaxUtils.activateUser(siteId);
		try {
			return LdapCacheService.getLdapUsersProfileBeans(escapeFilterValue(filterAttr)+"="+escapeFilterValue(filterValue), requestedAttrs);
		} catch (SizeLimitExceededException e) {
			// SizeLimitExceededException is a NamingException subclass, so this catch must come
			// before the general naming catch for the too-many-results text to be shown.
			throw new AjaxException(PTUtility.getSystemData().getResourceString("tooManyLdapUserResults"));
		} catch( CommunicationException ce ) {
            throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
        } catch( NamingException ne ) {
            throw new AjaxException(ne.getMessage());
        } catch( ChangeRuntimeException ce ) {
            throw new AjaxException(ce.getMessage());
        }
	}
	
	/**
	 * Searches with the escaped filter and converts the matches to display names in the configured
	 * user name format. The list is then sorted by DisplayName's natural order.
	 */
	public List<DisplayName> queryUsers(String siteId, String filterAttr, String filterValue) throws AjaxException {
		AjaxUtils.activateUser(siteId);
		String searchString = escapeFilterValue(filterAttr) + "=" + escapeFilterValue(filterValue);
		String format = PTUtility.getSystemData().getUserNameFormat();
		// Every failure path below throws, so the returned list is always the sorted search
		// result.
		List<DisplayName> sortedList= new ArrayList<DisplayName>();
		try	{
			List<UserInfo> userlist= TDSService.getUserListForCache(searchString, format);
			sortedList= TDSService.getUserDisplayNames(userlist);
			Collections.sort(sortedList);
		} catch(CommunicationException ce ) {
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
		} catch(NamingException e) {
			// Other naming failures are logged and reported to the caller.
			log.error(e.getMessage());
			throw new AjaxException(e.getMessage());
		} catch(ChangeRuntimeException ce) {
	     	// Unlike the naming branch, the runtime exception is wrapped whole rather than by its
	     	// message.
	     	throw new AjaxException(ce);
		}
		return sortedList;
	}

	/**
	 * Works like queryUsers but uses the unfiltered getUserListForCache overload, so every cached
	 * user is listed.
	 */
	public List<DisplayName> getUsers(String siteId) throws AjaxException {
		AjaxUtils.activateUser(siteId);
		String format = PTUtility.getSystemData().getUserNameFormat();
		List<DisplayName> sortedList= new ArrayList<DisplayName>();
		try	{
			List<UserInfo> userlist= TDSService.getUserListForCache(format);
			sortedList= TDSService.getUserDisplayNames(userlist);
			Collections.sort(sortedList);
		} catch(CommunicationException ce ) {
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
		} catch(NamingException e) {
			log.error(e.getMessage());
			throw new AjaxException(e.getMessage());
		} catch(ChangeRuntimeException ce) {
	     	throw new AjaxException(ce);
		}
		return sortedList;
	}
	
	// Escapes LDAP filter special characters, keeping '*' so wildcard searches still work
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		// The initial capacity is the input length; each escape adds two characters beyond it.
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// called from Ajax, so failures are reported as AjaxException
	public List<ProfileBean> getAllUsers(String siteId, List<String> requestedAttrs) throws AjaxException {
		AjaxUtils.activateUser(siteId);
		// A wildcard on tdsSYNERGYUserName matches every entry that has that attribute, with the
		// same error mapping as queryAllUsers.
		return queryAllUsers(siteId, "tdsSYNERGYUserName", "*", requestedAttrs);
	}

	/**
	 * A non-communication naming failure is logged and reported as an AjaxException.
	 */
	public static List<ProfileBean> getUsersWithCmRole(String siteId, String cmRole, List<String> attributes) throws AjaxException {
		List<ProfileBean> list = new ArrayList<ProfileBean>();
		try {
			// activateUser is called inside the try here, so any CommunicationException,
			// NamingException or ChangeRuntimeException it raises is converted by the catches
			// below.
			AjaxUtils.activateUser(siteId);
			list = ServiceLocator.userQueryService().getUsersWithCmRole(cmRole, attributes);
		} catch(CommunicationException ce ) {
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
		} catch(NamingException e) {
			log.error(e.getMessage());
			throw new AjaxException(e.getMessage());
		} catch(ChangeRuntimeException ce) {
	     	throw new AjaxException(ce);
		}
		return list;
	}

	/**
	 * Fetches the same role members as getUsersWithCmRole but reduces each ProfileBean to a
	 * DisplayName built from its display name and uid. The resulting list is sorted.
	 */
	public static List<DisplayName> getUserListWithCmRole(String siteId, String cmRole, List<String> attributes) throws AjaxException {
		List<DisplayName> list = new ArrayList<DisplayName>();
		try {
			AjaxUtils.activateUser(siteId);
			List<ProfileBean> users = ServiceLocator.userQueryService().getUsersWithCmRole(cmRole, attributes);
			for(ProfileBean pb: users) {
				DisplayName dn = new DisplayName(pb.getDisplayName(), pb.getUid());
				list.add(dn);
			}
			Collections.sort(list);

		} catch(CommunicationException ce ) {
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
		} catch(NamingException e) {
			log.error(e.getMessage());
			throw new AjaxException(e.getMessage());
		} catch(ChangeRuntimeException ce) {
	     	throw new AjaxException(ce);
		}
		return list;
	}
	
	/**
	 * Returns a JavaScript call "loginResult(msg);" for the client to run. A null msg means
	 * success; when any input is null after unencoding, an error message is returned.
	 */
	public static String changeUserPassword(String userName, 
			String oldPassword, String newPassword) throws CommunicationException {

		String msg = null;

        // Unencode passwords
		oldPassword = RequestParameters.unencodePassword(oldPassword);
		newPassword = RequestParameters.unencodePassword(newPassword);

        if ( userName == null || oldPassword == null || newPassword == null ) {
        	msg = PTUtility.getSystemData().getResourceString("java0481"); //The user ID and password entered are incorrect
        } else {
			try {
				// The argument order is user, new password, old password, which reverses the order
				// of this method's parameters.
				TDSService.changeUserPassword(userName, newPassword, oldPassword);
				
			} catch( InvalidAttributeValueException e ) {
				msg = PTUtility.getSystemData().getResourceString("passwordRequired"); //Please specify a new password for changing user password
				log.error(e.getMessage());
			} catch( CommunicationException ce ) {
				log.error(ce.getMessage());
				// A communication failure is the only case that leaves as an exception, rethrown
				// with the localized authServerUnavailable text. This catch must precede the
				// NamingException catch, its superclass.
				throw new CommunicationException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
			} catch( NamingException ne ) {
				// Any other naming failure is reported to the user as incorrect credentials.
				msg = PTUtility.getSystemData().getResourceString("java0481"); //The user ID and password entered are incorrect
				log.error(ne.getMessage());
			} catch( TDSException tds ) {
				log.error("Failed to change password...", tds);
				// The specific TDS subclasses choose the message; any other TDSException falls
				// back to the generic credentials text.
				if( tds instanceof TDSPasswordInHistoryException )
					msg = PTUtility.getSystemData().getResourceString("tdsPasswdInHistory");
				else if( tds instanceof TDSInvalidCredentialsException )
					msg = PTUtility.getSystemData().getResourceString("tdsPasswdWrongOldPassword"); // Incorrect existing password
				else
					msg = PTUtility.getSystemData().getResourceString("java0481"); //The user ID and password entered are incorrect
			}
		}

        // StringUtils.valueToJSString turns msg into a JavaScript literal, which becomes the
        // single argument of loginResult.
        return "loginResult(" + StringUtils.valueToJSString(msg) + ");";
	}    
}
