package com.torlavex.cs.homepage;

import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.api.User;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.report.ReportRunner;
import com.torlavex.cs.report.RunJspReport;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.wslet.OfflineWarning;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;

/**
 * Static entry points, each called with a user token. Each one activates the user, loads the
 * user's or the administrator's pages through HomePageMgr, edits them, and saves. They return HTML
 * or a message; the report edits return "" on success.
 */
public final class HomePageUtilsAjax
{

  private static final Logger LOG                      = Logger.getLogger(HomePageUtilsAjax.class);

  private static final String BASE_FORWARD_URL         = "/WEB-INF/wsconfig/templates/pt/forms/";

  private static final String REPORT_FORWARD_URL       = "/WEB-INF/wsconfig/templates/pt/reports/";

  private HomePageUtilsAjax()
  {
  }

  /**
   * Remove a home page from the user's or administrators list of home pages.
   * 
   * @param userToken
   *          The user's login token.
   * @param isAdmin
   *          True if we are removing an admin defined home page.
   * @param homePageName
   *          The name of the home page to remove.
   * @return The HTML message describing the result.
   */
  public static String removeHomePage(String userToken, boolean isAdmin, String homePageName) throws AjaxException
  {
    // An invalid token throws AjaxException out of this method. It is not turned into a message.
    UserInfo user = AjaxUtils.activateUser(userToken);

    // Get the user's or admin's home pages from the cache.
    HomePageMgr mgr = new HomePageMgr(user, isAdmin);
    // The pages are loaded before the admin check. If the check fails, nothing is changed or
    // saved.
    HomePages homePages = mgr.getHomePages();

    try
    {
      WebContext webCtx = WebContextFactory.get();
      HttpServletRequest request = webCtx.getHttpServletRequest();
      // Set before any forward, so every JSP rendered below can read the user.
      request.setAttribute("user", new User(user));
      try
      {
        // If this is an admin defined home page and the user doesn't have the
        // admin role display an error message.
        if (isAdmin && !HomePageMgr.isHomePageAdmin(user))
        {
          StringBuilder errorMessage = new StringBuilder("User '").append(user.getUser());
          errorMessage.append("' is not a home page admin, user cannot ");
          errorMessage.append("delete an admin defined home page.");

          // The user sees only the resource message; the detailed text goes to the debug log.
          request.setAttribute("errorMessage", PTUtility.getSystemData().getResourceString("notHomePageAdmin"));
          LOG.debug(errorMessage);
          return webCtx.forwardToString(BASE_FORWARD_URL + "block_message.jsp");
        }

        if (homePages == null)
          throw new UnknownHomePageException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
        // A false return means the name was not removed. In that case nothing is saved and the
        // failure message is shown.
        if (homePages.removeHomePage(homePageName))
        {
          // save to the users or administrators home pages to LDAP.
          if (mgr.save(homePages))
          {
            request.setAttribute("message", PTUtility.getSystemData().getResourceString("successRemovingHomePage",
                homePageName));
            // home_page_nav_reload.jsp reloads the home page so the removal
            // is visible.
            request.setAttribute("jspPage", BASE_FORWARD_URL + "user_framework/home_page_nav_reload.jsp");
            // Only this path forwards to the success block. Both failure paths use
            // block_message.jsp.
            return webCtx.forwardToString(BASE_FORWARD_URL + "block_success.jsp");
          }
          else
          {
            // Issue a warning that we removed the home page but couldn't
            // save the data.
            request.setAttribute("errorMessage", PTUtility.getSystemData()
                .getResourceString("failedSavingRemovedHomePage"));
            return webCtx.forwardToString(BASE_FORWARD_URL + "block_message.jsp");
          }
        }
        else
        {
          request.setAttribute("errorMessage", PTUtility.getSystemData().getResourceString("failedRemovingHomePage",
              homePageName));
          return webCtx.forwardToString(BASE_FORWARD_URL + "block_message.jsp");
        }
      }
      catch (UnknownHomePageException e)
      {
        request.setAttribute("errorMessage", e.getMessage());
        return webCtx.forwardToString(BASE_FORWARD_URL + "block_message.jsp");
      }
    }
    catch (IOException e)
    {
      LOG.error(e);
      // Forwarding failures reach the client as an AjaxException carrying only the message text.
      throw new AjaxException(e.getMessage());
    }
    catch (ServletException e)
    {
      LOG.error(e);
      throw new AjaxException(e.getMessage());
    }
  }

