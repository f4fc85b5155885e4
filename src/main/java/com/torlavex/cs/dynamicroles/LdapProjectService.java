/*
 * Stores project entries, with their roles, rules and rule attributes, in a directory through
 * JNDI, or hands each call to LdapDataService when the system data reports LDAP as enabled. Each
 * package-level method checks that flag first; otherwise it borrows a derived LdapContext from the
 * TDSClient singleton and runs a private worker. On CommunicationException it releases the
 * context, reconnects through TDSService, retries the worker once, and releases the context in
 * finally. A project is an ou=<guid> entry under one fixed projects container; roles and rules are
 * its children, keyed by tdsFullyQualifiedObjectId, and rule attributes sit under their rule.
 * Modifying a project deletes and re-adds it, while reads rebuild Project objects from extra
 * per-project searches and can nest them into a tree.
 */
package com.torlavex.cs.dynamicroles;

import com.hcl.ds.data.LdapDataService;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.tds.engine.ldap.jndi.RDSChangeProject;
import com.torlavex.tds.engine.ldap.jndi.RDSChangeProjectRole;
import com.torlavex.tds.engine.ldap.jndi.RDSChangeProjectRule;
import com.torlavex.tds.engine.ldap.jndi.RDSChangeRuleAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

/**
 * Holds no state besides the logger, so each public call works on a context it borrows and
 * releases itself.
 */
@Version("%full_filespec: LdapProjectService.java,18:java:W#1 %")
class LdapProjectService {
    /**
     * Records the message of a communication failure before the single reconnect attempt.
     */
    private static final Logger log = Logger.getLogger(LdapProjectService.class);
    /**
     * Creates the project entry and its whole subtree. A null parentProjectGuid makes a top-level
     * project, with no parent attribute written. When the retry after reconnecting fails again,
     * its exception leaves this method.
     */
    void addProject(Project project, String parentProjectGuid) throws NamingException {
        if (PTUtility.getSystemData().isLdapEnabled()) {
            LdapDataService.getInstance().addProject(project, parentProjectGuid);
            return;
        }
        TDSClient client = TDSClient.getInstance();
        LdapContext context = null;
        try {
            // The context is kept in a variable declared outside the try, so both the catch and
            // the finally can release whatever was obtained.
            context = client.getDerivedContext();
            _addProject(context, project, parentProjectGuid);
        
        } catch (CommunicationException e) {
            log.error(e.getMessage());
            log.info("Trying to re-connect to RDS");
            // The broken context is released before reconnecting. Setting the variable to null
            // afterwards means the finally releases only the retry context, or null when
            // reconnecting failed.
            client.releaseTDSDerivedContext(context);
            context = null;
            TDSService.reconnect();
            client = TDSClient.getInstance();
            // A null TDS context after reconnect means the directory is still unreachable, so the
            // caller gets a CommunicationException instead of a second attempt.
            if (client.getTdsCtx() != null) {
                context = client.getDerivedContext();
                // This is the only retry; a further CommunicationException here propagates to the
                // caller.
                _addProject(context, project, parentProjectGuid);
            } else {
                throw new CommunicationException("Unable to contact directory server.");
            }
        
        } finally {
            client.releaseTDSDerivedContext(context);
        }
    }
    private void _addProject(
            LdapContext context, Project project, String parentProjectGuid) 
            throws CommunicationException, NamingException {
        // The DN puts the guid in the RDN under the fixed container. For example, guid p1 gives
        // "ou=p1,ou=Projects,…". Roles and rules are later bound beneath this DN.
        String project_dn = "ou=" + project.getGuid() 
                + "," + "ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
        // Passing true makes attribute IDs case-insensitive, so the object class attribute matches
        // however the filters spell it.
        Attributes projectAttrs = new BasicAttributes(true);
        Attribute att = new BasicAttribute("objectclass");
        att.add("top");
        att.add("rdsChangeProject");
        att.add("organizationalUnit");
        projectAttrs.put(att);
        
        att = new BasicAttribute("ou");
        att.add(project.getGuid());
        projectAttrs.put(att);
        
        // The guid is stored both as ou and as tdsFullyQualifiedObjectId; the project filters
        // built by filterForProject and getProjectByGuid match on the latter.
        att = new BasicAttribute("tdsFullyQualifiedObjectId");
        att.add(project.getGuid());
        projectAttrs.put(att);
        
        att = new BasicAttribute("rdsChangeProjectName");
        att.add(project.getName());
        projectAttrs.put(att);
        
        // The parent attribute holds the parent's guid. _deleteAllSubProjects searches on it, and
        // _getProjects reads it to build the hierarchy. Top-level projects simply lack it.
        if (parentProjectGuid != null) {
            att = new BasicAttribute("rdsChangeProjectParentName");
            att.add(parentProjectGuid);
            projectAttrs.put(att);
        }
        // An empty admin list writes no attribute at all; otherwise every admin becomes one value
        // of a single multi-valued attribute.
        if (!project.getAdmins().isEmpty()) {
            att = new BasicAttribute("rdsChangeProjectAdmin");
            for (String admin : project.getAdmins()) {
                att.add(admin);
            }
            projectAttrs.put(att);
        }
        // Editors are handled the same way as admins: the attribute is omitted when the list is
        // empty, and each editor otherwise becomes one value.
        if (!project.getEditors().isEmpty()) {
            att = new BasicAttribute("rdsChangeProjectEditor");
            for (String editor : project.getEditors()) {
                att.add(editor);
            }
            projectAttrs.put(att);
        }
        
        // The project entry must exist before any role or rule is bound, because their DNs are
        // children of project_dn.
        context.bind(project_dn, null, projectAttrs);
        try {
          for (ProjectRole role : project.getRoles()) {
              addProjectRole(context, project_dn, role);
          }
          for (ProjectOrRule rule : project.getRules()) {
              addProjectRule(context, project_dn, rule);
          }
        } catch(NamingException e) {
            deleteProject(project.getGuid(), false);
            throw e;
        }
    }
    private void addProjectRole( 
            LdapContext context, String project_dn, ProjectRole role)
            throws NamingException {
        // A null or empty role guid is replaced by a random UUID for the DN and stored attribute.
        // The ProjectRole object itself is not given the new value.
        String roleGuid = role.getGuid(); 
        if (roleGuid == null || roleGuid.equals("") || roleGuid.length() <= 0){
         roleGuid = UUID.randomUUID().toString();
        }
        StringBuilder role_dn = new StringBuilder();
        // Example: role guid r1 under project p1 gives
        // "tdsFullyQualifiedObjectId=r1,ou=p1,ou=Projects,…".
        role_dn.append("tdsFullyQualifiedObjectId").append("=")
               .append(roleGuid).append(",").append(project_dn);
        Attributes roleAttrs = new BasicAttributes(true);
        Attribute att = new BasicAttribute("objectclass");
        att.add("top");
        att.add("rdsChangeProjectRole");
        roleAttrs.put(att);
        
        att = new BasicAttribute("rdsChangeRoleName");
        att.add(role.getRoleName());
        roleAttrs.put(att);
        
        
        att = new BasicAttribute("tdsFullyQualifiedObjectId");
        att.add(roleGuid);
        roleAttrs.put(att);
        
        // Roles without members are written without a member attribute; each member otherwise
        // becomes one value of rdsChangeUniqueMember.
        if (!role.getMembers().isEmpty()) {
            att = new BasicAttribute("rdsChangeUniqueMember");
            for(String member : role.getMembers()) {
                att.add(member);
            }
            roleAttrs.put(att);
        }
        context.bind(role_dn.toString(), null, roleAttrs);
    }
    
