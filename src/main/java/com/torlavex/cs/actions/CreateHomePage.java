package com.torlavex.cs.actions;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.homepage.HomePage;
import com.torlavex.cs.homepage.HomePageFactory;
import com.torlavex.cs.homepage.HomePageMgr;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.homepage.UnknownHomePageException;
import com.torlavex.cs.report.AdHocReportBean;
import com.torlavex.cs.report.FolderMgr;
import com.torlavex.cs.report.FolderOperationException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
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
 * Delegate for the creation management of home pages.
 */
public class CreateHomePage extends Action {
	/**
	 * Static inner class used to determine which action to run.
	 */
	enum Actions {
		/**
		 * The constant names must match the actionFlag request value exactly, since
		 * Actions.valueOf resolves it, so renaming a constant changes the parameter the page has
		 * to send.
		 */
		pageLayout,
		addReports,
		saveHomePage
	};

	/**
	 * The log4j Logger for this class.
	 */
	private Logger log = Logger.getLogger(CreateHomePage.class);

	/**
	 * Used to keep track of the id when converting reports
	 * to a JSON object.
	 */
	private int reportUniqueId;

	/**
	 * Executes the actions for the create home page pages.
	 * @param mapping The action mapping.
	 * @param form The form to access parameters through.
	 * @param request The servlet request object.
	 * @param response The servlet response object.
	 * @return A forwarder to the new location to display.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// Order matters: the token is activated first, then required parameters and the admin role
		// are checked, and only then are request attributes set and the action run.
		DynaActionForm formDelegate = (DynaActionForm) form;
		UserInfo usrInfo = null;
		// Attempt to activate the user using the transaction token.
		String token = formDelegate.getString("token");
		try {
			// A token the API rejects goes to the invalid token page, while a licensing failure
			// goes to the system failure page carrying the exception message.
			usrInfo = ActionUtils.activateUser(token);
		}
		catch (CcmApiException e) {
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException e) {
			return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
		}

		String actionFlag = formDelegate.getString("actionFlag");
		Boolean asAdmin = (Boolean) formDelegate.get("asAdmin");
		Boolean editMode = (Boolean) formDelegate.get("editMode");
		// Check for required parameters.
		boolean blockFlag = false;
		// The checks form an else-if chain, so only the first missing parameter is reported even
		// when several are absent.
		if (ActionUtils.isMissing(actionFlag)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "actionFlag");
			blockFlag = true;
		}
		else if (asAdmin == null) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "asAdmin");
			blockFlag = true;
		}
		else if (editMode == null) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "editMode");
			blockFlag = true;
		}
		else if (asAdmin && !HomePageMgr.isHomePageAdmin(usrInfo)) {
			// Reached only when actionFlag, asAdmin and editMode are all present; asking for admin
			// pages without the home page admin role is blocked.
			log.debug("User '" + usrInfo.getUser() + "' is not a CR process admin and does not " +
								"have the home page admin role. User cannot create or edit admin " +
								"home pages.");
			ActionUtils.setErrorMessage(request, "java0599");
			blockFlag = true;
		}
		if (blockFlag) {
			return mapping.findForward("blockMessage");
		}

		// Set after validation but before actionFlag is resolved, so these attributes are on the
		// request even when the action turns out to be unknown.
		request.setAttribute("asAdmin", asAdmin);
		request.setAttribute("editMode", editMode);
    request.setAttribute("user", new User(usrInfo));

		// Run the action.
		Actions action;
		try {
			// valueOf is case sensitive and throws IllegalArgumentException for any value not
			// naming a constant, which is shown as unknownAction.
			action = Actions.valueOf(actionFlag);
		} catch (IllegalArgumentException e) {
			ActionUtils.setErrorMessage(request, "unknownAction", actionFlag);
			return mapping.findForward("blockMessage");
		}

		// Every constant has a case below; a constant added without one would leave this empty
		// string as the forward.
		String forward = "";
		switch (action) {
			case pageLayout:
				forward = pageLayout(usrInfo, editMode, asAdmin, request, formDelegate);
				break;
			case addReports:
				forward = addReports(usrInfo, editMode, asAdmin, request, formDelegate);
				break;
			case saveHomePage:
				forward = saveHomePage(usrInfo, request, formDelegate, asAdmin, editMode);
				break;
		}

		return ActionUtils.validateFoward(forward, mapping, request);
	}

	/**
	 * Executes the pageLayout action.
	 * @param usrInfo The user information.
	 * @param editMode True if editting a home page.
	 * @param asAdmin True if accessing the home pages as an admin.
	 * @param request The servlet request object.
	 * @param formDelegate The form to access parameters through.
	 * @return A string representing the page to forward to.
	 */
	private String pageLayout(UserInfo usrInfo, boolean editMode, boolean asAdmin,
														HttpServletRequest request, DynaActionForm formDelegate) {
		// Default forward; each branch below either keeps it or swaps it for a message page.
		String forward = "createHomePage";
    String title = formDelegate.getString("homePageTitle");
		// Report availability is checked before edit mode, so a user without any ad hoc reports
		// gets the information page even when editing.
		boolean adhocReportsExist = adhocReportsExist(usrInfo);
    if (!adhocReportsExist) {
      ActionUtils.setInformationMessage(request, "noAdhocReportsAvailable");
      forward = "informationMessage";
    }
		else if (editMode == false) {
			// If we are not editting a homepage, we do not need to instantiate one.
      request.setAttribute("editHomePage", null);
		}
    else if (ActionUtils.isMissing(title)) {
      ActionUtils.setErrorMessage(request, "missingRequiredParamX", "homePageTitle");
			forward = "blockMessage";
    }
		else {
			// Editting, load up home page.
			HomePageMgr mgr = new HomePageMgr(usrInfo, asAdmin);
			// The page is looked up by homePageTitle within the admin or personal set chosen by
			// asAdmin.
			HomePages homePages = mgr.getHomePages();
      try {
        if (homePages == null) {
          throw new UnknownHomePageException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
        }
        HomePage homePage = homePages.getHomePage(title);
				request.setAttribute("editHomePage", homePage);
      }
      catch (UnknownHomePageException e) {
        // The exception message is stored as is in errorMessage, not through a message key.
        request.setAttribute("errorMessage", e.getMessage());
        forward = "blockMessage";
      }
		}

		return forward;
	}