  /**
   * Remove a report from a home page.
   * 
   * @param userToken
   *          The user's login token.
   * @param isAdmin
   *          True if the report is an admin defined report.
   * @param onAdminPage
   *          True if the report is on the administrator home page.
   * @param homePageName
   *          The name of the home page holding the report.
   * @param reportName
   *          The name of the report to remove.
   * @return An error message, or an empty string on success.
   */
  public static String removeHomePageReport(String userToken, boolean isAdmin, boolean onAdminPage,
      String homePageName, String reportName) throws AjaxException
  {
    UserInfo user = AjaxUtils.activateUser(userToken);

    // In some cases we can clear the isAdmin flag because we want to treat
    // the admin defined report on the page as if the user defined it
    boolean isAdministratorPage = false;
    // The admin role is required, and the administrator pages are edited, only when both flags are
    // set. isAdmin alone means an admin-defined report on the user's own page, which is edited
    // without a role check.
    if (onAdminPage && isAdmin)
    {
      // If this is an admin defined home page and the user doesn't have the
      // admin role display an error message.
      if (!HomePageMgr.isHomePageAdmin(user))
      {
        StringBuilder errorMessage = new StringBuilder("User '").append(user.getUser());
        errorMessage.append("' is not a home page admin, user cannot delete ");
        errorMessage.append(" a report on an admin defined home page.");

        LOG.debug(errorMessage);
        return PTUtility.getSystemData().getResourceString("notHomePageAdmin");
      }

      isAdministratorPage = true;
    }

    // Get the user's or admin's home pages from the cache.
    HomePageMgr mgr = new HomePageMgr(user, isAdministratorPage);
    HomePages homePages = mgr.getHomePages();

    HomePage homePage = null;
    try
    {
      if (homePages == null)
        throw new UnknownHomePageException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
      homePage = homePages.getHomePage(homePageName);
    }
    catch (UnknownHomePageException e)
    {
      LOG.error(e);
      return e.getMessage();
    }

    try
    {
      // An unknown report name returns a message before anything is saved.
      if (!homePage.removeReport(reportName))
        return PTUtility.getSystemData().getResourceString("unknownReportNameX", reportName);

    }
    catch (MissingConfigEntryException e)
    {
      LOG.error("Missing report configuration entry.", e);
      return e.getMessage();
    }

    // A user changing an admin defined report on their own home page makes
    // the page their own. Don't clear the flag when working on the
    // administrator home page itself.
    if (isAdmin && !onAdminPage)
      homePage.setAdminDefined(false);

    // save to the users or administrators home pages to LDAP.
    if (!mgr.save(homePages))
      return PTUtility.getSystemData().getResourceString("failedToRemoveHomePageReportX", reportName);

    // An empty string tells the caller the removal succeeded.
    return "";
  }

  /**
   * Save changes in report sort order on a home page.
   * 
   * @param userToken
   *          The user's login token.
   * @param isAdmin
   *          True if the reports are admin defined reports.
   * @param onAdminPage
   *          True if the reports are on the administrator home page.
   * @param homePageName
   *          The name of the home page holding the reports.
   * @param javaList
   *          The reports with their new drop areas and sort positions.
   * @return An error message, or an empty string on success.
   */
  public static String updateSortOrder(String userToken, boolean isAdmin, boolean onAdminPage, String homePageName,
      List<HomePageReportBean> javaList) throws AjaxException
  {
    UserInfo user = AjaxUtils.activateUser(userToken);

    // In some cases we can clear the isAdmin flag because we want to treat
    // the admin defined report on the page as if the user defined it
    boolean isAdministratorPage = false;
    if (onAdminPage && isAdmin)
    {
      // If this is an admin defined home page and the user doesn't have the
      // admin role display an error message.
      if (!HomePageMgr.isHomePageAdmin(user))
      {
        StringBuilder errorMessage = new StringBuilder("User '").append(user.getUser());
        errorMessage.append("' is not a home page admin, user cannot rename ");
        errorMessage.append(" a report on an admin defined home page.");

        LOG.debug(errorMessage);
        return PTUtility.getSystemData().getResourceString("notHomePageAdmin");
      }

      isAdministratorPage = true;
    }

    // Get the user's or admin's home pages from the cache.
    HomePageMgr mgr = new HomePageMgr(user, isAdministratorPage);
    HomePages homePages = mgr.getHomePages();

    HomePage homePage = null;
    try
    {
      if (homePages == null)
        throw new UnknownHomePageException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
      homePage = homePages.getHomePage(homePageName);
    }
    catch (UnknownHomePageException e)
    {
      LOG.error(e);
      return e.getMessage();
    }

    List<HomePageReport> homePageReports = homePage.getHomePageReports();

    // Every report whose name matches a bean takes that bean's drop area and sort position but
    // keeps its own config type. Beans naming no report on the page are ignored. Reports absent
    // from javaList keep their old values, and the list order does not change.
    for (int i = 0; i < javaList.size(); ++i)
    {
      HomePageReportBean homePageReportBean = javaList.get(i);
      for (int j = 0; j < homePageReports.size(); ++j)
      {
        HomePageReport homePageReport = homePageReports.get(j);
        if (homePageReportBean.getName().equals(homePageReport.getName()))
        {
          // Removing and then adding at the same index keeps the size and every other index
          // unchanged, so the inner loop stays valid.
          homePageReports.remove(j);
          homePageReports.add(j, new HomePageReport(homePageReportBean.getName(),
              homePageReportBean.getDropArea(), homePageReport.getConfigType(), homePageReportBean
                  .getSortPosition()));
        }
      }
    }

    homePage.setHomePageReports(homePageReports);

    // A user changing an admin defined report on their own home page makes
    // the page their own. Don't clear the flag when working on the
    // administrator home page itself.
    if (isAdmin && !onAdminPage)
      homePage.setAdminDefined(false);

    // save to the users or administrators home pages to LDAP.
    if (!mgr.save(homePages))
      return PTUtility.getSystemData().getResourceString("failedToUpdateSortOrderX", homePageName);

    // An empty string tells the caller the new order was saved.
    return "";
  }