    /**
     * Binds one rule entry under the project and then one child entry per rule attribute. The rule
     * entry carries only its object class and guid; its content lives in those children.
     */
    private void addProjectRule( 
            LdapContext context, String project_dn, ProjectOrRule rule) 
            throws NamingException {
        // As with roles, a null or empty rule guid is replaced by a random UUID that is used only
        // for the entry written here.
        String rule_guid = rule.getGuid(); 
        if (rule_guid == null || rule_guid.equals("") || rule_guid.length() <= 0) {
         rule_guid = UUID.randomUUID().toString();
        }
        StringBuilder projectOrRule_dn = new StringBuilder();
        projectOrRule_dn.append("tdsFullyQualifiedObjectId")
                .append("=").append(rule_guid).append(",").append(project_dn);   
        Attributes projectOrRuleAttrs = new BasicAttributes(true);
        Attribute att = new BasicAttribute("objectclass");
        att.add("top");
        att.add("rdsChangeProjectRule");
        projectOrRuleAttrs.put(att);
        
        att = new BasicAttribute("tdsFullyQualifiedObjectId");
        att.add(rule_guid);
        projectOrRuleAttrs.put(att);
        
        // The rule is bound before its attributes, since each attribute's DN is built on the
        // rule's DN.
        context.bind(projectOrRule_dn.toString(), null, projectOrRuleAttrs);
        for (RuleAttribute ruleAttr : rule.getRuleAttributes()){
            addRuleAttribute(context, projectOrRule_dn.toString(), ruleAttr);
        }      
    }
    /**
     * Writes one rule attribute as a child entry of the given rule DN, carrying the attribute's
     * guid, its name and, when present, its value.
     */
    private void addRuleAttribute( 
            LdapContext context, String rule_dn, RuleAttribute ruleAttr) 
           throws NamingException {

        // A null or empty guid gets a random UUID here too. Example: guid a1 under rule r1 gives
        // "tdsFullyQualifiedObjectId=a1,tdsFullyQualifiedObjectId=r1,ou=p1,…".
        String rule_attr_guid = ruleAttr.getGuid(); 
        if (rule_attr_guid == null || rule_attr_guid.equals("") 
                || rule_attr_guid.length() <= 0) {
            rule_attr_guid = UUID.randomUUID().toString();
        }
        StringBuilder ruleAttributes_dn = new StringBuilder();
        ruleAttributes_dn.append("tdsFullyQualifiedObjectId")
           .append("=").append(rule_attr_guid).append(",").append(rule_dn);   
        Attributes ruleAttrs = new BasicAttributes(true);
        Attribute att = new BasicAttribute("objectclass");
        att.add("top");
        att.add("rdsChangeRuleAttribute");
        ruleAttrs.put(att);
        
        att = new BasicAttribute("tdsFullyQualifiedObjectId");
        att.add(rule_attr_guid);
        ruleAttrs.put(att);
        
        att = new BasicAttribute("rdsChangeRuleAttributeName");
        att.add(ruleAttr.getName());
        ruleAttrs.put(att);
       
        // A null value leaves the value attribute out of the entry, so only the name is stored.
        if (ruleAttr.getValue() != null){
           att = new BasicAttribute("rdsChangeRuleAttributeValue");
           att.add(ruleAttr.getValue());
           ruleAttrs.put(att);
        }
        context.bind(ruleAttributes_dn.toString(), null, ruleAttrs);
    }
    
