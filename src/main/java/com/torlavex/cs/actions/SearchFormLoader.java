/*
 * Prepares one of the search forms. If the CR process is not loaded, it skips user activation and
 * returns a message with keepSubButtonBar set. Otherwise it activates the user from the token,
 * requires a formName, and forwards to the forward of that name with the CR and task search
 * display attributes on the request.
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

/** <b> Public </b> Action class for loading the search form. */
public class SearchFormLoader extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		DynaActionForm dyna = (DynaActionForm)form;
		String forwardName = "blockMessage";

		// This check runs before the token is read, so with no CR process loaded no user is
		// activated and no token error can occur.
		if (!PTUtility.getCRProcessSecurity().isCRProcessLoaded()) {
			ActionUtils.setErrorMessage(request, "disableTabForNoLifecylce");
			request.setAttribute("keepSubButtonBar", "true");
		} else {
			User user;

			try {
				String token = dyna.getString("token");

				user = new User(ActionUtils.activateUser(token));
			} catch (CcmApiException e) {
				return ActionUtils.invalidToken(mapping, request);
			} catch (LicensingException e) {
				return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
			}

			request.setAttribute("user", user);
		
			String formName = dyna.getString("formName");
			if (ActionUtils.isMissing(formName)) {
				ActionUtils.setErrorMessage(request, "missingRequiredParamX", "formName");
			} else {
				// Both display-attribute lists come from the system data and are set only when a
				// form name was given.
				request.setAttribute("crSearchDisplayAttribtues", PTUtility.getSystemData().getCrSearchDisplayAttributes());	
				request.setAttribute("taskSearchDisplayAttribtues", PTUtility.getSystemData().getTaskSearchDisplayAttributes());
				// The requested form name itself becomes the forward name, so each formName a
				// client sends must match a forward in the mapping.
				forwardName = formName;
			}
		}

		return ActionUtils.validateFoward(forwardName, mapping, request);
	}
}
