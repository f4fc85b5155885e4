package com.torlavex.cs.config;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Serializes each configuration table into bracket-tagged text. Each record is one table key, and
 * records are joined by a delimiter the caller passes in.
 */
public class ConfigFile {

    static final Logger log = Logger.getLogger (ConfigFile.class);

    /**
     * Each table is keyed by entry name. Every exporter reads its table field once to enumerate
     * keys, then fetches each entry by name through the matching Get...Entry call.
     */
    private volatile Hashtable cfgDataListBox;
    private volatile Hashtable cfgDataValueListBox;
    private volatile Hashtable cfgDataDataListBox;
    private volatile Hashtable cfgDataTemplate;
    private volatile Hashtable cfgDataQuery;
    private volatile Hashtable cfgDataRelReport;
    private volatile Hashtable cfgDataProblem;
    private volatile Hashtable cfgDataTask;
    private volatile Hashtable cfgDataObject;

    // type: 17 = problem, 18 = task, 19 = object subreports
    private String cfgSubreport2String(int type, String delimiter)
    {
        // Records come out in Hashtable key-enumeration order, which is undefined. Two exports of
        // the same data can list records in a different order.
        try
        {
            StringBuilder cfgString = new StringBuilder("");
            String start = "";
            String end = "";
            ConfigEntry entry = null;
            Enumeration cfgKeys = null;

            switch(type)
            {
                case 17:

                    start = "[CCM_PROBLEM]";
                    end = "[/CCM_PROBLEM]";
                    cfgKeys = this.cfgDataProblem.keys();
                    break;

                case 18:

                    start = "[CCM_TASK]";
                    end = "[/CCM_TASK]";
                    cfgKeys = this.cfgDataTask.keys();
                    break;

                case 19:

                    start = "[CCM_OBJECT]";
                    end = "[/CCM_OBJECT]";
                    cfgKeys = this.cfgDataObject.keys();
                    break;

                default:

                    // This throw is caught by the handler below. An unknown type is therefore
                    // logged and returns "" instead of reaching the caller.
                    throw new IllegalArgumentException ("Invalid Type: " + type);

            }

            String name = "";
            while (cfgKeys.hasMoreElements())
            {
                name = (String)cfgKeys.nextElement();
                // If a name has no entry, or any field getter returns null, the length() calls
                // throw. The catch then discards everything built so far and returns "".
                entry = GetSubreportEntry(name, type);

                // A record is the start tag, then [NAME], then only the non-empty fields in this
                // fixed order, then the end tag.
                cfgString.append(start);

                cfgString.append("[NAME]"+name+"[/NAME]");
                String mainTemplate = entry.GetMainTemplate();
                if(mainTemplate.length() > 0) cfgString.append("[MAIN_TEMPLATE]"+mainTemplate+"[/MAIN_TEMPLATE]");
                String hdrTemplate = entry.GetHdrTemplate();
                if(hdrTemplate.length() > 0) cfgString.append("[HDR_TEMPLATE]"+hdrTemplate+"[/HDR_TEMPLATE]");
                String attrTemplate = entry.GetAttrTemplate();
                if(attrTemplate.length() > 0) cfgString.append("[ATTR_TEMPLATE]"+attrTemplate+"[/ATTR_TEMPLATE]");
                String labelTemplate = entry.GetLabelTemplate();
                if(labelTemplate.length() > 0) cfgString.append("[LABEL_TEMPLATE]"+labelTemplate+"[/LABEL_TEMPLATE]");
                String imgTemplate = entry.GetImgTemplate();
                if(imgTemplate.length() > 0) cfgString.append("[IMG_TEMPLATE]"+imgTemplate+"[/IMG_TEMPLATE]");
                String groupTemplate = entry.GetGroupTemplate();
                if(groupTemplate.length() > 0) cfgString.append("[GROUP_TEMPLATE]"+groupTemplate+"[/GROUP_TEMPLATE]");
                String autoLabelTemplate = entry.GetAutoLabelTemplate();
                if(autoLabelTemplate.length() > 0) cfgString.append("[AUTO_LABEL_TEMPLATE]"+autoLabelTemplate+"[/AUTO_LABEL_TEMPLATE]");
                String autoAttrTemplate = entry.GetAutoAttrTemplate();
                if(autoAttrTemplate.length() > 0) cfgString.append("[AUTO_ATTR_TEMPLATE]"+autoAttrTemplate+"[/AUTO_ATTR_TEMPLATE]");
                String spanAttrTemplate = entry.GetSpanAttrTemplate();
                if(spanAttrTemplate.length() > 0) cfgString.append("[SPAN_ATTR_TEMPLATE]"+spanAttrTemplate+"[/SPAN_ATTR_TEMPLATE]");
                String ftrTemplate = entry.GetFtrTemplate();
                if(ftrTemplate.length() > 0) cfgString.append("[FTR_TEMPLATE]"+ftrTemplate+"[/FTR_TEMPLATE]");
                // List fields are joined with GetDelimiter(), not with the delimiter parameter.
                // The separator inside a field can differ from the separator between records.
                String attrs = entry.GetAttrsList(GetDelimiter());
                if(attrs.length() > 0) cfgString.append("[ATTRS]"+attrs+"[/ATTRS]");
                String groupBy = entry.GetGroupBy();
                if(groupBy.length() > 0) cfgString.append("[GROUP_BY]"+groupBy+"[/GROUP_BY]");
                String sortOrder = entry.GetSortOrderList(GetDelimiter());
                if(sortOrder.length() > 0) cfgString.append("[SORT_ORDER]"+sortOrder+"[/SORT_ORDER]");
                String customWslet = entry.GetCustomWslet();
                if(customWslet.length() > 0) cfgString.append("[CUSTOM_WSLET]"+customWslet+"[/CUSTOM_WSLET]");
                String xmlContent = entry.GetXmlContent();
                // XML content is the only subreport field passed through PTUtility.escape16 before
                // it is wrapped.
                if(xmlContent.length() > 0) cfgString.append("[XML_CONTENT]" + PTUtility.escape16(xmlContent) + "[/XML_CONTENT]");

                cfgString.append(end);
                // The delimiter goes only between records. Three entries give
                // rec,delim,rec,delim,rec with no trailing delimiter, and an empty table gives "".
                if(cfgKeys.hasMoreElements()) cfgString.append(delimiter);
            } //while

            return cfgString.toString();
        }
        catch (Exception e)
        {
            // This exporter logs the exception itself, while the others log only its message.
            log.info("ConfigFile: CfgSubreport2String: Export Configuration Data Error: " + e);
            return "";
        }
    }