    /**
     * Replaces a stored project by deleting it without sub-projects and adding it again. The
     * parent guid is read from the stored data before deletion, so the re-added project keeps its
     * stored parent and not the one the Project object carries. Sub-projects stay linked because
     * the guid is reused.
     */
    void modifyProject(Project project) throws NamingException {        
        if (PTUtility.getSystemData().isLdapEnabled()) {
            String oldParentProjectGuid = LdapDataService.getInstance()
                    .getProjectParentGuid(project);
            deleteProject(project.getGuid(), false);
            addProject(project, oldParentProjectGuid);
            return;
        }
        TDSClient client = TDSClient.getInstance();
        LdapContext context = null;
        try {
            context = client.getDerivedContext();
            // The context obtained here is only used to read the parent; the delete and add inside
            // the worker each borrow their own context.
            _modifyProject(context, project);
        
            
        } catch (CommunicationException e) {
            log.error(e.getMessage());
            log.info("Trying to re-connect to RDS");
            client.releaseTDSDerivedContext(context);
            context = null;
            TDSService.reconnect();
            client = TDSClient.getInstance();
            if (client.getTdsCtx() != null) {
                context = client.getDerivedContext();
                _modifyProject(context, project);
            } else {
                throw new CommunicationException("Unable to contact directory server.");
            }
        
        } finally {
            client.releaseTDSDerivedContext(context);
        }
    }
    
    private void _modifyProject(LdapContext context, Project project) 
            throws CommunicationException, NamingException {
        // The parent must be read before the delete, because the entry holding it is gone
        // afterwards.
        String oldParentProjectGuid = _getProjectParentGuid(context, project);
        deleteProject(project.getGuid(), false);
        addProject(project, oldParentProjectGuid);
        
    }
    /**
     * Removes the project with its roles, rules and rule attributes. When deleteSubProjects is
     * true, it also removes every project below it, following parent guids to any depth.
     */
    void deleteProject(String projectGuid, boolean deleteSubProjects) 
            throws NamingException {
        if (PTUtility.getSystemData().isLdapEnabled()) {
            LdapDataService.getInstance().deleteProject(
                    projectGuid, deleteSubProjects);
            return;
        }
        TDSClient client = TDSClient.getInstance();
        LdapContext context = null;
        try {
            context = client.getDerivedContext();
            _deleteProject(context, projectGuid, deleteSubProjects);
        
        } catch (CommunicationException e) {
            log.error(e.getMessage());
            log.info("Trying to re-connect to RDS");
            client.releaseTDSDerivedContext(context);
            context = null;
            TDSService.reconnect();
            client = TDSClient.getInstance();
            if (client.getTdsCtx() != null) {
                context = client.getDerivedContext();
                _deleteProject(context, projectGuid, deleteSubProjects);
            } else {
                throw new CommunicationException("Unable to contact directory server.");
            }
        
        } finally {
            client.releaseTDSDerivedContext(context);
        }
    }
    private void _deleteProject(
            LdapContext context, String projectGuid, boolean deleteSub) 
            throws CommunicationException, NamingException {
        // The filter matches the rdsChangeProject class and the escaped guid, so only the project
        // entry itself is found, not its children.
        String filter = filterForProject(projectGuid);
        SearchControls sc = new SearchControls();
        // Objects are returned so each result can be checked as an RDSChangeProject and its DN
        // taken from it. A count limit of 0 lets JNDI return all matches.
        sc.setReturningObjFlag(true);
        sc.setCountLimit(0);
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration results = null;
        try {
        results = context.search(
                "ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", filter, sc);
        while (results.hasMore()){
            SearchResult result = (SearchResult)results.next();
            // Children are removed before the project entry, because a directory delete of an
            // entry that still has subordinates is refused.
            if (result.getObject() instanceof RDSChangeProject){
                RDSChangeProject projectToBeDeleted = 
                    (RDSChangeProject) result.getObject();
                // The same subtree-scope, object-returning controls are reused for the child
                // searches.
                deleteChildNodesOfAProject(projectGuid, context, sc);
                context.unbind(projectToBeDeleted.getDN());              
            }
        }   
        } finally {
            TDSService.closeNamingEnumeration(results);
        }
        // Sub-projects are siblings under the container, not children in the DN tree. They are
        // found by their parent attribute after the project itself is gone.
        if (deleteSub){
            _deleteAllSubProjects(context, projectGuid);
        }
    }   
    /**
     * Searches below the project entry for roles and rules. It unbinds each role, and for each
     * rule first removes its attribute entries and then the rule. A NamingException is logged and
     * not rethrown, so the caller still goes on to unbind the project entry.
     */
    private void deleteChildNodesOfAProject(String projectGuid, 
            LdapContext context, SearchControls sc) {
        NamingEnumeration projectRulesNodes;
        // Rule attribute entries are left out of this filter because they are removed per rule in
        // findAndRemoveAllProjectRuleAttributes before their parent rule is unbound.
        String filter = "(&(tdsFullyQualifiedObjectId=*)"
                + "(|(objectClass=rdsChangeProjectRole)"
                + "(objectClass=rdsChangeProjectRule)))";
        try {
            projectRulesNodes = context.search("ou="+projectGuid+
                    ","+"ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", filter, sc);
            try {
            while (projectRulesNodes.hasMoreElements()){
                SearchResult result = 
                    (SearchResult)projectRulesNodes.next();
                if (result.getObject() instanceof RDSChangeProjectRule){
                    RDSChangeProjectRule projectRule = 
                        (RDSChangeProjectRule) result.getObject();
                    findAndRemoveAllProjectRuleAttributes
                        (projectRule.getDN(), context, sc);
                    context.unbind(projectRule.getDN());
                }else if (result.getObject() instanceof RDSChangeProjectRole){
                    RDSChangeProjectRole role = 
                        (RDSChangeProjectRole) result.getObject();
                    context.unbind(role.getDN());
                }
            }
            } finally {
                // The enumeration is closed even if an unbind fails partway through.
                TDSService.closeNamingEnumeration(projectRulesNodes);
            }
        } catch (NamingException e) {
            log.error("Unable to delete some project related data.");
        }        
    }
    /**
     * Removes every rule attribute entry below one rule DN. An exception here propagates to
     * deleteChildNodesOfAProject, where it is logged.
     */
    private void findAndRemoveAllProjectRuleAttributes(
            String projectRuleDN, LdapContext context, SearchControls sc)
            throws NamingException {
        NamingEnumeration ruleAttributesNodes;
        String filter = "(&(objectclass=rdsChangeRuleAttribute)(tdsFullyQualifiedObjectId=*))";
        // The search base is the rule's own DN, so only that rule's attributes match.
        ruleAttributesNodes = context.search(projectRuleDN, filter, sc);   
        try {
        while (ruleAttributesNodes.hasMoreElements()){
            RDSChangeRuleAttribute ruleAtt = (RDSChangeRuleAttribute)
            ((SearchResult)ruleAttributesNodes.next()).getObject();
            context.unbind(ruleAtt.getDN());    
         }
        } finally {
            TDSService.closeNamingEnumeration(ruleAttributesNodes);
        }
    }  
    /**
     * Finds the direct children of a project by their parent attribute and deletes each one with
     * deleteSub set, which recurses depth-first. Example: if B has parent A and C has parent B,
     * deleting A finds B, and deleting B then finds and deletes C.
     */
    private void _deleteAllSubProjects(LdapContext context, String projectGuid) 
            throws CommunicationException, NamingException {
        // The guid is escaped so characters such as * or ( cannot widen or break the filter.
        String filter = "(&(objectclass=rdsChangeProject)(rdsChangeProjectParentName=" + escapeFilterValue(projectGuid) + "))";
        // Only the child's guid is needed to delete it, so only that attribute is requested.
        String[] attrIDs = {"tdsFullyQualifiedObjectId"};
        SearchControls sc = new SearchControls();
        sc.setReturningObjFlag(true);
        sc.setCountLimit(0);
        sc.setReturningAttributes(attrIDs);
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration ourResults = null;
        try {
	        ourResults = context.search(
	        		"ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", filter, sc);
	        while (ourResults.hasMore()){
	            
	        	SearchResult sr = (SearchResult)ourResults.next();            
	            Attributes attrs = sr.getAttributes();
	            if(attrs != null) {
	                String projectGuidToBeDeleted = 
	                    TDSService.getAttributeValue(
	                            "tdsFullyQualifiedObjectId", attrs);
	                // Recursion reuses the same context, so the whole subtree is deleted within
	                // one borrowed connection.
	                _deleteProject(context, projectGuidToBeDeleted, true);
	            }
	        }         
        } finally {
        	TDSService.closeNamingEnumeration(ourResults);
        }
    }
    /**
     * Builds the project filter from class and escaped guid. Example: guid a*b gives
     * "(&(objectclass=rdsChangeProject)(tdsFullyQualifiedObjectId=a\2ab))".
     */
    private static String filterForProject(String projectGuid){
        StringBuilder filter = new StringBuilder();
        filter.append("(&(objectclass=").append("rdsChangeProject").append(")") 
            .append("(").append("tdsFullyQualifiedObjectId").append("=").append(escapeFilterValue(projectGuid)).append("))");
        return filter.toString();
    }

