/*
 * Works out which home pages a user gets from admin-defined assignments, which are kept as XML in
 * one LDAP entry and held in a static cache. getUsersHomePageAssignments asks
 * getHomePageAssignments for a copy of the current set. That set comes from the cache, which is
 * reloaded whenever the LDAP timestamp attribute differs from the cached timestamp. save writes
 * new XML plus a fresh timestamp to LDAP and caches a copy. mergeAssignmentsWithCurrent overlays
 * incoming user and group entries, matched by name, onto the current set before it is saved. Every
 * instance shares the same cache.
 */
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

public class HomePageAssignmentMgr
{
	private static final Logger LOG = Logger.getLogger(HomePageMgr.class);
	
	/**
	 * Shared by all instances and holds at most one object, stored under HOME_PAGE_ASSIGNMENTS.
	 * Only copies go in, and getHomePageAssignments hands out copies, so callers can never change
	 * the cached lists.
	 */
	private static Cache cache = new Cache(); 
	
	private static final String HOME_PAGE_ASSIGNMENTS = "homePageAssignments";
	
	/**
	 * Name of the user entry used as the last fallback, when neither the user's own entry nor any
	 * of their groups yields pages.
	 */
	private static final String EVERYONE_ELSE = "{Everyone Else}";

	public HomePageAssignmentMgr()
	{
	}

    /**
     * The user's own entry, matched exactly by name, wins. Otherwise the pages of every matching
     * group are merged. If that gives nothing, the "{Everyone Else}" entry is used, and failing
     * that, null. Example: user ann has no entry and is in dev (pages B, A, default A) and qa
     * (pages A, C, default C). She gets A, B, C in case-insensitive order, with default A taken
     * from the first matching group in list order.
     */
    public HomePageAssignment getUsersHomePageAssignments(UserInfo userInfo)
    {
    	HomePageAssignments homePageAssignments = getHomePageAssignments();
    	if (homePageAssignments == null)
    	{
    		return null;
    	}
    	
    	List userAssignments = homePageAssignments.getUserAssignments();
    	
    	HomePageAssignment userAssignment = null;
    	HomePageAssignment everyoneElseAssignment = null; 

    	// The loop stops at the user's own entry, so an "{Everyone Else}" entry after it is never
    	// recorded; a user match wins anyway.
    	for (int i = 0; i < userAssignments.size(); ++i)
    	{
    		HomePageAssignment homePageAssignment = (HomePageAssignment) userAssignments.get(i);
    		if (homePageAssignment.getName().equals(userInfo.getUser()))
    		{	
    			userAssignment = new HomePageAssignment(homePageAssignment);
    			break;
    		}
    		else if (homePageAssignment.getName().equals(EVERYONE_ELSE))
    		{
    			everyoneElseAssignment = new HomePageAssignment(homePageAssignment);
    		}
    	}
    	if (userAssignment == null)
    	{
    		// An empty string means no default has been chosen yet. The first matching group with
    		// a non-empty default supplies it, and a group whose default is empty lets the next
    		// group set it.
    		String defaultPage = "";
    		List groupAssignments = homePageAssignments.getGroupAssignments();
    		List homePages = new ArrayList();
    		List userGroups = userInfo.getGroups();
    		for (int i = 0; i < groupAssignments.size(); ++i)
    		{
    			HomePageAssignment groupAssignment = (HomePageAssignment) groupAssignments.get(i);
    			if (userGroups.contains(groupAssignment.getName()))
    			{
    				List groupPages = groupAssignment.getHomePages();
    				for (int j = 0; j < groupPages.size(); ++j)
    				{
    					// Duplicates are dropped by equals, so the first occurrence is kept and
    					// names that differ only in case are both kept.
    					if (!homePages.contains(groupPages.get(j)))
    					{
    						homePages.add(groupPages.get(j));
    					}
    				}
    				if (defaultPage.length() == 0)
    				{
    					defaultPage = groupAssignment.getDefaultHomePage();
    				}
    			}
    		}
    		// If groups matched but all of their page lists were empty, no assignment is built and
    		// the "{Everyone Else}" fallback applies.
    		if (homePages.size() > 0)
    		{
    			Collections.sort(homePages, String.CASE_INSENSITIVE_ORDER);
    			userAssignment = new HomePageAssignment(userInfo.getUser(), defaultPage, homePages);
    		}
    	}
    	if (userAssignment == null)
    	{
    		if (everyoneElseAssignment == null)
    		{
    			return null;
    		}	
    		return everyoneElseAssignment;
    	}
    	else
    	{
    		return userAssignment;
    	}
    }
    
