package com.torlavex.cs.dynamicroles;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.user.UserInfo;

import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Saves projects of project security: a project not stored yet is added under its parent (its name must
 * be free), a stored one is replaced. Every save marks the dynamic privileges as changed.
 */
public class ProjectService
{
	private static final Logger log = Logger.getLogger(ProjectService.class);

	private final LdapDynamicPrivilegesMgr mgr = new LdapDynamicPrivilegesMgr();

	public void saveProject(UserInfo userInfo, Project project, String parentProjectGuid) throws NamingException
	{
		if (mgr.getProject(project.getGuid()) == null)
		{
			if (mgr.doesProjectExist(project.getName()))
				throw new ChangeRuntimeException("A project named '" + project.getName() + "' already exists.");
			mgr.addProject(project, parentProjectGuid);
			log.info(userInfo.getUser() + " added project '" + project.getName() + "'");
		}
		else
		{
			mgr.modifyProject(project);
			log.info(userInfo.getUser() + " modified project '" + project.getName() + "'");
		}
		mgr.updateLastUpdateTime();
	}

	public List<Project> getProjectWithAncestors(String projectGuid) throws NamingException
	{
		return mgr.getProjectWithAncestors(projectGuid);
	}
}
