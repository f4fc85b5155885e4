package com.torlavex.cs;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.CsDateFormat;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Holds one form attribute: a text value, a Date parsed from that value for date-typed attributes,
 * and the display flags readonly, required and optional. createDate derives the Date from the text
 * using a format chosen by the submit and api flags.
 */
public class FormAttribute
{
    static final Logger log = Logger.getLogger(FormAttribute.class);
    
    private ConfigEntry m_oEntry;                 // config entry
    private String      m_sName;                 // attribute name
    private String      m_sValue;                // attribute value
    private Date        m_dDate;                 // Date Value (for date field or null)
    private boolean     m_bReadOnly;             // display read onlt if true
    private boolean     m_bRequired;             // display mandatory field if true
    private boolean     m_bOptional;             // display optional field if true
    private boolean     m_bInherited;            // was the field inherited (no display effect)
    private boolean     m_bApi;                  // this value came from an api call
    private boolean     m_bSubmit;               // "true" if came from a submit page
                                                 // "false" if came from a display/list page
    private boolean     m_bGeneric;              // generic cs attribute
    /**
     * Stays -1 until setHowSetType is called; copies carry it over.
     */
    private int         m_iHowSet;               // how the value was set
    private boolean     isForcedIn;
    
    /**
     * Constructs an optional attribute with an empty value.
     * 
     * @param sName Name of the attribute
     * @param bSubmit true if the value is to be submitted
     */
    public FormAttribute(String sName, boolean bSubmit)
    {
        this(sName, "", bSubmit, false, false, false);
    }
    
    /**
     * Constructs an optional attribute with an empty value.
     * 
     * @param sName Name of the attribute
     * @param bSubmit true if the value is to be submitted
     * @param isForcedIn true if the attribute was forced in
     */
    public FormAttribute(String sName, boolean bSubmit, boolean isForcedIn)
    {
        this(sName, "", bSubmit, false, false, isForcedIn);
    }
    
    /**
     * Constructs an optional attribute holding the given date.
     * 
     * @param sName Name of the attribute
     * @param dDate Date value of the attribute
     */
    public FormAttribute(String sName, Date dDate)
    {
        this(sName, null, dDate, false, false, false, false);
    }
    
    /**
     * Constructs an optional attribute with the given value.
     * 
     * @param sName Name of the attribute
     * @param sValue Initial value of the attribute
     * @param bSubmit true if the value is to be submitted
     */
    public FormAttribute(String sName, String sValue, boolean bSubmit)
    {
        this(sName, sValue, bSubmit, false, false, false);
    }
    
    /**
     * Constructs an optional attribute with the given value.
     * 
     * @param sName Name of the attribute
     * @param sValue Initial value of the attribute
     * @param bSubmit true if the value is to be submitted
     * @param bFromApi true if the value came from an api call
     */
    public FormAttribute(String sName, String sValue, boolean bSubmit, boolean bFromApi)
    {
        this(sName, sValue, bSubmit, false, bFromApi, false);
    }

    /**
     * Constructs an attribute with the given value.
     * 
     * @param sName Name of the attribute
     * @param sValue Initial value of the attribute
     * @param bSubmit true if the value is to be submitted
     * @param bReadOnly true if the attribute should be display readonly
     * @param bFromApi true if the value came from an api call
     */
    public FormAttribute(String sName, String sValue, boolean bSubmit, boolean bReadOnly, boolean bFromApi) {
        this(sName,sValue,bSubmit, bReadOnly, bFromApi, false);
    }
    
    /**
     * Constructs an attribute with the given value.
     * 
     * @param sName Name of the attribute
     * @param sValue Initial value of the attribute
     * @param bSubmit true if the value is to be submitted
     * @param bReadOnly true if the attribute should be display readonly
     * @param bFromApi true if the value came from an api call
     * @param isForcedIn true if the attribute was forced in
     */
    public FormAttribute(String sName, String sValue, boolean bSubmit, boolean bReadOnly, boolean bFromApi, boolean isForcedIn)
    {
        this(sName,sValue,null,bSubmit,bReadOnly, bFromApi, isForcedIn);
    }
    
