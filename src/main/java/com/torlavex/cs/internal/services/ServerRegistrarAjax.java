/*
 * Exposes server registration actions, each called with an admin session id, that link a central
 * server with its remote servers from either side: registering or unregistering from the central
 * side, registering or unregistering from the remote side, pinging a remote server and asking
 * whether this remote server is registered. Each public action first runs
 * validateCentralServerRequest or validateRemoteServerRequest, so a request is rejected unless the
 * session belongs to an admin and the local server has the matching role. The register and
 * unregister paths build a string-keyed map for the peer server and update the local registration
 * through ServiceUtils, passing an AuditLogger only when admin audit is enabled; the central-side
 * paths then check out central licenses for the current remote server count. Failures reach the
 * browser as AjaxException messages, some of them JSON text built by the two private JSON helpers.
 */
package com.torlavex.cs.internal.services;

import com.caucho.hessian.client.HessianRuntimeException;
import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.audit.AuditServerDetails;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.config.ServerUtils;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.CentralLicenseException;
import com.torlavex.cs.util.ChallengeResponseStrings;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PasswordManager;
import com.torlavex.cs.util.RemoteLicenseException;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;
import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;

@Version("%full_filespec: ServerRegistrarAjax.java,31:java:W#1 %")
public class ServerRegistrarAjax {

	private static final Logger log = Logger.getLogger(ServerRegistrarAjax.class);

