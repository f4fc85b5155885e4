package com.torlavex.cs.actions;

import com.torlavex.cs.InvalidTokenException;
import com.torlavex.cs.ReloginNeededException;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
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

/**
 * This class is used to proxy JSP page calls.  It's purpose is
 * to perform some basic error checking (i.e. activating the user)
 * before forwarding on params to the new destination.
 */
public class FormLoader extends Action {

	/**
	 * The log4j Logger for this class.
	 */
	private Logger logger = Logger.getLogger(FormLoader.class);

	/**
	 * This method will forward on to the final destination.
	 * @param mapping The action mapping.
	 * @param form The form to access parameters.
	 * @param request The servlet request object.
	 * @param response The servlet response object.
	 * @return The forward object.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    User user;

    DynaActionForm dyn = (DynaActionForm) form;
    // Attempt to activate the user using the transaction token.
    String token = dyn.getString("token");
    // A non-empty token in the form takes priority; only without one is the token from the
    // original request parameters used.
    if ((token != null) && (token.length() > 0)) {
      try {
        user = new User(ActionUtils.activateUser(token));
      }
      catch (CcmApiException e) {
        return ActionUtils.invalidToken(mapping, request);
      } catch (LicensingException e) {
        return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
      }
    }
    else {
      // No token in the form, try to use the original token.
      try {
        // Pull it from the original request parameter.
        String origToken = new RequestParameters(request, false, -1).getParameter("token");
        // Failures are told apart more finely here: relogin needed, unusable token, licensing, and
        // anything else, which is logged and handled as an invalid token.
        user = new User(ActionUtils.activateUser(origToken));
      }
      catch (ReloginNeededException e) {
        // The user has to log in again.
        return ActionUtils.validateFoward("reloginAction", mapping, request);
      }
      catch (InvalidTokenException e) {
        // Token is no longer usable.
        return ActionUtils.invalidToken(mapping, request);
      } catch (LicensingException e) {
        // Licensing failure.
        return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
      } catch (Exception e) {
        logger.error("An unknown error occured in FormLoader.", e);
        return ActionUtils.invalidToken(mapping, request);
      }
    }

		String formName = dyn.getString("formName");
    String crProcessRequired = dyn.getString("crProcessRequired");

    boolean blockFlag = false;
		// Only the first failing check is reported. crProcessRequired blocks only when present,
		// parsed as true ignoring case, and the CR process is not loaded; any other text counts as
		// false.
		if (ActionUtils.isMissing(formName)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "formName");
			blockFlag = true;
		}
    else if (!ActionUtils.isMissing(crProcessRequired) &&
            Boolean.valueOf(crProcessRequired) &&
            !PTUtility.getCRProcessSecurity().isCRProcessLoaded()) {
      // The form requires the CR process, but it is not loaded.
			ActionUtils.setErrorMessage(request, "disableTabForNoLifecylce");
      request.setAttribute("keepSubButtonBar", "true");
			blockFlag = true;
		}

		if (blockFlag) {
			return mapping.findForward("blockMessage");
		}

    String context = dyn.getString("context");
    // context is set only when supplied, so a missing value leaves any existing request attribute
    // unchanged.
    if (!ActionUtils.isMissing(context)) {
      request.setAttribute("context", context);
    }

		// Set only after every check passes, so the block message page never receives the user.
		request.setAttribute("user", user);

		// formName also serves as the forward name, so the form chosen decides where the request
		// goes.
		return ActionUtils.validateFoward(formName, mapping, request);
	}
}
