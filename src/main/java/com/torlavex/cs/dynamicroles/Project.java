/*
 * Models a project with a guid, name, admins, editors, roles and OR-rules, an optional parent
 * guid, and admin and editor lists inherited from elsewhere. The shorter constructors delegate
 * down to the seven-argument one, which is the only place the final fields are assigned. Inherited
 * lists are set through setters after construction, and children are added one at a time, so the
 * caller builds a project tree in separate steps. isAdmin reads both the own and the inherited
 * admins.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.Named;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

@Version("%full_filespec: Project.java,3:java:W#2 %")
public class Project implements Named {
    private final String guid;
    private final String name;
    private final List<String> admins;
    private final List<String> editors;
    private final List<ProjectRole> roles;
    private final List<ProjectOrRule> rules;
    /**
     * Null for projects made through either shorter constructor, since they pass no parent.
     */
    private final String parentProjectGuid;
    /**
     * Stays null until setInheritedAdmins is called, which is why isAdmin tests for null first.
     */
    private List<String> inheritedAdmins;
    private List<String> inheritedEditors;

    private final List<Project> children;

    /**
     * Each call gets a fresh random guid.
     */
    Project(String name, List<String> admins, List<String> editors, List<ProjectRole> roles, List<ProjectOrRule> rules) {
        this(UUID.randomUUID().toString(), name, admins, editors, roles, rules);
    }

    Project(String guid, String name, List<String> admins, List<String> editors, List<ProjectRole> roles, List<ProjectOrRule> rules) {
        this(guid, name, null, admins, editors, roles, rules);
    }

    Project(String guid, String name, String parentProjectGuid, List<String> admins, List<String> editors, List<ProjectRole> roles, List<ProjectOrRule> rules) {
    	this.guid = guid;
        this.parentProjectGuid = parentProjectGuid;
        this.name = name;

        // The four constructor lists are wrapped read-only, so the getters return views on which
        // add or remove throws UnsupportedOperationException.
        this.admins = Collections.unmodifiableList(Generic.arrayList(admins));
        this.editors = Collections.unmodifiableList(Generic.arrayList(editors));
        this.roles = Collections.unmodifiableList(Generic.arrayList(roles));
        this.rules = Collections.unmodifiableList(Generic.arrayList(rules));

        // Unlike the other lists this one stays modifiable: getChildren returns it directly, and
        // addChild appends without touching the child's final parent guid.
        this.children = Generic.arrayList();
    }

    public String getGuid() { return guid; }

	public String getName() { return name; }

	public List<String> getAdmins() { return admins; }

	public List<String> getEditors() { return editors; }

	public List<ProjectOrRule> getRules() { return rules; }
	public String getParentProjectGuid() { return parentProjectGuid; }
	public void setInheritedAdmins(List<String> inheritedAdmins) { this.inheritedAdmins = inheritedAdmins; }
	public void setInheritedEditors(List<String> inheritedEditors) { this.inheritedEditors = inheritedEditors; }

	/**
	 * The user administers the project when named among its admins or the admins it inherits.
	 */
	public boolean isAdmin(UserInfo userInfo) {
		// Own admins are checked first, so for user grace with admins [grace, heidi] the result is
		// true without reading the inherited list.
		return admins.contains(userInfo.getUser()) || (inheritedAdmins != null && inheritedAdmins.contains(userInfo.getUser()));
	}

	/**
	 * Gives one inner list per rule, in rule order. Each inner list is that rule's own attribute
	 * list.
	 */
	public List<List<RuleAttribute>> getListOfListOfRules() {
        List<List<RuleAttribute>> result = Generic.arrayList();
        for (ProjectRule rule : this.rules) {
            result.add(rule.getRuleAttributes());
        }

        return result;
	}

    public List<ProjectRole> getRoles() { return roles; }

    public List<Project> getChildren() { return children; }

    public void addChild(Project child) { this.children.add(child); }
}
