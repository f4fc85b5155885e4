package com.torlavex.cs.ldap;

import com.hcl.cm.ldap.client.LdapException;
import com.hcl.ds.ldap.LdapServiceProvider;
import com.hcl.ds.ldap.LdapUtil;
import com.torlavex.cs.user.DisplayName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;

import org.apache.log4j.Logger;

/**
 * Static facade over the group directory. Reads use LdapServiceProvider when LDAP is configured
 * and TDSService otherwise, while writes always go to TDSService.
 */
public final class LdapGroupUtils {
	static final Logger log = Logger.getLogger(LdapGroupUtils.class);
	private LdapGroupUtils() {
		super();
	}
	
	/**
	 * Creates a tds group
	 *
	 * @param name the name of the group to create
	 * @param description the description of the group to create
	 */
	public static void createAGroup(String name, String description)throws NamingException,TdsChangeException 
	{
		TDSService.createAGroup(name, description);
	}
	
	/**
	 * Deletes a tds group
	 *
	 * @param name the name of the group to delete
	 */
	public static void deleteAGroup(String name)throws NamingException,TdsChangeException 
	{
		TDSService.deleteAGroup(name);
	}
	
	/**
	 * Adds user or group to a tds group
	 *
	 * @param groupName the name of the group to add to
	 * @param userOrGroupName the name of the user/group to add
	 */
	public static void addUserOrGroupToGroup(String groupName, String userOrGroupName)throws NamingException,TdsChangeException 
	{
		TDSService.addUserOrGroupToGroup(groupName, userOrGroupName);
	}
	/**
	 * Get the list of group dns for a single user
	 *
	 * @param uid the user's id
	 * @return the list of groups this user belongs to
	 */
	public static List<String> getUsersGroups(String uid) {
		List<String> result = TDSService.getTDSUsersGroups(uid);
		// This sorts in place, so the list returned by the service must be modifiable.
		Collections.sort(result);
		return result;
	}
	
	/**
	 * Get the group list for a given group patternString
	 *
	 * @param groupPattern the filter for possible group cn values
	 * @return the list of all groups found (uses the filter syntax)
	 */
	public static List<String> getGroups(String groupPattern) throws SizeLimitExceededException, NamingException {
		List<String> result = new ArrayList<String>();
		if (LdapUtil.isLDAPConfigured()) {
			try {
				// If the provider throws LdapException, the error is logged and rethrown
				// as a NamingException.
				result = LdapServiceProvider.getGroup(groupPattern);
			} catch (LdapException e) {
				log.error(e.getMessage());
				NamingException ne = new NamingException(e.getMessage());
				ne.setRootCause(e);
				throw ne;
			}
		} else {
			result = TDSService.getGroups(groupPattern, "cn");
		}
		Collections.sort(result);
		return result;
	}
	
	/**
	 * Get the list of group members for a given group DN value
	 *
	 * @param groupDN the DN of the group to find members of
	 * @return the list of users in this group
	 * @throws NamingException when an error occurs querying LDAP
	 */
	public static List<DisplayName> getGroupMembers(String groupDN, boolean includeGroups) throws NamingException {
		List<DisplayName> result = new ArrayList<DisplayName>();
		if (LdapUtil.isLDAPConfigured()) {
			// includeGroups is not passed on here; only the TDS lookup uses it.
			result = LdapServiceProvider.getGroupMembers(groupDN);
		} else {
			result = TDSService.getGroupMembers(groupDN, includeGroups);
			
		}
		// This orders by DisplayName's own comparison, so both backends must return a modifiable
		// list.
		Collections.sort(result);
		return result;
	}
	
	/**
	 * does user exists in a tds group
	 *
	 * @param uid the user's id
	 * @param groupDN- the group name
	 */
	public static boolean doesUserExistInGroup(String uid,String groupDN) {
		return TDSService.doesUserExistInGroup(uid, groupDN);
	}
}
