package com.torlavex.cs.config;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Holds the parsed configuration, one Hashtable per section keyed by entry id. System settings
 * live in cfgSystem under bracketed keys such as "[MAX_STRING]", except the ACL class-name keys,
 * which have no brackets. The fields are volatile, so readers see the latest table reference, but
 * a check followed by an update spans two calls and is not atomic.
 */
public class ConfigFile
{
    private volatile Hashtable cfgDataAttribute;

    private volatile Hashtable cfgDataUserProfile;

    private volatile Hashtable cfgDataLdapMapping;

    private volatile Hashtable cfgDataListBox;

    private volatile Hashtable cfgDataValueListBox;

    private volatile Hashtable cfgDataDataListBox;

    private volatile Hashtable cfgDataList;

    private volatile Hashtable cfgDataTemplate;

    private volatile Hashtable cfgDataQuery;

    private volatile Hashtable cfgDataRelReport;

    private volatile Hashtable cfgSystem;

    private volatile Hashtable cfgDataProblem;

    private volatile Hashtable cfgDataTask;

    private volatile Hashtable cfgDataObject;

    private volatile Hashtable<String, MirroredAttribute> mirroredAttributes;

    /**
     * Getters in this group return null when the key is absent and log the miss through
     * logAsMissing, so callers must handle null.
     */
    public String GetReportsFormat()
    {
        String value = (String) cfgSystem.get("[REPORTS_DATE_FORMAT]");
        if (value == null)
        {
            logAsMissing("GetReportsFormat()");
        }
        return value;
    }

    public String GetAdminWindowOptions()
    {
        String value = (String) cfgSystem.get("[ADMIN_WINDOW_OPTIONS]");
        if (value == null)
        {
            logAsMissing("GetAdminWindowOptions()");
        }
        return value;
    }

    public String GetUserWindowOptions()
    {
        String value = (String) cfgSystem.get("[USER_WINDOW_OPTIONS]");
        if (value == null)
        {
            logAsMissing("GetUserWindowOptions()");
        }
        return value;
    }

    public String GetReportWindowOptions()
    {
        String value = (String) cfgSystem.get("[REPORT_WINDOW_OPTIONS]");
        if (value == null)
        {
            logAsMissing("GetReportWindowOptions()");
        }
        return value;
    }

    public String GetUtilityWindowOptions()
    {
        String value = (String) cfgSystem.get("[UTILITY_WINDOW_OPTIONS]");
        if (value == null)
        {
            logAsMissing("GetUtilityWindowOptions()");
        }
        return value;
    }

    public String GetUtilitySmallWindowOptions()
    {
        String value = (String) cfgSystem.get("[UTILITY_SMALL_WINDOW_OPTIONS]");
        if (value == null)
        {
            logAsMissing("GetUtilitySmallWindowOptions()");
        }
        return value;
    }

    public String GetFileDownloadWindowOptions()
    {
        String value = (String) cfgSystem.get("[FILE_DOWNLOAD_WINDOW_OPTIONS]");
        if (value == null)
        {
            logAsMissing("GetFileDownloadWindowOptions()");
        }
        return value;
    }

    public String GetMaxString()
    {
        String value = (String) cfgSystem.get("[MAX_STRING]");
        if (value == null)
        {
            logAsMissing("GetMaxString()");
        }
        return value;
    }

    public String GetChartColors()
    {
        String value = (String) cfgSystem.get("[CHART_COLORS]");
        if (value == null)
        {
            logAsMissing("GetChartColors()");
        }
        return value;
    }

    public String GetChartUndefinedLabel()
    {
        String value = (String) cfgSystem.get("[CHART_UNDEFINED_LABEL]");
        if (value == null)
        {
            logAsMissing("GetChartUndefinedLabel()");
        }
        return value;
    }

    /**
     * Unlike the getters above, this returns null silently when the key is absent.
     */
    public String getSMTPServer()
    {
        return (String) cfgSystem.get("[SMTP_SERVER]");
    }

