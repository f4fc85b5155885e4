/*
 * Struts dispatch actions that build the server status page. initStatusSummary checks the token
 * and formName. It then fills the form with a sorted system-load list, the host, database and
 * remote-server error lists, and a total error count. On a central server it also asks every
 * registered remote server for its database errors in parallel, through the shared executor.
 * getServerSystemInfo returns the details of one server chosen by name: it reads local data for
 * the central server and calls the remote server otherwise, unless a cached error marks that
 * server invalid. Both actions end in ActionUtils.validateFoward with the form name.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.errors.Errors;
import com.torlavex.cs.errors.RemoteServerError;
import com.torlavex.cs.errors.ServerError;
import com.torlavex.cs.internal.services.RemoteServerException;
import com.torlavex.cs.internal.services.RemoteServerPinger;
import com.torlavex.cs.internal.services.ServerPropertyUtils;
import com.torlavex.cs.internal.services.ServerSystemInfo;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;

/**
 * Gets the server status summary
 */
public class StatusSummaryAction extends DispatchAction {

    private final Logger logger = Logger.getLogger(StatusSummaryAction.class);
    
    /**
     * Shared by all instances. A cached pool starts new threads on demand, so the outer task in
     * getdatabaseErrorsFromRemoteServer can submit its inner task and wait on it without waiting
     * for a free thread.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    
    /**
     * @param mapping
     *            The ActionMapping used to select this instance.
     * @param form
     *            The ActionForm POSTed to this page.
     * @param request
     *            The HTTP request we are processing.
     * @param response
     *            The HTTP response we are creating.
     * @return the output template.
     */
    public ActionForward initStatusSummary(ActionMapping mapping, 
                        ActionForm form,
                        HttpServletRequest  request,
                        HttpServletResponse response){

        DynaActionForm dynaForm = (DynaActionForm)form;

        try {
            // Activating the token both checks the caller and supplies the user placed on the
            // request. A bad token goes to the invalid-token forward, and a licensing failure goes
            // to the system-failure page with its message.
            request.setAttribute("user", new User(ActionUtils.activateUser(dynaForm.getString("token"))));
        } catch (CcmApiException e) {
            return ActionUtils.invalidToken(mapping, request);
        } catch (LicensingException e) {
            return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
        }
        
        String formName = dynaForm.getString("formName");
        // formName picks the output forward at the end, so without it the action stops with a
        // block message.
        if (ActionUtils.isMissing(formName)) {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "formName");
            return mapping.findForward("blockMessage");
        }
        
        List<ServerSystemInfo> loadPerfList = populateServerSystemInfo();
        // Sorting relies on ServerSystemInfo's natural order. The list holds the local entry
        // followed by one placeholder entry per remote server.
        Collections.sort(loadPerfList);
        dynaForm.set("systemLoadList", loadPerfList);
        
        // centralCrDbName is set in both branches, blank on non-central servers, so the page finds
        // the attribute either way.
        if (ServiceLocator.getServerTypeService().isCentralServer()) {
            request.setAttribute("centralCrDbName", PTUtility.getSystemData()
                    .getCentralCrDatabase());
        } else {
            request.setAttribute("centralCrDbName", "");
        }
        
        dynaForm.set("hostErrorList", Errors.getInstance().getErrors(ErrorConstants.ErrorComponent.HOST));
        
        // Remote errors are appended to this new list rather than to the list returned by the
        // Errors registry.
        List<DatabaseError> databaseErrors = new ArrayList<DatabaseError>();
        databaseErrors.addAll(Errors.getInstance().getErrors(ErrorConstants.ErrorComponent.DATABASE));
        
