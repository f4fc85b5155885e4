/*
 * Serializable bean holding a name, its list of privileges and a flag telling whether the name is
 * a group rather than a user; getName serves the Named interface.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cs.util.Named;

import java.io.Serializable;
import java.util.List;

/**
 * Roles and privileges given to a user or group (isForGroup) in every project.
 */
public class GlobalRolesAndPrivilegesAssignment implements Serializable, Named
{
	private static final long serialVersionUID = 1L;

	private String name;
	private List<String> privileges;
	private boolean isForGroup;

	public GlobalRolesAndPrivilegesAssignment()
	{
	}

	public GlobalRolesAndPrivilegesAssignment(String name, List<String> privileges, boolean isForGroup)
	{
		this.name = name;
		// The list is kept as passed, not copied, so later changes by the caller show through
		// getPrivileges.
		this.privileges = privileges;
		this.isForGroup = isForGroup;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public List<String> getPrivileges()
	{
		return privileges;
	}

	public void setPrivileges(List<String> privileges)
	{
		this.privileges = privileges;
	}

	public boolean isForGroup()
	{
		return isForGroup;
	}

	public void setIsForGroup(boolean isForGroup)
	{
		this.isForGroup = isForGroup;
	}
}
