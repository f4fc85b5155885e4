/*
 * Struts action that decides where a login page request goes. A remote server sends the browser to
 * the configured central server URL, or shows loginFailure when no central URL is set. Any other
 * server runs the pre-login check and goes to success, or to loginFailure with the LoginException
 * message.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * This class handles the resources required for the login page
 */
public class UserLoginAction extends Action {

    private final Logger log = Logger.getLogger(UserLoginAction.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response) {
        ActionForward forward = null;
        DynaActionForm dfrm = (DynaActionForm) form;

        if(ServiceLocator.getServerTypeService().isRemoteServer()){
            String centralServerUrl = RemoteServerConfiguration.getInstance().getCentralServerUrl();
            if(centralServerUrl != null){
                try {
                    // After a redirect, forward stays null, so Struts does no further forwarding.
                    // A failed redirect is only logged.
                    response.sendRedirect(centralServerUrl);
                } catch (IOException e) {
                    log.error(" Error while redirecting to the given URL " +
                            centralServerUrl + " Reason:" +e.getMessage());
                }
            } else { 
                forward = ActionUtils.validateFoward("loginFailure", mapping, request);
                dfrm.set("errorMsg", PTUtility.getSystemData().getResourceString("centralServerNotConfigured"));
            }                           
        } else {
            try {
                // If the check returns false without throwing, forward remains null.
                if(LoginUtils.performPreLoginCheck()) {          
                    forward = ActionUtils.validateFoward("success", mapping, request);
                }
            } catch (LoginException le){
                forward = ActionUtils.validateFoward("loginFailure", mapping, request);
                dfrm.set("errorMsg", le.getMessage());
            }
        }
        return forward;
    }

}