        int remoteServerErrorCnt = 0;
        if (ServiceLocator.getServerTypeService().isCentralServer()) {
            List<RemoteServer> remoteServers = ServiceLocator.remoteServers().getRemoteServers();
            List<Future<List<DatabaseError>>> remoteServerTasks = new ArrayList<Future<List<DatabaseError>>>();
            if (!remoteServers.isEmpty()) {
                List<DatabaseError> remoteServerErrors = new ArrayList<DatabaseError>();
                for (RemoteServer remoteServer : remoteServers) {
                    // All tasks are started before any result is awaited, so remote servers are
                    // queried in parallel and the total wait follows the slowest server rather
                    // than the sum.
                    remoteServerTasks.add(getdatabaseErrorsFromRemoteServer(remoteServer.getUrl()));
                }
                for (Future<List<DatabaseError>> remoteServerTask : remoteServerTasks) {
                    try {
                        // Each outer task caps its own wait at PING_RESPONSE_TIMEOUT_SECS and
                        // returns an empty list on failure, so this get does not wait on a stalled
                        // server without limit.
                        remoteServerErrors.addAll((Collection<DatabaseError>) remoteServerTask.get());
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and moves on; the remaining futures are
                        // still read.
                        Thread.currentThread().interrupt();
                    } catch (Exception e) {
                        logger.debug("Unable to get errors from the remote server");
                    }
                }
                databaseErrors.addAll(remoteServerErrors);
                // Only remote database errors are added here, because the local count comes from
                // Errors.getErrorCount below.
                remoteServerErrorCnt = remoteServerErrors.size();
            }
        }
        
        dynaForm.set("databaseErrorList", databaseErrors);
        
        dynaForm.set("remoteServerErrorList", Errors.getInstance().getErrors(ErrorConstants.ErrorComponent.REMOTE_SERVER));
        // Example: 4 errors recorded locally, plus remote servers returning 2 and 1 database
        // errors, give an errorCount of 7.
        dynaForm.set("errorCount", Errors.getInstance().getErrorCount() + remoteServerErrorCnt);
        
