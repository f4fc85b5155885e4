package com.torlavex.cs.homepage;

import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * Manages a cache and access to LDAP for {@link BrowsableQueryAssignments}.
 */
public class BrowsableQueryAssignmentMgr {

	/**
	 * log4j logger for this class.
	 */
	private static final Logger LOG = Logger.getLogger( BrowsableQueryAssignmentMgr.class );

	/**
	 * cache for {@link BrowsableQueryAssignments}.
	 */
	private static Cache cache = new Cache();

	/**
	 * key to cached {@link BrowsableQueryAssignments}.
	 */
	private static final String BROWSABLE_QUERY_ASSIGNMENTS = "browsableQueryAssignments";

	/**
	 * the name for the catchall assignment.
	 */
	private static final String EVERYONE_ELSE = "{Everyone Else}";



	/**
	 * Returns a user's browsable queries.
	 * 
	 * @param userInfo
	 *            - user' info.
	 * @return a user's browsable query assignments, null if there not any
	 *         available.
	 * @see UserInfo
	 * @see BrowsableQueriesAssignment
	 */
	public BrowsableQueriesAssignment getUsersBrowsableQueriesAssignments(UserInfo userInfo) {
		// The result is a copy, so the lists walked below are separate from the cached ones.
		BrowsableQueryAssignments browsableQueryAssignments = getBrowsableQueryAssignments();
		if (browsableQueryAssignments == null) {
			return null;
		}
		List<BrowsableQueriesAssignment> userAssignments = browsableQueryAssignments.getUserAssignments();
		BrowsableQueriesAssignment userQueriesAssignment = null;
		BrowsableQueriesAssignment everyoneElseQueriesAssignment = null;
		BrowsableQueriesAssignment tmp = null;
		List<String> groupBrowsableQueries;
		List<String> tmpBrowsableQueries;
		// A user's own entry wins, and the first exact name match stops the scan. "{Everyone
		// Else}" is only looked for among user assignments, and only until the user's own entry is
		// found.
		for (int i1 = 0; i1 < userAssignments.size(); i1++) {
			tmp = userAssignments.get(i1);
			if (tmp.getName().equals(userInfo.getUser())) {
				userQueriesAssignment = new BrowsableQueriesAssignment(tmp);
				break;
			}
			if (tmp.getName().equals(EVERYONE_ELSE)) {
				everyoneElseQueriesAssignment = new BrowsableQueriesAssignment(tmp);
			}
		}
		// Groups are consulted only when the user has no entry of their own. Queries from every
		// group the user belongs to are joined without duplicates and sorted ignoring case: groups
		// [b, C] and [a, b] give [a, b, C]. getGroups must not return null.
		if (userQueriesAssignment == null) {
			List<BrowsableQueriesAssignment> groupAssignments = browsableQueryAssignments.getGroupAssignments();
			groupBrowsableQueries = new ArrayList<String>();
			List<String> userGroups = userInfo.getGroups();
			for (int i1 = 0; i1 < groupAssignments.size(); i1++) {
				tmp = groupAssignments.get(i1);
				if (userGroups.contains(tmp.getName())) {
					tmpBrowsableQueries = tmp.getBrowsableQueries();
					for (int i = 0; i < tmpBrowsableQueries.size(); i++) {
						if (!groupBrowsableQueries.contains(tmpBrowsableQueries.get(i))) {
							groupBrowsableQueries.add(tmpBrowsableQueries.get(i));
						}
					}
				}
			}
			// If the user's groups contribute no queries at all, the catchall is used.
			if (groupBrowsableQueries.size() > 0) {
				Collections.sort(groupBrowsableQueries, String.CASE_INSENSITIVE_ORDER);
				userQueriesAssignment = new BrowsableQueriesAssignment(userInfo.getUser(), groupBrowsableQueries);
			}
		}
		// The order of precedence is the user's own entry, then the joined group queries, then the
		// catchall. If none applies, the result is null.
		if (userQueriesAssignment == null) {
			if (everyoneElseQueriesAssignment == null) {
				return null;
			}
			return everyoneElseQueriesAssignment;
		} else {
			return userQueriesAssignment;
		}
	}