	/**
	 * Register remote server stubs from the central server in the central server.  In turn the corresponding remote 
	 * server stub on the remote server will be updated. 
	 * @param sessionId - SessionId of the admin user
	 * @param remoteUrl - remote server stub url on the central server
	 * @return - an html (jsp) page for the result. 
	 * @throws AjaxException if any processing error
	 */
	public String registerRemoteFromCentralServer(String sessionId, String remoteUrl) throws AjaxException {
		// first check whether we got the server type right, the admin is logged in, and the user is an admin
		validateCentralServerRequest(sessionId);

		// Cluster info must exist, and the central change request database must be named,
		// non-empty and enabled; otherwise registration stops with a configuration message before
		// any license or network work. Short-circuiting means getCcmDatabase is only called with a
		// non-empty name.
		String centralCrDb = PTUtility.getSystemData().getCentralCrDatabase();
		if (PTUtility.getSystemData().getClusterInfo() == null || centralCrDb == null || centralCrDb.equals("") || 
				!PTUtility.getSystemData().getCcmDatabase(centralCrDb).isEnabled()) {
			throw new AjaxException(PTUtility.getSystemData().getResourceString("configureCentralCrDb"));
		} 
		
		// The cluster guid is read only after the check above, so getClusterInfo cannot be null
		// here. The license check is made for this guid before the remote server is contacted.
		String clusterGuid = PTUtility.getSystemData().getClusterInfo().getClusterGuid();
		if (!ServiceLocator.licenseManager().checkIfAdditionalRemoteLicenseIsAvailable(clusterGuid)) {
			throw new AjaxException((PTUtility.getSystemData().getResourceString("noMoreRemoteLicenses",
					ServiceLocator.licenseManager().getLicensePath())));
		}
		
		// The DWR web context supplies the current HTTP request, which carries the server list to
		// the JSP rendered at the end.
		WebContext wctx = WebContextFactory.get();
		HttpServletRequest httpRequest = wctx.getHttpServletRequest();		
		try {
			String baseUrl=PTUtility.getBaseUrl();
			// Fetches the remote server's description over an unregistered connection, stamps it
			// with the URL the admin typed and checks its name against known servers, all before
			// the remote side is told to register.
			RemoteServer remoteServer = ServiceLocator.remoteServerFactory().connectToUnregistered(remoteUrl).getRemoteServer(clusterGuid);
			remoteServer.setUrl(remoteUrl);
			ServiceUtils.checkNameCollision(remoteServer);
			
			//call remote server to register
			Map map = new HashMap();
			// The map keys are what the remote side reads. RELEASE_LEVEL is sent as the fixed
			// value 175, the same value registerRemoteFromRemoteServer sets on its RemoteServer.
			String userId = new CcmApi().GetActiveUserInfo(sessionId).getUser();
			map.put("ENCODING", PTUtility.getSystemData().GetJavaStringCharSet());
			map.put("CENTRAL_SERVER_URL", baseUrl);
			map.put("CLUSTER_INFO", PTUtility.getSystemData().getClusterInfo());
			map.put("USER_ID", userId);
			map.put("RELEASE_LEVEL", 175);
			// A second connection to the same URL delivers the map. The central-side registration
			// below runs only if this call returns without an exception, so a remote refusal
			// leaves the central side unchanged.
			ServiceLocator.remoteServerFactory().connectToUnregistered(remoteUrl).registerWithRemoteServer(map);
			
			// auditLogger stays null when admin audit is off, and ServiceUtils receives that null.
			AuditLogger auditLogger = null;
			if (PTUtility.getSystemData().adminAuditEnabled()) {
				Map<AuditConstants.ServerOperation, AuditServerDetails> detailsMap = new HashMap<AuditConstants.ServerOperation, AuditServerDetails>();
				AuditServerDetails serverDetails = new AuditServerDetails();
				serverDetails.setInitiatingServerUrl(baseUrl);
				detailsMap.put(AuditConstants.ServerOperation.REGISTER, serverDetails);
				auditLogger = new AuditLogger(userId, AuditConstants.OperationType.SERVER, detailsMap);
			}
			ServiceUtils.registerRemoteServer(remoteServer, auditLogger);
			
			// sort the databases
			List<DatabaseEntry> databases = new ArrayList<DatabaseEntry>(remoteServer.getDatabases());
			// Orders the databases by label, highest first: labels A, C, B come out as C, B, A.
			// String.compareTo compares character codes, so uppercase labels sort below lowercase
			// ones.
			Collections.sort(databases, new Comparator<DatabaseEntry>() {
				public int compare(DatabaseEntry entry1, DatabaseEntry entry2) {
					// descending order
					return entry2.getLabel().compareTo(entry1.getLabel());
				}
			});
			remoteServer.setDatabases(databases);

			// the page takes a list of remote servers
			List remoteServersList = new ArrayList();
			// The JSP expects a list of servers, so the single new server is wrapped in a
			// one-element list.
			remoteServersList.add(remoteServer);
			
			//allocate a new remote license
			ServiceLocator.licenseManager().checkoutCentralLicenses(clusterGuid,
					ServiceLocator.remoteServers().getRemoteServers().size());
			
			// By this point the server is registered on both sides and the license checkout has
			// used the server count read after ServiceUtils.registerRemoteServer, so a license
			// error is reported with the registration already in place. The list is stored under
			// remoteServerList and the rendered JSP is returned as the string result.
			httpRequest.setAttribute("remoteServerList", remoteServersList);
			return wctx.forwardToString(
					"/WEB-INF/wsconfig/templates/pt/forms/admin_framework/admin_add_remote_servers.jsp");

		} catch(ChangeRuntimeException ex) {
			// can't contact remote server
			log.error("Failed to contact the remote server: " + remoteUrl, ex);
			// A ChangeRuntimeException from any step is reported as the remote server being
			// unreachable, with its URL; the exception itself goes only to the log.
			throw new AjaxException(PTUtility.getSystemData().getResourceString("failedToContactRemoteServerX", remoteUrl));
			
		} catch (RemoteServerException ex) {
			log.error("Failed to register in the remote server: " + remoteUrl + ". " + ex.getMessage());
			// Remote and central server exceptions pass their own message straight through to the
			// caller.
			throw new AjaxException(ex.getMessage());
			
		} catch (CentralServerException ex) {
			log.error("Failed to register in the central server: " + ex.getMessage());
			throw new AjaxException(ex.getMessage());
			
		} catch (IOException ex) {
			log.error(ex);
			throw new AjaxException(ex.getMessage());
		} catch (ServletException ex) {
			log.error(ex);
			throw new AjaxException(ex.getMessage());
		} catch (CcmApiException ex) {
			log.error(ex);
			throw new AjaxException(ex.getMessage());
		} catch (CentralLicenseException cle) {
			// License failures map to admin messages naming the license path and file. The
			// original exception is neither logged nor passed on.
			throw new AjaxException((PTUtility.getSystemData().getResourceString("centralLicenseErrorAdmin",
					ServiceLocator.licenseManager().getLicensePath(), ServiceLocator.licenseManager().getLicenseFile())));
		} catch (RemoteLicenseException rle) {
			throw new AjaxException((PTUtility.getSystemData().getResourceString("remoteLicenseErrorAdmin",
					ServiceLocator.licenseManager().getLicensePath(), ServiceLocator.licenseManager().getLicenseFile())));
		}
	}
	
