// Stand-in for the engine client library (com.torlavex.cm): the in-process engine behind it, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.engine;

import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.internal.users.UserEntry;
import com.torlavex.cm.internal.users.UserListEntry;
import com.torlavex.cm.internal.users.UsersReader;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.router.CcmRouter;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cm.jrfc.types.Acc_Void;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cm.jrfc.utils.CVArray;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One engine database: objects (cvid -> attributes), relations, system info and counters,
 * kept in db/engine.properties and rewritten after each change. Also keeps the open sessions.
 */
public final class Engine
{
    public static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
    /** The engine's own installation (its router registry): the shipped ccm_home of the stand-in. */
    private static final File ENGINE_HOME = new File("stubs/ccm_home");
    private static final List<String> READ_ONLY = Arrays.asList("cvid", "cvtype", "displayname",
        "problem_number", "task_number", "create_time", "modify_time");

    private static final Map<String, Engine> engines = new HashMap<String, Engine>();
    private static final Map<Integer, Engine> sessions = new HashMap<Integer, Engine>();
    private static int nextSession = 1;

    private final File dir;
    final TreeMap<Integer, Map<String, String>> objects = new TreeMap<Integer, Map<String, String>>();
    final List<String[]> relations = new ArrayList<String[]>(); // {name, from cvid, to cvid}
    private final Map<String, String> system = new TreeMap<String, String>();
    private int nextCvid = 1;
    private int nextProblem = 1;
    private int nextTask = 1;

    private Engine(File dir) throws IOException
    {
        this.dir = dir;
        File f = new File(dir, "engine.properties");
        if (f.isFile())
        {
            Properties p = new Properties();
            InputStream in = new FileInputStream(f);
            try
            {
                p.load(in);
            }
            finally
            {
                in.close();
            }
            read(p, true);
        }
        // a new database (or one whose file names none) starts with the users of the engine installation's etc/users
        File users = new File(ENGINE_HOME, "etc/users");
        if (users.isFile() && !system.containsKey("raw_users"))
        {
            system.put("raw_users", new String(Files.readAllBytes(users.toPath()), StandardCharsets.UTF_8));
        }
        // and with the CR process installed in the program, which a package install copies to a database
        File process = new File(PTUtility.getSystemDir(), "cr_process.xml");
        if (process.isFile() && !system.containsKey("cr_process"))
        {
            system.put("cr_process", new String(Files.readAllBytes(process.toPath()), StandardCharsets.UTF_8));
        }
    }

    /** Starts a session on the database at the given path; returns the session number. */
    public static synchronized int open(String database) throws CcmException
    {
        File dir = new File(database).getAbsoluteFile();
        // the database directory with its mail folder, where mail submissions arrive
        if (!new File(dir, "mail").isDirectory() && !new File(dir, "mail").mkdirs())
        {
            throw new CcmException("[DB_DOES_NOT_EXIST] Database " + database + " does not exist.");
        }
        try
        {
            String key = dir.getCanonicalPath();
            Engine e = engines.get(key);
            if (e == null)
            {
                e = new Engine(dir);
                engines.put(key, e);
            }
            sessions.put(nextSession, e);
            return nextSession++;
        }
        catch (IOException e)
        {
            throw new CcmException("Cannot open database " + database + ": " + e.getMessage(), e);
        }
    }

    /** The attributes of the objects of the database that match the query (object API reads). */
    public static List<Map<String, String>> find(String database, String query) throws CcmException
    {
        int session = open(database);
        Engine e;
        synchronized (Engine.class)
        {
            e = sessions.remove(session);
        }
        synchronized (e)
        {
            List<Map<String, String>> found = new ArrayList<Map<String, String>>();
            try
            {
                for (Integer cvid : new Query(e, "", query).evaluate())
                {
                    found.add(new TreeMap<String, String>(e.objects.get(cvid)));
                }
            }
            catch (Query.SyntaxError x)
            {
                throw new CcmException(x.getMessage());
            }
            return found;
        }
    }

    /** The canonical path of the database directory. */
    public static String enginePath(String database) throws CcmException
    {
        try
        {
            return new File(database).getAbsoluteFile().getCanonicalPath();
        }
        catch (IOException e)
        {
            throw new CcmException("Cannot resolve database path " + database, e);
        }
    }

