/*
 * Stores each user's browsable queries as XML plus a save time in epoch milliseconds on the entry
 * matched by "(cn=<user>Ext)", and reads back either the whole set or just the timestamp. Failed
 * reads give null or Long.MIN_VALUE and failed writes give false, so callers get results instead
 * of exceptions. The merge step joins the user's list with the administrator queries assigned to
 * that user, which it fetches through the cache service.
 */
package com.torlavex.cs.ldap;

import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.homepage.BrowsableQueries;
import com.torlavex.cs.homepage.BrowsableQueriesAssignment;
import com.torlavex.cs.homepage.BrowsableQuery;
import com.torlavex.cs.homepage.BrowsableQueryAssignmentMgr;
import com.torlavex.cs.homepage.UnknownBrowsableQueryException;
import com.torlavex.cs.user.UserInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads and writes a user's browsable queries (attributes scBrowse / scBrowseTimeStamp) on the user's
 * "<name>Ext" entry under the Preferences branch; "_SYSTEM_PREFERENCES" holds the administrator queries.
 * LdapCacheService caches what this class reads.
 */
public class LdapBrowsableQueriesMgr {

	private static final Logger LOG = Logger.getLogger(LdapBrowsableQueriesMgr.class);

	private static final String PREFERENCES_BASE_DN = "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";

	/**
	 * Null unless both the XML and its timestamp are stored and readable.
	 */
	public static BrowsableQueries getLdapBrowsableQueries(String username) {
		try {
			String[] keys = {"scBrowse", "scBrowseTimeStamp"};
			Map<String, String> values = TDSService.getObjectAttribtes(getSynergyPersonExtFilter(username), PREFERENCES_BASE_DN, keys);
			if (!values.containsKey(keys[0]) || !values.containsKey(keys[1]))
				return null;
			// A timestamp that is not a decimal long makes parseLong throw NumberFormatException,
			// and the catch turns that into a null result.
			return new BrowsableQueries(values.get(keys[0]), Long.parseLong(values.get(keys[1])));
		}
		catch (Exception e) {
			LOG.error("Failed to parse users browsable queries xml. " + e);
			return null;
		}
	}

	public static long getLdapBrowseTimeStamp(String username) {
		try {
			String[] keys = {"scBrowseTimeStamp"};
			Map<String, String> values = TDSService.getObjectAttribtes(getSynergyPersonExtFilter(username), PREFERENCES_BASE_DN, keys);
			if (values.containsKey(keys[0]))
				return Long.parseLong(values.get(keys[0]));
		}
		catch (Exception e) {
		}
		// Long.MIN_VALUE marks a missing or unreadable stamp; it is below any real millisecond
		// time, so it compares as older than every stored stamp.
		return Long.MIN_VALUE;
	}

	public static boolean setLdapBrowsableQueries(String username, String xmlString) {
		String filter = getSynergyPersonExtFilter(username);
		try {
			// Creates the user's Ext entry before the write when it does not exist, so a user with
			// no stored preferences can still save.
			if (!TDSService.doesObjectExist(filter, PREFERENCES_BASE_DN))
				TDSService.createSynergyPersonExtEntry(username);

			Hashtable<String, String> table = new Hashtable<String, String>();
			table.put("scBrowse", xmlString);
			table.put("scBrowseTimeStamp", String.valueOf(System.currentTimeMillis()));
			boolean result = TDSService.setObjectAttribtes(filter, PREFERENCES_BASE_DN, table);
			// A false result is logged at info and returned; an exception is logged with its stack
			// trace and also gives false.
			if (!result)
				LOG.info("Failed to update LDAP with users browsable queries for user: " + username);
			return result;
		}
		catch (Exception e) {
			LOG.error("Failed to save browsable queries in LDAP.", e);
			return false;
		}
	}

	/**
	 * Appends the administrator queries assigned to the user that the user does not already have.
	 */
	public static BrowsableQueries mergeUserWithAdminDefined(BrowsableQueries userQueries, UserInfo userInfo) {
		// With no assignment for the user there is nothing to add, and the user's queries come
		// back unchanged, even when they are null.
		BrowsableQueriesAssignment assignment = new BrowsableQueryAssignmentMgr().getUsersBrowsableQueriesAssignments(userInfo);
		if (assignment == null)
			return userQueries;

		BrowsableQueries adminQueries = LdapCacheService.getBrowsableQueries(userInfo, true, false, true);
		List<BrowsableQuery> queries = userQueries == null ? new ArrayList<BrowsableQuery>() : userQueries.getBrowsableQueries();
		// Example: the user has A and B and the assignment lists A and C; A is skipped because the
		// user's own copy wins, and C is appended after B, giving A, B, C.
		for (String name : assignment.getBrowsableQueries()) {
			boolean skip = false;
			for (BrowsableQuery query : queries) {
				if (name.equals(query.getName())) {
					skip = true;
					break;
				}
			}
			try {
				// If the admin queries could not be loaded, nothing is appended and the result
				// holds only the user's list.
				if (!skip && adminQueries != null)
					queries.add(adminQueries.getBrowsableQuery(name));
			}
			catch (UnknownBrowsableQueryException e) {
				// An assigned name with no matching admin query is logged and skipped, so the
				// remaining names are still merged.
				LOG.debug("User '" + userInfo.getUser() + "' has an invalid admin browsable query '" + name + "' assigned.");
			}
		}
		// The merged set is stamped Long.MIN_VALUE rather than with the user's stored timestamp.
		return new BrowsableQueries(queries, new ConfigFile(), Long.MIN_VALUE);
	}

	private static String getSynergyPersonExtFilter(String username) {
		// For user1 this gives "(cn=user1Ext)"; the name is inserted as given.
		return "(cn=" + username + "Ext)";
	}
}
