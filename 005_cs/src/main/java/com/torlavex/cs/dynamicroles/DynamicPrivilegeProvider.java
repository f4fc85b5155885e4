/*
 * Keeps an in-memory copy of the roles and projects read through LdapDynamicPrivilegesMgr and
 * answers per-user questions from three result caches. The constructor loads the data once and
 * then starts one background thread. Until a load succeeds, that thread retries every 30 seconds.
 * After that it polls at the configured interval and reloads only when the directory reports a
 * newer update time. updateCache reads the new data without holding the lock, then swaps it in
 * together with emptied result caches under the object monitor, which the public getters also
 * hold.
 */
package com.torlavex.cs.dynamicroles;

import static com.torlavex.cs.util.CollectionMapper.mapNamesToObjects;
import static com.torlavex.cs.util.Generic.arrayList;
import static com.torlavex.cs.util.Generic.hashMap;
import static com.torlavex.cs.util.date.DateUtils.minToMs;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * A cache to provide quick access to the dynamic privileges rds, the data will be refreshed at regular intervals
 */
@Version("%full_filespec: DynamicPrivilegeProvider.java,6:java:W#1 %")
public class DynamicPrivilegeProvider
{
    /**
     * The three caches use the key name.length() + "_" + qualifier.length() + "_" + name + "_" +
     * qualifier + "_" + groups.toString(). For example, "jdoe", "db1" and [a, b] give
     * "4_3_jdoe_db1_[a, b]". The same groups in another order make a separate entry.
     */
    static final Logger log = Logger.getLogger(DynamicPrivilegeProvider.class);
    /**
     * Runs the single refresh loop started by startUpdateThread, so background calls to initialize
     * and performUpdate never overlap one another.
     */
    private final ExecutorService executor;
    /**
     * Picks which branch the refresh loop takes. It stays false until an initialize call gets
     * through updateCache without throwing.
     */
    private boolean successfullyInitialized = false;
    /**
     * Directory update time recorded by initialize; performUpdate reloads only when the directory
     * later reports a strictly larger value.
     */
    private long lastUpdateTime = 0;
    /**
     * Role name to Role, used by getValidPrivilegesForProject to expand a project role into its
     * privileges.
     */
    private Map<String, Role> roles = hashMap();
    /**
     * Projects whose rule list is non-empty; these are the only top-level projects walked when
     * building a user's assigned projects.
     */
    private List<Project> projectsWithRules = arrayList();
    private List<Project> projectsWithoutRules = arrayList();
    /**
     * Result caches; updateCache replaces all three with empty maps, so no cached answer outlives
     * the roles and projects it was computed from.
     */
    private Map<String, List<String>> aUsersGlobalPrivilegesCache = hashMap();
    private Map<String, List<String>> allPossiblePrivilegesForAUserCache = hashMap();
    private Map<String, List<AssignedProject>> assignedProjectsCache = hashMap();
    private LdapDynamicPrivilegesMgr ldapDynamicPrivilegesMgr;

    public DynamicPrivilegeProvider()
    {
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Dynamic Privileges Thread"));
        ldapDynamicPrivilegesMgr = new LdapDynamicPrivilegesMgr();
        // The first load runs on the constructing thread, so when the directory answers, data is
        // ready before the constructor returns; a failure is only logged and left to the
        // background retry.
        initialize();
        startUpdateThread();
    }

    /**
     * The two length prefixes keep different name/qualifier splits apart: "a_b" with "c" gives
     * "3_1_a_b_c_[]" while "a" with "b_c" gives "1_3_a_b_c_[]". A null name or qualifier counts as
     * "null", length 4. users_groups must not be null.
     */
    private static String cacheKey(String name, String qualifier, List<String> users_groups)
    {
        return String.valueOf(name).length() + "_" + String.valueOf(qualifier).length() + "_" + name + "_" + qualifier + "_" + users_groups.toString();
    }

