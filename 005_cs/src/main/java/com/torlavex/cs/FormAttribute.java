/*
 * Holds one named attribute of a form, with its string value, a parsed Date for date attributes,
 * its configuration entry and a read-only/required/optional state, and renders that data for
 * display, API, submit, report, trigger and XML output. Every public constructor except the
 * name-only one chains into the seven-argument constructor, which looks up the configuration entry
 * by name and then derives the Date from the value. isADate reads that entry's data type, and
 * createDate reads the submit and API flags, so both must be set before any parse. The formatting
 * methods pick a date pattern from the system data for the target, and formatDate falls back to
 * Date.toString when a pattern fails.
 */
package com.torlavex.cs;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.rest.OslcLinkMarshaller;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.CsDateFormat;

import java.util.Date;

import org.apache.log4j.Logger;

public class FormAttribute
{
    /**
     * Looked up by attribute name; when null, every data type check returns false and getType
     * reports CCM_READONLY.
     */
    private ConfigEntry configEntry;
    private String name;
    private String value;
    /**
     * Parsed from value by createDate for date attributes; the date-aware formatters print this
     * field rather than the raw string.
     */
    private Date date;
    private boolean readOnly;
    private boolean required;
    private boolean optional;
    private boolean inherited;
    private boolean isApi;
    private boolean isGoingToACcent;
    /**
     * Every constructor starts it at -1, and copy carries it over; only setHowSetType changes it.
     */
    private int howSet;
    /**
     * Printed by toXml only when it is non-null, using the API date format.
     */
    private Date timeStamp;
    /**
     * Not read by toString or either XML writer, and the name-only constructor leaves it false.
     */
    private boolean isForcedIn;

    static final Logger log = Logger
            .getLogger(FormAttribute.class);

    /**
     * Starts with an empty value, not null, so hasValue is false and createDate parses nothing.
     */
    public FormAttribute(String attrName, boolean isSubmitting)
    {
        this(attrName, "", isSubmitting, false, false, false);
    }

    public FormAttribute(String attrName, boolean isSubmitting,
            boolean isAForcedIn)
    {
        this(attrName, "", isSubmitting, false, false, isAForcedIn);
    }

    /**
     * Passes a null value so the main constructor builds the string from the date with the
     * system's Java date pattern, and the date is kept as given.
     */
    public FormAttribute(String attrName, Date d)
    {
        this(attrName, null, d, false, false, false, false);
    }

    public FormAttribute(String attrName, String attrVal, boolean isSubmitting)
    {
        this(attrName, attrVal, isSubmitting, false, false, false);
    }

    public FormAttribute(String attrName, String attrVal, boolean isSubmitting,
            boolean isAnApi)
    {
        this(attrName, attrVal, isSubmitting, false, isAnApi, false);
    }

    public FormAttribute(String attrName, String attrVal, boolean isSubmitting,
            boolean isReadOnly, boolean isAnApi)
    {
        this(attrName, attrVal, null, isSubmitting, isReadOnly, isAnApi, false);
    }

    // attr is readonly? , isAForcedIn
    public FormAttribute(String attrName, String attrVal, boolean isSubmitting,
            boolean isReadOnly, boolean isAnApi, boolean isAForcedIn)
    {
        this(attrName, attrVal, null, isSubmitting, isReadOnly, isAnApi,
                isAForcedIn);
    }

    // attr is readonly? , isAForcedIn
    public FormAttribute(String attrName, String attrVal, Date attrDate,
            boolean isSubmitting, boolean isReadOnly, boolean isAnApi,
            boolean isAForcedIn)
    {
        // Flags are assigned before createDate runs further down, because it picks its parse
        // pattern from isApi and isGoingToACcent.
        this.isApi = isAnApi;
        this.isGoingToACcent = isSubmitting;
        this.name = attrName;
        this.date = attrDate;
        this.howSet = -1;
        this.inherited = false;
        this.timeStamp = null;
        this.isForcedIn = isAForcedIn;
        // A string value wins over a date; only when the value is null and a date is given is the
        // value made by formatting that date. When both are null the value stays null.
        this.value = (attrVal == null && attrDate != null) ? new CsDateFormat(
                PTUtility.getSystemData().getAccentJavaFormat()).format(attrDate)
                : attrVal;

        // A new attribute is either read-only or optional, never required; setRequired must be
        // called afterwards for that.
        if (isReadOnly)
        {
            setReadOnly();
        }
        else
        {
            setOptional();
        }

        // Must come before createDate, since isADate returns false while configEntry is null and
        // no parse would happen.
        configEntry = PTUtility.getSystemData().GetAttributeEntry(attrName);
        if (configEntry == null && log.isDebugEnabled()) {
            log.debug("Unknown Rational Change system attribute: "
                    + attrName);
        }

        // A date given by the caller is kept as is; otherwise one is parsed from the value when
        // the attribute is a date type and the value is not empty.
        if (this.date == null)
        {
            this.createDate();
        }

    }

