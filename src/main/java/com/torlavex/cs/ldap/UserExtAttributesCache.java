package com.torlavex.cs.ldap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-user cache of the synergyPersonExt attributes (home pages, browsable queries, their assignments and
 * the last viewed list). Each entry holds the data under the attribute name and the time it was cached
 * under the attribute name + "TimeStamp"; the last viewed list also holds whether it was changed since it
 * was read from LDAP.
 */
public class UserExtAttributesCache
{
    /** Entries younger than this are used without asking LDAP. */
    private static final long FRESH_MILLIS = 60 * 1000L;

    public enum AttributeType
    {
        HOMEPAGE("scHomePage"), HOMEPAGE_ASSIGNMENTS("scHomePageAssignments"), BROWSE("scBrowse"),
        BROWSE_ASSIGNMENTS("scBrowseAssignments"), LAST_VIEWED("scLastViewed");

        private final String attributeName;

        AttributeType(String attributeName)
        {
            this.attributeName = attributeName;
        }
    }

    private final Map<String, Map<String, Object>> entries = new ConcurrentHashMap<String, Map<String, Object>>();

    public static boolean isCacheFresh(long timeStamp)
    {
        return System.currentTimeMillis() - timeStamp < FRESH_MILLIS;
    }

    /** A copy of the cached values for the user, empty when nothing is cached. */
    public Map<String, Object> getUserExtAttribtes(String userName, AttributeType type)
    {
        Map<String, Object> cached = entries.get(type.attributeName + ":" + userName);
        return cached == null ? new HashMap<String, Object>() : new HashMap<String, Object>(cached);
    }

    public void setUserExtAttribtes(String userName, Object data, AttributeType type)
    {
        setUserExtAttribtes(userName, data, type, false);
    }

    public void setUserExtAttribtes(String userName, Object data, AttributeType type, boolean modified)
    {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put(type.attributeName, data);
        values.put(type.attributeName + "TimeStamp", System.currentTimeMillis());
        if (type == AttributeType.LAST_VIEWED)
            values.put("scLastViewedListModified", modified);
        entries.put(type.attributeName + ":" + userName, values);
    }
}