	/**
	 * Unregister the remote server.  This is initiated by the central server.  This causes the remote server
	 * stub on both the central and remote server to be removed. 
	 * @param sessionId - SessionId of the admin user
	 * @param remoteUrl - remote server url
	 * @throws AjaxException
	 */
	public boolean unregisterRemoteFromCentralServer(String sessionId, String remoteUrl) throws AjaxException {
		// first check whether we got the server type right, the admin is logged in, and the user is an admin
		validateCentralServerRequest(sessionId);
		// isLocalUnregisterSuccess turns false only when the remote server cannot be contacted.
		// The central-side removal still runs in that case, and the failure is reported
		// afterwards.
		boolean isLocalUnregisterSuccess = true;
		String failureMessage = null;
		String userId = null;
		
		// A URL with no known server skips both removals, so the method goes straight to the
		// license update and returns true.
		RemoteServer remoteServer = ServiceLocator.remoteServers().getRemoteServer(remoteUrl);
		if (remoteServer != null) {
			try {
				String clusterGuid = PTUtility.getSystemData().getClusterInfo().getClusterGuid();
				userId = new CcmApi().GetActiveUserInfo(sessionId).getUser();
				Map map = new HashMap();
				// A freshly generated challenge-response string travels in the map with the
				// cluster guid and user. connectTo is used because this server is already
				// registered.
				map.put("CHALLENGE_RESPONSE_STRING", ChallengeResponseStrings.generate());
				map.put("CLUSTER_GUID", clusterGuid);
				map.put("USER_ID", userId);
				ServiceLocator.remoteServerFactory().connectTo(remoteUrl).unregisterWithRemoteServer(map);
			} catch(ChangeRuntimeException ex) {
				isLocalUnregisterSuccess = false;
				failureMessage = PTUtility.getSystemData().
								 getResourceString("failedToContactRemoteServerXForUnregistering", 
										 		   remoteServer.getName());
			} catch(RemoteServerException ex) {
				// got an error - report it
				log.error("Failed to unregister in the remote server: " + remoteUrl + " ", ex);
				// A remote server error or a failed user lookup aborts before the central stub is
				// removed, so the JSON flag is false.
				throw new AjaxException(getJsonForUnregisterFailures(ex.getMessage(), false));
			} catch (CcmApiException ex) {
				log.error(ex);
				throw new AjaxException(getJsonForUnregisterFailures(ex.getMessage(), false));
			}
			
			// Any exception while removing the central-side stub is logged and rethrown with its
			// plain message, not as JSON.
			try {
				AuditLogger auditLogger = null;
				if (PTUtility.getSystemData().adminAuditEnabled()) {
					Map<AuditConstants.ServerOperation, AuditServerDetails> detailsMap = new HashMap<AuditConstants.ServerOperation, AuditServerDetails>();
					AuditServerDetails auditServerDetails = new AuditServerDetails();
					auditServerDetails.setInitiatingServerUrl(PTUtility.getBaseUrl());
					detailsMap.put(AuditConstants.ServerOperation.UNREGISTER, auditServerDetails);
					auditLogger = new AuditLogger(userId, AuditConstants.OperationType.SERVER, detailsMap);
				}
				ServiceUtils.unregisterRemoteServer(remoteServer.getName(), auditLogger);
			} catch(Exception e) {
				log.error("Failed to unregister " + remoteUrl + " from the central server: ", e);
				throw new AjaxException(e.getMessage());
			}
			
			// This point is reached only after the central stub is gone. The JSON carries true, so
			// the client can tell that the central removal worked even though the remote server
			// was not reached.
			if (!isLocalUnregisterSuccess) {
				throw new AjaxException(getJsonForUnregisterFailures(failureMessage, true));
			}
		}
		
		// update the central licenses to the current remote server count
		try {
			// Checks out central licenses for the remote server count read after the removal step.
			ServiceLocator.licenseManager().checkoutCentralLicenses(
					PTUtility.getSystemData().getClusterInfo().getClusterGuid(),
					ServiceLocator.remoteServers().getRemoteServers().size());
		} catch (CentralLicenseException cle) {
			throw new AjaxException((PTUtility.getSystemData().getResourceString("centralLicenseErrorAdmin",
					ServiceLocator.licenseManager().getLicensePath(), ServiceLocator.licenseManager().getLicenseFile())));
		} catch (RemoteLicenseException rle) {
			throw new AjaxException((PTUtility.getSystemData().getResourceString("remoteLicenseErrorAdmin",
					ServiceLocator.licenseManager().getLicensePath(), ServiceLocator.licenseManager().getLicenseFile())));
		}
		// Every failure leaves by exception, so the result is always true.
		return true;
	}
	
	
	/**
	 * Builds the error JSON for unregister failures: errorMessage holds the text, and
	 * isLocalUnregisterSuccess tells whether the central-side stub was already removed.
	 */
	private String getJsonForUnregisterFailures(String failureMessage, boolean isLocalUnregisterSuccess) {
		JSONObject responseJson = new JSONObject();
		responseJson.put("errorMessage", failureMessage);
		responseJson.put("isLocalUnregisterSuccess", isLocalUnregisterSuccess);
		return responseJson.toString();
	}

