/*
 * Serves the page for managing browsable queries and saves its result. The token is checked first,
 * then actionFlag and asAdmin; acting as admin needs browse-admin rights. The flag picks one of
 * two actions. manageQueries gathers personal, shared and system CR queries from three config
 * sources, each filtered through queryFinder, together with the current selection.
 * saveBrowsableQueries parses a JSON array, passes it through the manager's override step and
 * saves it. Only a successful save forwards to "blockSuccess".
 */
package com.torlavex.cs.actions;

import com.ibm.json.java.JSONArray;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.homepage.BrowsableQueries;
import com.torlavex.cs.homepage.BrowsableQueriesMgr;
import com.torlavex.cs.homepage.BrowseQueryBean;
import com.torlavex.cs.report.FolderMgr;
import com.torlavex.cs.report.FolderOperationException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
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
 * This class is a form loader restrictions action which evaluates permissions before allowing the user to
 * visit the manageBrowsableQueries page or forwarding them to being blocked. User permissions required for
 * the form to execute as admin: browse admin (CR process admin or home page admin role)
 * 
 */
public class ManageBrowsableQueries extends Action {

	/**
	 * The logger is per instance; it is used for the denied-admin debug message and for JSON parse
	 * failures.
	 */
	private Logger log = Logger.getLogger(ManageBrowsableQueries.class);

	/**
	 * AS_ADMIN_ATTR names both the form field that is read and the request attribute that is set.
	 */
	private static final String AS_ADMIN_ATTR = "asAdmin";
	private static final String USER_ATTR = "user";
	private static final String PERSONAL_QUERIES_ATTR = "personalCrQueries";
	private static final String SYSTEM_QUERIES_ATTR = "systemCrQueries";
	private static final String SHARED_QUERIES_ATTR = "sharedCrQueries";
	private static final String CURRENT_BROWSABLE_QUERIES_ATTR = "currentBrowsableQueries";

	/**
	 * actionFlag must exactly match one of these constant names, since valueOf is case-sensitive;
	 * for example "managequeries" is rejected as an unknown action.
	 */
	enum Actions {
		manageQueries, saveBrowsableQueries;
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		DynaActionForm dyForm = (DynaActionForm) form;
		UserInfo userInfo = null;

		try {
			final String token = dyForm.getString("token");
			userInfo = ActionUtils.activateUser(token);
		} catch (CcmApiException ex) {
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException le) {
			return ActionUtils.getSystemFailureForward(mapping, request, le.getMessage());
		}

		// required parameters
		String actionFlag = dyForm.getString("actionFlag");

		// A null value means the field was not sent, which blocks the request below.
		Boolean asAdmin = (Boolean) dyForm.get(AS_ADMIN_ATTR);

		boolean isForwardingToBlockPage = false;