    /**
     * Builds an optional, display-side attribute with an empty value; isApi, inherited and
     * isForcedIn keep their default false, and no date is parsed.
     */
    public FormAttribute(String attrName)
    {
        this.isGoingToACcent = false;
        this.name = attrName;
        this.value = "";
        this.date = null;
        this.readOnly = false;
        this.optional = true;
        this.required = false;
        this.timeStamp = null;
        this.howSet = -1;

        // The attribute itself is unknown here, so the generic
        // attribute entry is used instead.
        configEntry = PTUtility.getSystemData().GetAttributeEntry(
                "generic_cs_attribute");
        // A missing generic entry is only logged; the object still works, with getType returning
        // CCM_READONLY.
        if (this.getConfigEntry() == null)
        {
            log.info("Cannot remove system attribute: generic_cs_attribute");
        }
    }

    /**
     * Leaves every flag false, so copy must set each field itself.
     */
    private FormAttribute() // used by copy()
    {
        this.howSet = -1;
        this.configEntry = null;
        this.name = null;
        this.value = null;
        this.date = null;
        this.isGoingToACcent = false;
        this.readOnly = false;
        this.optional = false;
        this.required = false;
        this.timeStamp = null;
    }

    /**
     * The new object shares the same configEntry, Date and timestamp objects with this one, so a
     * change made to one of those mutable objects is seen by both.
     */
    public FormAttribute copy() {
        FormAttribute fa = new FormAttribute();
        fa.howSet = this.howSet;
        fa.configEntry = this.configEntry;
        fa.name = this.name;
        fa.value = this.value;
        fa.date = this.date;
        fa.isGoingToACcent = this.isGoingToACcent;
        fa.readOnly = this.readOnly;
        fa.optional = this.optional;
        fa.required = this.required;
        fa.timeStamp = this.timeStamp;
        fa.isApi = this.isApi;
        fa.inherited = this.inherited;
        fa.isForcedIn = this.isForcedIn;
        return fa;
    }

    public void setHowSetType(int type)
    {
        this.howSet = type;
    }

    public int getHowSetType()
    {
        return this.howSet;
    }

    public ConfigEntry getConfigEntry()
    {
        return this.configEntry;
    }

    public boolean isARelation()
    {
        // Without a configuration entry the type is unknown and the attribute is never treated as
        // a relation.
        if (this.configEntry == null) {
            return false;
        }

        // relation control type
        return this.configEntry.GetDataType() == 199;
    }

    public boolean hasValue()
    {
        // Null and the empty string both count as no value, which turns off date parsing and date
        // formatting.
        return (this.getValue() != null) && (this.getValue().length() > 0);
    }

    public void setIsSubmit(boolean isSub)
    {
        isGoingToACcent = isSub;
    }

    private boolean isApi()
    {
        return isApi;
    }

    private boolean isSubmit()
    {
        return isGoingToACcent;
    }

    /**
     * Always the negation of isSubmit, so createDate takes exactly one of its two branches.
     */
    private boolean isShow()
    {
        return !isGoingToACcent;
    }

    private boolean isUserAttr()
    {
        if (this.configEntry == null) {
            return false;
        }
        // user control type
        return getConfigEntry().GetDataType() == 172;
    }

    private boolean isADate()
    {
        if (this.configEntry == null) {
            return false;
        }

        // date control type
        return getConfigEntry().GetDataType() == 122;
    }

    private boolean isOSLCResource() {
        if (this.configEntry == null) {
            return false;
        }
        // OSLC resource control type
        return getConfigEntry().GetDataType() == 361;
    }

    public boolean isAForcedInAttribute() {
        return isForcedIn;
    }

