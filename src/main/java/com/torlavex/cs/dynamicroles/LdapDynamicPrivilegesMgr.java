/*
 * Manages dynamic roles and privileges. Calls for global privilege assignments, roles and projects
 * go to a new LdapGlobalPrivilegeService, LdapRolesService or LdapProjectService. The class itself
 * keeps two directory entries: a Config entry holding the last-update timestamp, and a
 * Config.Databases entry holding a database string. When PTUtility reports LDAP enabled, the
 * timestamp and database calls go to LdapDataService instead. Otherwise each entry point borrows a
 * derived LdapContext from TDSClient and runs a private helper. On CommunicationException it
 * releases that context, calls TDSService.reconnect, and retries once on a fresh context if
 * TDSClient then has one. The finally block always releases whatever context is still held.
 */
package com.torlavex.cs.dynamicroles;

import com.hcl.ds.data.LdapDataService;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.ldap.DuplicateUserException;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

/**
 * Holds no per-instance state; the only field is the static logger, so every call works only
 * through the objects it creates or looks up.
 */
@Version("%full_filespec: LdapDynamicPrivilegesMgr.java,23:java:W#1 %")
public class LdapDynamicPrivilegesMgr
{
    private static final Logger log = Logger.getLogger(LdapDynamicPrivilegesMgr.class);

    /**
     * Each delegating method here builds a new service object per call, so nothing from one call,
     * such as a context or a result, is kept on this class for the next.
     */
    void addUserGlobalPrivileges(GlobalRolesAndPrivilegesAssignment assignment) throws NamingException {
        new LdapGlobalPrivilegeService().addUserGlobalPrivileges(assignment);
    }

    void deleteUserGlobalPrivileges(String assignmentName) throws NamingException {
        new LdapGlobalPrivilegeService().deleteUserGlobalPrivileges(assignmentName);
    }

    void modifyUserGlobalPrivileges(GlobalRolesAndPrivilegesAssignment assignment) throws NamingException {
        new LdapGlobalPrivilegeService().modifyUserGlobalPrivileges(assignment);
    }

    List<GlobalRolesAndPrivilegesAssignment> getAllUserGlobalPrivileges() throws NamingException {
        return new LdapGlobalPrivilegeService().getAllUserGlobalPrivileges();
    }

    void addRole(Role role) throws NamingException {
        new LdapRolesService().addRole(role);
    }
    
    void deleteRole(Role role) throws NamingException {
        new LdapRolesService().deleteRole(role);
    }

    void modifyRole(Role role) throws NamingException {
        new LdapRolesService().modifyRole(role);
    }

    List<Role> getRoles() throws NamingException {
        return new LdapRolesService().getRoles();
    }

    List<Project> getProjectsWithRules() throws NamingException {
        return new LdapProjectService().getProjectsWithRules();
    }

    Project getProject(String projectGuid) throws NamingException {
        return new LdapProjectService().getProjectByGuid(projectGuid);
    }

    /**
     * Returns null unchanged when no project has that name. Otherwise it loads the project's
     * ancestor chain by GUID and attaches the editors and admins inherited from those ancestors
     * before returning.
     */
    Project getProjectByName(String projectName) throws NamingException {
        Project project = new LdapProjectService().getProjectByName(projectName);
        if (project != null) {
            // The map is raw, so the two casts below assume ProjectsUtils stores lists under the
            // keys "admins" and "editors".
            Map inheritedEditorsAndAdmins = ProjectsUtils.getInheritedEdtiorsAndAdmins(ServiceLocator
                    .projectService().getProjectWithAncestors(project.getGuid()));
            project.setInheritedAdmins((List) inheritedEditorsAndAdmins.get("admins"));
            project.setInheritedEditors((List) inheritedEditorsAndAdmins.get("editors"));
        }
        return project;
    }

    List<Project> getProjectWithAncestors(String projectGuid) throws NamingException {
        return new LdapProjectService().getProjectWithAncestors(projectGuid);
    }

    List<Project> getAllProjects(boolean isSystemAdmin) throws NamingException {
        return new LdapProjectService().getAllProjects(isSystemAdmin);
    }

    /**
     * Wraps NamingException in the unchecked ChangeRuntimeException, so callers get a plain
     * boolean and need not declare the checked exception.
     */
    boolean doesProjectExist(String projectName) {
        boolean retVal = false;
        try {
            retVal = new LdapProjectService().doesProjectExist(projectName);
        } catch (NamingException e) {
            throw new ChangeRuntimeException(e);
        }
        return retVal;
    }

