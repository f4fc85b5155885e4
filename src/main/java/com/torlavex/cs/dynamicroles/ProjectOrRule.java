package com.torlavex.cs.dynamicroles;

import java.util.List;

/**
 * A project rule with its own guid: a CR belongs to the project when it matches all the rule's attributes;
 * the project's rules are alternatives.
 */
public class ProjectOrRule extends ProjectRule
{
	private final String guid;

	public ProjectOrRule(List<RuleAttribute> attributes, String guid)
	{
		super(attributes);
		this.guid = guid;
	}

	public String getGuid()
	{
		return guid;
	}
}