        return ActionUtils.validateFoward(formName, mapping, request);
    }
    
    /**
     * This method gets the system info of the primary server and adds an
     * entry named after each remote server in the cluster
     * 
     * @return the system info list
     */
    private List<ServerSystemInfo> populateServerSystemInfo() {
        // The local server's info always comes first. On a central server one entry per remote
        // server follows, with only its name and central=false set and its other fields left at
        // constructor defaults.
        List<ServerSystemInfo> loadPerfList = new ArrayList<ServerSystemInfo>();
        ServerSystemInfo serverSysInfo = ServerPropertyUtils.getServerSystemInfo();
        loadPerfList.add(serverSysInfo);
        if (ServiceLocator.getServerTypeService().isCentralServer()) {
            List<RemoteServer> remoteServers = ServiceLocator.remoteServers()
                    .getRemoteServers();
            for (RemoteServer remote : remoteServers) {
                ServerSystemInfo remoteSysInfo = new ServerSystemInfo();
                remoteSysInfo.setServerName(remote.getName());
                remoteSysInfo.setCentral(false);
                loadPerfList.add(remoteSysInfo);
            }
        }
        return loadPerfList;
    }
   
    /**
     * This action method gets the system information of either primary or
     * remote server
     * 
     * @param mapping
     *            The ActionMapping used to select this instance.
     * @param form
     *            The ActionForm POSTed to this page.
     * @param request
     *            The HTTP request we are processing.
     * @param response
     *            The HTTP response we are creating.
     * @return the output template.
     */
    public ActionForward getServerSystemInfo(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        DynaActionForm dynaForm = (DynaActionForm) form;

        try {
            // Only checks the token; the User object is discarded.
            new User(ActionUtils.activateUser(dynaForm.getString("token")));
        } catch (CcmApiException e) {
            return ActionUtils.invalidToken(mapping, request);
        } catch (LicensingException e) {
            return ActionUtils.getSystemFailureForward(mapping,request,e.getMessage());
        }

        String formName = dynaForm.getString("formName");
        if (ActionUtils.isMissing(formName)) {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "formName");
            return mapping.findForward("blockMessage");
        }

        String centralServerName = "";
        // Without cluster info the central name stays empty, so only an empty serverName is
        // treated as the central server.
        if(PTUtility.getSystemData().getClusterInfo() != null) {
            centralServerName = PTUtility.getSystemData().getClusterInfo().getCentralServerName();
        }
        String selectedServerName = dynaForm.getString("serverName");
        boolean isCentralServerSelected = selectedServerName.equals(centralServerName);
        
        ServerSystemInfo selectedServerInfo = null;
        // errorFlag starts true and is cleared only when system info is actually obtained.
        boolean errorFlag = true;
        if(isCentralServerSelected){
            selectedServerInfo = ServerPropertyUtils.getServerSystemInfo();
            errorFlag = false;
        }else {
            String errorMessage = null;
            ServerError remoteServerError = getRemoteServerErrorFromCache(selectedServerName);
            // A remote server whose cached error is marked invalid is not contacted at all. In
            // every other case, including when there is no cached error, the server gets a live
            // call with an admin task token.
            if(!(remoteServerError != null && remoteServerError.isInvalid())){
                try {
                    String remoteServerUrl = ServiceLocator.remoteServers()
                            .getRemoteServerByName(selectedServerName).getUrl();
                    String taskToken = ServiceLocator.taskTokens().getAdminTaskToken(remoteServerUrl);
                    selectedServerInfo = ServiceLocator.remoteServerFactory().connectTo(remoteServerUrl).getServerSystemInfo(taskToken);
                    errorFlag = false;
                } catch (Exception ex) {
                    // Any failure, including one in the lookup or token step, keeps its message as
                    // a fallback and leaves errorFlag set.
                    errorMessage = ex.getMessage();
                }
            }
            if (errorFlag) {
                // The cache is read again after the attempt. A cached message wins over the
                // exception message, which in turn wins over the generic
                // failedToContactRemoteServer text.
                remoteServerError = getRemoteServerErrorFromCache(selectedServerName);
                errorMessage = (remoteServerError != null) ? remoteServerError.getErrorMessage() : errorMessage;
                errorMessage = (errorMessage != null) ? errorMessage : PTUtility.getSystemData().getResourceString("failedToContactRemoteServer");
                request.setAttribute("errorMessage", errorMessage);
            }
        }
        // On error serverSysInfo is null, and the page tells the cases apart by the error
        // attribute.
        request.setAttribute("serverSysInfo",selectedServerInfo);
        request.setAttribute("error", errorFlag);
        if (isCentralServerSelected) {
            request.setAttribute("centralCrDbName", PTUtility.getSystemData().getCentralCrDatabase());
        } else {
            request.setAttribute("centralCrDbName", "");
        }
        
        return ActionUtils.validateFoward(formName, mapping, request);
    }
    
    /**
     * Maps a server name to its URL and looks up the cached error by that URL; an unknown name is
     * looked up with an empty URL.
     */
    private RemoteServerError getRemoteServerErrorFromCache(String serverName) {
        RemoteServer remoteServer = ServiceLocator.remoteServers().getRemoteServerByName(serverName);
        return ErrorUtils.getRemoteServerError(remoteServer != null ? remoteServer.getUrl() : "");
    }
    
    /**
     * Two nested tasks bound the wait. The inner task makes the remote call, and the outer task
     * waits for it at most PING_RESPONSE_TIMEOUT_SECS seconds. A timeout or failure yields an
     * empty list instead of an exception.
     */
    private Future<List<DatabaseError>> getdatabaseErrorsFromRemoteServer(final String remoteServerUrl) {
        return executor.submit(new Callable<List<DatabaseError>>() {

            @Override
            public List<DatabaseError> call() {
                List<DatabaseError> remoteServerErrors = new ArrayList<DatabaseError>();
                Future<List<DatabaseError>> future = executor.submit(new Callable<List<DatabaseError>>() {

                    @Override
                    public List<DatabaseError> call() {
                        List<DatabaseError> remoteServerErrors = new ArrayList<DatabaseError>();
                        try {
                            String taskToken = ServiceLocator.taskTokens().getAdminTaskToken(remoteServerUrl);
                            remoteServerErrors = ServiceLocator.remoteServerFactory()
                                    .connectTo(remoteServerUrl).getRemoteDatabaseErrors(taskToken);
                        } catch (RemoteServerException rse) {
                            // A contact failure is logged and the empty list is returned, so an
                            // unreachable server adds no errors.
                            logger.info("Failed to contact the remote server: " + remoteServerUrl);
                        }
                        return remoteServerErrors;
                    }

                });
                try {
                    // On timeout or any other failure, the outer task returns the empty list it
                    // started with.
                    remoteServerErrors = future.get(RemoteServerPinger.PING_RESPONSE_TIMEOUT_SECS, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    logger.debug("Unable get the database errors from the remote server: " + remoteServerUrl);
                }
                return remoteServerErrors;
            }
        }); 
    }

}