    /**
     * Constructs an attribute; if no value but a date is given, the value is
     * the date formatted in the accent java format.
     * 
     * @param sName Name of the attribute
     * @param sValue Initial value of the attribute or null
     * @param dDate Date value of the attribute or null
     * @param bSubmit true if the value is to be submitted
     * @param bReadOnly true if the attribute should be display readonly
     * @param bFromApi true if the value came from an api call
     * @param _isForcedIn true if the attribute was forced in
     */
    public FormAttribute(String sName, String sValue,Date dDate, boolean bSubmit,
            boolean bReadOnly, boolean bFromApi, boolean _isForcedIn)
    {
        // Both flags must be set before createDate runs, because they pick the parse format.
        m_bApi = bFromApi;
        m_bGeneric = false;
        m_bSubmit  = bSubmit;
        // Non-generic attributes take their name from the config entry, so this stays null.
        m_sName    = null;
        m_dDate = dDate;
        m_iHowSet  = -1;
        m_bInherited = false;
        isForcedIn = _isForcedIn;
        // A given value wins over a given date. Only when the value is null is it rebuilt from the
        // date, in the accent java format.
        if ((sValue == null) && (dDate != null)) {
            m_sValue = new CsDateFormat(PTUtility.getSystemData().getAccentJavaFormat()).format(dDate);
        } else {
            m_sValue = sValue;
        }
        // The no-argument setters keep readonly, required and optional mutually exclusive.
        if( bReadOnly )
            setReadOnly();
        else
            setOptional();

        // The entry lookup must come before createDate, because isADate reads the entry's data
        // type.
        m_oEntry = PTUtility.getSystemData().GetAttributeEntry(sName);        
        if( getConfigEntry() == null )  {
        		log.info("Unknown Torlavex Change system attribute: " + sName);
        } else {
        	// A date passed in is kept as given and is not reparsed from the value.
        	if (dDate == null) {
        		createDate();
        	}
        }
    }
    
    /**
     * Builds a generic attribute that keeps its own name and shares the "generic_cs_attribute"
     * config entry, so getName never asks that entry. It starts optional and shown, with an empty
     * value.
     */
    public FormAttribute(String sName)
    {
        // NOTE THE FLAG m_bGeneric
        m_bGeneric = true;
        m_bSubmit  = false;
        m_sName    = sName;
        m_sValue   = "";
        m_dDate    = null;
        m_bReadOnly= false;
        m_bOptional= true;
        m_bRequired= false;
        m_iHowSet  = -1;

        m_oEntry = PTUtility.getSystemData().GetAttributeEntry("generic_cs_attribute");
        if( getConfigEntry() == null )
            log.info("Cannot remove system attribute: " + "generic_cs_attribute" );
    }
    private FormAttribute()
    {
        // Default construction is only used while copying a FormAttribute.
        m_iHowSet  = -1;
        m_oEntry   = null;
        m_sName    = null;
        m_sValue   = null;
        m_dDate    = null;
        m_bGeneric = false;
        m_bSubmit  = false;
        m_bReadOnly= false;
        m_bOptional= false;
        m_bRequired= false;
    }
    /**
     * Field-by-field copy. The ConfigEntry and Date objects are shared with the original, not
     * duplicated.
     */
    public FormAttribute copy()
    {
        FormAttribute res    = new FormAttribute();
        res.m_iHowSet        = m_iHowSet;
        res.m_oEntry         = m_oEntry;
        res.m_sName          = m_sName;
        res.m_sValue         = m_sValue;
        res.m_dDate          = m_dDate;
        res.m_bGeneric       = m_bGeneric;
        res.m_bSubmit        = m_bSubmit;
        res.m_bReadOnly      = m_bReadOnly;
        res.m_bOptional      = m_bOptional;
        res.m_bRequired      = m_bRequired;
        res.m_bApi           = m_bApi;
        res.m_bInherited     = m_bInherited;
        res.isForcedIn       = isForcedIn;
        return res;
    }
    
    public void setHowSetType(int iHowSet)
    {
        m_iHowSet = iHowSet;
    }

    public int getHowSetType()
    {
        return m_iHowSet;
    }
    
    public ConfigEntry getConfigEntry() { return m_oEntry; }

    /**
     * These type checks dereference the config entry, so they throw NullPointerException for an
     * attribute whose name was unknown at construction.
     */
    public boolean isARelation() {
        return getConfigEntry().GetDataType() == 199;
    }
    
    public boolean isAListbox()
    {
        return getConfigEntry().GetDataType() == 11;
    }

