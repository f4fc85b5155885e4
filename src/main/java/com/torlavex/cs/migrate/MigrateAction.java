package com.torlavex.cs.migrate;

import com.ibm.json.java.JSONArray;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.InvalidTokenException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.internal.services.ServiceUtils;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.remote.RemoteServers;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Shows the UI for migrating CRs from a foreign database to central.
 */
@Version("@(#) %full_filespec: MigrateAction.java,14.1.1:java:W#1 %")
public class MigrateAction extends Action
{
  private static final Logger log = Logger.getLogger(MigrateAction.class);

  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response)
  {
    boolean centralServer = ServiceLocator.getServerTypeService().isCentralServer();
    if (!centralServer)
      throw new IllegalStateException("A migrate can only occur on a central server.");

    try
    {
      MigrateProgress migrateProgress = ServiceLocator.migrateService().checkProgress();
      if (migrateProgress != null)
        request.setAttribute("progress", migrateProgress);

      RemoteServer remoteServer = findRemoteServer(request);
      if (remoteServer != null)
        request.setAttribute("remoteServerUrl", remoteServer.getUrl());

      UserInfo centralUser = getCentralUser( request.getParameter("token"), remoteServer);

      // Provide value for the session token and email
      request.setAttribute("token", centralUser.getToken());
      request.setAttribute("email", UserPreferenceMgr.getUserProfileValue(centralUser, "user_email", "user@example.com"));

      String foreignDatabase = request.getParameter("migrate_database");
      if (foreignDatabase != null
          && !PTUtility.getSystemData().getCentralCrDatabase().equals(foreignDatabase.trim()))
      {
        request.setAttribute("selectedDatabase", foreignDatabase);
      }

      // The databases are passed as JSON; hand them on to the JSP.
      request.setAttribute("databases", JSONArray.parse(request.getParameter("migrate_databases")));

      return mapping.findForward("success_patch");
    }
    catch (Exception e)
    {
      request.setAttribute("errorMessage", e.getMessage());
      return mapping.findForward("generalFailure");
    }
  }

  /**
   * Gets the admin user for the token. If the token isn't valid here, the
   * admin user name is fetched from the remote server, if any, and a new
   * session is activated.
   * 
   * @param token
   * @param remoteServer
   * @return the central admin user
   * @throws CcmApiException
   */
  private UserInfo getCentralUser(String token, RemoteServer remoteServer) throws CcmApiException
  {
    CcmApi ccmApi = new CcmApi();

    try
    {
      UserInfo userInfo = ccmApi.getUserInfo(token);
      if (!"Admin".equals(userInfo.getRole()))
        throw new CcmApiException(StringBundle.forName("51_patch") //
            .getResourceString("onlyAdminsCanMigrate"));

      return userInfo;
    }
    catch (InvalidTokenException e)
    {
      // Can't create a new session if there's no remote server
      if (remoteServer == null)
        throw e;

      String adminUsername = ServiceLocator.remoteServerFactory().connectTo(remoteServer.getUrl())
          .getAdminUsernameForToken(token);

      String centralDatabase = PTUtility.getSystemData().getCentralCrDatabase();
      String activationToken = ccmApi.activateUser(adminUsername, centralDatabase, null, "Admin");
      return ccmApi.getActiveUserInfo(activationToken);
    }
  }

  /**
   * Finds out if the user wants to migrate to a remote central server, and
   * checks that it's compatible.
   * 
   * @param request
   * @return The remote server if set, or null if missing.
   */
  private RemoteServer findRemoteServer(HttpServletRequest request)
  {
    String remoteUrl = request.getParameter("remote_server_url");
    if (PTUtility.isNullOrEmpty(remoteUrl))
      return null;

    RemoteServers remoteServers = ServiceLocator.remoteServers();

    // Try to match locally
    RemoteServer remoteServer = remoteServers.getRemoteServer(remoteUrl);
    if (remoteServer != null)
    {
      RemoteExporter.ensureCompatibility(remoteServer);
      return remoteServer;
    }

    // Try the URL resolved against the client's address
    String resolvedRemoteUrl = ServiceUtils.constructExternalUrl(remoteUrl, request.getRemoteAddr());
    remoteServer = remoteServers.getRemoteServer(resolvedRemoteUrl);
    if (remoteServer != null)
    {
      RemoteExporter.ensureCompatibility(remoteServer);
      return remoteServer;
    }

    // The URL might differ from the one the remote server was registered with,
    // so ask each remote server for its base URL.
    for (RemoteServer server : remoteServers.getRemoteServers())
    {
      String baseUrl;
      try
      {
        baseUrl = ServiceLocator.remoteServerFactory().connectTo(server.getUrl()).getBaseUrl();
      }
      catch (RuntimeException e)
      {
        log.warn("Unable to check for URL compatibility between " + remoteUrl +
                " and the remote server at " + server.getUrl() + ". " + e.getMessage());
        continue;
      }

      if (remoteUrl.equals(baseUrl))
      {
        RemoteExporter.ensureCompatibility(server);
        return server;
      }
    }

    throw new ChangeRuntimeException(StringBundle.forName("51_patch") //
        .getResourceString("unknownRemoteUrlX", remoteUrl));
  }
}
