package com.torlavex.cs.process.trigger;

import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Lists the trigger files of the triggers directory for the process editor.
 */
public class TriggerMgr
{
    private static final Logger log = Logger.getLogger(TriggerMgr.class);

    /**
     * @param varName name of the javascript array to declare
     * @return javascript declaring varName as an array of the trigger file names, sorted
     */
    public String generateTriggerJavaScript(String varName)
    {
        String[] names = new File(PTUtility.getTriggersDir()).list();
        if (names == null)
        {
            log.info("No triggers directory: " + PTUtility.getTriggersDir());
            names = new String[0];
        }
        Arrays.sort(names);
        StringBuilder js = new StringBuilder("var ").append(varName).append(" = new Array();").append(PTUtility.Line_Separator);
        for (int i = 0; i < names.length; i++)
        {
            js.append(varName).append('[').append(i).append("] = \"")
              .append(names[i].replace("\\", "\\\\").replace("\"", "\\\"")).append("\";").append(PTUtility.Line_Separator);
        }
        return js.toString();
    }
}