    /**
     * True only when this is a listbox and its listbox entry gives a non-negative result for the
     * child. Any exception, such as a missing entry, is logged and answered with false.
     */
    public boolean isParentOf(String sChild) {
        try {
            if (isAListbox() == false) {
                return false;
            }
            if (PTUtility.getSystemData().GetListBoxEntry(getName()).GetDepAttrbyString(sChild) >= 0) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            log.error("Failed isParentOf: Attribute: " + getName() + " Child: " + sChild, ex);
            return false;
        }
    }

    /**
     * Null and empty both count as no value.
     */
    public boolean hasValue() {
        if (getValue() == null) {
            return false;
        }
        if (getValue().length() <= 0) {
            return false;
        }
        return true;
    }
    
    public void setIsSubmit(boolean isSubmit)
    {
        m_bSubmit = isSubmit;
    }
    
    private boolean isApi()    { return m_bApi;     }
    private boolean isSubmit() { return m_bSubmit; }
    private boolean isShow()   { return !m_bSubmit; }
    private boolean isUserAttr() {
        return getConfigEntry().GetDataType() == 172;
    }
    private boolean isADate() {
        return (getConfigEntry().GetDataType()==122);
    }
    public boolean isAForcedInAttribute() {
        return isForcedIn;
    }
    public void setIsForcedInAttribute(boolean isForcedIn) {
        this.isForcedIn = isForcedIn;
    }
    public boolean getReadOnly()            { return m_bReadOnly; }
    /**
     * The string forms go straight into XML output as "true" or "false".
     */
    public String isReadOnly()              { return (m_bReadOnly?"true":"false"); }
    /**
     * The boolean setters change one flag only and can leave several flags set at once.
     */
    public void setReadOnly(boolean b)      { m_bReadOnly = b; }
    public void setReadOnly()               { m_bReadOnly = true; 
                                              m_bRequired = false;
                                              m_bOptional = false; }
    
    public void setInherited()              { m_bInherited = true; }
    
    public boolean getRequired()            { return m_bRequired; }
    public String isRequired()              { return(m_bRequired?"true":"false"); }
    public void setRequired(boolean b)      { m_bRequired = b; }
    public void setRequired()               { m_bReadOnly = false;
                                              m_bRequired = true;
                                              m_bOptional = false; }

    public boolean getOptional()            { return m_bOptional; }
    public String isOptional()              { return(m_bOptional?"true":"false"); }
    public void setOptional(boolean b)      { m_bOptional = b; }
    public void setOptional()               { m_bReadOnly = false;
                                              m_bRequired = false;
                                              m_bOptional = true; }
    
    public Date getDate()                   { return m_dDate; }

    public String getName()
    {
        // Generic attributes answer with their stored name; all others with the config entry's
        // name.
        if( m_bGeneric ) return m_sName;
        return getConfigEntry().GetName();
    }
    
    public String getValue()
    {
        return m_sValue;
    }
    /**
     * Reparses the Date from the new value. An empty value or a failed parse leaves the previous
     * Date in place. Errors are logged, never thrown.
     */
    public void setValue(String sValue) {
        try {
            this.m_sValue = sValue;
            createDate();
        } catch( Exception e ) {
            log.error(e);
        }
    }
    
    /**
     * Data types the control-type lookup does not know fall back to "CCM_STRING".
     */
    public String getType()
    {
        try{
            return PTUtility.getControlType(getConfigEntry().GetDataType());
        }
        catch(NoSuchFieldException e){
        	log.error("Unknown attribute type for: " + getName(), e);
            return "CCM_STRING";
        }
    }
    
    /**
     * Empty unless the attribute has a value and is of the user data type. The value is then
     * passed to the LDAP cache for a display name.
     */
    public String getFormattedUserName()
    {
        if( hasValue() && isUserAttr() )
            return LdapCacheService.getUserDisplayName(getValue());
        return "";
    }
    
    /**
     * This method returns the string value corresponding to the "Current Attribute
     * Value"
     * 
     * @return String representation of the Current Attribute Value
     */
    public String getShowFormattedValue(String sDateFormat)
    {
        // Date attributes with a value are printed from the stored Date, not from the text, in the
        // caller's format or, when that is null, the system show format. If no Date could be
        // parsed the result is "". Everything else returns the raw value, which may be null.
        if( isADate() && hasValue() ) {
            if( sDateFormat!=null ) {
                return formatDate(getDate(), sDateFormat);
            } else {
                return formatDate(getDate(), PTUtility.getSystemData().GetShowDateFormat());
            }
        } else {
            return getValue();
        }
    }
    
