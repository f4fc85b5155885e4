package com.torlavex.cs.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.ldap.DirectoryStandInTest;
import com.torlavex.cs.session.SessionJobsTest;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.TaskTokens;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CsApiMgr;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * E-mail submissions, the system init script, CM roles added through CsAPI and a new engine
 * database's CR process, on the shipped configuration; CsAPI's jobs start just behind its licence
 * check, as an Admin's request reaches them.
 */
public class MailScriptRoleJobsTest
{
    private static final String STAMP = Long.toString(System.nanoTime(), 36); // the database outlives the run
    private static SystemData data;
    private static String db;
    private static String fresh; // a new engine database
    private static UserInfo admin;

    @BeforeClass
    public static void activeAdmin() throws Exception
    {
        DirectoryStandInTest.startDirectory(); // CsAPI's role change writes its audit trail with the users' profiles
        data = PTUtility.getSystemData();
        SessionJobsTest.startSessionLayer(data);
        ServiceLocator.setLocalAdminService(LocalAdminService.getInstance());
        ServiceLocator.setCmPrivilegeProvider(new CmPrivilegeProvider());
        ServiceLocator.setDatabaseInfoProvider(new DatabaseInfoProvider());
        ServiceLocator.setTaskTokens(new TaskTokens()); // as Bootstrap
        db = data.GetDefaultDatabase();
        CcmApi api = new CcmApi();
        admin = api.GetActiveUserInfo(api.activateUserAndUpdate("admin", db, db, "Admin", true));
        // The path is a db child of a newly created temp directory, so each run adds a database
        // that does not exist yet.
        fresh = Files.createTempDirectory("engine").resolve("db").toString();
        // addDatabase takes the database path and its alias inside bracketed NAME and ALIAS tags.
        api.addDatabase("[NAME]" + fresh + "[/NAME][ALIAS]fresh[/ALIAS]");
    }

    @AfterClass
    public static void stopDirectory()
    {
        DirectoryStandInTest.stopDirectory();
    }

    /**
     * Pairs consecutive strings as name, then value: (a, 1, b, 2) gives {a=1, b=2}. An odd count
     * throws ArrayIndexOutOfBoundsException on the last name, and a repeated name keeps its last
     * value.
     */
    private static Map<String, String> params(String... nameValues)
    {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < nameValues.length; i += 2)
            map.put(nameValues[i], nameValues[i + 1]);
        return map;
    }

    @Test
    public void webSubmissionsBecomeCrsWhenTheMailIsProcessed() throws Exception
    {
        for (String n : new String[] { "1", "2" })
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Each submission is posted to PTExternalAction without a token, and the reply must
            // contain the java0237 text; the CRs are looked for only after the mail processing
            // below.
            new PTExternalAction().doPost(ServletRequests.request(params("ACTION_FLAG", "tokenless_submit_problem",
                    "problem_synopsis", "mailed " + STAMP + " " + n, "problem_description", "line one\nline " + n),
                    new byte[0]), ServletRequests.response(out));
            assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains(data.getResourceString("java0237")));
        }
        // what CsAPI process_email_submissions runs for each database
        new ChangeApi(new PTError()).ccmProcessEmail(new CcmApi().activateUser("admin", db, null, "Admin"));
        ChangeApi api = new ChangeApi(new PTError());
        for (String n : new String[] { "1", "2" })
        {
            // Each stamped synopsis must match exactly one CR, and that CR's two-line description
            // must come back with its newline kept.
            String[] cvids = api.ccmCVQuery(admin, "problem_synopsis='mailed " + STAMP + " " + n + "'").ret_str.getValue();
            assertEquals(1, cvids.length);
            assertEquals("line one\nline " + n, api.ccmGetCVAttributeValues(admin.getToken(), cvids[0], "problem_description", null)[0]);
        }
    }

    @Test
    public void cmRoleAddedThroughCsApiIsInTheUsersRoles() throws Exception
    {
        CsApiMgr mgr = new CsApiMgr();
        // The request names bob, two roles joined by a vertical bar, and the new database by its
        // path.
        Document request = mgr.LoadXMLData("<SOAP-ENV:Request><csapi_mod_user><csapi_moduser_user>bob</csapi_moduser_user><csapi_moduser_role>developer|ccm_admin</csapi_moduser_role><csapi_moduser_database>"
                + fresh + "</csapi_moduser_database></csapi_mod_user></SOAP-ENV:Request>", new PTError());
        // what CsAPI AddCMRolesForUsers runs behind the licence check
        Method addRoles = CsAPI.class.getDeclaredMethod("csapiAddUsersRolesXml", String.class, CsApiMgr.class, Node.class);
        // The handler is static, so it is invoked with a null target, on the modify-user nodes
        // that getModUsers picks from the request.
        addRoles.setAccessible(true);
        addRoles.invoke(null, admin.getToken(), mgr, mgr.getModUsers(request));
        // bob is activated on the new database to read his roles back; the roles sent joined by a
        // bar must come back joined by a space.
        UserInfo bob = new CcmApi().GetActiveUserInfo(new CcmApi().activateUser("bob", fresh, null, "User"));
        assertEquals("developer ccm_admin", new ChangeApi(new PTError()).ccmGetAUsersRoles(bob, "bob"));
    }

    @Test
    public void newEngineDatabaseStartsWithTheInstalledCrProcess() throws Exception
    {
        FormData fd = new FormData();
        // The form asks for cr_process only, and ccmGetSystemInfo fills in its value.
        fd.addAttribute(new FormAttribute("cr_process", false));
        // Called as alice on the new database, the call must report success, and the value must
        // equal the installed cr_process.xml read as UTF-8.
        assertTrue(new ChangeApi(new PTError()).ccmGetSystemInfo(new CcmApi().activateUser("alice", fresh, null, "User"), fd));
        assertEquals(new String(Files.readAllBytes(new File(PTUtility.getSystemDir(), "cr_process.xml").toPath()), "UTF-8"),
                fd.getAttribute("cr_process").getValue());
    }

    @Test
    public void systemInitScriptRunsAtStart() throws Exception
    {
        File bin = new File(PTUtility.getPerlDir());
        bin.mkdirs();
        // The relative source path resolves only when the test runs from the project root.
        // Files.copy is called without a replace option, so it throws FileAlreadyExistsException
        // if ratlperl is already in the perl directory.
        Files.copy(new File("src/main/webapp/bin/perl/ratlperl").toPath(), new File(bin, "ratlperl").toPath());
        File scripts = new File(PTUtility.getScriptsDir());
        scripts.mkdirs();
        // The script writes its first argument to init.ran in its working directory; the check
        // below looks for that file in the scripts directory.
        Files.write(new File(scripts, "systemInit.pl").toPath(), "open(F, '>', 'init.ran'); print F $ARGV[0]; close(F);\n".getBytes("UTF-8"));
        // the database admin active on the database, as the login of its task token leaves it behind the licence check
        new CcmApi().activateUserAndUpdate(ServiceLocator.getLocalAdminService().getDatabaseAdmin(), db, null, "Admin", true);
        PTUtility.executeSystemInitScript();
        // Only the file's existence is checked, not the argument written into it.
        assertTrue(new File(scripts, "init.ran").isFile());
    }
}
