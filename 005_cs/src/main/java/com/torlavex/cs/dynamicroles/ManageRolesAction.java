/*
 * Serves the role management page: it activates the user from the request token, blocks callers
 * for whom isCrProcessAdmin() is false, then loads roles from the directory and the lifecycle data
 * needed to edit them into request attributes before forwarding. Because execute is overridden,
 * the DispatchAction parent's per-method dispatch is not used.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.actions.ActionUtils;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

@Version("%full_filespec: ManageRolesAction.java,4:java:W#2 %")
public class ManageRolesAction extends DispatchAction {
	private Logger logger = Logger.getLogger(ManageRolesAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {		
		String token = request.getParameter("token");
		
		/* Get active user information */
		UserInfo activeUserInfo;
		try {
			// An unusable token goes to the invalid-token page and a licensing failure to the
			// system failure page with its message.
			activeUserInfo = ActionUtils.activateUser(token);
			User user = new User(activeUserInfo);
			request.setAttribute("user", user);
		} catch (CcmApiException api) {
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException licensingException) {
			return ActionUtils.getSystemFailureForward(mapping, request,
					licensingException.getMessage());
		} 
				
		/* Is the user Admin for the current database ? */
		boolean userIsCrProcessAdmin = activeUserInfo
				.isCrProcessAdmin();

		if (userIsCrProcessAdmin) {
			ManageRolesHelper helper = new ManageRolesHelper();
			try
			{
				// Roles are read first so that a directory failure blocks the page before any
				// lifecycle data is computed; the tdsDownMessage key is then shown on the
				// blockMessage forward.
				request.setAttribute("roles", helper.getAllRoles());
			} catch (NamingException ne) {
				logger.error("Unable to get 'roles' from RDS.", ne);
				ActionUtils.setErrorMessage(request, "tdsDownMessage");
				return mapping.findForward("blockMessage");
			}
			request.setAttribute("lifecycleNames", helper.getLifecycleNames());
			request.setAttribute("privilegesToLifecycleMap", helper.getPrivilegesForLifecycles());
			return ActionUtils.validateFoward("manageRoles", mapping, request);
		} else {
			ActionUtils.setErrorMessage(request, "java0599");
			return ActionUtils.validateFoward("blockMessage",
					mapping, request);
		}
	}
}
