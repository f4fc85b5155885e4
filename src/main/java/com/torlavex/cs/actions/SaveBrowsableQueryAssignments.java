/*
 * Saves the browsable query assignments posted as JSON by a home-page administrator. execute
 * activates the user from the token, requires home-page admin rights and a non-empty
 * assignmentsAsJSON field, then passes the text to processAssignments. processAssignments parses
 * the text, merges it with the current assignments and saves the merged set. The forward stays
 * blockMessage unless the save succeeds, when it becomes blockSuccess with a reload template set.
 */
package com.torlavex.cs.actions;

import com.ibm.json.java.JSONObject;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.homepage.BrowsableQueryAssignmentMgr;
import com.torlavex.cs.homepage.BrowsableQueryAssignments;
import com.torlavex.cs.homepage.HomePageMgr;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/** <b> Public </b> Action class for updating assignments of browsable queries. */
public class SaveBrowsableQueryAssignments extends Action {
	
	private final Logger log = Logger.getLogger(SaveBrowsableQueryAssignments.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		DynaActionForm dyna = (DynaActionForm)form;
		// Default forward. Only a successful save inside processAssignments replaces it.
		String forward = "blockMessage";

		UserInfo userInfo;
		try {
			userInfo = ActionUtils.activateUser(dyna.getString("token"));
		} catch (CcmApiException e) {
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException e) {
			return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
		}

		request.setAttribute("user", new User(userInfo));

		// A non-admin gets only the notHomePageAdmin message, and the JSON field is never read.
		if (!HomePageMgr.isHomePageAdmin(userInfo)) {
			//	Invalid security
			ActionUtils.setErrorMessage(request, "notHomePageAdmin");
		} else {
			String jsonText = dyna.getString("assignmentsAsJSON");

			if (ActionUtils.isMissing(jsonText)) {
				ActionUtils.setErrorMessage(request, "missingRequiredParamX", "assignmentsAsJSON");
			} else {
				forward = processAssignments(request, jsonText);
			}
		}

		return mapping.findForward(forward);
	}

	/**
	 * Returns the forward name for execute. It gives blockSuccess after a successful save;
	 * otherwise it gives blockMessage with an error message placed on the request.
	 */
	private String processAssignments(HttpServletRequest request, String jsonText) {
		String forward = "blockMessage";

		if (log.isDebugEnabled())
			log.info("Browsable queries assignment JSON: " + jsonText);

		try {
			// The parsed JSON is merged with the current assignments before saving, so what gets
			// stored is the merged result rather than the posted JSON alone.
			BrowsableQueryAssignments assignments =
				new BrowsableQueryAssignments(JSONObject.parse(jsonText));
			BrowsableQueryAssignmentMgr mgr = new BrowsableQueryAssignmentMgr();

			// save reports success as a boolean; a false result sets the failure text and keeps
			// the blockMessage forward.
			if (mgr.save(mgr.mergeAssignmentsWithCurrent(assignments))) {
				request.setAttribute("message",
						PTUtility.getSystemData().getResourceString("successSavingBrowsableQueryAssignments"));
				// Now set up the template we are using
				request.setAttribute("jspPage", "/WEB-INF/wsconfig/templates/pt/forms/user_framework/home_page_nav_reload.jsp");
				
				// On success both the message and the jspPage template are set before switching to
				// blockSuccess.
				forward = "blockSuccess";
			} else {
				request.setAttribute("errorMessage",
						PTUtility.getSystemData().getResourceString("failureSavingBrowsableQueryAssignments"));
			}
		} catch (IOException e) {
			// An IOException from this block ends in blockMessage, with the exception's message
			// placed into the failedToSaveBrowsableQueryAssignmentsX text.
			log.info("Failed to parse JSON string.", e);
			ActionUtils.setErrorMessage(request, "failedToSaveBrowsableQueryAssignmentsX", e.getMessage());
		}

		return forward;
	}
}