	/**
	 * Returns true if any ad hoc reports exist to the user.
	 * @param usrInfo The user information.
	 * @return True if any ad hoc reports are available.
	 */
  private boolean adhocReportsExist(UserInfo usrInfo) {
    // All four lists are fetched every time; the shared errMsg only gathers config read errors and
    // is not inspected here.
    PTError errMsg = new PTError();
    List uReports = getUserCrAdHocReports(usrInfo, errMsg);
    List sReports = getSharedCrAdHocReports(usrInfo, errMsg);
    List uTasks = getUserTaskAdHocReports(usrInfo, errMsg);
    List sTasks = getSharedTaskAdHocReports(usrInfo, errMsg);
    // False only when the user and shared lists for both CR and task reports are all empty.
    boolean result = true;
    if ((uReports.size() == 0) && (sReports.size() == 0) && (uTasks.size() == 0) &&
            (sTasks.size() == 0)) {
      result = false;      
    }

    return result;
  }

	/**
	 * Executes the addReports action.
	 * @param usrInfo The user information.
	 * @param editMode True if editting a home page.
	 * @param asAdmin True if accessing the home pages as an admin.
	 * @param request The servlet request object.
	 * @param formDelegate The form to access parameters through.
	 * @return A string representing the page to forward to.
	 */
	private String addReports(UserInfo usrInfo, boolean editMode, boolean asAdmin,
														  HttpServletRequest request, DynaActionForm formDelegate) {
    // Title and layout are both required before anything else is read, on create and on edit
    // alike.
    if (ActionUtils.isMissing(formDelegate.getString("homePageTitle"))) {
      ActionUtils.setErrorMessage(request, "missingRequiredParamX", "homePageTitle");
      return "blockMessage";
    }
    else if (ActionUtils.isMissing(formDelegate.getString("pageLayout"))) {
      ActionUtils.setErrorMessage(request, "missingRequiredParamX", "pageLayout");
      return "blockMessage";
    }

    // A null specifyColumnWidths counts as false, so no widths are read or checked.
    Boolean specifyColumnWidths = (Boolean) formDelegate.get("specifyColumnWidths");
    Integer firstColumnWidth = null;
    Integer secondColumnWidth = null;
    // Each width must lie in 1 to 99 and the two must total exactly 100, e.g. 40 and 60 pass, 40
    // and 50 fail with invalidMaxColumnWidth, and 0 and 100 fail with invalidColumnWidth.
    if ((specifyColumnWidths != null) && specifyColumnWidths) {
      // Column widths are being specified, make sure they exist.
      firstColumnWidth = (Integer) formDelegate.get("firstColWidth");
      if (firstColumnWidth == null) {
        ActionUtils.setErrorMessage(request, "missingRequiredParamX", "firstColWidth");
        return "blockMessage";
      }
      secondColumnWidth = (Integer) formDelegate.get("secondColWidth");
      if (secondColumnWidth == null) {
        ActionUtils.setErrorMessage(request, "missingRequiredParamX", "secondColWidth");
        return "blockMessage";
      }

      // Verify the width values.
      if ((secondColumnWidth < 1) || (secondColumnWidth > 99) ||
              (firstColumnWidth < 1) || (firstColumnWidth > 99)) {
        // Column width cannot be out of this range.
        ActionUtils.setErrorMessage(request, "invalidColumnWidth");
        return "blockMessage";
      }
      else if ((firstColumnWidth + secondColumnWidth) != 100) {
        // The two widths must add up to 100.
        ActionUtils.setErrorMessage(request, "invalidMaxColumnWidth");
        return "blockMessage";
      }
    }
    
    PTError errMsg = new PTError();
    // Reset once before both trees are built, so ids run on from the CR tree into the task tree
    // and never repeat on the page. E.g. one user CR report and no shared ones give CR ids 0 to 2,
    // and the task tree starts at 3.
    synchronized (this) {
    reportUniqueId = 0;
    List uCrReports = getUserCrAdHocReports(usrInfo, errMsg);
    List sCrReports = getSharedCrAdHocReports(usrInfo, errMsg);
    // The CR tree must be built before the task tree for the id sequence above to hold.
    JSONObject crReportsAsJson = getCrReportsAsJson(uCrReports, sCrReports);
    request.setAttribute("crAdHocReports", crReportsAsJson.toString());
    List uTaskReports = getUserTaskAdHocReports(usrInfo, errMsg);
    List sTaskReports = getSharedTaskAdHocReports(usrInfo, errMsg);
    JSONObject taskReportsAsJson = getTaskReportsAsJson(uTaskReports, sTaskReports);
    request.setAttribute("taskAdHocReports", taskReportsAsJson.toString());
    }

		// The report trees are already on the request here, so they are present even if
		// originalName then turns out to be missing or unknown.
		if (editMode == true) {
			// Editting, load up home page.
      String originalName = formDelegate.getString("originalName");
      // In this step the existing page is found by originalName, not by homePageTitle, and the two
      // may differ.
      if (ActionUtils.isMissing(originalName)) {
        ActionUtils.setErrorMessage(request, "missingRequiredParamX", "originalName");
        return "blockMessage";
      }
			HomePageMgr mgr = new HomePageMgr(usrInfo, asAdmin);
			HomePages homePages = mgr.getHomePages();
      HomePage homePage = null;
      try {
        if (homePages == null) {
          throw new UnknownHomePageException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
        }
        homePage = homePages.getHomePage(originalName);
        request.setAttribute("editHomePage", homePage);
      }
      catch (UnknownHomePageException e) {
        request.setAttribute("errorMessage", e.getMessage());
        return "blockMessage";
      }
		}

		return "addHomePageReports";
	}

