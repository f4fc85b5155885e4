/*
 * Decides where the admin login flow goes next. It first requires a configured license server,
 * sending the user to the login-failure page with the error text in the form otherwise. It then
 * goes to the success page if the directory service is configured or a directory context already
 * exists, and to the directory-connection setup page if not.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSInformation;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class AdminLoginAction extends Action 
{
	private final String TDS_CONNECTION = "tdsConnection";

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
    {
    	TDSInformation tdsInfo = null;
    	ActionForward actionForward;
        DynaActionForm dynaForm = (DynaActionForm)form;

        try {
            // The license check runs before any directory check; on failure the exception text
            // goes into the form's errorMsg field for the login-failure page.
            LoginUtils.isLicenseServerConfigured(true);
        }
        catch (LoginException e) {
			actionForward = ActionUtils.validateFoward(
					ActionUtils.LOGIN_FAILURE, mapping, request);
			dynaForm.set("errorMsg", e.getMessage());
			return actionForward;
        }
        tdsInfo = TDSInformation.getInstance(); 
		// An existing directory context counts as usable even when the directory is not marked
		// configured, so only a state with neither leads to connection setup.
		if ( tdsInfo.isTdsConfigured() )
			actionForward = ActionUtils.validateFoward(ActionUtils.SUCCESS, mapping, request);
		else if (TDSClient.getInstance().getTdsCtx() != null)
			actionForward = ActionUtils.validateFoward(ActionUtils.SUCCESS, mapping, request);
		else
			actionForward = ActionUtils.validateFoward(TDS_CONNECTION, mapping, request);
			
        return actionForward;
    }

}
