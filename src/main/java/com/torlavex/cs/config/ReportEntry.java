/*
 * Builds a report's settings from a configuration entry, resolving its numeric limits, its named
 * query and its sub-reports. The constructor parses the numeric fields with fallbacks, then calls
 * buildQueryEntry and buildSubReportEntries, which read from the given ConfigFile. After
 * construction the object is only read through its getters.
 */
package com.torlavex.cs.config;

import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;

public class ReportEntry
{
	private String    name;
	private String    template;
	private String    exportForm;
	private int       maxString;
    private int       maxQuery;
    private String    description;
    private boolean   incremental;
    private int       incrementSize;

    private String    style;
    private int       customDisplayOrder;
	
	/** The image path of this report. */
	private String imagePath;
	
    private QueryEntry queryEntry;
    private ArrayList<SubReportEntry> subReports;

	public ReportEntry(ConfigEntry cfgEntry, ConfigFile cfgFile)
    {
	    this.name           = cfgEntry.GetName();
	    this.template       = cfgEntry.GetRptTemplate();
	    this.exportForm     = cfgEntry.GetExportForm();
	    this.description    = cfgEntry.GetDescription();
	    this.incremental    = cfgEntry.getIncremental();
	    this.style	        = cfgEntry.getStyle();
	    
	    // Fall back to the system-wide maxquery/string values if
	    // the report's own values are missing or not numeric.
	    try
	    {
	        // A null or non-numeric report value falls back to the system-wide setting; if that
	        // too is not numeric, the NumberFormatException propagates out of the constructor.
	        this.maxQuery = Integer.parseInt(cfgEntry.GetMaxQuery());
	    }
	    catch (NumberFormatException nfe)
	    {
	        this.maxQuery = Integer.parseInt(PTUtility.getSystemData().GetMaxQuery());
	    }

	    try
	    {
	        this.maxString = Integer.parseInt(cfgEntry.GetMaxString());
	    }
	    catch (NumberFormatException nfe)
	    {
	        this.maxString = Integer.parseInt(PTUtility.getSystemData().GetMaxString());
	    }

	    // Attempt to grab the increment size.  If there is none,
	    // then just set it to 0.
        try
        {
            // Zero when the size is absent or not numeric, whatever the incremental flag says.
            this.incrementSize = Integer.parseInt(cfgEntry.getIncrementSize());
        }
        catch (NumberFormatException nfe)
        {
            this.incrementSize = 0;
        }

        String sCustomDisplayOrder = cfgEntry.getCustomDisplayOrder ();
        if (null == sCustomDisplayOrder || 0 == sCustomDisplayOrder.length ())
            customDisplayOrder = -1; // -1 means no custom display order
        else
            customDisplayOrder = Integer.parseInt (sCustomDisplayOrder);

        this.imagePath = cfgEntry.getImagePath ();

        buildQueryEntry(cfgEntry, cfgFile);
        buildSubReportEntries(cfgEntry, cfgFile);
    }

    private void buildQueryEntry(ConfigEntry cfgEntry, ConfigFile cfgFile)
    {
        // Looks up the query by the name the report refers to; queryEntry stays null when the file
        // has no such query, so callers of getQueryEntry must handle null.
        ConfigEntry queryConfigEntry = cfgFile.GetQueryEntry(cfgEntry.GetQuery());
        if(queryConfigEntry != null)
        {
            queryEntry = new QueryEntry(queryConfigEntry);
        }
        else
        {
            queryEntry = null;
        }
    }

    private void buildSubReportEntries(ConfigEntry cfgEntry, ConfigFile cfgFile)
    {
        subReports = new ArrayList<SubReportEntry>();

        int relationType;
        // Relation indexes are probed from 0 until the type is not positive; e.g. types 3, 1, 0
        // yield two sub-reports for indexes 0 and 1, and any relation after the first gap is never
        // read.
        for(int relationIndex = 0; ((relationType = cfgEntry.GetRelationType(relationIndex)) > 0); relationIndex++)
        {
            subReports.add(new SubReportEntry(cfgEntry, cfgFile, relationIndex, relationType));
        }
    }

	public String getDescription()
    {
        return description;
    }

	public String getExportForm()
	{
		return exportForm;
	}

	public boolean isIncremental()
	{
	    return incremental;
	}

	public int getIncrementSize()
	{
	    return incrementSize;
	}

	public int getMaxQuery()
    {
        return maxQuery;
    }

    public int getMaxString()
    {
        return maxString;
    }

    public String getName()
	{
		return name;
	}

    public QueryEntry getQueryEntry()
    {
        return queryEntry;
    }

    public String getStyle()
    {
        return this.style;
    }

    /**
     * Returns the internal list itself, so changes made by a caller affect this entry.
     */
    public ArrayList<SubReportEntry> getSubReports()
    {
        return subReports;
    }

	public String getTemplate()
	{
		return template;
	}

	public int getCustomDisplayOrder ()
	{
	    return customDisplayOrder;
	}
	
	public String getImagePath ()
	{
		return imagePath;
	}
}