	/**
	 * Returns the current {@link BrowsableQueryAssignments}.
	 * 
	 * First checks if the {@link BrowsableQueryAssignments} are in cache.
	 * If they are not, or the cache is stale, they will be loaded from LDAP.
	 * A copy is returned so the caller can safely change it without
	 * corrupting the cache.
	 * 
	 * @return the current {@link BrowsableQueryAssignments}. Null if there were
	 *         none.
	 */
	public BrowsableQueryAssignments getBrowsableQueryAssignments() {
		BrowsableQueryAssignments rval = null;

		// check the cache
		if (cache.containsKey(BROWSABLE_QUERY_ASSIGNMENTS)) {
			rval = (BrowsableQueryAssignments) cache.get(BROWSABLE_QUERY_ASSIGNMENTS);
		}

		if (rval == null) {
			// cache miss, get it from LDAP and put it in cache.
			rval = getLdapBrowsableQueryAssignments();
			if (rval != null) {
				cache.put(BROWSABLE_QUERY_ASSIGNMENTS, rval);
			}
		} else {
			// cache hit, check if LDAP time stamp is the same.
			long cacheTS = rval.getTimeStamp();
			// Long.MIN_VALUE comes back when the timestamp is missing or unreadable, so a failed
			// check normally forces a full reload. If that reload also fails, the cache entry is
			// dropped.
			long ldapTS = getLdapBrowsableQueryAssignmentsTimeStamp();
			if (ldapTS != cacheTS) {
				rval = getLdapBrowsableQueryAssignments();
				if (rval != null) {
					cache.put(BROWSABLE_QUERY_ASSIGNMENTS, rval);
				} else {
					// there are none in LDAP, clean up from cache.
					cache.remove(BROWSABLE_QUERY_ASSIGNMENTS);
				}
			}
		}

		if (rval == null) {
			return null;
		} else {
			// return copy so original cache object cannot be changed.
			return new BrowsableQueryAssignments(rval);
		}
	}



	/**
	 * Load the {@link BrowsableQueryAssignments} XML from LDAP.
	 * 
	 * @return the LDAP {@link BrowsableQueryAssignments}, null if there were
	 *         none.
	 */
	private BrowsableQueryAssignments getLdapBrowsableQueryAssignments() {
		try {
			// Both attributes must be present; a missing timestamp gives null just as missing XML
			// does.
			String[] attrs = { "scBrowseAssignments", "scBrowseAssignmentsTimeStamp" };
			Map<String, String> ldapQueryAttrs = TDSService.getObjectAttribtes(getSynergyPersonExtFilter(), "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", attrs);
			String xml = null;
			if (ldapQueryAttrs.containsKey(attrs[0])) {
				xml = ldapQueryAttrs.get(attrs[0]);
			} else {
				return null;
			}
			long timeStamp = 0;
			if (ldapQueryAttrs.containsKey(attrs[1])) {
				timeStamp = (Long.parseLong(ldapQueryAttrs.get(attrs[1])));
			} else {
				return null;
			}
			return new BrowsableQueryAssignments(xml, timeStamp);
		} catch (Exception e) {
			// Bad XML and a non-numeric timestamp both end here as null, which callers treat as no
			// assignments.
			LOG.error("Failed to parse users browsable query assignment xml. " + e);
			return null;
		}
	}


	/**
	 * Saves {@link BrowsableQueryAssignments} XML in LDAP.
	 * 
	 * @param xml
	 *            - {@link BrowsableQueryAssignments} XML to store.
	 * @return true if successful, false otherwise.
	 */
	private boolean setLdapBrowsableQueryAssignments(String xml) {
		String ldapDN = "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
		String ldapFilter = getSynergyPersonExtFilter();
		try {
			// The entry is created before the first write so that setObjectAttribtes has an entry
			// to update.
			if (!TDSService.doesObjectExist(ldapFilter, ldapDN)) {
				TDSService.createSynergyPersonExtEntry("_SYSTEM_PREFERENCES");
			}
			Hashtable<String, String> ht = new Hashtable<String, String>();
			ht.put("scBrowseAssignments", xml);
			// The stored timestamp is the time of this write in milliseconds, not the timestamp
			// held by the saved object.
			ht.put("scBrowseAssignmentsTimeStamp", String.valueOf(System.currentTimeMillis()));
			boolean rval = TDSService.setObjectAttribtes(ldapFilter, ldapDN, ht);
			if (!rval) {
				LOG.info("Failed to update LDAP with browsable query assignments for: _SYSTEM_PREFERENCES");
			}
			return rval;
		} catch (Exception e) {
			LOG.error("Failed to save browsable query assignments in LDAP.", e);
			return false;
		}
	}


