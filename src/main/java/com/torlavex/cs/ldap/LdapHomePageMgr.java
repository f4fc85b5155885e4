package com.torlavex.cs.ldap;

import com.torlavex.cs.homepage.HomePage;
import com.torlavex.cs.homepage.HomePageAssignment;
import com.torlavex.cs.homepage.HomePageAssignmentMgr;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.homepage.HomePagesFactory;
import com.torlavex.cs.homepage.UnknownHomePageException;
import com.torlavex.cs.user.UserInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads and writes a user's home pages (attributes scHomePage / scHomePageTimeStamp) on the user's
 * "<name>Ext" entry under the Preferences branch; "_SYSTEM_PREFERENCES" holds the administrator pages.
 * LdapCacheService caches what this class reads.
 */
public class LdapHomePageMgr {

	private static final Logger LOG = Logger.getLogger(LdapHomePageMgr.class);

	private static final String PREFERENCES_BASE_DN = "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";

	/**
	 * Null when nothing is stored or the XML cannot be read; a missing timestamp gives 0.
	 */
	public static HomePages getLdapHomePages(String username) {
		try {
			String[] keys = {"scHomePage", "scHomePageTimeStamp"};
			Map<String, String> values = TDSService.getObjectAttribtes(getSynergyPersonExtFilter(username), PREFERENCES_BASE_DN, keys);
			long timeStamp = values.containsKey(keys[1]) ? Long.parseLong(values.get(keys[1])) : 0;
			return new HomePagesFactory(values.get(keys[0]), timeStamp).getHomePages();
		}
		catch (Exception e) {
			LOG.error("Failed to parse users home page xml. " + e);
			return null;
		}
	}

	/**
	 * Long.MIN_VALUE when the attribute is missing or cannot be read.
	 */
	public static long getLdapHomePageTimeStamp(String username) {
		try {
			String[] keys = {"scHomePageTimeStamp"};
			Map<String, String> values = TDSService.getObjectAttribtes(getSynergyPersonExtFilter(username), PREFERENCES_BASE_DN, keys);
			if (values.containsKey(keys[0]))
				return Long.parseLong(values.get(keys[0]));
		}
		catch (Exception e) {
		}
		return Long.MIN_VALUE;
	}

	/**
	 * Writes the XML and a new timestamp, creating the user's extension entry first when missing.
	 */
	public static boolean setLdapHomePages(String username, String xmlString) {
		String filter = getSynergyPersonExtFilter(username);
		try {
			if (!TDSService.doesObjectExist(filter, PREFERENCES_BASE_DN))
				TDSService.createSynergyPersonExtEntry(username);

			Hashtable<String, String> entry = new Hashtable<String, String>();
			entry.put("scHomePage", xmlString);
			entry.put("scHomePageTimeStamp", String.valueOf(System.currentTimeMillis()));
			boolean result = TDSService.setObjectAttribtes(filter, PREFERENCES_BASE_DN, entry);
			if (!result)
				LOG.info("Failed to update LDAP with users home page for user: " + username);
			return result;
		}
		catch (Exception e) {
			LOG.error("Failed to save home pages in LDAP.", e);
			return false;
		}
	}

	/**
	 * Adds the administrator pages assigned to the user (by name, then groups, then {Everyone Else})
	 * after the user's own pages; a user page of the same name wins.
	 */
	public static HomePages mergeUserWithAdminDefined(HomePages userPages, UserInfo userInfo) {
		HomePageAssignment assignment = new HomePageAssignmentMgr().getUsersHomePageAssignments(userInfo);
		if (assignment == null)
			return userPages;

		HomePages homePages = new HomePages();
		homePages.setTimeStamp(userPages == null ? Long.MIN_VALUE : userPages.getTimeStamp());
		homePages.setAdminDefaultHomePage(assignment.getDefaultHomePage());

		HomePages adminHomePages = LdapCacheService.getHomePages(userInfo, true, true);
		List<HomePage> userHomePages = new ArrayList<HomePage>();
		if (userPages != null) {
			userHomePages = userPages.getHomePages();
			if (userPages.hasDefaultHomePageBeenSet())
				homePages.setDefaultHomePage(userPages.getDefaultHomePage());
		}

		for (String adminPageName : assignment.getHomePages()) {
			boolean existsInUserPage = false;
			for (HomePage page : userHomePages) {
				if (adminPageName.equals(page.getName())) {
					existsInUserPage = true;
					break;
				}
			}
			try {
				if (!existsInUserPage && adminHomePages != null)
					userHomePages.add(adminHomePages.getHomePage(adminPageName));
			}
			catch (UnknownHomePageException e) {
				LOG.debug("User '" + userInfo.getUser() + "' has an invalid admin home page '" + adminPageName + "' assigned.");
			}
		}
		homePages.setHomePages(userHomePages);
		return homePages;
	}

	private static String getSynergyPersonExtFilter(String username) {
		return "(cn=" + username + "Ext)";
	}
}
