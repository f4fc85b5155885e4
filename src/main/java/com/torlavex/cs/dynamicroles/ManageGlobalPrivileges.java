/*
 * Struts action that shows the global privilege assignments to a process administrator. It turns
 * the request token into a user, sends non-admins to a block page, and reads every assignment from
 * the LDAP dynamic privileges manager. Groups come first, in locale order, then users, in
 * DisplayName order. Each becomes one JSON object from generateEntry, and the array is put on the
 * request as "userGlobalPrivilegesJson" for the "manageGlobalPrivs" forward. A bad token, a
 * licensing error and a directory failure each end in their own forward.
 */
package com.torlavex.cs.dynamicroles;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.actions.ActionUtils;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CollectionMapper;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

@Version("%full_filespec: ManageGlobalPrivileges.java,6:java:W#1 %")
public class ManageGlobalPrivileges extends DispatchAction
{
	private Logger logger = Logger.getLogger(ManageGlobalPrivileges.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response)
	{
        UserInfo info = null;
		try
		{
            // The two catch blocks below return, so info is set whenever the admin check is
            // reached.
            info = ActionUtils.activateUser(request.getParameter("token"));
			User userData = new User(info);
			if (userData != null)
			{
				request.setAttribute("user", userData);
			}
		}
		catch (CcmApiException ex)
		{
			return ActionUtils.invalidToken(mapping, request);
		}
		catch (LicensingException e)
		{
			return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
		}

        // Non-admins get error key "java0599" and the block page before any directory read.
        if (!info.isCrProcessAdmin())
        {
            ActionUtils.setErrorMessage(request, "java0599");
            return ActionUtils.validateFoward("blockMessage", mapping, request);
        }

		List<GlobalRolesAndPrivilegesAssignment> allGlobalPrivs;
		try
		{
			allGlobalPrivs = new LdapDynamicPrivilegesMgr().getAllUserGlobalPrivileges();
		}
		catch (NamingException e)
		{
			logger.error("Unable to get 'roles' from RDS.", e);
			ActionUtils.setErrorMessage(request, "tdsDownMessage");
            // A directory failure shows "tdsDownMessage" on the block page instead of a partial
            // list.
            return mapping.findForward("blockMessage");
		}
		
		// Split into user and group names.
		List<String> groupNames = new ArrayList<String>();
		List<DisplayName> userNames = new ArrayList<DisplayName>();
		// Groups keep their raw name, while users are paired with a display name from
		// LdapCacheService. Users are shown and sorted by that display name but still looked up by
		// their id.
		for(GlobalRolesAndPrivilegesAssignment p : allGlobalPrivs)
		{
			if( p.isForGroup() )
				groupNames.add(p.getName());
			else
				userNames.add(new DisplayName( LdapCacheService.getUserDisplayName(p.getName()), p.getName() ));
		}
		
		// Sort lists.
		Collections.sort(groupNames, Collator.getInstance());
		// Users sort by DisplayName's own ordering; the group list above uses Collator for
		// locale-aware order.
		Collections.sort(userNames);
		
		// Maps each name back to its assignment, because the sorted lists hold only names. Every
		// name in them came from allGlobalPrivs, so each lookup finds an entry.
		Map<String, GlobalRolesAndPrivilegesAssignment> lookup = CollectionMapper.mapNamesToObjects( allGlobalPrivs );

		// Generate JSON
		JSONArray globalPrivArray = new JSONArray();
		for(String groupName : groupNames)
		{
			GlobalRolesAndPrivilegesAssignment p = lookup.get(groupName);
			// The everyone pseudo group keeps its internal name as "name" but shows the localized
			// "everyone" string.
			if( groupName.equals("__everyone_pseudo_group__") )
				globalPrivArray.add( generateEntry("__everyone_pseudo_group__", PTUtility.getSystemData().getResourceString("everyone"), p) );
			else
				globalPrivArray.add( generateEntry(p.getName(), p.getName(), p) );
		}
		for(DisplayName userName : userNames)
		{
			GlobalRolesAndPrivilegesAssignment p = lookup.get(userName.getName());
			globalPrivArray.add( generateEntry(p.getName(), userName.getDisplayName(), p) );
		}
		
		request.setAttribute("userGlobalPrivilegesJson", globalPrivArray);
		return ActionUtils.validateFoward("manageGlobalPrivs", mapping, request);
	}
	
	/**
	 * Builds {name, displayName, isForGroup, privileges}. For example, a user with id "u1",
	 * display name "Ann Lee" and privileges [a, b] gives name "u1", displayName "Ann Lee",
	 * isForGroup false, privileges ["a","b"].
	 */
	private JSONObject generateEntry(String name, String displayName, GlobalRolesAndPrivilegesAssignment p)
	{
		JSONObject object = new JSONObject();
		object.put("name", name);
		object.put("displayName", displayName);
		object.put("isForGroup", p.isForGroup());
		JSONArray privsArray = new JSONArray();
		for(String priv : p.getPrivileges())
			privsArray.add(priv);
		object.put("privileges", privsArray);
		return object;
	}
}
