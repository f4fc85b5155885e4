package com.torlavex.cs.dynamicroles;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * The users and groups that project security can give privileges to: the members of every project role.
 */
public class ProjectSecurityUsers
{
	private static final Logger log = Logger.getLogger(ProjectSecurityUsers.class);

	public static List<String> getAllPotentialUsers()
	{
		Set<String> members = new LinkedHashSet<String>();
		try
		{
			for (Project project : new LdapProjectService().getAllProjects(false))
				for (ProjectRole role : project.getRoles())
					members.addAll(role.getMembers());
		}
		catch (NamingException e)
		{
			log.error("Failed to read the project role members.", e);
		}
		return new ArrayList<String>(members);
	}
}
