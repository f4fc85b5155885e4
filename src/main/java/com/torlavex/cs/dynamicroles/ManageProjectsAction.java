/*
 * Prepares a project management page for callers whose isCrProcessAdmin() is true. It checks the
 * caller through the token, then opens an administrative session on a fixed database path and puts
 * that session's user, a fixed project list and a map of process attributes to their selectable
 * values into request attributes as serialized JSON.
 */
package com.torlavex.cs.dynamicroles;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.actions.ActionUtils;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ListboxValues;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.NameValueBean;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Version("%full_filespec: ManageProjectsAction.java,1:java:W#1 %")
public class ManageProjectsAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Only CR process administrators may open this page, as the role and privilege pages.
		UserInfo caller;
		try {
			caller = new CcmApi().GetActiveUserInfo(request.getParameter("token"));
		} catch (CcmApiException e) {
			return ActionUtils.invalidToken(mapping, request);
		}
		if (!caller.isCrProcessAdmin()) {
			ActionUtils.setErrorMessage(request, "java0599");
			return ActionUtils.validateFoward("blockMessage", mapping, request);
		}
		String fullDbSpec = "\\\\ccm-host.example\\ccmdb\\central71";
		ChangeApi api = new ChangeApi(new PTError());
		// The page's "user" attribute and the attribute value lookups use this administrative
		// session's user info, not the caller's, which serves only the admin check above.
		String dbId = api.activateDatabaseAdmin(fullDbSpec);
		UserInfo uinfo = api.getActiveUserInfo(dbId);
		User user = new User(uinfo);
		request.setAttribute("user", user);
		
		request.setAttribute("projectData", projectData().serialize());
		request.setAttribute("attributeMap", attributeMap(uinfo).serialize());
		return mapping.findForward("success");
	}

	/**
	 * The first entry is the system's listbox default, used as both name and value, followed by
	 * "true" and "false"; only the names reach the JSON.
	 */
	private static List<NameValueBean> getToggleValues() {
		return Arrays.asList(
				new NameValueBean(PTUtility.getSystemData().GetListboxDefault(), PTUtility.getSystemData().GetListboxDefault()),
				new NameValueBean("true", "true"),
				new NameValueBean("false", "false"));
	}
	
	/**
	 * Builds one JSON object keyed by attribute name, each value holding the attribute's web type;
	 * listbox, value-listbox and toggle attributes also get a "values" array of entry names. Other
	 * types are put into the map before the continue, so they keep only their "type" key, while a
	 * CCM_TOGGLE attribute becomes its type plus values [listbox default, "true", "false"].
	 */
	private JSONObject attributeMap(UserInfo uinfo) {
		List<AttributeDefinition> attrs = 
			ServiceLocator.processService().getProcess().getAttributeDefs();
		JSONObject json = new JSONObject();
		ListboxValues dao = new ListboxValues();
		for (AttributeDefinition attr : attrs) {
			JSONObject curJson = new JSONObject();
			String webtype = attr.getWebType();
			curJson.put("type", webtype);
			json.put(attr.getName(), curJson);
			List<NameValueBean> values;
			if ("CCM_LISTBOX".equals(webtype)) {
				values = dao.getListboxEntries(uinfo, attr.getName());
			}
			else if ("CCM_VALUELISTBOX".equals(webtype)) {
				values = dao.getValueListboxEntries(uinfo, attr.getName());
			}
			else if ("CCM_TOGGLE".equals(webtype)) {
				values = getToggleValues();
			}
			else {
				continue;
			}
			JSONArray valuesJson = new JSONArray();
			for (NameValueBean value : values) {
				valuesJson.add(value.getName());
			}
			curJson.put("values", valuesJson);
		}
		return json;
	}
	
	/**
	 * Returns a store object whose "identifier" and "label" both name the "name" field of each
	 * item, with one item per entry in names.
	 */
	private JSONObject projectData() throws IOException {
		JSONArray data = new JSONArray();
		String[] names = new String[]{
			"Project 1", "Project 2", "Project 3", "Project 4", 
			"Project 5", "Project 6", "Project 7", "Project 8"
		};
		for (String name : names) {
			JSONObject item = new JSONObject();
			item.put("name", name);
			data.add(item);
		}
		JSONObject store = new JSONObject();
		store.put("identifier", "name");
		store.put("label", "name");
		store.put("items", data);
		return store;
	}
}