  /**
   * Create a long request that can be used to cancel an active request thread.
   * 
   * @param userToken
   *          The current users token.
   * @param reportName
   *          The name of the report that is going to be executed.
   * @return The ID of the new request object.
   */
  public static String getReportRequest(String userToken, String reportName)
  {
    UserInfo user = null;
    try
    {
      // An inactive user gets "" instead of a request id. runHomePageReport then starts its own
      // request.
      user = AjaxUtils.activateUser(userToken);
    }
    catch (AjaxException e)
    {
      // If the user isn't active anymore we don't want to display one of
      // their home page reports.
      return "";
    }

    // This id comes back later as requestId to runHomePageReport, which ends the request.
    return RequestTracker.instance().beginRequest(user, reportName).getId();
  }

  /**
   * Run a user or administrator defined report for display on a home page.
   * 
   * @param userToken
   *          The users token.
   * @param requestId
   *          The ID of the request object created in the getReportRequest()
   *          method.
   * @param isAdmin
   *          True if the report is an administrator defined home page report.
   * @param onAdminPage
   *          True if the report is on the administrator home page.
   * @param homePageName
   *          The name of the home page the report is to be displayed on.
   * @param reportName
   *          The name of the report to be run.
   * @return The HTML to display on the home page.
   */
  public static String runHomePageReport(String userToken, String requestId, boolean isAdmin, boolean onAdminPage,
      String homePageName, String reportName) throws AjaxException
  {
    UserInfo user = null;
    try
    {
      // For an inactive user the report area is left empty instead of raising an error.
      user = AjaxUtils.activateUser(userToken);
    }
    catch (AjaxException e)
    {
      // If the user isn't active anymore we don't want to display one of
      // their home page reports.
      return "";
    }

    // In some cases we can clear the isAdmin flag because we want to treat
    // the admin defined report on the page as if the user defined it
    boolean isAdministratorPage = false;
    // Running from the administrator page needs the role. An admin-defined report on the user's
    // own page runs against the user's pages without the check.
    if (onAdminPage && isAdmin)
    {
      // If this is an admin defined home page and the user doesn't have the
      // admin role display an error message.
      if (!HomePageMgr.isHomePageAdmin(user))
      {
        StringBuilder errorMessage = new StringBuilder("User '").append(user.getUser());
        errorMessage.append("' is not a home page admin, user cannot run ");
        errorMessage.append(" this admin defined home page.");

        LOG.debug(errorMessage);
        RequestTracker.instance().endRequest(requestId);
        return PTUtility.getSystemData().getResourceString("notHomePageAdmin");
      }

      isAdministratorPage = true;
    }

    // Get the user's home pages from the cache.
    HomePageMgr mgr = new HomePageMgr(user, isAdministratorPage);
    HomePages homePages = mgr.getHomePages();

    HomePage homePage = null;
    try
    {
      if (homePages == null)
        throw new UnknownHomePageException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
      homePage = homePages.getHomePage(homePageName);
    }
    catch (UnknownHomePageException e)
    {
      LOG.error(e);
      RequestTracker.instance().endRequest(requestId);
      return e.getMessage();
    }

    // ---------------------------------------------------------------------------
    // Run the report and display it on the home page.
    // ---------------------------------------------------------------------------

    ConfigFile configFile = homePage.getConfigFile();

    // Get the report configuration entry.
    ConfigEntry reportConfigEntry = configFile.GetRelReportEntry(reportName);
    if (reportConfigEntry == null)
    {
      LOG.info("Undefined home page report '" + reportName + "' for user '" + user.getUser() + "'.");
      RequestTracker.instance().endRequest(requestId);
      return PTUtility.getSystemData().getResourceString("undefinedHomePageReportXY", reportName, homePageName);
    }

    // Get the configuration for the type of relation being used. The first
    // relation is looked up as a problem, then as a task, then as an object.
    ConfigEntry relationConfigEntry = configFile.GetProblemEntry(reportConfigEntry.GetRelationDef(0));
    // The first hit wins, so a name defined both as a problem and as a task resolves as a problem.
    if (relationConfigEntry == null)
    {
      // The first relation definition is not a problem, see if it's a
      // task.
      relationConfigEntry = configFile.GetTaskEntry(reportConfigEntry.GetRelationDef(0));
      if (relationConfigEntry == null)
      {
        // This should be an object relation, unless the config file
        // has a missing relation configuration.
        relationConfigEntry = configFile.GetObjectEntry(reportConfigEntry.GetRelationDef(0));
      }
    }

    if (relationConfigEntry == null)
    {
      LOG.info("Invalid home page report '" + reportName + "' for user '" + user.getUser()
          + "', unable to find first relation definition.");
      RequestTracker.instance().endRequest(requestId);
      return PTUtility.getSystemData().getResourceString("java0120", reportName);
    }

    // Get an empty request parameters object, since we have to set it all
    // up from the configuration file.
    int reportConfigType = isAdmin ? 5 : 4;
    // Both config types take the same value, chosen by isAdmin alone, not by onAdminPage.
    RequestParameters requestParameters = new RequestParameters();
    requestParameters.addParameter("REPORT_CONFIG_TYPE", String.valueOf(reportConfigType));
    requestParameters.addParameter("QUERY_CONFIG_TYPE", String.valueOf(reportConfigType));
    requestParameters.addParameter("CHOSEN_QUERY", reportConfigEntry.GetQuery());
    // We need to specify the user and database for the report runner.
    requestParameters.addParameter("database", user.getDatabase());
    requestParameters.addParameter("token", user.getToken());

    // An unknown or already-ended id, including the "" from getReportRequest, starts a new
    // request, so the runner always has one to track.
    LongRequest longRequest = RequestTracker.instance().getActiveRequest(requestId);
    if (longRequest == null)
    {
      longRequest = RequestTracker.instance().beginRequest(user, reportName);
    }
    ReportRunner reportRunner = new ReportRunner(user.getToken(), reportName, homePageName, longRequest,
        requestParameters);

    String result = "";
    try
    {

      WebContext webCtx = WebContextFactory.get();
      try
      {
        // Example: a main template "list.jsp" resolves to
        // "/WEB-INF/wsconfig/templates/pt/reports/list.jsp".
        String fullTemplateURL = REPORT_FORWARD_URL + relationConfigEntry.GetMainTemplate();
        RunJspReport runJspReport = new RunJspReport(webCtx, reportRunner);
        result = runJspReport.runReportNoKeepAlive(user, reportConfigEntry.getStyle(), fullTemplateURL);
      }
      finally
      {
        // The tracked request ends even when the report throws, so it is not left active.
        RequestTracker.instance().endRequest(longRequest);
      }
    }
    catch (IOException e)
    {
      LOG.error(e);
      throw new AjaxException(e.getMessage());
    }
    catch (ServletException e)
    {
      LOG.error(e);
      throw new AjaxException(e.getMessage());
    }

    return result;
  }

  /**
   * Render any offline warning that may be required.
   * 
   * @param databases
   *          The list of currently offline databases.
   * @return The HTML to warn about offline databases if there are any, empty string if there are none.
   */
  public static String renderOfflineWarning(List<String> databases)
  {
    return OfflineWarning.render(databases, false);
  }
}