    public static synchronized boolean isOpen(int session)
    {
        return sessions.containsKey(session);
    }

    public static synchronized void close(int session)
    {
        sessions.remove(session);
    }

    /** Runs one engine function in the given session; the reply is an Acc_Object or a struct's field map. */
    public static Object call(int session, String module, String fn, RFC_Argument[] args) throws CcmIOException
    {
        Engine e;
        synchronized (Engine.class)
        {
            e = sessions.get(session);
        }
        if (e == null)
        {
            throw new CcmIOException("Engine session " + session + " is not running.");
        }
        if ("ciserver".equals(module) && "server_exit".equals(fn))
        {
            close(session);
            return new Acc_Void();
        }
        if (!"cs_cmds".equals(module))
        {
            throw new CcmIOException("Unknown engine module " + module);
        }
        try
        {
            synchronized (e)
            {
                return e.run(fn, args == null ? new RFC_Argument[0] : args);
            }
        }
        catch (ArrayIndexOutOfBoundsException x)
        {
            throw new CcmIOException("Too few arguments for " + fn);
        }
        catch (IOException x)
        {
            CcmIOException io = new CcmIOException(fn + " failed: " + x.getMessage());
            io.initCause(x);
            throw io;
        }
    }

    private Object run(String fn, RFC_Argument[] a) throws CcmIOException, IOException
    {
        if (fn.equals("CSapi_query"))
        {
            return query(str(a[0]), str(a[4]), str(a[5]), str(a[6]));
        }
        if (fn.equals("CSapi_show"))
        {
            return show(str(a[0]), str(a[4]), str(a[5]));
        }
        if (fn.equals("CSapi_submit"))
        {
            return submit(str(a[4]), parseLines(str(a[5])));
        }
        if (fn.equals("CSapi_modify"))
        {
            return modify(str(a[0]), str(a[4]), parseLines(str(a[5])));
        }
        if (fn.equals("CSapi_delete"))
        {
            return delete(str(a[0]), str(a[4]));
        }
        if (fn.equals("CSapi_get_system_info"))
        {
            String v = system.get(systemName(str(a[2])));
            if (v == null && str(a[2]).equals("dcm_delimiter") && system.containsKey("dcm_dbid"))
            {
                v = "#"; // a DCM database's delimiter, unless its system info names another
            }
            return reply(0, v == null ? "" : v, "");
        }
        if (fn.equals("CSapi_set_system_info"))
        {
            system.put(systemName(str(a[2])), str(a[3]));
            save();
            return reply(0, "", "");
        }
        if (fn.equals("CSapi_next_cr_number"))
        {
            int n = nextProblem++;
            save();
            return reply(0, String.valueOf(n), "");
        }
        if (fn.equals("CSapi_user_roles"))
        {
            return reply(0, userRoles(str(a[2])), "");
        }
        if (fn.equals("CSapi_get_process_info"))
        {
            return processInfo(str(a[0]), str(a[4]), str(a[5]), str(a[6]), str(a[8]));
        }
        if (fn.equals("CSapi_check_write"))
        {
            return show(str(a[0]), str(a[4]), "cvid");
        }
        if (fn.equals("CSapi_mail_fix"))
        {
            system.put("mail_server", str(a[4]));
            save();
            return reply(0, "Mail server set to " + str(a[4]) + ".", "");
        }
        if (fn.equals("CSapi_process_email"))
        {
            return reply(0, "Processed " + processEmail() + " mail messages.", "");
        }
        if (fn.equals("CSapi_central_db_info"))
        {
            Map<String, Acc_Object> r = new HashMap<String, Acc_Object>();
            r.put("is_central_cr_database", new Acc_Boolean("true".equals(system.get("central_cr_database"))));
            return r;
        }
        if (fn.equals("CSapi_relate_create") || fn.equals("CSapi_relate_attachment"))
        {
            return relate(true, str(a[0]), str(a[4]), str(a[5]), str(a[6]));
        }
        if (fn.equals("CSapi_nosec_relate_create"))
        {
            return relate(true, str(a[0]), str(a[3]), str(a[4]), str(a[5]));
        }
        if (fn.equals("CSapi_relate_delete"))
        {
            return relate(false, str(a[0]), str(a[4]), str(a[5]), str(a[6]));
        }
        if (fn.equals("CSapi_nosec_relate_delete"))
        {
            return relate(false, str(a[0]), str(a[3]), str(a[4]), str(a[5]));
        }
        if (fn.equals("CSapi_create_misc_object"))
        {
            int cvid = create(str(a[3]), new LinkedHashMap<String, String>());
            return reply(0, "", String.valueOf(cvid));
        }
        if (fn.equals("CSapi_get_migrate_candidates"))
        {
            List<Integer> crs = new ArrayList<Integer>();
            for (Map.Entry<Integer, Map<String, String>> o : objects.entrySet())
            {
                if ("problem".equals(o.getValue().get("cvtype")))
                {
                    crs.add(o.getKey());
                }
            }
            return cvArray(crs);
        }
        if (fn.equals("CSapi_migrate_export"))
        {
            return new Acc_String(export(((CVArray) a[2]).getValue()));
        }
        if (fn.equals("CSapi_migrate_import"))
        {
            File pkg = new File(str(a[2]));
            importPackage(pkg.isAbsolute() ? pkg : new File(uiTempDir(), str(a[2])));
            return new Acc_Void();
        }
        if (fn.equals("CSapi_fix_all_cr_shadow_relationships"))
        {
            dropDanglingRelations();
            return new Acc_Void();
        }
        if (fn.equals("CSapi_save_ghost"))
        {
            return saveGhost(str(a[2]), str(a[3]), parseLines(str(a[4])));
        }
        if (fn.equals("CSapi_path_exists"))
        {
            return reply(new File(str(a[2])).exists() ? 0 : 1, "", "");
        }
        if (fn.equals("CSapi_ui_temp_dir"))
        {
            File temp = uiTempDir();
            return reply(temp.isDirectory() || temp.mkdirs() ? 0 : 1, temp.getAbsolutePath(), "");
        }
        if (fn.equals("CSapi_validate_router_token"))
        {
            return reply(validRouterToken(str(a[2]), str(a[3])) ? 0 : 1, "", "");
        }
        throw new CcmIOException("Unknown engine function cs_cmds:" + fn);
    }