    /**
     * Code 17 selects the problem table and [CCM_PROBLEM] tags.
     */
    public String CfgDataProblem2String(String delimiter)
    {
        return cfgSubreport2String(17, delimiter);
    }


    public String CfgDataTask2String(String delimiter)
    {
        // Code 18 selects the task table and [CCM_TASK] tags.
        return cfgSubreport2String(18, delimiter);
    }

    public String CfgDataObject2String(String delimiter)
    {
        // Code 19 selects the object table and [CCM_OBJECT] tags.
        return cfgSubreport2String(19, delimiter);
    }

    public String CfgDataQuery2String (String delimiter)
    {
        // Writes one [CCM_QUERY] record per query name and leaves out empty fields. Any exception,
        // including a missing entry, turns the whole result into "".
        try
        {
            ConfigEntry entry = null;
            StringBuilder cfgString = new StringBuilder("");
            Enumeration cfgKeys = null;
            String name = "";

            cfgKeys = this.cfgDataQuery.keys();
            while (cfgKeys.hasMoreElements())
            {
                name = (String)cfgKeys.nextElement();

                cfgString.append("[CCM_QUERY]");

                cfgString.append("[NAME]");
                cfgString.append(name);
                cfgString.append("[/NAME]");

                // The name is appended before the entry is fetched. A null entry still throws
                // here, and the partial text is dropped by the catch.
                entry = GetQueryEntry(name);

                String qryString = entry.GetQryString();
                if(qryString.length() > 0)
                {
                    cfgString.append("[QRY_STRING]");
                    cfgString.append(qryString);
                    cfgString.append("[/QRY_STRING]");
                }
                String qryTemplate = entry.GetQryTemplate();
                if(qryTemplate.length() > 0)
                {
                    cfgString.append("[QRY_TEMPLATE]");
                    cfgString.append(qryTemplate);
                    cfgString.append("[/QRY_TEMPLATE]");
                }
                String description = entry.GetDescription();
                if(description.length() > 0)
                {
                    cfgString.append("[DESCRIPTION]");
                    cfgString.append(description);
                    cfgString.append("[/DESCRIPTION]");
                }
                String dateLastRun = entry.GetDateLastRunAsStr();
                if(dateLastRun.length() > 0)
                {
                    cfgString.append("[DATE_LAST_RUN]");
                    cfgString.append(dateLastRun);
                    cfgString.append("[/DATE_LAST_RUN]");
                }
                String promptingQueryXml = entry.GetPromptingQueryXml();
                if(promptingQueryXml.length() > 0)
                {
                    cfgString.append("[PROMPTING_QUERY_XML]");
                    cfgString.append(promptingQueryXml);
                    cfgString.append("[/PROMPTING_QUERY_XML]");
                }

                cfgString.append("[/CCM_QUERY]");
                if(cfgKeys.hasMoreElements()) cfgString.append(delimiter);
            } //while

            return cfgString.toString();
        }
        catch (Exception e)
        {
            log.info("ConfigFile: CfgDataQuery2String: Export Configuration Data Error: " + e.getMessage());
            return "";
        }
    }

