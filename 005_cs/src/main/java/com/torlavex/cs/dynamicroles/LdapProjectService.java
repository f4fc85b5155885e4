/*
 * Stores change-management projects as LDAP entries under one fixed projects container, and reads
 * them back. Each package-level operation takes a derived context from the TDSClient singleton and
 * runs a private worker. On CommunicationException it releases that context, calls
 * TDSService.reconnect and retries once with a fresh context; it throws NamingException if the
 * client then has no TDS context. Writes bind a project entry named by its GUID, then role and
 * rule entries below it, then rule-attribute entries below each rule. Reads rebuild projects
 * through nested subtree searches and nest them by parent name.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ldap.DuplicateUserException;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.util.CollectionMapper;
import com.torlavex.cs.util.Generic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.naming.Binding;
import javax.naming.CommunicationException;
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

@Version("%full_filespec: LdapProjectService.java,3:java:W#1 %")
class LdapProjectService {
    private static final Logger log = Logger.getLogger(LdapProjectService.class);

    /**
     * Adds one project subtree. When parentName is null, no parent attribute is written. The retry
     * block below is the same in modifyProject, deleteProject, getProjectsWithRules and
     * getAllProjects, so a change here usually belongs in all five.
     */
    void addProject(final Project project, final String parentName) throws NamingException {
	TDSClient cliObj = TDSClient.getInstance();
	LdapContext ctx = null;
	try {
	    ctx = cliObj.getDerivedContext();
	    _addProject(ctx, project, parentName);
	} catch (CommunicationException cEx) {
	    log.error(cEx.getMessage());
	    log.info("Trying to re-connect to RDS");
	    // The failed context is released here, and ctx is nulled, so that the finally block does
	    // not release the same context a second time.
	    cliObj.releaseTDSDerivedContext(ctx);
	    ctx = null;
	    TDSService.reconnect();
	    cliObj = TDSClient.getInstance();
	    // Only one retry is made. A second CommunicationException from the retried worker reaches
	    // the caller unchanged.
	    if (cliObj.getTdsCtx() != null) {
		ctx = cliObj.getDerivedContext();
		_addProject(ctx, project, parentName);
	    } else {
		throw new NamingException("Unable to contact TDS");
	    }
	} finally {
	    cliObj.releaseTDSDerivedContext(ctx);
	}
    }

    /**
     * The project DN is "ou=<guid>," followed by the container. For a guid of "p1" that is
     * "ou=p1,ou=Projects,ou=Application Data,...". The GUID is also stored as
     * tdsFullyQualifiedObjectId, which is the id that the read path later uses to find the
     * project's roles and rules.
     */
    private void _addProject(final LdapContext ctx, final Project project, final String parentName)
	    throws CommunicationException, NamingException {
	final StringBuilder name = new StringBuilder();
	name.append("ou").append("=").append(project.getGuid()).append(",");
	name.append("ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com");

	// The true argument makes attribute ids case-insensitive, so a lookup of "OU" and a lookup of
	// "ou" find the same attribute.
	final Attributes entry = new BasicAttributes(true);

	Attribute objclassSet = new BasicAttribute("objectclass");
	objclassSet.add("top");
	objclassSet.add("rdsChangeProject");
	objclassSet.add("organizationalUnit");
	entry.put(objclassSet);

	final Attribute ou = new BasicAttribute("ou");
	ou.add(project.getGuid());
	entry.put(ou);

	final Attribute id = new BasicAttribute("tdsFullyQualifiedObjectId");
	id.add(project.getGuid());
	entry.put(id);

	final Attribute nameAttr = new BasicAttribute("rdsChangeProjectName");
	nameAttr.add(project.getName());
	entry.put(nameAttr);

	if (parentName != null) {
	    final Attribute parentNameAttr = new BasicAttribute("rdsChangeProjectParentName");
	    parentNameAttr.add(parentName);
	    entry.put(parentNameAttr);
	}

	// An empty admin list leaves the attribute out completely, because an LDAP attribute must
	// carry at least one value. The editor block below follows the same rule.
	if (!project.getAdmins().isEmpty()) {
	    final Attribute admins = new BasicAttribute("rdsChangeProjectAdmin");
	    for (final String admin : project.getAdmins()) {
		admins.add(admin);
	    }
	    entry.put(admins);
	}

	if (!project.getEditors().isEmpty()) {
	    final Attribute editors = new BasicAttribute("rdsChangeProjectEditor");
	    for (final String editor : project.getEditors()) {
		editors.add(editor);
	    }
	    entry.put(editors);
	}

	// The project entry must exist before its children are bound, because every role DN and every
	// rule DN is built beneath this name.
	ctx.bind(name.toString(), null, entry);
	try {
	    for (final ProjectRole role : project.getRoles()) {
		addProjectRole(ctx, name.toString(), role);
	    }

	    for (final ProjectRule rule : project.getRules()) {
		addProjectRule(ctx, name.toString(), rule);
	    }
	} catch (final NamingException nEx) {
	    deleteProject(project); // Clean up
	    throw nEx;
	}
    }

    /**
     * Each role gets a fresh random UUID, used both as its RDN value and as its stored id. This
     * gives DNs such as "tdsFullyQualifiedObjectId=<uuid>,ou=p1,ou=Projects,...". The database
     * GUID is optional, and an empty member list is left out.
     */
    private void addProjectRole(final LdapContext ctx, final String projectName, final ProjectRole role)
	    throws NamingException {
	final String id = UUID.randomUUID().toString();
	final StringBuilder name = new StringBuilder();
	name.append("tdsFullyQualifiedObjectId").append("=").append(id).append(",").append(projectName);

	final Attributes entry = new BasicAttributes(true);

	final Attribute objclassSet = new BasicAttribute("objectclass");
	objclassSet.add("top");
	objclassSet.add("rdsChangeProjectRole");
	entry.put(objclassSet);

	final Attribute roleName = new BasicAttribute("rdsChangeRoleName");
	roleName.add(role.getRoleName());
	entry.put(roleName);

	final Attribute fqoid = new BasicAttribute("tdsFullyQualifiedObjectId");
	fqoid.add(id);
	entry.put(fqoid);

	if (role.getDatabaseGuid() != null) {
	    final Attribute dbGuid = new BasicAttribute("rdsChangeDatabaseGuid");
	    dbGuid.add(role.getDatabaseGuid());
	    entry.put(dbGuid);
	}

	if (!role.getMembers().isEmpty()) {
	    final Attribute users = new BasicAttribute("rdsChangeUniqueMember");
	    for (final String user : role.getMembers()) {
		users.add(user);
	    }
	    entry.put(users);
	}

	ctx.bind(name.toString(), null, entry);
    }

    /**
     * The rule entry carries only its object classes and its id. The rule's content lives in one
     * child entry per rule attribute. The rule must be bound before those children, because their
     * DNs extend ruleDn.
     */
    private void addProjectRule(final LdapContext ctx, final String projectName, final ProjectRule rule)
	    throws NamingException {

	/*
	 * there is one ruleAttribute child for each ruleAttr within the rule.
	 */
	final String id = UUID.randomUUID().toString();
	final StringBuilder ruleDn = new StringBuilder();
	ruleDn.append("tdsFullyQualifiedObjectId").append("=").append(id).append(",").append(projectName);

	final Attributes entry = new BasicAttributes(true);

	final Attribute objclassSet = new BasicAttribute("objectclass");
	objclassSet.add("top");
	objclassSet.add("rdsChangeProjectRule");
	entry.put(objclassSet);

	final Attribute fqoid = new BasicAttribute("tdsFullyQualifiedObjectId");
	fqoid.add(id);
	entry.put(fqoid);

	ctx.bind(ruleDn.toString(), null, entry);
	for (final RuleAttribute ruleAttr : rule.getRuleAttributes()) {
	    addRuleAttribute(ctx, ruleDn.toString(), ruleAttr);
	}
    }

    /**
     * The attribute name is always written. The value attribute is written only when it is
     * non-null, so a null value is stored as a missing attribute.
     */
    private void addRuleAttribute(final LdapContext ctx, final String rule, final RuleAttribute ra)
	    throws NamingException {
	final String id = UUID.randomUUID().toString();
	final StringBuilder ruleDn = new StringBuilder();
	ruleDn.append("tdsFullyQualifiedObjectId").append("=").append(id).append(",").append(rule);

	final Attributes entry = new BasicAttributes(true);

	final Attribute objclassSet = new BasicAttribute("objectclass");
	objclassSet.add("top");
	objclassSet.add("rdsChangeRuleAttribute");
	entry.put(objclassSet);

	final Attribute fqoid = new BasicAttribute("tdsFullyQualifiedObjectId");
	fqoid.add(id);
	entry.put(fqoid);

	final Attribute ruleAttrName = new BasicAttribute("rdsChangeRuleAttributeName");
	ruleAttrName.add(ra.getName());
	entry.put(ruleAttrName);

	if (ra.getValue() != null) {
	    final Attribute ruleAttrValue = new BasicAttribute("rdsChangeRuleAttributeValue");
	    ruleAttrValue.add(ra.getValue());
	    entry.put(ruleAttrValue);
	}

	ctx.bind(ruleDn.toString(), null, entry);
    }

    /**
     * Replaces a stored project with the given one, using the same single reconnect-and-retry as
     * addProject.
     */
    void modifyProject(final Project project) throws NamingException {
	TDSClient cliObj = TDSClient.getInstance();
	LdapContext ctx = null;
	try {
	    ctx = cliObj.getDerivedContext();
	    _modifyProject(ctx, project);
	} catch (CommunicationException cEx) {
	    log.error(cEx.getMessage());
	    log.info("Trying to re-connect to RDS");
	    cliObj.releaseTDSDerivedContext(ctx);
	    ctx = null;
	    TDSService.reconnect();
	    cliObj = TDSClient.getInstance();
	    if (cliObj.getTdsCtx() != null) {
		ctx = cliObj.getDerivedContext();
		_modifyProject(ctx, project);
	    } else {
		throw new NamingException("Unable to contact TDS");
	    }
	} finally {
	    cliObj.releaseTDSDerivedContext(ctx);
	}
    }

    /**
     * The parent name is read before the delete, because the deleted entry is the only place it is
     * stored. ctx serves only that lookup. deleteProject and addProject each acquire and release
     * their own context.
     */
    private void _modifyProject(final LdapContext ctx, final Project project) throws CommunicationException,
	    NamingException {
	// This is a little complicated to do through LDAP so will just blow
	// everything away
	// and snap the project back into shape
	final String parentName = _getProjectParentName(ctx, project.getName());
	deleteProject(project);
	addProject(project, parentName);
    }

    /**
     * Deletes the project that carries the given project's name, together with everything below
     * it, with the same single reconnect-and-retry.
     */
    void deleteProject(final Project project) throws NamingException {
	TDSClient cliObj = TDSClient.getInstance();
	LdapContext ctx = null;
	try {
	    ctx = cliObj.getDerivedContext();
	    _deleteProject(ctx, project);
	} catch (CommunicationException cEx) {
	    log.error(cEx.getMessage());
	    log.info("Trying to re-connect to RDS");
	    cliObj.releaseTDSDerivedContext(ctx);
	    ctx = null;
	    TDSService.reconnect();
	    cliObj = TDSClient.getInstance();
	    if (cliObj.getTdsCtx() != null) {
		ctx = cliObj.getDerivedContext();
		_deleteProject(ctx, project);
	    } else {
		throw new NamingException("Unable to contact TDS");
	    }
	} finally {
	    cliObj.releaseTDSDerivedContext(ctx);
	}
    }

    /**
     * The project is located by its name, not by its GUID. The name "a(b" yields the filter
     * "(&(objectclass=rdsChangeProject)(rdsChangeProjectName=a\28b))" once it has been escaped.
     */
    private void _deleteProject(final LdapContext ctx, final Project project) throws CommunicationException,
	    NamingException {
	final StringBuilder filterBuilder = new StringBuilder();
	// Search for the project; there should only ever be one.
	filterBuilder.append("(&(objectclass=rdsChangeProject)");
	filterBuilder.append("(").append("rdsChangeProjectName").append("=");
	filterBuilder.append(escapeFilterValue(project.getName())).append("))");

	String projDnStr = null;
	try {
	    projDnStr = TDSService.getDn(
		    "ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
		    filterBuilder.toString(), true);
	} catch (final DuplicateUserException dupeUser) {
	    log.error("Filter '" + filterBuilder.toString()
		    + "' found more than one object, filter must be more specific.", dupeUser);
	    return;
	}
	// The lookup yields a context rooted at the project entry. The finally block closes it even
	// when the recursive delete fails.
	final LdapContext projContext = (LdapContext) ctx.lookup(projDnStr);
	try {
	    deleteRecursively(projContext);
	} finally {
	    projContext.close();
	}
    }

    /**
     * Deletes the entry named by ctx, depth first: every child that is bound as an LdapContext is
     * emptied and removed before its parent. The order matters because LDAP refuses to delete an
     * entry that still has children. Each child context is closed after its own subtree is done.
     */
    static void deleteRecursively(final LdapContext ctx) throws NamingException {
	final NamingEnumeration<Binding> children = ctx.listBindings("");
	try {
	    while (children.hasMore()) {
		final Binding binding = children.next();
		if (binding.getObject() instanceof LdapContext) {
		    final LdapContext child = (LdapContext) binding.getObject();
		    try {
			deleteRecursively(child);
		    } finally {
			child.close();
		    }
		}
	    }
	} finally {
	    // The child enumeration is closed before the unbind of the entry it listed.
	    TDSService.closeNamingEnumeration(children);
	}
	// An empty name unbinds the entry that this context itself is bound to.
	ctx.unbind("");
    }

    /**
     * Returns only projects that have at least one rule. Filtering happens in _getProjects, and
     * the retry matches addProject.
     */
    List<Project> getProjectsWithRules() throws NamingException {
	final List<Project> projects = Generic.arrayList();
	TDSClient cliObj = TDSClient.getInstance();
	LdapContext ctx = null;
	try {
	    ctx = cliObj.getDerivedContext();
	    return _getProjects(ctx, true);
	} catch (CommunicationException cEx) {
	    log.error(cEx.getMessage());
	    log.info("Trying to re-connect to RDS");
	    cliObj.releaseTDSDerivedContext(ctx);
	    ctx = null;
	    TDSService.reconnect();
	    cliObj = TDSClient.getInstance();
	    if (cliObj.getTdsCtx() != null) {
		ctx = cliObj.getDerivedContext();
		return _getProjects(ctx, true);
	    } else {
		throw new NamingException("Unable to contact TDS");
	    }
	} finally {
	    cliObj.releaseTDSDerivedContext(ctx);
	}
    }

    /**
     * Returns every project, whether or not it has rules, nested by parent name.
     */
    List<Project> getAllProjects() throws NamingException {
	final List<Project> projects = Generic.arrayList();
	TDSClient cliObj = TDSClient.getInstance();
	LdapContext ctx = null;
	try {
	    ctx = cliObj.getDerivedContext();
	    return _getProjects(ctx, false);
	} catch (CommunicationException cEx) {
	    log.error(cEx.getMessage());
	    log.info("Trying to re-connect to RDS");
	    cliObj.releaseTDSDerivedContext(ctx);
	    ctx = null;
	    TDSService.reconnect();
	    cliObj = TDSClient.getInstance();
	    if (cliObj.getTdsCtx() != null) {
		ctx = cliObj.getDerivedContext();
		return _getProjects(ctx, false);
	    } else {
		throw new NamingException("Unable to contact TDS");
	    }
	} finally {
	    cliObj.releaseTDSDerivedContext(ctx);
	}
    }

    /**
     * Each project entry under the container costs two further searches, one for its roles and one
     * for its rules. The total work therefore grows with the number of projects. The hierarchy map
     * records name to parentName for every project found, including projects that the withRules
     * filter drops.
     */
    private List<Project> _getProjects(final LdapContext ctx, final boolean withRules) throws CommunicationException,
	    NamingException {
	final String[] returnedAtts = { "rdsChangeProjectName", "rdsChangeProjectParentName",
		"rdsChangeProjectAdmin", "rdsChangeProjectEditor", "tdsFullyQualifiedObjectId" };

	final List<Project> projects = Generic.arrayList();
	final SearchControls ctls = new SearchControls();
	ctls.setReturningObjFlag(true);
	// A count limit of 0 means no limit on the client side, so all matching projects are returned.
	ctls.setCountLimit(0);
	ctls.setReturningAttributes(returnedAtts);
	ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
	final String filter = "(objectclass=rdsChangeProject)";
	String name;
	String parentName;
	String id;
	Attributes attrs;
	List<String> admins;
	List<String> editors;
	List<ProjectRole> roles;
	List<ProjectRule> rules;
	final Map<String, String> hierarchy = Generic.hashMap();
	NamingEnumeration<SearchResult> enumeration = null;
	try {
	    enumeration = ctx.search(
		    "ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", filter,
		    ctls);
	    while (enumeration.hasMore()) {
		final SearchResult result = enumeration.next();
		attrs = result.getAttributes();
		// A result that has no attributes is skipped and contributes nothing to the list or to the
		// hierarchy.
		if (attrs == null) {
		    continue;
		}
		id = TDSService.getAttributeValue("tdsFullyQualifiedObjectId", attrs);
		name = TDSService.getAttributeValue("rdsChangeProjectName", attrs);
		parentName = TDSService.getAttributeValue("rdsChangeProjectParentName", attrs);
		admins = TDSService.getAllAttributeValues("rdsChangeProjectAdmin", attrs);
		editors = TDSService.getAllAttributeValues("rdsChangeProjectEditor", attrs);
		// id is the project's stored tdsFullyQualifiedObjectId. _addProject sets it equal to the
		// GUID in the project's ou RDN, so id can rebuild the project DN for the role and rule
		// searches.
		roles = getProjectRoles(ctx, id);
		rules = getProjectRules(ctx, id);
		if (withRules) {
		    if (!rules.isEmpty()) {
			projects.add(new Project(id, name, admins, editors, roles, rules));
		    }
		} else {
		    projects.add(new Project(id, name, admins, editors, roles, rules));
		}
		if (parentName != null) {
		    hierarchy.put(name, parentName);
		}
	    }
	} finally {
	    TDSService.closeNamingEnumeration(enumeration);
	}
	// Projects A, B and C, where B's parent is A and C's parent is B, give hierarchy {B:A, C:B}.
	// The result is [A], with B nested under A and C nested under B.
	return getInHierarchyOrder(projects, hierarchy);
    }

    /**
     * Reads the parent name from the first project that matches the name. It returns null when no
     * project matches or when that result has no attributes.
     */
    private String _getProjectParentName(final LdapContext ctx, final String name) throws NamingException {
	String parentName = null;
	String filter = null;
	final String[] returnedAtts = { "rdsChangeProjectParentName" };
	filter = "(&(objectclass=rdsChangeProject)" + "(" + "rdsChangeProjectName" + "=" + escapeFilterValue(name)
		+ "))";
	final SearchControls ctls = new SearchControls();
	ctls.setReturningObjFlag(true);
	ctls.setCountLimit(0);
	ctls.setReturningAttributes(returnedAtts);
	ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
	NamingEnumeration<SearchResult> enumeration = null;
	try {
	    enumeration = ctx.search(
		    "ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", filter,
		    ctls);
	    if (enumeration.hasMore()) {
		final SearchResult result = enumeration.next();
		final Attributes attrs = result.getAttributes();
		if (attrs == null) {
		    return null;
		}
		parentName = TDSService.getAttributeValue("rdsChangeProjectParentName", attrs);
	    }
	} finally {
	    TDSService.closeNamingEnumeration(enumeration);
	}
	return parentName;
    }

    /**
     * The search is rooted at the project entry "ou=<projectId>,...". Its subtree scope reaches
     * the rule entries, and the objectclass filter skips the roles and rule attributes that sit
     * alongside them.
     */
    private List<ProjectRule> getProjectRules(final LdapContext ctx, final String projectId)
	    throws CommunicationException, NamingException {

	final List<ProjectRule> rules = Generic.arrayList();
	final String[] returnedAtts = { "tdsFullyQualifiedObjectId" };
	final SearchControls ctls = new SearchControls();
	ctls.setCountLimit(0);
	ctls.setReturningObjFlag(true);
	ctls.setReturningAttributes(returnedAtts);
	ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
	final String filter = "(objectclass=rdsChangeProjectRule)";
	NamingEnumeration<SearchResult> enumeration = null;
	try {
	    final StringBuilder nameBuilder = new StringBuilder();
	    nameBuilder.append("ou").append("=").append(projectId).append(",");
	    nameBuilder.append("ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com");
	    enumeration = ctx.search(nameBuilder.toString(), filter, ctls);
	    while (enumeration.hasMore()) {
		final SearchResult result = enumeration.next();
		final Attributes attrs = result.getAttributes();
		if (attrs == null) {
		    continue;
		}
		final String id = TDSService.getAttributeValue("tdsFullyQualifiedObjectId", attrs);
		// The rule's DN is rebuilt from projectId and the rule's stored id. This works because
		// addProjectRule uses the same UUID for both the RDN and the stored attribute.
		rules.add(getProjectRule(ctx, projectId, id));
	    }
	} finally {
	    TDSService.closeNamingEnumeration(enumeration);
	}
	return rules;
    }

    /**
     * The search base is "tdsFullyQualifiedObjectId=<ruleId>,ou=<projectId>,..." followed by the
     * container, which is the DN that addProjectRule bound. Every rule-attribute entry below it
     * becomes one RuleAttribute, in the order the directory returns them.
     */
    private ProjectRule getProjectRule(final LdapContext ctx, final String projectId, final String ruleId)
	    throws CommunicationException, NamingException {

	final List<RuleAttribute> ruleAttrs = Generic.arrayList();

	final String[] returnedAtts = { "rdsChangeRuleAttributeName", "rdsChangeRuleAttributeValue" };
	final SearchControls ctls = new SearchControls();
	ctls.setCountLimit(0);
	ctls.setReturningObjFlag(true);
	ctls.setReturningAttributes(returnedAtts);
	ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

	final String filter = "(objectclass=rdsChangeRuleAttribute)";

	NamingEnumeration<SearchResult> enumeration = null;
	try {
	    final StringBuilder ruleBuilder = new StringBuilder();
	    ruleBuilder.append("tdsFullyQualifiedObjectId").append("=").append(ruleId);
	    ruleBuilder.append(",").append("ou").append("=").append(projectId).append(",");
	    ruleBuilder.append("ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com");
	    enumeration = ctx.search(ruleBuilder.toString(), filter, ctls);
	    while (enumeration.hasMore()) {
		final SearchResult result = enumeration.next();
		final Attributes attrs = result.getAttributes();
		if (attrs == null) {
		    continue;
		}
		final String attrName = TDSService.getAttributeValue("rdsChangeRuleAttributeName", attrs);
		final String attrValue = TDSService.getAttributeValue("rdsChangeRuleAttributeValue", attrs);
		ruleAttrs.add(new RuleAttribute(attrName, attrValue));
	    }
	} finally {
	    TDSService.closeNamingEnumeration(enumeration);
	}
	return new ProjectRule(ruleAttrs);
    }

    /**
     * Collects one ProjectRole per role entry under the project. Members are read as a
     * multi-valued attribute. The database GUID comes from the optional attribute that
     * addProjectRole writes only when it is set.
     */
    private List<ProjectRole> getProjectRoles(final LdapContext ctx, final String projectId)
	    throws CommunicationException, NamingException {

	final List<ProjectRole> roles = new ArrayList<ProjectRole>();
	final String[] returnedAtts = { "rdsChangeRoleName", "rdsChangeDatabaseGuid", "rdsChangeUniqueMember" };
	final SearchControls ctls = new SearchControls();
	ctls.setCountLimit(0);
	ctls.setReturningObjFlag(true);
	ctls.setReturningAttributes(returnedAtts);
	ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
	final String filter = "(objectclass=rdsChangeProjectRole)";
	NamingEnumeration<SearchResult> enumeration = null;
	String roleName;
	List<String> groupMembers;
	String databaseUUID;
	try {
	    final StringBuilder nameBuilder = new StringBuilder();
	    nameBuilder.append("ou").append("=").append(projectId).append(",");
	    nameBuilder.append("ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com");
	    enumeration = ctx.search(nameBuilder.toString(), filter, ctls);
	    while (enumeration.hasMore()) {
		final SearchResult result = enumeration.next();
		final Attributes attrs = result.getAttributes();
		if (attrs == null) {
		    continue;
		}
		roleName = TDSService.getAttributeValue("rdsChangeRoleName", attrs);
		databaseUUID = TDSService.getAttributeValue("rdsChangeDatabaseGuid", attrs);
		groupMembers = TDSService.getAllAttributeValues("rdsChangeUniqueMember", attrs);
		roles.add(new ProjectRole(roleName, groupMembers, databaseUUID));
	    }
	} finally {
	    TDSService.closeNamingEnumeration(enumeration);
	}
	return roles;
    }

    private List<Project> getInHierarchyOrder(final List<Project> projects, final Map<String, String> hierarchy) {
	// Every child whose parent is listed is attached to it by name, then removed from the top-level
	// map, so the returned list holds only projects with no listed parent. Parents and children are
	// matched by project name, not by id.
	final Map<String, Project> projectMap = CollectionMapper.mapNamesToObjects(projects);
	final List<String> attached = Generic.arrayList();
	// A child is attached only when its parent's name is in the map. When the parent was dropped,
	// for example by the withRules filter, the child stays at the top level.
	for (final String name : hierarchy.keySet()) {
	    final Project child = projectMap.get(name);
	    final Project parent = projectMap.get(hierarchy.get(name));
	    if (parent != null) {
		parent.addChild(child);
		attached.add(name);
	    }
	}

	// Attached children are removed only after the loop, so a project can be attached under its
	// parent and still act as the parent of its own children during the loop.
	for (final String name : attached) {
	    projectMap.remove(name);
	}

	return new ArrayList<Project>(projectMap.values());
    }

    // Escapes the characters that are special inside an LDAP search filter value (RFC 4515).
    private static String escapeFilterValue(final String value) {
	// A null value passes through as null instead of becoming an empty string.
	if (value == null) {
	    return null;
	}
	final StringBuilder escaped = new StringBuilder();
	// Each special character becomes a backslash followed by two hex digits. "a*b" becomes
	// "a\2ab", so the asterisk is matched literally rather than acting as a wildcard.
	for (final char c : value.toCharArray()) {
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
}
