/*
 * Runs against the directory started once for the class, so all tests share its entries. The first
 * test starts the session layer, activates "alice" with role "User", and checks that
 * ManageProjectsAction forwards to blockMessage without setting attributeMap. The others use
 * LdapDynamicPrivilegesMgr directly. They save a project with a role and an OR rule and read it
 * back by guid, delete a parent project alone and still find its child among the listed projects,
 * and make a role update throw partway while still raising the last update time.
 */
package com.torlavex.cs.dynamicroles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.config.SystemDataTest;
import com.torlavex.cs.ldap.DirectoryStandInTest;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.servlet.ServletRequests;
import com.torlavex.cs.session.SessionJobsTest;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Projects of project security stored in the in-memory directory stand-in. */
public class ProjectDirectoryTest
{
    @BeforeClass
    public static void startDirectory() throws Exception
    {
        DirectoryStandInTest.startDirectory();
    }

    @AfterClass
    public static void stopDirectory()
    {
        DirectoryStandInTest.stopDirectory();
    }

    @Test
    public void projectsPageIsRefusedToAUserWhoIsNoProcessAdmin() throws Exception
    {
        SystemData data = SystemDataTest.loadShippedConfiguration();
        SessionJobsTest.startSessionLayer(data);
        ServiceLocator.setLocalAdminService(LocalAdminService.getInstance());
        ServiceLocator.setCmPrivilegeProvider(new CmPrivilegeProvider());
        PTUtility.setCRProcessSecurity(new CrProcessSecurity());
        CcmApi api = new CcmApi();
        // The token from activateUser is what the action receives as the "token" request
        // parameter.
        String token = api.activateUser("alice", data.GetDefaultDatabase(), null, "User");
        HttpServletRequest request = ServletRequests.request(Collections.singletonMap("token", token), new byte[0]);
        ActionMapping mapping = new ActionMapping();
        // Only blockMessage is mapped, so a forward by any other name would be null and fail at
        // getName.
        mapping.addForwardConfig(new ActionForward("blockMessage", "/block.jsp", false));
        ActionForward forward = new ManageProjectsAction().execute(mapping, null, request, null);
        assertEquals("blockMessage", forward.getName());
        // The refused path must not have filled the request with the project attribute map.
        assertNull(request.getAttribute("attributeMap"));
    }

    @Test
    public void projectWithRoleAndRuleIsSavedAndLoaded() throws Exception
    {
        LdapDynamicPrivilegesMgr mgr = new LdapDynamicPrivilegesMgr();
        ProjectRole role = new ProjectRole("Developer", Arrays.asList("alice", "bob"), null);
        ProjectOrRule rule = new ProjectOrRule(Arrays.asList(new RuleAttribute("product_name", "Billing")), null);
        Project project = new Project("Billing", Arrays.asList("admin"), Collections.<String>emptyList(),
                Arrays.asList(role), Arrays.asList(rule));
        // The second argument is the parent's guid, as for the child in the next test; here it is
        // null.
        mgr.addProject(project, null);

        // Read back through the guid the project carried when it was saved.
        Project loaded = mgr.getProject(project.getGuid());
        assertEquals("Billing", loaded.getName());
        assertEquals(Arrays.asList("admin"), loaded.getAdmins());
        assertEquals("Developer", loaded.getRoles().get(0).getRoleName());
        assertEquals(Arrays.asList("alice", "bob"), loaded.getRoles().get(0).getMembers());
        // Rules are held as a list of lists: first OR rule, then its first attribute.
        RuleAttribute attribute = loaded.getListOfListOfRules().get(0).get(0);
        assertEquals("product_name=Billing", attribute.getName() + "=" + attribute.getValue());
    }

    @Test
    public void subprojectStaysListedWhenItsParentIsDeletedAlone() throws Exception
    {
        LdapDynamicPrivilegesMgr mgr = new LdapDynamicPrivilegesMgr();
        List<String> none = Collections.<String>emptyList();
        Project parent = new Project("Payments", Arrays.asList("admin"), none,
                Collections.<ProjectRole>emptyList(), Collections.<ProjectOrRule>emptyList());
        Project child = new Project("Refunds", Arrays.asList("admin"), none,
                Collections.<ProjectRole>emptyList(), Collections.<ProjectOrRule>emptyList());
        mgr.addProject(parent, null);
        mgr.addProject(child, parent.getGuid());
        // Deletes only the parent, with false; afterwards Refunds must still be among the names
        // getAllProjects(true) returns.
        new LdapProjectService().deleteProject(parent.getGuid(), false);

        List<String> topLevel = new ArrayList<String>();
        // Names are collected so the failure message lists what was returned.
        for (Project project : mgr.getAllProjects(true))
        {
            topLevel.add(project.getName());
        }
        assertTrue(topLevel.toString(), topLevel.contains("Refunds"));
    }

    @Test
    public void rolesSavedBeforeAFailedSaveStillCountAsAChange() throws Exception
    {
        LdapDynamicPrivilegesMgr mgr = new LdapDynamicPrivilegesMgr();
        mgr.getLastUpdateTime(); // the first read makes the entry that holds the time
        // Taken after the first read, so the entry holding the time exists.
        long before = mgr.getLastUpdateTime();
        List<Role> roles = new ArrayList<Role>(mgr.getRoles());
        // Two roles named Reviewer: the first can be saved before the second makes updateRoles
        // throw.
        roles.add(new Role("Reviewer", Arrays.asList("review")));
        roles.add(new Role("Reviewer", Arrays.asList("approve")));
        try
        {
            new ManageRolesHelper().updateRoles(null, roles);
            fail("second role of the same name saved");
        }
        catch (Exception partlySaved)
        {
        }
        // The time must strictly increase even though updateRoles threw, since the first Reviewer
        // was already saved.
        assertTrue(mgr.getLastUpdateTime() > before);
    }
}
