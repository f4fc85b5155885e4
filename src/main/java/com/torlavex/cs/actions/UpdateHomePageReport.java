/*
 * Struts action that replaces one report on a named home page with a JSON definition and saves the
 * user's home pages. After token activation it requires homePageName, reportAsJSON, isAdminDefined
 * and asAdmin. It builds a HomePageMgr in admin context only when both flags are true, then loads
 * the pages. It refuses an edit made as admin on an admin-defined page by anyone who is not a home
 * page admin. Every failure leads to the blockMessage forward with an error set on the request;
 * only a successful update and save reaches blockSuccess.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.homepage.HomePage;
import com.torlavex.cs.homepage.HomePageMgr;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.homepage.UnknownHomePageException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Updates an existing report on one of the user's home pages. The
 * <code>homePageName</code> parameter names the home page and the
 * <code>reportAsJSON</code> parameter holds the new report definition.
 * Reports on admin defined home pages can only be edited as admin by a
 * home page administrator.
 */

public class UpdateHomePageReport extends Action
{

    private static final Logger log =
        Logger.getLogger(UpdateHomePageReport.class);

    /**
     * @param mapping
     *            The ActionMapping used to select this instance
     * @param form
     *            The optional ActionForm bean for this request
     * @param request
     *            The HTTP request we are processing
     * @param response
     *            The HTTP response we are creating
     * @return the success or failure message forward
     */
    public ActionForward execute(final ActionMapping mapping,
        final ActionForm form, final HttpServletRequest request,
        final HttpServletResponse response)
    {
        final DynaActionForm dform = (DynaActionForm) form;
        UserInfo uinfo;
        try
        {
            uinfo = ActionUtils.activateUser(dform.getString("token"));
        }
        catch (CcmApiException cae)
        {
            return ActionUtils.invalidToken(mapping, request);
        }
        catch (LicensingException le)
        {
            return ActionUtils.getSystemFailureForward(mapping, request, le.getMessage());
        }

        final String homePageName = dform.getString("homePageName");
        final String reportAsJSON = dform.getString("reportAsJSON");
        // The flags are read as Boolean objects so a missing value shows up as null. They are
        // unboxed later, only after the null checks.
        final Boolean isAdminDefined = (Boolean) dform.get("isAdminDefined");
        final Boolean asAdmin = (Boolean) dform.get("asAdmin");
        boolean failed = false;

        // Checks stop at the first missing parameter, so only one missing name is reported.
        if (homePageName == null)
        {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "homePageName");
            failed = true;
        }
        else if (reportAsJSON == null) {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "reportAsJSON");
            failed = true;
        }
        else if (isAdminDefined == null) {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "isAdminDefined");
            failed = true;
        }
        else if (asAdmin == null) {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "asAdmin");
            failed = true;
        }

        if (failed)
        {
            return mapping.findForward("blockMessage");
        }

        boolean operInAdminCtx = false;
        // Example: isAdminDefined true with asAdmin false gives a user-context manager, while true
        // with true gives an admin-context one.
        if (isAdminDefined && asAdmin) {
            operInAdminCtx = true;
        }

        HomePageMgr hpm = new HomePageMgr(uinfo,operInAdminCtx);

        HomePages homePages = hpm.getHomePages();
        HomePage homePage = null;
        // A null result is reported as the authorisation server being unavailable.
        if (homePages == null) {
            ActionUtils.setErrorMessage(request, "authServerUnavailable");
            return mapping.findForward("blockMessage");
        }

        // Get existing Home Page Object.
        try {
            homePage = homePages.getHomePage(homePageName);
        } catch (UnknownHomePageException e1) {
            request.setAttribute("errorMessage", e1.getMessage());
            return mapping.findForward("blockMessage");
        }

        String forward = "blockMessage";

        // Home page admin rights are required only for edits made as admin on admin-defined pages.
        if (asAdmin && homePage.getAdminDefined() && !HomePageMgr.isHomePageAdmin(uinfo)) {
            log.debug("User '" + uinfo.getUser() + "' is not a home page admin, user cannot edit " +
                    " a report on an admin defined home page.");
            request.setAttribute("errorMessage", PTUtility.getSystemData().getResourceString("notHomePageAdmin"));
            return mapping.findForward("blockMessage");
        }


        // Set the JSON in the home page object.
        try {
            // A false return or either exception sets failed, which skips saving and leaves the
            // blockMessage forward.
            boolean homePageUpdated = homePage.updateReport(reportAsJSON);
            if (!homePageUpdated) {
                ActionUtils.setErrorMessage(request, PTUtility.getSystemData().getResourceString("failedToUpdateHomePageReport"));
                failed = true;
            }
        } catch (MissingConfigEntryException e) {
            ActionUtils.setErrorMessage(request, e.getMessage());
            failed = true;
        } catch (IOException r) {
            // The IOException is logged as a JSON parse failure, and its message fills the error
            // text.
            log.info("Failed to parse JSON string.", r);
            ActionUtils.setErrorMessage(request, "failedToSaveHomePageAssignmentsX", r.getMessage());
            failed = true;
        }

        // Save the updated home pages.
        if (!failed) {

            // When a user edits an admin-defined page in their own context, the saved page is no
            // longer flagged as admin-defined.
            if (isAdminDefined && !asAdmin) {
                homePage.setAdminDefined(false);
            }
            
            // save reports success as a boolean; false leaves the forward at blockMessage.
            if (hpm.save(homePages)) {
                request.setAttribute("message",PTUtility.getSystemData().getResourceString("successUpdatingHomePageReport"));
                forward = "blockSuccess";
            } else {
                ActionUtils.setErrorMessage(request, PTUtility.getSystemData().getResourceString("failedToUpdateHomePageReport"));
            }
        }

        return mapping.findForward(forward);
    }
}
