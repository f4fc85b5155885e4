/*
 * Drives task, relation, asynchronous-modify and attachment jobs end to end through PTweb,
 * PTaction and CsAPI on the shipped configuration's database. One class-wide setup registers the
 * services in ServiceLocator and PTUtility and activates one user. Each test then creates its own
 * CRs, tasks or files, with synopses or names that carry STAMP. It finds them again through first,
 * which reads the first hit of a CV query, so a rerun against the same database picks the new
 * object and not an older one. Servlet results are checked by searching the returned page text for
 * a resource string or a known value.
 */
package com.torlavex.cs.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.AttachmentService;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.acl.CrAclParser;
import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.config.SystemDataTest;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.ldap.DirectoryStandInTest;
import com.torlavex.cs.lifecycle.ProcessServiceImpl;
import com.torlavex.cs.lifecycle.XmlProcessLoader;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.ObjectProcessSecurity;
import com.torlavex.cs.process.TaskProcessSecurity;
import com.torlavex.cs.process.trigger.GeneralTriggerService;
import com.torlavex.cs.session.SessionJobsTest;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import net.sf.ehcache.CacheManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tasks, relations, the asynchronous modify and attachments through PTaction, PTweb and CsAPI, just
 * behind the licence check (the parameters as RequestParameters.validateAToken leaves them for an
 * active user; CsAPI's operations after its own licence check).
 */
public class TaskAndAttachmentJobsTest
{
    /**
     * Base-36 text of System.nanoTime, so each run's synopses and file names differ from those
     * written by earlier runs.
     */
    private static final String STAMP = Long.toString(System.nanoTime(), 36); // the database outlives the run
    /**
     * data, user and api are set once by activeUser and read by every helper and test, so each
     * test depends on that setup having run.
     */
    private static SystemData data;
    private static UserInfo user;
    private static ChangeApi api;

    @BeforeClass
    public static void activeUser() throws Exception
    {
        DirectoryStandInTest.startDirectory(); // the users, whose display names the relations record
        // The shipped configuration gives the default database for the user and the load time that
        // post attaches as the timestamp.
        data = SystemDataTest.loadShippedConfiguration();
        // Reuses SessionJobsTest's start of the session table, pool and ESD starter, so both test
        // classes start sessions the same way.
        SessionJobsTest.startSessionLayer(data);
        ServiceLocator.setCacheManager(CacheManager.create());
        ServiceLocator.setCmPrivilegeProvider(new CmPrivilegeProvider());
        PTUtility.setCRProcessSecurity(new CrProcessSecurity());
        PTUtility.setTaskProcessSecurity(new TaskProcessSecurity()); // as Bootstrap
        PTUtility.setObjectProcessSecurity(new ObjectProcessSecurity());
        ServiceLocator.setAttachmentService(new AttachmentService());
        ServiceLocator.setGeneralTriggerService(new GeneralTriggerService());
        ServiceLocator.setLocalAdminService(LocalAdminService.getInstance());
        // The process service reads its definitions from the system directory and is loaded before
        // it is registered, so lookups through ServiceLocator get a loaded service.
        ProcessServiceImpl processService = new ProcessServiceImpl(new File(PTUtility.getSystemDir()), new XmlProcessLoader());
        processService.loadProcess();
        ServiceLocator.setProcessService(processService);
        ServiceLocator.setCommonApi(new CommonApi(data));
        ServiceLocator.setDatabaseInfoProvider(new DatabaseInfoProvider());
        String db = data.GetDefaultDatabase();
        CcmApi ccm = new CcmApi();
        // Activates the user on the default database, passed for both database arguments, with the
        // role User; the returned user info is what every request and API call below runs as.
        user = ccm.GetActiveUserInfo(ccm.activateUserAndUpdate("alice", db, db, "User", true));
        // One shared ChangeApi serves first and the direct checks made by the tests.
        api = new ChangeApi(new PTError());
    }

    /**
     * Stops only the directory started first in activeUser; the services registered in
     * ServiceLocator and PTUtility stay set.
     */
    @AfterClass
    public static void stopDirectory()
    {
        DirectoryStandInTest.stopDirectory();
    }

    /** Posts the parameters and the configuration's timestamp, plus those validateAToken adds for the user, to PTweb or PTaction. */
    private static String post(boolean web, String... nameValues) throws Exception
    {
        // Arguments alternate name and value; the copy is two longer and gets the timestamp pair,
        // e.g. (ACTION_FLAG, submit_task) becomes (ACTION_FLAG, submit_task, timestamp, load
        // time).
        String[] stamped = Arrays.copyOf(nameValues, nameValues.length + 2);
        stamped[nameValues.length] = "timestamp";
        stamped[nameValues.length + 1] = data.GetConfigurationDataLoadTime();
        // web selects PTweb, otherwise PTaction; the page comes back as text, which the tests
        // search.
        return ServletRequests.page(web ? PTweb.class : PTaction.class, user, stamped);
    }

    private static String action(String... nameValues) throws Exception
    {
        return post(false, nameValues);
    }

    /**
     * Submits a CR in the entered state with only a synopsis through the common API rather than a
     * servlet, and returns the CR number that the relation tests put in FROM_OBJECT.
     */
    private static String submitCr(String synopsis) throws Exception
    {
        FormData fd = new FormData();
        fd.addAttribute(new FormAttribute("problem_synopsis", synopsis, true));
        return ServiceLocator.commonApi().submit(user, "entered", fd);
    }

    /**
     * Takes the first CV id of the query, then the first value of the attribute on it; an empty
     * result throws ArrayIndexOutOfBoundsException, so each test calls this only after creating a
     * match.
     */
    private static String first(String query, String attribute) throws Exception
    {
        String cvid = api.ccmCVQuery(user, query).ret_cvs.getValue()[0].toString();
        return api.ccmGetCVAttributeValues(user.getToken(), cvid, attribute, null)[0];
    }

    @Test
    public void taskIsSubmittedRelatedShownModifiedTransitionedAndDeleted() throws Exception
    {
        // Opens the task submit form and checks that it offers the submit_task action that the
        // next post uses.
        String page = post(true, "ACTION_FLAG", "task_submit_form", "TEMPLATE_FLAG", "TaskSubmit");
        assertTrue(page, page.contains("submit_task"));
        action("ACTION_FLAG", "submit_task", "task_synopsis", "fan " + STAMP);
        // The new task's number is read back by its stamped synopsis, since the submit response is
        // not inspected.
        String task = first("task_synopsis='fan " + STAMP + "'", "task_number");
        String cr = submitCr("noisy fan");
        // Relates the CR to the task through associated_task; java0207 is the resource text the
        // page must show, and the ACL test expects it to be missing when relating is denied.
        page = action("ACTION_FLAG", "CCM_PROBLEM_TASK", "RELATION_NAME", "associated_task",
                "FROM_OBJECT", cr, "TO_OBJECT", task);
        assertTrue(page, page.contains(data.getResourceString("java0207")));
        // Shows the task from the user's database and expects the synopsis in the rendered page.
        page = post(true, "ACTION_FLAG", "task_show_form", "TEMPLATE_FLAG", "TaskShow", "task_number", task,
                "from_db_path", user.getDatabase());
        assertTrue(page, page.contains("fan " + STAMP));
        action("ACTION_FLAG", "modify_task", "task_number", task, "task_synopsis", "quiet fan " + STAMP);
        // The status is read through a query on the modified synopsis, so one assertion checks
        // both the modify and the transition to completed.
        page = action("ACTION_FLAG", "transition_task", "task_number", task, "status", "completed");
        assertTrue(page, page.contains(data.getResourceString("taskTransitioned", task)));
        assertEquals("completed", first("task_synopsis='quiet fan " + STAMP + "'", "status"));
        // The deletion is checked through the API and not through the page.
        action("ACTION_FLAG", "delete_task", "task_number", task);
        assertFalse(api.ccmTaskExists(user.getToken(), task));
    }

    /** A CR ACL whose default rule denies: the user may not relate a task to the CR. */
    @Test
    public void taskIsNotRelatedToACrTheUserMayNotWrite() throws Exception
    {
        String cr = submitCr("locked fan");
        action("ACTION_FLAG", "submit_task", "task_synopsis", "locked " + STAMP);
        String task = first("task_synopsis='locked " + STAMP + "'", "task_number");
        // Writes a CR ACL whose default rule denies, reloads the parser and turns the setting on;
        // the finally block turns the setting off, deletes the file and reloads again, so later
        // tests sharing data and the parser relate CRs freely.
        File acl = new File(PTUtility.getAclDir(), "cr_acl.xml");
        acl.getParentFile().mkdirs();
        Files.write(acl.toPath(), "<acl><defaultRule>deny</defaultRule></acl>".getBytes("UTF-8"));
        CrAclParser.getInstance().reInitialize();
        data.setCrAclSecuritySetting(true);
        try
        {
            String page = action("ACTION_FLAG", "CCM_PROBLEM_TASK", "RELATION_NAME", "associated_task",
                    "FROM_OBJECT", cr, "TO_OBJECT", task);
            // The denial shows only as the missing java0207 text.
            assertFalse(page, page.contains(data.getResourceString("java0207")));
        }
        finally
        {
            data.setCrAclSecuritySetting(false);
            acl.delete();
            CrAclParser.getInstance().reInitialize();
        }
    }

    @Test
    public void crIsRelatedToAnObject() throws Exception
    {
        String cr = submitCr("needs a driver");
        // Creates a csrc object whose name carries STAMP so reruns do not collide; its CV id
        // becomes the relation's TO_OBJECT.
        String cvid = api.ccmObjectCreate(user.getToken(), "drivers", "csrc", "fan_" + STAMP + ".c", "1", "working");
        String page = action("ACTION_FLAG", "CCM_PROBLEM_OBJECT", "RELATION_NAME", "associated_cv",
                "FROM_OBJECT", cr, "TO_OBJECT", cvid);
        assertTrue(page, page.contains(data.getResourceString("java0207")));
        // is_associated_cv_of queries from the CR's side and must return that same object as its
        // first hit.
        assertEquals(cvid, api.ccmCVQuery(user, "is_associated_cv_of(cr('" + cr + "'))").ret_cvs.getValue()[0].toString());
    }

    @Test
    public void asyncModifyChangesTheCr() throws Exception
    {
        String cr = submitCr("slow disk");
        action("ACTION_FLAG", "modify_problem_async", "problem_number", cr, "problem_synopsis", "fast disk " + STAMP);
        // Polls at most 100 times at 50 ms, about five seconds, until the synopsis changes; if it
        // never does, the assertion below fails and shows the last value read.
        for (int i = 0; i < 100 && !("fast disk " + STAMP).equals(api.ccmGetCRAttributeValue(user.getToken(), cr, "problem_synopsis")); i++)
            Thread.sleep(50); // the modify runs in its own thread
        assertEquals("fast disk " + STAMP, api.ccmGetCRAttributeValue(user.getToken(), cr, "problem_synopsis"));
    }

    @Test
    public void csApiAttachesAFileAndReadsItsSize() throws Exception
    {
        String cr = submitCr("log attached");
        File upload = new File(PTUtility.getTempDir(), "upload_" + STAMP); // as CsOBJ stores an upload
        Files.write(upload.toPath(), "twelve bytes".getBytes("UTF-8"));
        // The stored file's name, the name fan.log and the size 12 are passed separately; 12
        // matches the twelve bytes written just above.
        new CsAPI().CreateCRObject(user.getToken(), cr, "attachment", "BINARY", "", "the log", true,
                upload.getName(), "fan.log", "12", new PTError());
        // The attachment is found by its source attribute, which holds the stored upload's name.
        String cvid = api.ccmCVQuery(user, "source='" + upload.getName() + "'").ret_cvs.getValue()[0].toString();
        // The size read back must equal the 12 written and declared.
        assertEquals("12", new CsAPI().GetAttachmentSize(user.getToken(), cvid, new PTError()));
    }
}
