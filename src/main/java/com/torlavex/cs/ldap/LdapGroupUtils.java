package com.torlavex.cs.ldap;

import com.torlavex.cs.user.DisplayName;

import java.util.Collections;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;

import org.apache.log4j.Logger;

/**
 * This class consists exclusively of static methods used to perform operations
 * on LDAP groups through the call to the TDSService object (e.g., create group).
 */
public final class LdapGroupUtils {

	final static Logger log = Logger.getLogger(LdapGroupUtils.class);

    /**
     * Not instantiable; all members are static.
     */
    private LdapGroupUtils() {
    }
    
	/**
	 * Create an LDAP group with the specified name and description.
	 * @param groupName The group name, e.g. "Widget Development".
	 * @param description The description to associate with the group.
	 * @return true if group created
	 * @throws NamingException 
	 */
	public static boolean createAGroup (String groupName, String description) throws NamingException {
		return TDSService.createAGroup(groupName, description);
	}

	/**
	 * Delete an LDAP group with the specified name.
	 * @param groupName The group name
	 * @return true - if group is deleted.
	 */
	public static boolean deleteAGroup (String groupName) {
		boolean deleted = false;
		try {
			deleted =  TDSService.deleteAGroup(groupName);
		} catch (InvalidNameException e) {
			log.info(e.getMessage());
		}
		return deleted;
	}

	/**
	 * Add the user or group "nameToAdd" to the group "toGroup".
	 * @param nameToAdd The user or group to add. 
	 * @param toGroup The group name, e.g. "Widget Development".
	 * @return true if added
	 */
	public static boolean addUserOrGroupToGroup (String nameToAdd, String toGroup){
		return TDSService.addUserOrGroupToGroup(nameToAdd, toGroup);
	}	

	/**
	 * Returns the sorted list of groups the supplied changeUserID is a member of.
	 * @param changeUserID The user identifier, e.g. "jqp".
	 * @return A list of group names
	 */
	public static List<String> getUsersGroups (String changeUserID){
		List<String> allgroupBeans = TDSService.getTDSUsersGroups(changeUserID);
		// Sorts the list returned by TDSService in place, so that list must be modifiable.
		Collections.sort(allgroupBeans);
		return allgroupBeans;
	}


	/**
	 * Returns the sorted names of the LDAP groups
	 * specified by the filterString parameter.
	 * @param filterString The LDAP query to select the LDAP entries to return.
	 * @return A sorted list of group names.
	 * @throws NamingException in case of a naming exception
	 * @throws SizeLimitExceededException 
	 */
	public static List<String> getGroups(String filterString) throws SizeLimitExceededException, NamingException{
		List<String> userList = TDSService.getGroups(filterString, "cn");
		// Sorts the list returned by TDSService in place, so that list must be modifiable.
		Collections.sort(userList);
		return userList;
	}
	
	
	/**
	 * Returns a list of the members of the named LDAP group.
	 * @param groupName The name of the group to enumerate, e.g. "Widget Development".
	 * @param recurse Whether to recurse through sub-groups or not.
	 * @return A sorted list of the display names of the members.
	 * @throws NamingException in case of a naming exception
	 */
	public static List<DisplayName> getGroupMembers (String groupName, boolean recurse) throws NamingException{
		List<DisplayName> displayNames;
		displayNames = TDSService.getGroupMembers(groupName, recurse);
		// Sorts in place by the natural order of DisplayName, so the returned list must be
		// modifiable.
		Collections.sort(displayNames);
		return displayNames;
	}

	/**
	 * Check if the specified user exists in the named LDAP group.
	 * @param userID The user identifier, e.g. "jqp".
	 * @param groupName The name of the group to enumerate, e.g. "Widget Development".
	 * @return true if found, false otherwise.
	 */
	public static boolean doesUserExistInGroup (String userID, String groupName){
		boolean found;
		found = TDSService.doesUserExistInGroup(userID, groupName);
		return found;
	}
}
