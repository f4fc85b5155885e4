/*
 * Serializable name-plus-privileges value used as a Named item. Equality compares both fields,
 * with null equal only to null, while the hash uses the name alone.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cs.util.Named;

import java.io.Serializable;
import java.util.List;

/**
 * A dynamic role: a name and the privileges it grants. Two roles are equal when name and privileges match.
 */
public class Role implements Serializable, Named
{
	private static final long serialVersionUID = 1L;

	private String name;
	private List<String> privileges;

	public Role()
	{
	}

	public Role(String name, List<String> privileges)
	{
		this.name = name;
		this.privileges = privileges;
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

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Role))
			return false;
		Role other = (Role) o;
		// Privileges compare with List.equals, so the same privileges in another order make two
		// roles unequal.
		return (name == null ? other.name == null : name.equals(other.name))
				&& (privileges == null ? other.privileges == null : privileges.equals(other.privileges));
	}

	@Override
	public int hashCode()
	{
		// Hashing by name alone stays consistent with equals, since equal roles have equal names;
		// roles sharing a name but differing in privileges share a bucket.
		return name == null ? 0 : name.hashCode();
	}
}
