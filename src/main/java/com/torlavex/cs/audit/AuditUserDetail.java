package com.torlavex.cs.audit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Audit record of one user whose profile or CM roles were changed: the profile attributes and the
 * roles per database, before and after the change.
 */
public class AuditUserDetail
{
    private String userId;
    private Map<String, String> attributes = new HashMap<String, String>();
    private Map<String, String> previousAttributes;
    private final Map<String, List<String>> privileges = new HashMap<String, List<String>>();
    private final Map<String, List<String>> previousPrivileges = new HashMap<String, List<String>>();
    private boolean profileModified;

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public void setAttributes(Map<String, String> attributes)
    {
        this.attributes = new HashMap<String, String>(attributes);
    }

    public void addAttribute(String name, String value)
    {
        attributes.put(name, value);
    }

    public String getAttributeValue(String name)
    {
        return attributes.get(name);
    }

    public void setPreviousAttributes(Map<String, String> previousAttributes)
    {
        this.previousAttributes = previousAttributes;
    }

    /**
     * The value before the change. Without a recorded previous profile, the profile was not
     * changed and the current value is the previous one.
     */
    public String getPreviousAttributeValue(String name)
    {
        return previousAttributes == null ? attributes.get(name) : previousAttributes.get(name);
    }

    public void addPrivilege(String database, List<String> roles)
    {
        privileges.put(database, roles);
    }

    public void addPreviousPrivileges(String database, List<String> roles)
    {
        previousPrivileges.put(database, roles);
    }

    public Map<String, List<String>> getPrivileges()
    {
        return privileges;
    }

    public Map<String, List<String>> getPreviousPrivileges()
    {
        return previousPrivileges;
    }

    public boolean isProfileModified()
    {
        return profileModified;
    }

    public void setProfileModified(boolean profileModified)
    {
        this.profileModified = profileModified;
    }
}
