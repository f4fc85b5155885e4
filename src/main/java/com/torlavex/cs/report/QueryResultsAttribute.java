package com.torlavex.cs.report;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.util.PTUtility;

/**
 * A class representing a single attribute value of an item that was returned as
 * part of a query, contained within a QueryResultsItem.
 */
public class QueryResultsAttribute {
    private String  name;
    private String  label;
    private String  value;
    private String  webType;
    private int		cvid;
	private boolean isSpanning;

    /**
     * This constructor takes webType directly, unlike the ConfigEntry constructor, which derives
     * it.
     */
    QueryResultsAttribute (String name, String label, String value, String webType,
    		int cvid, boolean isSpanning) {
        this.name = name;
        this.label = label;
        this.value = value;
        this.webType = webType;
        this.cvid = cvid;
        this.isSpanning = isSpanning;
    }
    
    public QueryResultsAttribute(ConfigEntry entry, String value, int cvid, boolean isSpanning) {
        this.name = entry.GetName();
        this.label = entry.GetAlias(null);
        this.value = value;
        this.cvid = cvid;
        this.isSpanning = isSpanning;
        // When the data type has no control type, webType stays null.
        try{
        	this.webType = PTUtility.getControlType(entry.GetDataType());
        }catch(NoSuchFieldException nsfe){
        }
    }
    
    
    
    public boolean getIsSpanning()
    {
    	return isSpanning;
    }

    public String getName() {
        return name;
    }

    /**
     * Gets the display name (alias) to use for this attribute
     */
    public String getLabel() {
    	// The "{BLANK}" placeholder always shows an empty label, whatever alias the entry has.
    	if (this.name.equals("{BLANK}")) return "";
        return label;
    }

    /**
     * Gets the string representation of this attribute
     */
    public String getValue() {
        return value;
    }

    /**
     * Gets the webType of this attribute
     */
    public String getWebType() {
        return webType;
    }

	public int getCvid() {
		return cvid;
	}
}