  /**
   * Converts a user's list of change request process ad hoc reports into a JSON
   * object.
   * @param userAdHocReports The users list of ad hoc reports.
   * @param sharedAdHocReports The shared ad hoc reports.
   * @return A JSON object representing the reports.
   */
  private JSONObject getCrReportsAsJson(List<AdHocReportBean> userAdHocReports,
                                      List<AdHocReportBean> sharedAdHocReports) {
    /**
     * The desired output for reports looks like this:
     * {
     *   identifier: 'id',
     *   label: 'name',
     *   items:
     *   [
     *     {
     *       id:0,
     *       type:'folder',
     *       name: 'Adhoc Reports',
     *       children: [
     *         {
     *           id:1,
     *           type:'treeNode',
     *           name: 'Open Change Requests'
     *         }
     *       ]
     *     },
     *     {
     *       id:2,
     *       type:'folder',
     *       name: 'Shared Reports',
     *       children: [
     *         {
     *           id:3,
     *           type:'folder',
     *           name: 'Shared folder'
     *           children: [
     *             {
     *               id:4,
     *               type:'treeNode',
     *               name: 'Open Change Requests'
     *             }
     *           ]
     *         }
     *       ]
     *     }
     *   ]
     * }
     */
    // User's Adhoc reports.
    JSONArray itemsArray = new JSONArray();
    // Both top-level folders are always emitted with a children array, even when their report list
    // is empty.
    JSONObject userParent = new JSONObject();
    // Every node draws a fresh value from reportUniqueId because id is declared below as the
    // identifier key.
    userParent.put("id", reportUniqueId++);
    userParent.put("name", PTUtility.getSystemData().getResourceString("lbl01148"));
    userParent.put("type", "folder");
    // Need to add the configType attribute or else the widget will complain.
    userParent.put("configType", "");
    itemsArray.add(userParent);
    JSONArray userChildren = new JSONArray();
    userParent.put("children", userChildren);
    // The children array is attached before it is filled; createReportsAsJson adds into this same
    // array object.
    createReportsAsJson(userChildren, userAdHocReports);

    // Shared Adhoc reports.
    JSONObject sharedParent = new JSONObject();
    sharedParent.put("id", reportUniqueId++);
    sharedParent.put("name", PTUtility.getSystemData().getResourceString("lbl00079"));
    sharedParent.put("type", "folder");
    // Need to add the configType attribute or else the widget will complain.
    sharedParent.put("configType", "");
    itemsArray.add(sharedParent);
    JSONArray sharedChildren = new JSONArray();
    sharedParent.put("children", sharedChildren);
    createReportsAsJson(sharedChildren, sharedAdHocReports);

    // The label and identifier keys tell the tree widget which node fields hold display text and
    // node identity.
    JSONObject itemsObject = new JSONObject();
    itemsObject.put("label", "name");
    itemsObject.put("identifier", "id");
    itemsObject.put("items", itemsArray);

    return itemsObject;
  }