    public String CfgDataRelReport2String (String delimiter)
    {
        // Writes one [CCM_REPORT] record per report name. It holds the base fields, the base
        // definition, the numbered relations, then the output settings.
        try
        {
            ConfigEntry entry = null;
            StringBuilder cfgString = new StringBuilder("");
            Enumeration cfgKeys = null;
            String name = "";

            cfgKeys = this.cfgDataRelReport.keys();
            while (cfgKeys.hasMoreElements())
            {
                name = (String)cfgKeys.nextElement();

                cfgString.append("[CCM_REPORT]");

                cfgString.append("[NAME]");
                cfgString.append(name);
                cfgString.append("[/NAME]");

                entry = GetRelReportEntry(name);

                String baseName = entry.GetBaseName();
                if(baseName.length() > 0)
                {
                    cfgString.append("[BASE_NAME]");
                    cfgString.append(baseName);
                    cfgString.append("[/BASE_NAME]");
                }
                String rptTemplate = entry.GetRptTemplate();
                if(rptTemplate.length() > 0)
                {
                    cfgString.append("[RPT_TEMPLATE]");
                    cfgString.append(rptTemplate);
                    cfgString.append("[/RPT_TEMPLATE]");
                }
                String query = entry.GetQuery();
                if(query.length() > 0)
                {
                    cfgString.append("[QUERY]");
                    cfgString.append(query);
                    cfgString.append("[/QUERY]");
                }

                // The codes 17, 18 and 19 used for subreports also choose the PROBLEM_DEF,
                // TASK_DEF or OBJECT_DEF tag here. Any other base type writes no definition.
                switch(entry.GetRelReportBaseType())
                 {
                     case 17:
                     {
                         cfgString.append("[PROBLEM_DEF]");
                         cfgString.append(entry.GetRelReportBaseDef());
                         cfgString.append("[/PROBLEM_DEF]");
                         break;
                     }

                     case 18:
                     {
                         cfgString.append("[TASK_DEF]");
                         cfgString.append(entry.GetRelReportBaseDef());
                         cfgString.append("[/TASK_DEF]");
                         break;
                     }

                     case 19:
                     {
                         cfgString.append("[OBJECT_DEF]");
                         cfgString.append(entry.GetRelReportBaseDef());
                         cfgString.append("[/OBJECT_DEF]");
                         break;
                     }

                     default:
                     {
                         break;
                     }
                 }//switch

               // relations are numbered from 1 until GetRelationType returns no type
               int i = 1;
               int relType;
               // The loop stops at the first index whose type is zero or negative. A positive type
               // outside 17 to 19 writes nothing but still advances i. For example, types 17, 5,
               // 19, 0 export relations 1 and 3 only.
               while ((relType = entry.GetRelationType(i)) > 0)
               {
                    switch(relType)
                    {
                           case 17:
                           {
                               // Each relation is a pair: [RELATION]name[/RELATION] followed at
                               // once by its definition tag. A reader has to match them by
                               // position.
                               cfgString.append("[RELATION]");
                               cfgString.append(entry.GetRelationName(i));
                               cfgString.append("[/RELATION]");
                               cfgString.append("[PROBLEM_DEF]");
                               cfgString.append(entry.GetRelationDef(i));
                               cfgString.append("[/PROBLEM_DEF]");
                               break;
                           }

                           case 18:
                           {
                               cfgString.append("[RELATION]");
                               cfgString.append(entry.GetRelationName(i));
                               cfgString.append("[/RELATION]");
                               cfgString.append("[TASK_DEF]");
                               cfgString.append(entry.GetRelationDef(i));
                               cfgString.append("[/TASK_DEF]");
                               break;
                           }

                           case 19:
                           {
                               cfgString.append("[RELATION]");
                               cfgString.append(entry.GetRelationName(i));
                               cfgString.append("[/RELATION]");
                               cfgString.append("[OBJECT_DEF]");
                               cfgString.append(entry.GetRelationDef(i));
                               cfgString.append("[/OBJECT_DEF]");

                               break;
                           }

                           default:
                           {
                               break;
                           }

                    }//switch

                  i++;

               }//while

              String exportForm = entry.GetExportForm();
              if(exportForm.length() > 0)
              {
                  cfgString.append("[EXPORT_FORMAT]");
                  cfgString.append(exportForm);
                  cfgString.append("[/EXPORT_FORMAT]");
              }
              String maxQuery = entry.GetMaxQuery();
              if(maxQuery.length() > 0)
              {
                  cfgString.append("[MAX_QUERY]");
                  cfgString.append(maxQuery);
                  cfgString.append("[/MAX_QUERY]");
              }
              String maxString = entry.GetMaxString();
              if(maxString.length() > 0)
              {
                  cfgString.append("[MAX_STRING]");
                  cfgString.append(maxString);
                  cfgString.append("[/MAX_STRING]");
              }
              // Boolean.toString never returns an empty string, so INCREMENTAL is always written,
              // as true or false.
              String incremental = Boolean.toString(entry.getIncremental());
              if(incremental.length() > 0)
              {
                  cfgString.append("[INCREMENTAL]");
                  cfgString.append(incremental);
                  cfgString.append("[/INCREMENTAL]");
              }
              String incrementSize = entry.getIncrementSize();
              if(incrementSize.length() > 0)
              {
                  cfgString.append("[INCREMENT_SIZE]");
                  cfgString.append(incrementSize);
                  cfgString.append("[/INCREMENT_SIZE]");
              }
              String style = entry.getStyle();
              if(style.length() > 0)
              {
                  cfgString.append("[STYLE]");
                  cfgString.append(style);
                  cfgString.append("[/STYLE]");
              }
              String customDisplayOrder = entry.getCustomDisplayOrder();
              if(customDisplayOrder.length() > 0)
              {
                  cfgString.append(createBeginConfigEntry("CUSTOM_DISPLAY_ORDER"));
                  cfgString.append(customDisplayOrder);
                  cfgString.append(createEndConfigEntry("CUSTOM_DISPLAY_ORDER"));
              }
              String imagePath = entry.getImagePath();
              if(imagePath.length() > 0)
              {
                  cfgString.append(createBeginConfigEntry("IMAGE_PATH"));
                  cfgString.append(imagePath);
                  cfgString.append(createEndConfigEntry("IMAGE_PATH"));
              }
              String description = entry.GetDescription();
              if(description.length() > 0)
              {
                  cfgString.append("[DESCRIPTION]");
                  cfgString.append(description);
                  cfgString.append("[/DESCRIPTION]");
              }

              cfgString.append("[/CCM_REPORT]");
              // As in the other exporters, the delimiter goes only between reports, never after
              // the last one.
              if(cfgKeys.hasMoreElements()) cfgString.append(delimiter);
            } //while

            return cfgString.toString();
        }
        catch (Exception e)
        {
            log.info("ConfigFile: CfgDataRelReport2String: Export Configuration Data Error: " + e.getMessage());
            return "";
        }
    }

