package com.torlavex.cs.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.TransitionServiceImpl;
import com.torlavex.cs.acl.CrAclParser;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.ldap.DirectoryStandInTest;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessServiceImpl;
import com.torlavex.cs.lifecycle.XmlProcessLoader;
import com.torlavex.cs.process.trigger.GeneralTriggerService;
import com.torlavex.cs.process.trigger.TriggerService;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ScriptingObject;
import com.torlavex.cs.servlet.CsAPI;
import com.torlavex.cs.session.SessionJobsTest;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.SharedPreferencesOutsourcer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import net.sf.ehcache.CacheManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CR process jobs on the shipped process and the engine stand-in, for a user made active as a
 * login leaves it once the licence check has passed.
 */
public class CrProcessJobsTest
{
    /**
     * Filled once by activeUser and shared by every test; each test submits its own CRs, so
     * results do not carry over between tests.
     */
    private static SystemData data;
    private static CrProcess process;
    private static TransitionServiceImpl transitions;
    private static UserInfo user;

    @BeforeClass
    public static void activeUser() throws Exception
    {
        DirectoryStandInTest.startDirectory(); // the system folders a package uninstall cleans live in the directory
        data = PTUtility.getSystemData();
        SessionJobsTest.startSessionLayer(data);
        ServiceLocator.setCacheManager(CacheManager.create());
        ServiceLocator.setSharedPreferencesOutsourcer(new SharedPreferencesOutsourcer(false)); // as Bootstrap, standalone
        ServiceLocator.setLocalAdminService(LocalAdminService.getInstance());
        if (ServiceLocator.cmPrivilegeProvider() == null) // one privilege cache per JVM
            ServiceLocator.setCmPrivilegeProvider(new CmPrivilegeProvider());
        PTUtility.setCRProcessSecurity(new CrProcessSecurity());
        // as Bootstrap: the process installed in the system folder
        ProcessServiceImpl processService = new ProcessServiceImpl(new File(PTUtility.getSystemDir()), new XmlProcessLoader());
        // Setup fails here if no process is installed in the system folder, since every test needs
        // one.
        assertTrue(processService.loadProcess());
        ServiceLocator.setProcessService(processService);
        ServiceLocator.setCommonApi(new CommonApi(data));
        ServiceLocator.setDatabaseInfoProvider(new DatabaseInfoProvider());
        process = processService.getProcess();
        transitions = new TransitionServiceImpl(new TriggerService(), processService, new GeneralTriggerService(), data);
        String db = data.GetDefaultDatabase();
        CcmApi api = new CcmApi();
        // The default database is passed for both database arguments, and the returned token is
        // turned into the UserInfo the tests act as.
        user = api.GetActiveUserInfo(api.activateUserAndUpdate("alice", db, db, "User", true));
    }

    @AfterClass
    public static void stop()
    {
        DirectoryStandInTest.stopDirectory();
    }

    /**
     * Takes arguments in name, value pairs: form("resolver", "bob") gives one attribute
     * resolver=bob. An odd count throws ArrayIndexOutOfBoundsException on the last name.
     */
    private static FormData form(String... nameValues)
    {
        FormData fd = new FormData();
        for (int i = 0; i < nameValues.length; i += 2)
            fd.addAttribute(new FormAttribute(nameValues[i], nameValues[i + 1], true));
        return fd;
    }

    private static String submit() throws Exception
    {
        // Submits into the process's first submit state with only a synopsis and returns the new
        // CR's number.
        return ServiceLocator.commonApi().submit(user, process.getAllSubmitStates().get(0), form("problem_synopsis", "disk full"));
    }

    private static String state(String cr)
    {
        // Reads crstatus as alice, through the same token every test uses.
        return new ChangeApi(new PTError()).ccmGetCRAttributeValue(user.getToken(), cr, "crstatus");
    }

    @Test
    public void crIsSubmittedInItsSubmitState() throws Exception
    {
        assertEquals("entered", state(submit()));
    }

    @Test
    public void validTransitionChangesTheState() throws Exception
    {
        String cr = submit();
        // resolver is what the assigned transition needs; the empty-resolver test below shows it
        // is required.
        transitions.transition(user, cr, "assigned", form("resolver", "bob"), process);
        assertEquals("assigned", state(cr));
    }