  /**
   * Converts a user's list of task process ad hoc reports into a JSON
   * object.
   * @param userAdHocReports The users list of ad hoc reports.
   * @param sharedAdHocReports The shared ad hoc reports.
   * @return A JSON object representing the reports.
   */
  private JSONObject getTaskReportsAsJson(List<AdHocReportBean> userAdHocReports,
                                      List<AdHocReportBean> sharedAdHocReports) {
    /**
     * The desired output for reports looks like this:
     * {
     *   identifier: 'id',
     *   label: 'name',
     *   items:
     *   [
     *     {
     *       id:0,
     *       type:'folder',
     *       name: 'Adhoc Reports',
     *       children: [
     *         {
     *           id:1,
     *           type:'treeNode',
     *           name: 'Open Change Requests'
     *         }
     *       ]
     *     },
     *     {
     *       id:2,
     *       type:'folder',
     *       name: 'Shared Reports',
     *       children: [
     *         {
     *           id:3,
     *           type:'folder',
     *           name: 'Shared folder'
     *           children: [
     *             {
     *               id:4,
     *               type:'treeNode',
     *               name: 'Open Change Requests'
     *             }
     *           ]
     *         }
     *       ]
     *     }
     *   ]
     * }
     */
    // User's Adhoc reports.
    JSONArray itemsArray = new JSONArray();
    // Same structure and labels as the CR tree; only the input lists differ, and ids continue from
    // the CR tree instead of restarting.
    JSONObject userParent = new JSONObject();
    userParent.put("id", reportUniqueId++);
    userParent.put("name", PTUtility.getSystemData().getResourceString("lbl01148"));
    userParent.put("type", "folder");
    // Need to add the configType attribute or else the widget will complain.
    userParent.put("configType", "");
    itemsArray.add(userParent);
    JSONArray userChildren = new JSONArray();
    userParent.put("children", userChildren);
    createReportsAsJson(userChildren, userAdHocReports);

    // Shared Adhoc reports.
    JSONObject sharedParent = new JSONObject();
    sharedParent.put("id", reportUniqueId++);
    sharedParent.put("name", PTUtility.getSystemData().getResourceString("lbl00079"));
    sharedParent.put("type", "folder");
    // Need to add the configType attribute or else the widget will complain.
    sharedParent.put("configType", "");
    itemsArray.add(sharedParent);
    JSONArray sharedChildren = new JSONArray();
    sharedParent.put("children", sharedChildren);
    createReportsAsJson(sharedChildren, sharedAdHocReports);

    JSONObject itemsObject = new JSONObject();
    itemsObject.put("label", "name");
    itemsObject.put("identifier", "id");
    itemsObject.put("items", itemsArray);

    return itemsObject;
  }

