/*
 * Handles a search request by first activating the user from the form's token, then checking that
 * the search text, object type and databases were given. It saves the submitted sort choices as
 * user preferences where they differ from the stored ones. It then runs a Searcher and puts the
 * sorted results on the request. Each outcome ends in a named forward, and the user cookie is
 * refreshed only on the success path.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.search.SearchFailedException;
import com.torlavex.cs.search.Searcher;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.CookieMgr;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/** <b> Public </b> Action class to preform a search. */
public class PerformSearch extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		DynaActionForm dyna = (DynaActionForm)form;

		UserInfo userInfo;
		try {
			// activateUser turns the token into a UserInfo. A token failure goes to the
			// invalid-token forward, and a licensing failure goes to the system-failure forward
			// with the exception's message, so no later step runs without an activated user.
			userInfo = ActionUtils.activateUser(dyna.getString("token"));
		} catch (CcmApiException e) {
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException e) {
			return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
		}

		// Set before any validation, so the user is on the request for every forward below,
		// including the error ones.
		request.setAttribute("user", new User(userInfo));

		String searchText = dyna.getString("searchString");
		String objectType = dyna.getString("objectType");
		String databases = dyna.getString("databases");

		// The else-if chain reports only the first missing parameter. For example, with both
		// searchString and databases empty, only searchString is named in the message.
		boolean hadMissingParams = false;
		if (ActionUtils.isMissing(searchText)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "searchString");
			hadMissingParams = true;
		} else if (ActionUtils.isMissing(objectType)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "objectType");
			hadMissingParams = true;
		} else if (ActionUtils.isMissing(databases)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "databases");
			hadMissingParams = true;
		}

		if (hadMissingParams) {
			return mapping.findForward("blockMessage");
		}

		String crSortAttribute = dyna.getString("crSortOrder");
		String crDirection = dyna.getString("crDirection");
		String taskSortAttribute = dyna.getString("taskSortOrder");
		String taskDirection = dyna.getString("taskDirection");
		// Any direction other than "descending", in any letter case, sorts ascending. The raw
		// direction strings, not these booleans, are what get saved as preferences.
		boolean crDescending = crDirection.equalsIgnoreCase("descending");
		boolean taskDescending = taskDirection.equalsIgnoreCase("descending");

		// Preferences are written before the search runs, so they are kept even when the search
		// then fails.
		updateSortingPreferences(userInfo, crSortAttribute, crDirection, taskSortAttribute, taskDirection);

		try {
			Searcher searcher = new Searcher(userInfo);
			searcher.doSearch(searchText, objectType, databases);
			request.setAttribute("searchResults",
					searcher.sortAndCreateSearchResults(crSortAttribute, crDescending, taskSortAttribute, taskDescending));
		} catch (SearchFailedException e) {
			request.setAttribute("errorMessage", e.getMessage());
			// A failed search goes to the searchNoMatchesIncomplete view instead of the generic
			// message block when the index's last completion time is zero. errorMessage is set in
			// both cases.
			if (PTUtility.getSessionTable().getSearchMgr().getSearchIndexInformation().getLastIndexCompleteTime() == 0) {
				return ActionUtils.validateFoward("searchNoMatchesIncomplete", mapping, request);
			}

			return mapping.findForward("blockMessage");
		}

		// Reached only after a successful search. It writes the activated user's name, database,
		// role and token into the cookie.
		CookieMgr cookieMgr = new CookieMgr(request, response);
		cookieMgr.updateCookie(userInfo.getUser(), userInfo.getDatabase(), userInfo.getRole(), userInfo.getToken());
		
		return ActionUtils.validateFoward("searchResults", mapping, request);
	}

	private void updateSortingPreferences(UserInfo userInfo, String crSortAttribute, String crDirection,
			String taskSortAttribute, String taskDirection) {
		// Each of the four keys is seeded with an empty string before the cached lookup, and the
		// comparisons below read these same keys back as strings.
		Hashtable prefs = new Hashtable(4);
		prefs.put("user_search_cr_attr", "");
		prefs.put("user_search_cr_direction", "");
		prefs.put("user_search_task_attr", "");
		prefs.put("user_search_task_direction", "");

		//	This call is cached so we aren't hitting LDAP
		UserPreferenceMgr.getUserLdapInfoCached(userInfo.getUser(), userInfo.getToken(), prefs);

		// Only values that differ from the stored ones are copied into changed. For example,
		// stored cr direction "ascending" with request "descending" puts just that key in. If all
		// four match, nothing is written.
		boolean contentChanged = false;
		Hashtable changed = new Hashtable();
		if (!((String)prefs.get("user_search_cr_attr")).equals(crSortAttribute)) {
			contentChanged  = true;
			changed.put("user_search_cr_attr", crSortAttribute);
		}
		if (!((String)prefs.get("user_search_cr_direction")).equals(crDirection)) {
			contentChanged = true;
			changed.put("user_search_cr_direction", crDirection);
		}
		if (!((String)prefs.get("user_search_task_attr")).equals(taskSortAttribute)) {
			contentChanged = true;
			changed.put("user_search_task_attr", taskSortAttribute);
		}
		if (!((String)prefs.get("user_search_task_direction")).equals(taskDirection)) {
			contentChanged = true;
			changed.put("user_search_task_direction", taskDirection);
		}

		if (contentChanged) {
			UserPreferenceMgr.setUserLdapInfo(userInfo.getUser(), changed, new PTError());
		}
}
}
