/*
 * Names the directory locations, object classes and attribute names used to store dynamic roles,
 * global privileges, projects, project rules, project roles and rule attributes. Each search base
 * sits below the same application data subtree that LdapDynamicPrivilegesMgr searches for the
 * config entry.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;

@Version("%full_filespec: LdapDynamicPrivilegesConstants.java,2:java:W#1 %")
class LdapDynamicPrivilegesConstants
{
    //Global Privilege Group Of definitions
    static final String ROLE_SEARCH_BASE = "ou=Roles,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
    static final String ROLE_NAME = "rdsChangeRoleName";

    /**
     * Global privilege groups are kept in their own subtree, beside roles and projects rather than
     * under them.
     */
    static final String GLOBAL_PRIVILEGE_SEARCH_BASE = "ou=Global Privileges,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
    static final String GROUP_OF_PRIVILEGES_OBJECTCLASS = "rdsChangeGroupOfPrivileges";
    static final String PRIVILEGE_NAME = "rdsChangePrivilege";

    //Project definitions
    static final String PROJECT_SEARCH_BASE = "ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
    static final String PROJECT_OBJECTCLASS = "rdsChangeProject";
    static final String PROJECT_NAME = "rdsChangeProjectName";
    /**
     * A project records its parent by name, the same name form that addProject's parentName
     * argument takes.
     */
    static final String PROJECT_PARENT_NAME = "rdsChangeProjectParentName";
    static final String PROJECT_ADMIN = "rdsChangeProjectAdmin";
    static final String PROJECT_EDITOR = "rdsChangeProjectEditor";

    //ProjectRule definitions
    static final String PROJECT_RULE_OBJECTCLASS = "rdsChangeProjectRule";

    //ProjectRole definitions
    static final String PROJECT_ROLE_OBJECTCLASS = "rdsChangeProjectRole";
    /**
     * Attribute behind a project role's database GUID; the provider matches it against the GUID
     * resolved from the caller's qualifier.
     */
    static final String DATABASE_GUID = "rdsChangeDatabaseGuid";
    /**
     * Attribute listing a project role's members, which the provider compares case-insensitively
     * with user and group names.
     */
    static final String UNIQUE_MEMBER = "rdsChangeUniqueMember";

    //RuleAttributes definitions
    static final String RULE_ATTRIBUTE_OBJECTCLASS = "rdsChangeRuleAttribute";
    /**
     * Name and value attributes of a rule attribute, the pair each RuleAttribute is built from.
     */
    static final String RULE_ATTRIBUTE_NAME = "rdsChangeRuleAttributeName";
    static final String RULE_ATTRIBUTE_VALUE = "rdsChangeRuleAttributeValue";
}
