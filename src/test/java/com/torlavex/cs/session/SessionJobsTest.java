/*
 * Exercises the session layer and engine calls on the shipped database for one user activated
 * before all tests. It covers getting, freeing, killing and stopping sessions, and submitting,
 * querying, showing, modifying and relating CRs. CRs are submitted as cs_cmds envelopes built by
 * call, whose first four arguments are the user's name, read security value and licence key and
 * the integer 0. Queries run inside a tracked request, and shows fill a FormData whose attributes
 * are named without values. startSessionLayer is public so other test classes start sessions the
 * same way.
 */
package com.torlavex.cs.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.config.SystemDataTest;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserTable;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.SharedPreferencesOutsourcer;

import java.io.File;

import net.sf.ehcache.CacheManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The session jobs on the shipped configuration's database (the engine stand-in keeps it under
 * runtime/): CmSessionTable starts the sessions, CcmApi and ChangeApi call the engine on them.
 * Values carry a per-run stamp, since the database outlives the run.
 */
public class SessionJobsTest
{
    private static final String STAMP = Long.toString(System.nanoTime(), 36);
    /**
     * database and user are set by activeUser and used by every helper.
     */
    private static String database;
    private static UserInfo user;

    /** Starts the session layer as Bootstrap does: the engine's home, the session table and its pool, the ESD start. */
    public static void startSessionLayer(SystemData data) throws Exception
    {
        // The home is set as an absolute path; PortLookupTest finds the ESD port in the same
        // stubs/ccm_home.
        PTUtility.setCcmHome(new File("stubs/ccm_home").getAbsolutePath());
        PTUtility.setSessionTable(new CmSessionTable(new UserTable()));
        // The pool is taken from the table just created, so ServiceLocator and PTUtility share one
        // pool.
        ServiceLocator.setSessionPool(PTUtility.getSessionTable().getSessionPool());
        ServiceLocator.setEsdSessionStarter(new EsdSessionStarter(new SystemDataTransactionSettings(data)));
        // The pool is started only after the table, the pool and the ESD starter are registered.
        PTUtility.getSessionTable().StartSessionPool(0, false);
    }

    @BeforeClass
    public static void activeUser() throws Exception
    {
        SystemData data = SystemDataTest.loadShippedConfiguration();
        startSessionLayer(data);
        ServiceLocator.setCacheManager(CacheManager.create());
        ServiceLocator.setSharedPreferencesOutsourcer(new SharedPreferencesOutsourcer(false));
        ServiceLocator.setLocalAdminService(LocalAdminService.getInstance());
        database = data.GetDefaultDatabase();
        CcmApi api = new CcmApi();
        // Uses activateUser with null as the second database argument, unlike the servlet tests'
        // activateUserAndUpdate.
        user = api.GetActiveUserInfo(api.activateUser("alice", database, null, "User"));
    }

    private static AccentEnvelope call(String function, String... values) throws Exception
    {
        // Four fixed leading arguments, then one Acc_String per value; for example,
        // call("CSapi_submit", "problem") gives five arguments, at indexes 0 to 4.
        RFC_Argument[] args = new RFC_Argument[values.length + 4];
        args[0] = new Acc_String(user.getUser());
        args[1] = new Acc_String(user.getReadSecurityValue());
        args[2] = new Acc_String(user.getLicenseKey());
        args[3] = new Acc_Integer(0);
        for (int i = 0; i < values.length; i++)
            args[i + 4] = new Acc_String(values[i]);
        AccentEnvelope env = new AccentEnvelope();
        env.setAccentModule("cs_cmds");
        env.setAccentFunction(function);
        env.setAccentArguments(args);
        // The envelope is returned unsent; the caller may add object lines and executes it through
        // CcmApi.
        return env;
    }

    private static String submitCr(String synopsis) throws Exception
    {
        AccentEnvelope env = call("CSapi_submit", "problem");
        // The attributes are written between the begin and end object tag lines, one name and
        // value line each, so they form one object.
        env.writeBObjectTagLine();
        String[][] attrs = { { "problem_synopsis", synopsis }, { "severity", "high" }, { "crstatus", "entered" } };
        for (String[] a : attrs)
        {
            env.setName(a[0]);
            env.setValue(a[1]);
            env.writeLine();
        }
        env.writeEObjectTagLine();
        new CcmApi().PTCommandExecute(user, env);
        // An accent code of 0 is required, and the return text serves as the failure message; on
        // success the return carries the new CR number.
        assertEquals(env.getAccentReturn(), 0, env.getAccentCode());
        return env.getAccentReturn();
    }

    private static JApiCSQuery query(PTError error, String query)
    {
        // The request is ended in finally, so a failing query still closes what it opened in
        // RequestTracker.
        LongRequest request = RequestTracker.instance().beginRequest(user, "session test");
        try
        {
            // The result's ret_str holds the problem number of each hit, as the assertions
            // compare.
            return new ChangeApi(error).ccmCRCVQuery(request, database, query, "%problem_number", "-1");
        }
        finally
        {
            RequestTracker.instance().endRequest(request);
        }
    }

