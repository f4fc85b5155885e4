package com.torlavex.cs.dynamicroles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.cs.ldap.DirectoryStandInTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
    public void projectWithRoleAndRuleIsSavedAndLoaded() throws Exception
    {
        LdapDynamicPrivilegesMgr mgr = new LdapDynamicPrivilegesMgr();
        ProjectRole role = new ProjectRole("Developer", Arrays.asList("alice", "bob"), null);
        ProjectOrRule rule = new ProjectOrRule(Arrays.asList(new RuleAttribute("product_name", "Billing")), null);
        Project project = new Project("Billing", Arrays.asList("admin"), Collections.<String>emptyList(),
                Arrays.asList(role), Arrays.asList(rule));
        mgr.addProject(project, null);

        Project loaded = mgr.getProject(project.getGuid());
        assertEquals("Billing", loaded.getName());
        assertEquals(Arrays.asList("admin"), loaded.getAdmins());
        assertEquals("Developer", loaded.getRoles().get(0).getRoleName());
        assertEquals(Arrays.asList("alice", "bob"), loaded.getRoles().get(0).getMembers());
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
        new LdapProjectService().deleteProject(parent.getGuid(), false);

        List<String> topLevel = new ArrayList<String>();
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
        long before = mgr.getLastUpdateTime();
        List<Role> roles = new ArrayList<Role>(mgr.getRoles());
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
        assertTrue(mgr.getLastUpdateTime() > before);
    }
}
