/*
 * Routes an administrator through directory setup before the admin login page, choosing between
 * the TDS configuration page, the primary LDAP page, the secondary LDAP page and admin login.
 * populateConnectionParameters picks the first page from the current setup state.
 * checkTDSConnection submits TDS URL and credentials, and on success or existing setup initialises
 * a shared config object. checkLDAPConnection either only tests the submitted LDAP parameters or
 * initialises the primary or secondary directory connection. The methods share state through
 * singletons: TDSInformation, TDSClient and the LdapUtil flags, whose "only primary DS" setting,
 * stored after primary setup, decides whether the next LDAP submission is handled as the secondary
 * directory.
 */
package com.torlavex.cs.actions;

import com.hcl.cm.ldap.client.LdapCommunicationException;
import com.hcl.cm.ldap.client.LdapException;
import com.hcl.ds.ldap.LDAPConnectionParameters;
import com.hcl.ds.ldap.LdapServiceProvider;
import com.hcl.ds.ldap.LdapUtil;
import com.hcl.ds.ldap.MultiDSHandler;
import com.torlavex.cs.dynamicroles.LdapDynamicPrivilegesMgr;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSConnectionException;
import com.torlavex.cs.ldap.TDSConnectionParameters;
import com.torlavex.cs.ldap.TDSInformation;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.util.PTUtility;

import javax.naming.NamingException;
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

public class TDSConnectionCheckAction extends DispatchAction {
	/**
	 * Forward names that validateFoward resolves against the action mapping.
	 */
	private final String ADMIN_LOGIN = "adminLogin";
	private final String TDS_CONFIGURE = "tdsConfigure";
	private final String LDAP_CONFIGURE = "ldapConfigure";
	private final String LDAP_CONFIGURE2 = "ldapConfigure2";
	
    private final Logger logger = Logger.getLogger(TDSConnectionCheckAction.class);
    
	public ActionForward checkTDSConnection(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		ActionForward forward = null;
		TDSInformation tdsInfo = TDSInformation.getInstance();
		boolean initializedRDSObject = true;
		
		// The submitted parameters are tested only when there is neither a TDS context nor stored
		// configuration; otherwise the user goes straight to admin login.
		if (TDSClient.getInstance().getTdsCtx() == null && !tdsInfo.isTdsConfigured() ) {
			DynaActionForm dform = (DynaActionForm) form;
			TDSConnectionParameters tdsCP = new TDSConnectionParameters();
			tdsCP.setUrl(dform.getString("url"));
			tdsCP.setUser(dform.getString("user"));
			tdsCP.setPassword(dform.getString("password"), true);
			// TdsCtx is null, test connection	
			try {
				// A failure here raises TDSConnectionException; its message is shown on the TDS
				// configuration page, and the config-object step below is skipped.
				TDSInformation.getInstance().setTdsInformation(tdsCP);
				logger.info("Redirect user to admin login page as connection to RDS succeeded.");
				forward = ActionUtils.validateFoward(ADMIN_LOGIN, mapping, request);
			} catch (TDSConnectionException e) {
				ActionMessages errorMsgs = new ActionMessages();
				errorMsgs.add("exception",  new ActionMessage(e.getMessage(), false));
				saveMessages( request, errorMsgs );
				initializedRDSObject = false;
				forward = ActionUtils.validateFoward(TDS_CONFIGURE, mapping, request);
			}
			
		} else {
			forward = ActionUtils.validateFoward(ADMIN_LOGIN, mapping, request);
		}
		
		// Runs after a successful connection and also when TDS was already set up; failures are
		// only logged and do not change the chosen forward.
		if(initializedRDSObject){
			try {
				LdapDynamicPrivilegesMgr ldapDynamicPrivilegesMgr = new LdapDynamicPrivilegesMgr();
				ldapDynamicPrivilegesMgr.initRdsConfigObject();
				TDSService.initializeSharedPreferenceLock();
			} catch (NamingException e) {
				logger.warn("Could not create 'Config' object in RDS.");
			} catch (Exception e) {
				logger.warn("Could not create 'Config' object in RDS.");
			}
			
		}
		
		return forward;
	}
	
