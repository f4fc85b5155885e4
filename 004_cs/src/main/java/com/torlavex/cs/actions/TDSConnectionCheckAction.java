/*
 * Struts dispatch actions that send a user either to admin login or to the TDS configuration page.
 * Both first test whether a TDS context exists or TDS is marked configured, and if either holds
 * they go straight to adminLogin. Otherwise checkTDSConnection stores the URL, user and password
 * posted in the form through TDSInformation. populateConnectionParameters instead pre-fills the
 * form from stored parameters and tries to initialise the client with them. A
 * TDSConnectionException is shown as a literal message and keeps the user on tdsConfigure.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSConnectionException;
import com.torlavex.cs.ldap.TDSConnectionParameters;
import com.torlavex.cs.ldap.TDSInformation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;

/**
 * Display a page to set the tds connection parameters
 */
public class TDSConnectionCheckAction extends DispatchAction {

    /**
     * Forward names passed to ActionUtils.validateFoward.
     */
    private final String ADMIN_LOGIN = "adminLogin";
    private final String TDS_CONFIGURE = "tdsConfigure";
    
    private final Logger logger = Logger.getLogger(TDSConnectionCheckAction.class);

    /**
     * This method checks whether the contextual data service is configured. If
     * contextual data service is already initialized , then it redirects to
     * admin login page else it redirects to the TDS url configuration page.
     */
    public ActionForward checkTDSConnection(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        ActionForward actionForward = null;
        TDSInformation tdsInfo = TDSInformation.getInstance();

        // Setup is needed only when there is no live context and no saved configuration; either
        // one alone sends the user to login.
        if ((TDSClient.getInstance().getTdsCtx() == null)
                && (!tdsInfo.isTdsConfigured())) {
            DynaActionForm dynaForm = (DynaActionForm) form;
            TDSConnectionParameters tdsConnectionParameters = new TDSConnectionParameters();
            tdsConnectionParameters.setUrl(dynaForm.getString("url"));
            tdsConnectionParameters.setUser(dynaForm.getString("user"));
            tdsConnectionParameters.setPassword(dynaForm.getString("password"),
                    true);
            try {
                // Reaching the next line means setTdsInformation raised no TDSConnectionException,
                // which this action treats as a working connection.
                TDSInformation.getInstance().setTdsInformation(
                        tdsConnectionParameters);
                logger.info("Redirect user to admin login page as connection to TDS succeeded.");
                // Go to Admin Login page for authentication
                actionForward = ActionUtils.validateFoward(ADMIN_LOGIN,
                        mapping, request);
            } catch (TDSConnectionException e) {
                ActionMessages messages = new ActionMessages();
                // The false flag makes Struts show the exception text as it is, instead of
                // treating it as a resource key.
                messages.add("exception", new ActionMessage(e.getMessage(),
                        false));
                saveMessages(request, messages);
                actionForward = ActionUtils.validateFoward(TDS_CONFIGURE, mapping,
                        request);
            }
        } else {
            // Forward to Admin login as TDS is already initialized
            actionForward = ActionUtils.validateFoward(ADMIN_LOGIN, mapping,
                    request);
        }

        return actionForward;
    }

    /**
     * This method populates the connection parameters if available. In cases
     * where ContextualData service is already configured then it redirects the
     * user to the admin login page for required authentication.
     */
    public ActionForward populateConnectionParameters(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        ActionForward actionForward = null;
        TDSInformation tdsInfo = TDSInformation.getInstance();

        if ((TDSClient.getInstance().getTdsCtx() == null)
                && (!tdsInfo.isTdsConfigured())) {
            
            // tdsConfigure is the default result. It is kept when no stored parameters exist or
            // when the connection attempt fails.
            actionForward = ActionUtils.validateFoward(TDS_CONFIGURE, mapping,
                    request);
            if (tdsInfo.isTDSParamsAvailable()) {
                TDSConnectionParameters tdsConnectionParams = tdsInfo
                        .getTdsConnectionParameters();
                DynaActionForm dynaForm = (DynaActionForm) form;
                // Only the URL and user are copied into the form, while initialisation uses the
                // full stored parameters.
                dynaForm.set("url", tdsConnectionParams.getUrl());
                dynaForm.set("user", tdsConnectionParams.getUser());
                try {
                    TDSClient.getInstance().initializeTDS(
                            tdsInfo.getTdsConnectionParameters());
                    logger.info("Redirect user to admin login page as connection to TDS succeeded.");
                    // Go to Admin Login page for authentication
                    actionForward = ActionUtils.validateFoward(ADMIN_LOGIN,
                            mapping, request);
                } catch (TDSConnectionException e) {
                    ActionMessages messages = new ActionMessages();
                    messages.add("exception", new ActionMessage(e.getMessage(),
                            false));
                    // The forward stays tdsConfigure, so the page shows the pre-filled form
                    // together with the error.
                    saveMessages(request, messages);
                }
            }
        } else {
            logger.info("Redirect user to admin login page as connection to TDS succeeded.");
            actionForward = ActionUtils.validateFoward(ADMIN_LOGIN, mapping,request);
        }

        return actionForward;
    }
}