    public String getFromEmailAddr()
    {
        return (String) cfgSystem.get("[FROM_EMAIL_ADDRESS]");
    }

    /**
     * The "[CR_ACL]" key must be present. Any value other than "ON" reads as false, and the
     * comparison ignores case, so "on" counts. The setter writes only "ON" or "OFF", so a value
     * that was set reads back the same.
     */
    public boolean getCrAclSecuritySetting()
    {
        return ((String) cfgSystem.get("[CR_ACL]")).equalsIgnoreCase("ON");
    }

    private static String getEnableString(boolean value)
    {
        return value ? "ON" : "OFF";
    }

    public void setCrAclSecuritySetting(boolean value)
    {
        cfgSystem.put("[CR_ACL]", getEnableString(value));
    }

    public boolean getTaskAclSecuritySetting()
    {
        return ((String) cfgSystem.get("[TASK_ACL]")).equalsIgnoreCase("ON");
    }

    public void setTaskAclSecuritySetting(boolean value)
    {
        cfgSystem.put("[TASK_ACL]", getEnableString(value));
    }

    public boolean getObjectAclSecuritySetting()
    {
        return ((String) cfgSystem.get("[OBJECT_ACL]")).equalsIgnoreCase("ON");
    }

    public void setObjectAclSecuritySetting(boolean value)
    {
        cfgSystem.put("[OBJECT_ACL]", getEnableString(value));
    }

    /**
     * This key has no brackets, unlike most system keys. It returns null without logging when
     * absent.
     */
    public String getCrAclClassname()
    {
        return (String) cfgSystem.get("CR_ACL_CLASSNAME");
    }

    public String getTaskAclClassname()
    {
        return (String) cfgSystem.get("TASK_ACL_CLASSNAME");
    }

    public String getObjectAclClassname()
    {
        return (String) cfgSystem.get("OBJECT_ACL_CLASSNAME");
    }

    /**
     * A list box is included if its database type is "FROM_DATABASE_ATTRIBUTE", its name is
     * "CCM_ROLES", or its list is non-empty. Every entry must have a non-null type and list. The
     * result follows Hashtable key order and is not sorted.
     */
    public List<String> getFromDatabaseListboxNames()
    {
    	List names = new ArrayList();
    	for (String name: (Set<String>) cfgDataListBox.keySet())
    	{
    		ConfigEntry entry = GetListBoxEntry(name);
    		String type = entry.GetDatabaseListboxType();
    		String listValue = entry.GetList();
    		if (type.equals("FROM_DATABASE_ATTRIBUTE") 
    				|| name.equals("CCM_ROLES")
    				|| listValue.length() > 0) 
    		{
    			names.add(name);    			
    		} 
    	}
    	return names;
    }
    
    public Enumeration EnumListBox()
    {
        return cfgDataListBox.keys();
    }

    public Enumeration EnumValueListBox()
    {
        return cfgDataValueListBox.keys();
    }

    public Enumeration EnumDataListBox()
    {
        return cfgDataDataListBox.keys();
    }

    public Enumeration EnumTemplate()
    {
        return cfgDataTemplate.keys();
    }

    public Enumeration EnumList()
    {
        return cfgDataList.keys();
    }

    public Enumeration EnumRelReport()
    {
        return cfgDataRelReport.keys();
    }

    public Enumeration EnumProblem()
    {
        return cfgDataProblem.keys();
    }

    public Enumeration EnumTask()
    {
        return cfgDataTask.keys();
    }

    public Enumeration EnumObject()
    {
        return cfgDataObject.keys();
    }

    public Enumeration EnumAttribute()
    {
        return cfgDataAttribute.keys();
    }

    public Enumeration EnumUserProfile()
    {
        return cfgDataUserProfile.keys();
    }

    public Enumeration EnumLdapMapping()
    {
        return cfgDataLdapMapping.keys();
    }

    public Enumeration EnumQuery()
    {
        return cfgDataQuery.keys();
    }

