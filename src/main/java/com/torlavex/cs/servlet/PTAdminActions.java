/*
 * Carries out the account-side actions of PTaction for the user that the request's token names.
 * Each public method resolves that user through user(), changes one kind of stored setting, and
 * answers with the success page built by done(), or returns null with the PTError set. Preference
 * updates gather name/value pairs, from form parameters or from an XML body, and hand them to one
 * shared save step. Saved queries, reports and list boxes live either per user or in a shared
 * store, chosen by the SHARED flag. Saved report files are renamed or deleted only directly inside
 * the user's report directory, and switchDatabase re-authorizes the session and rewrites the login
 * cookie.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.report.FolderMgr;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.CookieMgr;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The user's own settings that PTaction changes: profile preferences, personal and shared saved
 * queries, reports and list boxes, saved report files and the session's database; and the
 * database's system lists.
 */
public class PTAdminActions {
    private static final Logger log = Logger.getLogger(PTAdminActions.class);

    /**
     * Every success page of this class goes through here, so TEMPLATE_FLAG and CCM_CALLBACK come
     * from the same request that carried the action, and no extra template data is passed.
     */
    private static String done(RequestParameters params, UserInfo ui, String message, PTError error) {
        return PTactionBase.loadStatusSuccessTemplate(message, params.getParameter("TEMPLATE_FLAG"), ui, error,
                params.getParameter("CCM_CALLBACK"), null);
    }

    private static UserInfo user(RequestParameters params) throws Exception {
        // Resolves the token parameter to the active user; every public action calls this first,
        // so each change is made as the session's user.
        return new CcmApi().GetActiveUserInfo(params.getParameter("token"));
    }

    /** Saves the request parameters that are user profile entries as the user's preferences. */
    public String UpdateUserProfileAction(RequestParameters params, PTError error) throws Exception {
        UserInfo ui = user(params);
        Hashtable<String, String> prefs = new Hashtable<String, String>();
        for (Enumeration<String> e = params.getParameterNames(); e.hasMoreElements();) {
            String name = e.nextElement();
            // Only names that the system data knows as user profile entries are kept, so all other
            // request parameters are left out of the preferences.
            if (PTUtility.getSystemData().GetUserProfileEntry(name) != null) {
                prefs.put(name, params.getParameter(name));
            }
        }
        return savePreferences(params, ui, prefs, error);
    }

