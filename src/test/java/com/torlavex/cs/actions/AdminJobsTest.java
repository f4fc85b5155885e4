package com.torlavex.cs.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.cs.applet.util.Utilities;
import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.ldap.DirectoryStandInTest;
import com.torlavex.cs.ldap.LdapUserUtilsAjax;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.servlet.ServletRequests;
import com.torlavex.cs.session.SessionJobsTest;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserMigration;
import com.torlavex.cs.util.AdminUtilsAjax;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.LicenseManagerImpl;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.wslet.TemplateParser;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Admin jobs of the process folder, the password change and the user export, for the administrator made active as a login leaves it once the licence check has passed. */
public class AdminJobsTest
{
    /**
     * Static because JUnit runs the BeforeClass method before any test instance exists; it is set
     * there once and read by every test.
     */
    private static SystemData data;
    private static UserInfo admin;

    @BeforeClass
    public static void activeAdmin() throws Exception
    {
        // Started before anything else here and stopped only after all tests, in stop.
        DirectoryStandInTest.startDirectory();
        data = PTUtility.getSystemData();
        SessionJobsTest.startSessionLayer(data);
        ServiceLocator.setLocalAdminService(LocalAdminService.getInstance());
        ServiceLocator.setLicenseManager(new LicenseManagerImpl(PTUtility.getWsconfigDir() + "license_data.txt"));
        ServiceLocator.setCmPrivilegeProvider(new CmPrivilegeProvider());
        ServiceLocator.setDatabaseInfoProvider(new DatabaseInfoProvider());
        ServiceLocator.setGenericThreadPool(Executors.newCachedThreadPool());
        // Runs once here, in place of the periodic refresh at start, so the cache is filled before
        // admin is activated below.
        ServiceLocator.cmPrivilegeProvider().getCmPrivilegeCache().updateAllDatabases(); // as the periodic thread at start
        String db = data.GetDefaultDatabase();
        CcmApi api = new CcmApi();
        admin = api.GetActiveUserInfo(api.activateUserAndUpdate("admin", db, db, "Admin", true));
    }

    @AfterClass
    public static void stop()
    {
        DirectoryStandInTest.stopDirectory();
    }

    @Test
    public void processFileIsMadeFromTheNewProcessAndOnlyOneInsideTheFolderReachesTheDelete() throws Exception
    {
        // The nanoTime suffix keeps each run's file name distinct inside the process folder.
        File made = new File(PTUtility.getCRProcessDir(), "made_" + System.nanoTime() + ".xml");
        try
        {
            // the admin form's CR_PROCESS_DATA writes the new process file from new_cr_process.xml
            Hashtable<Object, Object> global = new Hashtable<Object, Object>();
            PTError error = new PTError();
            global.put("PT_ERROR", error);
            global.put("CR_PROCESS_XML", made.getName());
            // For this text WsletParser creates a PTAdmin instance with a single local parameter,
            // CR_PROCESS_DATA = "1". The target file name and the PT_ERROR collector come from the
            // global table instead.
            String page = new TemplateParser().evaluate(global, "<!-- WSLET CODE=PTAdmin CR_PROCESS_DATA=1 /WSLET -->");
            // The error's own message is used as the failure text, so a fatal error shows what
            // went wrong.
            assertFalse(error.getMessage(), error.isFatalError());
            assertTrue(page, page.contains("CR_PROCESS_DATA.CR_PROCESS[0] = "));
            assertTrue(made.isFile());

            // deleteProcessFile checks the licence itself, after the folder check: a name outside the
            // folder is refused before it, the made file gets past the folder check to the refusal
            assertFalse(AdminUtilsAjax.deleteProcessFile(admin.getToken(), "../system/cr_process.xml"));
            // The refused relative path must leave the system process file untouched.
            assertTrue(new File(PTUtility.getSystemDir(), "cr_process.xml").isFile());
            try
            {
                // The made file is inside the folder, so this call passes the folder check and
                // reaches the licence check, which is expected to throw.
                AdminUtilsAjax.deleteProcessFile(admin.getToken(), made.getName());
                fail("the licence stand-in granted a licence");
            }
            catch (AjaxException e)
            {
                assertEquals(data.getResourceString("licenseNotAvailable"), e.getMessage());
            }
        }
        finally
        {
            // deleteIfExists is used because the file may not exist if the wslet failed before
            // writing it.
            Files.deleteIfExists(made.toPath());
        }
    }