	/**
	 * Register local remote server on the central server.  Invoked from the remote server
	 * @param sessionId - SessionId of the admin user
	 * @param centralServerUrl - url of the central server
	 * @param remoteServerName - name of this remote server
	 * @param centralAdminUserId - admin user on the central server
	 * @param centralAdminPassword - password of the central admin user
	 * @return - the registration result, carrying an error message if the central login failed
	 * @throws AjaxException
	 */
	public RegistrationResult registerRemoteFromRemoteServer(
			String sessionId, String centralServerUrl, String remoteServerName, String centralAdminUserId, String centralAdminPassword) 
				throws AjaxException {
		
		// first check whether we got the server type right, the admin is logged in, and the user is an admin
		validateRemoteServerRequest(sessionId);
		// result carries no error message on success; only a central login failure fills it.
		RegistrationResult result=new RegistrationResult();
		RemoteServerConfiguration rsc=RemoteServerConfiguration.getInstance();
		try {
			// The typed name is saved to the configuration file before the central server is
			// contacted, so it persists even if registration later fails.
			if(!remoteServerName.equals(rsc.getServerName())){
				rsc.setServerName(remoteServerName);
				rsc.saveToFile();
			}
		} catch (XMLStreamException ex) {
			log.error("Failed to save remote server name.", ex);
			throw new AjaxException(PTUtility.getSystemData().getResourceString("unableToSaveRemoteServerName"));				
		}
		
		//get the cluster guid
		String clusterGuid = null;
		// clusterGuid stays null when this server has no cluster info yet, and that null is sent
		// in the map.
		if(PTUtility.getSystemData().getClusterInfo() != null)
			clusterGuid = PTUtility.getSystemData().getClusterInfo().getClusterGuid();
		
		//encrypt the password
		String encPass=new PasswordManager().encrypt(centralAdminPassword);
		
		//talk to central server
		try {
			// The central release level is read first, over a separate connection, and handed to
			// registerCentralServer below.
			int releaseLevel = ServiceLocator.centralServerFactory().connectTo(centralServerUrl).getReleaseLevel();
			RemoteServer remoteServer=new RemoteServer(PTUtility.getBaseUrl(), rsc.getServerName(), 
					ServiceUtils.getValidDatabases(), ServerUtils.getRemoteServerConfigurationTimeStamp());
			// The RemoteServer describes this server by base URL, saved name, valid databases and
			// configuration timestamp. Its release level is the same fixed 175 that
			// registerRemoteFromCentralServer sends.
			remoteServer.setReleaseLevel(175);
			
			String userId = new CcmApi().GetActiveUserInfo(sessionId).getUser();
			Map map = new HashMap();
			map.put("ENCODING", PTUtility.getSystemData().GetJavaStringCharSet());
			map.put("REMOTE_SERVER", remoteServer);
			map.put("CENTRAL_ADMIN_USER", centralAdminUserId);
			map.put("CENTRAL_ADMIN_PASSWORD", encPass);
			map.put("CLUSTER_GUID", clusterGuid);
			map.put("USER_ID", userId);
			AuditLogger auditLogger = null;
			if (PTUtility.getSystemData().adminAuditEnabled()) {
				Map<AuditConstants.ServerOperation, AuditServerDetails> detailsMap = new HashMap<AuditConstants.ServerOperation, AuditServerDetails>();
				AuditServerDetails auditServerDetails = new AuditServerDetails();
				auditServerDetails.setInitiatingServerUrl(PTUtility.getBaseUrl());
				detailsMap.put(AuditConstants.ServerOperation.REGISTER, auditServerDetails);
				auditLogger = new AuditLogger(userId, AuditConstants.OperationType.SERVER, detailsMap);
			}
			//register remote server
			ClusterInfo clusterInfo = ServiceLocator.centralServerFactory().connectTo(centralServerUrl).registerRemoteServer(map);
			clusterGuid = clusterInfo.getClusterGuid();
			// The guid returned by the central server replaces the local value. The boolean tells
			// ServiceUtils whether cluster info already existed on this server before the call.
			ServiceUtils.registerCentralServer(centralServerUrl, clusterInfo, PTUtility.getSystemData().getClusterInfo() != null, 
							auditLogger, releaseLevel);
		} catch(ChangeRuntimeException ex) {
			log.error("Failed to contact the central server: " + centralServerUrl, ex);
			String errorMessage = ex.getMessage();
			// When the underlying cause is a malformed URL, the port error message is shown; any
			// other cause keeps the exception text.
			if (ex.getCause() instanceof MalformedURLException) {
				errorMessage = PTUtility.getSystemData().getResourceString("tdsInvalidPortError");
			}
			throw new AjaxException(errorMessage);
		
		} catch (HessianRuntimeException e) {
			log.error("Failed to contact the central server: " + centralServerUrl + " " + e.getMessage());
			throw new AjaxException(
							PTUtility.getSystemData().getResourceString("failedToContactCentralServerX",	centralServerUrl));

		} catch (RemoteServerLoginException e) {
			log.error("Failed to login to central server " + centralServerUrl + ": " + e.getMessage());
			// A wrong central admin or password is not thrown. The message goes into the returned
			// result for the caller to show.
			result.setErrorMessage(PTUtility.getSystemData().getResourceString("invalidAdminOrPassword"));

		} catch (CentralServerException e) {
			log.error("Failed to register with central server " + centralServerUrl + ": " + e.getMessage());
			throw new AjaxException(e.getMessage());
			
		} catch (RemoteServerException e) {

			log.error("Failed to register with remote server: " + e.getMessage());
			throw new AjaxException(e.getMessage());
		} catch (CcmApiException ex) {
			log.error(ex);
			throw new AjaxException(ex.getMessage());
	
		} 
		
		// Returned both on success and after a login failure; the two cases differ only in the
		// error message.
		return result;
	}