    public ConfigEntry GetListBoxEntry(String LBID)
    {
        return (ConfigEntry) cfgDataListBox.get(LBID);
    }

    // Returns an entry, if any, whose dependency attributes include
    // the given LBID
    public ConfigEntry GetListBoxParent(String LBID)
    {
        Enumeration en = cfgDataListBox.elements();
        while (en.hasMoreElements())
        {
            ConfigEntry ce = (ConfigEntry) en.nextElement();
            if (ce.GetDepAttrbyString(LBID) > -1)
                return ce;
        }
        return null;
    }

    /**
     * The delete methods return false and log when the id is absent, so deleting twice is
     * harmless.
     */
    public boolean DeleteListBoxEntry(String LBID)
    {
        if (cfgDataListBox.remove(LBID) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteListBoxEntry(" + LBID + ")");
            return false;
        }
    }

    public ConfigEntry GetValueListBoxEntry(String LBID)
    {
        return (ConfigEntry) cfgDataValueListBox.get(LBID);
    }

    public boolean DeleteValueListBoxEntry(String LBID)
    {
        if (cfgDataValueListBox.remove(LBID) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteValueListBoxEntry(" + LBID + ")");
            return false;
        }
    }

    public ConfigEntry GetDataListBoxEntry(String LBID)
    {
        return (ConfigEntry) cfgDataDataListBox.get(LBID);
    }

    public boolean DeleteDataListBoxEntry(String LBID)
    {
        if (cfgDataDataListBox.remove(LBID) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteDataListBoxEntry(" + LBID + ")");
            return false;
        }
    }

    public ConfigEntry GetTemplateEntry(String TemplateID)
    {
        return (ConfigEntry) cfgDataTemplate.get(TemplateID);
    }

    public boolean DeleteTemplateEntry(String TemplateID)
    {
        if (cfgDataTemplate.remove(TemplateID) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteTemplateEntry(" + TemplateID + ")");
            return false;
        }
    }

    public ConfigEntry GetListEntry(String ListID)
    {
        return (ConfigEntry) cfgDataList.get(ListID);
    }

    public boolean DeleteListEntry(String ListID)
    {
        if (cfgDataList.remove(ListID) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteListEntry(" + ListID + ")");
            return false;
        }
    }

    /**
     * Returns null when no query entry has this id.
     */
    public ConfigEntry GetQueryEntry(String QueryID)
    {
        ConfigEntry ce = (ConfigEntry) cfgDataQuery.get(QueryID);
        if (null == ce)
        {
            return null;
        }

        return ce;
    }

    public void setQueryEntry(String QueryID, ConfigEntry ce)
    {
        cfgDataQuery.put(QueryID, ce);
    }

    public boolean DeleteQueryEntry(String QueryID)
    {
        if (cfgDataQuery.remove(QueryID) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteQueryEntry(" + QueryID + ")");
            return false;
        }
    }

    public ConfigEntry GetAttributeEntry(String AttrName)
    {
        return (ConfigEntry) cfgDataAttribute.get(AttrName);
    }

    /**
     * Unlike the other delete methods, this does not log a missing attribute.
     */
    public boolean DeleteAttributeEntry(String AttrName)
    {
        return cfgDataAttribute.remove(AttrName) != null;
    }

    public MirroredAttribute getMirroredAttribute(String AttrType)
    {
    	return mirroredAttributes.get(AttrType);
    }
    
    /**
     * Builds a new list, so sorting or changing it leaves the table untouched. The sort uses the
     * natural order of MirroredAttribute.
     */
    public List<MirroredAttribute> getMirroredAttributes()
    {
    	List attributes = new ArrayList(mirroredAttributes.size());
    	for (MirroredAttribute attribute: mirroredAttributes.values())
    	{
    		attributes.add(attribute);
    	}
    	Collections.sort(attributes);
    	return attributes;
    }
    
    public ConfigEntry GetLdapMappingEntry(String groupName)
    {
        return (ConfigEntry) cfgDataLdapMapping.get(groupName);
    }