    // Escapes the characters that are special in LDAP search filter values.
    private static String escapeFilterValue(String value) {
        // A null value passes through unchanged as null.
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        // Each special character becomes a backslash and its two hex digits, as LDAP filter syntax
        // requires. Example: "a(b)" becomes "a\28b\29"; every other character is copied as is.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    /**
     * Returns a flat list of only those projects that have at least one rule. On the directory
     * path this is _getProjects with the rules filter on and no hierarchy.
     */
    List<Project> getProjectsWithRules() throws NamingException {
        if (PTUtility.getSystemData().isLdapEnabled()) {
            List<Project> withRules = Generic.arrayList();
            for (Project project : LdapDataService.getInstance().getAllProjects(false)) {
                // getAllProjects leaves rule lists empty, so each project is read whole by guid.
                Project whole = LdapDataService.getInstance().getProjectByGuid(project.getGuid());
                // Projects that cannot be re-read by guid, or that have no rules, are dropped.
                if (whole != null && !whole.getRules().isEmpty()) {
                    // The result is rebuilt from the full read, but its parent guid comes from the
                    // listing entry.
                    withRules.add(new Project(whole.getGuid(), whole.getName(), project.getParentProjectGuid(),
                            whole.getAdmins(), whole.getEditors(), whole.getRoles(), whole.getRules()));
                }
            }
            return withRules;
        }
        List<Project> ret = Generic.arrayList();
        
        TDSClient client = TDSClient.getInstance();
        LdapContext context = null;
        try {
            context = client.getDerivedContext();
            ret = _getProjects(context, false, true);
            
        } catch (CommunicationException e) {
            log.error(e.getMessage());
            log.info("Trying to re-connect to RDS");
            client.releaseTDSDerivedContext(context);
            context = null;
            TDSService.reconnect();
            client = TDSClient.getInstance();
            if (client.getTdsCtx() != null) {
                context = client.getDerivedContext();
                ret = _getProjects(context, false, true);
                
            } else {
                throw new CommunicationException("Unable to contact directory server.");
            }
        
        } finally {
            client.releaseTDSDerivedContext(context);
        }
        
        return ret;
    }
    
    /**
     * Tells whether any project carries exactly the given name, going through the same
     * reconnect-and-retry pattern as the other calls.
     */
    boolean doesProjectExist(String projectName) throws NamingException {
        if (PTUtility.getSystemData().isLdapEnabled()) {
            return LdapDataService.getInstance().doesProjectExist(projectName);
        }
        boolean ret = false;
        
        TDSClient client = TDSClient.getInstance();
        LdapContext context = null;
        try {
            context = client.getDerivedContext();
            ret = _doesProjectExist(projectName, context);
            
        } catch (CommunicationException e) {
            log.error(e.getMessage());
            log.info("Trying to re-connect to RDS");
            client.releaseTDSDerivedContext(context);
            context = null;
            TDSService.reconnect();
            client = TDSClient.getInstance();
            if (client.getTdsCtx() != null) {
                context = client.getDerivedContext();
                ret = _doesProjectExist(projectName, context);
                
            } else {
                throw new CommunicationException("Unable to contact directory server.");
            }
        
        } finally {
            client.releaseTDSDerivedContext(context);
        }
        
        return ret;
    }
    
    /**
     * Returns true as soon as the search yields at least one entry. Objects are not returned
     * because only existence matters. A missing container raises NameNotFoundException and counts
     * as no match.
     */
    boolean _doesProjectExist(String projectName, LdapContext context) 
            throws CommunicationException, NamingException {
        String filter = "(&(objectclass=rdsChangeProject)(rdsChangeProjectName=" + escapeFilterValue(projectName) + "))";
        SearchControls sc = new SearchControls();
        sc.setReturningObjFlag(false);
        sc.setCountLimit(0);
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration ourResults = null;

        try {
	        ourResults = context.search(
	                "ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", filter, sc);
	        return ourResults.hasMore();
        } catch (NameNotFoundException e) {
            return false;
        } finally {
        	TDSService.closeNamingEnumeration(ourResults);
        }

    }
    
    /**
     * Looks a project up by its name attribute. When names repeat, only the first match is
     * returned; null means none matched.
     */
    Project getProjectByName(String projectName) throws NamingException {
        if (PTUtility.getSystemData().isLdapEnabled()) {
            return LdapDataService.getInstance().getProjectByName(projectName);
        }
        Project ret = null;
        
        TDSClient client = TDSClient.getInstance();
        LdapContext context = null;
        // The filter is built once, before the try, so the retry after reconnecting searches with
        // the same string.
        String filter = "(&(objectclass=rdsChangeProject)(rdsChangeProjectName=" + escapeFilterValue(projectName) + "))";
        try {
            context = client.getDerivedContext();
            ret = _getProjectByfilter(filter, context);
            
        } catch (CommunicationException e) {
            log.error(e.getMessage());
            log.info("Trying to re-connect to RDS");
            client.releaseTDSDerivedContext(context);
            context = null;
            TDSService.reconnect();
            client = TDSClient.getInstance();
            if (client.getTdsCtx() != null) {
                context = client.getDerivedContext();
                ret = _getProjectByfilter(filter, context);
                
            } else {
                throw new CommunicationException("Unable to contact directory server.");
            }
        
        } finally {
            client.releaseTDSDerivedContext(context);
        }
        return ret;
    }
    
    /**
     * Same lookup as by name but on the guid attribute, which should match at most one project
     * entry.
     */
    Project getProjectByGuid(String projectGuid) throws NamingException {
        if (PTUtility.getSystemData().isLdapEnabled()) {
            return LdapDataService.getInstance()
                    .getProjectByGuid(projectGuid);
        }
        Project ret = null;
        
        TDSClient client = TDSClient.getInstance();
        LdapContext context = null;
        String filter = "(&(objectclass=rdsChangeProject)(tdsFullyQualifiedObjectId=" + escapeFilterValue(projectGuid) + "))";
        try {
            context = client.getDerivedContext();
            ret = _getProjectByfilter(filter, context);
        
        } catch (CommunicationException e) {
            log.error(e.getMessage());
            log.info("Trying to re-connect to RDS");
            client.releaseTDSDerivedContext(context);
            context = null;
            TDSService.reconnect();
            client = TDSClient.getInstance();
            if (client.getTdsCtx() != null) {
                context = client.getDerivedContext();
                ret = _getProjectByfilter(filter, context);
            } else {
                throw new CommunicationException("Unable to contact directory server.");
            }
        
        } finally {
            client.releaseTDSDerivedContext(context);
        }
        return ret;
    }
    
    /**
     * Builds a Project from the first search result that has attributes, skipping results without
     * them, and returns null if none qualify. Roles and rules are loaded with further searches
     * under that project's entry.
     */
    private Project _getProjectByfilter(String filter, LdapContext context) 
            throws CommunicationException, NamingException {
        String[] attrIDs = {
                "rdsChangeProjectName",
                "rdsChangeProjectParentName",
                "rdsChangeProjectAdmin",
                "rdsChangeProjectEditor",
                "tdsFullyQualifiedObjectId"
        };
        
        SearchControls sc = new SearchControls();
        sc.setReturningObjFlag(true);
        sc.setCountLimit(0);
        sc.setReturningAttributes(attrIDs);
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration ourResults = null;
        
        try {
	        ourResults = context.search(
	                "ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", filter, sc);
	        while (ourResults.hasMore()){
	            SearchResult sr = (SearchResult)ourResults.next();
	            Attributes attrs = sr.getAttributes();
	            // Results with no attributes are skipped rather than ending the search.
	            if(attrs != null){        
	                String projectGuid = TDSService.getAttributeValue(
	                        "tdsFullyQualifiedObjectId", attrs);
	                String projectName = TDSService.getAttributeValue(
	                        "rdsChangeProjectName", attrs);
	                String parentGuid = TDSService.getAttributeValue(
	                        "rdsChangeProjectParentName", attrs);
	                List<String> admins = TDSService.getAllAttributeValues(
	                        "rdsChangeProjectAdmin", attrs);
	                List<String> editors = TDSService.getAllAttributeValues(
	                        "rdsChangeProjectEditor", attrs);
	                // Each project read costs one role search, one rule search and one extra
	                // search per rule for its attributes.
	                List<ProjectRole> roles = getProjectRoles(context, projectGuid);
	                List<ProjectOrRule> rules = getProjectRules(context, projectGuid); 
	                return new Project(projectGuid, projectName, parentGuid, admins, editors, roles, rules);
	            }
	        }
	        return null;
        } finally {
        	TDSService.closeNamingEnumeration(ourResults);
        }
    }
    
    /**
     * Get information about the project denoted by guid and all of 
     * the project's ancestors. The list will be ordered so that the first 
     * Project in the list is the project with the given guid and the last 
     * project is the ancestor of all ancestors.
     */
    public List<Project> getProjectWithAncestors(String projectGuid) 
        throws NamingException {
        if (PTUtility.getSystemData().isLdapEnabled()) {
            return LdapDataService.getInstance()
                    .getProjectWithAncestors(projectGuid);
        }
        List<Project> ret = Generic.arrayList();
        
        TDSClient client = TDSClient.getInstance();
        LdapContext context = null;
        try {
            context = client.getDerivedContext();
            ret = _getProjectWithAncestors(projectGuid, context);
        
        } catch (CommunicationException e) {
            log.error(e.getMessage());
            log.info("Trying to re-connect to RDS");
            client.releaseTDSDerivedContext(context);
            context = null;
            TDSService.reconnect();
            client = TDSClient.getInstance();
            if (client.getTdsCtx() != null) {
                context = client.getDerivedContext();
                ret = _getProjectWithAncestors(projectGuid, context);
            } else {
                throw new CommunicationException("Unable to contact directory server.");
            }
            
        } finally {
            client.releaseTDSDerivedContext(context);
        }

        return ret;
    }
    
    /**
     * Walks up the parent chain. It starts with the project itself and appends the result of
     * recursing on its parent. Example: C with parent B with parent A gives [C, B, A]. A parent
     * guid that no longer resolves ends the chain there. Each lookup goes through the public
     * getProjectByGuid, which borrows its own context; the context argument is only passed down
     * the recursion.
     */
    private List<Project> _getProjectWithAncestors(
            String projectGuid, LdapContext context) throws NamingException {
        List<Project> ret = Generic.arrayList();
        
        Project project = getProjectByGuid(projectGuid);
        if(project == null) {
            return ret;
        }
        ret.add(project);
        if(project.getParentProjectGuid() != null) {
            ret.addAll(_getProjectWithAncestors(
                    project.getParentProjectGuid(), context));
        }
        
        return ret;
        
    }
    
	/**
	 * Returns every project, either as a flat list or, when inHierarchyOrder is true, as top-level
	 * projects with their descendants attached as children.
	 */
	List<Project> getAllProjects(boolean inHierarchyOrder) 
	        throws NamingException {
        if (PTUtility.getSystemData().isLdapEnabled()) {
            return LdapDataService.getInstance()
                    .getAllProjects(inHierarchyOrder);
        }
	    List<Project> ret = Generic.arrayList();
	    
        TDSClient client = TDSClient.getInstance();
        LdapContext context = null;
        try {
            context = client.getDerivedContext();
            ret = _getProjects(context, inHierarchyOrder, false);
            
        } catch (CommunicationException e) {
            log.error(e.getMessage());
            log.info("Trying to re-connect to RDS");
            client.releaseTDSDerivedContext(context);
            context = null;
            TDSService.reconnect();
            client = TDSClient.getInstance();
            if (client.getTdsCtx() != null) {
                context = client.getDerivedContext();
                ret = _getProjects(context, inHierarchyOrder, false);
            } else {
                throw new CommunicationException("Unable to contact directory server.");
            }
            
        } finally {
            client.releaseTDSDerivedContext(context);
        }
        return ret;
    }
    
    /**
     * Runs one subtree search for all project entries and turns each into a Project, with roles
     * and rules loaded by the per-project searches. It optionally keeps only projects with rules,
     * and records child-to-parent guids so getInHierarchyOrder can nest the list.
     */
    private List<Project> _getProjects(
            LdapContext context, boolean inHierarchyOrder, 
            boolean onlyKeepProjectsWithRules) 
            throws CommunicationException, NamingException {
        List<Project> ret = Generic.arrayList();
        
        String[] attrIDs = {
                "rdsChangeProjectName",
                "rdsChangeProjectParentName",
                "rdsChangeProjectAdmin",
                "rdsChangeProjectEditor",
                "tdsFullyQualifiedObjectId"
        };
        
        SearchControls sc = new SearchControls();
        sc.setReturningObjFlag(true);
        sc.setCountLimit(0);
        sc.setReturningAttributes(attrIDs);
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration ourResults = null;
        // This filter matches only project entries; roles and rules are read separately per
        // project.
        String filter = "(objectclass=rdsChangeProject)";
        Map<String, String> parentMapping = Generic.hashMap();
        try {
	        ourResults = context.search(
	                "ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", filter, sc);
	        while (ourResults.hasMore()){
	            SearchResult sr = (SearchResult)ourResults.next();
	            Attributes attrs = sr.getAttributes();
	            if(attrs != null){        
	                String projectGuid = TDSService.getAttributeValue(
	                        "tdsFullyQualifiedObjectId", attrs);
	                String projectName = TDSService.getAttributeValue(
	                        "rdsChangeProjectName", attrs);
	                String parentGuid = TDSService.getAttributeValue(
	                        "rdsChangeProjectParentName", attrs);
	                List<String> admins = TDSService.getAllAttributeValues(
	                        "rdsChangeProjectAdmin", attrs);
	                List<String> editors = TDSService.getAllAttributeValues(
	                        "rdsChangeProjectEditor", attrs);
	                List<ProjectRole> roles = getProjectRoles(context, projectGuid);
	                List<ProjectOrRule> rules = getProjectRules(context, projectGuid); 
	                
	                // With the filter on, projects whose rule list comes back empty are dropped;
	                // otherwise every project with attributes is kept.
	                if(onlyKeepProjectsWithRules) {
	                    if(!rules.isEmpty()) {
	                        ret.add(new Project(projectGuid, projectName, parentGuid, admins, editors, roles, rules));
	                    }
	                } else {
	                    ret.add(new Project(projectGuid, projectName, parentGuid, admins, editors, roles, rules));
	                }
	                
	                // Only projects with a parent enter the mapping, so roots are never attached
	                // anywhere and stay at the top level.
	                if (parentGuid != null) {
	                    parentMapping.put(projectGuid, parentGuid);
	                }
	            }
	        }
        } finally {
        	TDSService.closeNamingEnumeration(ourResults);
        }
        // Ordering happens after the enumeration is closed, over the complete list.
        return (inHierarchyOrder ? getInHierarchyOrder(ret, parentMapping) 
                : ret);
    }
		
    /**
     * Reads the stored parent guid of one project from the first matching entry. It returns null
     * when no entry matches or the entry has no attributes, which is also the case for a top-level
     * project.
     */
    private String _getProjectParentGuid(
            LdapContext context, Project project) throws NamingException {
        if (PTUtility.getSystemData().isLdapEnabled()) {
            LdapDataService.getInstance().getProjectParentGuid(project);
        }
        // Only the parent attribute is requested, so the result carries nothing else.
        String filter = filterForProject(project.getGuid());
        String[] attrIDs = {"rdsChangeProjectParentName"};           
        SearchControls sc = new SearchControls();
        sc.setReturningObjFlag(true);
        sc.setCountLimit(0);
        sc.setReturningAttributes(attrIDs);
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration ourResults = null;              
        try {
	        ourResults = context.search(
	                "ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", filter, sc);

	        // A project missing from the directory yields null, the same as a project without a
	        // parent; the re-add in _modifyProject then writes no parent attribute.
	        if (!ourResults.hasMore()) {
	            return null;
	        }
	        SearchResult sr = (SearchResult)ourResults.next();            
	        Attributes attrs = sr.getAttributes();
	        if (attrs == null) {
	            return null;
	        }
	        return TDSService.getAttributeValue(
	                "rdsChangeProjectParentName", attrs);
        } finally {
        	TDSService.closeNamingEnumeration(ourResults);
        }
    }
    
    /**
     * Finds every rule entry below the project entry, then builds each rule with its own attribute
     * search. The result is empty when the project has no rules.
     */
    private List<ProjectOrRule> getProjectRules(
            LdapContext context, String projectGuid) 
            throws CommunicationException, NamingException {
        List<ProjectOrRule> ret = Generic.arrayList();

        String[] attrIDs = {"tdsFullyQualifiedObjectId"};
        SearchControls sc = new SearchControls();
        sc.setCountLimit(0);
        sc.setReturningObjFlag(true);
        sc.setReturningAttributes(attrIDs);
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration ourResults = null;
        String filter = "(objectclass=rdsChangeProjectRule)";
        try {
	        ourResults = context.search(
                    "ou=" + projectGuid + "," + "ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", 
                    filter, sc);
            while (ourResults.hasMore()) {                          
                SearchResult sr = (SearchResult)ourResults.next();  
                Attributes attrs = sr.getAttributes();
                // Only the guid of each rule is used here; the rule's contents come from
                // getProjectRule.
                if (attrs != null) {
                    String ruleGuid = TDSService.getAttributeValue(
                            "tdsFullyQualifiedObjectId", attrs);
                    ret.add(getProjectRule(context, projectGuid, ruleGuid));
                }
            }
        } finally {
        	TDSService.closeNamingEnumeration(ourResults);
        }
        return ret;
    }
    
    /**
     * Builds one rule from the attribute entries below its DN, giving each RuleAttribute a name,
     * value and guid. A rule with no attribute entries yields a rule with an empty list.
     */
    private ProjectOrRule getProjectRule(
            LdapContext context, String projectGuid, String ruleGuid)
            throws CommunicationException, NamingException {
        List<RuleAttribute>  ruleAttributes = Generic.arrayList();
        String[] attrIDs = {
                "rdsChangeRuleAttributeName",
                "rdsChangeRuleAttributeValue",
                "tdsFullyQualifiedObjectId"
        };

        SearchControls sc = new SearchControls();
        sc.setCountLimit(0);
        sc.setReturningObjFlag(true);
        sc.setReturningAttributes(attrIDs);
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration ruleAttrResults = null;
        String filter = "(objectclass=rdsChangeRuleAttribute)";
        try {
        	StringBuilder searchBase = new StringBuilder();
        	// The base is the rule's DN, reassembled from both guids. Example: rule r1 in project
        	// p1 gives "tdsFullyQualifiedObjectId=r1,ou=p1,ou=Projects,…".
        	searchBase.append("tdsFullyQualifiedObjectId").append('=').append(ruleGuid);
        	searchBase.append(",ou=");
        	searchBase.append(projectGuid);
        	searchBase.append(',');
        	searchBase.append("ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com");
	        ruleAttrResults = context.search(searchBase.toString(), filter, sc);
            while (ruleAttrResults.hasMore()) {                          
                SearchResult sr = (SearchResult)ruleAttrResults.next();  
                Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    String attrName = TDSService.getAttributeValue(
                            "rdsChangeRuleAttributeName", attrs);
                    String attrValue = TDSService.getAttributeValue(
                            "rdsChangeRuleAttributeValue", attrs);
                    String attrGuid = TDSService.getAttributeValue(
                            "tdsFullyQualifiedObjectId", attrs);
                    ruleAttributes.add(
                            new RuleAttribute(attrName, attrValue, attrGuid));
                }
            }
        } finally {
        	TDSService.closeNamingEnumeration(ruleAttrResults);
        }         
        return new ProjectOrRule(ruleAttributes, ruleGuid);
    }
    
