/*
 * Checks the token, requires homePageName, isAdminDefined and asAdmin, then loads the user's home
 * pages in user or admin mode and looks up the named page. A missing field or an unknown page
 * forwards to "blockMessage". On success the page is stored as a request attribute and the login
 * cookie is refreshed before forwarding to "loadHomePage".
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.homepage.HomePage;
import com.torlavex.cs.homepage.HomePageMgr;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.homepage.UnknownHomePageException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CookieMgr;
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
 * This class is a form loader action which evaluates permissions before allowing the user to visit the
 * home_page_main page or forwarding them to being blocked. User permissions required for the form to execute:
 * home page user or home page admin.
 * 
 */
public class HomePageLoaderAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		DynaActionForm dyForm = (DynaActionForm) form;
		UserInfo userInfo = null;
		User user = null;

		try {
			String token = dyForm.getString("token");
			// A bad token forwards to the invalid-token page, and a licensing failure to the
			// system-failure page with its message.
			userInfo = ActionUtils.activateUser(token);
		} catch (CcmApiException ex) {
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException le) {
			return ActionUtils.getSystemFailureForward(mapping, request, le.getMessage());
		}

		// The user attribute is set before validation, so the block page also gets it.
		user = new User(userInfo);
		request.setAttribute("user", user);

		// required parameters
		String homePageName = dyForm.getString("homePageName");

		// used for attributes on jsp
		Boolean isAdminDefined = (Boolean) dyForm.get("isAdminDefined");
		Boolean asAdmin = (Boolean) dyForm.get("asAdmin");

		boolean isForwardingToBlockPage = false;

		// The fields are checked in order, and only the first missing one is reported.
		if (ActionUtils.isMissing(homePageName)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "homePageName");
			isForwardingToBlockPage = true;
		} else if (isAdminDefined == null) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "isAdminDefined");
			isForwardingToBlockPage = true;
		} else if (asAdmin == null) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "asAdmin");
			isForwardingToBlockPage = true;
		}

		if (isForwardingToBlockPage) {
			return mapping.findForward("blockMessage");
		}

		request.setAttribute("isAdminDefined", isAdminDefined.booleanValue());
		request.setAttribute("asAdmin", asAdmin.booleanValue());

		boolean isAdmin = false;

		if (isAdminDefined != null && asAdmin != null) {
			// Admin mode needs both flags true. For example, isAdminDefined=true with
			// asAdmin=false loads the user's own pages.
			isAdmin = isAdminDefined.booleanValue() && asAdmin.booleanValue();
		}

		final HomePageMgr homePageMgr = new HomePageMgr(userInfo, isAdmin);
		final HomePages homePages = homePageMgr.getHomePages();
		HomePage currentHomePage = null;

		try {
			// A null result is turned into the same exception as an unknown name, so both cases
			// share the errorMessage and blockMessage path below.
			if (homePages == null) {
				throw new UnknownHomePageException(PTUtility.getSystemData().getResourceString(
						"authServerUnavailable"));
			}

			currentHomePage = homePages.getHomePage(homePageName);
			request.setAttribute("homePage", currentHomePage);
		} catch (UnknownHomePageException uhpe) {
			request.setAttribute("errorMessage", uhpe.getMessage());
			return mapping.findForward("blockMessage");
		}

		CookieMgr cookieMgr = new CookieMgr(request, response);
		// The cookie is updated only after the home page has resolved, using the activated user's
		// user, database, role and token.
		cookieMgr.updateCookie(userInfo.getUser(), userInfo.getDatabase(), userInfo.getRole(), userInfo.getToken());

		return ActionUtils.validateFoward("loadHomePage", mapping, request);
	}
}