    /**
     * On a cache miss the set is loaded from LDAP and cached if it is non-null. On a hit only the
     * timestamp attribute is read, so every call costs at least one LDAP read. Any difference
     * forces a reload. A missing or unreadable timestamp gives Long.MIN_VALUE, which also forces a
     * reload; if that reload yields null, the cache entry is dropped and null is returned.
     */
    public HomePageAssignments getHomePageAssignments()
    {
    	HomePageAssignments homePageAssignments = null;
    	
    	if (cache.containsKey(HOME_PAGE_ASSIGNMENTS))
    	{
    		homePageAssignments = (HomePageAssignments) cache.get(HOME_PAGE_ASSIGNMENTS);
    	}
    	if (homePageAssignments == null)
    	{
    		homePageAssignments = getLdapHomePageAssignments();
    		if (homePageAssignments != null)
    		{
    			cache.put(HOME_PAGE_ASSIGNMENTS, homePageAssignments);
    		}
    	}
    	else
    	{
    		long currentTimeStamp = getLdapHomePageAssignmentsTimeStamp();
    		if (currentTimeStamp != homePageAssignments.getTimeStamp())
    		{
    			homePageAssignments = getLdapHomePageAssignments();
    			if (homePageAssignments != null)
    			{
    				cache.put(HOME_PAGE_ASSIGNMENTS, homePageAssignments);
    			}
    			else
    			{
    				cache.remove(HOME_PAGE_ASSIGNMENTS);
    			}
    		}
    	}

      	if (homePageAssignments == null)
    	{
    		return null;
    	}

    	// Returns a deep copy, so callers may change its lists and entries without touching the
    	// cache.
    	return new HomePageAssignments(homePageAssignments);
    }
    
    /*
     * Load xml representing user and group home page assignments from LDAP.
     * 
     * @return HomePageAssignments, null if entry in ldap is not found or cannot be parsed.
     */
    private HomePageAssignments getLdapHomePageAssignments()
    {
    	// Both attributes must be present, or the result is null. A failed LDAP call, a timestamp
    	// that is not a number, or a parse error in the XML is logged and also gives null, so
    	// callers cannot tell a failure from a missing entry.
    	try
    	{
    		String[] attrNames = new String[2];
    		attrNames[0] = "scHomePageAssignments";
    		attrNames[1] = "scHomePageAssignmentsTimeStamp";
    	
			Map values = TDSService.getObjectAttribtes(
						getSynergyPersonExtFilter(),
						"ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
						attrNames);
			String xml = null;
			if (values.containsKey(attrNames[0]))
			{
				xml = (String) values.get(attrNames[0]);
			}
			else
			{
				return null;
			}

			long timeStamp = 0;
			if (values.containsKey(attrNames[1]))
			{
				String timeStampStr = (String) values.get(attrNames[1]);
				timeStamp = Long.parseLong(timeStampStr);
			}
			else
			{
				return null;
			}
			
        	return new HomePageAssignments(xml, timeStamp);
    	}
        catch (Exception ex)
        {
           LOG.error("Failed to parse users home page assignment xml. " +  ex);
           return null;
        }
    }
    
    
    /*
     * Update LDAP with new assignments.
     * 
     * @param 	String the new assignment xml
     */
    private boolean setLdapHomePageAssignments(String xml)
    {
    	// Overwritten by the outcome of setObjectAttribtes, or set to false by the catch block.
    	boolean result = true;
    	
    	String filter = getSynergyPersonExtFilter();
    	try
    	{
			// The entry is created first when it is absent, so the attribute write below has a
			// target.
			if (TDSService.doesObjectExist(filter, "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com") == false)
			{
				TDSService.createSynergyPersonExtEntry("_SYSTEM_PREFERENCES");
			}

			Hashtable mods = new Hashtable();
			mods.put("scHomePageAssignments", xml);
	    	// This wall-clock value is what getLdapHomePageAssignmentsTimeStamp compares later, so
	    	// a save makes every cache reload on its next read.
	    	mods.put("scHomePageAssignmentsTimeStamp", String.valueOf(System.currentTimeMillis()));
	    	
	        result = TDSService.setObjectAttribtes(filter,
				"ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
				mods);
	        if (result == false)
	        {
	        	LOG.info("Failed to update LDAP with home page assignments for: _SYSTEM_PREFERENCES");
	        }
    	}
    	catch (Exception ex)
    	{
    		LOG.error("Failed to save home page assignments in LDAP.", ex);
    		result = false;
    	}
       
        return result;
    }