  /**
   * Adds reports and their folders to a JSON array.
   * @param availableReports The currently available reports in the JSON array being created.
   * @param reportsToAdd The reports to traverse to add to the available list.
   */
  private void createReportsAsJson(JSONArray availableReports, List<AdHocReportBean> reportsToAdd) {
    // Reports without a folder become direct leaves. Reports with a folder go under a folder node
    // of that name, created on first use and reused afterwards, so only one folder level is
    // produced.
    for (AdHocReportBean report : reportsToAdd) {
      if (report.getFolder() == null) {
        JSONObject reportObject = new JSONObject();
        reportObject.put("id", reportUniqueId++);
        reportObject.put("name", report.getName());
        reportObject.put("type", "treeNode");
        // Need to add the configType attribute or else the widget will complain.
        reportObject.put("configType", report.getConfigType());
        availableReports.add(reportObject);
      }
      else {
        String folderName = report.getFolder();
        // Determine if the folder already exists.
        JSONObject folderObject = null;
        // Only the direct entries of this array are searched, so a folder matches within the same
        // parent only. Matching is case sensitive, and a report with the folder's name never
        // matches because its type is treatNode.
        Iterator currentFolders = availableReports.iterator();
        while (currentFolders.hasNext()) {
          JSONObject currentFolderOrReport = (JSONObject) currentFolders.next();
          if ("folder".equals(currentFolderOrReport.get("type")) &&
                  folderName.equals(currentFolderOrReport.get("name"))) {
            folderObject = currentFolderOrReport;
            break;
          }
        }

        // If not found, then create it.
        if (folderObject == null) {
          // A new folder takes its id before the report placed in it, e.g. with the counter at 5
          // the folder gets 5 and the report 6.
          folderObject = new JSONObject();
          folderObject.put("id", reportUniqueId++);
          folderObject.put("name", folderName);
          folderObject.put("type", "folder");
          // Need to add the configType attribute or else the widget will complain.
          folderObject.put("configType", "");
          // Need to put an empty children array or the widget may complain.
          JSONArray children = new JSONArray();
          folderObject.put("children", children);
          availableReports.add(folderObject);
        }

        // Parent folder should now exist, add the report to the folder's children.
        JSONObject reportObject = new JSONObject();
        reportObject.put("id", reportUniqueId++);
        reportObject.put("name", report.getName());
        reportObject.put("type", "treeNode");
        // Need to add the configType attribute or else the widget will complain.
        reportObject.put("configType", report.getConfigType());
        ((JSONArray) folderObject.get("children")).add(reportObject);
      }
    }
  }

