package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Delegate for forwarding on to JSP for the user export
 */
public class ExportUsersAction extends Action {

  private final Logger logger = Logger.getLogger(ExportUsersAction.class);

  /**
   * Forwards the user to export the form
   * @param mapping - Action mapping
   * @param form - Form that is loaded
   * @param request - HTTP request
   * @param response - HTTP response
   * @return Action forward to the user export page
   */
  public ActionForward execute(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response) {
    try {
      String token = request.getParameter("token");
      // The token is read straight from the request parameters, not through the form; activation
      // failures are handled in the catch blocks below.
      UserInfo usrInfo = ActionUtils.activateUser(token);
      List databaseList = getValidDatabases(usrInfo);

      // Having no eligible database is not an error: the message is set and the export page still
      // opens with an empty list.
      if (databaseList.size() == 0) {
        request.setAttribute("exceptionMessage",
                PTUtility.getSystemData().getResourceString("noDatabase"));
      }

      request.setAttribute("user", new User(usrInfo));
      DynaActionForm formObject = (DynaActionForm) form;
      formObject.set("databaseList", databaseList);
    } catch (CcmApiException e) {
      logger.info("Export User Exception: " + e.getMessage());
      return ActionUtils.invalidToken(mapping, request);
    } catch (LicensingException e) {
      logger.info("Export User Exception: " + e.getMessage());
      return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
    }

    return ActionUtils.validateFoward("export", mapping, request);
  }

  /**
   * Returns a list of databases that the user can perform administrative work on
   * @param userInfo - information about the user
   * @return List of databases
   */
  private static List<DatabaseEntry> getValidDatabases(UserInfo userInfo) {
    List<DatabaseEntry> databaseList = new ArrayList<DatabaseEntry>();
    // A database is offered only if it is enabled and the user holds ccm_admin on it; privileges
    // are fetched once for each enabled database.
    for (DatabaseEntry database : ServiceLocator.databaseInfoProvider().getAllDatabases()) {
      if (database.isEnabled()) {
        if (ServiceLocator.cmPrivilegeProvider().getAUsersPrivilegesForADatabase(
                userInfo.getUser(), database.getName()).contains("ccm_admin")) {
          databaseList.add(database);
        }
      }
    }
    return databaseList;
  }
}