	/**
	 * Saves {@link BrowsableQueryAssignments} in cache and LDAP.
	 * 
	 * @param browsableQueryAssignments
	 *            - {@link BrowsableQueryAssignments}.
	 * @return true if successful, false otherwise.
	 */
	public boolean save(BrowsableQueryAssignments browsableQueryAssignments) {
		try {
			// The cache is updated only after the LDAP write succeeds, so it never holds a copy
			// that failed in toXml or in the write. The copy carries the caller's timestamp, which normally
			// differs from the one written to LDAP. The next getBrowsableQueryAssignments
			// therefore reloads, and the cache falls back to what LDAP holds.
			BrowsableQueryAssignments copy = new BrowsableQueryAssignments(browsableQueryAssignments);
			boolean rval = setLdapBrowsableQueryAssignments(copy.toXml());
			if (rval) {
				cache.put(BROWSABLE_QUERY_ASSIGNMENTS, copy);
			}
			return rval;
		} catch (XMLStreamException e) {
			LOG.error("Unable to save browsable query assignment XML to LDAP.", e);
			return false;
		}
	}



	/**
	 * Get the {@link BrowsableQueryAssignments} timestamp attribute from LDAP.
	 * 
	 * @return the timestamp for the LDAP {@link BrowsableQueryAssignments}.
	 */
	private long getLdapBrowsableQueryAssignmentsTimeStamp() {
		try {
			String[] attrs = { "scBrowseAssignmentsTimeStamp" };
			Map<String, String> ldapQueryAttrs = TDSService.getObjectAttribtes(getSynergyPersonExtFilter(), "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", attrs);
			if (ldapQueryAttrs.containsKey(attrs[0])) {
				return Long.parseLong(ldapQueryAttrs.get(attrs[0]));
			} else {
				// return an invalid one so the caller knows it was not found.
				return Long.MIN_VALUE;
			}
		} catch (Exception e) {
			// return an invalid one so the caller knows it was not found.
			return Long.MIN_VALUE;
		}
	}



	/**
	 * Returns the LDAP filter that accesses the {@link BrowsableQueryAssignments} ldap entry.
	 * 
	 * @return The LDAP filter that accesses the {@link BrowsableQueryAssignments} ldap entry.
	 */
	private String getSynergyPersonExtFilter() {
		return "(cn=_SYSTEM_PREFERENCESExt)";
	}



	/**
	 * Merges the incoming {@link BrowsableQueryAssignments} with the current.
	 * If there are any conflicts, the incoming one will take priority.
	 * 
	 * @param incoming
	 *            - the incoming {@link BrowsableQueryAssignments} to merge with
	 *            the current assignments.
	 * @return the merged {@link BrowsableQueryAssignments}.
	 */
	public BrowsableQueryAssignments mergeAssignmentsWithCurrent(BrowsableQueryAssignments incoming) {
		BrowsableQueryAssignments current = getBrowsableQueryAssignments();

		if (current == null) {
			// With nothing stored, incoming itself is returned, not a copy.
			return incoming;
		}

		List<BrowsableQueriesAssignment> mergedUserAssignments = mergeAssignments(current.getUserAssignments(), incoming.getUserAssignments());
		List<BrowsableQueriesAssignment> mergedGroupssAssignments = mergeAssignments(current.getGroupAssignments(), incoming.getGroupAssignments());
		// The merged object keeps the current timestamp; save writes a fresh one to LDAP.
		return new BrowsableQueryAssignments(mergedUserAssignments, mergedGroupssAssignments, current.getTimeStamp());
	}



	/**
	 * Merges two lists users or groups {@link BrowsableQueryAssignments}.
	 * 
	 * @param current
	 *            - current values in LDAP.
	 * @param incoming
	 *            - the incoming values who will take conflict priority.
	 * @return the merged assignments.
	 */
	private List<BrowsableQueriesAssignment> mergeAssignments(List<BrowsableQueriesAssignment> current, List<BrowsableQueriesAssignment> incoming) {
		// current is changed in place and returned. The callers pass copies from
		// getUserAssignments and getGroupAssignments, so the cached lists are not touched. An
		// incoming entry with the same exact name replaces the current one at the same position;
		// if it has no queries, it deletes it.
		BrowsableQueriesAssignment incomingAssignment;
		for (int i = 0; i < incoming.size(); i++) {
			incomingAssignment = incoming.get(i);
			boolean found = false;
			for (int i2 = 0; i2 < current.size(); i2++) {
				if (current.get(i2).getName().equals(incomingAssignment.getName())) {
					current.remove(i2);
					// if there are no more browser queries for the
					// assignment then it is completely removed from merged
					// assignments.
					if (incomingAssignment.getBrowsableQueries().size() > 0) {
						current.add(i2, new BrowsableQueriesAssignment(incomingAssignment));
					}
					found = true;
					break;
				}
			}
			// if not found this must be a new assignment so add it.
			if (!found) {
				// New names are appended at the end, even when they have no queries.
				current.add(incomingAssignment);
			}
		}
		return current;
	}
}
