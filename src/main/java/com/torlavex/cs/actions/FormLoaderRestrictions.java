/*
 * Checks the caller's token and then decides whether to forward to the page named by formName or
 * to "blockMessage". At most one restriction is checked: searchMgrRequired wins over
 * crProcessRequired, so when both are sent only the search manager is tested. With
 * formName="reports" and searchMgrRequired="true", the request reaches "reports" only if the
 * session table holds a search manager.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * This class is a form loader restrictions action which evaluates permissions before allowing the user to
 * visit the page or forwarding them to being blocked. Restrictions the form may require:
 * searchMgr i.e. hosts file setup, or a loaded CR process.
 * 
 */
public class FormLoaderRestrictions extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		DynaActionForm dyForm = (DynaActionForm) form;
		User user = null;

		try {

			String token = dyForm.getString("token");
			// activateUser can throw either exception; each one returns its own forward at once,
			// so the form fields below are never read.
			user = new User(ActionUtils.activateUser(token));

		} catch (CcmApiException ex) {
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException le) {
			return ActionUtils.getSystemFailureForward(mapping, request, le.getMessage());
		}

		// required parameters
		String forwardName = dyForm.getString("formName");

		final String searchMgrReq = dyForm.getString("searchMgrRequired");
		final String crProcessReq = dyForm.getString("crProcessRequired");

		// Blocking is the default, and each passing branch clears it, so a missing formName stays
		// blocked.
		boolean isForwardingToBlockPage = true;
		String newForwardName = "blockMessage";

		if (ActionUtils.isMissing(forwardName)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "formName");
		} else if (!ActionUtils.isMissing(searchMgrReq)) {
			// Boolean.valueOf is true only for "true" in any case, so a value such as "yes" skips
			// the check and lets the page load.
			Boolean checkSearchMgr = Boolean.valueOf(searchMgrReq);

			if (checkSearchMgr && PTUtility.getSessionTable().getSearchMgr() == null) {
				ActionUtils.setErrorMessage(request, "disableForNoHostsEnabled");
				// Both failed checks set keepSubButtonBar for the block page.
				request.setAttribute("keepSubButtonBar", "true");
			} else {
				isForwardingToBlockPage = false;
			}
		} else if (!ActionUtils.isMissing(crProcessReq)) {
			// This branch runs only when searchMgrRequired is missing.
			Boolean checkCRProcess = Boolean.valueOf(crProcessReq);

			if (checkCRProcess && !PTUtility.getCRProcessSecurity().isCRProcessLoaded()) {
				ActionUtils.setErrorMessage(request, "disableTabForNoLifecylce");
				request.setAttribute("keepSubButtonBar", "true");
			} else {
				isForwardingToBlockPage = false;
			}
		} else {
			isForwardingToBlockPage = false;
		}

		if (!isForwardingToBlockPage) {
			// The user attribute is set only when the target page is allowed.
			request.setAttribute("user", user);
			newForwardName = forwardName;
		}

		return ActionUtils.validateFoward(newForwardName, mapping, request);
	}

}
