package com.torlavex.cs.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.ldap.DirectoryStandInTest;
import com.torlavex.cs.ldap.ProfileBean;
import com.torlavex.cs.process.CrProcessJobsTest;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.report.ReportJobsTest;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserQueryService;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped list boxes and lists through CsAPI, the users holding a CM role, and CsAPI's
 * package install and uninstall answers; CsAPI checks the licence itself, so its operations start
 * just behind.
 */
public class ListsAndPackagesJobTest
{
    private static UserInfo user;

    @BeforeClass
    public static void activeUser() throws Exception
    {
        DirectoryStandInTest.startDirectory();
        // The user returned here supplies the token and database for every call below.
        user = ReportJobsTest.startSessions();
    }

    @AfterClass
    public static void stop()
    {
        DirectoryStandInTest.stopDirectory();
    }

    @Test
    public void csApiAnswersTheEntriesOfTheShippedListboxesAndLists() throws Exception
    {
        CsAPI api = new CsAPI();
        // The severity list box answers each entry as a value element followed by a label element,
        // in the order low, medium, high.
        assertEquals("<csapi_listbox_value>low</csapi_listbox_value><csapi_listbox_label>low</csapi_listbox_label>"
                + "<csapi_listbox_value>medium</csapi_listbox_value><csapi_listbox_label>medium</csapi_listbox_label>"
                + "<csapi_listbox_value>high</csapi_listbox_value><csapi_listbox_label>high</csapi_listbox_label>",
                api.getListbox(user.getDatabase(), "severity", user.getToken(), 3));
        // The predefined CR query list answers value elements only, with no labels.
        assertEquals("<csapi_list_value>All CRs</csapi_list_value><csapi_list_value>Assigned to me</csapi_list_value>",
                api.getList("CRQUERYPREDEFINED", user.getToken(), 3));
    }

    @Test
    public void usersWithACmRoleAreTheEngineUsersHoldingOne() throws Exception
    {
        FormData users = new FormData();
        // raw_users holds one line per user: the name, then its roles separated by spaces. Here
        // only alice and bob are listed, and only bob has ccm_admin.
        users.addAttribute(new FormAttribute("raw_users", "alice developer\nbob developer ccm_admin", false));
        new ChangeApi(new PTError()).ccmSetSystemInfo(user.getToken(), users);
        // The privilege cache is refreshed for all databases, so the query below reads the roles
        // just written.
        ServiceLocator.cmPrivilegeProvider().getCmPrivilegeCache().updateAllDatabases();
        List<String> databases = Collections.singletonList(user.getDatabase());
        TreeSet<String> found = new TreeSet<String>();
        // The uids are collected in a TreeSet so the check does not depend on the query's order:
        // hits of bob then alice still print as [alice, bob].
        for (ProfileBean bean : new UserQueryService().getUsersWithCmRole("*", databases))
            found.add(bean.getUid());
        assertEquals("[alice, bob]", found.toString()); // carol and admin hold none
        // With the role pattern ccm*, the first hit must be bob, the only user given ccm_admin
        // above.
        assertEquals("bob", new UserQueryService().getUsersWithCmRole("ccm*", databases).get(0).getUid());
        users.getAttribute("raw_users").setValue("alice developer\nbob developer\ncarol developer\nadmin developer ccm_admin"); // back as the database started
        new ChangeApi(new PTError()).ccmSetSystemInfo(user.getToken(), users);
    }

    @Test
    public void installAndUninstallPackageAnswerSuccessOnlyForAKnownPackage() throws Exception
    {
        // CrProcessJobsTest.demoPackage is run before any install of demo is attempted.
        CrProcessJobsTest.demoPackage();
        PackageInstaller.ReadFile(PTUtility.getSystemDir() + "buildnum", false); // as Bootstrap reads it
        CsAPI api = new CsAPI();
        // An unknown package name must make install report failure. Only the start of each answer
        // is compared, so the rest of the text may vary.
        String missing = api.PackageInstallUninstall("missing", "", "install_package", "", user.getToken());
        assertTrue(missing, missing.startsWith("Package install_package failed"));
        String demo = api.PackageInstallUninstall("demo", "", "install_package", "", user.getToken());
        assertTrue(demo, demo.startsWith("Package install_package succeeded"));
        // CsAPI uninstall_package names the package only
        String gone = api.PackageInstallUninstall("demo", "", "uninstall_package", "", user.getToken());
        assertTrue(gone, gone.startsWith("Package uninstall_package succeeded"));
        // Uninstalling a name that was never installed also reports failure.
        String unknown = api.PackageInstallUninstall("missing", "", "uninstall_package", "", user.getToken());
        assertTrue(unknown, unknown.startsWith("Package uninstall_package failed"));
    }
}
