/*
 * Takes a read-only snapshot of a query's configuration entry: the constructor reads each value
 * once and the getters return those values, so later changes to the entry are not seen here.
 */
package com.torlavex.cs.config;

import java.util.Date;

public class QueryEntry
{
    private String name;
    private String queryString;
    private String promptingQueryXml;
    private String template;
    private String description;
    private Date dateLastRun;

    /**
     * The entry must be non-null; each value is stored as returned by the entry, nulls included.
     */
    public QueryEntry(ConfigEntry entry)
    {
        this.name          = entry.GetName();
        this.queryString   = entry.GetQryString();
        this.promptingQueryXml   = entry.GetPromptingQueryXml ();
        this.template      = entry.GetQryTemplate();
        this.description   = entry.GetDescription();
        this.dateLastRun   = entry.GetDateLastRun();
    }

    public Date getDateLastRun()
    {
        return dateLastRun;
    }

    public String getDescription()
    {
        return description;
    }

    public String getName()
    {
        return name;
    }

    public String getPromptingQueryXml ()
    {
        return promptingQueryXml;
    }

    public String getQueryString()
    {
        return queryString;
    }

    public String getTemplate()
    {
        return template;
    }
}