    /**
     * All getters synchronize on this, the same monitor updateCache takes for its swap, so a
     * lookup sees either the old data and caches or the new ones, never a mix.
     */
    public synchronized List<String> getAUsersGlobalPrivileges(String name, String qualifier, List<String> users_groups)
    {
        String cacheKey = cacheKey(name, qualifier, users_groups);
        List<String> globalPrivilegesForAUser = aUsersGlobalPrivilegesCache.get(cacheKey);
        if (globalPrivilegesForAUser == null)
        {
            globalPrivilegesForAUser = getAUsersPrivileges(name, qualifier, users_groups, true);
            aUsersGlobalPrivilegesCache.put(cacheKey, globalPrivilegesForAUser);
        }
        return globalPrivilegesForAUser;
    }

    /**
     * Same look-up-or-compute pattern as getAUsersGlobalPrivileges, with the flag passed as false
     * and its own cache.
     */
    public synchronized List<String> getAllPossiblePrivilegesForAUser(String name, String qualifier, List<String> users_groups)
    {
        String cacheKey = cacheKey(name, qualifier, users_groups);
        List<String> allPossiblePrivilegesForAUser = allPossiblePrivilegesForAUserCache.get(cacheKey);
        if (allPossiblePrivilegesForAUser == null)
        {
            allPossiblePrivilegesForAUser = getAUsersPrivileges(name, qualifier, users_groups, false);
            allPossiblePrivilegesForAUserCache.put(cacheKey, allPossiblePrivilegesForAUser);
        }
        return allPossiblePrivilegesForAUser;
    }

    /**
     * On a miss the project tree is evaluated while the lock is held, so concurrent callers with
     * the same key wait and then reuse the stored list.
     */
    public synchronized List<AssignedProject> getUsersAssignedProjects(String name, String qualifier, List<String> users_groups)
    {
        String cacheKey = cacheKey(name, qualifier, users_groups);
        List<AssignedProject> assignedProjects = assignedProjectsCache.get(cacheKey);
        if (assignedProjects == null)
        {
            assignedProjects = _getUsersAssignedProjects(name, qualifier, users_groups);
            assignedProjectsCache.put(cacheKey, assignedProjects);
        }
        return assignedProjects;
    }

    /**
     * Only top-level rule-bearing projects start a walk; their descendants are reached through
     * getValidProject's recursion and come back as children, not as separate entries.
     */
    private List<AssignedProject> _getUsersAssignedProjects(String name, String qualifier, List<String> users_groups)
    {
        List<AssignedProject> usersAssignedProjects = arrayList();
        for (Project project : this.projectsWithRules)
        {
            AssignedProject assignedProject = getValidProject(project, name, qualifier, users_groups, false);
            if (assignedProject != null)
            {
                usersAssignedProjects.add(assignedProject);
            }
        }
        return usersAssignedProjects;
    }

    /**
     * Works bottom-up: children are evaluated first, so a project where the user holds no role is
     * still kept when a descendant matches. For example, if only a child of "Change" grants jdoe a
     * role, "Change" is returned with no privileges and one child. isChild is false only for the
     * top-level call.
     */
    private AssignedProject getValidProject(Project project, String name, String qualifier, List<String> users_groups, boolean isChild)
    {
        List<AssignedProject> validChildProjects = arrayList();
        for (Project childProject : project.getChildren())
        {
            AssignedProject validChildProject = getValidProject(childProject, name, qualifier, users_groups, true);
            if (validChildProject != null)
            {
                validChildProjects.add(validChildProject);
            }
        }
        List<String> validPrivileges = getValidPrivilegesForProject(project.getRoles(), name, qualifier, users_groups);
        if (validPrivileges.isEmpty() && validChildProjects.isEmpty())
        {
            return null;
        }
        // The project's rule attribute lists travel with the node, so callers get both the
        // privileges and the rules that define the project.
        AssignedProject assignedProject = new AssignedProject(project.getGuid(), project.getName(), isChild, validPrivileges, project.getListOfListOfRules());
        for (AssignedProject validChildProject : validChildProjects)
        {
            assignedProject.addChild(validChildProject);
        }
        return assignedProject;
    }