    // ---------------------------------------------------------------- functions

    private Object query(String user, String query, String format, String max)
    {
        List<Integer> hits;
        try
        {
            hits = new ArrayList<Integer>(new Query(this, user, query).evaluate());
        }
        catch (Query.SyntaxError e)
        {
            return queryReply(11, e.getMessage(), new ArrayList<Integer>(), format);
        }
        int limit = max == null || max.trim().length() == 0 ? -1 : Integer.parseInt(max.trim());
        if (limit >= 0 && hits.size() > limit)
        {
            return queryReply(10, hits.size() + " " + limit,
                hits.subList(0, limit), format);
        }
        return queryReply(0, "", hits, format);
    }

    private Map<String, Acc_Object> queryReply(int code, String message, List<Integer> hits, String format)
    {
        String[] strs = new String[hits.size()];
        for (int i = 0; i < strs.length; i++)
        {
            strs[i] = fill(format, objects.get(hits.get(i)));
        }
        Map<String, Acc_Object> r = new HashMap<String, Acc_Object>();
        r.put("code", new Acc_Integer(code));
        r.put("message", new Acc_String(message));
        r.put("ret_cvs", cvArray(hits));
        r.put("ret_str", new Acc_StringArray(strs));
        return r;
    }

    /** The format with each %name replaced by the object's attribute value. */
    static String fill(String format, Map<String, String> attrs)
    {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < format.length())
        {
            char c = format.charAt(i);
            int j = i + 1;
            while (c == '%' && j < format.length() && (Character.isLetterOrDigit(format.charAt(j)) || format.charAt(j) == '_'))
            {
                j++;
            }
            if (c == '%' && j > i + 1)
            {
                String v = attrs.get(format.substring(i + 1, j));
                sb.append(v == null ? "" : v);
                i = j;
            }
            else
            {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    private Object show(String user, String spec, String attrs)
    {
        Set<Integer> hits;
        try
        {
            hits = new Query(this, user, spec).evaluate();
        }
        catch (Query.SyntaxError e)
        {
            return reply(1, e.getMessage(), "");
        }
        if (hits.isEmpty())
        {
            return reply(1, "No object matches " + spec, "");
        }
        List<String> names = attrs == null || attrs.trim().length() == 0 ? null : Arrays.asList(attrs.trim().split("\\s+"));
        StringBuilder out = new StringBuilder();
        for (Integer cvid : hits)
        {
            block(out, objects.get(cvid), names);
        }
        return reply(0, "", out.toString());
    }

    private static void block(StringBuilder out, Map<String, String> o, List<String> names)
    {
        out.append("[OBJECT]\n");
        for (String n : names == null ? new TreeMap<String, String>(o).keySet() : names)
        {
            if (names == null || o.containsKey(n))
            {
                out.append(READ_ONLY.contains(n) ? "!" : "").append(n).append('=').append(escape(o.get(n))).append('\n');
            }
        }
        out.append("[/OBJECT]\n");
    }

    private Object submit(String cvtype, List<Map<String, String>> blocks) throws IOException
    {
        Map<String, String> attrs = blocks.isEmpty() ? new LinkedHashMap<String, String>() : blocks.get(0);
        int cvid = create(cvtype, attrs);
        StringBuilder out = new StringBuilder();
        block(out, objects.get(cvid), null);
        return reply(0, objects.get(cvid).get("displayname"), out.toString());
    }

    private int create(String cvtype, Map<String, String> attrs) throws IOException
    {
        int cvid = nextCvid++;
        Map<String, String> o = new TreeMap<String, String>();
        for (Map.Entry<String, String> e : attrs.entrySet())
        {
            if (!READ_ONLY.contains(e.getKey()) && e.getValue().length() > 0)
            {
                o.put(e.getKey(), e.getValue());
            }
        }
        String now = new SimpleDateFormat(DATE_FORMAT).format(new Date());
        o.put("cvid", String.valueOf(cvid));
        o.put("cvtype", cvtype);
        o.put("create_time", now);
        o.put("modify_time", now);
        if (system.containsKey("dcm_dbid") && !o.containsKey("modifiable_in"))
        {
            o.put("modifiable_in", system.get("dcm_dbid")); // a DCM database's new objects are modifiable in it
        }
        String display = o.containsKey("name") ? o.get("name") : String.valueOf(cvid);
        if ("problem".equals(cvtype))
        {
            display = String.valueOf(nextProblem++);
            o.put("problem_number", display);
        }
        else if ("task".equals(cvtype))
        {
            display = String.valueOf(nextTask++);
            o.put("task_number", display);
        }
        o.put("displayname", display);
        objects.put(cvid, o);
        save();
        return cvid;
    }

    private Object modify(String user, String spec, List<Map<String, String>> blocks) throws IOException
    {
        Set<Integer> hits;
        try
        {
            hits = new Query(this, user, spec).evaluate();
        }
        catch (Query.SyntaxError e)
        {
            return reply(1, e.getMessage(), "");
        }
        if (hits.isEmpty())
        {
            return reply(1, "No object matches " + spec, "");
        }
        String now = new SimpleDateFormat(DATE_FORMAT).format(new Date());
        StringBuilder out = new StringBuilder();
        for (Integer cvid : hits)
        {
            Map<String, String> o = objects.get(cvid);
            set(o, blocks, now);
            block(out, o, null);
        }
        save();
        return reply(0, "", out.toString());
    }

    /** Sets the blocks' attributes on the object (an empty value removes one) and its modify_time. */
    private static void set(Map<String, String> o, List<Map<String, String>> blocks, String now)
    {
        for (Map<String, String> b : blocks)
        {
            for (Map.Entry<String, String> e : b.entrySet())
            {
                if (READ_ONLY.contains(e.getKey()))
                {
                    continue;
                }
                if (e.getValue().length() == 0)
                {
                    o.remove(e.getKey());
                }
                else
                {
                    o.put(e.getKey(), e.getValue());
                }
            }
        }
        o.put("modify_time", now);
    }

    /**
     * The ghost copy of an object of another database: the object of the type with that number
     * (created with it when missing, the counter unchanged) gets the lines' attributes.
     */
    private Object saveGhost(String cvtype, String number, List<Map<String, String>> blocks) throws IOException
    {
        String key = "problem".equals(cvtype) ? "problem_number" : "task_number";
        String now = new SimpleDateFormat(DATE_FORMAT).format(new Date());
        Map<String, String> ghost = null;
        for (Map<String, String> o : objects.values())
        {
            if (cvtype.equals(o.get("cvtype")) && number.equals(o.get(key)))
            {
                ghost = o;
            }
        }
        if (ghost == null)
        {
            int cvid = nextCvid++;
            ghost = new TreeMap<String, String>();
            ghost.put("cvid", String.valueOf(cvid));
            ghost.put("cvtype", cvtype);
            ghost.put(key, number);
            ghost.put("displayname", number);
            ghost.put("create_time", now);
            objects.put(cvid, ghost);
        }
        set(ghost, blocks, now);
        save();
        StringBuilder out = new StringBuilder();
        block(out, ghost, null);
        return reply(0, "", out.toString());
    }

    /** The engine host's UI temp directory (one per host; the stand-in runs on this machine). */
    private static File uiTempDir()
    {
        return new File(System.getProperty("java.io.tmpdir"), "engine_ui_temp");
    }

    /** Whether the router of that name issued the token: an entry process=router name=.. token=.. of the engine's router. */
    private static boolean validRouterToken(String routerName, String token) throws IOException
    {
        Map<Acc_String, Acc_String> match = new HashMap<Acc_String, Acc_String>();
        match.put(CcmRouter.PROCESS_ATTR, new Acc_String("router"));
        match.put(new Acc_String("name"), new Acc_String(routerName));
        match.put(new Acc_String("token"), new Acc_String(token));
        try
        {
            return CcmRouter.getCcmRouter(ENGINE_HOME).queryAll(match).length > 0;
        }
        catch (CcmException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    private Object delete(String user, String spec) throws IOException
    {
        Set<Integer> hits;
        try
        {
            hits = new Query(this, user, spec).evaluate();
        }
        catch (Query.SyntaxError e)
        {
            return reply(1, e.getMessage(), "");
        }
        if (hits.isEmpty())
        {
            return reply(1, "No object matches " + spec, "");
        }
        objects.keySet().removeAll(hits);
        dropDanglingRelations();
        save();
        return reply(0, "", "");
    }

    private Object relate(boolean create, String user, String name, String from, String to) throws IOException
    {
        String[] ends = new String[2];
        String[] specs = {from, to};
        for (int i = 0; i < 2; i++)
        {
            Set<Integer> hits;
            try
            {
                hits = new Query(this, user, specs[i]).evaluate();
            }
            catch (Query.SyntaxError e)
            {
                return reply(1, e.getMessage(), "");
            }
            if (hits.size() != 1)
            {
                return reply(1, (hits.isEmpty() ? "No object matches " : "More than one object matches ") + specs[i], "");
            }
            ends[i] = String.valueOf(hits.iterator().next());
        }
        for (Iterator<String[]> it = relations.iterator(); it.hasNext(); )
        {
            String[] r = it.next();
            if (r[0].equals(name) && r[1].equals(ends[0]) && r[2].equals(ends[1]))
            {
                if (create)
                {
                    return reply(2, "Relation " + name + " from " + from + " to " + to + " already exists.", "");
                }
                it.remove();
                save();
                return reply(0, "Deleted relation " + name + " from " + from + " to " + to + ".", "");
            }
        }
        if (!create)
        {
            return reply(1, "No relation " + name + " from " + from + " to " + to + ".", "");
        }
        relations.add(new String[] {name, ends[0], ends[1]});
        save();
        return reply(0, "Created relation " + name + " from " + from + " to " + to + ".", "");
    }

    private void dropDanglingRelations() throws IOException
    {
        for (Iterator<String[]> it = relations.iterator(); it.hasNext(); )
        {
            String[] r = it.next();
            if (!objects.containsKey(Integer.valueOf(r[1])) || !objects.containsKey(Integer.valueOf(r[2])))
            {
                it.remove();
            }
        }
        save();
    }

    /** VALID_TRANSITIONS (from the object's crstatus) or VALID_CREATES_USER (from START_HERE) of the CR process. */
    private Object processInfo(String caller, String user, String cvid, String fromState, String info) throws IOException
    {
        String xml = system.get("cr_process");
        if (xml == null || xml.length() == 0)
        {
            return reply(1, "No CR process is set in this database.", "");
        }
        String from;
        if (info.equals("VALID_CREATES_USER"))
        {
            from = "START_HERE";
        }
        else if (info.equals("VALID_TRANSITIONS"))
        {
            Map<String, String> o = cvid.length() > 0 ? objects.get(Integer.valueOf(cvid)) : null;
            from = fromState.length() > 0 ? fromState : o == null ? null : o.get("crstatus");
            if (from == null)
            {
                return reply(1, "No object with cvid " + cvid + ".", "");
            }
        }
        else
        {
            return reply(1, "Unknown process information " + info + ".", "");
        }
        List<String> roles = Arrays.asList(userRoles(user.length() > 0 ? user : caller).split(" "));
        StringBuilder sb = new StringBuilder();
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
            NodeList ts = doc.getElementsByTagName("TRANSITION");
            for (int i = 0; i < ts.getLength(); i++)
            {
                Element t = (Element) ts.item(i);
                String name = text(t, "NAME");
                if (!from.equals(text(t, "FROM_STATE")))
                {
                    continue;
                }
                NodeList rs = t.getElementsByTagName("ROLE_SECURITY");
                boolean allowed = rs.getLength() == 0;
                for (int j = 0; j < rs.getLength(); j++)
                {
                    allowed |= roles.contains(text((Element) rs.item(j), "NAME"));
                }
                if (allowed)
                {
                    sb.append(sb.length() > 0 ? "|" : "").append(name.length() > 0 ? name : from + "2" + text(t, "TO_STATE"));
                }
            }
        }
        catch (Exception e)
        {
            return reply(1, "The CR process cannot be read: " + e.getMessage(), "");
        }
        return reply(0, sb.toString(), "");
    }

    private static String text(Element parent, String tag)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && n.getNodeName().equals(tag))
            {
                return n.getTextContent().trim();
            }
        }
        return "";
    }