    private static FormData show(String cr, String... names)
    {
        FormData fd = new FormData();
        fd.addAttribute(new FormAttribute("problem_number", cr, false));
        for (String name : names)
            fd.addAttribute(new FormAttribute(name, false));
        // The show must succeed; the named attributes are then read from the same FormData it
        // filled.
        assertTrue(new ChangeApi(new PTError()).ccmProblemShow(user.getToken(), fd, false));
        return fd;
    }

    @Test
    public void aSessionStartsForTheConfiguredDatabase() throws Exception
    {
        CmSession session = PTUtility.getSessionTable().getASession(user);
        try
        {
            assertEquals(database, session.getDatabase());
            assertTrue(session.isStillActive());
        }
        finally
        {
            // Freed in finally so the session returns to the pool even when an assertion fails.
            PTUtility.getSessionTable().freeASession(session);
        }
    }

    @Test
    public void aSessionKilledAndThenStoppedIsCountedOffItsHostOnce() throws Exception
    {
        CmSession session = PTUtility.getSessionTable().getASession(user);
        CcmHost host = session.getHost();
        // The count is taken before the kill; after the kill and then stopBusySession it must be
        // lower by exactly one, so the two calls together count the session off once.
        int count = host.getSessionCount();
        PTUtility.getSessionTable().killSession(session);
        PTUtility.getSessionTable().stopBusySession(session);
        assertEquals(count - 1, host.getSessionCount());
    }

    @Test
    public void aSubmittedCrIsFoundByAQueryAndShownWithItsAttributes() throws Exception
    {
        String cr = submitCr("printer jams " + STAMP);
        JApiCSQuery found = query(new PTError(), "problem_synopsis='printer jams " + STAMP + "'");
        // STAMP makes the synopsis unique, so exactly one CR, the one just submitted, must match.
        assertArrayEquals(new String[] { cr }, found.ret_str.getValue());
        FormData fd = show(cr, "problem_synopsis", "severity");
        assertEquals("printer jams " + STAMP, fd.getAttribute("problem_synopsis").getValue());
        assertEquals("high", fd.getAttribute("severity").getValue());
    }

    @Test
    public void aModifyChangesOneAttribute() throws Exception
    {
        String cr = submitCr("modify " + STAMP);
        FormData fd = new FormData();
        fd.addAttribute(new FormAttribute("problem_number", cr, false));
        // Only severity gets a new value; the later synopsis check shows the other attributes stay
        // as submitted.
        fd.addAttribute(new FormAttribute("severity", "low", true));
        assertTrue(new ChangeApi(new PTError()).ccmModifyProblem(user.getToken(), fd).getFailed().isEmpty());
        FormData shown = show(cr, "problem_synopsis", "severity");
        assertEquals("low", shown.getAttribute("severity").getValue());
        assertEquals("modify " + STAMP, shown.getAttribute("problem_synopsis").getValue());
    }

    @Test
    public void aRelationCreatedWithRelateCreateIsSeenByHasAssociatedTask() throws Exception
    {
        String cr = submitCr("related " + STAMP);
        FormData task = new FormData();
        task.addAttribute(new FormAttribute("task_synopsis", "fix " + STAMP, true));
        String taskNumber = new ChangeApi(new PTError()).ccmSubmitTask(user.getToken(), task).taskId();
        AccentEnvelope env = call("CSapi_relate_create", "associated_task", "cr('" + cr + "')", "task('" + taskNumber + "')");
        RFC_Argument[] args = env.getAccentArguments();
        // Keeps the four leading arguments and the three relation values at indexes 4 to 6, then
        // appends a false boolean and the user's name, nine arguments in all, since call builds
        // only string values.
        env.setAccentArguments(new RFC_Argument[] { args[0], args[1], args[2], args[3], args[4], args[5], args[6],
                new Acc_Boolean(false), new Acc_String(user.getUser()) });
        new CcmApi().PTCommandExecute(user, env);
        assertEquals(env.getAccentReturn(), 0, env.getAccentCode());
        JApiCSQuery found = query(new PTError(), "has_associated_task(task('" + taskNumber + "'))");
        assertArrayEquals(new String[] { cr }, found.ret_str.getValue());
    }

    @Test
    public void aBadQueryReportsTheSyntaxError()
    {
        PTError error = new PTError();
        // The doubled = makes the query malformed; interrogateErrorResults is asked to report the
        // query's errors into error, which must then flag a syntax error.
        JApiCSQuery found = query(error, "crstatus = = 'entered'");
        found.interrogateErrorResults(error, false);
        assertTrue(error.getMessage(), error.isSyntaxError());
    }
}