    /**
     * This method returns the string value corresponding to the "Current Attribute
     * Value"
     * 
     * @return String representation of the Current Attribute Value
     */
    public String getApiFormattedValue(String sDateFormat)
    {
        // Same as getShowFormattedValue, but the default is the system API date format.
        if( isADate() && hasValue() ) {
            if( sDateFormat!=null ) {
                return formatDate(getDate(), sDateFormat);
            } else {
                return formatDate(getDate(), PTUtility.getSystemData().GetApiDateFormat());
            }
        } else {
            return getValue();
        }
   }

    /**
     * This method returns the string value corresponding to the "Current Attribute
     * Value"
     * 
     * @return String representation of the Current Attribute Value
     */
    public String getSubmitFormattedValue(String sDateFormat)
    {
        // Same as getShowFormattedValue, but the default is the system submit date format.
        if( isADate() && hasValue() ) {
            if( sDateFormat!=null ) {
                return formatDate(getDate(), sDateFormat);
            } else {
                return formatDate(getDate(), PTUtility.getSystemData().GetSubmitDateFormat());
            }
        } else {
            return getValue();
        }
   }

    /**
     * This method returns the string value corresponding to the "Current Attribute
     * Value" (used only for report names)
     * 
     * @return String representation of the Current Attribute Value
     */
    public String getReportFormattedValue(String sDateFormat)
    {
        // Same as getShowFormattedValue, but the default is the system reports format.
        if( isADate() && hasValue() ) {
            if( sDateFormat!=null ) {
                return formatDate(getDate(), sDateFormat);
            } else {
                return formatDate(getDate(), PTUtility.getSystemData().GetReportsFormat());
            }
        } else {
            return getValue();
        }
   }

    public String getAccentJavaFormattedValue() {
        if( isADate() && hasValue() ) {
            return formatDate(getDate(), PTUtility.getSystemData().getAccentJavaFormat());
        } else {
            return getValue();
        }
   }
    
    /**
     * Parses m_sValue into m_dDate for date-typed attributes only. A shown attribute uses the
     * accent java format. A submitted one uses the API format when the api flag is set, else the
     * submit format. "modify_time" differs only when submitted without the api flag, where it uses
     * the show format.
     */
    private void createDate() {
        if( isADate() ) {
            if (!hasValue()) {
                return;
            }
            String format = null;
            try {
                if (getName().equals("modify_time") ) {
                    if (isSubmit()) {
                        if (isApi()) {
                            format = PTUtility.getSystemData().GetApiDateFormat();
                        } else {
                            format = PTUtility.getSystemData().GetShowDateFormat();
                        }
                        m_dDate = new CsDateFormat(format).parse(m_sValue);
                        return;
                    }
                    if (isShow()) {
                        format = PTUtility.getSystemData().getAccentJavaFormat();
                        m_dDate = new CsDateFormat(format).parse(m_sValue);
                        return;
                    }
                }
                if( isShow() ) {
                    format = PTUtility.getSystemData().getAccentJavaFormat();
                    m_dDate = new CsDateFormat(format).parse(m_sValue);
                } else {
                    if( !isSubmit() ) return;
                    if( isApi() )       format = PTUtility.getSystemData().GetApiDateFormat();
                    else                format = PTUtility.getSystemData().GetSubmitDateFormat();
                    m_dDate = new CsDateFormat(format).parse(m_sValue);
                }
            }catch( Exception e ) {
                // A parse failure is logged at info level only and keeps the previous Date.
                log.info("FormAttribute: createDate: Unable to create Date:" + getValue()
                                    + " using date format: "
                                    + format);
            }
        }
    }
    
    /**
     * A null date prints as "". A format the formatter rejects falls back to Date.toString()
     * instead of failing.
     */
    private static String formatDate(Date oDate, String sFormat) {
        if( oDate==null ) return "";
        try {
            return (new CsDateFormat(sFormat)).format(oDate);
        }catch( Exception e ) {
            log.info("FormAttribute.formatDate: Unable to format date according to format specifier: "
                        + sFormat);
            return oDate.toString();
        }
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("");
        sb.append("*** FormAttribute ***" + PTUtility.Line_Separator);
        sb.append("Name     : " + getName()       +PTUtility.Line_Separator);
        sb.append("Value    : " + getValue()      +PTUtility.Line_Separator);
        sb.append("Type     : " + getType()       +PTUtility.Line_Separator);
        sb.append("Date     : " + getDate()       +PTUtility.Line_Separator);
        sb.append("IsSubmit : " + isSubmit()      +PTUtility.Line_Separator);
        sb.append("ReadOnly : " + isReadOnly()    +PTUtility.Line_Separator);
        sb.append("Required : " + isRequired()    +PTUtility.Line_Separator);
        sb.append("Optional : " + isOptional()    +PTUtility.Line_Separator);
        sb.append("How Set  : " + Integer.toString(getHowSetType()) +PTUtility.Line_Separator);
        return sb.toString();
    }
    
