/*
 * Loads one report of a home page for viewing or editing. It checks the token and four required
 * fields, then resolves the page in user or admin mode. A page defined by an admin is refused
 * unless the caller is a home-page admin. Finally it finds the report's config entry and wraps it,
 * with its config file, in a ReportEntry for "homePageReportEdit_patch". Every failure stores a
 * message and forwards to "blockMessage".
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.ReportEntry;
import com.torlavex.cs.homepage.HomePage;
import com.torlavex.cs.homepage.HomePageMgr;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.homepage.UnknownHomePageException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * This class is a form loader action that loads the report so it can be viewed or edited.
 *
 */
public class HomePageReportEditLoad extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		DynaActionForm dyForm = (DynaActionForm) form;
		UserInfo userInfo = null;
		User user = null;

		try {
			String token = dyForm.getString("token");
			// An invalid token and a licensing failure each return their own forward before any
			// field is read.
			userInfo = ActionUtils.activateUser(token);
		} catch (CcmApiException ex) {
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException le) {
			return ActionUtils.getSystemFailureForward(mapping, request, le.getMessage());
		}

		// The user is stored before validation, so the block page has it too.
		user = new User(userInfo);
		request.setAttribute("user", user);

		// required parameters
		String homePageName = dyForm.getString("homePageName");
		String reportName = dyForm.getString("homePageReportName");

		// used for attributes on jsp
		Boolean isAdminDefined = (Boolean) dyForm.get("isAdminDefined");
		Boolean asAdmin = (Boolean) dyForm.get("asAdmin");

		boolean isForwardingToBlockPage = false;

		// Only the first missing field, in this order, is reported.
		if (ActionUtils.isMissing(homePageName)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "homePageName");
			isForwardingToBlockPage = true;
		} else if (ActionUtils.isMissing(reportName)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "homePageReportName");
			isForwardingToBlockPage = true;
		} else if (isAdminDefined == null) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "isAdminDefined");
			isForwardingToBlockPage = true;
		} else if (asAdmin == null) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "asAdmin");
			isForwardingToBlockPage = true;
		}

		if (isForwardingToBlockPage) {
			return mapping.findForward("blockMessage");
		}

		// Both names are echoed back so the edit view can submit them again.
		request.setAttribute("homePageName", homePageName);
		request.setAttribute("homePageReportName", reportName);
		request.setAttribute("isAdminDefined", isAdminDefined.booleanValue());
		request.setAttribute("asAdmin", asAdmin.booleanValue());

		boolean isAdmin = false;

		if (isAdminDefined != null && asAdmin != null) {
			// Admin mode needs both flags; isAdminDefined=true and asAdmin=false still loads user
			// pages.
			isAdmin = isAdminDefined.booleanValue() && asAdmin.booleanValue();
		}

		final HomePageMgr homePageMgr = new HomePageMgr(userInfo, isAdmin);
		final HomePages homePages = homePageMgr.getHomePages();
		final HomePage currentHomePage;

		// A null list is reported as authServerUnavailable through the resource key, not through
		// an exception.
		if (homePages == null) {
			ActionUtils.setErrorMessage(request, "authServerUnavailable");
			return mapping.findForward("blockMessage");
		}

		try {
			currentHomePage = homePages.getHomePage(homePageName);
		} catch (UnknownHomePageException uhpe) {
			request.setAttribute("errorMessage", uhpe.getMessage());
			return mapping.findForward("blockMessage");
		}

		// This check uses the page's own admin-defined flag, so a caller cannot edit an admin page
		// without home-page admin rights, whatever flags were sent.
		if (currentHomePage.getAdminDefined() && !HomePageMgr.isHomePageAdmin(userInfo)) {
			ActionUtils.setErrorMessage(request, "notHomePageAdmin");
			return mapping.findForward("blockMessage");
		}

		// All of the page's reports are exposed, not only the one being edited.
		request.setAttribute("reports", currentHomePage.getHomePageReports());

		final ConfigFile cfgFile = currentHomePage.getConfigFile();
		// The lookup is by reportName; a null result means the page's config has no such report.
		final ConfigEntry entry = cfgFile.GetRelReportEntry(reportName);

		if (null == entry) {
			ActionUtils.setErrorMessage(request, "editUnknownReportNameX", reportName);
			return mapping.findForward("blockMessage");
		}

		// The entry is paired with its config file, so the edit view can reach both.
		request.setAttribute("reportEntry", new ReportEntry(entry, cfgFile));

		return ActionUtils.validateFoward("homePageReportEdit_patch", mapping, request);
	}
}
