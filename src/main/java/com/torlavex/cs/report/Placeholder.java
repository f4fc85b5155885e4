package com.torlavex.cs.report;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents a parameter inserted into a dataquery by an invoker
 * via a report or trigger action.
 */
public class Placeholder
{
    public static final String SCCS_ID = "@(#) %full_filespec: Placeholder.java,11:java:W#1 %";

    public static final String TYPE_STRING      = "CCM_STRING";
    public static final String TYPE_DATE        = "CCM_DATE";
    public static final String TYPE_LISTBOX     = "CCM_LISTBOX";

    /** header token in datquery, to be replaced at runtime */
    private final String name;
    /** parameter name passed to the dataquery transformation */
    private final String pseudonym;
    /** label as presented onscreen, null if an attribute and should be loaded lazily from system data */
    private String label;

    private boolean attributeBased = false;
    /**
     * Holds an attribute name when attributeBased is true, and a TYPE_ constant otherwise.
     */
    private String attributeOrType = TYPE_STRING;
    /**
     * Starts as the shared immutable empty list, and setListboxValues always stores an
     * unmodifiable copy.
     */
    private List  listboxValues = Collections.EMPTY_LIST;
    /**
     * Shared by all instances. Each call makes its own Matcher.
     */
    private static Pattern pattern = Pattern.compile("(\\d+)");

    public Placeholder (String name)
    {
    	this.name = name;
    	this.pseudonym = generatePseudonym(name);
    }

	/**
	 * Builds the pseudonym from the first run of digits in the supplied name.
	 *
	 * @throws IllegalArgumentException if the name contains no digits
	 */
	private static String generatePseudonym(String name)
	{
		Matcher matcher = pattern.matcher(name);
		if (matcher.find()) {
			return "placeholder_" + matcher.group();
		}
		throw new IllegalArgumentException("Unexpected format for placeholder name: " + name);
	}

	public boolean isAttributeBased ()
    {
        return attributeBased;
    }

    public void setAttributeBased (boolean attributeBased)
    {
        this.attributeBased = attributeBased;
    }

    public String getAttributeOrType ()
    {
        return attributeOrType;
    }

    public void setAttributeOrType (String attributeOrType)
    {
        this.attributeOrType = attributeOrType;
    }

    public String getLabel ()
    {
        // An explicit label always wins. An attribute label is looked up again on every call and
        // is never cached in label.
        if (attributeBased && null == this.label)
            return getAttributeLabel(attributeOrType);

        return this.label;
    }

    protected String getAttributeLabel(String attribute)
    {
        ConfigEntry attrDef = PTUtility.getSystemData().GetAttributeEntry( attribute );
        // Falls back to the attribute name itself when no config entry exists.
        return (attrDef == null) ? attribute : attrDef.GetAlias(null);
    }

    public void setLabel (String label)
    {
        this.label = label;
    }

    public String getName ()
    {
        return name;
    }

    public String getPseudonymn ()
    {
        return pseudonym;
    }

    public List getListboxValues ()
    {
        return listboxValues;
    }

    public void setListboxValues (List lbvalues)
    {
        // The copy means later changes to the caller's list are not seen. A null list throws
        // NullPointerException here.
        this.listboxValues = Collections.unmodifiableList(new ArrayList(lbvalues));
    }

    public boolean isUserAttribute()
    {
        // Also false when the attribute has no config entry.
        if (isAttributeBased())
        {
            String attributeName = getAttributeOrType();
            ConfigEntry entry = PTUtility.getSystemData().GetAttributeEntry( attributeName );
            // 172 is the user attribute data type
        	return entry!=null && entry.GetDataType()==172;
        }
        return false;
    }

    public String toString()
    {
        return "{"
            + "name: "            + getName()
            + ", pseudonym: "     + getPseudonymn()
            + ", label: "         + getLabel()
            + ", attributeOrType: " + getAttributeOrType()
            + ", isAttribute: "   + isAttributeBased()
            + ", listboxValues: " + getListboxValues()
            + "}";
    }

}