    /** Saves the preferences given as the child elements (name and text) of the XML_CONTENT root. */
    public String UpdateUserProfileActionXML(RequestParameters params, PTError error) throws Exception {
        UserInfo ui = user(params);
        Hashtable<String, String> prefs = new Hashtable<String, String>();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this Xerces feature set, a document carrying a DOCTYPE declaration fails to parse
        // and the call throws, so no DTD is ever read.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Node root = factory.newDocumentBuilder()
                .parse(new InputSource(new StringReader(params.getRequiredParameter("XML_CONTENT")))).getDocumentElement();
        // Only the root's direct element children count and text between them is skipped; a
        // child's value is all of its text content, so a root holding a color element with text
        // blue stores color=blue, and a repeated name keeps its last value because Hashtable.put
        // replaces.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                prefs.put(n.getNodeName(), n.getTextContent());
            }
        }
        return savePreferences(params, ui, prefs, error);
    }

    private static String savePreferences(RequestParameters params, UserInfo ui, Hashtable<String, String> prefs,
            PTError error) {
        // The store's message becomes the text of the success page; a fatal error it records turns
        // the answer into null, which the callers pass on as failure with the error set.
        String message = UserPreferenceMgr.setUserLdapInfo(ui.getUser(), prefs, error);
        return error.isFatalError() ? null : done(params, ui, message, error);
    }

    private static int folderType(RequestParameters params) {
        // 1 selects the user's own folders and cfg, 2 the shared ones: SHARED=true gives 2,
        // anything else gives 1; changeListbox also compares against 2 to choose the shared save.
        return params.getBooleanParameter("SHARED") ? 2 : 1;
    }

    /** Replaces the saved report CHOSEN_REPORT of the list with the request's definition, in its folder. */
    public String UpdUserReport(RequestParameters params, PTError error) throws Exception {
        UserInfo ui = user(params);
        FolderMgr folders = FolderMgr.getInstance(ui);
        int type = folderType(params);
        String list = params.getRequiredParameter("CCM_DATALISTBOX");
        String report = params.getRequiredParameter("CHOSEN_REPORT");
        // The folder is read while the old member still exists, so the member recreated after the
        // delete goes back into the folder it was in.
        String folder = folders.folderFor(type, list, report);
        boolean incremental = params.getBooleanParameter("INCREMENTAL");
        folders.deleteFolderMember(type, list, report);
        // INCREMENT_SIZE is read only for incremental reports and all others store 0, so the
        // parameter may be absent when INCREMENTAL is false.
        folders.createReportMember(type, list, folder, report, params.getRequiredParameter("BASE_REPORT"),
                params.getRequiredParameter("CHOSEN_QUERY"), params.getRequiredParameter("QUERY_STRING"),
                params.getParameter("DESCRIPTION"), PTaction.getReportParams(params), incremental,
                incremental ? params.getIntegerParameter("INCREMENT_SIZE") : 0, params.getParameter("PROMPTING_QUERY_XML"));
        return done(params, ui, PTUtility.getSystemData().getResourceString("java0454"), error);
    }

    /** Replaces the saved query CHOSEN_QUERY of the list with the request's text, in its folder. */
    public String UpdUserQuery(RequestParameters params, PTError error) throws Exception {
        UserInfo ui = user(params);
        FolderMgr folders = FolderMgr.getInstance(ui);
        int type = folderType(params);
        String list = params.getRequiredParameter("CCM_DATALISTBOX");
        String query = params.getRequiredParameter("CHOSEN_QUERY");
        // As in UpdUserReport, the folder is looked up before the delete so the recreated query
        // keeps its place.
        String folder = folders.folderFor(type, list, query);
        folders.deleteFolderMember(type, list, query);
        folders.createQueryMember(type, list, folder, query, params.getRequiredParameter("BASE_QUERY"),
                params.getRequiredParameter("QUERY_STRING"), params.getParameter("DESCRIPTION"),
                params.getParameter("PROMPTING_QUERY_XML"));
        return done(params, ui, PTUtility.getSystemData().getResourceString("java0462"), error);
    }

    public String AddUserListbox(RequestParameters params, PTError error) throws Exception {
        // Adding and updating share one path: NewDataListBox sets the entry to LISTBOX_VALUE in
        // both cases.
        return changeListbox(params, false, error);
    }

    public String UpdUserListbox(RequestParameters params, PTError error) throws Exception {
        return changeListbox(params, false, error);
    }

    public String DelUserListbox(RequestParameters params, PTError error) throws Exception {
        return changeListbox(params, true, error);
    }

    /** Sets (to LISTBOX_VALUE) or deletes the data list box CCM_DATALISTBOX of the user's or the shared cfg. */
    private static String changeListbox(RequestParameters params, boolean delete, PTError error) throws Exception {
        UserInfo ui = user(params);
        int type = folderType(params);
        String name = params.getRequiredParameter("CCM_DATALISTBOX");
        try {
            // The last argument is true only for the shared cfg (type 2); a fatal error here
            // returns null, and the finally block below still runs.
            ConfigFile cfg = PTUtility.getSystemData().GetCfg(ui.getToken(), ui.getDatabase(), type, error, true, type == 2);
            if (error.isFatalError()) {
                return null;
            }
            if (delete) {
                cfg.DeleteDataListBoxEntry(name);
            } else {
                String value = params.getParameter("LISTBOX_VALUE");
                // A missing LISTBOX_VALUE is stored as the empty string rather than null.
                cfg.NewDataListBox(name, value == null ? "" : value);
            }
            // The cfg is written back to where it came from, SetSharedCfg for type 2 and the
            // user's cfg otherwise, and the list box name itself becomes the success message.
            boolean saved = type == 2 ? PTUtility.getSystemData().SetSharedCfg(error, cfg)
                    : PTUtility.getSystemData().SetUserCfg(ui.getUser(), ui.getToken(), error, cfg);
            return saved && !error.isFatalError() ? done(params, ui, name, error) : null;
        } finally {
            // Runs on every exit, early return and exception included, so the shared write lock is
            // released after each list box change.
            PTUtility.getSystemData().releaseSharedWriteLock();
        }
    }

    /** Keeps the report output CCM_FILE of the user's report folder under the name SAVED_REPORT_NAME. */
    public String SaveUserSavedReport(RequestParameters params, PTError error) {
        try {
            UserInfo ui = user(params);
            // Both names go through userFile, so a name like ../x or one pointing into a subfolder
            // yields null and the action fails with the general message.
            File from = userFile(ui, params.getRequiredParameter("CCM_FILE"));
            File to = userFile(ui, params.getRequiredParameter("SAVED_REPORT_NAME"));
            // The null checks come first; a missing source or a directory fails isFile, and a
            // false result from renameTo covers a move that the file system refuses.
            if (from == null || to == null || !from.isFile() || !from.renameTo(to)) {
                error.setGeneralError(PTUtility.getSystemData().getResourceString("java0130"));
                return null;
            }
            return done(params, ui, to.getName(), error);
        } catch (Exception e) {
            log.error("Failed to save report", e);
            error.setGeneralError(e.getMessage());
            return null;
        }
    }

    /** Deletes the saved report SAVED_REPORT_NAME of the user's report folder. */
    public String DeleteUserSavedReport(RequestParameters params, PTError error) {
        try {
            UserInfo ui = user(params);
            File file = userFile(ui, params.getRequiredParameter("SAVED_REPORT_NAME"));
            // delete also returns false for a file that is not there, so deleting an unknown name
            // reports the same general error.
            if (file == null || !file.delete()) {
                error.setGeneralError(PTUtility.getSystemData().getResourceString("java0130"));
                return null;
            }
            return done(params, ui, file.getName(), error);
        } catch (Exception e) {
            log.error("Failed to delete saved report", e);
            error.setGeneralError(e.getMessage());
            return null;
        }
    }

    /** The named file in the user's report folder, or null when the name leads outside it. */
    private static File userFile(UserInfo ui, String name) throws IOException {
        // Both paths are made canonical so that ., .. and symbolic links are resolved before they
        // are compared.
        File dir = new File(PTUtility.getWsfilesDir(ui.getUser())).getCanonicalFile();
        File file = new File(dir, name).getCanonicalFile();
        // Only a file directly in the folder is accepted: for dir /w/u, a.html gives /w/u/a.html,
        // whose parent equals dir, while ../v/a.html gives /w/v/a.html and sub/a.html gives a
        // parent of /w/u/sub, so both of those return null.
        return dir.equals(file.getParentFile()) ? file : null;
    }

    /** Moves the session to the database in the database parameter and renews the login cookie. */
    public String switchDatabase(HttpServletRequest request, HttpServletResponse response, RequestParameters params,
            PTError error) {
        try {
            UserInfo ui = user(params);
            String database = params.getRequiredParameter("database");
            // A new token is granted on the chosen database for the same user and role; the
            // database value fills both database arguments of the call.
            String token = LoginUtils.authorizeOnLocalDatabase(ui.getUser(), database, database, ui.getRole());
            // The cookie receives the new database and token so the browser's later requests carry
            // them.
            new CookieMgr(request, response).updateCookie(ui.getUser(), database, ui.getRole(), token);
            // The user is looked up again with the new token, so the status page shows the new
            // database and token rather than the old session's.
            return done(params, new CcmApi().GetActiveUserInfo(token), database, error);
        } catch (Exception e) {
            // Failures are logged at info level with their message only, and the error carries
            // that message back to the caller.
            log.info("switchDatabase: " + e.getMessage());
            error.setGeneralError(e.getMessage());
            return null;
        }
    }

    /**
     * The database's system information of that name, split into lines at the separator (for
     * users_roles: one "user: role role" line per user).
     */
    public Vector<String> getSystemList(String token, String name, String separator, PTError error) {
        FormData fd = new FormData();
        // Asks for a single attribute, named after the wanted system information, which
        // ccmGetSystemInfo fills with its value.
        fd.addAttribute(new FormAttribute(name, false));
        Vector<String> lines = new Vector<String>();
        if (!new ChangeApi(error).ccmGetSystemInfo(token, fd)) {
            // On failure the caller gets an empty list with the error set, not null.
            error.setGeneralError();
            return lines;
        }
        // Pattern.quote makes the separator literal, so | or . split on that character rather than
        // acting as regex syntax; with separator \n the value a:x\n\nb:y gives [a:x, b:y], since
        // blank or whitespace-only lines are dropped while kept lines are not trimmed.
        for (String line : fd.getAttribute(name).getValue().split(java.util.regex.Pattern.quote(separator))) {
            if (line.trim().length() > 0) {
                lines.add(line);
            }
        }
        return lines;
    }
}