	/**
	 * Unregister central server stub from the remote server.  This is initiated from the remote server. 
	 * Both the central and the remote server stub will be removed. 
	 * @param sessionId - SessionId of the admin user
	 * @param centralAdminUserId - admin user on the central server
	 * @param centralAdminPassword - password of the central admin user
	 * @return - an empty string on success, otherwise the login error message
	 * @throws AjaxException
	 */
	public String unregisterRemoteFromRemoteServer(String sessionId, String centralAdminUserId, String centralAdminPassword) 
																						throws AjaxException {
		// first check whether we got the server type right and the user is an admin
		validateRemoteServerRequest(sessionId);
		// Three outcomes are tracked. An empty message means the central side accepted the
		// request, a login failure fills message, and an unreachable central server fills
		// isLocalUnregisterSuccessFalseMessage.
		String isLocalUnregisterSuccessFalseMessage = null;
		String message = "";
		String userId = null;
		try {
			String encPass = new PasswordManager().encrypt(centralAdminPassword);
			userId = new CcmApi().GetActiveUserInfo(sessionId).getUser();
			// unregister
			Map map = new HashMap();
			map.put("CHALLENGE_RESPONSE_STRING", ChallengeResponseStrings.generate());
			map.put("REMOTE_SERVER_NAME", RemoteServerConfiguration.getInstance().getServerName());
			map.put("CENTRAL_ADMIN_USER", centralAdminUserId);
			map.put("CENTRAL_ADMIN_PASSWORD", encPass);
			map.put("CLUSTER_GUID", PTUtility.getSystemData().getClusterInfo().getClusterGuid());
			map.put("USER_ID", userId);
			// connectToDefault is used here, so no central URL is taken from the caller.
			ServiceLocator.centralServerFactory().connectToDefault().unregisterRemoteServer(map);
		} catch(ChangeRuntimeException ex) {
			log.error("Failed to contact the central server: "
					+ RemoteServerConfiguration.getInstance().getCentralServerUrl(), ex);
			throw new AjaxException(ex.getMessage());
		} catch (HessianRuntimeException e) {
			log.error("Failed to contact the central server: "
					+ RemoteServerConfiguration.getInstance().getCentralServerUrl() + " " + e.getMessage());
			// A Hessian failure does not stop the method: the local stub is still removed below,
			// and this message is thrown at the end.
			isLocalUnregisterSuccessFalseMessage = PTUtility.getSystemData().getResourceString(
					"failedToContactCentralServerXForUnregistering",PTUtility.getSystemData().getClusterInfo().getCentralServerName());
		} catch (RemoteServerLoginException e) {
			log.error("Failed to login to central server "
					+ RemoteServerConfiguration.getInstance().getCentralServerUrl() + ": " + e.getMessage());
			// A login failure makes message non-empty, which skips the local removal, and the
			// message is returned rather than thrown.
			message = PTUtility.getSystemData().getResourceString("invalidAdminOrPassword");
		} catch(CentralServerException ex) {
			log.error("Failed to unregister with central server " + 
					RemoteServerConfiguration.getInstance().getCentralServerUrl(), ex);
			throw new AjaxException(ex.getMessage());
		} catch (CcmApiException ex) {
			log.error(ex);
			throw new AjaxException(ex.getMessage());
	
		}
		try {
			// The local removal runs on success and when the central server was unreachable, the
			// two cases where message is still empty.
			if("".equals(message)) {
				AuditLogger auditLogger = null;
				if (PTUtility.getSystemData().adminAuditEnabled()) {
					Map<AuditConstants.ServerOperation, AuditServerDetails> detailsMap = new HashMap<AuditConstants.ServerOperation, AuditServerDetails>();
					AuditServerDetails auditServerDetails = new AuditServerDetails();
					auditServerDetails.setInitiatingServerUrl(PTUtility.getBaseUrl());
					detailsMap.put(AuditConstants.ServerOperation.UNREGISTER, auditServerDetails);
					auditLogger = new AuditLogger(userId, AuditConstants.OperationType.SERVER, detailsMap);
				}
				ServiceUtils.unregisterCentralServer(auditLogger);
			}
		} catch (RemoteServerException rse) {
			throw new AjaxException(rse.getMessage());
		}
		
		// Thrown only after the local stub has been removed.
		if (isLocalUnregisterSuccessFalseMessage != null) {
			throw new AjaxException(isLocalUnregisterSuccessFalseMessage);
		}
		// An empty string signals success; any other value is the login error text.
		return message;
		
	}

