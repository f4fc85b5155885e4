/*
 * Struts action that opens the role management page. It turns the request token into a user,
 * stores the user on the request and lets only process administrators through. It then puts every
 * role from ManageRolesHelper on the request as "roles" and forwards to "manageRoles". A bad
 * token, a licensing error or a directory failure each ends in its own forward instead.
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

@Version("%full_filespec: ManageRolesAction.java,7:java:W#2 %")
public class ManageRolesAction extends DispatchAction
{
	private Logger logger = Logger.getLogger(ManageRolesAction.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response)
	{
        UserInfo info = null;
        try
		{
            info = ActionUtils.activateUser(request.getParameter("token"));
			User userData = new User(info);
			if (userData != null)
			{
				request.setAttribute("user", userData);
			}
		}
		catch (CcmApiException ex)
		{
			return ActionUtils.invalidToken(mapping, request);
		}
		catch (LicensingException e)
		{
			return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
		}

        // Non-admins get error key "java0599" and the block page, so no roles are read for them.
        if (!info.isCrProcessAdmin())
        {
            ActionUtils.setErrorMessage(request, "java0599");
            return ActionUtils.validateFoward("blockMessage", mapping, request);
        }

        ManageRolesHelper managr = new ManageRolesHelper();
        try
		{
			// If the roles can't be read, the request gets "tdsDownMessage" and the block page
			// instead of an empty role list.
			request.setAttribute("roles", managr.getAllRoles());
		}
		catch (NamingException e)
		{
			logger.error("Unable to get 'roles' from RDS.", e);
			ActionUtils.setErrorMessage(request, "tdsDownMessage");
            return mapping.findForward("blockMessage");
		}
		
		return ActionUtils.validateFoward("manageRoles", mapping, request);
	}
}