    public String CfgDataTemplate2String (String delimiter)
    {
        // Writes one [CCM_TEMPLATE] record per template name: the onload action, the attributes,
        // then one tag per stored file.
        try
        {
            StringBuilder cfgString = new StringBuilder("");
            ConfigEntry entry = null;
            Enumeration cfgKeys = null;
            Enumeration cfgListKeys = null;
            String name = "";
            String key = "";

            cfgKeys = this.cfgDataTemplate.keys();
            while (cfgKeys.hasMoreElements())
            {
                name = (String)cfgKeys.nextElement();

                cfgString.append("[CCM_TEMPLATE]");

                cfgString.append("[NAME]");
                cfgString.append(name);
                cfgString.append("[/NAME]");

                entry = GetTemplateEntry(name);

                String loadAction = entry.GetLoadAction();
                if(loadAction.length() > 0)
                {
                    cfgString.append("[ONLOAD_ACTION]");
                    cfgString.append(loadAction);
                    cfgString.append("[/ONLOAD_ACTION]");
                }
                // Here the attribute list is joined with the PTUtility system-data delimiter, not
                // with this object's GetDelimiter().
                String attrs = entry.GetAttrsList(PTUtility.getSystemData().GetDelimiter());
                if(attrs.length() > 0)
                {
                    cfgString.append("[ATTRS]");
                    cfgString.append(attrs);
                    cfgString.append("[/ATTRS]");
                }

                // File keys already include their opening bracket. The closing tag is built by
                // dropping the first character, so key "[X]" closes as "[/X]". An empty key throws
                // in substring, and the whole export becomes "".
                cfgListKeys = entry.FileKeys();
                while (cfgListKeys.hasMoreElements())
                {
                    key = (String)cfgListKeys.nextElement();
                    cfgString.append(key);
                    cfgString.append(entry.GetFileFromTag(key));
                    cfgString.append("[/" + key.substring(1,key.length()));
                }

                cfgString.append("[/CCM_TEMPLATE]");
                if(cfgKeys.hasMoreElements()) cfgString.append(delimiter);
            } //while

            return cfgString.toString();
        }
        catch (Exception e)
        {
            log.info("ConfigFile: CfgDataTemplate2String: Export Configuration Data Error: " + e.getMessage());
            return "";
        }
    }