    /** As a bulk transition form names its CRs: cvids in COMPVER_ARR. */
    @Test
    public void bulkTransitionMovesEveryCr() throws Exception
    {
        String first = submit(), second = submit();
        ChangeApi api = new ChangeApi(new PTError());
        // Joins the cvids with "|", for example "12|13"; the same string is the CR list and the
        // form's COMPVER_ARR.
        String cvids = api.ccmGetCRAttributeValue(user.getToken(), first, "cvid") + "|"
            + api.ccmGetCRAttributeValue(user.getToken(), second, "cvid");
        transitions.bulkTransition(user, cvids, "assigned", form("resolver", "bob", "COMPVER_ARR", cvids), process);
        assertEquals("assigned", state(first));
        assertEquals("assigned", state(second));
    }

    /** A CR ACL whose default rule denies, checked on one shown CR (as AttachmentService) and in bulk (as CsAPI). */
    @Test
    public void crAclDenyingAllRefusesTheShownCr() throws Exception
    {
        String cr = submit();
        Files.createDirectories(Paths.get(PTUtility.getAclDir()));
        // A minimal ACL whose default rule denies. reInitialize makes the parser read it, and the
        // setting is on only inside the try.
        Files.write(Paths.get(PTUtility.getAclDir(), "cr_acl.xml"), "<acl><defaultRule>deny</defaultRule></acl>".getBytes("UTF-8"));
        CrAclParser.getInstance().reInitialize();
        data.setCrAclSecuritySetting(true);
        try
        {
            GroupSecurity security = new GroupSecurity(user, 0);
            ChangeApi api = new ChangeApi(new PTError());
            FormData one = form("problem_number", cr, "cvid", "");
            // The show fills the empty cvid attribute, and the bulk form below reuses that value.
            assertTrue(api.ccmProblemShow(user.getToken(), one, false));
            assertFalse(security.isObjectReadable(one));
            FormData bulk = form("COMPVER_ARR", one.getAttribute("cvid").getValue(), "cvid", "");
            assertTrue(api.ccmObjectShowBulk(user.getToken(), bulk));
            List<ScriptingObject> objects = security.convertFormDataToScriptingObjects(bulk);
            // The bulk objects must be refused too, and the conversion must keep the same cvid.
            assertFalse(security.areObjectsWritable(objects));
            assertEquals(one.getAttribute("cvid").getValue(), objects.get(0).getAttribute("cvid").getValue());
        }
        finally
        {
            // Switched off in finally so later tests run without the ACL; the cr_acl.xml file
            // itself is left in place.
            data.setCrAclSecuritySetting(false);
        }
    }

    /** As group security shows CRs: by problem_number, without asking for the cvid. */
    @Test
    public void bulkShowByProblemNumberKeepsEveryCr() throws Exception
    {
        String first = submit(), second = submit();
        // Both numbers are joined with "|" and crstatus is left empty to be filled; after the show
        // the form must hold two entries.
        FormData crs = form("problem_number", first + "|" + second, "crstatus", "");
        assertTrue(new ChangeApi(new PTError()).ccmObjectShowBulk(user.getToken(), crs));
        assertEquals(2, crs.size());
    }

    /** The same denying ACL, its root element preceded by a comment. */
    @Test
    public void crAclAfterACommentStillRefusesTheCr() throws Exception
    {
        String cr = submit();
        Files.createDirectories(Paths.get(PTUtility.getAclDir()));
        // The same denying rule, with an XML comment before the root element that the parser must
        // get past.
        Files.write(Paths.get(PTUtility.getAclDir(), "cr_acl.xml"), "<!-- CR access --><acl><defaultRule>deny</defaultRule></acl>".getBytes("UTF-8"));
        CrAclParser.getInstance().reInitialize();
        data.setCrAclSecuritySetting(true);
        try
        {
            FormData one = form("problem_number", cr, "cvid", "");
            assertTrue(new ChangeApi(new PTError()).ccmProblemShow(user.getToken(), one, false));
            assertFalse(new GroupSecurity(user, 0).isObjectReadable(one));
        }
        finally
        {
            data.setCrAclSecuritySetting(false);
        }
    }