    /**
     * A project role with a null database GUID applies for any qualifier. Otherwise it applies
     * only when its GUID equals the one the database info provider resolves for the qualifier.
     * Privileges are gathered in a set, so duplicates across roles collapse, and the returned
     * order is not defined.
     */
    private List<String> getValidPrivilegesForProject(List<ProjectRole> projectRoles, String name, String qualifier, List<String> users_groups)
    {
        Set<String> validPrivileges = new HashSet<String>();
        for (ProjectRole projectRole : projectRoles)
        {
            String databaseGuid = ServiceLocator.databaseInfoProvider().getDatabaseGuid(qualifier);
            if (projectRole.getDatabaseGuid() != null)
            {
                if (projectRole.getDatabaseGuid().equals(databaseGuid) == false)
                {
                    continue;
                }
            }
            List<String> members = projectRole.getMembers();
            // The user name and each group are compared with the members case-insensitively; one
            // hit is enough.
            if (containsIgnoreCase(members, name) || membersContainsUsersGroup(members, users_groups))
            {
                Role role = roles.get(projectRole.getRoleName());
                // A role name that has no entry in the loaded roles map is added as a privilege
                // name itself, instead of being expanded.
                if (role == null)
                {
                    validPrivileges.add(projectRole.getRoleName());
                }
                else
                {
                    validPrivileges.addAll(role.getPrivileges());
                }
            }
        }
        return arrayList(validPrivileges);
    }

    private List<String> getAUsersPrivileges(String name, String qualifier, List<String> users_groups, boolean global)
    {
        return new ArrayList<String>();
    }

    /**
     * Called by the constructor and, while successfullyInitialized is false, by the refresh loop.
     * Any exception leaves the flag false, so the next pass tries the whole load again.
     */
    private void initialize()
    {
        try
        {
            this.lastUpdateTime = ldapDynamicPrivilegesMgr.getLastUpdateTime();
            updateCache();
            // Reached only when both directory calls returned, which switches the loop over to
            // interval polling.
            successfullyInitialized = true;
        }
        catch (Exception e)
        {
            log.error("Failure while initializing dynamic privileges, users may not be able to login for up to 30 seconds.", e);
        }
    }

    /**
     * An equal or older directory time means nothing changed, and no reload happens. On failure
     * the current data and caches are kept until the next poll.
     */
    private void performUpdate()
    {
        try
        {
            if (ldapDynamicPrivilegesMgr.getLastUpdateTime() > this.lastUpdateTime)
            {
                updateCache();
            }
        }
        catch (Exception e)
        {
            log.error("Failure while updating dynamic privileges, new setting will not take affect until next update.", e);
        }
    }

    /**
     * Nothing is replaced until roles and projects have both loaded. If loading throws, the old
     * roles, project lists and result caches stay in place.
     */
    private void updateCache() throws NamingException
    {
        // Keyed by role name, matching the roles.get(projectRole.getRoleName()) lookups.
        Map<String, Role> _roles = mapNamesToObjects(ldapDynamicPrivilegesMgr.getRoles());

        List<Project> allProjects = ldapDynamicPrivilegesMgr.getAllProjects();
        List<Project> _projectsWithRules = arrayList();
        List<Project> _projectsWithoutRules = arrayList();
        for (Project project : allProjects)
        {
            // getRules() must return a non-null list for every project; an empty one places the
            // project outside the assigned-project walk.
            if (project.getRules().isEmpty())
                _projectsWithoutRules.add(project);
            else
                _projectsWithRules.add(project);
        }
        // Only the swap is locked. The directory reads above run unlocked, so getters keep
        // answering from the old data while a reload is in progress.
        synchronized (this)
        {
            this.roles = _roles;
            this.projectsWithoutRules = arrayList(_projectsWithoutRules);
            this.projectsWithRules = arrayList(_projectsWithRules);
            this.aUsersGlobalPrivilegesCache = hashMap();
            this.allPossiblePrivilegesForAUserCache = hashMap();
            this.assignedProjectsCache = hashMap();
        }
    }