		// The checks run in order: missing actionFlag, then missing asAdmin, then asAdmin=true
		// without browse-admin rights. Only the first failure is reported.
		if (ActionUtils.isMissing(actionFlag)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "actionFlag");
			isForwardingToBlockPage = true;
		} else if (null == asAdmin) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", AS_ADMIN_ATTR);
			isForwardingToBlockPage = true;
		} else if (asAdmin && !BrowsableQueriesMgr.isBrowseAdmin(userInfo)) {
			/*
			 * Acting as admin requires the user to be a CR process administrator or home page admin.
			 */
			log.debug(new StringBuilder("User '").append(userInfo.getUser()).append(
					"' is not a CR process admin and does not have the home page admin role. User ").append(
					"cannot create or edit admin home pages.").toString());
			// A denied admin request stores the "java0599" message.
			ActionUtils.setErrorMessage(request, "java0599");
			isForwardingToBlockPage = true;
		}

		if (isForwardingToBlockPage) {
			return mapping.findForward("blockMessage");
		}

		final Actions action;

		try {
			// The name is validated only after the permission checks, so a user without rights
			// gets the permission error even for a bogus flag.
			action = Actions.valueOf(actionFlag);
		} catch (IllegalArgumentException iae) {
			ActionUtils.setErrorMessage(request, "unknownAction", actionFlag);
			return mapping.findForward("blockMessage");
		}

		request.setAttribute(AS_ADMIN_ATTR, asAdmin);
		request.setAttribute(USER_ATTR, new User(userInfo));

		// Both enum constants are handled, so the empty string is always replaced before the
		// forward is validated.
		String forward = "";

		switch (action) {
			case manageQueries:
				forward = loadQueries(userInfo, asAdmin, request);
				break;
			case saveBrowsableQueries:
				forward = saveBrowsableQueries(userInfo, request, dyForm, asAdmin);
				break;
		}

		return ActionUtils.validateFoward(forward, mapping, request);
	}

	/**
	 * The three lookups share one PTError, and all three lists are always set, possibly empty.
	 */
	private String loadQueries(UserInfo userInfo, boolean asAdmin, HttpServletRequest request) {

		final PTError err = new PTError();

		List<BrowseQueryBean> userQueries = getUserCrQueries(userInfo, err);
		request.setAttribute(PERSONAL_QUERIES_ATTR, userQueries);

		List<BrowseQueryBean> sharedQueries = getSharedCrQueries(userInfo, err);
		request.setAttribute(SHARED_QUERIES_ATTR, sharedQueries);

		List<BrowseQueryBean> systemQueries = getSystemCrQueries(userInfo, err);
		request.setAttribute(SYSTEM_QUERIES_ATTR, systemQueries);

		final BrowsableQueriesMgr bqMgr = new BrowsableQueriesMgr(userInfo, asAdmin);
		// This passes false whatever asAdmin is. A null result is replaced by an empty list, so
		// the view always receives a list.
		final BrowsableQueries bq = bqMgr.getBrowsableQueries(false);

		if (bq != null) {
			request.setAttribute(CURRENT_BROWSABLE_QUERIES_ATTR, bq.getBrowsableQueries());
		} else {
			request.setAttribute(CURRENT_BROWSABLE_QUERIES_ATTR, new ArrayList<BrowseQueryBean>());
		}

		return "manageBrowsableQueries";
	}

	/**
	 * The lookup reads the user's own config, filtered by the lists for the user's role; the beans
	 * are built with query type 1 and no system filtering. With no CRQUERYUSERDEFINED entry the
	 * result is an empty list.
	 */
	private List<BrowseQueryBean> getUserCrQueries(UserInfo userInfo, PTError err) {

		final SystemData utils = PTUtility.getSystemData();
		final ConfigFile cfgFile = utils.GetUserCfg(userInfo.getUser(), userInfo.getToken(), err, false);

		List<BrowseQueryBean> beans = new ArrayList<BrowseQueryBean>();
		final ConfigEntry dataListBoxEntry = cfgFile.GetDataListBoxEntry("CRQUERYUSERDEFINED");

		if (null != dataListBoxEntry) {
			final ConfigEntry listEntry = cfgFile.GetListEntry(dataListBoxEntry.GetLists(userInfo.getRole()));
			beans = queryFinder(userInfo, cfgFile, listEntry, "CRQUERYUSERDEFINED", 1, false);
		}

		return beans;
	}

	/**
	 * The lookup reads the database's shared config for reading, under CRQUERYSHARED, and builds
	 * beans with query type 2.
	 */
	private List<BrowseQueryBean> getSharedCrQueries(UserInfo userInfo, PTError err) {

		final SystemData utils = PTUtility.getSystemData();
		final ConfigFile cfgFile = utils.getSharedCfgForRead(userInfo.getDatabase(), err, false);

		final ConfigEntry entry = cfgFile.GetDataListBoxEntry("CRQUERYSHARED");
		List<BrowseQueryBean> beans = new ArrayList<BrowseQueryBean>();

		if (null != entry) {
			final ConfigEntry listEntry = cfgFile.GetListEntry(entry.GetLists(userInfo.getRole()));
			beans = queryFinder(userInfo, cfgFile, listEntry, "CRQUERYSHARED", 2, false);
		}

		return beans;
	}

	/**
	 * The lookup reads the SystemData.ID_SYSTEM config under CRQUERYPREDEFINED, with query type 3.
	 * It is the only caller that turns on the template filter in queryFinder.
	 */
	private List<BrowseQueryBean> getSystemCrQueries(UserInfo userInfo, PTError err) {

		final SystemData utils = PTUtility.getSystemData();
		final ConfigFile cfgFile = utils.GetCfg(userInfo.getToken(), userInfo.getDatabase(),
				SystemData.ID_SYSTEM, err, false);

		final ConfigEntry dataListBoxEntry = cfgFile.GetDataListBoxEntry("CRQUERYPREDEFINED");
		List<BrowseQueryBean> beans = new ArrayList<BrowseQueryBean>();

		if (null != dataListBoxEntry) {
			final ConfigEntry listEntry = cfgFile.GetListEntry(dataListBoxEntry.GetLists(userInfo.getRole()));
			beans = queryFinder(userInfo, cfgFile, listEntry, "CRQUERYPREDEFINED", 3, true);
		}

		return beans;
	}

	/**
	 * Takes in the CR Query config entry and gets a list of bean's for implementing objects.
	 * 
	 * @param userInfo
	 *            Current session UserInfo Object for Icm request to get attributes
	 * @param cfgFile
	 *            Containing config file of queries
	 * @param listEntry
	 *            LIST entry
	 * @param crQueryType
	 *            Config list name used to look up the query's folder
	 * @param queryType
	 *            Query type set on each bean and used to look up the folder
	 * @param isSystemQuery
	 *            If we are getting the system (CR) queries
	 * @return A list of BrowseQueryBean's
	 */
	private List<BrowseQueryBean> queryFinder(UserInfo userInfo, ConfigFile cfgFile, ConfigEntry listEntry,
			String crQueryType, int queryType, boolean isSystemQuery) {

		final FolderMgr folderMgr = FolderMgr.getInstance(userInfo);
		List<BrowseQueryBean> beans = new ArrayList<BrowseQueryBean>();

		// This sorts the list entry's values in place, which sets only the loop order, because the
		// beans are sorted again before returning.
		listEntry.sortValuesCaseInsensitive();

		for (int i = 0, size = listEntry.SizeValues(); i < size; i++) {
			final String value = listEntry.GetValuebyIndex(i);

			final ConfigEntry tempEntry = cfgFile.GetQueryEntry(value);

			// Values without a matching query entry are skipped silently.
			if (null == tempEntry) {
				continue;
			}

			if (isSystemQuery) {
				final String tempQry = tempEntry.GetQryTemplate();

				// System queries are kept only when their template is null, empty or
				// "NotEditableQuery". For example, a template named "Defects" skips the query.
				if (null != tempQry && tempQry.length() != 0 && !tempQry.equals("NotEditableQuery")) {
					continue;
				}
			}

			String promptingXml = tempEntry.GetPromptingQueryXml();

			// Only queries with no prompting XML become beans, so prompting queries are never
			// offered here.
			if (null == promptingXml || promptingXml.length() == 0) {
				final String queryName = tempEntry.GetName();
				String path = null;
				BrowseQueryBean bean = null;

				try {
					path = folderMgr.folderFor(queryType, crQueryType, queryName);
				} catch (FolderOperationException foe) {
					// A folder lookup failure still adds the bean, with a null path.
					path = null;
				}

				bean = new BrowseQueryBean(queryName, path, queryType);
				beans.add(bean);
			}
		}

		// The final order comes from BrowseQueryBean's natural ordering.
		Collections.sort(beans);
		return beans;
	}

	@SuppressWarnings("deprecation")
	private String saveBrowsableQueries(UserInfo userInfo, HttpServletRequest request, DynaActionForm dyForm,
			boolean asAdmin) {

		// The missing-field check leaves forward at "blockMessage".
		final String json = dyForm.getString("browseQueriesAsJSON");

		String forward = "blockMessage";

		if (ActionUtils.isMissing(json)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "browseQueriesAsJSON");
		} else {
			try {
				// JSONArray.parse throws IOException on malformed text, which the first catch
				// below handles.
				final BrowsableQueries browsableQueries = new BrowsableQueries(JSONArray.parse(json), asAdmin);
				final BrowsableQueriesMgr bqMgr = new BrowsableQueriesMgr(userInfo, asAdmin);
				// The object saved is the result of overRideCurrent, not the freshly parsed list.
				final BrowsableQueries overriddenBrowsableQueries = bqMgr.overRideCurrent(browsableQueries);

				// A true result sets a success message and the page to reload; a false result sets
				// errorMessage and keeps "blockMessage".
				if (bqMgr.save(overriddenBrowsableQueries)) {
					request.setAttribute("message", PTUtility.getSystemData().getResourceString(
							"successSavingBrowsableQueries"));
					request.setAttribute("jspPage",
							"/WEB-INF/wsconfig/templates/pt/forms/user_framework/home_page_nav_reload.jsp");
					forward = "blockSuccess";
				} else {
					request.setAttribute("errorMessage", PTUtility.getSystemData().getResourceString(
							"failureSavingBrowsableQueries"));
				}
			} catch (IOException ioe) {
				// The parse failure is logged at info level and its localized message is shown to
				// the user.
				log.info("Failed to parse JSON string.", ioe);
				ActionUtils.setErrorMessage(request, "failedToSaveBrowsableQueriesX", ioe.getLocalizedMessage());
			} catch (MissingConfigEntryException mcee) {
				// A missing config entry uses the home-page save message key rather than the
				// browsable-queries one.
				ActionUtils.setErrorMessage(request, "failedToSaveHomePageX", mcee.getMessage());
			}
		}

		return forward;
	}
}
