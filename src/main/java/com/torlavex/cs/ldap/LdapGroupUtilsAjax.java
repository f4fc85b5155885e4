package com.torlavex.cs.ldap;

import com.hcl.ds.ldap.LdapServiceProvider;
import com.hcl.ds.ldap.LdapUtil;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;

/**
 * A class of support methods for Group and User LDAP lookup in webed.
 */
public class LdapGroupUtilsAjax {
	public static final String SCCS_ID =
		"@(#) %full_filespec: LdapGroupUtilsAjax.java,22:java:W#1 %"; //$NON-NLS-1$

	/**
	 * Find a list of all the groups in the LDAP (restricted to those whose
	 * names match the filter value pass in).
	 * @param authUser the authenticated user
	 * @param groupFilter a user provided filter value which can be used to
	 * reduce the full set of results (may be null)
	 * @return A list of group names.
	 */
	public List<String> queryGroups(String authUser, String groupFilter) throws AjaxException {
		// This is called outside the try, so any exception it raises reaches the caller unchanged
		// rather than being mapped by the catches below.
		AjaxUtils.activateUser(authUser);
		try {
			List<String> groups = LdapGroupUtils.getGroups(groupFilter);
			// This re-sorts case-insensitively over the natural order applied by getGroups:
			// ["Zeta", "admins"] stays that way under natural order but becomes ["admins", "Zeta"]
			// here.
			Collections.sort(groups, String.CASE_INSENSITIVE_ORDER);
			return groups;
		} catch (SizeLimitExceededException e) {
			// SizeLimitExceededException and CommunicationException are subclasses of
			// NamingException, so these catches must stay ahead of the generic one, or they would
			// be unreachable and fail compilation.
			throw new AjaxException(PTUtility.getSystemData().getResourceString("tooManyLdapGroupResults")); //$NON-NLS-1$
		} catch (CommunicationException e) {
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable")); //$NON-NLS-1$

		} catch (NamingException e) {
			throw new AjaxException(e);
		}
	}

	/**
	 * Get a list of the members of the chosen LDAP group.
	 * @param authUser the authenticated user
	 * @param dn group name
	 * @param recursive whether to get members for nested groups in this one
	 * and so forth for their nested groups and so forth
	 * @return A list of the group members.
	 */
	public List<DisplayName> getMembers(String authUser, String dn, boolean recursive)
            throws AjaxException {
		AjaxUtils.activateUser(authUser);
		return getMembers(dn, recursive);
	}

	private List<DisplayName> getMembers(String group, boolean recursive)
			throws AjaxException {

		try {
                   // recursive is passed as includeGroups, which only the TDS path uses.
                   return LdapGroupUtils.getGroupMembers(group, recursive);
                } catch (CommunicationException e) {
                   throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable")); //$NON-NLS-1$

                } catch (NamingException e) {
                   throw new AjaxException(e);
		}
	}

	/**
	 * Search method for the group member query.  Finds all LDAP entries which
	 * fit the filter and returns the set of ProfileBeans so that the webed
	 * client can decide what to show and display the results using one of
	 * several methods.
	 * @return List of ProfileBeans for the actual members of this LDAP group
	 * @throws AjaxException if there was an error doing the query.
	 */
	public List<ProfileBean> getMemberProfiles(String authUser, String userFilter) throws AjaxException {

		AjaxUtils.activateUser(authUser);
		try {
			List<String> emptyMembers = Collections.emptyList();
			List<ProfileBean> members = new ArrayList<ProfileBean>();
		    if (LdapUtil.isLDAPConfigured()) {
		    	members = LdapServiceProvider.getMatchingGroupMembers(userFilter);
		    } else {
		    	// Without LDAP, the cache service gets the filter and an empty, immutable member
		    	// list.
		    	members = LdapCacheService.getLdapGroupMembersProfileBeans(userFilter, emptyMembers, false);
		    }
			return members;
		} catch (CommunicationException e) {
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable")); //$NON-NLS-1$

		} catch (NamingException e) {
			throw new AjaxException(e);
		} catch (ChangeRuntimeException e) {
			throw new AjaxException(e);
		}
	}



}