    public void setIsForcedInAttribute(boolean isAForcedIn) {
        isForcedIn = isAForcedIn;
    }

    public boolean getReadOnly()
    {
        return readOnly;
    }

    public String isReadOnly()
    {
        return (readOnly ? "true" : "false");
    }

    public void setReadOnly(boolean val)
    {
        readOnly = val;
    }

    /**
     * Unlike setReadOnly(boolean), this keeps the three states exclusive by clearing required and
     * optional.
     */
    public void setReadOnly()
    {
        readOnly = true;
        required = false;
        optional = false;
    }

    public void setInherited()
    {
        inherited = true;
    }

    public boolean getRequired()
    {
        return required;
    }

    public String isRequired()
    {
        return (required ? "true" : "false");
    }

    public void setRequired(boolean val)
    {
        required = val;
    }

    public void setRequired()
    {
        readOnly = false;
        required = true;
        optional = false;
    }

    public boolean getOptional()
    {
        return optional;
    }

    public String isOptional()
    {
        return (optional ? "true" : "false");
    }

    public void setOptional(boolean val)
    {
        optional = val;
    }

    public void setOptional()
    {
        readOnly = false;
        required = false;
        optional = true;
    }

    public Date getDate()
    {
        return date;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Reparses the date after every change. An empty or unparseable value leaves the previous date
     * in place, because createDate only assigns date after a successful parse.
     */
    public void setValue(String val)
    {
        try {
            value = val;
            createDate();
        }
        catch (Exception ex) {
            log.error(ex);
        }
    }

    public String getType()
    {
        // Both a missing entry and a data type that getControlType cannot map fall back to the
        // same read-only type string.
        if (this.configEntry == null) {
            return "CCM_READONLY";
        }

        try {
            return PTUtility.getControlType(this.configEntry.GetDataType());
        } catch (NoSuchFieldException e) {
            log.error("Unknown attribute type for: " + this.getName(), e);
        }

        return "CCM_READONLY";
    }

    public Date getTimeStamp()
    {
        return timeStamp;
    }

    public void setTimeStamp(Date ts)
    {
        timeStamp = ts;
    }

    public String getFormattedUserName()
    {
        // Only user-type attributes with a value are resolved through the LDAP cache; all others
        // return the empty string.
        if (this.hasValue() && isUserAttr())
        {
            return LdapCacheService.getUserDisplayName(getValue());
        }

        return "";
    }

    public String getShowFormattedValue(String useThisFormat)
    {
        // A caller-supplied pattern overrides the system show format. Either way the stored Date
        // is printed, so a date attribute whose Date is null prints "".
        if (isADate() && this.hasValue())
        {
            if (useThisFormat != null) {
                return formatDate(this.getDate(), useThisFormat);
            }

            return formatDate(
                    this.getDate(),
                    PTUtility.getSystemData().GetShowDateFormat());
        }
        else if (isOSLCResource())
        {
            // Only reached when the attribute is not a date with a value, so OSLC values are
            // rendered as an HTML link table.
            return OslcLinkMarshaller.formatOslcLinksAsHtmlTable(getName(), getValue(), true);
        }

        return getValue();
    }

    public String getApiFormattedValue(String useThisFormat)
    {
        // Unlike the show variant there is no OSLC branch, so OSLC values are returned raw here.
        if (isADate() && this.hasValue())
        {
            if (useThisFormat != null) {
                return formatDate(this.getDate(), useThisFormat);
            }

            return formatDate(this.getDate(), PTUtility.getSystemData()
                    .GetApiDateFormat());
        }

        return getValue();
    }

    /**
     * Formats whatever Date is passed, not this attribute's date; a null argument gives "".
     */
    public String getApiFormattedTimeStamp(Date d)
    {
        return formatDate(d, PTUtility.getSystemData().GetApiDateFormat());
    }

    public String getSubmitFormattedValue(String useThisFormat)
    {
        if (isADate() && this.hasValue())
        {
            if (useThisFormat != null) {
                return formatDate(this.getDate(), useThisFormat);
            }
            return formatDate(this.getDate(), PTUtility.getSystemData()
                    .GetSubmitDateFormat());
        }

        return getValue();
    }

    public String getReportFormattedValue(String useThisFormat)
    {
        if (isADate() && this.hasValue())
        {
            if (useThisFormat != null) {
                return formatDate(this.getDate(), useThisFormat);
            }
            return formatDate(this.getDate(),
                    PTUtility.getSystemData().GetReportsFormat());
        }

        return getValue();
    }

    /**
     * Uses the same system pattern that the main constructor uses to turn a Date into the value
     * string, so this output matches how such values were first built.
     */
    public String getAccentJavaFormattedValue()
    {
        if (isADate() && this.hasValue())
        {
            return formatDate(this.getDate(), PTUtility.getSystemData().getAccentJavaFormat());
        }

        return getValue();
    }

    private void createDate()
    {
        // Non-date attributes and empty values leave date untouched.
        if (isADate() && this.hasValue())
        {
            String sdf_pattren = null;

            try
            {
                // modify_time is parsed with its own pattern rules, and both of its branches
                // return before the general rules below are reached.
                if (getName().equals("modify_time"))
                {
                    if (isSubmit())
                    {
                        // For example, a non-API submitting date attribute named modify_time
                        // parses with the show date format, while any other non-API submitting
                        // date attribute uses the submit date format.
                        if (isApi()) {
                            sdf_pattren = PTUtility.getSystemData()
                                    .GetApiDateFormat();
                        }
                        else {
                            sdf_pattren = PTUtility.getSystemData()
                                    .GetShowDateFormat();
                        }
                        date = new CsDateFormat(sdf_pattren).parse(value);
                        return;
                    }
                    else if (isShow())
                    {
                        sdf_pattren = PTUtility.getSystemData()
                                .getAccentJavaFormat();
                        date = new CsDateFormat(sdf_pattren).parse(value);
                        return;
                    }

                }

                // For display, values are expected in the system Java pattern that the constructor
                // also uses when it formats a Date into the value.
                if (isShow())
                {
                    sdf_pattren = PTUtility.getSystemData()
                            .getAccentJavaFormat();
                    date = new CsDateFormat(sdf_pattren).parse(value);
                }
                else if (isSubmit())
                {
                    if (isApi()) {
                        sdf_pattren = PTUtility.getSystemData()
                                .GetApiDateFormat();
                    }
                    else {
                        sdf_pattren = PTUtility.getSystemData()
                                .GetSubmitDateFormat();
                    }
                    date = new CsDateFormat(sdf_pattren).parse(value);
                }
            }
            catch (Exception e)
            {
                // A parse failure is logged at info level and swallowed, so callers such as
                // setValue never see it.
                log.info("FormAttribute: createDate: "
                        + "Unable to create Date:" + getValue()
                        + " using date format: " + sdf_pattren);
            }
        }
    }

    private static String formatDate(Date d, String sdf_pattern)
    {
        // A null date, as for an unparsed or empty date attribute, formats to the empty string and
        // not to "null".
        if (d == null)
        {
            return "";
        }

        String value = null;

        try
        {
            value = new CsDateFormat(sdf_pattern).format(d);
        }
        catch (Exception e)
        {
            log.info("FormAttribute.formatDate: "
                    + "Unable to format date according to format specifier: "
                    + sdf_pattern);
            // Falls back to the Date's own string form, so output is never null when a date
            // exists.
            value = d.toString();
        }

        return value;
    }

    @Override
    public String toString()
    {
        // getType may log an error for an unknown data type, so printing an attribute can write to
        // the log.
        StringBuilder buf = new StringBuilder("");

        buf.append("*** FormAttribute ***" + PTUtility.Line_Separator);
        buf.append("Name     : " + getName() + PTUtility.Line_Separator);
        buf.append("Value    : " + getValue() + PTUtility.Line_Separator);
        buf.append("Type     : " + getType() + PTUtility.Line_Separator);
        buf.append("Date     : " + getDate() + PTUtility.Line_Separator);
        buf.append("IsSubmit : " + isSubmit() + PTUtility.Line_Separator);
        buf.append("ReadOnly : " + isReadOnly() + PTUtility.Line_Separator);
        buf.append("Required : " + isRequired() + PTUtility.Line_Separator);
        buf.append("Optional : " + isOptional() + PTUtility.Line_Separator);
        buf.append("How Set  : " + Integer.toString(getHowSetType()) + PTUtility.Line_Separator);
        return buf.toString();
    }

    public String toTriggerXml(boolean restore, boolean noDataReq)
    {
        // When data is required and there is no value, nothing is written; passing noDataReq as
        // true emits the element even for an empty value.
        if (!noDataReq && !hasValue()) {
            return "";
        }

        StringBuilder buf = new StringBuilder("");

        // The restore flag only chooses the wrapper element name; the inner name, value and type
        // elements are the same in both cases.
        if (restore) {
            buf.append("<trigger_requested_attribute>" + PTUtility.Line_Separator);
        }
        else {
            buf.append("<trigger_attribute>" + PTUtility.Line_Separator);
        }

        // name
        buf.append("<trigger_attr_name>");
        buf.append(this.getName());
        buf.append("</trigger_attr_name>" + PTUtility.Line_Separator);

        // value
        buf.append("<trigger_attr_value>");
        // The value goes out in API date form for date attributes and is XML-encoded; the name and
        // type are appended unencoded.
        buf.append(StringUtils.encodeString(
                this.getApiFormattedValue(null), "XML"));
        buf.append("</trigger_attr_value>" + PTUtility.Line_Separator);

        // type
        buf.append("<trigger_attr_type>");
        buf.append(this.getType());
        buf.append("</trigger_attr_type>" + PTUtility.Line_Separator);

        if (restore) {
            buf.append("</trigger_requested_attribute>" + PTUtility.Line_Separator);
        }
        else {
            buf.append("</trigger_attribute>" + PTUtility.Line_Separator);
        }

        return buf.toString();
    }

    public String toXml()
    {
        StringBuilder buf = new StringBuilder("");

        buf.append("<csapi_cobject_data>");

        buf.append("<csapi_cobject_data_name>");
        buf.append(PTUtility.xmlEncode(this.getName(), false));
        buf.append("</csapi_cobject_data_name>");

        buf.append("<csapi_cobject_data_value>");
        // Relation values are replaced by fixed placeholder text, while the raw value is still
        // written in the default element below.
        if (this.isARelation()) {
            buf.append("Not supported yet; Run a report for this data");
        }
        else {
            buf.append(PTUtility.xmlEncode(
                    this.getApiFormattedValue(null), false));
        }

        buf.append("</csapi_cobject_data_value>");

        buf.append("<csapi_cobject_data_type>");
        buf.append(PTUtility.xmlEncode(this.getType(), false));
        buf.append("</csapi_cobject_data_type>");

        buf.append("<csapi_cobject_data_readonly>");
        buf.append(isReadOnly());
        buf.append("</csapi_cobject_data_readonly>");

        buf.append("<csapi_cobject_data_required>");
        buf.append(isRequired());
        buf.append("</csapi_cobject_data_required>");

        buf.append("<csapi_cobject_data_inherited>");
        buf.append(inherited);
        buf.append("</csapi_cobject_data_inherited>");

        buf.append("<csapi_cobject_data_default>");
        buf.append(PTUtility.xmlEncode(this.getValue(), false));
        buf.append("</csapi_cobject_data_default>");

        buf.append("<csapi_cobject_data_date>");
        // The date element carries the submit form while submitting and the show form otherwise,
        // so for OSLC attributes on the show side it holds the HTML link table.
        if (isSubmit())
        {
            buf.append(PTUtility.xmlEncode(
                    this.getSubmitFormattedValue(null), false));
        }
        else
        {
            buf.append(PTUtility.xmlEncode(
                    this.getShowFormattedValue(null), false));
        }

        buf.append("</csapi_cobject_data_date>");

        // The element is left out entirely, not written empty, when no timestamp was set.
        if (this.getTimeStamp() != null) {
            buf.append("<csapi_cobject_data_timestamp>");
            buf.append(PTUtility.xmlEncode(
                    this.getApiFormattedTimeStamp(this.getTimeStamp()), false));
            buf.append("</csapi_cobject_data_timestamp>");
        }

        buf.append("<csapi_cobject_data_username>");
        buf.append(PTUtility.xmlEncode(this.getFormattedUserName(), false));
        buf.append("</csapi_cobject_data_username>");

        // The label is the configuration alias when an entry exists, otherwise the bare attribute
        // name.
        String alias = (configEntry != null) ? this.configEntry.GetAlias(null) : this.name;

        buf.append("<csapi_cobject_data_label>");
        buf.append(PTUtility.xmlEncode(alias, false));
        buf.append("</csapi_cobject_data_label>");

        buf.append("</csapi_cobject_data>");

        return buf.toString();
    }

}