    /**
     * Reads every role entry below the project entry into a ProjectRole, keeping its name, all
     * member values and its guid.
     */
    private List<ProjectRole> getProjectRoles(
            LdapContext context, String projectGuid) 
			throws CommunicationException, NamingException {
    		

        List<ProjectRole> ret = new ArrayList<ProjectRole>();

        String[] attrIDs= {
                "rdsChangeRoleName",
                "rdsChangeDatabaseGuid",
                "rdsChangeUniqueMember",
                "tdsFullyQualifiedObjectId"
        };

        SearchControls sc = new SearchControls();
        sc.setCountLimit(0);
        sc.setReturningObjFlag(true);
        sc.setReturningAttributes(attrIDs);
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration ourResults = null;
        String filter = "(objectclass=rdsChangeProjectRole)";
        try {
            StringBuilder searchBase = new StringBuilder();
            searchBase.append("ou=");
            searchBase.append(projectGuid);
            searchBase.append(',');
            searchBase.append("ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com");
            // Subtree scope below the project entry finds roles at any depth beneath it.
            ourResults = context.search(searchBase.toString(), filter, sc);
            while (ourResults.hasMore()) {                          
                SearchResult sr = (SearchResult)ourResults.next();  
                Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    String roleName = TDSService.getAttributeValue(
                            "rdsChangeRoleName", attrs);
                    List<String> members = TDSService.getAllAttributeValues(
                            "rdsChangeUniqueMember", attrs);
                    String roleGuid = TDSService.getAttributeValue(
                    		"tdsFullyQualifiedObjectId", attrs);

                    ret.add(new ProjectRole(roleName, members, roleGuid));
                }
            }
        } finally {
        	TDSService.closeNamingEnumeration(ourResults);
        }

