/*
 * Gives the rest of the package one place for directory access to dynamic roles and projects. Each
 * role or project operation builds a fresh LdapRolesService or LdapProjectService and delegates to
 * it. deleteProject removes a project's descendants before the project itself. getLastUpdateTime
 * and updateLastUpdateTime read and write a timestamp attribute on one config entry. That
 * timestamp lets DynamicPrivilegeProvider decide when to reload.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ldap.DuplicateUserException;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSService;

import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

/**
 * This class is intended to be used as a helper class to manage the dynamic role information in LDAP. It provides the basic CRUD functionality.
 */
@Version("%full_filespec: LdapDynamicPrivilegesMgr.java,6:java:W#1 %")
class LdapDynamicPrivilegesMgr
{
  private static final Logger log = Logger.getLogger(LdapDynamicPrivilegesMgr.class);

  void addRole(Role role) throws NamingException
  {
    LdapRolesService ldapRolesService = new LdapRolesService();
    ldapRolesService.addRole(role);
  }

  void deleteRole(Role role) throws NamingException
  {
    LdapRolesService ldapRolesService = new LdapRolesService();
    ldapRolesService.deleteRole(role);
  }

  void modifyRole(Role role) throws NamingException
  {
    LdapRolesService ldapRolesService = new LdapRolesService();
    ldapRolesService.modifyRole(role);
  }

  List<Role> getRoles() throws NamingException
  {
    LdapRolesService ldapRolesService = new LdapRolesService();
    return ldapRolesService.getRoles();
  }

  List<Project> getProjectsWithRules() throws NamingException
  {
    LdapProjectService ldapProjectService = new LdapProjectService();
    return ldapProjectService.getProjectsWithRules();
  }

  List<Project> getAllProjects() throws NamingException
  {
    LdapProjectService ldapProjectService = new LdapProjectService();
    return ldapProjectService.getAllProjects();
  }

  /**
   * @param parentName the parent name can be null if the project is being added at the root level
   */
  void addProject(Project project, String parentName) throws NamingException
  {
    LdapProjectService ldapProjectService = new LdapProjectService();
    ldapProjectService.addProject(project, parentName);
  }

  /**
   * Recursion removes the deepest descendants first and the given project last, each through its
   * own service call. The first failure propagates, and any siblings not yet reached stay in
   * place.
   */
  void deleteProject(Project project) throws NamingException
  {
    List<Project> children = project.getChildren();
    if (!children.isEmpty())
    {
      for (Project child : children)
      {
        deleteProject(child);
      }
    }
    LdapProjectService ldapProjectService = new LdapProjectService();
    ldapProjectService.deleteProject(project);
  }

  void modifyProject(Project project) throws NamingException
  {
    LdapProjectService ldapProjectService = new LdapProjectService();
    ldapProjectService.modifyProject(project);
  }

  /**
   * On a CommunicationException the failed context is released, the service reconnects, and the
   * read is retried once on a new context. If no context exists after reconnecting, a
   * NamingException is thrown. A second failure during the retry propagates.
   */
  long getLastUpdateTime() throws NamingException
  {
    TDSClient tdsClient = TDSClient.getInstance();
    LdapContext ldapContext = null;
    try
    {
      ldapContext = tdsClient.getDerivedContext();
      return _getLastUpdateTime(ldapContext);
    }
    catch (CommunicationException ce)
    {
      log.error(ce.getMessage());
      log.info("Trying to re-connect to RDS");
      tdsClient.releaseTDSDerivedContext(ldapContext);
      // Cleared so the finally block does not release the already released failed context a second
      // time.
      ldapContext = null;
      TDSService.reconnect();
      tdsClient = TDSClient.getInstance();
      if (tdsClient.getTdsCtx() != null)
      {
        ldapContext = tdsClient.getDerivedContext();
        return _getLastUpdateTime(ldapContext);
      }
      throw new NamingException("Unable to contact TDS");
    }
    finally
    {
      tdsClient.releaseTDSDerivedContext(ldapContext);
    }
  }

  /**
   * Returns 0 when no config entry matches or none carries the attribute. If several entries
   * match, the value from the last one read wins. A non-numeric value makes Long.parseLong throw
   * NumberFormatException.
   */
  private long _getLastUpdateTime(LdapContext ctx) throws CommunicationException, NamingException
  {
    long lastUpdateTime = 0;
    String[] searchAttrs = new String[]
        {
            "rdsChangeDynamicPrivUpdateTime"
        };
    SearchControls searchControls = new SearchControls();
    searchControls.setReturningObjFlag(true);
    // In JNDI a count limit of 0 means no limit on the number of results.
    searchControls.setCountLimit(0);
    searchControls.setReturningAttributes(searchAttrs);
    searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

    NamingEnumeration<SearchResult> users = null;
    try
    {
      users = ctx.search("ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", "(&(cn=Config)(objectclass=rdsChangeConfig))", searchControls);
      while (users.hasMore())
      {
        SearchResult sr = (SearchResult) users.next();
        Attributes attrs = sr.getAttributes();
        if (attrs == null)
        {
          continue;
        }
        String updateTime = TDSService.getAttributeValue("rdsChangeDynamicPrivUpdateTime", attrs);
        if (updateTime != null)
        {
          lastUpdateTime = Long.parseLong(updateTime);
        }
      }
    }
    finally
    {
      // Runs even when the search or parsing throws, so the enumeration is always closed.
      TDSService.closeNamingEnumeration(users);
    }
    return lastUpdateTime;
  }

  /**
   * Uses the same release, reconnect and retry-once pattern as getLastUpdateTime.
   */
  void updateLastUpdateTime() throws NamingException
  {
    TDSClient tdsClient = TDSClient.getInstance();
    LdapContext ldapContext = null;
    try
    {
      ldapContext = tdsClient.getDerivedContext();
      _updateLastUpdateTime(ldapContext);
    }
    catch (CommunicationException ce)
    {
      log.error(ce.getMessage());
      log.info("Trying to re-connect to RDS");
      tdsClient.releaseTDSDerivedContext(ldapContext);
      ldapContext = null;
      TDSService.reconnect();
      tdsClient = TDSClient.getInstance();
      if (tdsClient.getTdsCtx() != null)
      {
        ldapContext = tdsClient.getDerivedContext();
        _updateLastUpdateTime(ldapContext);
      }
      else
      {
        throw new NamingException("Unable to contact TDS");
      }
    }
    finally
    {
      tdsClient.releaseTDSDerivedContext(ldapContext);
    }
  }

  private void _updateLastUpdateTime(LdapContext ctx) throws CommunicationException, NamingException
  {
    ModificationItem[] mods = new ModificationItem[1];
    Attribute attr = new BasicAttribute("rdsChangeDynamicPrivUpdateTime");
    // The current time is stored as decimal milliseconds, the form _getLastUpdateTime parses back.
    // REPLACE_ATTRIBUTE overwrites any earlier value, so pollers holding a smaller time will
    // reload.
    attr.add("" + System.currentTimeMillis());
    mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr);
    String dn;
    try
    {
      dn = TDSService.getDn("ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", "(&(cn=Config)(objectclass=rdsChangeConfig))", true);
    }
    catch (DuplicateUserException due)
    {
      log.info("Filter '(&(cn=Config)(objectclass=rdsChangeConfig))' found more than one object, filter must be more specific.");
      return;
    }
    ctx.modifyAttributes(dn, mods);
  }
}