	/**
	 * Returns the users change request ad hoc reports.
	 * @param usrInfo The user information.
   * @param errMsg An object for returning errors.
	 * @return A List of AdHocReportBean objects.
	 */
	private List<AdHocReportBean> getUserCrAdHocReports(UserInfo usrInfo, PTError errMsg) {
    // GetUserCfg is called on every invocation, so each getter reads the configuration separately.
    ConfigFile cfg = PTUtility.getSystemData().GetUserCfg(usrInfo.getUser(),
            usrInfo.getToken(), errMsg, false);
    // Stays empty when there is no CRREPORTUSERDEFINED entry, so callers always get a list, never
    // null.
    List reportList = new ArrayList();
    ConfigEntry defEntry = cfg.GetDataListBoxEntry("CRREPORTUSERDEFINED");

    if (defEntry != null) {
      String roleName = usrInfo.getRole();
      // Which reports are listed depends on the user's current role.
      ConfigEntry listEntry = cfg.GetListEntry(defEntry.GetLists(roleName));
      // Folder type 1: user folders.
      reportList = adHocReportFinder(usrInfo, cfg, listEntry, "CRREPORTUSERDEFINED", 1);
    }

    return reportList;
	}

  /**
	 * Returns the task ad hoc reports.
	 * @param usrInfo The user information.
   * @param errMsg An object for returning errors.
	 * @return A List of AdHocReportBean objects.
	 */
	private List<AdHocReportBean> getUserTaskAdHocReports(UserInfo usrInfo, PTError errMsg) {
    ConfigFile cfg = PTUtility.getSystemData().GetUserCfg(usrInfo.getUser(),
            usrInfo.getToken(), errMsg, false);
    List reportList = new ArrayList();
    // No TASKREPORTUSERDEFINED entry yields the empty list.
    ConfigEntry defEntry = cfg.GetDataListBoxEntry("TASKREPORTUSERDEFINED");

    if (defEntry != null) {
      String roleName = usrInfo.getRole();
      ConfigEntry listEntry = cfg.GetListEntry(defEntry.GetLists(roleName));
      // Folder type 1: user folders.
      reportList = adHocReportFinder(usrInfo, cfg, listEntry, "TASKREPORTUSERDEFINED", 1);
    }

    return reportList;
	}

  /**
	 * Returns the users shared ad hoc reports.
	 * @param usrInfo The user information.
   * @param errMsg An object for returning errors.
	 * @return A List of AdHocReportBean objects.
	 */
	private List<AdHocReportBean> getSharedCrAdHocReports(UserInfo usrInfo, PTError errMsg) {
    // Shared reports come from the shared configuration of the user's database, not from the
    // user's own file.
    ConfigFile cfg = PTUtility.getSystemData().getSharedCfgForRead(usrInfo.getDatabase(),
                                                                   errMsg, false);
    List reportList = new ArrayList();
    ConfigEntry defEntry = cfg.GetDataListBoxEntry("CRREPORTSHARED");
    if( defEntry != null )
    {
      String roleName = usrInfo.getRole();
      ConfigEntry listEntry = cfg.GetListEntry(defEntry.GetLists(roleName));

      // Folder type 2: shared folders.
      reportList =  adHocReportFinder(usrInfo, cfg, listEntry, "CRREPORTSHARED", 2);
    }

    return reportList;
	}

  /**
	 * Returns the users shared task ad hoc reports.
	 * @param usrInfo The user information.
   * @param errMsg An object for returning errors.
	 * @return A List of AdHocReportBean objects.
	 */
	private List<AdHocReportBean> getSharedTaskAdHocReports(UserInfo usrInfo, PTError errMsg) {
    ConfigFile cfg = PTUtility.getSystemData().getSharedCfgForRead(usrInfo.getDatabase(),
                                                                   errMsg, false);
    List reportList = new ArrayList();
    // No TASKREPORTSHARED entry yields the empty list.
    ConfigEntry defEntry = cfg.GetDataListBoxEntry("TASKREPORTSHARED");
    if( defEntry != null )
    {
      String roleName = usrInfo.getRole();
      ConfigEntry listEntry = cfg.GetListEntry(defEntry.GetLists(roleName));

      // Folder type 2: shared folders.
      reportList =  adHocReportFinder(usrInfo, cfg, listEntry, "TASKREPORTSHARED", 2);
    }

    return reportList;
	}

