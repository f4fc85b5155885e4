package com.torlavex.cs.dynamicroles;

/**
 * One condition of a project rule: a CR attribute name and the value it must have.
 */
public class RuleAttribute
{
	private final String name;
	private final String value;
	private final String guid;

	public RuleAttribute(String name, String value)
	{
		this(name, value, null);
	}

	public RuleAttribute(String name, String value, String guid)
	{
		this.name = name;
		this.value = value;
		this.guid = guid;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public String getGuid()
	{
		return guid;
	}
}
