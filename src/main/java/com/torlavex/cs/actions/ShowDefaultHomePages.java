/*
 * Shows the configured home pages to a user activated from the form's token. It puts the user and
 * the HomePages loaded by a HomePageMgr on the request, then forwards to showHomePages.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.homepage.HomePageMgr;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/** <b> Public </b> Action class for showing the default home pages. */
public class ShowDefaultHomePages extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		DynaActionForm dyna = (DynaActionForm)form;

		UserInfo userInfo;
		try {
			// A token failure goes to the invalid-token forward, and a licensing failure goes to
			// the system-failure forward with its message.
			userInfo = ActionUtils.activateUser(dyna.getString("token"));
		} catch (CcmApiException e) {
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException e) {
			return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
		}

		request.setAttribute("user", new User(userInfo));
		// The manager is built with false, as in SaveDefaultHomePage. The getHomePages result is
		// stored as is, with no null check in this action.
		request.setAttribute("homePages", new HomePageMgr(userInfo, false).getHomePages());

		return ActionUtils.validateFoward("showHomePages", mapping, request);
	}
}
