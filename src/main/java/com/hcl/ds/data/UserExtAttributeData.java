package com.hcl.ds.data;

import java.io.Serializable;

/**
 * A user's extended preference data as kept in the local store: the XML of the home pages, browsable
 * queries and (for _SYSTEM_PREFERENCES) their assignments.
 */
public class UserExtAttributeData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String homePages;
	public String homePagesAssignments;
	public String browsableQueries;
	public String browsableQueryAssignments;
}