    /**
     * Linear scan that returns the first entry whose alias equals the argument exactly, case
     * included. Every mapping entry must have a non-null alias.
     */
    public ConfigEntry GetLdapAliasEntry(String alias)
    {
        Enumeration en = cfgDataLdapMapping.elements();
        while (en.hasMoreElements())
        {
            ConfigEntry ce = (ConfigEntry) en.nextElement();
            if (ce.GetLDAPAlias().equals(alias))
                return ce;
        }
        return null;
    }

    public boolean DeleteLdapMappingEntry(String groupName)
    {
        if (cfgDataLdapMapping.remove(groupName) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteLDAPMappingEntry(" + groupName + ")");
            return false;
        }
    }

    public ConfigEntry GetUserProfileEntry(String profileName)
    {
        return (ConfigEntry) cfgDataUserProfile.get(profileName);
    }

    public boolean DeleteUserProfileEntry(String profileName)
    {
        if (cfgDataUserProfile.remove(profileName) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteUserProfileEntry(" + profileName + ")");
            return false;
        }
    }

    public ConfigEntry GetRelReportEntry(String RelReportID)
    {
        return (ConfigEntry) cfgDataRelReport.get(RelReportID);
    }
    
    public void setRelReportEntry(String RelReportID, ConfigEntry ce) 
    {
    	cfgDataRelReport.put(RelReportID, ce);
    }
    
    public boolean DeleteRelReportEntry(String RelReportID)
    {
        // Removes the report together with all of its subreports.
        return deleteRelReportEntry(RelReportID, true);
    }

    /**
     * Subreports are deleted before the report itself. If a relation type is outside 17-19,
     * DeleteSubreportEntry throws and the report stays in the table. A subreport that is already
     * gone is only logged and does not stop the loop.
     */
    public boolean deleteRelReportEntry(String RelReportID, boolean includeSubreports)
    {
        ConfigEntry ce = (ConfigEntry) cfgDataRelReport.get(RelReportID);
        if (ce == null)
        {
            logAsMissing("DeleteRelReportEntry(" + RelReportID + ")");
            return false;
        }
        if (includeSubreports)
        {
            int type;
            // Relations are read from index 0 until GetRelationType returns 0 or less, so the
            // relation list must end with a non-positive type.
            for (int i = 0; (type = ce.GetRelationType(i)) > 0; i++)
            {
                DeleteSubreportEntry(ce.GetRelationDef(i), type);
            }
        }

        cfgDataRelReport.remove(RelReportID);
        return true;
    }

    // type: 17 = problem, 18 = task, 19 = object
    public ConfigEntry GetSubreportEntry(String SubreportID, int type)
    {
        switch (type)
        {
            case 17:
                return GetProblemEntry(SubreportID);
            case 18:
                return GetTaskEntry(SubreportID);
            case 19:
                return GetObjectEntry(SubreportID);
            default:
                // Any other type is a caller error and raises an exception rather than returning
                // null.
                throw new IllegalArgumentException("Invalid Type: " + type);
        }
    }

    public boolean DeleteSubreportEntry(String SubreportID, int type)
    {
        switch (type)
        {
            case 17:
                return DeleteProblemEntry(SubreportID);
            case 18:
                return DeleteTaskEntry(SubreportID);
            case 19:
                return DeleteObjectEntry(SubreportID);
            default:
                throw new IllegalArgumentException("Invalid Type: " + type);
        }
    }

    public ConfigEntry GetProblemEntry(String reportID)
    {
        return (ConfigEntry) cfgDataProblem.get(reportID);
    }

    public boolean DeleteProblemEntry(String reportID)
    {
        if (cfgDataProblem.remove(reportID) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteProblemEntry(" + reportID + ")");
            return false;
        }
    }

    public ConfigEntry GetTaskEntry(String reportID)
    {
        return (ConfigEntry) cfgDataTask.get(reportID);
    }

    public boolean DeleteTaskEntry(String reportID)
    {
        if (cfgDataTask.remove(reportID) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteTaskEntry(" + reportID + ")");
            return false;
        }
    }

