/*
 * Holds one role of a project: its name, a database guid and a read-only member list, all fixed at
 * construction.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;

import java.util.Collections;
import java.util.List;

@Version("%full_filespec: ProjectRole.java,1:java:W#1 %")
public class ProjectRole {
	private final String roleName;
	private final String databaseGuid;
	private final List<String> members;

    /**
     * Arguments come as name, members, guid, and getGuid returns that last argument.
     */
    ProjectRole(String roleName, List<String> members, String databaseGuid) {
        this.databaseGuid = databaseGuid;

        this.members = Collections.unmodifiableList(Generic.arrayList(members));

        this.roleName = roleName;
    }

    public String getGuid() {
    	return databaseGuid;
    }

    public String getRoleName() {
        return roleName;
    }

    public List<String> getMembers() {
        return members;
    }
}
