/*
 * Saves a project that the browser sends as JSON in the "project" request parameter.
 * projectFromJson builds a Project from name, guid, admins, editors and the nested roles and
 * rules. The project service then saves it, under the optional "parentGuid". The answer is a JSON
 * success or failure written through JsonProjectUtil; only a missing "project" parameter is thrown
 * as a ServletException.
 */
package com.torlavex.cs.dynamicroles;

import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.actions.TokenBasedAction;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Version("%full_filespec: SaveProjectAction.java,17:java:W#1 %")
public class SaveProjectAction extends TokenBasedAction
{
	private final static Logger log = Logger.getLogger(SaveProjectAction.class);

	@Override
	public ActionForward executeForUser(UserInfo userInfo, ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException, IOException
	{
		// Marks the JSON reply as not cacheable.
		response.addHeader("Cache-Control", "no-cache");

		String projectString = request.getParameter("project");
		// This is the only input error thrown instead of answered as JSON.
		if (projectString == null)
			throw new ServletException("Missing JSON 'project' data.");

		Project project;
		// Any failure while parsing or converting becomes a JSON failure with the exception's
		// message. This includes a missing name or guid, which fails at replaceAll, or a value of
		// the wrong type, which fails a cast.
		try
		{
			JSONObject projectJson = JSONObject.parse(projectString);
			project = projectFromJson(projectJson);
		}
		catch (Exception e)
		{
			log.error("Failed to read project JSON from web.", e);
			return JsonProjectUtil.sendJsonResult(false, e.getMessage(), response);
		}

		try
		{
			// The parent guid may be absent, in which case null is passed on.
			String parentProjectGuid = request.getParameter("parentGuid");
			
			ServiceLocator.projectService().saveProject(userInfo, project, parentProjectGuid);
			
			// The success reply also carries whether the user administers the saved project.
			String message = PTUtility.getStringProvider().getResourceString("savedX", project.getName());
			return JsonProjectUtil.sendJsonResultWithIsAdmin(true, message, project.isAdmin(userInfo), response);
		}
		catch (ChangeRuntimeException e)
		{
			// Expected save errors are logged only at debug level; others are logged at error
			// level, but both return their message.
			log.debug("Failed to save project", e);
			return JsonProjectUtil.sendJsonResult(false, e.getMessage(), response);
		}
		catch (Exception e)
		{
			log.error("Failed to save project.", e);
			return JsonProjectUtil.sendJsonResult(false, e.getMessage(), response);
		}
	}

	@SuppressWarnings("unchecked")
	private static Project projectFromJson(JSONObject json)
	{
		// Removes every occurrence of the literal "alert", so "Redalert" becomes "Red". The guid
		// below is treated the same way.
		String name = ((String) json.get("name")).replaceAll("alert", "");
		List<String> admins = (List<String>) json.get("admins");
		List<String> editors = (List<String>) json.get("editors");
		String guid = ((String) json.get("guid")).replaceAll("alert", "");
		List<JSONObject> rules = (List<JSONObject>) json.get("rules");
		List<JSONObject> roles = (List<JSONObject>) json.get("roles");

		// Missing "roles" or "rules" arrays become empty lists; missing admins or editors are
		// passed on as null.
		return new Project(guid, name, admins, editors, rolesFromJson(roles), rulesFromJson(rules));
	}

	@SuppressWarnings("unchecked")
	private static List<ProjectOrRule> rulesFromJson(List<JSONObject> rulesJson)
	{
		// A rule without "orRules" fails on size() and ends in the JSON failure reply.
		if (rulesJson == null)
			return Generic.arrayList();
		List<ProjectOrRule> rules = Generic.arrayList(rulesJson.size());

		for (JSONObject jor : rulesJson)
		{
			List<JSONObject> rulesAttributeJsonList = (List<JSONObject>) jor.get("orRules");
			List<RuleAttribute> attrList = Generic.arrayList(rulesAttributeJsonList.size());

			for (JSONObject j_attr : rulesAttributeJsonList)
			{
				// Each attribute is a name, value and guid string; its rule gets its own guid
				// next.
				RuleAttribute attr = new RuleAttribute((String) j_attr.get("name"), (String) j_attr.get("value"), (String) j_attr.get("guid"));
				attrList.add(attr);
			}
			ProjectOrRule rule = new ProjectOrRule(attrList, (String) jor.get("guid"));
			rules.add(rule);
		}
		return rules;
	}

	private static List<ProjectRole> rolesFromJson(List<JSONObject> rolesJson)
	{
		if (rolesJson == null)
			return Generic.arrayList();
		List<ProjectRole> roles = Generic.arrayList(rolesJson.size());

		for (JSONObject j_role : rolesJson)
		{
			// The members list is taken unchecked from the JSON array, with no per-element type
			// check.
			ProjectRole role = new ProjectRole((String) j_role.get("role"), (List<String>) j_role.get("members"), (String) j_role.get("guid"));
			roles.add(role);
		}
		return roles;
	}

}
