/*
 * Builds the data for the home page navigation view. It checks the token, then stores the user,
 * the codeReload flag, the user's home pages and the user's browsable queries as request
 * attributes. Callers who are CR process admins or hold the configured home-page admin privilege
 * also get the admin versions of both lists and isAdmin=true. Last, it reads the user's
 * closed-panel preference and forwards to "homePageNav".
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.homepage.BrowsableQueries;
import com.torlavex.cs.homepage.BrowsableQueriesMgr;
import com.torlavex.cs.homepage.HomePageMgr;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * This class is a form loader action which evaluates permissions before allowing the user to visit the
 * homePageNav page or forwarding them to being blocked. User permissions required for the form to execute:
 * home page user or home page admin.
 * 
 */
public class HomePageNavigation extends Action {

	/**
	 * These are request attribute names; the codeReload value is stored as the string "true" or
	 * "false".
	 */
	private final static String CODE_RELOAD_ATTR = "codeReload";
	private static final String IS_ADMIN_ATTR = "isAdmin";
	private static final String CLOSED_PANELS_ATTR = "closedPanels";
	private static final String HOME_PAGES_ATTR = "homePages";
	private static final String ADMIN_HOME_PAGES_ATTR = "adminHomePages";
	private static final String BROWSABLE_QUERIES_ATTR = "browsableQueries";
	private static final String ADMIN_BROWSABLE_QUERIES_ATTR = "adminBrowsableQueries";

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		DynaActionForm dyForm = (DynaActionForm) form;
		UserInfo userInfo = null;
		User user = null;

		try {
			String token = dyForm.getString("token");
			userInfo = ActionUtils.activateUser(token);
		} catch (CcmApiException ex) {
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException le) {
			return ActionUtils.getSystemFailureForward(mapping, request, le.getMessage());
		}

		user = new User(userInfo);
		request.setAttribute("user", user);

		// required parameters
		request.setAttribute(CODE_RELOAD_ATTR, ((Boolean) dyForm.get("codeReload")).toString());

		// home pages and admin home pages
		HomePageMgr hpMgr = new HomePageMgr(userInfo, false);
		// The homePages attribute is set even when the manager returns null, unlike the browsable
		// queries below.
		HomePages homePages = hpMgr.getHomePages();
		request.setAttribute(HOME_PAGES_ATTR, homePages);

		// browsable queries
		BrowsableQueries bq = getBrowsableQueries(userInfo, false);

		if (null != bq) {
			request.setAttribute(BROWSABLE_QUERIES_ATTR, bq.getBrowsableQueries());
		}

		final String homePageAdminRole = PTUtility.getSystemData().getHomePageAdminRole();

		// Either condition is enough: being a CR process admin, or having privileges that contain
		// the configured home-page admin role.
		if (userInfo.isCrProcessAdmin() || userInfo.getPrivileges().contains(homePageAdminRole)) {
			request.setAttribute(IS_ADMIN_ATTR, true);

			// A second manager in admin mode reuses the same locals; the user-mode values are
			// already stored under their own attributes.
			hpMgr = new HomePageMgr(userInfo, true);
			homePages = hpMgr.getHomePages();

			request.setAttribute(ADMIN_HOME_PAGES_ATTR, homePages);

			bq = getBrowsableQueries(userInfo, true);

			if (bq != null) {
				request.setAttribute(ADMIN_BROWSABLE_QUERIES_ATTR, bq.getBrowsableQueries());
			}
		} else {
			request.setAttribute(IS_ADMIN_ATTR, false);
		}

		// The key is seeded with an empty value. After a successful lookup, whatever value is
		// under that key is exposed as closedPanels.
		Hashtable params = new Hashtable();
		params.put("user_closed_home_page_sections", "");

		boolean retrieved = UserPreferenceMgr.getUserLdapInfoCached(userInfo.getUser(), userInfo.getToken(),
				params);

		// When the lookup reports failure, closedPanels is left unset.
		if (retrieved) {
			final Object storedPnls = params.get("user_closed_home_page_sections");
			request.setAttribute(CLOSED_PANELS_ATTR, storedPnls);
		}

		return ActionUtils.validateFoward("homePageNav", mapping, request);
	}

	/**
	 * Returns null when the manager finds nothing. The flag passed to the manager is the inverse
	 * of isAdmin: user mode passes true and admin mode passes false.
	 */
	private BrowsableQueries getBrowsableQueries(UserInfo userInfo, boolean isAdmin) {

		BrowsableQueriesMgr bqMgr = new BrowsableQueriesMgr(userInfo, isAdmin);
		return bqMgr.getBrowsableQueries(!isAdmin);
	}
}