    @Test
    public void transitionOutsideTheProcessIsRefusedWithItsMessage() throws Exception
    {
        String cr = submit();
        try
        {
            // The shipped process has no entered-to-resolved transition, so this throws
            // ChangeRuntimeException with the localized unknownTransitionFromXToY text, and the CR
            // must stay in entered.
            transitions.transition(user, cr, "resolved", form("resolution", "done"), process);
            fail("entered -> resolved was allowed");
        }
        catch (ChangeRuntimeException e)
        {
            assertEquals(data.getResourceString("unknownTransitionFromXToY", "entered", "resolved"), e.getMessage());
        }
        assertEquals("entered", state(cr));
    }

    @Test
    public void requiredAttributeLeftEmptyIsRefused() throws Exception
    {
        String cr = submit();
        try
        {
            // An empty resolver counts as missing: the ModifyException message must contain
            // missingRequiredParamX for resolver, and the state must not change.
            transitions.transition(user, cr, "assigned", form("resolver", ""), process);
            fail("assigned without a resolver");
        }
        catch (ModifyException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(data.getResourceString("missingRequiredParamX", "resolver")));
        }
        assertEquals("entered", state(cr));
    }

    /** The package "demo", holding the form user_framework/demo.html, with no package installed yet. */
    public static void demoPackage() throws Exception
    {
        // The form sits under the package's own wsconfig tree, mirroring the forms folder it is
        // expected to appear in after install.
        Path form = Paths.get(PTUtility.getPackagesDir(), "demo", "wsconfig", "templates", "pt", "forms", "user_framework", "demo.html");
        Files.createDirectories(form.getParent());
        Files.write(form, "<HTML>demo</HTML>".getBytes("UTF-8"));
        Files.write(Paths.get(PTUtility.getPackagesDir(), "demo", PackageInstaller.Version), "CUSTOMIZATION".getBytes("UTF-8"));
        Files.write(Paths.get(PTUtility.getPackagesDir(), PackageInstaller.PackageFile), new byte[0]); // no package installed yet
    }

    @Test
    public void packageInstallsAndUninstalls() throws Exception
    {
        demoPackage();
        File installed = new File(PTUtility.getFormsDir(), "user_framework/demo.html");

        // An empty string from InstallPackage means success, as does an empty error log after the
        // uninstall.
        assertEquals("", PackageInstaller.InstallPackage("demo", user, false));
        assertTrue(installed.isFile());

        PackageInstaller.UninstallPackage("demo", PackageInstaller.getBackupName(), PackageInstaller.rolestoString(), user, false);
        assertFalse(installed.exists());
        assertEquals("", PackageInstaller.getErrorLog());
    }

    /** A report package uninstall clears the run area from the package's uninstall folder and keeps the package itself. */
    @Test
    public void reportPackageUninstallKeepsThePackageFiles() throws Exception
    {
        demoPackage();
        File installed = new File(PTUtility.getFormsDir(), "user_framework/demo.html");
        File packaged = Paths.get(PTUtility.getPackagesDir(), "demo", "wsconfig", "templates", "pt", "forms", "user_framework", "demo.html").toFile();

        assertEquals("", PackageInstaller.InstallPackage("demo", user, false));
        // A report uninstall must remove the installed form and must leave the copy under the
        // package folder.
        assertEquals("", PackageInstaller.UninstallReportPackage("demo", PackageInstaller.getBackupName(), PackageInstaller.rolestoString(), user));
        assertFalse(installed.exists());
        assertTrue(packaged.isFile());
    }

    @Test
    public void callScriptReturnsWhatTheScriptWrote() throws Exception
    {
        // createDirectories does nothing when the scripts folder already exists.
        Path script = Paths.get(PTUtility.getScriptsDir(), "echo.py");
        Files.createDirectories(script.getParent());
        // The script appends "got " and the data bean to the output bean, and callBsfScript
        // returns that output, so passing "42" gives "got 42".
        Files.write(script, "bsf.lookupBean('output').append('got ' + bsf.lookupBean('data'))\n".getBytes("UTF-8"));
        assertEquals("got 42", new CsAPI().callBsfScript(user, "echo.py", "42"));
    }
}
