// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc.router;

import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.utils.RfcAttrList;
import com.torlavex.cm.util.Monitor;
import com.torlavex.cm.util.Monitorable;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine router: a registry of engine processes and their attributes, kept in
 * ccm_home/etc/router.cfg (one entry per line, "key=value" pairs separated by blanks, '#' comments).
 * This process's own entry carries owner=&lt;process id&gt;. The file is always reachable, so monitors
 * are kept but never see a lost connection.
 */
public class CcmRouter implements Monitorable
{
    public static final Acc_String PROCESS_ATTR = new Acc_String("process");
    private static final Acc_String OWNER = new Acc_String("owner");

    private final File file;
    private final Map<Acc_String, Acc_String> mine = new LinkedHashMap<Acc_String, Acc_String>();
    private final List<Monitor> monitors = new ArrayList<Monitor>();

    private CcmRouter(File file)
    {
        this.file = file;
    }

    public static CcmRouter getCcmRouter(File ccmHome) throws CcmException
    {
        File f = new File(new File(ccmHome, "etc"), "router.cfg");
        if (!f.isFile())
        {
            throw new CcmException("No router registry at " + f.getAbsolutePath());
        }
        return new CcmRouter(f);
    }

    public synchronized void setProcessAttribute(Acc_String process)
    {
        mine.put(PROCESS_ATTR, process);
    }

    public void addMonitor(Monitor monitor)
    {
        monitors.add(monitor);
    }

    /** Adds or replaces attributes of this process's entry and writes it to the registry. */
    public synchronized void setAttributes(Map<Acc_String, Acc_String> attrs) throws CcmException
    {
        mine.putAll(attrs);
        publish();
    }

    public synchronized void deleteAttributes(List<Acc_String> keys) throws CcmException
    {
        mine.keySet().removeAll(keys);
        publish();
    }

    private void publish() throws CcmException
    {
        mine.put(OWNER, new Acc_String(ManagementFactory.getRuntimeMXBean().getName().replace(' ', '_')));
        String own = OWNER.getValue() + "=" + mine.get(OWNER).getValue();
        try
        {
            synchronized (CcmRouter.class)
            {
                List<String> lines = new ArrayList<String>();
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
                {
                    if (!Arrays.asList(line.trim().split("\\s+")).contains(own))
                    {
                        lines.add(line);
                    }
                }
                StringBuilder entry = new StringBuilder();
                for (Map.Entry<Acc_String, Acc_String> e : mine.entrySet())
                {
                    entry.append(entry.length() > 0 ? " " : "").append(e.getKey().getValue()).append('=').append(e.getValue().getValue());
                }
                lines.add(entry.toString());
                Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
            }
        }
        catch (IOException e)
        {
            throw new CcmException("Cannot write the router registry " + file, e);
        }
    }

    /** The entries that hold every given attribute with the given value. */
    public RfcAttrList[] queryAll(Map<Acc_String, Acc_String> match) throws CcmException
    {
        List<RfcAttrList> found = new ArrayList<RfcAttrList>();
        List<String> lines;
        try
        {
            synchronized (CcmRouter.class)
            {
                lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            }
        }
        catch (IOException e)
        {
            throw new CcmException("Cannot read the router registry " + file, e);
        }
        for (String line : lines)
        {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#"))
            {
                continue;
            }
            Map<Acc_String, Acc_String> attrs = new LinkedHashMap<Acc_String, Acc_String>();
            for (String pair : line.split("\\s+"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                {
                    attrs.put(new Acc_String(pair.substring(0, eq)), new Acc_String(pair.substring(eq + 1)));
                }
            }
            if (attrs.entrySet().containsAll(match.entrySet()))
            {
                found.add(new RfcAttrList(attrs));
            }
        }
        return found.toArray(new RfcAttrList[found.size()]);
    }
}
