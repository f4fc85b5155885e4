/*
 * Holds one attribute value of a query result item together with its configuration entry, and
 * derives typed views of that value. The constructor resolves the ConfigEntry by name and
 * optionally truncates the value. It then parses a Date for date-typed attributes and a double for
 * number-typed ones; setValue repeats both so they stay in step. Formatting methods render dates
 * with a caller format or a system-data default, and user attributes with a separately supplied
 * formatted name. toXml serialises the name, value, type, date and label, and the name is read
 * back from the config entry.
 */
package com.torlavex.cs.report;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.date.CsDateFormat;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Stores an attribute name and value
 */
public class QueryAttribute
{
    private static final Logger log = Logger.getLogger(QueryAttribute.class);
    /**
     * Resolved once in the constructor. Every type test, getName and the XML label read from it.
     */
    private ConfigEntry configEntry;
    private String value;
    private String database;
    /**
     * Holds -1 whenever the value is empty, is not of number type, or does not parse;
     * forceSetNumberValue can override it for other types.
     */
    private double numberValue;
    private boolean span;
    private Date date;
    private String formattedUserName;
    private QueryItem parent;

    public QueryAttribute(String database, QueryItem parent)
    {
        // Uses a fixed attribute name with an empty value and max 0, so no truncation happens.
        this("generic_cs_attribute", "", 0, database, parent);
    }

    public QueryAttribute(String name, String value, int max, String database, QueryItem parent )
    {
        configEntry = PTUtility.getSystemData().GetAttributeEntry(name);
        this.parent = parent;
        span = false;
        date = null;
        this.value = value;
        this.database = database;

        // truncate value if requested, except for data types 285 and 296
        if (max > 0 && this.value.length() > max
                && configEntry.GetDataType() != 285
                && configEntry.GetDataType() != 296)
        {
            this.value = this.value.substring(0, max) + "...";
        }
        // Both derivations run after truncation, so they read the stored, possibly shortened
        // value.
        createDate();
        setNumberValue();
    }

    private ConfigEntry getConfigEntry()
    {
        return configEntry;
    }

    public boolean isUserAttr()
    {
        return getConfigEntry().GetDataType() == 172;
    }

    public boolean isADate()
    {
        return getConfigEntry().GetDataType() == 122;
    }

    public boolean isANumber()
    {
        return getConfigEntry().GetDataType() == 173;
    }

    public boolean hasValue()
    {
        return getValue() != null && getValue().length() > 0;
    }

    public String getDatabase()
    {
        return database;
    }

    public String getValue()
    {
        return value;
    }


    /**
     * Recomputes the number from the new value. createDate clears date and assigns it only when
     * a date value parses.
     */
    public void setValue( String value )
    {
        this.value = value;
        createDate();
        setNumberValue();
    }


    /**
     * Maps the data type to a control type string; an unknown type is logged and falls back to
     * CCM_STRING.
     */
    public String getType()
    {
        try
        {
            return PTUtility.getControlType( getConfigEntry().GetDataType());
        }
        catch (NoSuchFieldException e)
        {
            log.info(  "Unknown attribute type for: "+getName(), e );
            return "CCM_STRING";
        }
    }

    public QueryItem getParent()
    {
        return this.parent;
    }

    public Date getDate()
    {
        // Returns a copy, so callers cannot change the stored date.
        if (this.date != null)
            return new Date(this.date.getTime());
        else
            return null;
    }

    public boolean getSpan()
    {
        return this.span;
    }

    public void setSpan(boolean s)
    {
        this.span = s;
    }

    public String getName()
    {
        return getConfigEntry().GetName();
    }

    public double getNumberValue()
    {
        return numberValue;
    }

    /**
     * For example, "3.5" on a number-typed attribute gives 3.5, while "abc" or any non-number type
     * gives -1.
     */
    public void setNumberValue()
    {
        if ( !hasValue() )
        {
            numberValue = -1;
        }
        else if ( isANumber() ) // number type needs no forcing
        {
            try
            {
                numberValue = Double.parseDouble(value);
            }
            catch (NumberFormatException e)
            {
                log.trace("QueryAttribute: SetNumberValue(): '" + value
                        + "' is not a number" );
                numberValue = -1;
            }
        }
        else
        {
            numberValue = -1;
        }
    }