    public ConfigEntry GetObjectEntry(String reportID)
    {
        return (ConfigEntry) cfgDataObject.get(reportID);
    }

    public boolean DeleteObjectEntry(String reportID)
    {
        if (cfgDataObject.remove(reportID) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteObjectEntry(" + reportID + ")");
            return false;
        }
    }

    /**
     * Builds the relation list from up to three definitions, where null or "" counts as absent.
     * The first element always has an empty relation name, and later ones are named
     * "associated_task" and "associated_cv". Only unbroken chains are kept: a problem plus a cv
     * with no task yields just the problem relation. Example: problem "A", task "B", cv "" gives
     * [("", A, 17), ("associated_task", B, 18)].
     */
    private Vector ConvertReportData(String problem, String task, String cv)
    {
        Vector v = new Vector();
        boolean p, t, c;
        p = t = c = false;
        if (null != problem && problem.length() > 0)
        {
            p = true;
        }
        if (null != task && task.length() > 0)
        {
            t = true;
        }
        if (null != cv && cv.length() > 0)
        {
            c = true;
        }
        if (p && t && c)
        {
            v.addElement(new RelationProperties("", problem,
                    17));
            v.addElement(new RelationProperties("associated_task", task,
                    18));
            v.addElement(new RelationProperties("associated_cv", cv,
                    19));
        }
        else if (p && t)
        {
            v.addElement(new RelationProperties("", problem,
                    17));
            v.addElement(new RelationProperties("associated_task", task,
                    18));
        }
        else if (p)
        {
            v.addElement(new RelationProperties("", problem,
                    17));
        }
        else if (t && c)
        {
            v.addElement(new RelationProperties("", task,
                    18));
            v.addElement(new RelationProperties("associated_cv", cv,
                    19));
        }
        else if (t)
        {
            v.addElement(new RelationProperties("", task,
                    18));
        }
        else if (c)
        {
            v.addElement(new RelationProperties("", cv,
                    19));
        }
        return v;
    }