    /**
     * Submits a CR for each message of the mail files in db/mail, the messages one after another,
     * each beginning with its From: line: Subject -> problem_synopsis, From -> submitter, body ->
     * problem_description; the body's "!name:value" lines and "!name:" "!text" ... "!end_text"
     * blocks (the mail PTRemote writes) set those attributes.
     */
    private int processEmail() throws IOException
    {
        File[] mails = new File(dir, "mail").listFiles();
        int n = 0;
        for (File mail : mails == null ? new File[0] : mails)
        {
            if (!mail.isFile())
            {
                continue;
            }
            Map<String, String> attrs = null;
            StringBuilder body = null;
            String textName = null;
            List<String> text = null;
            for (String line : new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8).split("\r?\n"))
            {
                if (text != null)
                {
                    if (line.equals("!end_text"))
                    {
                        attrs.put(textName, String.join("\n", text));
                        text = null;
                    }
                    else
                    {
                        text.add(line.startsWith(" !end_text") ? line.substring(1) : line);
                    }
                    continue;
                }
                if (attrs == null || body != null && line.regionMatches(true, 0, "From:", 0, 5))
                {
                    n += submitMail(attrs, body);
                    attrs = new LinkedHashMap<String, String>();
                    body = null;
                }
                if (body == null)
                {
                    if (line.length() == 0)
                    {
                        body = new StringBuilder();
                    }
                    else if (line.regionMatches(true, 0, "Subject:", 0, 8))
                    {
                        attrs.put("problem_synopsis", line.substring(8).trim());
                    }
                    else if (line.regionMatches(true, 0, "From:", 0, 5))
                    {
                        attrs.put("submitter", line.substring(5).trim());
                    }
                }
                else if (line.startsWith("!") && line.indexOf(':') > 1)
                {
                    String name = line.substring(1, line.indexOf(':'));
                    String value = line.substring(line.indexOf(':') + 1);
                    if (value.trim().equals("!text"))
                    {
                        textName = name;
                        text = new ArrayList<String>();
                    }
                    else
                    {
                        attrs.put(name, value);
                    }
                }
                else
                {
                    body.append(body.length() > 0 ? "\n" : "").append(line);
                }
            }
            n += submitMail(attrs, body);
            if (!mail.delete())
            {
                throw new IOException("Cannot remove processed mail " + mail);
            }
        }
        return n;
    }

    /** Submits the CR of one mail message (none when there is no message); returns the number submitted. */
    private int submitMail(Map<String, String> attrs, StringBuilder body) throws IOException
    {
        if (attrs == null)
        {
            return 0;
        }
        if (!attrs.containsKey("problem_description"))
        {
            attrs.put("problem_description", body == null ? "" : body.toString());
        }
        create("problem", attrs);
        return 1;
    }

    private String userRoles(String user) throws IOException
    {
        String raw = system.get("raw_users");
        StringBuilder sb = new StringBuilder();
        for (UserListEntry e : new UsersReader(new StringReader(raw == null ? "" : raw)).readEntries())
        {
            if (e instanceof UserEntry && ((UserEntry) e).getUsername().equals(user))
            {
                for (String role : ((UserEntry) e).getRoles())
                {
                    sb.append(sb.length() > 0 ? " " : "").append(role);
                }
            }
        }
        return sb.toString();
    }

    /** Writes the given objects and the relations among them to a new package directory. */
    private String export(CV[] cvs) throws IOException
    {
        if (cvs.length == 0)
        {
            return "";
        }
        Properties p = new Properties();
        Set<String> ids = new HashSet<String>();
        for (CV cv : cvs)
        {
            Map<String, String> o = objects.get(cv.getCvid());
            if (o != null)
            {
                ids.add(String.valueOf(cv.getCvid()));
                for (Map.Entry<String, String> e : o.entrySet())
                {
                    p.setProperty("o." + cv.getCvid() + "." + e.getKey(), e.getValue());
                }
            }
        }
        int n = 0;
        for (String[] r : relations)
        {
            if (ids.contains(r[1]) && ids.contains(r[2]))
            {
                p.setProperty("r." + n++, r[0] + " " + r[1] + " " + r[2]);
            }
        }
        File pkg = new File(new File(dir, "export"), "pkg" + System.currentTimeMillis());
        if (!pkg.mkdirs())
        {
            throw new IOException("Cannot create " + pkg);
        }
        store(p, new File(pkg, "package.properties"));
        return pkg.getAbsolutePath();
    }

    /** Adds a package's objects (an object of the same type and number is replaced) and relations. */
    private void importPackage(File pkg) throws IOException
    {
        Properties p = new Properties();
        InputStream in = new FileInputStream(new File(pkg, "package.properties"));
        try
        {
            p.load(in);
        }
        finally
        {
            in.close();
        }
        Engine src = new Engine(pkg);
        src.read(p, false);
        Map<String, String> ids = new HashMap<String, String>();
        for (Map.Entry<Integer, Map<String, String>> e : src.objects.entrySet())
        {
            Map<String, String> o = e.getValue();
            Integer cvid = null;
            for (Map.Entry<Integer, Map<String, String>> mine : objects.entrySet())
            {
                String key = "problem".equals(o.get("cvtype")) ? "problem_number" : "task_number";
                if (o.get(key) != null && o.get("cvtype").equals(mine.getValue().get("cvtype"))
                    && o.get(key).equals(mine.getValue().get(key)))
                {
                    cvid = mine.getKey();
                }
            }
            if (cvid == null)
            {
                cvid = nextCvid++;
            }
            Map<String, String> copy = new TreeMap<String, String>(o);
            copy.put("cvid", String.valueOf(cvid));
            objects.put(cvid, copy);
            ids.put(String.valueOf(e.getKey()), String.valueOf(cvid));
        }
        for (String[] r : src.relations)
        {
            String[] mapped = {r[0], ids.get(r[1]), ids.get(r[2])};
            boolean known = false;
            for (String[] mine : relations)
            {
                known |= Arrays.equals(mine, mapped);
            }
            if (!known)
            {
                relations.add(mapped);
            }
        }
        save();
    }

    // ---------------------------------------------------------------- storage

    private void read(Properties p, boolean counters)
    {
        for (String k : p.stringPropertyNames())
        {
            String v = p.getProperty(k);
            if (k.startsWith("o."))
            {
                int dot = k.indexOf('.', 2);
                Integer cvid = Integer.valueOf(k.substring(2, dot));
                Map<String, String> o = objects.get(cvid);
                if (o == null)
                {
                    o = new TreeMap<String, String>();
                    objects.put(cvid, o);
                }
                o.put(k.substring(dot + 1), v);
            }
            else if (k.startsWith("r."))
            {
                relations.add(v.split(" "));
            }
            else if (k.startsWith("s."))
            {
                system.put(k.substring(2), v);
            }
        }
        if (counters)
        {
            nextCvid = Integer.parseInt(p.getProperty("next.cvid", "1"));
            nextProblem = Integer.parseInt(p.getProperty("next.problem_number", "1"));
            nextTask = Integer.parseInt(p.getProperty("next.task_number", "1"));
        }
    }

    private void save() throws IOException
    {
        Properties p = new Properties();
        p.setProperty("next.cvid", String.valueOf(nextCvid));
        p.setProperty("next.problem_number", String.valueOf(nextProblem));
        p.setProperty("next.task_number", String.valueOf(nextTask));
        for (Map.Entry<Integer, Map<String, String>> o : objects.entrySet())
        {
            for (Map.Entry<String, String> a : o.getValue().entrySet())
            {
                p.setProperty("o." + o.getKey() + "." + a.getKey(), a.getValue());
            }
        }
        for (int i = 0; i < relations.size(); i++)
        {
            String[] r = relations.get(i);
            p.setProperty("r." + i, r[0] + " " + r[1] + " " + r[2]);
        }
        for (Map.Entry<String, String> s : system.entrySet())
        {
            p.setProperty("s." + s.getKey(), s.getValue());
        }
        store(p, new File(dir, "engine.properties"));
    }

    private static void store(Properties p, File f) throws IOException
    {
        File tmp = new File(f.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try
        {
            p.store(out, "engine stand-in data");
        }
        finally
        {
            out.close();
        }
        if (!tmp.renameTo(f) && !(f.delete() && tmp.renameTo(f)))
        {
            throw new IOException("Cannot write " + f);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** users_roles names the users text, which raw_users reads as it is. */
    private static String systemName(String name)
    {
        return name.equals("users_roles") ? "raw_users" : name;
    }

    private static String str(RFC_Argument a)
    {
        return a == null ? "" : a.toString();
    }

    private static Map<String, Acc_Object> reply(int code, String message, String output)
    {
        Map<String, Acc_Object> r = new HashMap<String, Acc_Object>();
        r.put("code", new Acc_Integer(code));
        r.put("ret_str", new Acc_String(message));
        r.put("output", new Acc_String(output));
        return r;
    }

    private static CVArray cvArray(List<Integer> cvids)
    {
        CV[] cvs = new CV[cvids.size()];
        for (int i = 0; i < cvs.length; i++)
        {
            cvs[i] = new CV(cvids.get(i));
        }
        return new CVArray(cvs);
    }

    private static String escape(String v)
    {
        return v.replace("\\", "\\\\").replace("\n", "\\n");
    }

    /** Reads [OBJECT]/[TASK] blocks of name=value lines. */
    static List<Map<String, String>> parseLines(String text)
    {
        List<Map<String, String>> blocks = new ArrayList<Map<String, String>>();
        Map<String, String> cur = null;
        for (String line : text.split("\r?\n"))
        {
            if (line.equals("[OBJECT]") || line.equals("[TASK]"))
            {
                cur = new LinkedHashMap<String, String>();
                blocks.add(cur);
            }
            else if (line.startsWith("[/"))
            {
                cur = null;
            }
            else if (cur != null && line.indexOf('=') > 0)
            {
                int eq = line.indexOf('=');
                String name = line.startsWith("!") ? line.substring(1, eq) : line.substring(0, eq);
                StringBuilder v = new StringBuilder();
                String raw = line.substring(eq + 1);
                for (int i = 0; i < raw.length(); i++)
                {
                    char c = raw.charAt(i);
                    if (c == '\\' && i + 1 < raw.length())
                    {
                        c = raw.charAt(++i);
                        v.append(c == 'n' ? '\n' : c);
                    }
                    else
                    {
                        v.append(c);
                    }
                }
                cur.put(name, v.toString());
            }
        }
        return blocks;
    }
}
