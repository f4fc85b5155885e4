/*
 * Builds the data for a status summary page and for a per-server detail view, as two Struts
 * dispatch methods that first validate the request token and the "formName" parameter.
 * initStatusSummary lists the local server's system info plus a name-only entry for each remote
 * server, rebuilds each database entry with a filtered user list, and gathers host, database,
 * remote-server and license errors. When this host is the central server, it also fetches database
 * errors from every remote server in parallel, on the shared thread pool, with a per-server
 * timeout. getServerSystemInfo loads full details for one named server, either locally or over a
 * remote call, and falls back to cached or default error text when that call fails.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.errors.Errors;
import com.torlavex.cs.errors.RemoteServerError;
import com.torlavex.cs.internal.services.RemoteServerException;
import com.torlavex.cs.internal.services.ServerPropertyUtils;
import com.torlavex.cs.internal.services.ServerSystemInfo;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.util.DatabaseObject;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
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
 * Struts Action class to handle Status Summary session. @See org.apache.struts.actions.DispatchAction
 */
public class StatusSummaryAction extends DispatchAction {
    
    private final Logger logger = Logger.getLogger(StatusSummaryAction.class);
    /**
     * Static, so one cached pool serves every request and instance; each remote error fetch
     * occupies two of its threads (an outer task waiting on an inner one), so thread use grows
     * with the number of remote servers.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

	/*
	 * Servlet methods
	 */
    
	/**
	 * Action method to initialize Status Summary session.
	 */
	public ActionForward initStatusSummary(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		
		// The cast requires this action to be mapped to a DynaActionForm; both action methods rely
		// on that.
		DynaActionForm theForm = (DynaActionForm)form;

		String token;
		try {
			token = theForm.getString("token");
			// A CcmApiException from token activation leads to the invalid-token forward, and a
			// LicensingException to the system-failure forward; nothing else on the page is
			// computed in either case.
			User user = new User( ActionUtils.activateUser( token ));
			request.setAttribute("user", user);
			
		} catch (CcmApiException e) {
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException e) {
			return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
		}

		String formName = theForm.getString("formName");
		// formName names the forward that validateFoward picks at the end, so without it the
		// request stops at the "blockMessage" page.
		if (ActionUtils.isMissing(formName)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "formName");
			return mapping.findForward("blockMessage");
		}
		
		// Try to obtain system information from the local host, as well as the remote servers and set the system load List.  
		List systemInformationList = populateServerSystemInfo();
		// Sorting uses ServerSystemInfo's natural ordering, so the local entry, which
		// populateServerSystemInfo adds first, need not stay first.
		Collections.sort(systemInformationList);
		Iterator iter = systemInformationList.iterator();
		ServerSystemInfo serverSystemInfo = null;
		while (iter.hasNext()) {
			serverSystemInfo = (ServerSystemInfo) iter.next();
			List databaseObjList = serverSystemInfo.getDatabaseObjects();
			List newList = new ArrayList();
			Iterator iter2 = databaseObjList.iterator();
			DatabaseObject newObj = null;
			while (iter2.hasNext()) {
				DatabaseObject obj = (DatabaseObject) iter2.next();
				// Each DatabaseObject is replaced by a copy whose user list has passed through
				// verifyUserRole; the active-user and session counts are carried over from the
				// original unchanged.
				newObj = new DatabaseObject(obj.getDatabase(), obj.getDatabaseAlias(), verifyUserRole(obj.getUserList()));
				newObj.setActiveUserCount(obj.getActiveUserCount());
				newObj.setCmSessionCount(obj.getCmSessionCount());
				newObj.setActiveStatus();
				newObj.setSessionList();
				
				newList.add(newObj);					
			}
			// The rebuilt list replaces the original on the same ServerSystemInfo, so the list
			// stored on the form below holds the filtered copies.
			serverSystemInfo.setDatabaseObjects(newList);
		}
		
