package com.torlavex.cs.config;

import com.torlavex.cs.util.PTUtility;
import java.util.Hashtable;

public class ConfigFile
{
	private volatile Hashtable cfgSystem;

	public static String createEndConfigEntry(String token)
	{
		// The capacity is exact, since "[/" and "]" add three characters: "X" becomes "[/X]", four
		// long.
		return new StringBuilder(token.length() + 3).append("[/").append(token).append("]").toString();
	}
/**
 * Return the type of the config entry based on the value string.
 */
 	private static int getConfigEntryType(String tag)
 	{
		  // These are substring matches tried in this order. A value holding several tags gets the
		  // type of the first match here.
		  if (tag.indexOf("[CCM_LISTBOX]") != -1) return 11;
		  if (tag.indexOf("[CCM_VALUELISTBOX]") != -1) return 71;
		  if (tag.indexOf("[CCM_DATALISTBOX]") != -1) return 10;
		  if (tag.indexOf("[CCM_TEXT]") != -1) return 12;
		  if (tag.indexOf("[CCM_ANNOTATED_TEXT]") != -1) return 336;
		  if (tag.indexOf("[CCM_STRING]") != -1) return 6;
		  if (tag.indexOf("[CCM_TOGGLE]") != -1) return 7;
		  if (tag.indexOf("[CCM_E_SIGNATURE]") != -1) return 285;
		  if (tag.indexOf("[SUBSCRIPTION]") != -1) return 296;
		  if (tag.indexOf("[CCM_BUTTON]") != -1) return 9;
		  if (tag.indexOf("[CCM_TEMPLATE]") != -1) return 14;
		  if (tag.indexOf("[CCM_LIST]") != -1) return 15;
		  if (tag.indexOf("[CCM_QUERY]") != -1) return 16;
		  if (tag.indexOf("[CCM_REPORT]") != -1) return 13;
		  if (tag.indexOf("[CCM_PROBLEM]") != -1) return 17;
		  if (tag.indexOf("[CCM_TASK]") != -1) return 18;
		  if (tag.indexOf("[CCM_OBJECT]") != -1) return 19;
		  if (tag.indexOf("[CCM_SYSTEM]") != -1) return 20;
		  if (tag.indexOf("[CCM_ATTRIBUTE]") != -1) return 21;
		  if (tag.indexOf("[CCM_USER_PROFILE]") != -1) return 56;
		  if (tag.indexOf("[CCM_LDAP_MAPPING]") != -1) return 273;

		  // Mirrored attributes have no fixed tag of their own, so we just
		  // check whether the string starts with their begin tag.
		  if (tag.startsWith(createBeginConfigEntry("MIRRORED_ATTRIBUTE")))
			return 30000;

		  // Return the item type to be unknown
		  return -1;
		}
 	/**
 	 * Return the list ConfigEntry associated with the given datalistbox.
 	 */
 	public ConfigEntry getAssociatedListEntry(String value, String user) throws MissingConfigEntryException
 	{
 		// Get the datalistbox
 		ConfigEntry datalistbox = GetDataListBoxEntry(value);
 		// Both lookups throw rather than return null, so callers never receive a null entry.
 		if (datalistbox == null)
 			throw new MissingConfigEntryException("Datalistbox not found: " + value);
 		String list = datalistbox.GetLists(user);
 		ConfigEntry listentry = GetListEntry(list);
 		if (listentry == null)
 			throw new MissingConfigEntryException("List not found: " + list);
 		return listentry;
 	}
 	/**
 	 * Get the all-users threshold setting
 	 */
 	public int getAllUsersThreshold() {
		try {
			// A missing key also lands in the catch, because Integer.parseInt(null) throws
			// NumberFormatException. An absent or non-numeric setting therefore yields 250.
			return Integer.parseInt((String)cfgSystem.get("[ALL_USERS_THRESHOLD]"));
		} catch (NumberFormatException nfe) {
			PTUtility.printMemoryUsage("pt.cfg setting [ALL_USERS_THRESHOLD] was not a number. Using default of 250.");
			return 250;
		}
 	}
 	/**
 	 * Set the all-users threshold setting
 	 */
 	public void setAllUsersThreshold(int value) {
 		// Stored as a string because the getter casts to String before parsing.
 		cfgSystem.put("[ALL_USERS_THRESHOLD]", String.valueOf(value));
 	}
 	/**
 	 * Get the all-users absolute limit setting
 	 */
 	public int getAllUsersAbsoluteLimit() {
		try {
			// As above, an absent or non-numeric setting yields 4000.
			return Integer.parseInt((String)cfgSystem.get("[ALL_USERS_ABS_LIMIT]"));
		} catch (NumberFormatException nfe) {
			PTUtility.printMemoryUsage("pt.cfg setting [ALL_USERS_ABS_LIMIT] was not a number. Using default of 4000.");
			return 4000;
		}
 	}
 	/**
 	 * Get a value that is set in the system table. Return null
 	 * if not found.
 	 */
	public String getSystemValue(String name) {
		// Keys carry brackets, so "ALL_USERS_THRESHOLD" reads "[ALL_USERS_THRESHOLD]".
		return (String)cfgSystem.get("[" + name + "]");
	}
}