    /**
     * Expected layout: "[/QUERY]" immediately followed by one definition tag, then zero or more
     * "[RELATION]name[/RELATION]" blocks, each immediately followed by a definition tag. Types are
     * 17 for problem, 18 for task and 19 for object. Returns null when "[/QUERY]" is missing, a
     * tag is unknown, or a name or value is empty.
     */
    private Vector parseReportData(String property)
    {
        Vector v = new Vector();

        int pos = property.indexOf("[/QUERY]");
        if (pos < 0)
        {
            return null;
        }
        int qEnd = pos + "[/QUERY]".length();

        // The definition tag must start exactly at qEnd, so whitespace after "[/QUERY]" makes
        // every branch fail and returns null.
        String rt = property.substring(qEnd, qEnd + "[PROBLEM_DEF]".length());
        int type, toPos;
        String value;
        if (rt.compareTo("[PROBLEM_DEF]") == 0)
        {
            type = 17;
            value = StringUtils.extract(property, "[PROBLEM_DEF]",
                    "[/PROBLEM_DEF]", qEnd);
            if (value.length() == 0)
            {
                return null;
            }
            pos = property.indexOf("[/PROBLEM_DEF]");
            if (pos < 0)
            {
                return null;
            }
            toPos = pos + "[/PROBLEM_DEF]".length();
        }
        else if (property.substring(qEnd, qEnd + "[TASK_DEF]".length())
                .compareTo("[TASK_DEF]") == 0)
        {
            type = 18;
            value = StringUtils.extract(property, "[TASK_DEF]", "[/TASK_DEF]",
                    qEnd);
            if (value.length() == 0)
            {
                return null;
            }
            pos = property.indexOf("[/TASK_DEF]");
            if (pos < 0)
            {
                return null;
            }
            toPos = pos + "[/TASK_DEF]".length();
        }
        else if (property.substring(qEnd, qEnd + "[OBJECT_DEF]".length())
                .compareTo("[OBJECT_DEF]") == 0)
        {
            type = 19;
            value = StringUtils.extract(property, "[OBJECT_DEF]",
                    "[/OBJECT_DEF]", qEnd);
            if (value.length() == 0)
            {
                return null;
            }
            pos = property.indexOf("[/OBJECT_DEF]");
            if (pos < 0)
            {
                return null;
            }
            toPos = pos + "[/OBJECT_DEF]".length();
        }
        else
        {
            return null;
        }

        // The first relation always has an empty name, matching what ConvertReportData produces.
        v.addElement(new RelationProperties("", value, type));

        // The loop ends when no further "[RELATION]" follows the last definition. Text after that
        // is ignored.
        while (toPos > 0 && property.indexOf("[RELATION]", toPos) >= 0)
        {
            String name = StringUtils.extract(property, "[RELATION]",
                    "[/RELATION]", toPos);
            if (name.length() == 0)
            {
                return null;
            }

            // The search starts at toPos so closing tags consumed earlier are not matched again.
            pos = property.indexOf("[/RELATION]", toPos);
            if (pos < 0)
            {
                return null;
            }
            toPos = pos + "[/RELATION]".length();
            // As after "[/QUERY]", the definition tag must follow "[/RELATION]" with nothing in
            // between.
            rt = property.substring(toPos, toPos + "[PROBLEM_DEF]".length());
            if (rt.compareTo("[PROBLEM_DEF]") == 0)
            {
                type = 17;
                value = StringUtils.extract(property, "[PROBLEM_DEF]",
                        "[/PROBLEM_DEF]", toPos);
                if (value.length() == 0)
                {
                    return null;
                }
                pos = property.indexOf("[/PROBLEM_DEF]", toPos);
                if (pos < 0)
                {
                    return null;
                }
                toPos = pos + "[/PROBLEM_DEF]".length();
            }
            else if (property.substring(toPos, toPos + "[TASK_DEF]".length())
                    .compareTo("[TASK_DEF]") == 0)
            {
                type = 18;
                value = StringUtils.extract(property, "[TASK_DEF]",
                        "[/TASK_DEF]", toPos);
                if (value.length() == 0)
                {
                    return null;
                }
                pos = property.indexOf("[/TASK_DEF]", toPos);
                if (pos < 0)
                {
                    return null;
                }
                toPos = pos + "[/TASK_DEF]".length();
            }
            else if (property.substring(toPos, toPos + "[OBJECT_DEF]".length())
                    .compareTo("[OBJECT_DEF]") == 0)
            {
                type = 19;
                value = StringUtils.extract(property, "[OBJECT_DEF]",
                        "[/OBJECT_DEF]", toPos);
                if (value.length() == 0)
                {
                    return null;
                }
                pos = property.indexOf("[/OBJECT_DEF]", toPos);
                if (pos < 0)
                {
                    return null;
                }
                toPos = pos + "[/OBJECT_DEF]".length();
            }
            else
            {
                return null;
            }
            v.addElement(new RelationProperties(name, value, type));
        }
        return v;
    }
    

    /**
     * Splits s on the delimiter, using GetDelimiter() when delimiter is null, and wraps each piece
     * as an opening "[x]" tag or a closing "[/x]" tag depending on boolValue. Example: "A,B" with
     * "," and true gives "[A]", "[B]". An empty s gives an empty vector. A trailing delimiter adds
     * "[]" or "[/]".
     */
    private Vector parseRoles(String s, boolean boolValue, String delimiter)
    {
        Vector v = new Vector();
        int oldPos, newPos;
        oldPos = newPos = 0;

        if (s.length() == 0)
        {
            return v;
        }

        String delim;
        if (delimiter == null)
        {
            delim = GetDelimiter();
        }
        else
        {
            delim = delimiter;
        }

        while ((newPos = s.indexOf(delim, oldPos)) != -1)
        {
            String subString = s.substring(oldPos, newPos);
            if (boolValue)
            {
                v.addElement("[" + subString + "]");
            }
            else
            {
                v.addElement("[/" + subString + "]");
            }
            oldPos = newPos + delim.length();
        }

        String subString = s.substring(oldPos);
        if (boolValue)
        {
            v.addElement("[" + subString + "]");
        }
        else
        {
            v.addElement("[/" + subString + "]");
        }

        return v;
    }