	public ActionForward checkLDAPConnection(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		ActionForward forward = null;
		TDSInformation tdsInfo = TDSInformation.getInstance();
		
		// While LDAP is configured, the only-primary flag decides the branch: true means setup is
		// finished, false means this submission carries the secondary directory's parameters; when
		// LDAP is not configured, the last branch treats it as the primary directory.
		if (LdapUtil.isLDAPConfigured() && LdapUtil.getOnlyPrimaryDS()) {
			logger.info("Redirect user to admin login page as connection to Directory Server succeeded.");
			forward = ActionUtils.validateFoward(ADMIN_LOGIN, mapping, request);
		}else if (LdapUtil.isLDAPConfigured() && !LdapUtil.getOnlyPrimaryDS()) {
			
			
			DynaActionForm dform = (DynaActionForm) form;
			LDAPConnectionParameters tdsCP = new LDAPConnectionParameters();		
			tdsCP.setUrl(dform.getString("url"));
			tdsCP.setUserId(dform.getString("user"));
			tdsCP.setPassword(dform.getString("password"), true);
			tdsCP.setLoginAttribute(dform.getString("loginAttribute"));
			tdsCP.setSearchBase(dform.getString("searchBase"));
			tdsCP.setFilter(dform.getString("filterCriteria"));
			// Only the exact value "on" (ignoring case), as a checked HTML checkbox sends it,
			// enables subtree search.
			tdsCP.setSearchSubtree(dform.getString("searchSubTree").equalsIgnoreCase("on"));
			tdsCP.setNameAttr(dform.getString("groupNameAttribute"));
			tdsCP.setMemberAttr(dform.getString("groupMemberAttribute"));
			tdsCP.setObjectValue(dform.getString("groupObjectValue"));
			// The submitted values, including the password, are put back on the request so the
			// configuration page can show them again when it is redisplayed.
			request.setAttribute("url",		dform.getString("url"));
			request.setAttribute("adminUser", dform.getString("user"));
			request.setAttribute("password", dform.getString("password"));
			request.setAttribute("loginAttribute", dform.getString("loginAttribute"));
			request.setAttribute("searchBase", dform.getString("searchBase"));
			request.setAttribute("filterCriteria", dform.getString("filterCriteria"));
			
			request.setAttribute("groupNameAttribute", dform.getString("groupNameAttribute"));
			request.setAttribute("groupMemberAttribute", dform.getString("groupMemberAttribute"));
			request.setAttribute("groupObjectValue", dform.getString("groupObjectValue"));
			
			try {
				// With testing enabled, the parameters are only tested and the user returns to the
				// same page with a message; a result of 0 produces the message that no user
				// matched the configuration.
				if((Boolean)dform.get("testConnectionEnabled")){
 				
					logger.info("Testing LDAP connection...");
					if(LdapServiceProvider.testConnection(tdsCP)==0){
						ActionMessages errorMsgs = new ActionMessages();
					    errorMsgs.add("Success",  new ActionMessage("TCWConnection was successful "
	                            + "but unable to find any user with given configuration", false));
					    saveMessages( request, errorMsgs );
					}else{
						ActionMessages errorMsgs = new ActionMessages();
						errorMsgs.add("Success",  new ActionMessage("TCSConnection was successful", false));
					    saveMessages( request, errorMsgs );
					}
					forward = ActionUtils.validateFoward(LDAP_CONFIGURE2, mapping, request);
				}else{
					// Without testing, the secondary directory is set up through MultiDSHandler,
					// and success leads to admin login.
					MultiDSHandler.testAndInitializeConnection(tdsCP);
					forward = ActionUtils.validateFoward(ADMIN_LOGIN, mapping, request);
				}
			} catch (LdapException e) {
				String exceptionMsg = e.getMessage();
				// Communication failures show the "tdsConnectionCheck" resource text instead of
				// the exception's own message; other LDAP errors show their message as is.
				if(e instanceof LdapCommunicationException){

					exceptionMsg = PTUtility.getSystemData().getResourceString("tdsConnectionCheck");
				}
				ActionMessages errorMsgs = new ActionMessages();
				errorMsgs.add("exception",  new ActionMessage(exceptionMsg, false));
				saveMessages( request, errorMsgs );
				forward = ActionUtils.validateFoward(LDAP_CONFIGURE2, mapping, request);
			}
			
		} else {
			
			DynaActionForm dform = (DynaActionForm) form;
			LDAPConnectionParameters tdsCP = new LDAPConnectionParameters();		
			tdsCP.setUrl(dform.getString("url"));
			tdsCP.setUserId(dform.getString("user"));
			tdsCP.setPassword(dform.getString("password"), true);
			tdsCP.setLoginAttribute(dform.getString("loginAttribute"));
			tdsCP.setSearchBase(dform.getString("searchBase"));
			tdsCP.setFilter(dform.getString("filterCriteria"));
			tdsCP.setSearchSubtree(dform.getString("searchSubTree").equalsIgnoreCase("on"));
			tdsCP.setNameAttr(dform.getString("groupNameAttribute"));
			tdsCP.setMemberAttr(dform.getString("groupMemberAttribute"));
			tdsCP.setObjectValue(dform.getString("groupObjectValue"));
			request.setAttribute("url",		dform.getString("url"));
			request.setAttribute("adminUser", dform.getString("user"));
			request.setAttribute("password", dform.getString("password"));
			request.setAttribute("loginAttribute", dform.getString("loginAttribute"));
			request.setAttribute("searchBase", dform.getString("searchBase"));
			request.setAttribute("filterCriteria", dform.getString("filterCriteria"));
			
			request.setAttribute("groupNameAttribute", dform.getString("groupNameAttribute"));
			request.setAttribute("groupMemberAttribute", dform.getString("groupMemberAttribute"));
			request.setAttribute("groupObjectValue", dform.getString("groupObjectValue"));
			
			try {
				if((Boolean)dform.get("testConnectionEnabled")){
 					logger.info("Testing LDAP connection...");
 					System.out.println(dform.getString("configureSecondaryDS"));
 					if(LdapServiceProvider.testConnection(tdsCP)==0){
 						ActionMessages errorMsgs = new ActionMessages();
 						errorMsgs.add("Success",  new ActionMessage("TCWConnection was successful "
 	                            + "but unable to find any user with given configuration", false));
 						saveMessages( request, errorMsgs );
					}else{
						ActionMessages errorMsgs = new ActionMessages();
						errorMsgs.add("Success",  new ActionMessage("TCSConnection was successful", false));
					    saveMessages( request, errorMsgs );
					}
					forward = ActionUtils.validateFoward(LDAP_CONFIGURE, mapping, request);
				}else{
					// Initialises the primary directory; on failure, the catch below returns to
					// the primary configuration page.
					LdapServiceProvider.testAndInitializeConnection(tdsCP);
 					// Setting the flag to false sends the next checkLDAPConnection call into the
 					// secondary-directory branch; true makes later calls go straight to admin
 					// login.
 					if(dform.getString("configureSecondaryDS").equalsIgnoreCase("on")){
						logger.info("User selected for secondary DS configuration, redirecting user to secondary DS configuration.");
						LdapUtil.setOnlyPrimaryDS(false);
						forward = ActionUtils.validateFoward(LDAP_CONFIGURE2, mapping, request);
					}else{
						LdapUtil.setOnlyPrimaryDS(true);
						logger.info("Redirect user to admin login page as connection to DS succeeded.");
						forward = ActionUtils.validateFoward(ADMIN_LOGIN, mapping, request);
					}
				}
				
			} catch (LdapException e) {
				String exceptionMsg = e.getMessage();
				if(e instanceof LdapCommunicationException){

					exceptionMsg = PTUtility.getSystemData().getResourceString("tdsConnectionCheck");
				}
				ActionMessages errorMsgs = new ActionMessages();
				errorMsgs.add("exception",  new ActionMessage(exceptionMsg, false));
				saveMessages( request, errorMsgs );
				forward = ActionUtils.validateFoward(LDAP_CONFIGURE, mapping, request);
			}
		}
		
		
		return forward;
	}
	
	
	public ActionForward populateConnectionParameters (ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		ActionForward forward = null;
		TDSInformation tdsInfo = TDSInformation.getInstance();
		
		// The checks run in priority order: LDAP enabled but with no config file, then LDAP
		// already configured, then TDS not yet set up, and otherwise admin login.
		if (PTUtility.getSystemData().isLdapEnabled() && !LdapUtil.isLdapConfigFileExists()) {
			forward = ActionUtils.validateFoward(LDAP_CONFIGURE, mapping, request);
		}else if (LdapUtil.isLDAPConfigured()) {
			
			logger.info("Redirect user to admin login page as connection to LDAP succeeded.");
			forward = ActionUtils.validateFoward(ADMIN_LOGIN, mapping, request);
		
			
		} else if ((TDSClient.getInstance().getTdsCtx() == null && !tdsInfo.isTdsConfigured())) {
			// This forward stays in effect unless the stored parameters below connect
			// successfully.
			forward = ActionUtils.validateFoward(TDS_CONFIGURE, mapping, request);
			// Check if tds parameters exists
			if (tdsInfo.isTDSParamsAvailable()) {
				TDSConnectionParameters tdsCP = tdsInfo.getTdsConnectionParameters();
				DynaActionForm dform = (DynaActionForm) form;
				// Only the URL and user are prefilled from stored parameters, so the password
				// field starts empty when the page is shown.
				dform.set("url", tdsCP.getUrl());
				dform.set("user", tdsCP.getUser());
				try {
					// A successful connection with the stored parameters skips the configuration
					// page; a failure keeps the TDS configuration page and shows the error
					// message.
					TDSClient.getInstance().initializeTDS(tdsInfo.getTdsConnectionParameters());
					logger.info("Redirect user to admin login page as connection to TDS succeeded.");
					forward = ActionUtils.validateFoward(ADMIN_LOGIN, mapping, request);
				} catch (TDSConnectionException e) {
					ActionMessages errorMsgs = new ActionMessages();
					errorMsgs.add("exception",  new ActionMessage(e.getMessage(), false));
					saveMessages( request, errorMsgs );					
				}
			}
		} else {
			logger.info("Redirect user to admin login page as connection to TDS succeeded.");
			forward = ActionUtils.validateFoward(ADMIN_LOGIN, mapping, request);
		}
		
		return forward;
	}
}