    void addProject(Project project, String path) throws NamingException {
        new LdapProjectService().addProject(project, path);
    }

    void deleteProject(Project project) throws NamingException {
		// Deletes by GUID with the flag set to true. The log line below runs only if the delete
		// did not throw.
		new LdapProjectService().deleteProject(project.getGuid(), true);
		log.info("Deleted project '" + project.getName() + "'");
    }

    void modifyProject(Project project) throws NamingException {
        new LdapProjectService().modifyProject(project);
    }
    
    /**
     * The TDS path returns the stored millisecond timestamp, or 0 when the Config entry had to be
     * created or has no readable value.
     */
    long getLastUpdateTime() throws NamingException {
        if (PTUtility.getSystemData().isLdapEnabled()) {
            return LdapDataService.getInstance().getLastUpdateTime();
        }
        long lastUpdateTime = 0;
        TDSClient tdsClient = TDSClient.getInstance();
        LdapContext rdsContext = null;
        try {
            rdsContext = tdsClient.getDerivedContext();
            lastUpdateTime = _getLastUpdateTime(rdsContext);
        } catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
        	//try to reconnect to RDS. This is needed in case we are dealing with the stale (terminated) connection to RDS. 
        	tdsClient.releaseTDSDerivedContext(rdsContext);
        	rdsContext = null;
        	TDSService.reconnect();
            tdsClient = TDSClient.getInstance();
            // Retries only if the reconnect left TDSClient with a live context; otherwise the
            // failure surfaces as a NamingException.
            if (tdsClient.getTdsCtx() != null)
            {
            	rdsContext = tdsClient.getDerivedContext();
            	lastUpdateTime = _getLastUpdateTime(rdsContext);
            }
            else
            {
			    throw new NamingException("Unable to contact TDS");
            }
        } finally {
            // The first context was already released and set to null in the catch, so it is not
            // released twice. rdsContext holds the retry context, or null if getDerivedContext
            // threw.
            tdsClient.releaseTDSDerivedContext(rdsContext);
        }
        
