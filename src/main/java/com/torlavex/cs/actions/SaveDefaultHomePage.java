/*
 * Sets or clears the user's default home page. An empty homePageName clears the default; any other
 * name must be found among the configured home pages before it is stored. The HomePages are loaded
 * through a HomePageMgr and saved back through that same manager. The outcome message and forward
 * depend on whether the save succeeds.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.homepage.HomePageMgr;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.homepage.UnknownHomePageException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/** <b> Public </b> Action class for saving a default home page. */
public class SaveDefaultHomePage extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		DynaActionForm dyna = (DynaActionForm)form;

		UserInfo userInfo;
		try {
			userInfo = ActionUtils.activateUser(dyna.getString("token"));
		} catch (CcmApiException e) {
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException e) {
			return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
		}

		String defaultHomePageName = dyna.getString("homePageName");

		String forward = "blockMessage";
		// Only null counts as missing here. An empty string passes this check and means the
		// default is cleared.
		if (defaultHomePageName == null) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "homePageName");
		} else {
			// The user attribute is set only once the name is present.
			request.setAttribute("user", new User(userInfo));

			//	If a non-empty home page name is specified, ensure it is a configured home page
			HomePageMgr mgr = new HomePageMgr(userInfo, false);
			HomePages homePages = mgr.getHomePages();
			// A null HomePages result is reported with the authServerUnavailable message and
			// returns at once.
			if (homePages == null) {
				ActionUtils.setErrorMessage(request, "authServerUnavailable");
				return mapping.findForward("blockMessage");
			}
			if (!defaultHomePageName.equals("")) {
				try {
					// Called only for its check: an unknown name throws UnknownHomePageException,
					// whose message is shown in the message block.
					homePages.getHomePage(defaultHomePageName);
				} catch (UnknownHomePageException e) {
					request.setAttribute("errorMessage", e.getMessage());
					return mapping.findForward("blockMessage");
				}
			}

			// Saved through the same manager that loaded homePages, so the other home pages are
			// written back unchanged alongside the new default.
			homePages.setDefaultHomePage(defaultHomePageName);
			if (mgr.save(homePages)) {
				// The success message matches the case: successfullyClearedDefault for an empty
				// name, otherwise a text naming the chosen page.
				if (defaultHomePageName.equals("")) {
					request.setAttribute("message",
						PTUtility.getSystemData().getResourceString("successfullyClearedDefault"));
				} else {
					request.setAttribute("message",
						PTUtility.getSystemData().getResourceString("successSavingDefaultHomePage", defaultHomePageName));
				}

				//	Now set up the template we are using
				request.setAttribute("jspPage", "/WEB-INF/wsconfig/templates/pt/forms/user_framework/home_page_nav_reload.jsp");
				forward = "blockSuccess";
			} else {
				request.setAttribute("errorMessage",
					PTUtility.getSystemData().getResourceString("failureSavingHomePage"));
			}
		}

		return mapping.findForward(forward);
	}
}