        return ret;
    }
    

    /**
     * Indexes projects by guid; if two share a guid, the later one in the list wins.
     */
    private static Map<String, Project> mapGuids(List<Project> projects) {
        Map<String, Project> ret = Generic.hashMap();
        for (Project proj : projects) {
            ret.put(proj.getGuid(), proj);
        }
        
        return ret;
    }
    
    /**
     * Attaches each child to its parent Project object, then removes every attached child from the
     * top level; a child whose parent is not loaded stays at the top level. Example: A has no
     * parent, B has parent A, and C has parent B. Then B
     * goes under A, C goes under B, and the result is [A].
     */
    private List<Project> getInHierarchyOrder(
            List<Project> projects, Map<String, String> parentMapping) {
        // The lookup map also becomes the result: attached children are removed from it and what
        // remains is returned.
        Map<String, Project> guidMap = mapGuids(projects);
        List<String> attached = new ArrayList<String>();
        // Only projects that have a parent are visited; each is attached directly to its parent's
        // Project object.
        for (String projectGuid : parentMapping.keySet()) {
            Project child = guidMap.get(projectGuid);
            Project parent = guidMap.get(parentMapping.get(projectGuid));
            if (parent == null) {
                // Parent is not among the loaded projects.
                continue;
            }
            parent.addChild(child);
            attached.add(projectGuid);
        }
        // Removal waits until every child is attached. Removing B early would make C's parent
        // lookup fail in the A, B, C example, leaving C at the top level.
        for (String projectGuid : attached) {
            guidMap.remove(projectGuid);
        }
        
        // The order of the returned top-level projects comes from the map's values, not from the
        // order of the input list.
        return new ArrayList<Project>(guidMap.values());
    }
}
