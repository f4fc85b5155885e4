/*
 * Prepares the page where a home-page admin assigns default browsable queries. It turns the form
 * token into a licensed user, sending token errors to the invalid-token failure and licensing
 * errors to the system-failure page. Non-admins get an error message on the block-message page;
 * admins get the user, the global browsable query set and the current assignments as request
 * attributes for the assignment page.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.homepage.BrowsableQueries;
import com.torlavex.cs.homepage.BrowsableQueriesMgr;
import com.torlavex.cs.homepage.BrowsableQueryAssignmentMgr;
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

public class AssignDefaultBrowsableQueries extends Action {

  private final Logger log = Logger.getLogger(AssignDefaultBrowsableQueries.class);

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    DynaActionForm dynaForm = (DynaActionForm) form;

    // Starts as the block-message forward so the non-admin branch needs only to set the error
    // message.
    String fwdName = ActionUtils.BLOCK_MESSAGE;
    UserInfo adminUser;
    try {
      adminUser = ActionUtils.activateUser(dynaForm.getString("token"));
    } catch (CcmApiException e) {
      return ActionUtils.invalidToken(mapping, request);
    } catch (LicensingException e) {
      return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
    }

    if (!BrowsableQueriesMgr.isBrowseAdmin(adminUser)) {
      // The same "notHomePageAdmin" message key is used for both home-page and browse
      // administration denials.
      request.setAttribute("errorMessage", PTUtility.getSystemData().getResourceString("notHomePageAdmin"));
      log.debug("User '" + adminUser.getUser() + "' is not a home page admin, user cannot " + "assign default browse queries");

    } else {
      request.setAttribute("user", new User(adminUser));

      BrowsableQueriesMgr bqMgr = new BrowsableQueriesMgr(adminUser, true);
      BrowsableQueries globalBQ = bqMgr.getBrowsableQueries(false);
      // When no query set is returned the attribute is simply left unset and the page still loads
      // with the assignments.
      if (globalBQ != null) {
        request.setAttribute("browsableQueries", globalBQ);
      }
      BrowsableQueryAssignmentMgr bqAssign = new BrowsableQueryAssignmentMgr();
      request.setAttribute("assignments", bqAssign.getBrowsableQueryAssignments());
      fwdName = "assignBrowsableQueries";

    }

    return ActionUtils.validateFoward(fwdName, mapping, request);
  }

}