    /**
     * Empty values and number-typed attributes keep their current number. Otherwise modes 2 to 5
     * call parseStrForDouble with the two flags varied, 7 and 9 set -1, and any other mode uses
     * Double.parseDouble.
     */
    public void forceSetNumberValue( int forceToMode )
    {
        if (!hasValue())
        {
            return;
        } else
        // number type needs no forcing
        if (isANumber())
        {
            return;
        }

        try
        {
            switch ( forceToMode )
            {
            case 2:
                    numberValue = PTUtility.parseStrForDouble( value, false, true );
                    break;
            case 3:
                    numberValue = PTUtility.parseStrForDouble( value, false, false );
                    break;
            case 4:
                    numberValue = PTUtility.parseStrForDouble( value, true, true );
                break;
            case 5:
                    numberValue = PTUtility.parseStrForDouble( value, true, false );
                    break;
            case 7:
            case 9:
                numberValue = -1;
                break;
            default:
                numberValue = Double.parseDouble( value );
                break;
            }
        }
        catch (NumberFormatException e)
        {
            log.debug("QueryAttribute: ForceSetNumberValue(): '"
                            + value + "' is not a number");
            numberValue = -1;
        }
    }

    /**
     * A user attribute with a value shows the formatted name, which falls back to the raw value
     * when none was set.
     */
    public String getFormattedStringValue()
    {
        if(this.hasValue() && this.isUserAttr())
        {
            return this.getFormattedUserName();
        }
        else
        {
            return this.getValue();
        }
    }

    /**
     * Set the value for a user attribute once the formatting is locally looked up.
     * @param formattedUserName
     */
    public void setFormattedUserName(String formattedUserName)
    {
        this.formattedUserName = formattedUserName;
    }

    public String getFormattedUserName()
    {
        return (formattedUserName == null) ? value : formattedUserName;
    }

    /**
     * An explicit format wins over the system show format. Non-date or empty values return the raw
     * value unchanged.
     */
    public String getShowFormattedValue( String format )
    {
        if (isADate() && hasValue())
            if (format != null)
                return( formatDate( getDate(), format ) );
            else
                return( formatDate( getDate(), PTUtility.getSystemData().GetShowDateFormat() ) );
        else
            return getValue();
    }

    public String getApiFormattedValue( String format )
    {
        if (isADate() && hasValue())
            if (format != null)
                return( formatDate( getDate(), format ) );
            else
                return( formatDate( getDate(), PTUtility.getSystemData().GetApiDateFormat() ) );
        else
            return getValue();
    }

    public String getSubmitFormattedValue( String format )
    {
        if (isADate() && hasValue())
            if (format != null)
                return( formatDate( getDate(), format ) );
            else
                return( formatDate( getDate(), PTUtility.getSystemData().GetSubmitDateFormat() ) );
        else
            return getValue();
    }

    /**
     * Unlike the other formatters, this one also maps user attributes to the formatted name. An
     * empty value is returned as it is.
     */
    public String getReportFormattedValue( String format )
    {
        if (hasValue())
            if (isADate())
                if (format != null)
                    return( formatDate( getDate(), format ) );
                else
                    return( formatDate( getDate(), PTUtility.getSystemData().GetReportsFormat() ) );
            else
                if (isUserAttr())
                    return getFormattedUserName();
                else
                    return getValue();
        else
            return getValue();
    }

    /**
     * Uses the same format that createDate parses with, so a date value is written back in the
     * pattern it was read in.
     */
    public String getAccentJavaFormattedValue( )
    {
        if (isADate() && hasValue())
            return( formatDate( getDate(), PTUtility.getSystemData().getAccentJavaFormat() ) );
        else
            return getValue();
    }