	/**
	 * The admin check comes before the server role check, so a non-admin session gets the first
	 * message whatever the server's role.
	 */
	private void validateCentralServerRequest(String sessionId) throws AjaxException {
		if (!AjaxUtils.isAdmin(sessionId)) {
			throw new AjaxException(
					PTUtility.getSystemData().getResourceString("java0021"));
		}
		if (!ServiceLocator.getServerTypeService().isCentralServer()) {
			throw new AjaxException(
					PTUtility.getSystemData().getResourceString("unsupportedServerOperation"));
		}
	}

	/**
	 * Makes the same two checks as validateCentralServerRequest, but requires the remote server
	 * role.
	 */
	private void validateRemoteServerRequest(String sessionId) throws AjaxException {
		if (!AjaxUtils.isAdmin(sessionId)) {
			throw new AjaxException(
					PTUtility.getSystemData().getResourceString("java0021"));
		}
		if (!ServiceLocator.getServerTypeService().isRemoteServer()) {
			throw new AjaxException(
					PTUtility.getSystemData().getResourceString("unsupportedServerOperation"));
		}
	}
	
	public String pingRemoteServer(String sessionId, String remoteUrl) throws AjaxException {
		validateCentralServerRequest(sessionId);		
		Map map = RemoteServerPinger.pingRemoteServer(
						ServiceLocator.remoteServers().getRemoteServer(remoteUrl));
		// A response time of -1 is shown as the not-applicable text. Any other value, such as 120,
		// is sent as the string "120".
		long time = (Long) map.get(RemoteServerPinger.ResponseKeys.RESPONSE_TIME);
		return getJSONString(
				remoteUrl, 
				(ErrorConstants.ErrorStatus) map.get(RemoteServerPinger.ResponseKeys.STATUS), 
				time == -1 ? PTUtility.getSystemData().getResourceString("notApplicable") : String.valueOf(time), 
				String.valueOf(map.get(RemoteServerPinger.ResponseKeys.ERROR_MESSAGE)));
	}
	