    // Entries are "key:value"; an entry without ':' maps to "LF"
    private Hashtable parseBOS(String s)
    {
        Hashtable h = new Hashtable();
        int oldPos, newPos, pos;
        oldPos = newPos = pos = 0;

        if (s.length() == 0)
        {
            return h;
        }

        // The split uses the first ':' only, so values may contain colons: "k:a:b" maps k to
        // "a:b". A repeated key overwrites the earlier one. Example with delimiter ",": "x:1,y"
        // gives x→"1" and y→"LF".
        while ((newPos = s.indexOf(GetDelimiter(), oldPos)) != -1)
        {
            String subString = s.substring(oldPos, newPos);
            if ((pos = subString.indexOf(":", 0)) != -1)
            {
                h.put(subString.substring(0, pos), subString
                        .substring(pos + 1));
            }
            else
            {
                h.put(subString, "LF");
            }
            oldPos = newPos + 1;
        }

        String subString = s.substring(oldPos);
        if ((pos = subString.indexOf(":", 0)) != -1)
        {
            h.put(subString.substring(0, pos), subString.substring(pos + 1));
        }
        else
        {
            h.put(subString, "LF");
        }

        return h;
    }

    /**
     * Merges groups into the role's vector under "[CCM_ROLE]", creating the table and the vector
     * on first use. When several lines name the same role, their groups add up, and groups already
     * present are skipped.
     */
    private void systemCcmRoles(String role, String value)
    {
        Hashtable ccmRoles = (Hashtable) cfgSystem.get("[CCM_ROLE]");
        if (ccmRoles == null)
        {
            Hashtable h = new Hashtable();
            h.put(role, PTUtility.parseValues(value, GetDelimiter()));
            cfgSystem.put("[CCM_ROLE]", h);
        }
        else
        {
            Vector v = (Vector) ccmRoles.get(role);

            if (v == null) // new role
            {
                ccmRoles.put(role, PTUtility.parseValues(value, GetDelimiter()));
            }
            else
            {
                for (String newGroup : PTUtility.parseValues(value,
                        GetDelimiter()))
                {
                    if (!v.contains(newGroup))
                    {
                        v.add(newGroup);
                    }
                }
            }
        }
    }

    /**
     * "[CCM_ROLE]" must already exist, which happens once any role has been parsed. The stored
     * vector itself is returned, not a copy, so changing it changes the configuration.
     */
    public Vector<String> GetWebRoles(String role)
    {
        return (Vector) (((Hashtable) cfgSystem.get("[CCM_ROLE]"))
                .get(role));
    }
    
    /**
     * Returns null when no role has been parsed yet.
     */
    public Hashtable<String,Vector<String>> GetCcmRoles()
    {
        return (Hashtable<String,Vector<String>>) cfgSystem.get("[CCM_ROLE]");
    }

    /**
     * Stores a Hashtable rather than a String under "[BROWSER_OS]", so it cannot be read with the
     * String-cast pattern the getters above use.
     */
    private void SystemBOS(String value)
    {
        cfgSystem.put("[BROWSER_OS]", parseBOS(value));
    }

    private void SystemGeneratedLinks(String value)
    {
        cfgSystem.put("[GENERATED_LINKS]", value);
    }

    private void SystemDefaultHostType(String value)
    {
        cfgSystem.put("[DEFAULT_HOST_TYPE]", value);
    }

    private void SystemReportSaveLimit(String value)
    {
        cfgSystem.put("[REPORT_SAVE_LIMIT]", value);
    }

    private void systemCrstatusHyperlink(String value)
    {
        cfgSystem.put("[ENABLE_CRSTATUS_HYPERLINKS]", value);
    }
}
