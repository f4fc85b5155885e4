/*
 * Prepares the page where a home-page admin assigns default home pages to users. After turning the
 * form token into a licensed user, it shows an error on the block-message page for non-admins. For
 * admins it puts the user, all home pages and the current assignments on the request and forwards
 * to the assignment page.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.homepage.HomePageAssignmentMgr;
import com.torlavex.cs.homepage.HomePageMgr;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class AssignDefaultHomePages extends Action
{

  private final Logger log = Logger.getLogger(AssignDefaultHomePages.class);

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    DynaActionForm dynaForm = (DynaActionForm) form;

    // Stays on the block-message forward unless the user passes the admin check below.
    String fwdName = ActionUtils.BLOCK_MESSAGE;
    UserInfo adminUser;
    try {
      // An invalid token and a failed license check lead to different failure pages.
      adminUser = ActionUtils.activateUser(dynaForm.getString("token"));
    } catch (CcmApiException e) {
      return ActionUtils.invalidToken(mapping, request);
    } catch (LicensingException e) {
      return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
    }

    if (!HomePageMgr.isHomePageAdmin(adminUser)) {
      request.setAttribute("errorMessage", PTUtility.getSystemData().getResourceString("notHomePageAdmin"));
      log.debug("User '" + adminUser.getUser() + "' is not a home page admin, user cannot " + "assign default home pages");

    } else {
      request.setAttribute("user", new User(adminUser));

      HomePageMgr hpMgr = new HomePageMgr(adminUser, true);
      // The manager is built for this admin user with the admin flag set, so the listed pages are
      // those an administrator may assign.
      request.setAttribute("homePages", hpMgr.getHomePages());

      HomePageAssignmentMgr mgr = new HomePageAssignmentMgr();
      request.setAttribute("assignments", mgr.getHomePageAssignments());
      fwdName = "assignHomePages";

    }

    return ActionUtils.validateFoward(fwdName, mapping, request);
  }

}