	public boolean isRemoteServerRegistered(String sessionId) throws AjaxException {
		validateRemoteServerRequest(sessionId);
		// Any RuntimeException from the central lookup makes the method answer true, the same as a
		// confirmed registration.
		boolean remoteServerRegistered = false;
		try{
			if (ServiceLocator.centralServerFactory().connectToDefault()
					.isRemoteServerRegistered(RemoteServerConfiguration.getInstance().getServerName())) {
				remoteServerRegistered = true;
			}
		}catch(RuntimeException re){
			remoteServerRegistered = true;
		}
		return remoteServerRegistered;
	}	
	
	/**
	 * errorMessage is added only for the UNAVAILABLE status. Because the caller passes
	 * String.valueOf of the map entry, a missing message arrives as the text "null".
	 */
	private String getJSONString(String remoteUrl, ErrorConstants.ErrorStatus status, String responseTime, String errorMessage) {
		JSONObject responseJson = new JSONObject();
		responseJson.put("remoteUrl", remoteUrl);
		responseJson.put("status", status.getLocalizedStatus());
		responseJson.put("responseTime", responseTime);
		if (status.equals(ErrorConstants.ErrorStatus.UNAVAILABLE)) {
			responseJson.put("errorMessage", errorMessage);
		}
		return responseJson.toString();
	}
}