    /**
     * With bIncludeBlankAttrs false, an empty value produces no element at all. The value is
     * written in the API date format and XML-encoded.
     */
    public String toTriggerXml(boolean bTrigReq, boolean bIncludeBlankAttrs)
    {
        if (bIncludeBlankAttrs == false) {
            if (!hasValue()) {
                return "";
            }
        }
        StringBuilder sb = new StringBuilder("");
        if ( bTrigReq )
            sb.append("<trigger_requested_attribute>" + PTUtility.Line_Separator);
        else
            sb.append("<trigger_attribute>" + PTUtility.Line_Separator);
            
        sb.append("<trigger_attr_name>");    sb.append(getName());     sb.append("</trigger_attr_name>" + PTUtility.Line_Separator);
        sb.append("<trigger_attr_value>");   
        sb.append(StringUtils.encodeString(getApiFormattedValue(null), "XML"));   
        sb.append("</trigger_attr_value>" + PTUtility.Line_Separator);
        sb.append("<trigger_attr_type>");    sb.append(getType());     sb.append("</trigger_attr_type>" + PTUtility.Line_Separator);
        
        if( bTrigReq )
            sb.append("</trigger_requested_attribute>" + PTUtility.Line_Separator);
        else
            sb.append("</trigger_attribute>" + PTUtility.Line_Separator);
        
        return sb.toString();
    }
    
    public String toXml()
    {
        StringBuilder sb = new StringBuilder("");
        sb.append( "<csapi_cobject_data>");
        sb.append( "<csapi_cobject_data_name>");
        sb.append( PTUtility.xmlEncode(getName(),false));
        sb.append( "</csapi_cobject_data_name>");
        sb.append( "<csapi_cobject_data_value>");
        // Relation attributes carry a fixed notice instead of their value.
        if( isARelation() ) {
            sb.append( "Not supported yet; Run a report for this data");
        } else {
            sb.append( PTUtility.xmlEncode(getApiFormattedValue(null),false));
        }
        sb.append( "</csapi_cobject_data_value>");
        sb.append( "<csapi_cobject_data_type>");
        sb.append( PTUtility.xmlEncode(getType(),false));
        sb.append( "</csapi_cobject_data_type>");
        sb.append( "<csapi_cobject_data_readonly>");
        sb.append( isReadOnly());
        sb.append( "</csapi_cobject_data_readonly>");
        sb.append( "<csapi_cobject_data_required>");
        sb.append( isRequired());
        sb.append( "</csapi_cobject_data_required>");
        sb.append( "<csapi_cobject_data_inherited>");
        sb.append( m_bInherited);
        sb.append( "</csapi_cobject_data_inherited>");
        
        sb.append( "<csapi_cobject_data_default>");
        sb.append( PTUtility.xmlEncode(getValue(),false));  //m_sValue
        sb.append( "</csapi_cobject_data_default>");
        
        // The date element uses the submit format for submitted attributes and the show format
        // otherwise. For non-date attributes both give the raw value.
        sb.append( "<csapi_cobject_data_date>");
        if (isSubmit()) {
            sb.append( PTUtility.xmlEncode(getSubmitFormattedValue(null),false));  //m_dDate
        } else {
            sb.append( PTUtility.xmlEncode(getShowFormattedValue(null),false));  //m_dDate
        }
        sb.append( "</csapi_cobject_data_date>");
        
        sb.append( "<csapi_cobject_data_username>");
        sb.append( PTUtility.xmlEncode(getFormattedUserName(),false));
        sb.append( "</csapi_cobject_data_username>");
        
        sb.append( "<csapi_cobject_data_label>");
        // Needs a config entry, so an attribute with an unknown name throws here.
        sb.append( PTUtility.xmlEncode(m_oEntry.GetAlias(null),false));
        sb.append( "</csapi_cobject_data_label>");
        
        sb.append( "</csapi_cobject_data>");
        return sb.toString();
    }

}