  /**
   * Helper method for the ad hoc report getters.
   * Collects the reports of the list entry that have no prompts, together with
   * the folder each report resides in, sorted.
   * @param usrInfo The user information.
   * @param cfg The ConfigFile object.
   * @param listEntry a ConfigEntry object containing a list of entry
   * @param listName name of the list entry
   * @param folderType the type of folder the reports reside in
   * @return reportList - sorted list of AdHocReportBean objects
   */
  private List<AdHocReportBean> adHocReportFinder(UserInfo usrInfo, ConfigFile cfg,
          ConfigEntry listEntry, final String listName, final int folderType) {
    FolderMgr mgr = FolderMgr.getInstance(usrInfo);
    List<AdHocReportBean> reportList = new ArrayList();

    // Sorts the entry's values in place, ignoring case, before indexing; the collected beans are
    // sorted again at the end by their own ordering.
    listEntry.sortValuesCaseInsensitive();
    int listSize = listEntry.SizeValues();

    ConfigEntry tmpEntry;
    for (int i = 0; i < listSize; ++i) {
      // we look for reports tied to the following object types: problem, task,
      // and other configurable objects
      tmpEntry = cfg.GetRelReportEntry(listEntry.GetValuebyIndex(i));
      // Values without a related report entry are skipped silently.
      if (tmpEntry == null) {
        continue;
      }

      ConfigEntry entry;
      // Look up the definition of the object type the report is tied to.
      switch (tmpEntry.GetRelationType(0)) {
        case 17: // problem
          entry = cfg.GetProblemEntry(tmpEntry.GetRelationDef(0));
          break;
        case 18: // task
          entry = cfg.GetTaskEntry(tmpEntry.GetRelationDef(0));
          break;
        case 19: // other object
          entry = cfg.GetObjectEntry(tmpEntry.GetRelationDef(0));
          break;
        // Only the first relation, index 0, decides the object type, and any other type skips the
        // report.
        default:
           continue;
      }
      // Check that the object is not null and if it contains an auto add attribute
      // template. Make sure the report does not contain an export form of excel or rtf
      if (entry == null) {
        // A missing definition is logged and only this report is skipped; the loop goes on with
        // the next value.
        log.error("Report entry '" + tmpEntry.GetName() + "' is malformed. The problem, task " +
                  "or object definition does not exist in the users configuration file.");
      }
      else if ((entry.GetAutoAttrTemplate() != null) &&
                  (entry.GetAutoAttrTemplate().length() > 0) &&
                          !tmpEntry.GetExportForm().equalsIgnoreCase("XLS") &&
                          !tmpEntry.GetExportForm().equalsIgnoreCase("RTF")) {
        // Reached only when the object has a non-empty auto add attribute template and the export
        // form is neither XLS nor RTF in any case; entry is then reused for the query entry.
        entry = cfg.GetQueryEntry(tmpEntry.GetQuery());
        if (entry == null) {
          continue;
        }

        // These are reports that do not have prompts.
        String xmlText = entry.GetPromptingQueryXml();
        // Only reports with null or empty prompting query XML are collected; reports that prompt
        // are left out.
        if( xmlText== null || xmlText.length() == 0 ) {
          // get the folder name by its id
          String name = tmpEntry.GetName();
          String idFolderName = null;
          try {
          	// A FolderOperationException leaves idFolderName null, which places the report at the
          	// top level of its tree rather than dropping it.
          	idFolderName = mgr.folderFor(folderType, listName, name);
          } catch (FolderOperationException omfe) {
            // just treat the folder as not existing
          }
          reportList.add( new AdHocReportBean(name, idFolderName, folderType) );
        }
      }
    }
    // sort the user's ad hoc reports list.
    Collections.sort(reportList);
    return reportList;
  }