		theForm.set("systemLoadList", systemInformationList);
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			request.setAttribute("centralCrDbName", PTUtility.getSystemData().getCentralCrDatabase() );
		} else {
			request.setAttribute("centralCrDbName", "");
		}
		// Any URL beginning with "http", including "https", counts as a configured help server;
		// anything else, such as an empty string, does not.
		if (PTUtility.getSystemData().getHelpServerURL().startsWith("http")) {
			request.setAttribute("isHelpServerConfigured", true);
		} else {
			request.setAttribute("isHelpServerConfigured", false);
		}
		if (PTUtility.getSystemData().isLdapEnabled()) {
			request.setAttribute("isLdapEnabled", true);
		} else {
			request.setAttribute("isLdapEnabled", false);
		}
		
		theForm.set("hostErrorList", Errors.getInstance().getErrors(ErrorConstants.ErrorComponent.HOST));

		List databaseErrors = new ArrayList();
		databaseErrors.addAll(Errors.getInstance().getErrors(ErrorConstants.ErrorComponent.DATABASE));
		
		// Remote database errors are not part of the local Errors count, so their number is kept
		// here and added to errorCount below; it stays 0 on a non-central server.
		int remoteServersErrors = 0;
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			// get remote server database errors and their count
			List<RemoteServer> remoteServerList = ServiceLocator.remoteServers().getRemoteServers();
			List<Future<List<DatabaseError>>> databaseFutures = new ArrayList<Future<List<DatabaseError>>>();
			if (!remoteServerList.isEmpty()) {
				List<DatabaseError> remoteservererrors = new ArrayList<DatabaseError>();
				for (RemoteServer remoteServer : remoteServerList) {
					// Every future is submitted before any is awaited, so all remote servers are
					// queried concurrently and the total wait is close to that of the slowest
					// server.
					databaseFutures.add(getdatabaseErrorsFromRemoteServer(remoteServer.getUrl()));
				}

				for (Future<List<DatabaseError>> future : databaseFutures) {
					try {
						// This get has no timeout of its own, but the inner task it wraps is
						// awaited for at most the configured timeout, so a hung server yields an
						// empty list rather than blocking forever.
						remoteservererrors.addAll(future.get());
					} catch (InterruptedException ie) {
						// Restores the interrupt flag; the server whose result was lost adds no
						// errors to the list.
						Thread.currentThread().interrupt();
					} catch (Exception e) {
						// Any other failure (such as an ExecutionException) is logged at debug
						// level, and that server contributes no errors.
						logger.debug("Unable to get errors from the remote server");
					}

				}
				
				databaseErrors.addAll(remoteservererrors);
				remoteServersErrors = remoteservererrors.size();
			}	
		}
		
		theForm.set("databaseErrorList", databaseErrors);
		theForm.set("remoteServerErrorList", Errors.getInstance().getErrors(ErrorConstants.ErrorComponent.REMOTE_SERVER));
		theForm.set("licenseErrorList", Errors.getInstance().getErrors(ErrorConstants.ErrorComponent.LICENSE));
		theForm.set("errorCount", Errors.getInstance().getErrorCount() + remoteServersErrors);
		
		return ActionUtils.validateFoward(formName, mapping, request);
	}
	
	/**
	 * Method that will try and get server system information from the local host and the remote servers, 
	 * and return the list.
	 */
	private List<ServerSystemInfo> populateServerSystemInfo () {
		// The local server's info is added first, followed by one entry per remote server in the
		// order the remote-server registry returns them.
		List<ServerSystemInfo> systemInformationList = new ArrayList<ServerSystemInfo>();
		ServerSystemInfo serverSystemInformation = null;
		 
		// Set local server system information
		systemInformationList.add(ServerPropertyUtils.getServerSystemInfo());
		
		/*
		 *  Add a placeholder entry, holding only the server name, for each remote server.
		 */
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			List<RemoteServer> remoteServerList = ServiceLocator.remoteServers().getRemoteServers();
			
			for (RemoteServer remoteServer : remoteServerList) {
						
				// Remote entries hold only the name and central=false; their full details come
				// later through the getServerSystemInfo action.
				serverSystemInformation = new ServerSystemInfo();
				serverSystemInformation.setServerName(remoteServer.getName());
				serverSystemInformation.setCentral(false);

				systemInformationList.add(serverSystemInformation);
				
			}
		}
		return systemInformationList;
	}
	 
	/**
	 * Action method to get system details for a given server.
	 */
	public ActionForward getServerSystemInfo(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		DynaActionForm theForm = (DynaActionForm)form;
		String token;

		try {
			token = theForm.getString("token");
			new User( ActionUtils.activateUser( token ));
				
		} catch (CcmApiException e) {
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException e) {
			return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
		}

		String formName = theForm.getString("formName");
		if (ActionUtils.isMissing(formName)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "formName");
			return mapping.findForward("blockMessage");
		}
		
		/*
		 * obtain the master/central server name from the cluster information.
		 */
		String centralServerName = "";
		// Without cluster info, centralServerName stays "", so only an empty serverName would be
		// treated as the central server.
		if (PTUtility.getSystemData().getClusterInfo() != null) {
			centralServerName = PTUtility.getSystemData().getClusterInfo().getCentralServerName();
		}
		
		String serverName = theForm.getString("serverName");
		boolean isCentralServer = serverName.equals(centralServerName);

		ServerSystemInfo serverSystemInformation = null;
		boolean remoteServerUnreachable = true;
		
		if (isCentralServer) {
			serverSystemInformation = ServerPropertyUtils.getServerSystemInfo();
			remoteServerUnreachable = false;
		} else {
			String remoteServerErrorMsg = null;
			// check the cache and see if the server is down.
			RemoteServerError remoteServerError = getRemoteServerErrorFromCache(serverName);
			// The remote call is skipped only when a cached error exists and reports itself
			// invalid; with no cached error, or a cached error that is not invalid, the server is
			// contacted.
			if (remoteServerError == null || !remoteServerError.isInvalid()) {
				// it is UP.. check now.
				try {
					// An unknown server name yields a null rs; the resulting exception is caught
					// below, and the server is reported as unreachable.
					RemoteServer rs = ServiceLocator.remoteServers().getRemoteServerByName(serverName);
					String remoteHost = rs.getUrl();
					String adminToken =  ServiceLocator.taskTokens().getAdminTaskToken(remoteHost);
					serverSystemInformation = ServiceLocator.remoteServerFactory().connectTo(remoteHost).getServerSystemInfo(adminToken);
					remoteServerUnreachable = false;
				} catch (Exception ex) {
					remoteServerErrorMsg = ex.getMessage();
					remoteServerUnreachable = true;
				}
			}
			
			// is the server down?
			// check if cache has been updated
			if (remoteServerUnreachable) {
				// The cache is read again after the failed attempt, and a cached error message
				// takes precedence over the exception's message; if neither gives text, the
				// "failedToContactRemoteServer" resource string is used.
				remoteServerError = getRemoteServerErrorFromCache(serverName);
				if (remoteServerError != null) {
					remoteServerErrorMsg = remoteServerError.getErrorMessage();
				}
			
				if (remoteServerErrorMsg == null) {
					remoteServerErrorMsg = PTUtility.getSystemData().getResourceString("failedToContactRemoteServer");
				}
				request.setAttribute("errorMessage", remoteServerErrorMsg);
			}
		}
		
		// serverSysInfo is null whenever the server was unreachable; the "error" attribute set
		// next tells the page which case applies.
		request.setAttribute("serverSysInfo", serverSystemInformation);

		request.setAttribute("error", remoteServerUnreachable);
		if (isCentralServer) {
			request.setAttribute("centralCrDbName", PTUtility.getSystemData().getCentralCrDatabase() );
		} else {
			request.setAttribute("centralCrDbName", "");
		}
		return ActionUtils.validateFoward(formName, mapping, request);
	}

	
	/*
	 * Private methods
	 */
	private RemoteServerError getRemoteServerErrorFromCache(String remoteServerName) {
		RemoteServer rs = ServiceLocator.remoteServers().getRemoteServerByName(remoteServerName);
		// An unknown server name is looked up under an empty URL key.
		return ErrorUtils.getRemoteServerError(rs != null ? rs.getUrl(): "");
	}
	
	private Future<List<DatabaseError>> getdatabaseErrorsFromRemoteServer(final String remoteServerUrl) {
		
		// The outer task submits the real fetch as an inner task and waits for it with a timeout,
		// so every caller's future finishes once that timeout has passed.
		return executor.submit(new Callable<List<DatabaseError>>() {
			@Override
			public List<DatabaseError> call() {
				List<DatabaseError> databaseErrors = new ArrayList<DatabaseError>();
				Future<List<DatabaseError>> databaseerrors = executor.submit(new Callable<List<DatabaseError>>() {
					@Override
					public List<DatabaseError> call() {
						List<DatabaseError> remoteServerDbErrors = new ArrayList<DatabaseError>();
						try {
							String adminToken = ServiceLocator.taskTokens().getAdminTaskToken(remoteServerUrl);
							// The inner task catches every Throwable, so it always returns a list,
							// which is empty on failure.
							remoteServerDbErrors = ServiceLocator.remoteServerFactory().connectTo(remoteServerUrl)
									.getRemoteDatabaseErrors(adminToken);

						} catch (RemoteServerException e) {
							logger.info("Failed to contact the remote server: " + remoteServerUrl);
						} catch (Throwable e) {
							logger.info("Failed to contact the remote server: " + remoteServerUrl);
						}

						return remoteServerDbErrors;
					}

				});

				try {
					// The wait comes from the
					// "internal.services.pinger.ping_response_timeout_secs" setting and defaults
					// to 15 seconds.
					long timeout = ServiceLocator.appSettings().getAbsLong("internal.services.pinger.ping_response_timeout_secs",
							15L);
					databaseErrors = databaseerrors.get(timeout, TimeUnit.SECONDS);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					logger.debug("Unable get the database errors from the remote server: " + remoteServerUrl);
				}

				return databaseErrors;
			}
		});
	}
		
	/**
	 * Keeps every user whose role is not "Admin" (the comparison ignores case); Admin users are
	 * kept only if their privileges contain the process admin role. For example, a user with role
	 * "admin" lacking that privilege is dropped, while a "Viewer" is always kept.
	 */
	private List<User>  verifyUserRole(List<User> userList) {
		
		List<User> users = new ArrayList<User>();
		
		String adminRole = PTUtility.getCRProcessSecurity().getProcessAdminRole();

		for ( User usr : userList) {
			if ("Admin".equalsIgnoreCase(usr.getRole())) {
				if (usr.getPrivileges().contains(adminRole)) {
					users.add(usr);
				}
			} else {
				users.add(usr);
			}

		}
		
		return users;
	}
	
}
