package com.torlavex.cs;

import java.util.List;

/**
 * A database a user may log in to, with the web roles the user has in it; a bean for the login
 * page and the REST catalogs. Sorted by alias.
 */
public class DatabaseAndRole implements Comparable<DatabaseAndRole>
{
    private final String databaseAlias;
    private final String databaseName;
    private final List<String> webRolesList;
    private final boolean enabled;
    private final String status;
    private final boolean centralCrDatabase;

    public DatabaseAndRole(String databaseAlias, String databaseName, List<String> webRolesList, boolean enabled,
                           String status, boolean centralCrDatabase)
    {
        this.databaseAlias = databaseAlias;
        this.databaseName = databaseName;
        this.webRolesList = webRolesList;
        this.enabled = enabled;
        this.status = status;
        this.centralCrDatabase = centralCrDatabase;
    }

    public String getDatabaseAlias()
    {
        return databaseAlias;
    }

    public String getDatabaseName()
    {
        return databaseName;
    }

    public List<String> getWebRolesList()
    {
        return webRolesList;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public String getStatus()
    {
        return status;
    }

    public boolean isCentralCrDatabase()
    {
        return centralCrDatabase;
    }

    public int compareTo(DatabaseAndRole other)
    {
        return String.valueOf(databaseAlias).compareToIgnoreCase(String.valueOf(other.databaseAlias));
    }
}
