package com.torlavex.cs.dynamicroles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helpers of project security: inherited project admins/editors and which users' group cache is current.
 */
public class ProjectsUtils
{
	private static final Set<String> groupCacheUpdatedUsers = java.util.Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/**
	 * Admins and editors ("admins", "editors") a project inherits from its ancestors. The list holds the
	 * project first, then its parent, grandparent and so on; the project's own names are not included.
	 */
	public static Map<String, List<String>> getInheritedEdtiorsAndAdmins(List<Project> projectWithAncestors)
	{
		List<String> admins = new ArrayList<String>();
		List<String> editors = new ArrayList<String>();
		for (int i = 1; i < projectWithAncestors.size(); i++)
		{
			for (String admin : projectWithAncestors.get(i).getAdmins())
				if (!admins.contains(admin))
					admins.add(admin);
			for (String editor : projectWithAncestors.get(i).getEditors())
				if (!editors.contains(editor))
					editors.add(editor);
		}
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		result.put("admins", admins);
		result.put("editors", editors);
		return result;
	}

	public static boolean isGroupCacheUpdatedForUser(String userId)
	{
		return groupCacheUpdatedUsers.contains(userId);
	}

	public static void setAsCroupCacheUpdated(String userId)
	{
		groupCacheUpdatedUsers.add(userId);
	}
}