    @Test
    public void mergeIntoAnExistingProcessFileIsRefusedAndTheFileKept() throws Exception
    {
        File kept = new File(PTUtility.getCRProcessDir(), "kept_" + System.nanoTime() + ".xml");
        try
        {
            Files.write(kept.toPath(), "<kept/>".getBytes("UTF-8"));
            // Asks to merge two files into the name of a file that already exists; the page must
            // mention that name and the file must keep its "<kept/>" content.
            String page = ServletRequests.get("PTweb?ACTION_FLAG=buffered_admin_form&TEMPLATE_FLAG=Admin&CR_PROCESS_XML="
                    + kept.getName() + "&CR_MERGE_XML1=new_cr_process.xml&CR_MERGE_XML2=new_cr_process.xml", admin);
            assertTrue(page, page.contains(kept.getName()));
            assertEquals("<kept/>", new String(Files.readAllBytes(kept.toPath()), "UTF-8"));
        }
        finally
        {
            Files.deleteIfExists(kept.toPath());
        }
    }

    @Test
    public void changedPasswordWorksAtTheNextLoginAndTheOldOneIsRefused() throws Exception
    {
        // The passwords are sent encoded, and "loginResult(null);" means no error message, that
        // is, the change was accepted.
        assertEquals("loginResult(null);", LdapUserUtilsAjax.changeUserPassword("carol",
                Utilities.encodePassword("carol123"), Utilities.encodePassword("carol456")));
        assertNotNull(TDSService.authenticateUser("carol", "carol456"));
        try
        {
            // Login with the old password must throw LoginException; reaching the fail call means
            // it was still accepted.
            TDSService.authenticateUser("carol", "carol123");
            fail("the old password was accepted");
        }
        catch (LoginException expected)
        {
        }
    }

    @Test
    public void passwordChangeWithoutUserNameIsNotReportedAsDone() throws Exception
    {
        // With a null user name the result wraps the java0481 resource text as a JavaScript
        // string, rather than the null that means success.
        assertEquals("loginResult(" + StringUtils.valueToJSString(data.getResourceString("java0481")) + ");",
                LdapUserUtilsAjax.changeUserPassword(null, Utilities.encodePassword("carol123"), Utilities.encodePassword("carol789")));
    }

    @Test
    public void exportWritesTheUsersOfTheChosenDatabase() throws Exception
    {
        UserMigration migration = new UserMigration(); // as the export view sets it
        migration.setToken(admin.getToken());
        migration.setUser(admin.getUser());
        migration.setDbList(new String[] { admin.getDatabase() });
        migration.setDefaultPassword("%username123");
        migration.setDefaultEmail("%username@example.com");
        // The expected count comes from the same provider the export uses, so the message compared
        // below is built from the same number.
        int users = ServiceLocator.cmPrivilegeProvider().getUsersFromADatabase(admin.getDatabase()).size();
        assertEquals(data.getResourceString("java0403", users), migration.initiateUserExport(admin));
        // The export is written into the administrator's own wsfiles folder under a fixed file
        // name.
        String file = new String(Files.readAllBytes(new File(PTUtility.getWsfilesDir(admin.getUser()), "tds_synergy_users.xml").toPath()), "UTF-8");
        assertTrue(file, file.contains("<uid>carol</uid>") && file.contains("<mail>carol@example.com</mail>"));
    }
}