        return lastUpdateTime;
    }
    
    /**
     * Searches the subtree for the cn=Config entry of objectclass rdsChangeConfig, asking only for
     * the timestamp attribute. If several entries match, the last one with a value wins. If none
     * match, the entry is created with the current time, but this call still returns 0.
     */
    private long _getLastUpdateTime(LdapContext rdsCtx) throws CommunicationException, NamingException {
        long lastUpdateTime = 0;
        SearchControls searchControls = null;
        NamingEnumeration searchResults = null;
        Attributes attrs = null;
        // Despite its name, this variable holds an attribute ID, not a DN. It is used both to
        // request the attribute and to read it back.
        String dn = "rdsChangeDynamicPrivUpdateTime";
        String[] returnAttrs = new String[]{dn};
        String filter = "(&(cn=Config)(objectclass=rdsChangeConfig))";
        String searchBase = "ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
        
        // set search controls & delegating context - base, countlimit to 0 (all objects)
        searchControls = new SearchControls();
        searchControls.setReturningObjFlag(true);
        // A count limit of 0 means no limit in JNDI, so every matching entry is returned.
        searchControls.setCountLimit(0L);
        searchControls.setReturningAttributes(returnAttrs);
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        try {
            searchResults = rdsCtx.search(searchBase, filter, searchControls);
            if (searchResults.hasMore()) {
                while (searchResults.hasMore()) {
                    SearchResult result = (SearchResult) searchResults.next();
                    if ((attrs = result.getAttributes()) != null) {
                        String updateTime = TDSService.getAttributeValue(dn, attrs);
                        if (updateTime != null) {
                            // The stored value is the decimal string written from
                            // System.currentTimeMillis, e.g. "1700000000000". A non-numeric value
                            // would throw NumberFormatException.
                            lastUpdateTime = Long.parseLong(updateTime);
                        }
                    }
                }
            } else {
                createLastUpdateTimeEntry(rdsCtx);
            }
        } finally {
            // Runs even when the search or parsing throws, so the enumeration is closed on every
            // path.
            TDSService.closeNamingEnumeration(searchResults);
        }
        return lastUpdateTime;
    }
    
    /**
     * Also reached from initRdsConfigObject, which does not check the LDAP flag itself; in LDAP
     * mode this only updates the timestamp through LdapDataService. On the TDS path it binds a new
     * entry with no object and only attributes. Binding over an existing entry raises a
     * NamingException.
     */
    private void createLastUpdateTimeEntry(LdapContext rdsCtx) throws NamingException {
        if (PTUtility.getSystemData().isLdapEnabled()) {
            LdapDataService.getInstance().updateLastUpdateTime();
            return;
        }
        String dn = "cn=Config,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
        // Passing true makes attribute IDs case-insensitive within this set.
        Attributes attrs = new BasicAttributes(true);
        Attribute oc = new BasicAttribute("objectclass");
        oc.add("top");
        oc.add("rdsChangeConfig");
        attrs.put(oc);
        
        Attribute ua = new BasicAttribute("rdsChangeDynamicPrivUpdateTime");
        ua.add(System.currentTimeMillis() + "");
        attrs.put(ua);
        
        ua = new BasicAttribute("tdsFullyQualifiedObjectId");
        // Each created entry gets a fresh random UUID as its tdsFullyQualifiedObjectId.
        ua.add(UUID.randomUUID().toString());
        attrs.put(ua);

        rdsCtx.bind(dn, null, attrs);
    }

    /**
     * Swallows directory failures after logging them. Callers therefore never see an exception,
     * and the privilege cache is refreshed whether or not the timestamp write succeeded.
     */
    public void updateLastUpdateTime() {
        if (PTUtility.getSystemData().isLdapEnabled()) {
            LdapDataService.getInstance().updateLastUpdateTime();
            // The LDAP path also refreshes the cache before returning, so both paths end with the
            // same cache update.
            ServiceLocator.privilegeProvider().updateDynamicPrivilegeCache();
            return;
        }
        try {
            TDSClient tdsClient = TDSClient.getInstance();
            LdapContext rdsContext = null;

            try {
            	rdsContext = tdsClient.getDerivedContext();
                _updateLastUpdateTime(rdsContext);
            } catch (CommunicationException ce) {
    			log.error(ce.getMessage());
    			log.info("Trying to re-connect to RDS");
            	//try to reconnect to RDS. This is needed in case we are dealing with the stale (terminated) connection to RDS. 
            	tdsClient.releaseTDSDerivedContext(rdsContext);
            	rdsContext = null;
            	TDSService.reconnect();
                tdsClient = TDSClient.getInstance();
                if (tdsClient.getTdsCtx() != null)
                {
                	rdsContext = tdsClient.getDerivedContext();
                	_updateLastUpdateTime(rdsContext);
                }
                else
                {
    			    throw new NamingException("Unable to contact TDS");
                }
            } finally {
            	tdsClient.releaseTDSDerivedContext(rdsContext);
            }
        } catch (NamingException ctxNegotiationFailure) {
            log.error("Could not update the project security cache. Some changes may not take affect immediately.");
        }
        // Runs after both a successful write and a logged NamingException, since the catch above
        // does not return.
        ServiceLocator.privilegeProvider().updateDynamicPrivilegeCache();
    }

    /**
     * Replaces every value of the timestamp attribute with a single current-millis string. The
     * entry's DN comes from TDSService.getDn, not from rdsCtx. If the entry is missing, it is
     * created with the current time instead of being modified.
     */
    private void _updateLastUpdateTime(LdapContext rdsCtx) throws CommunicationException, NamingException {
        ModificationItem[] addMods = null;
        addMods = new ModificationItem[1];
        
        Attribute mods0 = new BasicAttribute("rdsChangeDynamicPrivUpdateTime");
        mods0.add(System.currentTimeMillis() + "");
        addMods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mods0);

        String dn = null;
		try
		{
	        dn = TDSService.getDn("ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
	                "(&(cn=Config)(objectclass=rdsChangeConfig))", true);
		}
		catch (DuplicateUserException due)
		{
			log.info("Filter '(&(cn=Config)(objectclass=rdsChangeConfig))' found more than one object, filter must be more specific.");
			// When the filter matches several entries, none of them is changed and no exception
			// reaches the caller.
			return;
		}
        if (dn == null)
        {
            createLastUpdateTimeEntry(rdsCtx);
            return;
        }
        rdsCtx.modifyAttributes(dn, addMods);
	}

    // Makes sure the rdsChangeConfig object exists in RDS.
    public void initRdsConfigObject()
            throws NamingException
    {
        // Creates the Config entry only when TDSClient already has a context and the lookup finds
        // no entry. An existing entry is left untouched.
        TDSClient tdsClient = TDSClient.getInstance();
        if (tdsClient.getTdsCtx() != null) // only do if TDS is available.
        {
            String dn = null; // if == null then it doesn't exist so go add it
            try
            {
                dn = TDSService.getDn("ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
                        "(&(cn=Config)(objectclass=rdsChangeConfig))", true);
            }
            catch (DuplicateUserException due)
            {
                log.info("Filter '(&(cn=Config)(objectclass=rdsChangeConfig))' found more than one object, filter must be more specific.");
                return;
            }
            if (dn == null)
            {
                log.info("Creating 'Config' object in RDS.");
                // A second TDSClient reference is taken here; the retry logic below replaces it
                // after a reconnect.
                TDSClient tdsClient2 = null;
                LdapContext rdsCtx = null;
                tdsClient2 = TDSClient.getInstance();
                try
                {
                    rdsCtx = tdsClient2.getDerivedContext();
                    createLastUpdateTimeEntry(rdsCtx);
                }
                catch (CommunicationException ce)
                {
                    log.error(ce.getMessage());
                    log.info("Trying to re-connect to RDS");
                    // try to reconnect to RDS. This is needed in case we are dealing with the stale (terminated)
                    // connection to RDS.
                    tdsClient2.releaseTDSDerivedContext(rdsCtx);
                    rdsCtx = null;
                    TDSService.reconnect();
                    tdsClient2 = TDSClient.getInstance();
                    if (tdsClient2.getTdsCtx() != null)
                    {
                        rdsCtx = tdsClient2.getDerivedContext();
                        createLastUpdateTimeEntry(rdsCtx);
                    }
                    else
                    {
                        // Unlike the other entry points, a failed retry here is only logged, so
                        // startup continues without the Config entry.
                        log.info("Unable to contact TDS.");
                    }
                }
                finally
                {
                    tdsClient2.releaseTDSDerivedContext(rdsCtx);
                }
            }
        }
    }

    /**
     * Returns false only when a NamingException ends the TDS path, after logging its message. The
     * LDAP path returns whatever LdapDataService reports.
     */
    public boolean updateConfigDatabase(String dbStr)
    {
        if (PTUtility.getSystemData().isLdapEnabled()) {
            return LdapDataService.getInstance().updateConfigDatabase(dbStr);
        }
        boolean retVal = true; // be optimistic.
        try
        {
            TDSClient tdsClient = TDSClient.getInstance();
            LdapContext rdsCtx = null;
            
            try
            {
                rdsCtx = tdsClient.getDerivedContext();
                updateOrCreateConfigDatabasesInLdap(rdsCtx, dbStr);
            }
            catch (CommunicationException ce)
            {
                log.error(ce.getMessage());
                log.info("Trying to re-connect to RDS");
                // try to reconnect to RDS. This is needed in case we are dealing with the stale (terminated)
                // connection to RDS.
                tdsClient.releaseTDSDerivedContext(rdsCtx);
                rdsCtx = null;
                TDSService.reconnect();
                tdsClient = TDSClient.getInstance();
                if (tdsClient.getTdsCtx() != null)
                {
                    rdsCtx = tdsClient.getDerivedContext();
                    updateOrCreateConfigDatabasesInLdap(rdsCtx, dbStr);
                }
                else
                {
                    throw new NamingException("Unable to contact TDS");
                }
            }
            finally
            {
                tdsClient.releaseTDSDerivedContext(rdsCtx);
            }
        }
        catch (NamingException ctxNegotiationFailure)
        {
            retVal = false;
            log.error("Could not update the config database information. " + ctxNegotiationFailure.getMessage());
        }
        return retVal;
    }

    /**
     * Writes dbStr as the only value of the database attribute on the Config.Databases entry,
     * creating that entry first if the lookup finds none.
     */
    private void updateOrCreateConfigDatabasesInLdap(LdapContext rdsCtx, String dbStr) throws CommunicationException,
            NamingException {
        if (PTUtility.getSystemData().isLdapEnabled()) {
            LdapDataService.getInstance().updateOrCreateConfigDatabasesInLdap(dbStr);
            return;
        }
        // Set to false after creating the node, because the new entry already carries dbStr and
        // needs no modify call.
        boolean modifyExistingNode = true;
        ModificationItem[] addMods = null;
        addMods = new ModificationItem[1];
        
        Attribute mods0 = new BasicAttribute("rdsChangeConfigDatabases");
        mods0.add(dbStr);
        // REPLACE_ATTRIBUTE drops any earlier values, so after this the attribute holds exactly
        // dbStr.
        addMods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mods0);

        String dn = null;
		try
		{
	        dn = TDSService.getDn("ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
	                "(&(cn=Config.Databases)(objectclass=rdsChangeDatabase))", true);
	        if (dn == null)
	        {
	        	createConfigDatabaseNodeInRds(rdsCtx, dbStr);
	        	modifyExistingNode = false;
	        }
		}
		catch (DuplicateUserException due)
		{
			log.info("Filter '(&(cn=Config.Databases)(objectclass=rdsChangeDatabase))' found more than one object, filter must be more specific.");
			// With duplicate Config.Databases entries the write is skipped, yet
			// updateConfigDatabase still returns true.
			return;
		}
        if (modifyExistingNode)
        {
            rdsCtx.modifyAttributes(dn, addMods);
        }
	}
    
    /**
     * On the TDS path this never returns null: the helper turns a missing entry or attribute into
     * "".
     */
    public String getConfigDatabases() throws NamingException {
        if (PTUtility.getSystemData().isLdapEnabled()) {
            return LdapDataService.getInstance().getConfigDatabases();
        }
        String configDatabases = null;
        TDSClient tdsClient = TDSClient.getInstance();
        LdapContext rdsCtx = null;
        try {
        	rdsCtx = tdsClient.getDerivedContext();
        	configDatabases = getConfigDatabasesInfoFromLdap(rdsCtx);
        } catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
        	//try to reconnect to RDS. This is needed in case we are dealing with the stale (terminated) connection to RDS. 
        	tdsClient.releaseTDSDerivedContext(rdsCtx);
        	rdsCtx = null;
        	TDSService.reconnect();
            tdsClient = TDSClient.getInstance();
            if (tdsClient.getTdsCtx() != null)
            {
            	rdsCtx = tdsClient.getDerivedContext();
            	configDatabases = getConfigDatabasesInfoFromLdap(rdsCtx);
            }
            else
            {
			    throw new NamingException("Unable to contact TDS");
            }
        } finally {
        	tdsClient.releaseTDSDerivedContext(rdsCtx);
        }
        return configDatabases;
    }
    
    /**
     * Unlike the timestamp read, a missing entry here is not created. If several entries match,
     * the last one with the attribute wins.
     */
    private String getConfigDatabasesInfoFromLdap(LdapContext rdsCtx) throws CommunicationException, NamingException {
    	String configDatabases = null;
        SearchControls searchControls = null;
        NamingEnumeration searchResults = null;
        Attributes attrs = null;
        String dn = "rdsChangeConfigDatabases";
        String[] returnAttrs = new String[]{dn};
        String filter = "(&(cn=Config.Databases)(objectclass=rdsChangeDatabase))";
        String searchBase = "ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
        
        // set search controls & delegating context - base, countlimit to 0 (all objects)
        searchControls = new SearchControls();
        searchControls.setReturningObjFlag(true);
        searchControls.setCountLimit(0L);
        searchControls.setReturningAttributes(returnAttrs);
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        try {
            searchResults = rdsCtx.search(searchBase, filter, searchControls);
            if (searchResults.hasMore()) {
                while (searchResults.hasMore()) {
                    SearchResult result = (SearchResult) searchResults.next();
                    if ((attrs = result.getAttributes()) != null) {
                        configDatabases = TDSService.getAttributeValue(dn, attrs);
                    }
                }
            }
        } finally {
            TDSService.closeNamingEnumeration(searchResults);
        }
        // Maps an absent value to the empty string.
        return (configDatabases != null ? configDatabases : "");
    }
    
    /**
     * Binds a new Config.Databases entry that carries dbStr from the start. It fails with a
     * NamingException if the DN is already bound.
     */
    private void createConfigDatabaseNodeInRds(LdapContext rdsCtx, String dbStr) throws NamingException {
        String dn = "cn=Config.Databases,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
        Attributes attrs = new BasicAttributes(true);
        Attribute oc = new BasicAttribute("objectclass");
        oc.add("top");
        oc.add("rdsChangeDatabase");
        attrs.put(oc);
        
        Attribute ua = new BasicAttribute("rdsChangeConfigDatabases");
        ua.add(dbStr);
        attrs.put(ua);
        
        rdsCtx.bind(dn, null, attrs);
    }
}