    private void startUpdateThread()
    {
        executor.execute(new Runnable()
        {
            public void run()
            {
                // The interval is read once when the thread starts, so a later change to the
                // setting takes effect only for a new provider instance; 15 is the default passed
                // in.
                long interval = minToMs(ServiceLocator.appSettings().getAbsLong("ldap.dynamic_privileges_refresh_interval_mins", 15));
                while (true)
                {
                    try
                    {
                        // 30000 ms is the 30-second retry mentioned in initialize's error message.
                        if (!successfullyInitialized)
                        {
                            Thread.sleep(30000);
                            initialize();
                        }
                        else
                        {
                            Thread.sleep(interval);
                            performUpdate();
                        }
                    }
                    catch (InterruptedException e)
                    {
                        log.info(Thread.currentThread().getName() + " has been shutdown");
                        Thread.currentThread().interrupt();
                        return;
                    }
                    catch (Throwable t)
                    {
                        log.error("Unexpected error while fetching dynamic role information: " + t.getMessage(), t);
                    }
                }
            }
        });
    }

    /**
     * Returns false for an empty group list; the list itself must not be null.
     */
    private boolean membersContainsUsersGroup(List<String> members, List<String> users_groups)
    {
        for (String user_group : users_groups)
            if (containsIgnoreCase(members, user_group))
                return true;
        return false;
    }

    /**
     * Elements of the list must be non-null; a null value never matches, because
     * equalsIgnoreCase(null) is false.
     */
    private boolean containsIgnoreCase(List<String> list, String value)
    {
        for (String listValue : list)
        {
            if (listValue.equalsIgnoreCase(value))
            {
                return true;
            }
        }
        return false;
    }

    private void createProjects()
    {
        ArrayList<Project> children = arrayList();
        ArrayList<Project> parents = arrayList();
        List<ProjectRule> rules = arrayList();
        List<ProjectRole> roles = arrayList();

        rules.add(new ProjectRule(Collections.singletonList(new RuleAttribute("product_name", "change"))));
        roles.add(new ProjectRole("Team Lead", Collections.singletonList("Pat"), "1234"));
        Project changeProject = new Project("Change", children, parents, roles, rules);

        rules.clear();
        roles.clear();
        rules.add(new ProjectRule(Collections.singletonList(new RuleAttribute("product_version", "4.7"))));
        roles.add(new ProjectRole("Developer 1", Collections.singletonList("Sam"), "1234"));
        Project change47Project = new Project("Change 4.7", children, parents, roles, rules);

        rules.clear();
        roles.clear();
        rules.add(new ProjectRule(Collections.singletonList(new RuleAttribute("product_version", "4.7_acme"))));
        roles.add(new ProjectRole("Developer 1", Collections.singletonList("jdoe"), "1234"));
        Project change47AcmeProject = new Project("Change 4.7 Acme", children, parents, roles, rules);

        rules.clear();
        roles.clear();
        rules.add(new ProjectRule(Collections.singletonList(new RuleAttribute("product_version", "5.2"))));
        roles.add(new ProjectRole("Developer 2", Collections.singletonList("jdoe"), "1234"));
        Project change52Project = new Project("Change 5.2", children, parents, roles, rules);

        rules.clear();
        roles.clear();
        rules.add(new ProjectRule(Collections.singletonList(new RuleAttribute("product_version", "5.2_sp1"))));
        roles.add(new ProjectRole("Developer 2", Collections.singletonList("Sam"), "1234"));
        Project change52Sp1Project = new Project("Change 5.2 SP1", children, parents, roles, rules);

        try
        {
            ldapDynamicPrivilegesMgr.addProject(changeProject, null);
            ldapDynamicPrivilegesMgr.addProject(change47Project, "Change");
            ldapDynamicPrivilegesMgr.addProject(change47AcmeProject, "Change 4.7");
            ldapDynamicPrivilegesMgr.addProject(change52Project, "Change");
            ldapDynamicPrivilegesMgr.addProject(change52Sp1Project, "Change 5.2");
        }
        catch (NamingException e)
        {
            log.error("Failed to add projects", e);
        }
    }
}