  /**
   * Executes the saveHomePage action.
   * @param usrInfo The user information.
   * @param request The servlet request object.
   * @param formDelegate The form to access parameters through.
   * @param asAdmin True if accessing the home pages as an admin.
   * @param editMode True if this is create or edit.
   * @return A string representing the page to forward to.
   */
  private String saveHomePage(UserInfo usrInfo, HttpServletRequest request,
                              DynaActionForm formDelegate, boolean asAdmin, boolean editMode) {
    // homePageAsJSON is required for both create and edit, originalName only for edit; on create
    // originalName stays the empty string.
    String jsonAsString = formDelegate.getString("homePageAsJSON");
    if (ActionUtils.isMissing(jsonAsString)) {
      ActionUtils.setErrorMessage(request, "missingRequiredParamX", "homePageAsJSON");
      return "blockMessage";
    }

    String originalName = "";
    if (editMode) {
      originalName = formDelegate.getString("originalName");
      if (ActionUtils.isMissing(originalName)) {
        ActionUtils.setErrorMessage(request, "missingRequiredParamX", "originalName");
        return "blockMessage";
      }
    }

    try {
      // A parse failure is caught by the general Exception handler and reported as
      // failedToSaveHomePageX with its message.
      JSONObject jsonPage = JSONObject.parse(jsonAsString);
      HomePage homePage = HomePageFactory.convertToHomePage(usrInfo, jsonPage, originalName);
      HomePageMgr mgr = new HomePageMgr(usrInfo, asAdmin);
      HomePages homePages = mgr.getHomePages();
      // A null set from the manager is treated as having no saved pages, so the first page can
      // still be created.
      if (homePages == null) {
        homePages = new HomePages();
      }

      // Validate the new name (when editing, against the other home pages).
      List homePageList = homePages.getHomePages();
      // Names are compared ignoring case, so Home and home clash; the new page is appended only
      // after the whole list passes.
      for (int i = 0; i < homePageList.size(); i++) {
        HomePage tmp = (HomePage) homePageList.get(i);
        if ((!editMode || !tmp.getName().equalsIgnoreCase(originalName)) &&
                homePage.getName().equalsIgnoreCase(tmp.getName())) {
          // Name is in use.
          ActionUtils.setErrorMessage(request, "homePageNameXInUse", homePage.getName());
          return "blockMessage";
        }
      }
      if (!editMode) {
        homePageList.add(homePage);
      }
      else {
        // Remove the old one (by name) and add the newly saved one.
        String defaultHomePage = homePages.getDefaultHomePage();
        // The default name is read before removal so it can follow the edited page to its new
        // name.
        homePages.removeHomePage(originalName);
        // Compared ignoring case, matching how names are checked for duplicates.
        if (originalName.equalsIgnoreCase(defaultHomePage)) {
          // The edited page was the default; keep it the default under its new name.
          homePages.setDefaultHomePage(homePage.getName());
        }
        // Fetched after the removal, so the list no longer holds the old entry.
        homePageList = homePages.getHomePages();
        homePageList.add(homePage);
      }

      // Save.
      homePages.setHomePages(homePageList);
      // Nothing is stored until save; if it returns false, the failure message is set and control
      // falls through to blockMessage.
      if (mgr.save(homePages)) {
        // Saved; return success.
        request.setAttribute("message",
                PTUtility.getSystemData().getResourceString("successSavingHomePage"));
        // On success the forward is blockSuccess, with a JSP that reloads the home page
        // navigation.
        request.setAttribute("jspPage", "/WEB-INF/wsconfig/templates/pt/forms/" +
                "user_framework/home_page_nav_reload.jsp");
        return "blockSuccess";
      }
      else {
        request.setAttribute("errorMessage",
                PTUtility.getSystemData().getResourceString("failureSavingHomePage"));
      }
    } catch (MissingConfigEntryException e) {
      ActionUtils.setErrorMessage(request, "failedToSaveHomePageX",
              e.getMessage());
    } catch (UnknownHomePageException e) {
      log.error("Unable to find original home page.", e);
      // The exception message is stored as is in errorMessage, not through a message key.
      request.setAttribute("errorMessage", e.getMessage());
    } catch (Exception e) {
      // Any other failure, including invalid JSON, is logged and reported as
      // failedToSaveHomePageX.
      log.error(e);
      ActionUtils.setErrorMessage(request, "failedToSaveHomePageX", e.getMessage());
    }

    return "blockMessage";
  }
}
