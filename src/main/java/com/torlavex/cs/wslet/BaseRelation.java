package com.torlavex.cs.wslet;

/**
 * Base of the wslets that show the items related to the current CR, task or object. The
 * relation is named by one local parameter whose key gives the source and target kinds, e.g.
 * CCM_PROBLEM_TASK=associated_task; the source item comes from the global parameter
 * problem_number, task_number or cvid.
 */
public abstract class BaseRelation extends Wslet
{
	protected static final int CCM_PROBLEM_PROBLEM = 61;
	protected static final int CCM_PROBLEM_TASK = 62;
	protected static final int CCM_PROBLEM_OBJECT = 63;
	protected static final int CCM_TASK_PROBLEM = 64;
	protected static final int CCM_TASK_TASK = 65;
	protected static final int CCM_TASK_OBJECT = 66;
	protected static final int CCM_OBJECT_PROBLEM = 67;
	protected static final int CCM_OBJECT_TASK = 68;
	protected static final int CCM_OBJECT_OBJECT = 69;

	private static final String[] KEYS = { "CCM_PROBLEM_PROBLEM", "CCM_PROBLEM_TASK", "CCM_PROBLEM_OBJECT",
			"CCM_TASK_PROBLEM", "CCM_TASK_TASK", "CCM_TASK_OBJECT", "CCM_OBJECT_PROBLEM", "CCM_OBJECT_TASK",
			"CCM_OBJECT_OBJECT" };
	private static final String[] SOURCE_IDS = { "problem_number", "task_number", "cvid" };

	/** The relation type of the first relation key among the local parameters; -1 when none. */
	protected int getRelationType()
	{
		for (int i = 0; i < KEYS.length; i++)
			if (getLocalParam(KEYS[i]) != null)
				return CCM_PROBLEM_PROBLEM + i;
		return -1;
	}

	/** The relation name given for the type; null when the type or the name is missing. */
	protected String getRelationName(int relationType)
	{
		if (relationType < CCM_PROBLEM_PROBLEM || relationType > CCM_OBJECT_OBJECT)
			return null;
		String name = (String) getLocalParam(KEYS[relationType - CCM_PROBLEM_PROBLEM]);
		return name == null || name.length() == 0 ? null : name;
	}

	/** The identifier of the source item of the relation; null when it is not given. */
	protected String getIdentifierValue(int relationType)
	{
		if (relationType < CCM_PROBLEM_PROBLEM || relationType > CCM_OBJECT_OBJECT)
			return null;
		return (String) getGlobalParam(SOURCE_IDS[(relationType - CCM_PROBLEM_PROBLEM) / 3]);
	}
}