    public String CfgDataListBox2String (String delimiter)
    {
        // Writes one [CCM_LISTBOX] record per name. The fixed fields come first, then per-database
        // values chosen by the database-specific type, then per-database sub-listboxes.
        try
        {
            StringBuilder cfgString = new StringBuilder("");
            ConfigEntry entry = null;
            Enumeration cfgKeys = null;
            String name = "";

            cfgKeys = this.cfgDataListBox.keys();
            while (cfgKeys.hasMoreElements())
            {
                name = (String)cfgKeys.nextElement();

                cfgString.append("[CCM_LISTBOX]");

                cfgString.append("[NAME]");
                cfgString.append(name);
                cfgString.append("[/NAME]");

                entry = GetListBoxEntry(name);

                String lbType = entry.GetLBType();
                if(lbType.length() > 0)
                {
                    cfgString.append("[TYPE]");
                    cfgString.append(lbType);
                    cfgString.append("[/TYPE]");
                }
                String loadFile = entry.GetLoadFile();
                if(loadFile.length() > 0)
                {
                    cfgString.append("[FILE]");
                    cfgString.append(loadFile);
                    cfgString.append("[/FILE]");
                }
                String external = entry.getExternal();
                if(external.length() > 0)
                {
                    cfgString.append("[EXTERNAL]");
                    cfgString.append(external);
                    cfgString.append("[/EXTERNAL]");
                }
                String values = entry.GetValuesList(GetDelimiter());
                if(values.length() > 0)
                {
                    cfgString.append("[VALUES]");
                    cfgString.append(values);
                    cfgString.append("[/VALUES]");
                }
                String depAttrs = entry.GetDepAttrList(GetDelimiter());
                if(depAttrs.length() > 0)
                {
                    cfgString.append("[DEPENDENT_ATTR]");
                    cfgString.append(depAttrs);
                    cfgString.append("[/DEPENDENT_ATTR]");
                }
                String depValues = entry.GetDepValuesList(GetDelimiter());
                if(depValues.length() > 0)
                {
                    cfgString.append("[SUBLISTBOX]");
                    cfgString.append(depValues);
                    cfgString.append("[/SUBLISTBOX]");
                }
                String list = entry.GetList();
                if(list.length() > 0)
                {
                    cfgString.append("[FROM_DATABASE]");
                    cfgString.append(list);
                    cfgString.append("[/FROM_DATABASE]");
                }
                String dbListboxType = entry.GetDatabaseListboxType();
                if(dbListboxType.length() > 0)
                {
                    cfgString.append("[DATABASE_SPECIFIC]");
                    cfgString.append(dbListboxType);
                    cfgString.append("[/DATABASE_SPECIFIC]");
                }
                // Each per-database value is written with the database name as its tag. Database
                // "db1" with value "v" gives [db1]v[/db1].
                if(dbListboxType.equals("FROM_DATABASE_FILE"))
                {
                    // ... then we need to write all of the individual databases it applies to
                    for (String dbName : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
                    {
                       // Null database names are skipped. A database whose value is null or empty
                       // gets no tag at all.
                       if (dbName == null)
                       {
                          continue;
                       }

                       String val = entry.GetDBFileName(dbName);
                       if ((val != null) && (val.length() > 0))
                       {
                          cfgString.append("[" + dbName + "]");
                          cfgString.append(val);
                          cfgString.append("[/" + dbName + "]");
                       }
                    }//for
                }
              else
              if(dbListboxType.equals("FROM_DATABASE_VALUES"))
                {
                    // ... then we need to write all of the individual databases it applies to
                    for (String dbName : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
                    {
                       if (dbName == null)
                       {
                          continue;
                       }

                       // Only FROM_DATABASE_VALUES writes a delimiter-joined value list per
                       // database, using the system-data delimiter. FROM_DATABASE_FILE,
                       // FROM_DATABASE_ATTRIBUTE and FROM_EXTERNAL_SOURCE all write GetDBFileName.
                       String val = entry.GetDBValuesList(dbName, PTUtility.getSystemData().GetDelimiter());
                       if ((val != null) && (val.length() > 0))
                       {
                          cfgString.append("[" + dbName + "]");
                          cfgString.append(val);
                          cfgString.append("[/" + dbName + "]");
                       }
                    }//for
                }
                else
                if(dbListboxType.equals("FROM_DATABASE_ATTRIBUTE"))
                {
                    // ... then we need to write all of the individual databases it applies to
                    for (String dbName : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
                    {
                       if (dbName == null)
                       {
                          continue;
                       }
                       // Same per-database output as FROM_DATABASE_FILE: the file name read
                       // through GetDBFileName.
                       String val = entry.GetDBFileName(dbName);
                       if ((val != null) && (val.length() > 0))
                       {
                          cfgString.append("[" + dbName + "]");
                          cfgString.append(val);
                          cfgString.append("[/" + dbName + "]");
                       }
                    }//for
                }
              else
              if(dbListboxType.equals("FROM_EXTERNAL_SOURCE"))
                {
                    // ... then we need to write all of the individual databases it applies to
                    for (String dbName : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
                    {
                       if (dbName == null)
                       {
                          continue;
                       }

                       // Same per-database output as FROM_DATABASE_FILE: the file name read
                       // through GetDBFileName.
                       String val = entry.GetDBFileName(dbName);
                       if ((val != null) && (val.length() > 0))
                       {
                          cfgString.append("[" + dbName + "]");
                          cfgString.append(val);
                          cfgString.append("[/" + dbName + "]");
                       }
                    }//for
                }

                // Sub-listboxes are written whatever dbListboxType is, using tags such as
                // [db1_SUBLISTBOX]...[/db1_SUBLISTBOX]. A database is written only when its
                // dependent-value vector is non-null and non-empty.
                if(entry.SizeDatabaseDepValues() > 0)
                {
                    // ... then we need to write all of the individual databases
                    for (String dbName : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
                    {
                       if (dbName == null)
                       {
                          continue;
                       }

                       Vector val = entry.GetDatabaseDepValues(dbName);
                       if ((val != null) && (val.size() > 0))
                       {
                          cfgString.append("[" + dbName + "_SUBLISTBOX]");
                          cfgString.append(entry.GetDatabaseDepValuesList(dbName, PTUtility.getSystemData().GetDelimiter()));
                          cfgString.append("[/" + dbName + "_SUBLISTBOX]");
                       }
                    }//for
                }

                cfgString.append("[/CCM_LISTBOX]");
                if(cfgKeys.hasMoreElements()) cfgString.append(delimiter);

            } //while

            return cfgString.toString();
        }
        catch (Exception e)
        {
            log.info("ConfigFile: CfgDataListBox2String: Export Configuration Data Error: " + e.getMessage());
            return "";
        }

    }

    public String CfgDataValueListBox2String (String delimiter)
    {
        // Writes one [CCM_VALUELISTBOX] record per name. Labels and values are each joined with
        // GetDelimiter() and left out when empty.
        try
        {
            StringBuilder cfgString = new StringBuilder("");
            ConfigEntry entry = null;
            Enumeration cfgKeys = null;
            String name = "";

            cfgKeys = this.cfgDataValueListBox.keys();
            while (cfgKeys.hasMoreElements())
            {
                name = (String)cfgKeys.nextElement();

                cfgString.append("[CCM_VALUELISTBOX]");

                cfgString.append("[NAME]");
                cfgString.append(name);
                cfgString.append("[/NAME]");

                entry = GetValueListBoxEntry(name);

                String labels = entry.GetLabelsList(GetDelimiter());
                if(labels.length() > 0)
                {
                    cfgString.append("[LABELS]");
                    cfgString.append(labels);
                    cfgString.append("[/LABELS]");
                }
                String values = entry.GetValuesList(GetDelimiter());
                if(values.length() > 0)
                {
                    cfgString.append("[VALUES]");
                    cfgString.append(values);
                    cfgString.append("[/VALUES]");
                }

                cfgString.append("[/CCM_VALUELISTBOX]");
                if(cfgKeys.hasMoreElements()) cfgString.append(delimiter);
            } //while

            return cfgString.toString();
        }
        catch (Exception e)
        {
            log.info("ConfigFile: CfgDataValueListBox2String: Export Configuration Data Error: " + e.getMessage());
            return "";
        }

    }

    public String CfgDataDataListBox2String (String delimiter)
    {
    // Writes one [CCM_DATALISTBOX] record per name, with one tag per stored list key.
    try
        {
            ConfigEntry entry = null;
            StringBuilder cfgString = new StringBuilder("");
            Enumeration cfgKeys = null;
            Enumeration cfgListKeys = null;
            String name = "";
            String key = "";

            cfgKeys = this.cfgDataDataListBox.keys();
            while (cfgKeys.hasMoreElements())
            {
                name = (String)cfgKeys.nextElement();

                cfgString.append("[CCM_DATALISTBOX]");

                cfgString.append("[NAME]");
                cfgString.append(name);
                cfgString.append("[/NAME]");

                entry = GetDataListBoxEntry(name);

                cfgListKeys = entry.ListKeys();
                while (cfgListKeys.hasMoreElements())
                {
                    key = (String)cfgListKeys.nextElement();
                    cfgString.append(key);
                    cfgString.append(entry.GetListFromTag(key));
                    // List keys carry their opening bracket, as template file keys do. Dropping
                    // the first character turns "[X]" into the closing tag "[/X]".
                    cfgString.append("[/" + key.substring(1,key.length()));
                }

                cfgString.append("[/CCM_DATALISTBOX]");
                if(cfgKeys.hasMoreElements()) cfgString.append(delimiter);
            } //while

            return cfgString.toString();
        }
        catch (Exception e)
        {
            log.info("ConfigFile: CfgDataDataListBox2String: Export Configuration Data Error: " + e.getMessage());
            return "";
        }


    }
}
