/*
 * Keeps one shared copy of the browsable query assignments on the _SYSTEM_PREFERENCESExt entry, as
 * XML plus its save time in epoch milliseconds, and reads it back either whole or as the timestamp
 * alone. Every method catches Exception: reads fall back to null or Long.MIN_VALUE and the write
 * falls back to false.
 */
package com.torlavex.cs.ldap;

import com.torlavex.cs.homepage.BrowsableQueryAssignments;

import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads and writes the browsable query assignments (scBrowseAssignments / scBrowseAssignmentsTimeStamp),
 * kept as XML on the single entry "cn=_SYSTEM_PREFERENCESExt" under the Preferences branch.
 */
public class LdapBrowsableQueryAssignmentMgr {

	private static final Logger LOG = Logger.getLogger(LdapBrowsableQueryAssignmentMgr.class);

	private static final String PREFERENCES_BASE_DN = "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";

	private static final String FILTER = "(cn=_SYSTEM_PREFERENCESExt)";

	/**
	 * Null unless both the XML and its timestamp are stored and readable.
	 */
	public static BrowsableQueryAssignments getLdapBrowsableQueryAssignments() {
		try {
			String[] keys = {"scBrowseAssignments", "scBrowseAssignmentsTimeStamp"};
			Map<String, String> values = TDSService.getObjectAttribtes(FILTER, PREFERENCES_BASE_DN, keys);
			if (!values.containsKey(keys[0]) || !values.containsKey(keys[1]))
				return null;
			// A non-numeric stored timestamp makes parseLong throw, and the catch turns that into
			// null.
			return new BrowsableQueryAssignments(values.get(keys[0]), Long.parseLong(values.get(keys[1])));
		}
		catch (Exception e) {
			LOG.error("Failed to parse users browsable query assignment xml. " + e);
			return null;
		}
	}

	public static long getLdapBrowsableQueryAssignmentsTimeStamp() {
		try {
			String[] keys = {"scBrowseAssignmentsTimeStamp"};
			Map<String, String> values = TDSService.getObjectAttribtes(FILTER, PREFERENCES_BASE_DN, keys);
			if (values.containsKey(keys[0]))
				return Long.parseLong(values.get(keys[0]));
		}
		catch (Exception e) {
		}
		// Long.MIN_VALUE stands for no stamp; it is below any real time, so it compares as older
		// than every stored stamp.
		return Long.MIN_VALUE;
	}

	public static boolean setLdapBrowsableQueryAssignments(String xml) {
		try {
			// The shared entry is created under the same base name that FILTER matches, before the
			// first write needs it.
			if (!TDSService.doesObjectExist(FILTER, PREFERENCES_BASE_DN))
				TDSService.createSynergyPersonExtEntry("_SYSTEM_PREFERENCES");

			Hashtable<String, String> mods = new Hashtable<String, String>();
			mods.put("scBrowseAssignments", xml);
			// Each save sets the stamp to the current epoch milliseconds, even when the XML has
			// not changed.
			mods.put("scBrowseAssignmentsTimeStamp", String.valueOf(System.currentTimeMillis()));
			boolean result = TDSService.setObjectAttribtes(FILTER, PREFERENCES_BASE_DN, mods);
			if (!result)
				LOG.info("Failed to update LDAP with browsable query assignments for: _SYSTEM_PREFERENCES");
			// A false result is logged at info and returned unchanged to the caller.
			return result;
		}
		catch (Exception e) {
			LOG.error("Failed to save browsable query assignments in LDAP.", e);
			return false;
		}
	}
}
