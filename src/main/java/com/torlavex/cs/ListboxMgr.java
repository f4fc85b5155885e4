package com.torlavex.cs;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Listbox data for the listbox administration page: the configured listboxes, the files they can
 * be read from, and the chain of listboxes that depend on one another.
 */
public class ListboxMgr
{
    private static final Logger log = Logger.getLogger(ListboxMgr.class);

    /**
     * The configured listboxes as configuration text, one entry per line.
     */
    public String optimizedParseListbox(PTError error)
    {
        return PTUtility.getSystemData().GetPTDataStruct().CfgDataListBox2String(PTUtility.Line_Separator);
    }

    /**
     * &lt;OPTION&gt; elements for the files of the etc directory (listbox value files).
     */
    public String getEtcFiles(PTError error)
    {
        return filesAsOptions(PTUtility.getEtcDir(), error);
    }

    /**
     * &lt;OPTION&gt; elements for the listbox scripts.
     */
    public String getListboxScriptFiles(PTError error)
    {
        return filesAsOptions(PTUtility.getScriptsListboxDir(), error);
    }

    private String filesAsOptions(String dir, PTError error)
    {
        String[] names = new File(dir).list();
        if (names == null)
        {
            log.info("Directory not readable: " + dir);
            error.setGeneralError(dir);
            return "";
        }
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        StringBuilder options = new StringBuilder();
        for (String name : names)
        {
            if (new File(dir, name).isFile())
                options.append("<OPTION>").append(name).append("</OPTION>");
        }
        return options.toString();
    }

    /**
     * The listbox attribute followed by the attributes that depend on it, depth first. As a
     * JavaScript array literal when asJavaScriptArray is "true", else joined by the delimiter.
     */
    public String getListboxAttrHierarchy(String listboxAttribute, String asJavaScriptArray)
    {
        SystemData data = PTUtility.getSystemData();
        List<String> hierarchy = new ArrayList<String>();
        addWithDependents(data, listboxAttribute, hierarchy);

        boolean asArray = "true".equalsIgnoreCase(asJavaScriptArray);
        StringBuilder out = new StringBuilder(asArray ? "[" : "");
        for (int i = 0; i < hierarchy.size(); i++)
        {
            if (i > 0)
                out.append(asArray ? "," : data.GetDelimiter());
            out.append(asArray ? "\"" + hierarchy.get(i).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : hierarchy.get(i));
        }
        return out.append(asArray ? "]" : "").toString();
    }

    private void addWithDependents(SystemData data, String attribute, List<String> hierarchy)
    {
        if (hierarchy.contains(attribute))
            return;
        hierarchy.add(attribute);
        ConfigEntry entry = data.GetListBoxEntry(attribute);
        if (entry == null)
            return;
        for (Object dependent : PTUtility.parseValues(entry.GetDepAttrList(data.GetDelimiter()), data.GetDelimiter()))
        {
            String name = ((String) dependent).trim();
            if (name.length() > 0)
                addWithDependents(data, name, hierarchy);
        }
    }
}