    /**
     * After a successful write the cache gets a copy, so later changes to the argument do not reach it. The copy keeps the
     * argument's timestamp, not the one written to LDAP.
     */
    public boolean save(HomePageAssignments homePageAssignments)
    {
    	try
    	{
    		HomePageAssignments copy = new HomePageAssignments(homePageAssignments);
    		boolean result = setLdapHomePageAssignments(copy.toXml());
    		if (result)
    		{
    			// The copy keeps the argument's timestamp, not the new one written to LDAP, so the
    			// next getHomePageAssignments sees a difference and reloads from LDAP.
    			cache.put(HOME_PAGE_ASSIGNMENTS, copy);
    		}
    		return result;
    	}
    	catch (XMLStreamException ex)
    	{
    		LOG.error("Unable to save home page assignment XML to LDAP.", ex);
    	}
    	// Reached only when toXml throws.
    	return false;
    }
    
    /*
     * Get homePage assignments timestamp from ldap.
     * 
     * @return 	long the timestamp, Long.MIN_VALUE if it is missing or an error occurs.
     */
    private long getLdapHomePageAssignmentsTimeStamp()
    {
    	try
    	{
    		String[] attrNames = new String[1];
    		attrNames[0] = "scHomePageAssignmentsTimeStamp";
    	
			Map values = TDSService.getObjectAttribtes(
						getSynergyPersonExtFilter(),
						"ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
						attrNames);

            // A missing attribute and any exception, including a value that is not a number, both
            // give Long.MIN_VALUE.
            long timeStamp = 0;
            if (values.containsKey(attrNames[0]))
            {
                String timeStampStr = (String) values.get(attrNames[0]);
                timeStamp = Long.parseLong(timeStampStr);
            }
            else
            {
                return Long.MIN_VALUE;
            }
            
            return timeStamp;

        }
        catch (Exception ex)
        {
        }
        return Long.MIN_VALUE;
    }

    /**
     * The filter is fixed, so every read and write targets the same single entry.
     */
    private String getSynergyPersonExtFilter()
	{
		return "(cn=_SYSTEM_PREFERENCESExt)";
	}
	
	/**
	 * When there is no current set, the argument is returned as it is, with no copy. Otherwise the
	 * merge works on lists from the current copy and keeps the current timestamp.
	 */
	public HomePageAssignments mergeAssignmentsWithCurrent(HomePageAssignments assignments)
	{
		HomePageAssignments currentAssignments = getHomePageAssignments();
		
    	if (currentAssignments == null)
    	{
    		return assignments;
    	}
    	
    	List currentUserAssignments = mergeAssignments(currentAssignments.getUserAssignments(), assignments.getUserAssignments());
    	
    	List currentGroupAssignments = mergeAssignments(currentAssignments.getGroupAssignments(), assignments.getGroupAssignments());
	
    	return new HomePageAssignments(currentUserAssignments, currentGroupAssignments, currentAssignments.getTimeStamp());
	}
	
	/**
	 * Changes and returns currentAssignments. Each new entry replaces, at the same index, the
	 * first current entry with its name; a new entry with no pages deletes that entry instead. New
	 * entries with no match are appended uncopied, even when empty. Example: current [a, b] merged
	 * with new [b (no pages), c] gives [a, c].
	 */
	private List<HomePageAssignment> mergeAssignments(List<HomePageAssignment> currentAssignments, List<HomePageAssignment> newAssignments)
	{
		for (int i = 0; i < newAssignments.size(); ++i)
		{
			HomePageAssignment newAssignment = newAssignments.get(i);
			boolean found = false;
			for (int j = 0; j < currentAssignments.size(); ++j)
			{
				HomePageAssignment currentAssignment = currentAssignments.get(j);
				if (currentAssignment.getName().equals(newAssignment.getName()))
				{
					found = true;
					currentAssignments.remove(j);
					if (newAssignment.getHomePages().size() > 0)
					{
						currentAssignments.add(j, new HomePageAssignment(newAssignment));
					}
					break;
				}
			}
			if (!found)
			{
				currentAssignments.add(newAssignment);
			}
		}
		
		return currentAssignments;
	}
	
}
