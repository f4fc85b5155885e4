package com.torlavex.cs.audit;

import java.util.Collection;

/**
 * Audit record of one dynamic role that was added, modified or deleted: its name and its
 * privileges before and after the change.
 */
public class AuditRoleDetail
{
    private final String roleName;
    private final Collection<String> previousPrivileges;
    private final Collection<String> privileges;

    public AuditRoleDetail(String roleName, Collection<String> previousPrivileges, Collection<String> privileges)
    {
        this.roleName = roleName;
        this.previousPrivileges = previousPrivileges;
        this.privileges = privileges;
    }
}
