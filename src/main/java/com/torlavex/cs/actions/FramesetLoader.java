package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CookieMgr;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.ServiceLocator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;

/**
 * This class is a Dispatch Action that loads and sets attributes required for JSP pages in the frameset.
 * Dispatch Action parameters required:
 * - token (User)
 * - frameName (Name of frame to load in)
 * 
 */
public class FramesetLoader extends DispatchAction {

	public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		ActionForward aForward = null;
		String jspPage = null;

		try {
			jspPage = getActionForward(form, request);
			aForward = ActionUtils.validateFoward(jspPage, mapping, request);
		} catch (CcmApiException ce) {
			aForward = ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException le) {
			aForward = ActionUtils.getSystemFailureForward(mapping, request, le.getMessage());
		}

		return aForward;
	}

	/**
	 * This method returns the jsp page that should be forwarded to.
	 * 
	 * @param form
	 * @param request
	 * @return
	 * @throws CcmApiException
	 */
	private String getActionForward(ActionForm form, HttpServletRequest request) throws CcmApiException, LicensingException {

		DynaActionForm dyForm = (DynaActionForm) form;
		String newJSP = "blockMessage";

		String frameName = dyForm.getString("frameName");

		if (ActionUtils.isMissing(frameName)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "frameName");
		} else {
			String token = dyForm.getString("token");
			UserInfo userInfo = ActionUtils.activateUser(token);
			User user = new User(userInfo);

			request.setAttribute("user", user);
			newJSP = dyForm.getString("frameName");
		}

		return newJSP;
	}

	/**
	 * This method will create the login cookie and then forward the request to the current page, ie the page that
	 * called it.
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward createLoginCookie(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		DynaActionForm dyForm = (DynaActionForm) form;
		ActionForward forward = null;
		String cookieData = null;

		String launchInCurWin = request.getParameter("isLaunchInCurrentWindowSet");
		String user = request.getParameter("userName");
		String db = request.getParameter("database");
		String role = request.getParameter("role");

		// Launch in current window, user, database and role must all be set to create the cookie.
		// Otherwise forward straight to the frame.
		if (launchInCurWin != null && launchInCurWin.length() != 0 && user != null && user.length() != 0 && db != null
				&& db.length() != 0 && role != null && role.length() != 0) {
			final String dbLabel = ServiceLocator.databaseInfoProvider().getDatabase(db).getLabel();

			StringBuilder cookieBuilder = new StringBuilder(user);
			cookieBuilder.append("|").append(db);
			cookieBuilder.append("|").append(dbLabel);
			cookieBuilder.append("|").append(role);
			cookieBuilder.append("|").append(launchInCurWin);

			cookieData = cookieBuilder.toString();

			new CookieMgr(request, response).setCookie(cookieData, CookieMgr.LOGIN_COOKIE_NAME);
			forward = FramesetLoader.this.unspecified(mapping, form, request, response);
		} else {
			final String frameName = dyForm.getString("frameName");
			forward = ActionUtils.validateFoward(frameName, mapping, request);
		}

		return forward;
	}
}