    private void createDate()
    {
        // Cleared first, so a new value that is not a date, or fails to parse, never keeps the
        // previous date.
        date = null;
        if (isADate() && hasValue())
        {
            try
            {
                CsDateFormat df = new CsDateFormat(PTUtility.getSystemData().getAccentJavaFormat());
                date = df.parse(value);
            }
            catch (Exception e)
            {
                log.info( "QueryAttribute: createDate: Unable to create Date:" +
                     value +
                   " using date format: "+PTUtility.getSystemData().getAccentJavaFormat());
            }
        }
    }

    private static String formatDate(Date date, String format)
    {
        // A value that never parsed formats as an empty string.
        if (date == null)
        {
            return "";
        }
        try
        {
            CsDateFormat df = new CsDateFormat (format);
            return df.format(date);
        }
        catch (Exception e)
        {
            log.info("QueryAttribute.formatDate: Unable to format date according to format specifier: "
                            + format);
            // If the format cannot be applied, the date falls back to Date.toString.
            return date.toString();
        }
    }

    public String toString()
    {
        StringBuilder output = new StringBuilder("");
        output.append("*** QueryAttribute ***"+ PTUtility.Line_Separator);
        output.append("Name       : " + getName()+PTUtility.Line_Separator);
        output.append("Value      : " + getValue()+PTUtility.Line_Separator);
        output.append("NumberValue: " + getNumberValue()+PTUtility.Line_Separator);
        output.append("Type       : " + getType()+PTUtility.Line_Separator);
        output.append("Span       : " + getSpan()+PTUtility.Line_Separator);
        output.append("Date       : " + getDate()+PTUtility.Line_Separator);
        return output.toString();
    }

    public String toXml()
    {
		StringBuilder buf = new StringBuilder();
		// Builds the XML by hand, with every text passed through xmlEncode. The readonly,
		// required, inherited and default elements are always written empty.
		buf.append("<").append("csapi_cobject_data").append(">");

		buf.append("<").append("csapi_cobject_data_name").append(">");
		buf.append(PTUtility.xmlEncode(getName(), false));
		buf.append("</").append("csapi_cobject_data_name").append(">");

		// value
		buf.append("<").append("csapi_cobject_data_value").append(">");
		buf.append(PTUtility.xmlEncode(getApiFormattedValue(null), false));
		buf.append("</").append("csapi_cobject_data_value").append(">");

		// type
		buf.append("<").append("csapi_cobject_data_type").append(">");
		buf.append(PTUtility.xmlEncode(getType(), false));
		buf.append("</").append("csapi_cobject_data_type").append(">");

		// readonly
		buf.append("<").append("csapi_cobject_data_readonly").append(">");
		buf.append("</").append("csapi_cobject_data_readonly").append(">");

		// required
		buf.append("<").append("csapi_cobject_data_required").append(">");
		buf.append("</").append("csapi_cobject_data_required").append(">");

		// inherited
		buf.append("<").append("csapi_cobject_data_inherited").append(">");
		buf.append("</").append("csapi_cobject_data_inherited").append(">");

		// default
		buf.append("<").append("csapi_cobject_data_default").append(">");
		buf.append("</").append("csapi_cobject_data_default").append(">");

		// date
		buf.append("<").append("csapi_cobject_data_date").append(">");
		// Holds the report-formatted value, which for a user attribute is the formatted name
		// rather than a date.
		buf.append(PTUtility.xmlEncode(getReportFormattedValue(null), false));
		buf.append("</").append("csapi_cobject_data_date").append(">");

		// username
		buf.append("<").append("csapi_cobject_data_username").append(">");
		buf.append(PTUtility.xmlEncode(getFormattedUserName(), false));
		buf.append("</").append("csapi_cobject_data_username").append(">");

		// label
		buf.append("<").append("csapi_cobject_data_label").append(">");
		buf.append(PTUtility.xmlEncode(configEntry.GetAlias(null), false));
		buf.append("</").append("csapi_cobject_data_label").append(">");

		buf.append("</").append("csapi_cobject_data").append(">");
		return buf.toString();
    }
}
