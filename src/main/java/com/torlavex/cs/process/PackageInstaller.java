/*
 * Installs and removes add-on packages by copying files between a per-package folder tree and the
 * live run-area folders, keeping backups so an install can be undone. All work runs on shared
 * static state: CurrentPackage, CurrentPackageName, BackupName, CurrentRole and WsRoles decide
 * which package, backup and role the many path getters resolve against, so InstallPackage and
 * UninstallPackage set them before any path is built. Numeric directory IDs pair each package
 * folder with its run-area folder through buildPackagePath, buildRunAreaPath and
 * buildBackupOrUninstallPath, and the install and uninstall loops walk those IDs. packages.cfg
 * keeps one delimited line per installed package, which uninstall reads back to restore files
 * newest first. Status, error and info text collect in static buffers that become install.log and
 * the HTML result page.
 */
package com.torlavex.cs.process;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.report.FolderMgr;
import com.torlavex.cs.report.FolderOperationException;
import com.torlavex.cs.report.builder.ReportMgr;
import com.torlavex.cs.search.SearchIndexerThread;
import com.torlavex.cs.user.CmRoleAssignments;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class PackageInstaller{
    private static final Logger log = Logger.getLogger(PackageInstaller.class);

    // store package status messages in case an error occurs
    private static StringBuilder StatusLog = new StringBuilder("");

    // store package error messages for GUI display
    private static StringBuilder ErrorLog = new StringBuilder("");

    // store success messages for GUI display
    private static StringBuilder InfoLog = new StringBuilder("");
    /**
     * False after onlyMessageInfoLog, which makes appendInfoLog and firstMessageInfoLog ignore
     * further text so the single restart notice stays the only info message; setInfoLog sets it
     * back to true.
     */
    private static boolean canAppendtoInfoLog = true;

    /**
     * Set by InstallPackage while a CRPROCESS package is installed; while it is true the
     * non-process branch skips its configuration reload and the trigger chmod step is skipped. It
     * is cleared at the end of the process branch and again in InstallPackage's finally block, so
     * an early return or an exception does not leave it set for the next call.
     */
    private static boolean waitForReloadConfig = false;

    /**
     * Database root used by getCcmDatabase, getDbPTDir and getDbLibDir; setDatabasePath stores it
     * with a trailing separator so those getters can append a folder name directly.
     */
    private static String cmDatabasePath = "";
    /**
     * Optional override for the folder that holds all package folders and packages.cfg; when
     * empty, getBasePackageDir and getPackagesDir fall back to PTUtility.getPackagesDir().
     */
    private static String PackagesRootDir = "";
    /**
     * Optional override for the package templates root, used the same way by getBaseTemplateDir
     * and getTemplatesDir; empty means PTUtility.getPackageTemplatesDir().
     */
    private static String TemplatesRootDir = "";
    /**
     * Relative folder under the packages root that every package-side path getter resolves
     * against. It is usually the package name, but UninstallPackage sets it to 'pkgA/uninstall',
     * and buildBackupOrUninstallPath swaps it for the length of one call to 'pkgA/backupName' or
     * 'pkgA/uninstall', so the same getters can address the package, its uninstall mirror or its
     * backup.
     */
    private static String CurrentPackage = "";
    /**
     * Plain package name, kept apart from CurrentPackage so it stays fixed while CurrentPackage is
     * redirected; it names the package's .cfg file, the per-package sub-folders and the backup
     * location.
     */
    private static String CurrentPackageName = "";
    /**
     * Role whose help folders the ID_HELP_ROLE_* paths resolve to; copyHelpFiles(int) sets it to
     * each entry of WsRoles in turn before running a help-file step.
     */
    private static String CurrentRole = "";
    /**
     * Name of the backup folder under the package folder; InstallPackage replaces this default
     * with a timestamped name, and UninstallPackage takes it from the caller, which can read it
     * from packages.cfg.
     */
    private static String BackupName = "backup";

    // user installing or removing a package
    private static String currentUsername = "";

    // package installation timestamp
    private static String InstallDate = "";

    // type of package (CRPROCESS, CSREPORT, CUSTOMIZATION, PATCH)
    private static String packageType = "";

    // Roles assigned to this package
    private static Vector<String> WsRoles = null;

    // Run Area Directory IDs
    public static final int ID_PACKAGES_DIR = 0;
    /**
     * IDs from here up to MAX_DIR_ID - 1 are the folders the backup, install, remove and restore
     * loops walk. ID_PACKAGES_DIR (0) is walked only by the uninstall-copy and uninstall-remove
     * loops, so top-level package files such as VERSION.txt reach the uninstall mirror but are not
     * copied into the run area by InstallPackage.
     */
    private static final int ID_CCM_PACKAGES_DIR = 1;
    private static final int ID_TRAPEZE_PACKAGES_DIR = 2;
    private static final int ID_IMAGES_PACKAGES_DIR = 3;
    public static final int ID_PTIMAGES_PACKAGES_DIR = 4;
    private static final int ID_JP_ROOT_DIR = 5;
    private static final int ID_JP_CS_DIR = 6;
    private static final int ID_JP_BULK_DIR = 7;
    private static final int ID_JP_CMAPI_DIR = 8;
    private static final int ID_JP_CONFIG_DIR = 9;
    private static final int ID_JP_INTEGRATION_DIR = 10;
    public static final int ID_WSCONFIG_PACKAGES_DIR = 11;
    private static final int ID_ETC_PACKAGES_DIR = 12;
    private static final int ID_FORMS_PACKAGES_DIR = 13;
    private static final int ID_INCLUDE_PACKAGES_DIR = 14;
    private static final int ID_REPORTS_PACKAGES_DIR = 15;
    private static final int ID_WSPACKAGES_DIR = 16;
    private static final int ID_ETC_PACKAGES_SUB_DIR = 17;
    public static final int ID_FORMS_PACKAGES_SUB_DIR = 18;
    private static final int ID_INCLUDE_PACKAGES_SUB_DIR = 19;
    public static final int ID_REPORTS_PACKAGES_SUB_DIR = 20;
    private static final int ID_HELP_PACKAGES_DIR = 21;
    private static final int ID_HELP_IMAGES_PACKAGES_DIR = 22;
    private static final int ID_HELP_REDIRECT_PACKAGES_DIR = 23;
    private static final int ID_CCM_ETC_PACKAGES_DIR = 24;
    private static final int ID_CCM_LIB_PACKAGES_DIR = 25;
    private static final int ID_DB_PACKAGES_DIR = 26;
    private static final int ID_DB_PT_PACKAGES_DIR = 27;
    private static final int ID_DB_LIB_PACKAGES_DIR = 28;
    public static final int ID_CRPROCESS_PACKAGES_DIR = 29;
    public static final int ID_ATTR_CONTROLS_PACKAGES_DIR = 30;
    private static final int ID_CUSTOM_CONTROLS_PACKAGES_DIR = 31;
    public static final int ID_STYLES_PACKAGES_DIR = 32;
    private static final int ID_FORMS_ADMIN_DIR = 33;
    private static final int ID_FORMS_USER_DIR = 34;
    private static final int ID_INCLUDE_ADMIN_DIR = 35;
    private static final int ID_INCLUDE_USER_DIR = 36;
    private static final int ID_REPORTS_ADMIN_DIR = 37;
    private static final int ID_REPORTS_USER_DIR = 38;
    private static final int ID_BASE_TEMPLATES_DIR = 39;
    private static final int ID_TRIGGERS_DIR = 40;
    private static final int ID_BIN_DIR = 41;
    public static final int ID_CSREPORTS_PACKAGES_DIR = 42;
    private static final int ID_FORMS_TASK_DIR = 43;
    private static final int ID_INCLUDE_TASK_DIR = 44;
    private static final int ID_REPORTS_TASK_DIR = 45;
    public static final int ID_CRPROCESS_HELP_DIR = 46;
    private static final int ID_SYSTEM_DIR = 47;
    private static final int ID_CLASSPATH_PACKAGES_DIR = 48;
    private static final int ID_PERL_LIB_DIR = 49;
    private static final int ID_PERL_CS_DIR = 50;
    private static final int ID_JP_LDAP_DIR = 51;
    private static final int ID_JP_PROCESS_DIR = 52;
    private static final int ID_JP_PROCESS_TRIGGER_DIR = 53;
    private static final int ID_JP_REPORT_DIR = 54;
    private static final int ID_JP_REPORT_BUILDER_DIR = 55;
    private static final int ID_JP_REPORT_CHART_DIR = 56;
    private static final int ID_JP_REQUEST_DIR = 57;
    private static final int ID_JP_SEARCH_DIR = 58;
    private static final int ID_JP_SERVLET_DIR = 59;
    private static final int ID_JP_SESSION_DIR = 60;
    private static final int ID_JP_SESSION_CMFACADE_DIR = 61;
    private static final int ID_JP_USER_DIR = 62;
    private static final int ID_JP_UTIL_DIR = 63;
    private static final int ID_JP_UTIL_DATE_DIR = 64;
    private static final int ID_JP_UTIL_LOGBUILDER_DIR = 65;
    private static final int ID_JP_UTIL_VELOCITYTOOLS_DIR = 66;
    private static final int ID_JP_WSLET_DIR = 67;
    private static final int ID_JP_ACL_DIR = 68;
    private static final int ID_JP_SCRIPTING_DIR = 69;
    private static final int ID_JP_ACTION_DIR = 70;
    private static final int ID_JP_TAGLIBS_DIR = 71;
    private static final int ID_JP_FILTER_DIR = 72;
    private static final int ID_JP_HOMEPAGE_DIR = 73;
    private static final int ID_SCRIPTS_DIR = 74;
    private static final int ID_ACL_DIR = 75;
    private static final int ID_SCRIPT_ACL_DIR = 76;
    private static final int ID_SCRIPT_LISTBOX_DIR = 77;
    private static final int ID_MESSAGES_DIR = 78;
    private static final int ID_JP_ACCENT_DIR = 79;
    private static final int ID_JP_LIFECYCLE_DIR = 80;
    private static final int ID_JP_WEBSERVICES_DIR = 81;
    private static final int ID_JP_TRENDS_DIR = 82;
    private static final int ID_JP_TRENDS_UTIL_DIR = 83;
    private static final int ID_RELATIONSHIPS = 84;
    private static final int ID_RELATIONSHIPS_BUILT_IN = 85;
    private static final int ID_JP_ICON = 86;
    private static final int ID_JP_AUDIT_DIR = 87;
    private static final int ID_JP_REMOTE_DIR = 88;
    private static final int ID_JP_INTERNAL_DIR = 89;
    private static final int ID_JP_INT_SERVICES_DIR = 90;
    private static final int ID_JP_INT_SERVICES_TYPES_DIR = 91;
    private static final int ID_JP_INT_API_DIR = 92;
    private static final int ID_JP_CACHING_DIR = 93;
    private static final int ID_JP_ERRORS_DIR = 94;
    private static final int ID_JS_DIR = 95;
    private static final int ID_CTRLUTILS_DIR = 96;
    /**
     * Exclusive upper bound for the directory loops. Every ID below it has a case in
     * buildPackagePath, buildRunAreaPath and buildBackupOrUninstallPath, so a new folder needs an
     * ID below this value (raising it while staying below the temporary IDs) and a case in all
     * three switches.
     */
    private static final int MAX_DIR_ID = 97;

    // Temporary Run Area Directory IDs
    private static final int ID_HELP_ROLE_DIR = 98;
    /**
     * The role help IDs (98 to 100) sit above MAX_DIR_ID, so the main loops skip them; they depend
     * on CurrentRole and are driven one role at a time through copyHelpFiles(int) and its helper
     * methods.
     */
    private static final int ID_HELP_ROLE_IMAGES_DIR = 99;
    private static final int ID_HELP_ROLE_WWHGIFS_DIR = 100;
    /**
     * IDs 101 and 102 have no case in any path switch of this class, so passing them to the path
     * builders yields null.
     */
    public static final int ID_CUSTOMIZATION_PACKAGES_DIR = 101;
    public static final int ID_PATCH_PACKAGES_DIR = 102;
    
    // Static File Names
    public static final String ReadMe = "README.txt";
    public static final String Version = "VERSION.txt";
    /**
     * Column separator for packages.cfg lines and the joiner ReadFile uses when showcr is true;
     * its value comes from the system data, not from this class.
     */
    public static final String  Delimiter = PTUtility.getSystemData().GetDelimiter();
    public static final String RoleList = "role_list";
    /**
     * File name that copy(int, Vector) merges entry by entry into the run-area file instead of
     * overwriting, and that backup copies rather than moves.
     */
    public static final String CCMINIT = "ccminit";
    public static final String INTLIB = "intlib.a";
    public static final String PackageTemplate = "admin_framework/admin_package_install.html";
    /**
     * Registry of installed packages under getBasePackageDir(); each line holds name, backup name,
     * comma-separated roles, user, install date and type joined by Delimiter, as written by
     * updatePackageCfg and read column by column by getInstalledPackageList.
     */
    public static final String PackageFile = "packages.cfg";
    /**
     * Written into a package's backup folder by writeStatusLog, holding the StatusLog text
     * gathered during the install.
     */
    public static final String InstallLog = "install.log";

    // Task Interface IDs
    public static final int id_Invalid = -1;
    public static final int id_PACKAGE = 1;
    public static final int id_SECURITY_DATA = 5;
    public static final int id_PackageForm = 2;
    public static final int id_InstallPackage = 3;
    public static final int id_UninstallPackage = 4;
    public static final int id_SetPackageDir = 6;
    public static final int id_ViewInstallLog = 7;
    public static final int id_SetTemplateDir = 9;
    public static final int id_DeletePackage = 10;
    public static final int id_TDS_DOWN = 11;

    // Task Interface Fields
    public static final String CCM_PACKAGE =  "CCM_PACKAGE";
    public static final String CCM_SECURITY_DATA =  "CCM_SECURITY_DATA";
    public static final String PACKAGE_DIRECTORY =  "PACKAGE_DIRECTORY";
    public static final String PACKAGE_NAME =  "PACKAGE_NAME";
    public static final String BACKUP_DIRECTORY =  "BACKUP_DIRECTORY";
    public static final String ROLE_LIST =  "ROLE_LIST";
    public static final String TDS_DOWN =  "TDS_DOWN";

    // Task Interface Actions
    public static final String act_PackageForm = "package_form";
    public static final String act_InstallPackage = "install_package";
    public static final String act_UninstallPackage = "uninstall_package";
    public static final String act_SetPackageDir = "set_package_directory";
    public static final String act_SetTemplateDir = "set_template_directory";
    public static final String act_ViewInstallLog = "view_install_log";
    public static final String act_DeletePackage = "delete_package";
    public static final String CCM_INSTALLED =  "CCM_INSTALLED";
    public static final String CCM_ALL_INSTALLED =  "CCM_ALL_INSTALLED";
    public static final String CCM_AVAILABLE =  "CCM_AVAILABLE";
    public static final String CCM_ALL_AVAILABLE =  "CCM_ALL_AVAILABLE";

    // whether the work directory has already been checked during the current install/uninstall
    private static boolean hasCheckedToDeleteWorkDir = false;



    /**
     * Joins the vector's elements with commas and passes the result to the String overload, so
     * both entry points share the same splitting and duplicate filtering. Each element must be a
     * String or the cast throws.
     */
    public static void setWsRoles(Vector vec)
    {
        StringBuilder sb = new StringBuilder("");
        int size = vec.size();
        for(int i=0; i<size; ++i)
        {
            if(sb.length() > 0)
            {
                sb.append(",");
            }
            sb.append((String)vec.elementAt(i));
        }
        setWsRoles(sb.toString());
    }

    /**
     * Adds each comma-separated role to WsRoles, creating the vector if needed and skipping roles
     * already present; it does not clear existing entries, so callers wanting a fresh list set
     * WsRoles to null first. Example: with WsRoles holding A and roles 'A,B,,B', StringTokenizer
     * yields A, B, B (empty tokens are skipped) and WsRoles ends as A, B.
     */
    public static void setWsRoles(String roles)
    {
        if(WsRoles == null)
        {
            WsRoles = new Vector<String>();
        }
            if(roles != null && roles.length() > 0)
        {
                String role;
            StringTokenizer st = new StringTokenizer(roles, ",");
                while (st.hasMoreTokens())
                {
                role = st.nextToken();
                if(!hasRole(role))
                {
                    WsRoles.addElement(role);
                }
                }
          }
    }

    /**
     * Linear, case-sensitive scan that keeps WsRoles free of duplicates; a null WsRoles counts as
     * holding no roles.
     */
    private static boolean hasRole(String role)
    {
        if(WsRoles == null)
        {
            return(false);
        }
        int size = WsRoles.size();
        for(int i=0; i<size; ++i)
        {
            if(role.equals(WsRoles.elementAt(i)))
            {
                return(true);
            }
        }
        return(false);
    }

    /**
     * Returns the live vector, not a copy, so changes made by a caller affect later help-file
     * steps; it is null until setWsRoles has run.
     */
    public static Vector getWsRoles()
    {
        return(WsRoles);
    }

    /**
     * Builds the comma-joined role text stored in the roles column of packages.cfg and passed to
     * UninstallPackage on rollback. If WsRoles is null, size() throws and the catch logs an error
     * and returns an empty string.
     */
    public static String rolestoString()
    {
        int size;

        try
        {
            size = WsRoles.size();
            StringBuilder sb = new StringBuilder("");
            for(int i=0; i<size; ++i)
            {
                if(sb.length() > 0)
                {
                    sb.append(",");
                }
                sb.append(WsRoles.elementAt(i));
            }
            return (sb.toString());
        }
        catch (Exception e)
        {
            PrintError("Failed to build role string");
            return ("");
        }
    }

    /**
     * Written into the user column of the package's packages.cfg line by updatePackageCfg.
     */
    public static void setCurrentUsername(String username)
    {
        currentUsername = username;
    }

    private static String getCurrentUsername()
    {
        return (currentUsername);
    }

    /**
     * InstallPackage stores java.util.Date.toString() here; the text goes verbatim into a
     * packages.cfg column, and getInstalledPackageList splits columns on Delimiter.
     */
    public static void setInstallDate(String installdate)
    {
        InstallDate = installdate;
    }

    public static String getInstallDate()
    {
        return (InstallDate);
    }

    public static void setBackupName(String backupname)
    {
        BackupName = backupname;
    }

    public static String getBackupName()
    {
        return (BackupName);
    }

    /**
     * Stored as the last column of the packages.cfg line; InstallPackage sets it from the
     * VERSION.txt keyword checks.
     */
    public static void setPackageType(String type)
    {
        packageType = type;
    }

    public static String getPackageType()
    {
        return (packageType);
    }

    /**
     * Replaces the info text and re-enables appending, undoing any earlier onlyMessageInfoLog
     * lock.
     */
    public static void setInfoLog(String log)
    {
        InfoLog = new StringBuilder(log);
        canAppendtoInfoLog = true;
    }

    /**
     * Each message is followed by an HTML line break because the info text is shown as HTML;
     * dropped while the log is locked.
     */
    public static void appendInfoLog(String message)
    {
        if(!canAppendtoInfoLog)
        {
            return;
        }
        InfoLog.append(message + "<BR>");
    }

    /**
     * Puts the message before the existing text by rebuilding the buffer through setInfoLog;
     * ignored while appending is locked.
     */
    public static void firstMessageInfoLog(String mesg)
    {
        if(!canAppendtoInfoLog)
        {
            return;
        }
        String existing = getInfoLog();
        setInfoLog(mesg + "<BR>" + existing);
    }

    /**
     * Replaces all info text with one message and locks the log so later appends are dropped until
     * setInfoLog; copy and remove use it for the restart notice when a .class or .jar file is
     * involved.
     */
    public static void onlyMessageInfoLog(String mesg)
    {
        setInfoLog(mesg + "<BR>");
        canAppendtoInfoLog = false;
    }

    public static String getInfoLog()
    {
        return (InfoLog.toString());
    }

    /**
     * Resets the error text; InstallPackage and UninstallPackage only add to ErrorLog and judge
     * success by whether it is non-empty, and neither clears it, so the caller resets it here
     * before a run.
     */
    public static void setErrorLog(String log)
    {
        ErrorLog = new StringBuilder("");
        ErrorLog.append(log);
    }

    public static void appendErrorLog(String error)
    {
        ErrorLog.append(error + "<BR>");
    }

    public static String getErrorLog()
    {
        return (ErrorLog.toString());
    }

    /**
     * Resets the step log that writeStatusLog saves to install.log.
     */
    public static void setStatusLog(String log)
    {
        StatusLog = new StringBuilder("");
        StatusLog.append(log);
    }

    /**
     * Status lines end with the platform line separator, not an HTML break, because this text is
     * written to the install.log file.
     */
    public static void appendStatusLog(String status)
    {
        StatusLog.append(status +
            PTUtility.Line_Separator);
    }

    public static String getStatusLog()
    {
        return (StatusLog.toString());
    }

    /**
     * backupdir must end with a separator, as getBackupDir results do; the file is overwritten,
     * not appended, so only the latest status text is kept.
     */
    public static void writeStatusLog(String backupdir)
    {
        WriteFile(backupdir + InstallLog, getStatusLog());
    }

    public static void setCurrentPackage(String name)
    {
        CurrentPackage = name;
    }

    public static String getCurrentPackage()
    {
        return (CurrentPackage);
    }

    public static void setCurrentPackageName(String name)
    {
        CurrentPackageName = name;
    }

    public static String getCurrentPackageName()
    {
        return (CurrentPackageName);
    }

    public static void setCurrentRole(String name)
    {
        CurrentRole = name;
    }

    public static String getCurrentRole()
    {
        return (CurrentRole);
    }

    /**
     * Stores the path with one trailing separator added when missing: '/db/x' becomes '/db/x/' and
     * '/db/x/' is kept. An empty string fails in substring, so callers pass a non-empty path.
     */
    public static void setDatabasePath(String dbpath)
    {
        if (PTUtility.File_Separator.equals(dbpath.substring(dbpath.length()-1,
          dbpath.length())) == true)
        {
            cmDatabasePath = dbpath;
        } else {
            cmDatabasePath = dbpath + PTUtility.File_Separator;
        }
    }

    public static String getCcmDatabase()
    {
        return (cmDatabasePath);
    }

    /**
     * An override set here must end with a separator, because getPackagesDir and getBackupDir
     * append the package name straight after it.
     */
    public static void setPackagesRootDir(String pdir)
    {
        PackagesRootDir = pdir;
    }

    public static void setTemplatesRootDir(String tdir)
    {
        TemplatesRootDir = tdir;
    }

    public static String getPackagesRootDir()
    {
        return (PackagesRootDir);
    }

    public static String getTemplatesRootDir()
    {
        return (TemplatesRootDir);
    }

    /**
     * Example: base '/pk/', pname 'pkgA' and backup 'backup_X' give '/pk/pkgA/backup_X/'. It is
     * built from the base folder, not CurrentPackage, so it stays correct while CurrentPackage
     * points at an uninstall folder.
     */
    public static String getBackupDir(String pname, String backup)
    {
        return (getBasePackageDir() +
            pname + PTUtility.File_Separator +
            backup +
            PTUtility.File_Separator);
    }

    /**
     * Run-area help folder for one role; the role text passes through DbUtils.FileNameFilter
     * before it becomes a folder name. copyHelpFiles() creates this folder before copying help
     * files for the role.
     */
    public static String getRoleHelpDir(String role)
    {
        return (getHelpDir() +
            DbUtils.FileNameFilter(role) +
            PTUtility.File_Separator);
    }

    public static String getRoleHelpImagesDir(String role)
    {
        return (getHelpDir() +
            DbUtils.FileNameFilter(role) +
            PTUtility.File_Separator +
            "images" + PTUtility.File_Separator);
    }

    public static String getRoleHelpWwhGifsDir(String role)
    {
        return (getHelpDir() +
            DbUtils.FileNameFilter(role) +
            PTUtility.File_Separator +
            "wwhgifs" + PTUtility.File_Separator);
    }

    /**
     * Built on getBinDir, which lies inside the current package folder, so this and getPerlLibDir
     * are package-side paths; buildRunAreaPath maps the same IDs to folders under
     * PTUtility.getPerlDir().
     */
    public static String getPerlCSDir()
    {
        return (getPerlLibDir() + "ChangeSynergy" +
            PTUtility.File_Separator);
    }

    public static String getPerlLibDir()
    {
        return (getBinDir() + "lib" +
            PTUtility.File_Separator);
    }

    /**
     * Depends on setDatabasePath having run; with an empty cmDatabasePath the result is the
     * relative path 'pt' plus a separator.
     */
    public static String getDbPTDir()
    {
        return (getCcmDatabase() + "pt" +
            PTUtility.File_Separator);
    }

    public static String getDbLibDir()
    {
        return (getCcmDatabase() + "lib" +
            PTUtility.File_Separator);
    }

    /**
     * PTUtility.getCcmHome() is joined with an explicit separator here, as in buildRunAreaPath,
     * while the trapeze-based getters append their folder name directly.
     */
    public static String getCcmEtcDir()
    {
        return (PTUtility.getCcmHome()  + PTUtility.File_Separator +
            "etc" + PTUtility.File_Separator);
    }

    public static String getCcmLibDir()
    {
        return (PTUtility.getCcmHome() + PTUtility.File_Separator +
            "lib" + PTUtility.File_Separator);
    }

    public static String getImagesDir()
    {
        return (PTUtility.getTrapezeDir() + "images" +
            PTUtility.File_Separator);
    }

    public static String getPTImagesDir()
    {
        return (PTUtility.getTrapezeDir() + "ptimages" +
            PTUtility.File_Separator);
    }

    /**
     * Run-area help root; the role help folders and the crprocess, images and redirect help
     * folders all hang off it.
     */
    public static String getHelpDir()
    {
        return (PTUtility.getTrapezeDir() + "help" +
            PTUtility.File_Separator);
    }

    public static String getCRProcessHelpDir()
    {
        return (getHelpDir() + "crprocess" +
            PTUtility.File_Separator);
    }

    public static String getHelpImagesDir()
    {
        return (getHelpDir() + "images" +
            PTUtility.File_Separator);
    }

    public static String getHelpRedirectDir()
    {
        return (getHelpDir() + "redirect" +
            PTUtility.File_Separator);
    }

    /**
     * Run-area root of the application's compiled classes: the classes folder plus three
     * package-path segments. The other getJp*Dir getters append one segment to this or to a
     * sibling, and buildRunAreaPath pairs each with a getJp*PackagesDir getter through a shared
     * ID.
     */
    private static String getJpCsDir()
    {
        return (PTUtility.getClassesDir() +
            "com" + PTUtility.File_Separator + "torlavex" +
            PTUtility.File_Separator + "cs" +
            PTUtility.File_Separator);
    }

    private static String getJpBulkDir()
    {
        return (getJpCsDir() + "bulk" +
            PTUtility.File_Separator);
    }

    private static String getJpCmApiDir()
    {
        return (getJpCsDir() + "cmapi" +
            PTUtility.File_Separator);
    }

    private static String getJpConfigDir()
    {
        return (getJpCsDir() + "config" +
            PTUtility.File_Separator);
    }

    private static String getJpIntegrationDir()
    {
        return (getJpCsDir() + "integration" +
            PTUtility.File_Separator);
    }

    private static String getJpLdapDir()
    {
        return (getJpCsDir() + "ldap" +
            PTUtility.File_Separator);
    }

    private static String getJpProcessDir()
    {
        return (getJpCsDir() + "process" +
            PTUtility.File_Separator);
    }

    private static String getJpProcessTriggerDir()
    {
        return (getJpProcessDir() + "trigger" +
            PTUtility.File_Separator);
    }

    private static String getJpReportDir()
    {
        return (getJpCsDir() + "report" +
            PTUtility.File_Separator);
    }

    private static String getJpReportBuilderDir()
    {
        return (getJpReportDir() + "builder" +
            PTUtility.File_Separator);
    }

    private static String getJpReportChartDir()
    {
        return (getJpReportDir() + "chart" +
            PTUtility.File_Separator);
    }

    private static String getJpRequestDir()
    {
        return (getJpCsDir() + "request" +
            PTUtility.File_Separator);
    }

    private static String getJpSearchDir()
    {
        return (getJpCsDir() + "search" +
            PTUtility.File_Separator);
    }

    private static String getJpServletDir()
    {
        return (getJpCsDir() + "servlet" +
            PTUtility.File_Separator);
    }

    private static String getJpSessionDir()
    {
        return (getJpCsDir() + "session" +
            PTUtility.File_Separator);
    }

    private static String getJpLifecycleDir()
    {
        return (getJpCsDir() + "lifecycle" +
        PTUtility.File_Separator);
    }

    private static String getJpWebservicesDir()
    {
        return (getJpCsDir() + "webservices" +
        PTUtility.File_Separator);
    }

    private static String getJpAccentDir()
    {
        return (getJpCsDir() + "accent" +
        PTUtility.File_Separator);
    }

    private static String getJpSessionCmFacadeDir()
    {
        return (getJpSessionDir() + "cmfacade" +
            PTUtility.File_Separator);
    }

    private static String getJpUserDir()
    {
        return (getJpCsDir() + "user" +
            PTUtility.File_Separator);
    }

    private static String getJpUtilDir()
    {
        return (getJpCsDir() + "util" +
            PTUtility.File_Separator);
    }

    private static String getJpUtilDateDir()
    {
        return (getJpUtilDir() + "date" +
            PTUtility.File_Separator);
    }

    private static String getJpUtilLogBuilderDir()
    {
        return (getJpUtilDir() + "logbuilder" +
            PTUtility.File_Separator);
    }

    private static String getJpUtilVelocityToolsDir()
    {
        return (getJpUtilDir() + "velocitytools" +
            PTUtility.File_Separator);
    }

    private static String getJpWsletDir()
    {
        return (getJpCsDir() + "wslet" +
            PTUtility.File_Separator);
    }

    private static String getJpAclDir()
    {
        return (getJpCsDir() + "acl" +
            PTUtility.File_Separator);
    }

    private static String getJpScriptingDir()
    {
        return (getJpCsDir() + "scripting" +
            PTUtility.File_Separator);
    }

    private static String getJpActionDir()
    {
        return (getJpCsDir() + "actions" +
            PTUtility.File_Separator);
    }

    private static String getJpTagLibsDir()
    {
        return (getJpCsDir() + "taglibs" +
            PTUtility.File_Separator);
    }

    private static String getJpFilterDir()
    {
        return (getJpCsDir() + "filters" +
            PTUtility.File_Separator);
    }

    private static String getJpHomePageDir()
    {
        return (getJpCsDir() + "homepage" +
            PTUtility.File_Separator);
    }

    private static String getJpTrendsDir()
    {
        return (getJpCsDir() + "trend" +
            PTUtility.File_Separator);
    }

    private static String getJpIconDir()
    {
        return (getJpLifecycleDir() + "icon" +
            PTUtility.File_Separator);
    }

    private static String getJpTrendsUtilDir()
    {
        return (getJpTrendsDir() + "util" +
            PTUtility.File_Separator);
    }

    private static String getJpAuditDir()
    {
        return (getJpCsDir() + "audit" +
            PTUtility.File_Separator);
    }

    private static String getJpRemoteDir()
    {
        return (getJpCsDir() + "remote" +
            PTUtility.File_Separator);
    }

    private static String getRelationshipsDir()
    {
        return (getPTImagesDir() + "relationships" +
            PTUtility.File_Separator);
    }

    private static String getRelationshipsBuiltInDir()
    {
        return (getRelationshipsDir() + "built-in" +
            PTUtility.File_Separator);
    }

    /**
     * Run-area form folders split by framework; buildRunAreaPath pairs each with the matching
     * getForms*Dir package folder.
     */
    public static String getFAdminDir()
    {
        return (PTUtility.getFormsDir() + "admin_framework" +
            PTUtility.File_Separator);
    }

    public static String getFUserDir()
    {
        return (PTUtility.getFormsDir() + "user_framework" +
            PTUtility.File_Separator);
    }

    public static String getFTaskDir()
    {
        return (PTUtility.getFormsDir() + "task_framework" +
            PTUtility.File_Separator);
    }

    public static String getIAdminDir()
    {
        return (PTUtility.getIncludeDir() + "admin_framework" +
            PTUtility.File_Separator);
    }

    public static String getIUserDir()
    {
        return (PTUtility.getIncludeDir() + "user_framework" +
            PTUtility.File_Separator);
    }

    public static String getITaskDir()
    {
        return (PTUtility.getIncludeDir() + "task_framework" +
            PTUtility.File_Separator);
    }

    public static String getRAdminDir()
    {
        return (PTUtility.getReportsDir() + "admin_framework" +
            PTUtility.File_Separator);
    }

    public static String getRUserDir()
    {
        return (PTUtility.getReportsDir() + "user_framework" +
            PTUtility.File_Separator);
    }

    public static String getRTaskDir()
    {
        return (PTUtility.getReportsDir() + "task_framework" +
            PTUtility.File_Separator);
    }

    public static String getStyleDir()
    {
        return (PTUtility.getIncludeDir() + "styles" +
            PTUtility.File_Separator);
    }

    public static String getWsDir()
    {
        return (PTUtility.getTemplatesDir() + "ws" +
            PTUtility.File_Separator);
    }

    public static String getJpInternalDir()
    {
        return (getJpCsDir() + "internal" +
        PTUtility.File_Separator);
    }

    public static String getJpIntApiDir()
    {
        return (getJpInternalDir() + "api" +
        PTUtility.File_Separator);
    }

    public static String getJpIntServicesDir()
    {
        return (getJpInternalDir() + "services" +
        PTUtility.File_Separator);
    }

    public static String getJpIntServicesTypesDir()
    {
        return (getJpIntServicesDir() + "types" +
        PTUtility.File_Separator);
    }

    public static String getJpCachingDir()
    {
        return (getJpCsDir() + "caching" +
        PTUtility.File_Separator);
    }

    public static String getJpErrorsDir()
    {
        return (getJpCsDir() + "errors" +
        PTUtility.File_Separator);
    }

    /**
     * Root holding every package folder and packages.cfg: the override when one was set, otherwise
     * the system default.
     */
    public static String getBasePackageDir()
    {
        if(getPackagesRootDir().length() == 0)
        {
            return(PTUtility.getPackagesDir());
        }
        else
        {
            return(getPackagesRootDir());
        }
    }

    public static String getBaseTemplateDir()
    {
        if(getTemplatesRootDir().length() == 0)
        {
            return(PTUtility.getPackageTemplatesDir());
        }
        else
        {
            return(getTemplatesRootDir());
        }
    }

    /**
     * Package-side root for the current step: base root plus CurrentPackage plus a separator.
     * Example: root '/pk/' and CurrentPackage 'pkgA/uninstall' give '/pk/pkgA/uninstall/'. The
     * package-side getters below all build on this, so redirecting CurrentPackage redirects every
     * one of them.
     */
    public static String getPackagesDir()
    {
        if(getPackagesRootDir().length() == 0)
        {
            return(PTUtility.getPackagesDir() + getCurrentPackage() +
                PTUtility.File_Separator);
        }
        else
        {
            return(getPackagesRootDir() + getCurrentPackage() +
                PTUtility.File_Separator);
        }
    }

    /**
     * Same rule as getPackagesDir, applied to the templates root.
     */
    public static String getTemplatesDir()
    {
        if(getTemplatesRootDir().length() == 0)
        {
            return(PTUtility.getPackageTemplatesDir() + getCurrentPackage() +
                PTUtility.File_Separator);
        }
        else
        {
            return(getTemplatesRootDir() + getCurrentPackage() +
                PTUtility.File_Separator);
        }
    }

    public static String getDbPackagesDir()
    {
        return (getPackagesDir() + "database" +
            PTUtility.File_Separator);
    }

    public static String getDbPTPackagesDir()
    {
        return (getDbPackagesDir() + "pt" +
            PTUtility.File_Separator);
    }

    public static String getDbLibPackagesDir()
    {
        return (getDbPackagesDir() + "lib" +
            PTUtility.File_Separator);
    }

    /**
     * Holds the process XML file; installProcess requires exactly one file here.
     */
    public static String getCRProcessPackagesDir()
    {
        return (getPackagesDir() + "cr_process" +
            PTUtility.File_Separator);
    }

    /**
     * InstallReports reads report files from this folder after a process package has been
     * installed.
     */
    public static String getCSReportsPackagesDir()
    {
    return (getPackagesDir() + "cs_reports" +
        PTUtility.File_Separator);
    }

    public static String getCcmPackagesDir()
    {
        return (getPackagesDir() + "ccm" +
            PTUtility.File_Separator);
    }

    public static String getCcmEtcPackagesDir()
    {
        return (getCcmPackagesDir() + "etc" +
            PTUtility.File_Separator);
    }

    public static String getCcmLibPackagesDir()
    {
        return (getCcmPackagesDir() + "lib" +
            PTUtility.File_Separator);
    }

    public static String getTrapezePackagesDir()
    {
        return (getPackagesDir() + "trapeze" +
            PTUtility.File_Separator);
    }

    /**
     * Package-side script and control-utility folders mapped by ID_JS_DIR and ID_CTRLUTILS_DIR to
     * PTUtility.getJsDir() and PTUtility.getCtrlUtilsDir().
     */
    public static String getJsDir()
    {
        return (getTrapezePackagesDir() + "js51" +
               PTUtility.File_Separator);
    }

    public static String getCtrlUtilsDir()
    {
        return (getJsDir() + "ctrlUtils" +
               PTUtility.File_Separator);
    }

    public static String getImagesPackagesDir()
    {
        return (getTrapezePackagesDir() + "images" +
            PTUtility.File_Separator);
    }

    public static String getPTImagesPackagesDir() {
            return (getTrapezePackagesDir() + "ptimages" +
                    PTUtility.File_Separator);
    }
    
    public static String getHelpPackagesDir()
    {
        return (getTrapezePackagesDir() + "help" +
            PTUtility.File_Separator);
    }

    public static String getCRProcessHelpPackagesDir()
    {
        return (getHelpPackagesDir() + "crprocess" +
            PTUtility.File_Separator);
    }

    public static String getHelpImagesPackagesDir()
    {
        return (getHelpPackagesDir() + "images" +
            PTUtility.File_Separator);
    }

    public static String getHelpRedirectPackagesDir()
    {
        return (getHelpPackagesDir() + "redirect" +
            PTUtility.File_Separator);
    }

    /**
     * Package mirror of the run-area classes folder: 'trapeze/servlet' inside the package
     * corresponds to PTUtility.getClassesDir() through ID_JP_ROOT_DIR.
     */
    private static String getJpRootPackagesDir()
    {
        return (getTrapezePackagesDir() +
            "servlet" + PTUtility.File_Separator);
    }

    /**
     * Package-side counterpart of getJpCsDir; the getJp*PackagesDir getters below are paired with
     * getJp*Dir run-area getters through the shared directory IDs.
     */
    private static String getJpCsPackagesDir()
    {
        return (getJpRootPackagesDir() +
            "com" + PTUtility.File_Separator + "torlavex" +
            PTUtility.File_Separator + "cs" +
            PTUtility.File_Separator);
    }

    private static String getJpBulkPackagesDir()
    {
        return (getJpCsPackagesDir() + "bulk" +
            PTUtility.File_Separator);
    }

    private static String getJpCmApiPackagesDir()
    {
        return (getJpCsPackagesDir() + "cmapi" +
            PTUtility.File_Separator);
    }

    private static String getJpConfigPackagesDir()
    {
        return (getJpCsPackagesDir() + "config" +
            PTUtility.File_Separator);
    }

    private static String getJpIntegrationPackagesDir()
    {
        return (getJpCsPackagesDir() + "integration" +
            PTUtility.File_Separator);
    }

    private static String getJpLdapPackagesDir()
    {
        return (getJpCsPackagesDir() + "ldap" +
            PTUtility.File_Separator);
    }

    private static String getJpProcessPackagesDir()
    {
        return (getJpCsPackagesDir() + "process" +
            PTUtility.File_Separator);
    }

    private static String getJpProcessTriggerPackagesDir()
    {
        return (getJpProcessPackagesDir() + "trigger" +
            PTUtility.File_Separator);
    }

    private static String getJpReportPackagesDir()
    {
        return (getJpCsPackagesDir() + "report" +
            PTUtility.File_Separator);
    }

    private static String getJpReportBuilderPackagesDir()
    {
        return (getJpReportPackagesDir() + "builder" +
            PTUtility.File_Separator);
    }

    private static String getJpReportChartPackagesDir()
    {
        return (getJpReportPackagesDir() + "chart" +
            PTUtility.File_Separator);
    }

    private static String getJpRequestPackagesDir()
    {
        return (getJpCsPackagesDir() + "request" +
            PTUtility.File_Separator);
    }

    private static String getJpSearchPackagesDir()
    {
        return (getJpCsPackagesDir() + "search" +
            PTUtility.File_Separator);
    }

    private static String getJpServletPackagesDir()
    {
        return (getJpCsPackagesDir() + "servlet" +
            PTUtility.File_Separator);
    }

    private static String getJpSessionPackagesDir()
    {
        return (getJpCsPackagesDir() + "session" +
            PTUtility.File_Separator);
    }

    private  static String getJpLifecyclePackagesDir()
    {
        return (getJpCsPackagesDir() + "lifecycle" +
        PTUtility.File_Separator);
    }

    private  static String getJpWebservicesPackagesDir()
    {
        return (getJpCsPackagesDir() + "webservices" +
        PTUtility.File_Separator);
    }

    private  static String getJpAccentPackagesDir()
    {
        return (getJpCsPackagesDir() + "accent" +
        PTUtility.File_Separator);
    }

    private static String getJpSessionCmFacadePackagesDir()
    {
        return (getJpSessionPackagesDir() + "cmfacade" +
            PTUtility.File_Separator);
    }

    private static String getJpUserPackagesDir()
    {
        return (getJpCsPackagesDir() + "user" +
            PTUtility.File_Separator);
    }

    private static String getJpUtilPackagesDir()
    {
        return (getJpCsPackagesDir() + "util" +
            PTUtility.File_Separator);
    }

    private static String getJpUtilDatePackagesDir()
    {
        return (getJpUtilPackagesDir() + "date" +
            PTUtility.File_Separator);
    }

    private static String getJpUtilLogBuilderPackagesDir()
    {
        return (getJpUtilPackagesDir() + "logbuilder" +
            PTUtility.File_Separator);
    }

    private static String getJpUtilVelocityToolsPackagesDir()
    {
        return (getJpUtilPackagesDir() + "velocitytools" +
            PTUtility.File_Separator);
    }

    private static String getJpWsletPackagesDir()
    {
        return (getJpCsPackagesDir() + "wslet" +
            PTUtility.File_Separator);
    }

    private static String getJpAclPackagesDir()
    {
        return (getJpCsPackagesDir() + "acl" +
            PTUtility.File_Separator);
    }

    private static String getJpScriptingPackagesDir()
    {
        return (getJpCsPackagesDir() + "scripting" +
            PTUtility.File_Separator);
    }

    private static String getJpActionPackagesDir()
    {
        return (getJpCsPackagesDir() + "actions" +
            PTUtility.File_Separator);
    }

    private static String getJpTagLibsPackagesDir()
    {
        return (getJpCsPackagesDir() + "taglibs" +
            PTUtility.File_Separator);
    }

    private static String getJpFilterPackagesDir()
    {
        return (getJpCsPackagesDir() + "filters" +
            PTUtility.File_Separator);
    }

    private static String getJpHomePagePackagesDir()
    {
        return (getJpCsPackagesDir() + "homepage" +
            PTUtility.File_Separator);
    }

    private static String getJpInternalPackagesDir()
    {
        return (getJpCsPackagesDir() + "internal" +
        PTUtility.File_Separator);
    }

    private static String getJpIntServicesPackagesDir()
    {
        return (getJpInternalPackagesDir() + "services" +
        PTUtility.File_Separator);
    }

    private static String getJpIntServicesTypesPackagesDir()
    {
        return (getJpIntServicesPackagesDir() + "types" +
        PTUtility.File_Separator);
    }

    private static String getJpIntApiPackagesDir()
    {
        return (getJpInternalPackagesDir() + "api" +
        PTUtility.File_Separator);
    }

    private static String getJpCachingPackagesDir()
    {
        return (getJpCsPackagesDir() + "caching" +
        PTUtility.File_Separator);
    }

    private static String getJpErrorsPackagesDir()
    {
        return (getJpCsPackagesDir() + "errors" +
        PTUtility.File_Separator);
    }

    private  static String getJpTrendsPackagesDir()
    {
        return (getJpCsPackagesDir() + "trends" +
        PTUtility.File_Separator);
    }

    private static String getJpIconPackagesDir()
    {
        return (getJpLifecyclePackagesDir() + "icon" +
        PTUtility.File_Separator);
    }

    private  static String getJpTrendsUtilPackagesDir()
    {
        return (getJpTrendsPackagesDir() + "util" +
        PTUtility.File_Separator);
    }

    private static String getJpAuditPackagesDir()
    {
        return (getJpCsPackagesDir() + "audit" +
            PTUtility.File_Separator);
    }

    private static String getJpRemotePackagesDir()
    {
        return (getJpCsPackagesDir() + "remote" +
            PTUtility.File_Separator);
    }

    private static String getRelationshipsPackagesDir()
    {
        return (getPTImagesPackagesDir() + "relationships" +
            PTUtility.File_Separator);
    }

    private static String getRelationshipsBuiltInPackagesDir()
    {
        return (getRelationshipsPackagesDir() + "built-in" +
            PTUtility.File_Separator);
    }

    /**
     * Package folder mapped to the run-area wsconfig folder; it also holds the package's own .cfg,
     * which copy(int, Vector) merges into pt.cfg.
     */
    public static String getWsConfigPackagesDir()
    {
        return (getPackagesDir() + "wsconfig" +
            PTUtility.File_Separator);
    }

    /**
     * The template folders below all sit under 'wsconfig/templates/pt' inside the package, each
     * paired with a run-area folder in buildRunAreaPath.
     */
    public static String getEtcPackagesDir()
    {
        return (getWsConfigPackagesDir() + "templates" +
            PTUtility.File_Separator + "pt" +
            PTUtility.File_Separator + "etc" +
            PTUtility.File_Separator);
    }

    public static String getFormsAdminDir()
    {
        return (getWsConfigPackagesDir() + "templates" +
            PTUtility.File_Separator + "pt" +
            PTUtility.File_Separator + "forms" +
            PTUtility.File_Separator + "admin_framework" +
            PTUtility.File_Separator);
    }

    public static String getFormsUserDir()
    {
        return (getWsConfigPackagesDir() + "templates" +
            PTUtility.File_Separator + "pt" +
            PTUtility.File_Separator + "forms" +
            PTUtility.File_Separator + "user_framework" +
            PTUtility.File_Separator);
    }

    public static String getFormsTaskDir()
    {
        return (getWsConfigPackagesDir() + "templates" +
            PTUtility.File_Separator + "pt" +
            PTUtility.File_Separator + "forms" +
            PTUtility.File_Separator + "task_framework" +
            PTUtility.File_Separator);
    }

    /**
     * Parent of the per-package forms sub-folder used by ID_FORMS_PACKAGES_SUB_DIR; its run-area
     * twin is PTUtility.getFormsDir().
     */
    public static String getFormsPackagesDir()
    {
        return (getWsConfigPackagesDir() + "templates" +
            PTUtility.File_Separator + "pt" +
            PTUtility.File_Separator + "forms" +
            PTUtility.File_Separator);
    }

    public static String getIncludeAdminDir()
    {
        return (getWsConfigPackagesDir() + "templates" +
            PTUtility.File_Separator + "pt" +
            PTUtility.File_Separator + "include" +
            PTUtility.File_Separator + "admin_framework" +
            PTUtility.File_Separator);
    }

    public static String getIncludeUserDir()
    {
        return (getWsConfigPackagesDir() + "templates" +
            PTUtility.File_Separator + "pt" +
            PTUtility.File_Separator + "include" +
            PTUtility.File_Separator + "user_framework" +
            PTUtility.File_Separator);
    }

    public static String getIncludeTaskDir()
    {
        return (getWsConfigPackagesDir() + "templates" +
            PTUtility.File_Separator + "pt" +
            PTUtility.File_Separator + "include" +
            PTUtility.File_Separator + "task_framework" +
            PTUtility.File_Separator);
    }

    public static String getIncludePackagesDir()
    {
        return (getWsConfigPackagesDir() + "templates" +
            PTUtility.File_Separator + "pt" +
            PTUtility.File_Separator + "include" +
            PTUtility.File_Separator);
    }

    public static String getReportsAdminDir()
    {
        return (getWsConfigPackagesDir() + "templates" +
            PTUtility.File_Separator + "pt" +
            PTUtility.File_Separator + "reports" +
            PTUtility.File_Separator + "admin_framework" +
            PTUtility.File_Separator);
    }

    public static String getReportsUserDir()
    {
        return (getWsConfigPackagesDir() + "templates" +
            PTUtility.File_Separator + "pt" +
            PTUtility.File_Separator + "reports" +
            PTUtility.File_Separator + "user_framework" +
            PTUtility.File_Separator);
    }

    public static String getReportsTaskDir()
    {
        return (getWsConfigPackagesDir() + "templates" +
            PTUtility.File_Separator + "pt" +
            PTUtility.File_Separator + "reports" +
            PTUtility.File_Separator + "task_framework" +
            PTUtility.File_Separator);
    }

    public static String getReportsPackagesDir()
    {
        return (getWsConfigPackagesDir() + "templates" +
            PTUtility.File_Separator + "pt" +
            PTUtility.File_Separator + "reports" +
            PTUtility.File_Separator);
    }

    /**
     * Mapped to PTUtility.getAttributeControlsDir() in the run area through
     * ID_ATTR_CONTROLS_PACKAGES_DIR.
     */
    public static String getAttrControlPackagesDir(){
        return (getWsConfigPackagesDir() + "templates" +
                PTUtility.File_Separator + "pt" +
                PTUtility.File_Separator + "include" +
                PTUtility.File_Separator + "attr_controls" +
                PTUtility.File_Separator);
    }

    /**
     * Checks the package template tree for an attribute control file or folder named attrControl.
     * The path is built from PTUtility.getPackageTemplatesDir() directly, so a root set with
     * setTemplatesRootDir does not affect it; a null packageName returns false without touching
     * the file system.
     */
    public static boolean attrControlExistsInPackageTemplate(String packageName, String attrControl) {
        if(packageName == null) {
            return false;
        }
        String dirName = PTUtility.getPackageTemplatesDir() + packageName + PTUtility.File_Separator + 
                         "wsconfig" + PTUtility.File_Separator + "templates" + PTUtility.File_Separator + 
                         "pt" + PTUtility.File_Separator + "include" + PTUtility.File_Separator + 
                         "attr_controls" + PTUtility.File_Separator + attrControl;
        File file = new File(dirName);
        if (file.exists()){
            return true;
        } else {
            return false;
        }
    }
    
    public static String getCustomControlPackagesDir(){
        return (getWsConfigPackagesDir() + "templates" +
                PTUtility.File_Separator + "pt" +
                PTUtility.File_Separator + "include" +
                PTUtility.File_Separator + "custom_controls" +
                PTUtility.File_Separator);
    }

    public static String getStylePackagesDir()
    {
        return (getWsConfigPackagesDir() + "templates" +
            PTUtility.File_Separator + "pt" +
            PTUtility.File_Separator + "include" +
            PTUtility.File_Separator + "styles" +
            PTUtility.File_Separator);
    }

    /**
     * Files copied from here land in PTUtility.getTriggersDir(), whose contents get mode 744 at
     * the end of InstallPackage on non-Windows systems.
     */
    public static String getTriggersDir()
    {
        return (getWsConfigPackagesDir() + "triggers" +
            PTUtility.File_Separator);
    }

    public static String getScriptsDir()
    {
        return (getWsConfigPackagesDir() + "scripts" +
            PTUtility.File_Separator);
    }

    public static String getScriptsAclDir()
    {
        return (getScriptsDir() + "acl" +
            PTUtility.File_Separator);
    }

    public static String getScriptsListboxDir()
    {
        return (getScriptsDir() + "listbox" +
            PTUtility.File_Separator);
    }

    public static String getAclDir()
    {
        return(getWsConfigPackagesDir() + "acl" +
        PTUtility.File_Separator);
    }

    public static String getSystemDir()
    {
        return(getWsConfigPackagesDir() + "system" +
        PTUtility.File_Separator);
    }

    /**
     * Run-area side, unlike its neighbours: built from PTUtility.getWsconfigDir() and used by
     * buildRunAreaPath for ID_MESSAGES_DIR.
     */
    public static String getMessagesDir()
    {
        return(PTUtility.getWsconfigDir() + "messages" +
        PTUtility.File_Separator);
    }

    public static String getMessagesPackagesDir()
    {
        return(getWsConfigPackagesDir() + "messages" +
            PTUtility.File_Separator);
    }

    /**
     * Package 'lib' folder, mapped to PTUtility.getClassPathDir() in the run area.
     */
    public static String getClassPathPackagesDir()
    {
        return (getPackagesDir() + "lib" +
            PTUtility.File_Separator);
    }

    public static String getBinDir()
    {
        return (getPackagesDir() + "bin" +
            PTUtility.File_Separator);
    }

    public static String getBaseTemplatesDir()
    {
        return (
          getWsConfigPackagesDir() +
          "templates" +
          PTUtility.File_Separator +
          "pt" +
          PTUtility.File_Separator +
          "include" +
          PTUtility.File_Separator +
          "base_templates" +
          PTUtility.File_Separator);
    }

    /**
     * Package 'wsconfig/templates/ws' folder, paired with getWsDir() in the run area.
     */
    public static String getWsPackagesDir()
    {
        return(getWsConfigPackagesDir() +
            "templates" + PTUtility.File_Separator +
            "ws" + PTUtility.File_Separator);
    }

    /**
     * Maps a directory ID to its folder inside the current package, or wherever CurrentPackage
     * points. IDs with no case, such as 101, 102 or any value outside the list, return null. The
     * sub-dir cases also use CurrentPackageName and the role cases use CurrentRole.
     */
    private static String buildPackagePath(int path_id)
    {
        String name = null;

        switch (path_id)
        {
            case ID_PACKAGES_DIR:
                name = getPackagesDir();
                break;
            case ID_CCM_PACKAGES_DIR:
                name = getCcmPackagesDir();
                break;
            case ID_TRAPEZE_PACKAGES_DIR:
                name = getTrapezePackagesDir();
                break;
            case ID_IMAGES_PACKAGES_DIR:
                name = getImagesPackagesDir();
                break;
            case ID_PTIMAGES_PACKAGES_DIR:
                name = getPTImagesPackagesDir();
                break;
            case ID_JP_ROOT_DIR:
                name = getJpRootPackagesDir();
                break;
            case ID_JP_CS_DIR:
                name = getJpCsPackagesDir();
                break;
            case ID_JP_BULK_DIR:
                name = getJpBulkPackagesDir();
                break;
            case ID_JP_CMAPI_DIR:
                name = getJpCmApiPackagesDir();
                break;
            case ID_JP_CONFIG_DIR:
                name = getJpConfigPackagesDir();
                break;
            case ID_JP_INTEGRATION_DIR:
                name = getJpIntegrationPackagesDir();
                break;
            case ID_WSCONFIG_PACKAGES_DIR:
                name = getWsConfigPackagesDir();
                break;
            case ID_ETC_PACKAGES_DIR:
                name = getEtcPackagesDir();
                break;
            case ID_FORMS_PACKAGES_DIR:
                name = getFormsPackagesDir();
                break;
            case ID_INCLUDE_PACKAGES_DIR:
                name = getIncludePackagesDir();
                break;
            case ID_REPORTS_PACKAGES_DIR:
                name = getReportsPackagesDir();
                break;
            case ID_WSPACKAGES_DIR:
                name = getWsPackagesDir();
                break;
            // Example: etc folder '.../templates/pt/etc/' and package 'pkgA' give
            // '.../templates/pt/etc/pkgA/', so each package keeps its own etc sub-folder.
            case ID_ETC_PACKAGES_SUB_DIR:
                name = getEtcPackagesDir() +
                    getCurrentPackageName() +
                    PTUtility.File_Separator;
                break;
            case ID_FORMS_PACKAGES_SUB_DIR:
                name = getFormsPackagesDir() +
                    getCurrentPackageName() +
                    PTUtility.File_Separator;
                break;
            case ID_INCLUDE_PACKAGES_SUB_DIR:
                name = getIncludePackagesDir() +
                    getCurrentPackageName() +
                    PTUtility.File_Separator;
                break;
            case ID_REPORTS_PACKAGES_SUB_DIR:
                name = getReportsPackagesDir() +
                    getCurrentPackageName() +
                    PTUtility.File_Separator;
                break;
            case ID_HELP_PACKAGES_DIR:
                name = getHelpPackagesDir();
                break;
            case ID_HELP_IMAGES_PACKAGES_DIR:
                name = getHelpImagesPackagesDir();
                break;
            case ID_HELP_REDIRECT_PACKAGES_DIR:
                name = getHelpRedirectPackagesDir();
                break;
            case ID_CCM_ETC_PACKAGES_DIR:
                name = getCcmEtcPackagesDir();
                break;
            case ID_CCM_LIB_PACKAGES_DIR:
                name = getCcmLibPackagesDir();
                break;
            case ID_DB_PACKAGES_DIR:
                name = getDbPackagesDir();
                break;
            case ID_DB_PT_PACKAGES_DIR:
                name = getDbPTPackagesDir();
                break;
            case ID_DB_LIB_PACKAGES_DIR:
                name = getDbLibPackagesDir();
                break;
            case ID_CRPROCESS_PACKAGES_DIR:
                name = getCRProcessPackagesDir();
                break;
            case ID_ATTR_CONTROLS_PACKAGES_DIR:
                name = getAttrControlPackagesDir();
                break;
            case ID_CUSTOM_CONTROLS_PACKAGES_DIR:
                name = getCustomControlPackagesDir();
                break;
            case ID_STYLES_PACKAGES_DIR:
                name = getStylePackagesDir();
                break;
            case ID_FORMS_ADMIN_DIR:
                name = getFormsAdminDir();
                break;
            case ID_FORMS_USER_DIR:
                name = getFormsUserDir();
                break;
            case ID_INCLUDE_ADMIN_DIR:
                name = getIncludeAdminDir();
                break;
            case ID_INCLUDE_USER_DIR:
                name = getIncludeUserDir();
                break;
            case ID_REPORTS_ADMIN_DIR:
                name = getReportsAdminDir();
                break;
            case ID_REPORTS_USER_DIR:
                name = getReportsUserDir();
                break;
            case ID_BASE_TEMPLATES_DIR:
                name = getBaseTemplatesDir();
                break;
            case ID_TRIGGERS_DIR:
                name = getTriggersDir();
                break;
            case ID_BIN_DIR:
                name = getBinDir();
                break;
            case ID_CSREPORTS_PACKAGES_DIR:
                name = getCSReportsPackagesDir();
                break;
            case ID_FORMS_TASK_DIR:
                name = getFormsTaskDir();
                break;
            case ID_INCLUDE_TASK_DIR:
                name = getIncludeTaskDir();
                break;
            case ID_REPORTS_TASK_DIR:
                name = getReportsTaskDir();
                break;
            case ID_CRPROCESS_HELP_DIR:
                name = getCRProcessHelpPackagesDir();
                break;
            case ID_SYSTEM_DIR:
                name = getSystemDir();
                break;
            case ID_CLASSPATH_PACKAGES_DIR:
                name = getClassPathPackagesDir();
                break;
            case ID_PERL_LIB_DIR:
                name = getPerlLibDir();
                break;
            case ID_PERL_CS_DIR:
                name = getPerlCSDir();
                break;
            case ID_JP_LDAP_DIR:
                name = getJpLdapPackagesDir();
                break;
            case ID_JP_PROCESS_DIR:
                name = getJpProcessPackagesDir();
                break;
            case ID_JP_PROCESS_TRIGGER_DIR:
                name = getJpProcessTriggerPackagesDir();
                break;
            case ID_JP_REPORT_DIR:
                name = getJpReportPackagesDir();
                break;
            case ID_JP_REPORT_BUILDER_DIR:
                name = getJpReportBuilderPackagesDir();
                break;
            case ID_JP_REPORT_CHART_DIR:
                name = getJpReportChartPackagesDir();
                break;
            case ID_JP_REQUEST_DIR:
                name = getJpRequestPackagesDir();
                break;
            case ID_JP_SEARCH_DIR:
                name = getJpSearchPackagesDir();
                break;
            case ID_JP_SERVLET_DIR:
                name = getJpServletPackagesDir();
                break;
            case ID_JP_SESSION_DIR:
                name = getJpSessionPackagesDir();
                break;
            case ID_JP_SESSION_CMFACADE_DIR:
                name = getJpSessionCmFacadePackagesDir();
                break;
            case ID_JP_USER_DIR:
                name = getJpUserPackagesDir();
                break;
            case ID_JP_UTIL_DIR:
                name = getJpUtilPackagesDir();
                break;
            case ID_JP_UTIL_DATE_DIR:
                name = getJpUtilDatePackagesDir();
                break;
            case ID_JP_UTIL_LOGBUILDER_DIR:
                name = getJpUtilLogBuilderPackagesDir();
                break;
            case ID_JP_UTIL_VELOCITYTOOLS_DIR:
                name = getJpUtilVelocityToolsPackagesDir();
                break;
            case ID_JP_WSLET_DIR:
                name = getJpWsletPackagesDir();
                break;
            case ID_JP_ACL_DIR:
                name = getJpAclPackagesDir();
                break;
            case ID_JP_SCRIPTING_DIR:
                name = getJpScriptingPackagesDir();
                break;
            case ID_JP_ACTION_DIR:
                name = getJpActionPackagesDir();
                break;
            case ID_JP_TAGLIBS_DIR:
                name = getJpTagLibsPackagesDir();
                break;
            case ID_JP_FILTER_DIR:
                name = getJpFilterPackagesDir();
                break;
            case ID_JP_HOMEPAGE_DIR:
                name = getJpHomePagePackagesDir();
                break;
            case ID_SCRIPTS_DIR:
                name = getScriptsDir();
                break;
            case ID_ACL_DIR:
                name = getAclDir();
                break;
            case ID_SCRIPT_ACL_DIR:
                name = getScriptsAclDir();
                break;
            case ID_SCRIPT_LISTBOX_DIR:
                name = getScriptsListboxDir();
                break;
            case ID_MESSAGES_DIR:
                name = getMessagesPackagesDir();
                break;
            case ID_JP_ACCENT_DIR:
                name = getJpAccentPackagesDir();
                break;
            case ID_JP_LIFECYCLE_DIR:
                name = getJpLifecyclePackagesDir();
                break;
            case ID_JP_WEBSERVICES_DIR:
                name = getJpWebservicesPackagesDir();
                break;
            case ID_JP_TRENDS_DIR:
                name = getJpTrendsPackagesDir();
                break;
            case ID_JP_TRENDS_UTIL_DIR:
                name = getJpTrendsUtilPackagesDir();
                break;
            case ID_RELATIONSHIPS:
                name = getRelationshipsPackagesDir();
                break;
            case ID_RELATIONSHIPS_BUILT_IN:
                name = getRelationshipsBuiltInPackagesDir();
                break;
            case ID_JP_ICON:
                name = getJpIconPackagesDir();
                break;
            case ID_JP_AUDIT_DIR:
                name = getJpAuditPackagesDir();
                break;
            case ID_JP_REMOTE_DIR:
                name = getJpRemotePackagesDir();
                break;
            case ID_JP_INTERNAL_DIR:
                name = getJpInternalPackagesDir();
                break;
            case ID_JP_INT_SERVICES_DIR:
                name = getJpIntServicesPackagesDir();
                break;
            case ID_JP_INT_SERVICES_TYPES_DIR:
                name = getJpIntServicesTypesPackagesDir();
                break;
            case ID_JP_INT_API_DIR:
                name = getJpIntApiPackagesDir();
                break;
            case ID_JP_CACHING_DIR:
                name = getJpCachingPackagesDir();
                break;
            case ID_JP_ERRORS_DIR:
                name = getJpErrorsPackagesDir();
                break;
            case ID_JS_DIR:
                name = getJsDir();
                break;
            case ID_CTRLUTILS_DIR:
                name = getCtrlUtilsDir();
                break;
            // The role name is lower-cased, so roles differing only in case share one help folder.
            case ID_HELP_ROLE_DIR:
                name = getHelpPackagesDir() +
                    getCurrentRole().toLowerCase() +
                    PTUtility.File_Separator;
                break;
            case ID_HELP_ROLE_IMAGES_DIR:
                name = getHelpPackagesDir() +
                    getCurrentRole().toLowerCase() +
                    PTUtility.File_Separator + "images" +
                    PTUtility.File_Separator;
                break;
            case ID_HELP_ROLE_WWHGIFS_DIR:
                name = getHelpPackagesDir() +
                    getCurrentRole().toLowerCase() +
                    PTUtility.File_Separator + "wwhgifs" +
                    PTUtility.File_Separator;
                break;
        } // end switch

        return (name);
    } // end buildPackagePath

    /**
     * Builds the path of a directory ID inside the package's backup tree (isBackup) or its
     * uninstall mirror by pointing CurrentPackage at that tree and reusing the package getters.
     * With mkdir true the folder is created, and a creation failure returns null. Example: name
     * 'pkgA', backup 'backup_X' and ID_BIN_DIR give root plus 'pkgA/backup_X/bin/'.
     */
    private static String buildBackupOrUninstallPath(int path_id, boolean mkdir, boolean isBackup)
    {
        String name = null;
        // Saved so each case can put CurrentPackage back after building its path; the rest of the
        // install relies on CurrentPackage being unchanged after this call returns.
        String source = getCurrentPackage();
        String backupdir;
        if(isBackup)
        {
            // Using the plain name gives the same backup path during install, when CurrentPackage
            // is 'pkgA', and during uninstall, when it is 'pkgA/uninstall'.
            backupdir = getCurrentPackageName() +
                PTUtility.File_Separator + getBackupName();
        }
        else
        {
            // The mirror is built from CurrentPackage; InstallPackage calls this while
            // CurrentPackage equals the package name, giving 'pkgA/uninstall/...', the folder
            // UninstallPackage later points CurrentPackage at.
            backupdir = getCurrentPackage() +
                PTUtility.File_Separator + "uninstall";
        }

        setCurrentPackage(backupdir);
        switch (path_id)
        {
            case ID_PACKAGES_DIR:
                name = getPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_CCM_PACKAGES_DIR:
                name = getCcmPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_TRAPEZE_PACKAGES_DIR:
                name = getTrapezePackagesDir();
                setCurrentPackage(source);
                break;
            case ID_IMAGES_PACKAGES_DIR:
                name = getImagesPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_PTIMAGES_PACKAGES_DIR:
                name = getPTImagesPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_ROOT_DIR:
                name = getJpRootPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_CS_DIR:
                name = getJpCsPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_BULK_DIR:
                name = getJpBulkPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_CMAPI_DIR:
                name = getJpCmApiPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_CONFIG_DIR:
                name = getJpConfigPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_INTEGRATION_DIR:
                name = getJpIntegrationPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_WSCONFIG_PACKAGES_DIR:
                name = getWsConfigPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_ETC_PACKAGES_DIR:
                name = getEtcPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_FORMS_PACKAGES_DIR:
                name = getFormsPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_INCLUDE_PACKAGES_DIR:
                name = getIncludePackagesDir();
                setCurrentPackage(source);
                break;
            case ID_REPORTS_PACKAGES_DIR:
                name = getReportsPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_WSPACKAGES_DIR:
                name = getWsPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_ETC_PACKAGES_SUB_DIR:
                // CurrentPackageName is not redirected, so the per-package sub-folder keeps the
                // real name inside the backup or uninstall tree, e.g.
                // '.../pkgA/backup_X/wsconfig/templates/pt/etc/pkgA/'.
                name = getEtcPackagesDir() +
                    getCurrentPackageName() +
                    PTUtility.File_Separator;
                setCurrentPackage(source);
                break;
            case ID_FORMS_PACKAGES_SUB_DIR:
                name = getFormsPackagesDir() +
                    getCurrentPackageName() +
                    PTUtility.File_Separator;
                setCurrentPackage(source);
                break;
            case ID_INCLUDE_PACKAGES_SUB_DIR:
                name = getIncludePackagesDir() +
                    getCurrentPackageName() +
                    PTUtility.File_Separator;
                setCurrentPackage(source);
                break;
            case ID_REPORTS_PACKAGES_SUB_DIR:
                name = getReportsPackagesDir() +
                    getCurrentPackageName() +
                    PTUtility.File_Separator;
                setCurrentPackage(source);
                break;
            case ID_HELP_PACKAGES_DIR:
                name = getHelpPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_HELP_IMAGES_PACKAGES_DIR:
                name = getHelpImagesPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_HELP_REDIRECT_PACKAGES_DIR:
                name = getHelpRedirectPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_CCM_ETC_PACKAGES_DIR:
                name = getCcmEtcPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_CCM_LIB_PACKAGES_DIR:
                name = getCcmLibPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_DB_PACKAGES_DIR:
                name = getDbPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_DB_PT_PACKAGES_DIR:
                name = getDbPTPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_DB_LIB_PACKAGES_DIR:
                name = getDbLibPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_CRPROCESS_PACKAGES_DIR:
                name = getCRProcessPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_ATTR_CONTROLS_PACKAGES_DIR:
                name = getAttrControlPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_CUSTOM_CONTROLS_PACKAGES_DIR:
                name = getCustomControlPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_STYLES_PACKAGES_DIR:
                name = getStylePackagesDir();
                setCurrentPackage(source);
                break;
            case ID_FORMS_ADMIN_DIR:
                name = getFormsAdminDir();
                setCurrentPackage(source);
                break;
            case ID_FORMS_USER_DIR:
                name = getFormsUserDir();
                setCurrentPackage(source);
                break;
            case ID_INCLUDE_ADMIN_DIR:
                name = getIncludeAdminDir();
                setCurrentPackage(source);
                break;
            case ID_INCLUDE_USER_DIR:
                name = getIncludeUserDir();
                setCurrentPackage(source);
                break;
            case ID_REPORTS_ADMIN_DIR:
                name = getReportsAdminDir();
                setCurrentPackage(source);
                break;
            case ID_REPORTS_USER_DIR:
                name = getReportsUserDir();
                setCurrentPackage(source);
                break;
            case ID_BASE_TEMPLATES_DIR:
                name = getBaseTemplatesDir();
                setCurrentPackage(source);
                break;
            case ID_TRIGGERS_DIR:
                name = getTriggersDir();
                setCurrentPackage(source);
                break;
            case ID_BIN_DIR:
                name = getBinDir();
                setCurrentPackage(source);
                break;
            case ID_CSREPORTS_PACKAGES_DIR:
                name = getCSReportsPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_FORMS_TASK_DIR:
                name = getFormsTaskDir();
                setCurrentPackage(source);
                break;
            case ID_INCLUDE_TASK_DIR:
                name = getIncludeTaskDir();
                setCurrentPackage(source);
                break;
            case ID_REPORTS_TASK_DIR:
                name = getReportsTaskDir();
                setCurrentPackage(source);
                break;
            case ID_CRPROCESS_HELP_DIR:
                name = getCRProcessHelpPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_SYSTEM_DIR:
                name = getSystemDir();
                setCurrentPackage(source);
                break;
            case ID_CLASSPATH_PACKAGES_DIR:
                name = getClassPathPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_PERL_LIB_DIR:
                name = getPerlLibDir();
                setCurrentPackage(source);
                break;
            case ID_PERL_CS_DIR:
                name = getPerlCSDir();
                setCurrentPackage(source);
                break;
            case ID_JP_LDAP_DIR:
                name = getJpLdapPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_PROCESS_DIR:
                name = getJpProcessPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_PROCESS_TRIGGER_DIR:
                name = getJpProcessTriggerPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_REPORT_DIR:
                name = getJpReportPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_REPORT_BUILDER_DIR:
                name = getJpReportBuilderPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_REPORT_CHART_DIR:
                name = getJpReportChartPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_REQUEST_DIR:
                name = getJpRequestPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_SEARCH_DIR:
                name = getJpSearchPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_SERVLET_DIR:
                name = getJpServletPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_SESSION_DIR:
                name = getJpSessionPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_SESSION_CMFACADE_DIR:
                name = getJpSessionCmFacadePackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_USER_DIR:
                name = getJpUserPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_UTIL_DIR:
                name = getJpUtilPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_UTIL_DATE_DIR:
                name = getJpUtilDatePackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_UTIL_LOGBUILDER_DIR:
                name = getJpUtilLogBuilderPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_UTIL_VELOCITYTOOLS_DIR:
                name = getJpUtilVelocityToolsPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_WSLET_DIR:
                name = getJpWsletPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_ACL_DIR:
                name = getJpAclPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_SCRIPTING_DIR:
                name = getJpScriptingPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_ACTION_DIR:
                name = getJpActionPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_TAGLIBS_DIR:
                name = getJpTagLibsPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_FILTER_DIR:
                name = getJpFilterPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_HOMEPAGE_DIR:
                name = getJpHomePagePackagesDir();
                setCurrentPackage(source);
                break;
            case ID_SCRIPTS_DIR:
                name = getScriptsDir();
                setCurrentPackage(source);
                break;
            case ID_ACL_DIR:
                name = getAclDir();
                setCurrentPackage(source);
                break;
            case ID_SCRIPT_ACL_DIR:
                name = getScriptsAclDir();
                setCurrentPackage(source);
                break;
            case ID_SCRIPT_LISTBOX_DIR:
                name = getScriptsListboxDir();
                setCurrentPackage(source);
                break;
            case ID_MESSAGES_DIR:
                name = getMessagesPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_ACCENT_DIR:
                name = getJpAccentPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_LIFECYCLE_DIR:
                name = getJpLifecyclePackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_WEBSERVICES_DIR:
                name = getJpWebservicesPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_TRENDS_DIR:
                name = getJpTrendsPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_TRENDS_UTIL_DIR:
                name = getJpTrendsUtilPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_RELATIONSHIPS:
                name = getRelationshipsPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_RELATIONSHIPS_BUILT_IN:
                name = getRelationshipsBuiltInPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_ICON:
                name = getJpIconPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_AUDIT_DIR:
                name = getJpAuditPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_REMOTE_DIR:
                name = getJpRemotePackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_INTERNAL_DIR:
                name = getJpInternalPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_INT_SERVICES_DIR:
                name = getJpIntServicesPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_INT_SERVICES_TYPES_DIR:
                name = getJpIntServicesTypesPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_INT_API_DIR:
                name = getJpIntApiPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_CACHING_DIR:
                name = getJpCachingPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JP_ERRORS_DIR:
                name = getJpErrorsPackagesDir();
                setCurrentPackage(source);
                break;
            case ID_JS_DIR:
                name = getJsDir();
                setCurrentPackage(source);
                break;
            case ID_CTRLUTILS_DIR:
                name = getCtrlUtilsDir();
                setCurrentPackage(source);
                break;
            case ID_HELP_ROLE_DIR:
                name = getHelpPackagesDir() +
                    getCurrentRole().toLowerCase() +
                    PTUtility.File_Separator;
                setCurrentPackage(source);
                break;
            case ID_HELP_ROLE_IMAGES_DIR:
                name = getHelpPackagesDir() +
                    getCurrentRole().toLowerCase() +
                    PTUtility.File_Separator + "images" +
                    PTUtility.File_Separator;
                setCurrentPackage(source);
                break;
            case ID_HELP_ROLE_WWHGIFS_DIR:
                name = getHelpPackagesDir() +
                    getCurrentRole().toLowerCase() +
                    PTUtility.File_Separator + "wwhgifs" +
                    PTUtility.File_Separator;
                setCurrentPackage(source);
                break;
        } // end switch
        // Folder creation runs after CurrentPackage has been restored, so a MkDir failure cannot
        // leave the shared state redirected.
        if(mkdir)
        {
            if(!MkDir(name))
            {
                return(null);
            }
            else
            {
                return(name);
            }
        }
        else
        {
            return(name);
        }
    } // end buildBackupOrUninstallPath

    /**
     * Public form of buildPackagePath that can also create the folder; with mkdir true a creation
     * failure returns null instead of the path.
     */
    public static String BuildCreatePath(int path_id, boolean mkdir)
    {
        String name = null;

        switch (path_id)
        {
            case ID_PACKAGES_DIR:
                name = getPackagesDir();
                break;
            case ID_CCM_PACKAGES_DIR:
                name = getCcmPackagesDir();
                break;
            case ID_TRAPEZE_PACKAGES_DIR:
                name = getTrapezePackagesDir();
                break;
            case ID_IMAGES_PACKAGES_DIR:
                name = getImagesPackagesDir();
                break;
            case ID_PTIMAGES_PACKAGES_DIR:
                name = getPTImagesPackagesDir();
                break;
            case ID_JP_ROOT_DIR:
                name = getJpRootPackagesDir();
                break;
            case ID_JP_CS_DIR:
                name = getJpCsPackagesDir();
                break;
            case ID_JP_BULK_DIR:
                name = getJpBulkPackagesDir();
                break;
            case ID_JP_CMAPI_DIR:
                name = getJpCmApiPackagesDir();
                break;
            case ID_JP_CONFIG_DIR:
                name = getJpConfigPackagesDir();
                break;
            case ID_JP_INTEGRATION_DIR:
                name = getJpIntegrationPackagesDir();
                break;
            case ID_WSCONFIG_PACKAGES_DIR:
                name = getWsConfigPackagesDir();
                break;
            case ID_ETC_PACKAGES_DIR:
                name = getEtcPackagesDir();
                break;
            case ID_FORMS_PACKAGES_DIR:
                name = getFormsPackagesDir();
                break;
            case ID_INCLUDE_PACKAGES_DIR:
                name = getIncludePackagesDir();
                break;
            case ID_REPORTS_PACKAGES_DIR:
                name = getReportsPackagesDir();
                break;
            case ID_WSPACKAGES_DIR:
                name = getWsPackagesDir();
                break;
            case ID_ETC_PACKAGES_SUB_DIR:
                name = getEtcPackagesDir() +
                    getCurrentPackageName() +
                    PTUtility.File_Separator;
                break;
            case ID_FORMS_PACKAGES_SUB_DIR:
                name = getFormsPackagesDir() +
                    getCurrentPackageName() +
                    PTUtility.File_Separator;
                break;
            case ID_INCLUDE_PACKAGES_SUB_DIR:
                name = getIncludePackagesDir() +
                    getCurrentPackageName() +
                    PTUtility.File_Separator;
                break;
            case ID_REPORTS_PACKAGES_SUB_DIR:
                name = getReportsPackagesDir() +
                    getCurrentPackageName() +
                    PTUtility.File_Separator;
                break;
            case ID_HELP_PACKAGES_DIR:
                name = getHelpPackagesDir();
                break;
            case ID_HELP_IMAGES_PACKAGES_DIR:
                name = getHelpImagesPackagesDir();
                break;
            case ID_HELP_REDIRECT_PACKAGES_DIR:
                name = getHelpRedirectPackagesDir();
                break;
            case ID_CCM_ETC_PACKAGES_DIR:
                name = getCcmEtcPackagesDir();
                break;
            case ID_CCM_LIB_PACKAGES_DIR:
                name = getCcmLibPackagesDir();
                break;
            case ID_DB_PACKAGES_DIR:
                name = getDbPackagesDir();
                break;
            case ID_DB_PT_PACKAGES_DIR:
                name = getDbPTPackagesDir();
                break;
            case ID_DB_LIB_PACKAGES_DIR:
                name = getDbLibPackagesDir();
                break;
            case ID_CRPROCESS_PACKAGES_DIR:
                name = getCRProcessPackagesDir();
                break;
            case ID_ATTR_CONTROLS_PACKAGES_DIR:
                name = getAttrControlPackagesDir();
                break;
            case ID_CUSTOM_CONTROLS_PACKAGES_DIR:
                name = getCustomControlPackagesDir();
                break;
            case ID_STYLES_PACKAGES_DIR:
                name = getStylePackagesDir();
                break;
            case ID_FORMS_ADMIN_DIR:
                name = getFormsAdminDir();
                break;
            case ID_FORMS_USER_DIR:
                name = getFormsUserDir();
                break;
            case ID_INCLUDE_ADMIN_DIR:
                name = getIncludeAdminDir();
                break;
            case ID_INCLUDE_USER_DIR:
                name = getIncludeUserDir();
                break;
            case ID_REPORTS_ADMIN_DIR:
                name = getReportsAdminDir();
                break;
            case ID_REPORTS_USER_DIR:
                name = getReportsUserDir();
                break;
            case ID_BASE_TEMPLATES_DIR:
                name = getBaseTemplatesDir();
                break;
            case ID_TRIGGERS_DIR:
                name = getTriggersDir();
                break;
            case ID_BIN_DIR:
                name = getBinDir();
                break;
            case ID_CSREPORTS_PACKAGES_DIR:
                name = getCSReportsPackagesDir();
                break;
            case ID_FORMS_TASK_DIR:
                name = getFormsTaskDir();
                break;
            case ID_INCLUDE_TASK_DIR:
                name = getIncludeTaskDir();
                break;
            case ID_REPORTS_TASK_DIR:
                name = getReportsTaskDir();
                break;
            case ID_CRPROCESS_HELP_DIR:
                name = getCRProcessHelpPackagesDir();
                break;
            case ID_SYSTEM_DIR:
                name = getSystemDir();
                break;
            case ID_CLASSPATH_PACKAGES_DIR:
                name = getClassPathPackagesDir();
                break;
            case ID_PERL_LIB_DIR:
                name = getPerlLibDir();
                break;
            case ID_PERL_CS_DIR:
                name = getPerlCSDir();
                break;
            case ID_JP_LDAP_DIR:
                name = getJpLdapPackagesDir();
                break;
            case ID_JP_PROCESS_DIR:
                name = getJpProcessPackagesDir();
                break;
            case ID_JP_PROCESS_TRIGGER_DIR:
                name = getJpProcessTriggerPackagesDir();
                break;
            case ID_JP_REPORT_DIR:
                name = getJpReportPackagesDir();
                break;
            case ID_JP_REPORT_BUILDER_DIR:
                name = getJpReportBuilderPackagesDir();
                break;
            case ID_JP_REPORT_CHART_DIR:
                name = getJpReportChartPackagesDir();
                break;
            case ID_JP_REQUEST_DIR:
                name = getJpRequestPackagesDir();
                break;
            case ID_JP_SEARCH_DIR:
                name = getJpSearchPackagesDir();
                break;
            case ID_JP_SERVLET_DIR:
                name = getJpServletPackagesDir();
                break;
            case ID_JP_SESSION_DIR:
                name = getJpSessionPackagesDir();
                break;
            case ID_JP_SESSION_CMFACADE_DIR:
                name = getJpSessionCmFacadePackagesDir();
                break;
            case ID_JP_USER_DIR:
                name = getJpUserPackagesDir();
                break;
            case ID_JP_UTIL_DIR:
                name = getJpUtilPackagesDir();
                break;
            case ID_JP_UTIL_DATE_DIR:
                name = getJpUtilDatePackagesDir();
                break;
            case ID_JP_UTIL_LOGBUILDER_DIR:
                name = getJpUtilLogBuilderPackagesDir();
                break;
            case ID_JP_UTIL_VELOCITYTOOLS_DIR:
                name = getJpUtilVelocityToolsPackagesDir();
                break;
            case ID_JP_WSLET_DIR:
                name = getJpWsletPackagesDir();
                break;
            case ID_JP_ACL_DIR:
                name = getJpAclPackagesDir();
                break;
            case ID_JP_SCRIPTING_DIR:
                name = getJpScriptingPackagesDir();
                break;
            case ID_JP_ACTION_DIR:
                name = getJpActionPackagesDir();
                break;
            case ID_JP_TAGLIBS_DIR:
                name = getJpTagLibsPackagesDir();
                break;
            case ID_JP_FILTER_DIR:
                name = getJpFilterPackagesDir();
                break;
            case ID_JP_HOMEPAGE_DIR:
                name = getJpHomePagePackagesDir();
                break;
            case ID_SCRIPTS_DIR:
                name = getScriptsDir();
                break;
            case ID_ACL_DIR:
                name = getAclDir();
                break;
            case ID_SCRIPT_ACL_DIR:
                name = getScriptsAclDir();
                break;
            case ID_SCRIPT_LISTBOX_DIR:
                name = getScriptsListboxDir();
                break;
            case ID_MESSAGES_DIR:
                name = getMessagesPackagesDir();
                break;
            case ID_JP_ACCENT_DIR:
                name = getJpAccentPackagesDir();
                break;
            case ID_JP_LIFECYCLE_DIR:
                name = getJpLifecyclePackagesDir();
                break;
            case ID_JP_WEBSERVICES_DIR:
                name = getJpWebservicesPackagesDir();
                break;
            case ID_JP_TRENDS_DIR:
                name = getJpTrendsPackagesDir();
                break;
            case ID_JP_TRENDS_UTIL_DIR:
                name = getJpTrendsUtilPackagesDir();
                break;
            case ID_RELATIONSHIPS:
                name = getRelationshipsPackagesDir();
                break;
            case ID_RELATIONSHIPS_BUILT_IN:
                name = getRelationshipsBuiltInPackagesDir();
                break;
            case ID_JP_ICON:
                name = getJpIconPackagesDir();
                break;
            case ID_JP_AUDIT_DIR:
                name = getJpAuditPackagesDir();
                break;
            case ID_JP_REMOTE_DIR:
                name = getJpRemotePackagesDir();
                break;
            case ID_JP_INTERNAL_DIR:
                name = getJpInternalPackagesDir();
                break;
            case ID_JP_INT_SERVICES_DIR:
                name = getJpIntServicesPackagesDir();
                break;
            case ID_JP_INT_SERVICES_TYPES_DIR:
                name = getJpIntServicesTypesPackagesDir();
                break;
            case ID_JP_INT_API_DIR:
                name = getJpIntApiPackagesDir();
                break;
            case ID_JP_CACHING_DIR:
                name = getJpCachingPackagesDir();
                break;
            case ID_JP_ERRORS_DIR:
                name = getJpErrorsPackagesDir();
                break;
            case ID_JS_DIR:
                name = getJsDir();
                break;
            case ID_CTRLUTILS_DIR:
                name = getCtrlUtilsDir();
                break;
            case ID_HELP_ROLE_DIR:
                name = getHelpPackagesDir() +
                    getCurrentRole().toLowerCase() +
                    PTUtility.File_Separator;
                break;
            case ID_HELP_ROLE_IMAGES_DIR:
                name = getHelpPackagesDir() +
                    getCurrentRole().toLowerCase() +
                    PTUtility.File_Separator + "images" +
                    PTUtility.File_Separator;
                break;
            case ID_HELP_ROLE_WWHGIFS_DIR:
                name = getHelpPackagesDir() +
                    getCurrentRole().toLowerCase() +
                    PTUtility.File_Separator + "wwhgifs" +
                    PTUtility.File_Separator;
                break;
        } // end switch
        if(mkdir)
        {
            if(!MkDir(name))
            {
                return(null);
            }
            else
            {
                return(name);
            }
        }
        else
        {
            return(name);
        }
    } // end buildCreatePath

    /**
     * Maps a directory ID to the live run-area folder that the package folder of the same ID
     * installs into. Unlike the package getters it does not follow CurrentPackage; only the
     * sub-dir cases use CurrentPackageName and the role cases use CurrentRole.
     */
    private static String buildRunAreaPath(int path_id)
    {
        String name = null;

        switch (path_id)
        {
            // ID 0 maps to the web-inf folder; the install and remove loops start at ID 1, so they
            // copy nothing here.
            case ID_PACKAGES_DIR:
                name = PTUtility.getWebInfDir();
                break;
            case ID_CCM_PACKAGES_DIR:
                name = PTUtility.getCcmHome() + File.separator;
                break;
            case ID_TRAPEZE_PACKAGES_DIR:
                name = PTUtility.getTrapezeDir();
                break;
            case ID_IMAGES_PACKAGES_DIR:
                name = getImagesDir();
                break;
            case ID_PTIMAGES_PACKAGES_DIR:
                name = getPTImagesDir();
                break;
            case ID_JP_ROOT_DIR:
                name = PTUtility.getClassesDir();
                break;
            case ID_JP_CS_DIR:
                name = getJpCsDir();
                break;
            case ID_JP_BULK_DIR:
                name = getJpBulkDir();
                break;
            case ID_JP_CMAPI_DIR:
                name = getJpCmApiDir();
                break;
            case ID_JP_CONFIG_DIR:
                name = getJpConfigDir();
                break;
            case ID_JP_INTEGRATION_DIR:
                name = getJpIntegrationDir();
                break;
            case ID_WSCONFIG_PACKAGES_DIR:
                name = PTUtility.getWsconfigDir();
                break;
            case ID_ETC_PACKAGES_DIR:
                name = PTUtility.getEtcDir();
                break;
            case ID_FORMS_PACKAGES_DIR:
                name = PTUtility.getFormsDir();
                break;
            case ID_INCLUDE_PACKAGES_DIR:
                name = PTUtility.getIncludeDir();
                break;
            case ID_REPORTS_PACKAGES_DIR:
                name = PTUtility.getReportsDir();
                break;
            case ID_WSPACKAGES_DIR:
                name = getWsDir();
                break;
            case ID_ETC_PACKAGES_SUB_DIR:
                String etcdir = PTUtility.getEtcDir() +
                    getCurrentPackageName() +
                    PTUtility.File_Separator;
                // The per-package sub-folder is created on every call for these IDs, including
                // calls made only to build an error or status message; a creation failure is only
                // logged and the path is still returned.
                if(!MkDir(etcdir))
                {
                    PrintError("Failed to make Directory: " + etcdir);
                }
                name = etcdir;
                break;
            case ID_FORMS_PACKAGES_SUB_DIR:
                String formsdir = PTUtility.getFormsDir() +
                    getCurrentPackageName() +
                    PTUtility.File_Separator;
                if(!MkDir(formsdir))
                {
                    PrintError("Failed to make Directory: " + formsdir);
                }
                name = formsdir;
                break;
            case ID_INCLUDE_PACKAGES_SUB_DIR:
                String includedir = PTUtility.getIncludeDir() +
                    getCurrentPackageName() +
                    PTUtility.File_Separator;
                if(!MkDir(includedir))
                {
                    PrintError("Failed to make Directory: " + includedir);
                }
                name = includedir;
                break;
            case ID_REPORTS_PACKAGES_SUB_DIR:
                String reportsdir = PTUtility.getReportsDir() +
                    getCurrentPackageName() +
                    PTUtility.File_Separator;
                if(!MkDir(reportsdir))
                {
                    PrintError("Failed to make Directory: " + reportsdir);
                }
                name = reportsdir;
                break;
            case ID_HELP_PACKAGES_DIR:
                name = getHelpDir();
                break;
            case ID_HELP_IMAGES_PACKAGES_DIR:
                name = getHelpImagesDir();
                break;
            case ID_HELP_REDIRECT_PACKAGES_DIR:
                name = getHelpRedirectDir();
                break;
            case ID_CCM_ETC_PACKAGES_DIR:
                name = getCcmEtcDir();
                break;
            case ID_CCM_LIB_PACKAGES_DIR:
                name = getCcmLibDir();
                break;
            case ID_DB_PACKAGES_DIR:
                // The database root itself, as stored by setDatabasePath.
                name = getCcmDatabase();
                break;
            case ID_DB_PT_PACKAGES_DIR:
                name = getDbPTDir();
                break;
            case ID_DB_LIB_PACKAGES_DIR:
                name = getDbLibDir();
                break;
            case ID_CRPROCESS_PACKAGES_DIR:
                name = PTUtility.getCRProcessDir();
                break;
            case ID_ATTR_CONTROLS_PACKAGES_DIR:
                name = PTUtility.getAttributeControlsDir();
                break;
            case ID_CUSTOM_CONTROLS_PACKAGES_DIR:
                name = PTUtility.getCustomControlsDir();
                break;
            case ID_STYLES_PACKAGES_DIR:
                name = getStyleDir();
                break;
            case ID_FORMS_ADMIN_DIR:
                name = getFAdminDir();
                break;
            case ID_FORMS_USER_DIR:
                name = getFUserDir();
                break;
            case ID_INCLUDE_ADMIN_DIR:
                name = getIAdminDir();
                break;
            case ID_INCLUDE_USER_DIR:
                name = getIUserDir();
                break;
            case ID_REPORTS_ADMIN_DIR:
                name = getRAdminDir();
                break;
            case ID_REPORTS_USER_DIR:
                name = getRUserDir();
                break;
            case ID_BASE_TEMPLATES_DIR:
                name = PTUtility.getBaseTemplatesDir();
                break;
            case ID_TRIGGERS_DIR:
                name = PTUtility.getTriggersDir();
                break;
            case ID_BIN_DIR:
                name = PTUtility.getBinDir();
                break;
            case ID_CSREPORTS_PACKAGES_DIR:
                name = PTUtility.getCSReportsDir();
                break;
            case ID_FORMS_TASK_DIR:
                name = getFTaskDir();
                break;
            case ID_INCLUDE_TASK_DIR:
                name = getITaskDir();
                break;
            case ID_REPORTS_TASK_DIR:
                name = getRTaskDir();
                break;
            case ID_CRPROCESS_HELP_DIR:
                name = getCRProcessHelpDir();
                break;
            case ID_SYSTEM_DIR:
                name = PTUtility.getSystemDir();
                break;
            case ID_CLASSPATH_PACKAGES_DIR:
                name = PTUtility.getClassPathDir();
                break;
            case ID_PERL_LIB_DIR:
                // Perl folders live under PTUtility.getPerlDir() in the run area, while their
                // package side hangs off the package 'bin' folder.
                name = PTUtility.getPerlDir()
                    + "lib" + PTUtility.File_Separator;
                break;
            case ID_PERL_CS_DIR:
                name = PTUtility.getPerlDir() +
                    "ChangeSynergy" + PTUtility.File_Separator;
                break;
            case ID_JP_LDAP_DIR:
                name = getJpLdapDir();
                break;
            case ID_JP_PROCESS_DIR:
                name = getJpProcessDir();
                break;
            case ID_JP_PROCESS_TRIGGER_DIR:
                name = getJpProcessTriggerDir();
                break;
            case ID_JP_REPORT_DIR:
                name = getJpReportDir();
                break;
            case ID_JP_REPORT_BUILDER_DIR:
                name = getJpReportBuilderDir();
                break;
            case ID_JP_REPORT_CHART_DIR:
                name = getJpReportChartDir();
                break;
            case ID_JP_REQUEST_DIR:
                name = getJpRequestDir();
                break;
            case ID_JP_SEARCH_DIR:
                name = getJpSearchDir();
                break;
            case ID_JP_SERVLET_DIR:
                name = getJpServletDir();
                break;
            case ID_JP_SESSION_DIR:
                name = getJpSessionDir();
                break;
            case ID_JP_SESSION_CMFACADE_DIR:
                name = getJpSessionCmFacadeDir();
                break;
            case ID_JP_USER_DIR:
                name = getJpUserDir();
                break;
            case ID_JP_UTIL_DIR:
                name = getJpUtilDir();
                break;
            case ID_JP_UTIL_DATE_DIR:
                name = getJpUtilDateDir();
                break;
            case ID_JP_UTIL_LOGBUILDER_DIR:
                name = getJpUtilLogBuilderDir();
                break;
            case ID_JP_UTIL_VELOCITYTOOLS_DIR:
                name = getJpUtilVelocityToolsDir();
                break;
            case ID_JP_WSLET_DIR:
                name = getJpWsletDir();
                break;
            case ID_JP_ACL_DIR:
                name = getJpAclDir();
                break;
            case ID_JP_SCRIPTING_DIR:
                name = getJpScriptingDir();
                break;
            case ID_JP_ACTION_DIR:
                name = getJpActionDir();
                break;
            case ID_JP_TAGLIBS_DIR:
                name = getJpTagLibsDir();
                break;
            case ID_JP_FILTER_DIR:
                name = getJpFilterDir();
                break;
            case ID_JP_HOMEPAGE_DIR:
                name = getJpHomePageDir();
                break;
            case ID_SCRIPTS_DIR:
                name = PTUtility.getScriptsDir();
                break;
            case ID_ACL_DIR:
                name = PTUtility.getAclDir();
                break;
            case ID_SCRIPT_ACL_DIR:
                name = PTUtility.getScriptsAclDir();
                break;
            case ID_SCRIPT_LISTBOX_DIR:
                name = PTUtility.getScriptsListboxDir();
                break;
            case ID_MESSAGES_DIR:
                name = getMessagesDir();
                break;
            case ID_JP_ACCENT_DIR:
                name = getJpAccentDir();
                break;
            case ID_JP_LIFECYCLE_DIR:
                name = getJpLifecycleDir();
                break;
            case ID_JP_WEBSERVICES_DIR:
                name = getJpWebservicesDir();
                break;
            case ID_JP_TRENDS_DIR:
                name = getJpTrendsDir();
                break;
            case ID_JP_TRENDS_UTIL_DIR:
                name = getJpTrendsUtilDir();
                break;
            case ID_RELATIONSHIPS:
                name = getRelationshipsDir();
                break;
            case ID_RELATIONSHIPS_BUILT_IN:
                name = getRelationshipsBuiltInDir();
                break;
            case ID_JP_ICON:
                name = getJpIconDir();
                break;
            case ID_JP_AUDIT_DIR:
                name = getJpAuditDir();
                break;
            case ID_JP_REMOTE_DIR:
                name = getJpRemoteDir();
                break;
            case ID_JP_INTERNAL_DIR:
                name = getJpInternalDir();
                break;
            case ID_JP_INT_SERVICES_DIR:
                name = getJpIntServicesDir();
                break;
            case ID_JP_INT_SERVICES_TYPES_DIR:
                name = getJpIntServicesTypesDir();
                break;
            case ID_JP_INT_API_DIR:
                name = getJpIntApiDir();
                break;
            case ID_JP_CACHING_DIR:
                name = getJpCachingDir();
                break;
            case ID_JP_ERRORS_DIR:
                name = getJpErrorsDir();
                break;
            case ID_JS_DIR:
                name = PTUtility.getJsDir();
                break;
            case ID_CTRLUTILS_DIR:
                name = PTUtility.getCtrlUtilsDir();
                break;
            // Run-area role help folders use the lower-cased CurrentRole, matching the package
            // side.
            case ID_HELP_ROLE_DIR:
                name = getHelpDir() +
                    getCurrentRole().toLowerCase() +
                    PTUtility.File_Separator;
                break;
            case ID_HELP_ROLE_IMAGES_DIR:
                name = getHelpDir() +
                    getCurrentRole().toLowerCase() +
                    PTUtility.File_Separator + "images" +
                    PTUtility.File_Separator;
                break;
            case ID_HELP_ROLE_WWHGIFS_DIR:
                name = getHelpDir() +
                    getCurrentRole().toLowerCase() +
                    PTUtility.File_Separator + "wwhgifs" +
                    PTUtility.File_Separator;
                break;
        } // end switch

        return (name);
    } // end buildRunAreaPath

    /**
     * Reads the file as the two-argument ReadFile does and, when forceline is set, adds one more
     * separator at the end so the last line is terminated like the others. Example: lines 'a' and
     * 'b' with showcr false and forceline true give 'a', separator, 'b', separator. An empty or
     * unreadable file returns an empty string with nothing appended.
     */
    public static String ReadFile(String filename, boolean showcr, boolean forceline)
    {
        String line;
        line = ReadFile(filename, showcr);
        if(line.length() == 0)
        {
            return("");
        }
        StringBuilder contents = new StringBuilder(line);
        if(forceline)
        {
            if(showcr)
            {
                contents.append(Delimiter);
            }
            else
            {
                contents.append(PTUtility.Line_Separator);
            }
        }
        return(contents.toString());
    } // end ReadFile


    /**
     * Reads the whole file in the system character set, joining lines with Delimiter when showcr
     * is true or with the platform line separator otherwise. Open failures go through PrintError
     * and return an empty string; a read error part-way keeps the lines read so far. Callers
     * cannot tell an empty file from a missing one.
     */
    public static String ReadFile(String filename, boolean showcr)
    {
        String line;

        // build the stream
        BufferedReader in;
        try
        {
            in = new BufferedReader(
                    new InputStreamReader(new FileInputStream(filename),
                        PTUtility.getSystemData().GetJavaStringCharSet()));
        } // end try
        catch (FileNotFoundException e)
        {
            PrintError("File not found: " + filename);
            return("");
        }
        catch (SecurityException e)
        {
            PrintError("Security error while reading the file '" + filename +
                "': " + e.getMessage());
            return("");
        }
        catch (UnsupportedEncodingException e)
        {
            PrintError("Read file unsupported encoding error: " + filename);
            return("");
        }

        StringBuilder contents = new StringBuilder(128);

        try
        {
            // The separator goes before every line except the first, so none ends the text;
            // readLine has already dropped the original line endings.
            while ((line = in.readLine()) != null)
            {
                if (contents.length() > 0)
                {
                    if(showcr)
                    {
                        contents.append(Delimiter);
                    }
                    else
                    {
                        contents.append(PTUtility.Line_Separator);
                    }
                }
                contents.append(line);
            } // end of while
        } // end of try
        catch (IOException e)
        {
            PrintError("IO error whilte reading the file '" + filename +
                "': " + e.getMessage());
        } // end of catch
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {}
        }

        return (contents.toString());
    } // end ReadFile

    /**
     * Overwrites the file; returns false, after logging, if it cannot be opened or written.
     */
    public static boolean WriteFile(String filename, String value)
    {
        return (WriteFile(filename, value, false));
    } // end WriteFile


    /**
     * With append false the file is truncated first. A null value still creates or truncates the
     * file and returns true.
     */
    public static boolean WriteFile(String filename, String value, boolean append)
    {
        BufferedWriter out;
        try
        {
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename, append),
                PTUtility.getSystemData().GetJavaStringCharSet()));
        } // end try
        catch (FileNotFoundException fe)
        {
            PrintError("Write file cannot be created: " + filename);
            return (false);
        } // end FileNotFoundException catch
        catch (SecurityException e)
        {
            PrintError("Write file security error: " + filename);
            return (false);
        }
        catch (Exception e)
        {
            PrintError("Write file error: " + filename);
            return (false);
        }
        try
        {
            if(value != null)
            {
                out.write(value, 0, value.length());
            }
            out.close();
        } // end of try
        catch (Exception e)
        {
            PrintError("Write file write error: " + filename);
            try
            {
                out.close();
            }
            catch (IOException ee)
            {}
            return (false);
        }

        return (true);
    } // end WriteFile

    /**
     * Byte-for-byte copy of one file, creating missing parent folders of dest first and
     * overwriting dest. Returns false on a null name or any open or read/write failure; open
     * failures return without a message, while copy errors are logged.
     */
    public static boolean copy(String source, String dest)
    {
        if(source == null)
        {
            PrintError("Source File Name Invalid: " + source);
            return(false);
        }

        if(dest == null)
        {
            PrintError("Destination File Name Invalid: " + dest);
            return(false);
        }

        // Identical paths count as success without opening anything; opening the same file for
        // writing would truncate it before it is read.
        if(source.equals(dest))
        {
            return(true);
        }

        BufferedInputStream in;
        BufferedOutputStream out;

        // create the directory if it does not exists
        try
        {
            File destHandle = new File(dest);
            File destDir = destHandle.getParentFile();

            // A failed mkdirs is only logged; the FileOutputStream below then fails and the method
            // returns false. A dest with no parent folder makes getParentFile null, which lands in
            // the generic catch.
            if(!destDir.exists())
            {
                if(!destDir.mkdirs())
                {
                    PrintError("Failed to create directory: " +
                        destDir);
                } // end if
            } // end if

            // create the input and output streams
            in = new BufferedInputStream(
                new FileInputStream(source));
            // Closes the input stream when the output cannot be opened, then rethrows so the outer
            // catches return false.
            try
            {
                out = new BufferedOutputStream(
                    new FileOutputStream(dest));
            }
            catch (Exception e)
            {
                in.close();
                throw e;
            }
        } // end try
        catch (FileNotFoundException fe)
        {
            return(false);
        }
        catch (SecurityException e)
        {
            return(false);
        }
        catch (Exception e)
        {
            return(false);
        }

        int count;
        // Copies in 8 KB chunks; count is the number of bytes actually read, so the final partial
        // chunk is written at its real length.
        byte data[] = new byte[8192];

        try
        {
            while ((count = in.read(data)) != -1)
            {
                out.write(data, 0, count);
            }

            in.close();
            out.close();

            return(true);
        } // end try
        catch (IOException e)
        {
            PrintError("Copy Failed: " + source + " --> " + dest);
            try
            {
                in.close();
                out.close();
            }
            catch (IOException ee)
            {}
            return(false);
        } // end IOException catch
    } // end copy

    /**
     * Creates dirname and each missing ancestor one level at a time by cutting the path at every
     * separator. Example: '/a/b/' skips the leading separator, checks '/a', then '/a/b', then the
     * full string. Synchronized on the class, so concurrent calls run one at a time; returns false
     * for an empty name, a failed mkdir or an exception.
     */
    public static synchronized boolean MkDir(String dirname)
    {
        try
        {
            int start = 0;
            int pos;
            int len = dirname.length();

            if(len == 0)
            {
                return(false);
            }
            // For an absolute path the search starts after the leading separator, so the first
            // prefix checked is not an empty string.
            if(dirname.indexOf(PTUtility.File_Separator) == 0)
            {
                start += PTUtility.File_Separator.length();
            }
            while((pos = dirname.indexOf(PTUtility.File_Separator, start)) != - 1)
            {
                String dirpath = dirname.substring(0, pos);
                File dirs = new File(dirpath);
                if(!dirs.exists())
                {
                    if(!dirs.mkdir())
                    {
                        PrintError("Failed to Create Directory: " + dirpath);
                        return(false);
                    }
                }
                start = pos + PTUtility.File_Separator.length();
            }
            File dirs = new File(dirname);
            if(!dirs.exists())
            {
                if(!dirs.mkdir())
                {
                    PrintError("Failed to Create Directory: " + dirname);
                    return(false);
                }
            }
            return(true);
        }
        catch(Exception e)
        {
            PrintError("Failed to Create Directory: " + dirname);
            PrintError(e);
            return(false);
        }
    } // end MkDir

    /**
     * Decides by the file separator alone: '/' means a Unix system.
     */
    public static boolean IsUnixSystem()
    {
        if (PTUtility.File_Separator.compareTo("/") == 0)
        {
            return (true);
        }
        else
        {
            return (false);
        }
    }

    /**
     * Sends one message to three places: the logger at info level, ErrorLog (shown to the user and
     * deciding the result of install and uninstall) and StatusLog (saved to install.log).
     */
    public static void PrintError(String error)
    {
        log.info(error);
        appendErrorLog(error);
        appendStatusLog(error);
    }

    /**
     * Only logs the throwable; nothing is added to ErrorLog, so this alone does not make an
     * install or uninstall report failure.
     */
    public static void PrintError(Throwable t)
    {
        log.error(t);
    }

    /**
     * Any exception while asking the process security object, including it being unavailable, is
     * treated as no process installed.
     */
    public static boolean isCRProcessInstalled()
    {
        try
        {
            return(PTUtility.getCRProcessSecurity().isCRProcessLoaded());
        }
        catch (Exception e)
        {
            return(false);
        }
    }

    /**
     * Gives the local database admin login the process admin role in each modifiable local
     * database. It loads the current role assignments, adds the role where missing, saves only
     * when something changed, and in every case asks the privilege provider to refresh.
     */
    private static void addRoleToChangeAdmin(UserInfo info, String crProcessRole) throws CcmApiException {
        List<String> databases = ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames();
        CmRoleAssignments roleAssignments = CmRoleAssignments.forLocalModifiableDatabases(info.getToken(), databases);
        List<String> dbs = roleAssignments.getDatabases();
        boolean hasModified = false;
        for (String db : dbs) {
            String changeAdminLoginName = ServiceLocator.getLocalAdminService().getDatabaseAdmin();
            // Copied into a new list because the roles are edited and written back;
            // setCMRolesForUser runs for each database even when nothing was added.
            List<String> roles = new ArrayList<String>(roleAssignments.getCMRolesForUser(changeAdminLoginName, db));
            if (!roles.contains(crProcessRole)) {
                roles.add(crProcessRole);
                hasModified = true;
            }
            roleAssignments.setCMRolesForUser(changeAdminLoginName, db, roles);
        }
        // Saving only on change skips the write when the admin already held the role in every
        // database.
        if (hasModified) {
            roleAssignments.save();
        }
        // inform the engines about the changes above.
        ServiceLocator.cmPrivilegeProvider().performOnDemandUpdate();
    }
    
    /**
     * Accepts pname only if, after resolving '..' and links, it names a folder strictly inside the
     * packages root. Example: root '/opt/pk' and 'pkgA' give '/opt/pk/pkgA', accepted; '../etc'
     * gives '/opt/etc' and '.' gives '/opt/pk', both rejected. Null, empty or unresolvable names
     * are rejected.
     */
    private static boolean isInsidePackagesRootDir(String pname)
    {
        if(pname == null || pname.length() == 0)
        {
            return(false);
        }
        try
        {
            File base = new File(getBasePackageDir()).getCanonicalFile();
            File pkg = new File(base, pname).getCanonicalFile();
            // The second clause covers a root that is the file system root itself, where base path
            // plus separator would double the separator and the first test could not match.
            return(pkg.getPath().startsWith(base.getPath() + File.separator)
                || (base.getParentFile() == null && pkg.getParentFile() != null
                    && pkg.getPath().startsWith(base.getPath())));
        }
        catch(IOException e)
        {
            return(false);
        }
    }

    /**
     * Installs one package end to end: check the name, record state, add the packages.cfg line,
     * back up run-area files it will replace, mirror the package into its uninstall folder, copy
     * package files into the run area, handle role help files, then reload configuration. A
     * failure after packages.cfg is updated rolls back through UninstallPackage. Returns an empty
     * string on success or the HTML error page; synchronized because every step shares the static
     * fields.
     */
    public static synchronized String InstallPackage(String pname, UserInfo info, boolean getAuditListeners)
    {
        CcmApi api = new CcmApi();
        SearchIndexerThread search = null;
        boolean isCRProcess = false;
        boolean isCSReports = false;
        boolean isCustomization = false;
        boolean isPatch = false;
        AuditLogger al = null;
        boolean isAuditEnabled = PTUtility.getSystemData().adminAuditEnabled();
        // Reset per run so the work directory is cleared at most once, on the first file set
        // holding a JSP file.
        hasCheckedToDeleteWorkDir = false;

        try
        {
            // Checked before any shared state is set, so a rejected name never redirects the path
            // getters outside the packages root.
            if(!isInsidePackagesRootDir(pname))
            {
                PrintError("Invalid Package Name: " + pname);
                return (returnMessage());
            }
            setCurrentPackage(pname);
            setCurrentPackageName(pname);
            // The time stamp in the pattern MM_dd_yyyy_HH_mm_ss makes each install's backup folder
            // name unique to the second.
            setBackupName("backup_" +
                DateUtils.fileNameDateStamp("MM_dd_yyyy_HH_mm_ss"));
            setCurrentUsername(info.getUser());
            setInstallDate(new java.util.Date().toString());
            // Starts from the system roles only; getNewRoles later adds roles declared in the
            // package's .cfg before the roles column is written.
            WsRoles = null;
            setWsRoles(PTUtility.getSystemData().GetRoles());
            // Type detection reads VERSION.txt in the package root with substring tests that are
            // not exclusive, so several can be true and the last matching setPackageType below
            // wins; a file containing both CRPROCESS and PATCH records type PATCH.
            isCRProcess = isCRProcessPackage();
            isCSReports = isCSReportsPackage();
            isCustomization = isCustomizationPackage();
            isPatch = isPatchPackage();
            al = new AuditLogger();
            // One list holding pname is shared by every type entry the package matches in the
            // audit details.
            List<String> packageList = new ArrayList<String>();
            if (isAuditEnabled && getAuditListeners) {
                al.setUserId(info.getUser());
                al.setDate(new java.util.Date());
                al.setOperation(AuditConstants.OperationType.PACKAGE);
                al.setDetails(new HashMap<AuditConstants.PackageType, List<String>>());
                al.setType(AuditConstants.PackageOperation.INSTALL.name());
                packageList.add(pname);
            }
        if(isCRProcess) {
                if (isAuditEnabled && getAuditListeners) {
                    al.getDetails().put(AuditConstants.PackageType.CRPROCESS,packageList);
                }
            setPackageType("CRPROCESS");
            waitForReloadConfig = true;
            // Only one process package may be installed; a second is refused before packages.cfg
            // is touched, so no rollback is needed.
            if(isCRProcessInstalled()) {
                PrintError("A CRProcess Package is already installed");
                return (returnMessage());
            }
        }
        if(isCSReports) {
                if(isAuditEnabled && getAuditListeners) {
                    al.getDetails().put(AuditConstants.PackageType.CHANGE_REPORTS,packageList);
                }
            setPackageType("CSREPORT");
        }
        if(isCustomization){
                if(isAuditEnabled && getAuditListeners) {
                    al.getDetails().put(AuditConstants.PackageType.CUSTOMIZATION,packageList);
                }
            setPackageType("CUSTOMIZATION");
        }
        if(isPatch){
                if(isAuditEnabled && getAuditListeners) {
                    al.getDetails().put(AuditConstants.PackageType.PATCH,packageList);
                }
            setPackageType("PATCH");
        }

            // add the package to packages.cfg
            if (!updatePackageCfg(pname,  true))
        {
            // The backup folder has not been created yet, so the status log goes to the packages
            // root.
            PrintError("Failed to Update packages.cfg with: " + pname);
            writeStatusLog(getBasePackageDir());
            return (returnMessage());
        }

        // install the cr process into the databases
        if(isCRProcess)
        {
            // The process XML is installed and pushed to the databases before any run-area backup,
            // and the copy loops below skip the cr_process folder because this step handles it.
            if(!installProcess(ID_CRPROCESS_PACKAGES_DIR))
            {
                PrintError("Failed to Copy XML File to Database");
                writeStatusLog(getBackupDir(getCurrentPackageName(), getBackupName()));
                PrintError("<BR><B>AUTOMATICALLY UNINSTALLING THE PACKAGE:</B>");
                // Rollback: the package line is already in packages.cfg, so UninstallPackage can
                // find it and undo whatever was done; getAuditListeners is false, so the rollback
                // is not audited.
                return (UninstallPackage(getCurrentPackageName(), getBackupName(), rolestoString(), info, false));
            }
        }

        // uninstall the package since the backup directory could not be created
        if (buildBackupOrUninstallPath(ID_PACKAGES_DIR, true, true) == null)
        {
            // buildBackupOrUninstallPath with mkdir true creates the 'pkgA/backupName' folder
            // under the packages root and returns null if that fails.
            PrintError("Failed to Create Backup Directory: " +
                buildPackagePath(ID_PACKAGES_DIR));
            PrintError("Failed to Create Backup Directory for: " + pname);
            writeStatusLog(getBasePackageDir());
            PrintError("<BR><B>AUTOMATICALLY UNINSTALLING THE PACKAGE:</B>");
            return (UninstallPackage(getCurrentPackageName(), getBackupName(), rolestoString(), info, false));
        }

        // backup all files in the run area that will be overwritten by this package from the run area directories
        appendStatusLog("Created Backup Directory: " + PTUtility.Line_Separator +
            "     " + buildBackupOrUninstallPath(ID_PACKAGES_DIR, false, true));
        // Backup first: for each package folder, run-area files with the same names are moved, or
        // copied for database, report and ccminit files, into the backup tree so the copy step
        // does not destroy them.
        for (int i = ID_CCM_PACKAGES_DIR; i < MAX_DIR_ID; ++i)
        {
            if((isCRProcess) && (i==ID_CRPROCESS_PACKAGES_DIR))
                continue;
            if((isCSReports) && (i==ID_CSREPORTS_PACKAGES_DIR))
                continue;

            if(!fileBackup(i))
            {
                PrintError("Failed to Backup Run Area Files: " +
                    buildRunAreaPath(i));
                PrintError("Failed Backup for Package: " + pname);
                writeStatusLog(getBackupDir(getCurrentPackageName(), getBackupName()));
                PrintError("<BR><B>AUTOMATICALLY UNINSTALLING THE PACKAGE:</B>");
                return (UninstallPackage(getCurrentPackageName(), getBackupName(), rolestoString(), info, false));
            }
        }

        // install all files from the package to the uninstall directory
        for (int i = 0; i < MAX_DIR_ID; ++i)
        {
            // This loop starts at ID 0, so top-level files such as VERSION.txt are mirrored into
            // the uninstall folder too; UninstallPackage later reads both the file lists and the
            // package type from that mirror.
            if(!FileUninstallCopy(i))
            {
                PrintError("Failed to Backup Install Files from Package Directory: " +
                    buildPackagePath(i));
                PrintError("Failed to Backup Install Package: " + pname);
                writeStatusLog(getBackupDir(getCurrentPackageName(), getBackupName()));
                PrintError("<BR><B>AUTOMATICALLY UNINSTALLING THE PACKAGE:</B>");
                return (UninstallPackage(getCurrentPackageName(), getBackupName(), rolestoString(), info, false));
            }
        }
        // copy the role based help files from the package to the uninstall directory
        if(!copyHelpFiles(4))
        {
            PrintError("Failed to Backup Role Based Help Files to Uninstall Directory");
            writeStatusLog(getBackupDir(getCurrentPackageName(), getBackupName()));
            PrintError("<BR><B>AUTOMATICALLY UNINSTALLING THE PACKAGE:</B>");
            return (UninstallPackage(getCurrentPackageName(), getBackupName(), rolestoString(), info, false));
        }

        // extract all files from the package into the run area directories
        for (int i = ID_CCM_PACKAGES_DIR; i < MAX_DIR_ID; ++i)
        {
            if((isCRProcess) && (i==ID_CRPROCESS_PACKAGES_DIR))
                continue;
            if((isCSReports) && (i==ID_CSREPORTS_PACKAGES_DIR))
                continue;
            // The actual install: package files overwrite or merge into the run area; the process
            // folder is skipped for process packages and the reports folder for report packages.
            if(!FileCopy(i))
            {
                PrintError("Failed to Install Files from Package Directory: " +
                    buildPackagePath(i));
                PrintError("Failed to Install Package: " + pname);
                writeStatusLog(getBackupDir(getCurrentPackageName(), getBackupName()));
                PrintError("<BR><B>AUTOMATICALLY UNINSTALLING THE PACKAGE:</B>");
                return (UninstallPackage(getCurrentPackageName(), getBackupName(), rolestoString(), info, false));
            }
        }

        // backup help files from the run area
        if(!copyHelpFiles(0))
        {
            // Role help folders lie outside the main ID range, so their backup and copy run here
            // per role through copyHelpFiles, after the main copy.
            PrintError("Failed to Backup Role Based Help Files");
            writeStatusLog(getBackupDir(getCurrentPackageName(), getBackupName()));
            PrintError("<BR><B>AUTOMATICALLY UNINSTALLING THE PACKAGE:</B>");
            return (UninstallPackage(getCurrentPackageName(), getBackupName(), rolestoString(), info, false));
        }
        appendStatusLog("Backed Up Role Based Help Files");

        // extract help files from the package into the run area directories
        if(!copyHelpFiles(1))
        {
            PrintError("Failed to Copy Role Based Help Files");
            writeStatusLog(getBackupDir(getCurrentPackageName(), getBackupName()));
            PrintError("<BR><B>AUTOMATICALLY UNINSTALLING THE PACKAGE:</B>");
            return (UninstallPackage(getCurrentPackageName(), getBackupName(), rolestoString(), info, false));
        }
        appendStatusLog("Copied Role Based Help Files");

        // write out the installation steps in case of an error
        appendStatusLog("Installed Package: " + pname);
        // On success the full step log is saved as install.log inside the backup folder.
        writeStatusLog(getBackupDir(getCurrentPackageName(), getBackupName()));

        // return the status of this operation
        String err = "";
        // The result is fixed here from ErrorLog, before the reload steps below; errors in those
        // steps go only to the logger and do not change the returned text.
        if (getErrorLog().length() > 0)
        {
            err = returnMessage();
        }

        if(isCRProcess)
        {
            // For a process package, access is stopped while the process and its security data are
            // reloaded, and restartAccess in the finally block reopens it even if reloading fails.
            try
            {
                // disable access while the configuration changes are made
                api.stopAccess();

                try
                {
                    try {
                        // A load failure is logged but does not stop the security reload that
                        // follows.
                        ServiceLocator.processService().loadProcess();
                    } catch (IOException ioe) {
                        log.error(PTUtility.getStringProvider().getResourceString("failedToLoadProcessBecauseX",
                                                                                  ioe.getLocalizedMessage()));
                    } catch (ProcessException pe) {
                        log.error(pe.getMessage());
                    }
                    // reload the security data
                    CrProcessSecurity cr = PTUtility.getCRProcessSecurity();
                    // Cleared before loading so data from any earlier process is not mixed with
                    // the new one.
                    cr.clear();
                    cr.LoadCRProcess();

                    if(!cr.isCRProcessLoaded())
                        log.info("CR Process failed to load.");
                    else
                        // give the change admin the process admin role on every database
                        addRoleToChangeAdmin(info, cr.getProcessAdminRole());
                    // Runs whether or not the process loaded, since it follows both branches of
                    // the check above.
                    PTUtility.getSessionTable().getSearchMgr().setisCRProcessInstalled(true);
                } catch(Exception e) {
                    log.error("Failed to load security data",e);
                } finally {
                    // allow access to all other sessions again
                    api.restartAccess();
                }

                // reload the configuration files
                api.loadAllConfigurationFiles();

                // make visible the new security data
                api.ReinitializeSessions(1);
                // getSearchMgr may return null, so the indexer is woken only when one exists.
                search = PTUtility.getSessionTable().getSearchMgr();
                if(search != null)
                {
                    search.wakeUpIndexer();
                }
            }
            catch (CcmApiException apie)
            {
                log.error("Failed to Restart Session Pool:",apie);
            }
            catch(Exception e)
            {
                log.error("Failed to load Configuration data:",e);
            }

            // Reports shipped in a process package are installed afterwards; configuration is
            // reloaded again only if at least one report was installed.
            if(InstallReports(pname, info, al)) {
                api.loadAllConfigurationFiles();
            }
            waitForReloadConfig = false;
        }
        else
        {
            // For other package types waitForReloadConfig is false at this point, so configuration
            // is reloaded once here.
            try
            {
                if(!waitForReloadConfig)
                {
                    api.loadAllConfigurationFiles();
                }
            }
            catch(Exception e)
            {
                log.error("Failed to load Configuration data:",e);
            }
        }

        // set the trigger permissions
        if(!waitForReloadConfig)
        {
            // On non-Windows systems every file in the run-area triggers folder gets mode 744
            // through a shell, so the '*' is expanded by the shell; waitFor blocks until chmod
            // ends and the process streams are closed.
            if(System.getProperty("os.name").indexOf("Windows") == -1)
            {
                String triggerconfig[] = new String[3];
                triggerconfig[0] = "/bin/sh";
                triggerconfig[1] = "-c";
                triggerconfig[2] = "chmod 744 " + PTUtility.getTriggersDir() + "*";
                java.lang.Process chmod = Runtime.getRuntime().exec(triggerconfig);
                chmod.getOutputStream().close();
                chmod.waitFor();
                chmod.getInputStream().close();
                chmod.getErrorStream().close();
            }
        }
            // The audit trail is written only when the install left ErrorLog empty and auditing
            // was requested.
            if(err.length() == 0) {
                if (getAuditListeners && isAuditEnabled) {
                    al.printAuditTrail();
                    al = null;
                }
            }

        return (err);
        }
        catch(Exception e)
        {
            // An unexpected exception skips the rollback and ends at the generic messages below,
            // which ask for an uninstall before reinstalling.
            log.error("Failed to Install Package:",e);
        }
        finally
        {
            waitForReloadConfig = false;
        }
        log.info("UNINSTALL THE PACKAGE BEFORE REINSTALLING!!!");
        log.info("Failed to Install Package: " + pname);
        return (returnMessage());
    }
          
    /**
     * Installs each report file in the package's cs_reports folder through ReportMgr, skipping
     * names for which DbUtils.doesPackageExist is true. Returns true if at least one report
     * installed, which tells InstallPackage to reload configuration. Successful names go into the
     * CHANGE_REPORTS audit list when auditing is on; a missing folder returns false.
     */
    private static boolean InstallReports(String pname, UserInfo info, AuditLogger al) {
        log.info("Installing Reports for: "+ pname);
        boolean retStatus = false;
        String csReportDir = buildPackagePath(ID_CSREPORTS_PACKAGES_DIR);
        String[] list =null;
        boolean isAudit = PTUtility.getSystemData().adminAuditEnabled();
        try {
            File dir = new File(csReportDir);

            if (!dir.isDirectory())
            {
                return(retStatus);
            }
            list = dir.list();
            for(int i=0; i<list.length; i++){
                String reportName = list[i];
                log.info("Installing Torlavex Change report: "+reportName);
                // Sub-folders are ignored; only plain files are treated as report packages.
                if (new File(csReportDir+reportName).isFile()){

                    if(DbUtils.doesPackageExist(reportName)){
                        log.info("A Torlavex Change report package already exists with this name: "+reportName);
                    } else{
                       ReportMgr rpt = new ReportMgr();
                       // The report manager's own auditing is off; successes are recorded in this
                       // install's audit logger instead.
                       rpt.setEnableAudit(false);
                       PTError err = new PTError();
                       boolean forceDeleteReport = false;
                       // A report can both fail and set a fatal error, in which case both log
                       // messages below appear.
                       boolean install = rpt.InstallCSReport(reportName, info.getToken(), err, forceDeleteReport);
                       if(install) {
                           retStatus = true;
                           if (isAudit) {
                               List<String> packageListInner = (List<String>)al.getDetails().get(AuditConstants.PackageType.CHANGE_REPORTS);
                               if(packageListInner == null) {
                                   packageListInner = new ArrayList<String>();
                                   al.getDetails().put(AuditConstants.PackageType.CHANGE_REPORTS,packageListInner);
                               }
                               packageListInner.add(DbUtils.extractPackageName(reportName));
                           }
                       } else{
                           log.info("Failed to Install Torlavex Change Report: "+reportName);
                       }
                       if(err.isFatalError()){
                           log.info("Failed to Install Torlavex Change Report: "+reportName);
                           log.info(err.getMessage());
                       }
                       rpt = null;
                       err = null;
                    }
                }
            }
        } catch (Exception e) {
            log.info("Install directory access failure: " + csReportDir);
            log.error(e);
        }
        // Resets the shared package fields to pname before returning, so steps after this one
        // resolve paths for this package.
        setCurrentPackage(pname);
        setCurrentPackageName(pname);
        return retStatus;
    }


    /**
     * Adds pname to the audit list for the package's type, creating the list on first use. Unlike
     * InstallPackage, the first matching type in the order CRPROCESS, CSREPORT, CUSTOMIZATION,
     * PATCH wins. The type is read from VERSION.txt under CurrentPackage, so CurrentPackage must
     * already point at this package.
     */
    private static void collectPackageName(String pname,Map<AuditConstants.PackageType,List<String>> map) {
        List<String> packageListInner = null;
        if (isCRProcessPackage()) {
            packageListInner = map.get(AuditConstants.PackageType.CRPROCESS);
            if(packageListInner == null) {
                packageListInner = new ArrayList<String>();
                map.put(AuditConstants.PackageType.CRPROCESS,packageListInner);
            }
            packageListInner.add(pname);
        } else if(isCSReportsPackage()) {
            packageListInner = map.get(AuditConstants.PackageType.CHANGE_REPORTS);
            if(packageListInner == null) {
                packageListInner = new ArrayList<String>();
                map.put(AuditConstants.PackageType.CHANGE_REPORTS,packageListInner);
            }
            packageListInner.add(pname);
        } else if (isCustomizationPackage()) {
            packageListInner = map.get(AuditConstants.PackageType.CUSTOMIZATION);
            if(packageListInner == null) {
                packageListInner = new ArrayList<String>();
                map.put(AuditConstants.PackageType.CUSTOMIZATION,packageListInner);
            }
            packageListInner.add(pname);
        } else if(isPatchPackage()) {
            packageListInner = map.get(AuditConstants.PackageType.PATCH);
            if(packageListInner == null) {
                packageListInner = new ArrayList<String>();
                map.put(AuditConstants.PackageType.PATCH,packageListInner);
            }
            packageListInner.add(pname);
        }
    }

    /**
     * Uninstalls the '|'-separated packages in pnames, with backupnames and rolelist in the same
     * order. Two passes run over packages.cfg, newest line first: the first removes each selected
     * package's .cfg and its pt.cfg merge entry and reloads configuration; the second removes and
     * restores run-area files, help files and the uninstall mirror. Returns an empty string or the
     * HTML error page; a second-pass failure returns at once and asks for manual cleanup.
     */
    public static synchronized String UninstallPackage(String pnames, String backupnames,
      String rolelist, UserInfo info, boolean getAuditListeners)
    {
        boolean isAuditEnabled = PTUtility.getSystemData().adminAuditEnabled();
        CcmApi api = null;
        String pname, pname_backup = null, pname_roles = null, err = "";
        int i, j, len, len2, hit;
        Vector packages;
        AuditLogger al = new AuditLogger();
        boolean isCRProcess = false;
        boolean isCSReports = false;
        boolean isCRProcessUninstalled = false;
        hasCheckedToDeleteWorkDir = false;

        try
        {
            api = new CcmApi();
            // The three arrays are matched by index, so the i-th backup name and role list belong
            // to the i-th package name; backupnames and rolelist need at least as many entries as
            // pnames.
            String[] pnames_array = PTUtility.parseValuesMultiDelim(pnames, "|");
            String[] backupnames_array = PTUtility.parseValuesMultiDelim(backupnames, "|");
            String[] rolelist_array = PTUtility.parseValuesMultiDelim(rolelist, "|");
            len = pnames_array.length;
            // Column 1 of packages.cfg: one name per installed package, in install order.
            packages = getInstalledPackageList(1);
            Map<AuditConstants.PackageType,List<String>> map = new HashMap<AuditConstants.PackageType,List<String>>();
            if (isAuditEnabled && getAuditListeners) {
                al.setUserId(info.getUser());
                al.setDate(new java.util.Date());
                al.setOperation(AuditConstants.OperationType.PACKAGE);
                al.setDetails(new HashMap<AuditConstants.PackageType, List<String>>());
                map = al.getDetails();
                al.setType(AuditConstants.PackageOperation.UNINSTALL.name());
            }
            // remove the package cfg files
            len2 = packages.size();
            // Walking from the last line backwards undoes later installs before earlier ones, so a
            // package's backup is restored only after packages installed on top of it have put
            // their own backups back.
            for (j = len2 - 1; j > -1; --j)
            {
                pname = (String)packages.elementAt(j);
                try
                {
                    for (i = 0; i < len; ++i)
                    {
                        if (pname.equals(pnames_array[i]))
                        {
                            // CurrentPackageName must be set here because remove compares each
                            // file against the package's .cfg name when deciding whether to strip
                            // the pt.cfg entry.
                            setCurrentPackage(pnames_array[i] +
                                PTUtility.File_Separator + "uninstall");
                            setCurrentPackageName(pnames_array[i]);
                            setBackupName(backupnames_array[i]);
                            setWsRoles(rolelist_array[i]);
                            // remove the package cfg file
                            Vector vec = new Vector();
                            vec.add(getCurrentPackageName() + ".cfg");
                            // Deletes the package .cfg from the run-area wsconfig folder and
                            // removes its name from pt.cfg's merge list.
                            remove(ID_WSCONFIG_PACKAGES_DIR, vec);
                            if (isAuditEnabled && getAuditListeners) {
                                collectPackageName(pnames_array[i], map);
                            }
                            break;
                        }
                    }
                }
                catch(Exception e)
                {
                    log.error("Failed to load Configuration data",e);
                }
            } // end for

            try
            {
                // Reloaded once after all selected .cfg files are gone and before any other
                // run-area file is touched.
                api.loadAllConfigurationFiles();
            }
            catch(Exception e)
            {
                log.error("Failed to load Configuration data:",e);
            }

            // get the current package data
            for (j = len2 - 1; j > -1; --j)
            {
                // Second pass: only packages named in pnames are processed; all others are skipped
                // with continue.
                hit = 0;
                pname = (String)packages.elementAt(j);
                for (i = 0; i < len; ++i)
                {
                    if (pname.equals(pnames_array[i]))
                    {
                        // assign the current backup name
                        hit = 1;
                        pname = pnames_array[i];
                        pname_backup = backupnames_array[i];
                        pname_roles = rolelist_array[i];
                        break;
                    }
                }
                if(hit == 1)
                {
                    // From here on CurrentPackage is 'pkgA/uninstall', so buildPackagePath and
                    // getInstallFiles read the mirror made at install time and the file lists
                    // match what was installed.
                    setCurrentPackage(pname +
                        PTUtility.File_Separator + "uninstall");
                    setCurrentPackageName(pname);
                    setBackupName(pname_backup);
                    // Roles are reset and reloaded from the list passed in, so help files are
                    // handled for the roles recorded at install time.
                    WsRoles = null;
                    setWsRoles(pname_roles);
                }
                else
                {
                    continue;
                }

                // determine the type of package to uninstall
                isCRProcess = isCRProcessPackage();
                // Both checks read VERSION.txt from the uninstall mirror; it is there because the
                // mirror loop in InstallPackage includes ID 0.
                isCSReports = isCSReportsPackage();

                // disable the CRProcess
                if(isCRProcess)
                {
                    isCRProcessUninstalled = true;
                    // For a process package the system process files are deleted first, and the
                    // loops below skip the cr_process folder.
                    if(!uninstallProcess(ID_CRPROCESS_PACKAGES_DIR))
                    {
                        PrintError("Failed to Disable The ChangeRequest Process");
                        return (returnMessage());
                    }
                }

                // remove the package from packages.cfg
                if (!updatePackageCfg(pname, false))
                {
                    // packages.cfg is updated before any file is removed, so a failure after this
                    // leaves the package unlisted and needing manual cleanup, as the messages say.
                    PrintError("Failed to Update packages.cfg by removing: " + pname);
                    PrintError("MANUALLY UNINSTALL THE PACKAGE!!!");
                    PrintError("Failed to Update packages.cfg by removing: " + pname);
                    return (returnMessage());
                }

                // remove the package files from the run area
                for (i = ID_CCM_PACKAGES_DIR; i < MAX_DIR_ID; ++i)
                {
                    if((isCRProcess) && (i==ID_CRPROCESS_PACKAGES_DIR))
                        continue;
                    if((isCSReports) && (i==ID_CSREPORTS_PACKAGES_DIR))
                        continue;
                    // Deletes run-area files whose names appear in each mirrored folder; remove
                    // returns false only on an unexpected exception.
                    if (!FileRemove(i))
                    {
                        PrintError("Failed to Remove Package Files in Directory: " +
                                buildRunAreaPath(i));
                        PrintError("MANUALLY REMOVE THE PACKAGE FILES!!!");
                        PrintError("Failed to Remove Package Files for: " +
                            pname);
                        return (returnMessage());
                    }
                } // end for

                // restore the backed up files from the backup
                // directories into the run area directories
                for (i = ID_CCM_PACKAGES_DIR; i < MAX_DIR_ID; ++i)
                {
                    if((isCRProcess) && (i==ID_CRPROCESS_PACKAGES_DIR))
                        continue;
                    // Moves backed-up files back into the run area; only files that have a backup
                    // copy are moved, so files new with the package stay deleted.
                    if(!fileRestore(i))
                    {
                        PrintError("Failed to Restore Run Area Files: " +
                            buildBackupOrUninstallPath(i, false, true));
                        PrintError("MANUALLY RESTORE THE RUN AREA FILES!!!");
                        PrintError("Failed to Restore Run Area Files: " +
                            pname);
                        return (returnMessage());
                    }
                } // end for

                // remove the role based help files from the run area directories
                if(!copyHelpFiles(2))
                {
                    PrintError("Failed to Remove all Role Based Help Files");
                    PrintError("MANUALLY REMOVE THE RUN AREA FILES!!!");
                    return (returnMessage());
                }

                // extract old role based help files from the backup directories into the run area directories
                if(!copyHelpFiles(3))
                {
                    PrintError("Failed to Restore all Role Based Help Files");
                    PrintError("MANUALLY RESTORE THE RUN AREA FILES!!!");
                    return (returnMessage());
                }

                // remove the files from the uninstall directory
                if(!uninstallRemove())
                {
                    // uninstallRemove deletes the mirror's files folder by folder; single deletion
                    // failures are only logged there.
                    PrintError("MANUALLY REMOVE THE PACKAGE UNINSTALL DIRECTORY!!!");
                    return (returnMessage());
                }

                // remove the role based help files from the uninstall directory
                if(!copyHelpFiles(5))
                {
                    // Role help files in the mirror are removed here because the help IDs lie
                    // outside uninstallRemove's loop.
                    PrintError("Failed to Remove Role Based Help Files from Uninstall Directory");
                    return (returnMessage());
                }

               // Deletes folders named after the package anywhere under
               // PTUtility.getTemplatesDir(); File.delete fails on a non-empty folder, and that
               // failure is reported.
               removePackageNameDirectories(new File(PTUtility.getTemplatesDir()),pname)  ;

            }

            // restart the session pool of running sessions to make visible
            // the new security data
            if(isCRProcessUninstalled)
            {
                // Process teardown after all packages: access is stopped with the configured
                // delay, security data and the process are unloaded, and restartAccess runs in
                // finally so sessions reopen even if teardown throws.
                try
                {
                    // stop the access to prevent other sessions
                    // from overwriting
                    api.stopAccessWithWait(PTUtility.getSystemData().GetConfigFilesDelay());
                    //reset the data
                    PTUtility.getCRProcessSecurity().clear();
                    PTUtility.getSessionTable().getSearchMgr().setisCRProcessInstalled(false);
                    ServiceLocator.processService().unloadProcess();
                }
                catch(Exception e) {
                	log.error(e);
                }
                finally {
                    // allow access to all other sessions again
                    api.restartAccess();

                }
                api.ReinitializeSessions(2);
            }
            // Runs on every uninstall that gets this far; it may throw, and the outer catch then
            // reports the failure.
            cleanSystemFolders(info);
        }
        catch (Exception e)
        {
            // Unexpected exceptions go into ErrorLog, so the return below becomes the error page.
            PrintError("Failed to Uninstall Package: " + e);
            PrintError(e);
            PrintError("MANUALLY UNINSTALL THE PACKAGE!!!");
            PrintError("Failed to Uninstall Package: " + pnames);
        }

            // list all the packages uninstalled.
            if (isAuditEnabled && getAuditListeners) {
                // Unlike InstallPackage, the audit trail is printed here whether or not errors
                // occurred.
                al.printAuditTrail();
                al = null;
            }
            // return the status of this operation
        if (getErrorLog().length() > 0)
        {
            err = returnMessage();
        }
        return (err);
    } // end UninstallPackage

    /**
     * Uninstall for a single report package: removes the packages.cfg line first, then the package
     * .cfg, reloads configuration, and removes and restores run-area and help files as
     * UninstallPackage does. Auditing follows the system setting alone, and the trail is printed
     * only when ErrorLog stayed empty.
     */
    public static synchronized String UninstallReportPackage(String pname, String backupname, String rolelist, UserInfo info) {
        try {
            boolean isAuditEnabled = PTUtility.getSystemData().adminAuditEnabled();
            setCurrentPackage(pname +
                PTUtility.File_Separator + "uninstall");
            setCurrentPackageName(pname);
            setBackupName(backupname);
            WsRoles = null;
            setWsRoles(rolelist);
            AuditLogger al = new AuditLogger();
            if (isAuditEnabled) {
                al.setUserId(info.getUser());
                al.setDate(new java.util.Date());
                al.setOperation(AuditConstants.OperationType.PACKAGE);
                al.setDetails(new HashMap<AuditConstants.PackageType, List<String>>());
                al.setType(AuditConstants.PackageOperation.UNINSTALL.name());
                List<String> packageListInnerPackage  = new ArrayList<String>();
                packageListInnerPackage.add(pname);
                al.getDetails().put(AuditConstants.PackageType.CHANGE_REPORTS,packageListInnerPackage);
            }
            if (!updatePackageCfg(pname, false))
            {
                PrintError("Failed to Update packages.cfg by removing: " + pname);
                PrintError("MANUALLY UNINSTALL THE PACKAGE!!!");
                PrintError("Failed to Update packages.cfg by removing: " + pname);
                return (returnMessage());
            }

            try
            {
                Vector vec = new Vector();
                vec.add(getCurrentPackageName() + ".cfg");
                remove(ID_WSCONFIG_PACKAGES_DIR, vec);
                CcmApi api = new CcmApi();
                api.loadAllConfigurationFiles();
            }
            catch(Exception e)
            {
                log.error("Failed to load Configuration data:",e);
            }

            // remove the package files from the run area
            for (int i = ID_CCM_PACKAGES_DIR; i < MAX_DIR_ID; ++i)
            {
                // The reports folder is skipped on removal but not in the restore loop below.
                if (i == ID_CSREPORTS_PACKAGES_DIR) continue;
                if (!FileRemove(i))
                {
                    PrintError("Failed to Remove Package Files in Directory: " + buildRunAreaPath(i));
                    PrintError("MANUALLY REMOVE THE PACKAGE FILES!!!");
                    PrintError("Failed to Remove Package Files for: " + pname);
                    return (returnMessage());
                }
            }

            // restore the backed up files from the backup directories
            for (int i = ID_CCM_PACKAGES_DIR; i < MAX_DIR_ID; ++i)
            {
                if (!fileRestore(i))
                {
                    PrintError("Failed to Restore Run Area Files: " + buildBackupOrUninstallPath(i, false, true));
                    PrintError("MANUALLY RESTORE THE RUN AREA FILES!!!");
                    PrintError("Failed to Restore Run Area Files: " + pname);
                    return (returnMessage());
                }
            }

            // remove the role based help files from the run area directories
            if (!copyHelpFiles(2))
            {
                PrintError("Failed to Remove all Role Based Help Files");
                PrintError("MANUALLY REMOVE THE RUN AREA FILES!!!");
                return (returnMessage());
            }

            // extract old role based help files from the backup directories into the run area directories
            if (!copyHelpFiles(3))
            {
                PrintError("Failed to Restore all Role Based Help Files");
                PrintError("MANUALLY RESTORE THE RUN AREA FILES!!!");
                return (returnMessage());
            }

            // remove the files from the uninstall directory
            if (!uninstallRemove())
            {
                PrintError("MANUALLY REMOVE THE PACKAGE UNINSTALL DIRECTORY!!!");
                return (returnMessage());
            }
            if (!copyHelpFiles(5))
            {
                PrintError("Failed to Remove Role Based Help Files from Uninstall Directory");
                return (returnMessage());
            }
            removePackageNameDirectories(new File(PTUtility.getTemplatesDir()),pname);

            cleanSystemFolders(info);

            // return the status of this operation
            if (getErrorLog().length() > 0)
            {
                return (returnMessage());
            }else {
                if (isAuditEnabled) {
                    al.printAuditTrail();
                }
            }
        }
        catch (Exception e)
        {
            PrintError("Failed to Uninstall Package: " + e);
            PrintError(e);
            PrintError("MANUALLY UNINSTALL THE PACKAGE!!!");
            PrintError("Failed to Uninstall Package: " + pname);
            return (returnMessage());
        }

        return ("");
    }

    /**
     * Asks FolderMgr, for this user, to drop unreferenced members from system folders; the removed
     * list is logged only in debug mode.
     */
    private static void cleanSystemFolders(UserInfo info)
            throws FolderOperationException {
        List<String> removed = FolderMgr.getInstance(info).cleanSystemFolders();
        if (PTUtility.getDebug()) {
            log.info("Removed unreferenced members from system folders: " + removed);
        }
    }

    /**
     * Lists the plain files, not sub-folders, of the package-side folder for an ID under wherever
     * CurrentPackage points; sub-folders are skipped because each has its own ID. Callers check
     * the folder exists first, since File.list returns null for a missing folder and the loop
     * would then throw.
     */
    private static Vector<String> getInstallFiles(int dir_id)
    {
        String[] list;
        String packagedir = buildPackagePath(dir_id);
        String curpath;
        Vector<String> vec = new Vector<String>();

        try
        {
            File pkgdir = new File(packagedir);
            list = pkgdir.list();
        }
        catch (Exception e)
        {
            PrintError("Install directory not found: " + packagedir);
            return(vec);
        }

        for (int i = 0; i < list.length; ++i)
        {
            try
            {
                curpath = packagedir + list[i];
                File curfile = new File(curpath);
                if(curfile.isFile())
                {
                    vec.addElement(list[i]);
                }
            } // end try
            catch (Exception e)
            {
                PrintError("Install directory read error: " + packagedir);
            } // end of catch
        } // for i

        return(vec);
    } // end getInstallFiles


    /**
     * Installs one package folder into its run-area folder; a folder the package lacks is recorded
     * as a status line and counts as success.
     */
    private static boolean FileCopy(int dir_id)
    {
        try
        {
            if(!(new File(buildPackagePath(dir_id)).exists()))
            {
                appendStatusLog("Package does not contain a Directory: " +
                    PTUtility.Line_Separator +
                    "     " + buildPackagePath(dir_id));
                return(true);
            }

            if(!copy(dir_id, getInstallFiles(dir_id)))
            {
                PrintError("Failed to Copy all Files to the " +
                    "Run Area Directory: " +
                    buildRunAreaPath(dir_id));
                return(false);
            }
        } // end try
        catch(Exception x)
        {
            PrintError("Failed to Install Package Directory: " +
                buildPackagePath(dir_id));
            return(false);
        }
        appendStatusLog("Successfully Installed Package Files from: " +
            PTUtility.Line_Separator + "     " + buildPackagePath(dir_id) +
            PTUtility.Line_Separator +
            " --> " +
            PTUtility.Line_Separator + "     " + buildRunAreaPath(dir_id));

        return(true);
    } // end FileCopy


    /**
     * Mirrors one package folder into the uninstall tree; files are copied, not moved, so the
     * package folder stays intact for the later FileCopy step.
     */
    private static boolean FileUninstallCopy(int dir_id)
    {
        Vector<String> files;
        try
        {
            if(!(new File(buildPackagePath(dir_id)).exists()))
            {
                appendStatusLog("Package does not contain a Directory: " +
                    PTUtility.Line_Separator +
                    "     " + buildPackagePath(dir_id));
                return(true);
            }

            files = getInstallFiles(dir_id);
            if(!uninstallCopy(dir_id, files))
            {
                PrintError("Failed to Copy all Files to the " +
                    "Uninstall Directory: " +
                    buildBackupOrUninstallPath(dir_id, false, false));
                return(false);
            }
        } // end try
        catch(Exception x)
        {
            PrintError("Failed to Install Package Directory: " +
                buildPackagePath(dir_id));
            return(false);
        }
        appendStatusLog("Successfully Installed Package Files from: " +
                PTUtility.Line_Separator + "     " + buildPackagePath(dir_id) +
            PTUtility.Line_Separator +
            " --> " +
            PTUtility.Line_Separator + "     " +
            buildBackupOrUninstallPath(dir_id, false, false));

        // After a successful copy, a .jsp or .jspf among the files clears the work directory, at
        // most once per run.
        checkToDeleteWorkDir(files);

        return(true);
    } // end FileUninstallCopy

    /**
     * Removes from the run area the files listed in one package-side folder; during uninstall that
     * folder is the mirror.
     */
    private static boolean FileRemove(int dir_id)
    {
        try
        {
            if(!(new File(buildPackagePath(dir_id)).exists()))
            {
                return(true);
            }

            if(!remove(dir_id, getInstallFiles(dir_id)))
            {
                PrintError("Failed to Remove all Files in the " +
                    "Run Area Directory: " +
                    buildRunAreaPath(dir_id));
                return(false);
            }
        } // end try
        catch(Exception x)
        {
            PrintError("Failed to Uninstall Package Directory: " +
                buildPackagePath(dir_id));
            return(false);
        }

        return(true);
    } // end FileRemove


    /**
     * Backs up the run-area files that the package is about to install over in one folder; a
     * folder the package lacks needs no backup.
     */
    private static boolean fileBackup(int dir_id)
    {
        try
        {
            if(!(new File(buildPackagePath(dir_id)).exists()))
            {
                appendStatusLog("Package does not contain a Directory: " +
                    PTUtility.Line_Separator +
                    "     " + buildPackagePath(dir_id));
                return(true);
            }

            if(!backup(dir_id, getInstallFiles(dir_id)))
            {
                PrintError("Failed to Backup Run Area Directory: " +
                    buildRunAreaPath(dir_id));
                return(false);
            }
        } // end try
        catch(Exception x)
        {
            PrintError("Failed to Backup Package Directory: " +
                buildPackagePath(dir_id));
            return(false);
        }
        appendStatusLog("Successfully Backed Up Run Area Directory: " +
                PTUtility.Line_Separator + "     " +
            buildRunAreaPath(dir_id));

        return(true);
    } // end fileBackup

    /**
     * Walks IDs 0 to MAX_DIR_ID - 1 and empties each mirrored folder; a failure in one folder is
     * logged and the loop goes on, and only an unexpected exception returns false.
     */
    private static boolean uninstallRemove()
    {
        try
        {
            for (int i = 0; i < MAX_DIR_ID; ++i)
            {
                if(!uninstallRemove(i))
                {
                    PrintError("Failed to Remove Files: " +
                        buildPackagePath(i));
                }
            } // for
        } // end try
        catch(Exception x)
        {
            PrintError("Failed to Remove Uninstall Directory: " +
                buildPackagePath(ID_PACKAGES_DIR));
            return(false);
        }

        return(true);
    } // end uninstallRemove

    private static boolean fileRestore(int dir_id)
    {
        try
        {
            // if restoring a directory that does not exist in the package directory
            // no need to do anything
            if(!(new File(buildPackagePath(dir_id)).exists()))
            {
                return(true);
            }
            // The file list comes from the mirror, so only names the package installed are looked
            // up in the backup.
            if(!restore(dir_id, getInstallFiles(dir_id)))
            {
                PrintError("Failed to Restore all Files in Run Area Directory from: " +
                    buildBackupOrUninstallPath(dir_id, false, true));
                return(false);
            }
        } // end try
        catch(Exception x)
        {
            PrintError("Failed to Restore Run Area Directory: " +
                buildBackupOrUninstallPath(dir_id, false, true));
            return(false);
        }

        return(true);
    } // end fileRestore

    /**
     * True when a line of packages.cfg starts with pname followed by '|'. Requiring both the line
     * start and the '|' keeps 'pkg' from matching 'pkg2|...' or a name in another column.
     */
    private static boolean packageIsInstalled(String pnames_file,
      String pname_new)
    {
        if(pnames_file.startsWith(pname_new + "|") ||
          (pnames_file.indexOf(PTUtility.Line_Separator + pname_new + "|") != -1))
        {
            return(true);
        }
        return(false);
    }

    /**
     * Cuts the whole line for pName out of the packages.cfg text. Example: 'a|x', separator,
     * 'b|y', separator with 'b' finds start at 'b' and end just past the following separator,
     * leaving 'a|x' and its separator. A name not found leaves the text unchanged.
     */
    private static String deletePackageFromPackageCfg(String pnames_file,
      String pName_remove)
    {
        int start, end;

        if(pnames_file.indexOf(pName_remove + "|") == 0)
        {
            start = 0;
        }
        else
        {
            start = pnames_file.indexOf(PTUtility.Line_Separator + pName_remove + "|");

            // package not found
            if(start == -1)
            {
                return(pnames_file);
            }
            start += PTUtility.Line_Separator.length();
        }

        // Depends on the line ending with a separator; updatePackageCfg reads the file with
        // forceline, so even the last line has one.
        end = pnames_file.indexOf(PTUtility.Line_Separator, start) +
            PTUtility.Line_Separator.length();

        return(pnames_file.substring(0, start) +
            pnames_file.substring(end));
    }

    /**
     * Adds roles declared in the package's .cfg to WsRoles. A role line must contain '[ROLE]'
     * after its first character, not start with '#', and carry '[NAME]' and '[/NAME]'; the text
     * between the name tags is taken, so '  [ROLE][NAME]Tester[/NAME]' yields 'Tester'. A missing
     * file adds nothing; a read error is reported.
     */
    private static void getNewRoles()
    {
        BufferedReader in;
        String line;
        String cfgfile = getWsConfigPackagesDir() +
            getCurrentPackageName() + ".cfg";

        try
        {
            File filename = new File(cfgfile);
            if(!filename.exists())
            {
                return;
            }

            in = new BufferedReader(
                    new InputStreamReader(
                    new FileInputStream(cfgfile),
                    PTUtility.getSystemData().GetJavaStringCharSet()));
            StringBuilder rolelist = new StringBuilder("");
            while ((line = in.readLine()) != null)
            {
                if(line.length() <= 0)
                {
                    continue;
                }
                String ROLE = "[ROLE]";
                if((line.indexOf(ROLE) > 0) && (line.charAt(0) != '#'))
                {
                    String name = "[NAME]";
                    int index = line.indexOf(name);
                    int index2 = line.indexOf("[/NAME]");
                    if(index < 0 || index2 < 0)
                    {
                        continue;
                    }
                    int start = index + name.length();
                    if(rolelist.length() > 0)
                    {
                        rolelist.append(",");
                    }
                    rolelist = rolelist.append(line.substring(start,
                        index2));
                }
            } // end while
            in.close();
            // Goes through setWsRoles, so a role already held from the system roles is not added
            // twice.
            setWsRoles(rolelist.toString());
        }
        catch (Exception e)
        {
            PrintError("Failed to read configuration file: " +
                cfgfile);
        }
    }

    /**
     * Adds (write true) or removes (write false) the package line in packages.cfg. Adding fails if
     * the name is already listed; removing fails if it is not listed, and an empty file is simply
     * rewritten empty. Any exception is reported and returns false.
     */
    private static boolean updatePackageCfg(String pName, boolean write)
    {
        String pnames_file;
        String pnames_file_new;
        String pName_file;

        try
        {
            pName_file = getBasePackageDir() + PackageFile;
            // forceline ends the text with a line separator, so an appended line starts on a fresh
            // line and deletePackageFromPackageCfg can find the end of the last line.
            pnames_file = ReadFile(pName_file, false, true);
            if(pnames_file == null)
            {
                pnames_file = "";
            }
            if(write == true)
            {
                // package was already installed
                if(packageIsInstalled(pnames_file, pName))
                {
                    PrintError("Package Already Installed: " + pName);
                    return(false);
                }

                // Runs before the line is built so the roles column covers roles from the package
                // .cfg as well as the system roles.
                getNewRoles();
                StringBuilder pnames = new StringBuilder(pnames_file);
                // Usually skipped because forceline already ended the text with a separator; a
                // separator is added only when the text does not end in a newline character.
                if((pnames_file.length() > 0) &&
                  (pnames_file.charAt(pnames_file.length() - 1) != '\n'))
                {
                    pnames.append(PTUtility.Line_Separator);
                }
                // Line layout: name, backup name, roles, user, install date and type, separated by
                // Delimiter, for example 'pkgA', 'backup_X', 'Admin,Tester', the user, the date
                // and 'PATCH'.
                pnames.append(pName);
                pnames.append(Delimiter);
                pnames.append(getBackupName());
                pnames.append(Delimiter);
                pnames.append(rolestoString());
                pnames.append(Delimiter);
                pnames.append(getCurrentUsername());
                pnames.append(Delimiter);
                pnames.append(getInstallDate());
                pnames.append(Delimiter);
                pnames.append(getPackageType());
                pnames.append(PTUtility.Line_Separator);
                return(WriteFile(pName_file, pnames.toString()));
            }
            else
            {
                // packages.cfg is empty, write it out empty
                if(pnames_file.length() == 0)
                {
                    return(WriteFile(pName_file, ""));
                }
                if(!packageIsInstalled(pnames_file, pName))
                {
                    PrintError("Package is not Installed: " + pName);
                    return(false);
                }
                pnames_file_new = deletePackageFromPackageCfg(pnames_file, pName);
                return(WriteFile(pName_file, pnames_file_new));
            }

        } // end of try
        catch (Exception e)
        {
            PrintError("Package File Read/Write Error: " + e);
            PrintError(e);
            return(false);
        }
    } // end updatePackageCfg

    /**
     * Merges ccminit entries instead of overwriting: each entry of the package file not already
     * found in the destination text is appended on its own line. An empty source leaves the
     * destination untouched and counts as success.
     */
    private static boolean mergeCcminit(String srcfile, String destfile)
    {
        try
        {
            int start = 0, pos = 0;
            // Read with showcr true, so lines come back joined by Delimiter, the separator the
            // loop below splits on.
            String srcstr = ReadFile(srcfile, true);

            if(srcstr.length() == 0)
            {
                return(true);
            }

            String deststr = ReadFile(destfile, false);
            StringBuilder destbuf = new StringBuilder(deststr);

            // make sure the destination ends with an eol
            if(deststr.charAt(deststr.length() - 1) != '\n')
            {
                destbuf.append(PTUtility.Line_Separator);
            }

            while ((pos = srcstr.indexOf(Delimiter, start)) != -1)
            {
                String search = srcstr.substring(start, pos);
                // A plain substring test: an entry is skipped if its text occurs anywhere in the
                // destination, even inside a longer line.
                if(deststr.indexOf(search) < 0)
                {
                    destbuf.append(search);
                    destbuf.append(PTUtility.Line_Separator);
                    appendStatusLog("Adding ccminit Entry: " +
                        search);

                }
                start = pos + Delimiter.length();
            }
            if(!WriteFile(destfile, destbuf.toString()))
            {
                return(false);
            }
            return(true);
        } // end of try
        catch (Exception e)
        {
            PrintError("Failed to Merge ccminit File: " + e);
            PrintError(e);
            return(false);
        }
    } // end mergeCcminit

    /**
     * Tests whether srch is one of the '|'-separated names in list by wrapping both in '|'.
     * Example: list 'a.cfg|b.cfg' and srch 'b.cfg' look for '|b.cfg|' in '|a.cfg|b.cfg|' and
     * match, while 'b' would not match 'b.cfg'. A null or empty list contains nothing.
     */
    private static boolean packageExistsInList(String list, String srch)
    {
        if((list != null) && (list.length() > 0))
        {
            StringBuilder sb = new StringBuilder();
            sb.append("|");
            sb.append(list);
            sb.append("|");

            StringBuilder sb_srch = new StringBuilder();
            sb_srch.append("|");
            sb_srch.append(srch);
            sb_srch.append("|");

            if(sb.toString().indexOf(sb_srch.toString()) != -1)
            {
                return(true);
            }
            else
            {
                return(false);
            }
        }
        return(false);
    }

    /**
     * Adds fname to the list between '[CFG_MERGE]' and '[/CFG_MERGE]' on each uncommented line
     * where the opening tag appears after the first character, then rewrites the file. Lines
     * already listing fname are kept unchanged, so repeating the merge adds nothing; blank lines
     * are kept.
     */
    public static boolean mergeConfig(String file, String fname)
    {
        String line;
        int lstart, lend;
        BufferedReader in = null;

        try
        {
            StringBuilder contents = new StringBuilder("");

            // build the stream
            in = new BufferedReader(
                    new InputStreamReader(
                    new FileInputStream(file),
                    PTUtility.getSystemData().GetJavaStringCharSet()));
            while ((line = in.readLine()) != null)
            {
                if(line.length() <= 0)
                {
                    contents.append(PTUtility.Line_Separator);
                    continue;
                }

                String CFG_MERGE = "[CFG_MERGE]";
                // do not merge into commented lines
                if((line.indexOf(CFG_MERGE) > 0) && (line.charAt(0) != '#'))
                {
                    // Example: 'x=[CFG_MERGE]a.cfg[/CFG_MERGE]' with fname 'b.cfg' gives old_list
                    // 'a.cfg', and the line is rewritten with 'a.cfg', the system delimiter and
                    // 'b.cfg' between the tags.
                    lstart = line.indexOf(CFG_MERGE);
                    lend = line.indexOf("[/CFG_MERGE]");
                    lstart += CFG_MERGE.length();
                    String old_list = line.substring(lstart, lend);

                    if(packageExistsInList(old_list, fname))
                    {
                        contents.append(line);
                        contents.append(PTUtility.Line_Separator);
                        continue;
                    }
                    else
                    {
                        String new_list = "";

                        if(old_list.length() > 0)
                        {
                            new_list = old_list + PTUtility.getSystemData().GetDelimiter() + fname;
                        }
                        else
                        {
                            new_list = fname;
                        }

                        contents.append(line.substring(0, lstart));
                        contents.append(new_list);
                        appendStatusLog("New CFG_MERGE List: " + new_list);
                        contents.append(line.substring(lend));
                        contents.append(PTUtility.Line_Separator);
                        continue;
                    }
                }
                else
                {
                    contents.append(line);
                    contents.append(PTUtility.Line_Separator);
                    continue;
                }
            }
            in.close();
            if(!WriteFile(file, contents.toString()))
            {
                return(false);
            }
            return(true);
        }
        catch (Exception e)
        {
            PrintError("Failed to Add [CFG_MERGE][/CFG_MERGE] Entry: " + file + " --> " + fname);
            return(false);
        }
        finally
        {
            IoUtils.closeQuietly(in);
        }
    } // end mergeConfig

    /**
     * Reverse of mergeConfig: removes fname from the merge list on each uncommented tagged line
     * and rewrites the file. Other lines are copied unchanged, except that blank lines are
     * dropped.
     */
    private static boolean unMergeConfig(String file, String fname)
    {
        String line;
        int lstart, lend;
        BufferedReader in = null;

        try
        {
            StringBuilder contents = new StringBuilder("");

            // build the stream
            in = new BufferedReader(
                    new InputStreamReader(
                    new FileInputStream(file),
                    PTUtility.getSystemData().GetJavaStringCharSet()));
            while ((line = in.readLine()) != null)
            {
                if(line.length() <= 0)
                {
                    // drop empty lines
                    continue;
                }
                String CFG_MERGE = "[CFG_MERGE]";
                // do not uninstall commented lines
                if((line.indexOf(CFG_MERGE) <= 0) || (line.charAt(0) == '#'))
                {
                    contents.append(line);
                    contents.append(PTUtility.Line_Separator);
                    continue;
                }
                else
                {
                    lstart = line.indexOf(CFG_MERGE);
                    lend = line.indexOf("[/CFG_MERGE]");
                    lstart += CFG_MERGE.length();
                    String old_list = line.substring(lstart, lend);
                    String new_list = "";

                    if(!packageExistsInList(old_list, fname))
                    {
                        contents.append(line);
                        contents.append(PTUtility.Line_Separator);
                        continue;
                    }
                    else
                    {
                        // Four cases keep the '|' separators well formed: a list equal to fname
                        // becomes empty; 'b|c' minus 'b' drops the leading 'b|'; 'a|b' minus 'b'
                        // drops the trailing '|b'; 'a|b|c' minus 'b' replaces '|b|' with '|',
                        // giving 'a|c'.
                        if(old_list.length() == fname.length())
                        {
                            new_list = "";
                        }
                        else if(old_list.startsWith(fname + "|"))
                        {
                            new_list = old_list.substring(fname.length() + 1);
                        }
                        else if(old_list.endsWith("|" + fname))
                        {
                            new_list = PTUtility.substitute(old_list, "|" + fname, "");
                        }
                        else
                        {
                            new_list = PTUtility.substitute(old_list, "|" + fname + "|", "|");
                        }
                        contents.append(line.substring(0, lstart));
                        contents.append(new_list);
                        contents.append(line.substring(lend));
                        contents.append(PTUtility.Line_Separator);
                        continue;
                    }
                }
            }
            in.close();

            if(!WriteFile(file, contents.toString()))
            {
                return(false);
            }
            return(true);
        }

        catch (Exception e)
        {
            PrintError("Failed to Add [CFG_MERGE|CRPROC_ID][/CFG_MERGE|CRPROC_ID] Entry: " +
                file + " --> " + fname);
            return(false);
        }
        finally
        {
            IoUtils.closeQuietly(in);
        }
    } // end unMergeConfig

    /**
     * Per-role step for mode 4: mirrors the current role's help, images and wwhgifs package
     * folders into the uninstall tree, stopping at the first failure.
     */
    private static boolean uninstallHelpFiles()
    {
        try
        {
            if(!FileUninstallCopy(ID_HELP_ROLE_DIR))
            {
                PrintError("Failed to Uninstall Backup Role Based Help Files: " +
                    getCurrentRole());
                return(false);
            }
            appendStatusLog("Uninstall Backed Up Role Based Help Files: " +
                getCurrentRole());
            if(!FileUninstallCopy(ID_HELP_ROLE_IMAGES_DIR))
            {
                PrintError("Failed to Uninstall Backup Role Based Help Files: Images: " +
                    getCurrentRole());
                return(false);
            }
            appendStatusLog("Uninstall Backed Up Role Based Help Files: Images: " +
                getCurrentRole());
            if(!FileUninstallCopy(ID_HELP_ROLE_WWHGIFS_DIR))
            {
                PrintError("Failed to Uninstall Backup Role Based Help Files: wwhgifs: " +
                    getCurrentRole());
                return(false);
            }
            appendStatusLog("Uninstall Backed Up Role Based Help Files: wwhgifs: " +
                    getCurrentRole());
            return(true);
        } // end try
        catch(Exception x)
        {
            PrintError("Failed: " + x);
            PrintError(x);
            PrintError("Failed to Uninstall Backup Role Based Help Files: " +
                getCurrentRole());
            return(false);
        }
    }

    /**
     * Mode 5 step: deletes the current role's help, images and wwhgifs files from the uninstall
     * mirror, stopping at the first failure.
     */
    private static boolean removeUninstallHelpFiles()
    {
        try
        {
            if(!uninstallRemove(ID_HELP_ROLE_DIR))
            {
                PrintError("Failed to Remove Uninstall Role Based Help Files: " +
                    getCurrentRole());
                return(false);
            }
            appendStatusLog("Removed Uninstall Role Based Help Files: " +
                getCurrentRole());
            if(!uninstallRemove(ID_HELP_ROLE_IMAGES_DIR))
            {
                PrintError("Failed to Remove Uninstall Role Based Help Files: Images: " +
                    getCurrentRole());
                return(false);
            }
            appendStatusLog("Removed Uninstall Role Based Help Files: Images: " +
                getCurrentRole());
            if(!uninstallRemove(ID_HELP_ROLE_WWHGIFS_DIR))
            {
                PrintError("Failed to Remove Uninstall Role Based Help Files: wwhgifs: " +
                    getCurrentRole());
                return(false);
            }
            appendStatusLog("Removed Uninstall Role Based Help Files: wwhgifs: " +
                getCurrentRole());
            return(true);
        } // end try
        catch(Exception x)
        {
            PrintError("Failed: " + x);
            PrintError(x);
            PrintError("Failed to Remove Uninstall Role Based Help Files: " +
                getCurrentRole());
            return(false);
        }
    } // end removeUninstallHelpFiles


    /**
     * Mode 0 step: backs up run-area help files for the current role that the package's help,
     * images and wwhgifs folders would overwrite.
     */
    private static boolean backupHelpFiles()
    {
        try
        {
            if(!fileBackup(ID_HELP_ROLE_DIR))
            {
                PrintError("Failed to Backup Role Based Help Files: " +
                    getCurrentRole());
                return(false);
            }
            appendStatusLog("Backed Up Role Based Help Files: " +
                getCurrentRole());
            if(!fileBackup(ID_HELP_ROLE_IMAGES_DIR))
            {
                PrintError("Failed to Backup Role Based Help Files: Images: " +
                    getCurrentRole());
                return(false);
            }
            appendStatusLog("Backed Up Role Based Help Files: Images: " +
                getCurrentRole());
            if(!fileBackup(ID_HELP_ROLE_WWHGIFS_DIR))
            {
                PrintError("Failed to Backup Role Based Help Files: wwhgifs: " +
                    getCurrentRole());
                return(false);
            }
            appendStatusLog("Backed Up Role Based Help Files: wwhgifs: " +
                getCurrentRole());
            return(true);
        } // end try
        catch(Exception x)
        {
            PrintError("Failed: " + x);
            PrintError(x);
            PrintError("Failed to Backup Role Based Help Files: " +
                getCurrentRole());
            return(false);
        }
    } // end backupHelpFiles

    /**
     * Disables the installed process by deleting the three process files from the system folder. A
     * failed delete is reported but the method still returns true; dir_id is used only in the
     * error message.
     */
    private static boolean uninstallProcess(int dir_id)
    {
        try
        {
            File crXMLSystemFile = new File(
                PTUtility.getSystemDir() + "cr_process.xml");
            if(crXMLSystemFile.exists())
            {
                if(!crXMLSystemFile.delete())
                {
                    PrintError("Failed to remove cr process file: " +
                        PTUtility.getSystemDir() + "cr_process.xml");
                }
            }

            crXMLSystemFile = new File(
                PTUtility.getSystemDir() + "cr_process_triggers.xml");
            if(crXMLSystemFile.exists())
            {
                if(!crXMLSystemFile.delete())
                {
                    PrintError("Failed to remove cr process triggers file: " +
                        PTUtility.getSystemDir() + "cr_process_triggers.xml");
                }
            }

            crXMLSystemFile = new File(
                PTUtility.getSystemDir() + "cr_process_triggers.cfg");
            if(crXMLSystemFile.exists())
            {
                if(!crXMLSystemFile.delete())
                {
                    PrintError("Failed to remove cr process triggers file: " +
                        PTUtility.getSystemDir() + "cr_process_triggers.cfg");
                }
            }

            appendStatusLog("Disabled the ChangeRequest Process");

            return(true);
        } // end try

        catch(Exception x)
        {
            PrintError("Failed to Access XML File Directory: " +
                buildPackagePath(dir_id));
            return(false);
        }
    } // end uninstallProcess

    /**
     * Installs the process XML: the package's process folder must hold exactly one file, which is
     * handed to the process service and then sent to each enabled local database. Returns false at
     * the first database that rejects it.
     */
    private static boolean installProcess(int dir_id)
    {
        try
        {
            Vector list = getInstallFiles(dir_id);
            // Zero files and several files both fail the install, each with its own message.
            if(list.size() > 1)
            {
                PrintError("Must have only one ChangeRequest Process XML File");
                return(false);
            }
            else
            {
                if(list.size() < 1)
                {
                    PrintError("Package must contain a ChangeRequest Process XML File");
                    return(false);
                }
            }

            String fileName = (String) list.elementAt(0);
            String filePath = buildPackagePath(dir_id) + fileName;

            // copy to the system dir
            ServiceLocator.processService().installProcess(new File(filePath));
            appendStatusLog("Setting ChangeRequest Process XML File: " +
                    fileName);

            // The same XML text, read once in the system character set, is sent to every database.
            String xml = ReadFile(filePath, false);

            // copy to all of the databases
            for(String db : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
            {
                // Null names and databases reported down are skipped with a status line, not
                // treated as failure.
                if (db == null) continue;

                if(new CcmApi().isDatabaseDown(db))
                {
                    appendStatusLog("Database: '" + db + "' is not enabled.");
                }
                else
                {
                    if(!copyProcessToDatabase(xml, db))
                    {
                        return(false);
                    }
                }
            }
            return(true);
        }
        catch(Exception x)
        {
            PrintError("Failed to Access XML File Directory: " +
                buildPackagePath(dir_id));
            return(false);
        }
    } // end installProcess

    /**
     * Reads cr_process.xml from the system folder and sends it to db through
     * copyProcessToDatabase.
     */
    public static boolean copyInstalledProcessToDatabase(String db)
    {
        String xml = ReadFile(
        PTUtility.getSystemDir() + "cr_process.xml", false);
        return(copyProcessToDatabase(xml, db));
    }

    /**
     * Opens an admin session on db and stores the process XML there; success is judged by the
     * PTError code, 0 meaning success. If a host mail server is configured it is also sent to the
     * database, and a failure in that step is only logged without changing the result.
     */
    private static boolean copyProcessToDatabase(String xml, String db)
    {
        CcmApi api;
        PTError err;
        String sessionName, response;
        boolean status = true;

        try
        {
            err = new PTError();
            api = new CcmApi();
            // activateDatabaseAdmin returns the session name that the set call below uses.
            sessionName = api.activateDatabaseAdmin(db);

            // copy to the databases
            ChangeApi ccmapi = new ChangeApi(err);
            response = ccmapi.ccmSetCRProcess(sessionName, xml);

            switch(err.getErrorCode())
            {
                case 0:
                    status = true;
                    break;

                default:
                    status = false;
                    PrintError("Failed to set ChangeRequest process XML data.");
                    PrintError(response);
                    break;
            } // end switch

            try
            {
                // provide CCM with the name of the mail server to use
                if(PTUtility.getSystemData().GetHostMailServer().length() > 0)
                {
                    // Clears the error left by the process call before the mail call reuses the
                    // same PTError.
                    err.ClearError();
                    response = ccmapi.ccmMailFix(db,
                        PTUtility.getSystemData().GetHostMailServer());
                    log.info(db+": "+response);
                } // end if
            }
            catch (Exception e)
            {
                PrintError(e);
            }

            appendStatusLog("Set ChangeRequest Process XML File in Database: " +
                    db);
            // provide the CCM response to the user
            appendStatusLog(response);

            return(status);
        }
        catch (Exception e)
        {
            PrintError("Failed to set XML data.");
            return(false);
        }
    } // end copyProcessToDatabase

    /**
     * True when VERSION.txt in the package root, or wherever CurrentPackage points, contains
     * 'CRPROCESS'; a missing file reads as empty and gives false. The three checks below work the
     * same way with their own keyword.
     */
    private static boolean isCRProcessPackage()
    {
        String filename;

        // read the VERSION.txt file
        filename = buildPackagePath(ID_PACKAGES_DIR) + Version;
        String version = ReadFile(filename, false);

        return(version.contains("CRPROCESS"));
    }

     private static boolean isCSReportsPackage()
    {
        String filename;

        // read the VERSION.txt file
        filename = buildPackagePath(ID_PACKAGES_DIR) + Version;
        String version = ReadFile(filename, false);

        return(version.contains("CSREPORT"));
    }

    private static boolean isCustomizationPackage() {
            String filename;

            // read the VERSION.txt file
            filename = buildPackagePath(ID_PACKAGES_DIR) + Version;
            String version = ReadFile(filename, false);

            return(version.contains("CUSTOMIZATION"));
     }

    private static boolean isPatchPackage() {
            String filename;

            // read the VERSION.txt file
            filename = buildPackagePath(ID_PACKAGES_DIR) + Version;
            String version = ReadFile(filename, false);

            return(version.contains("PATCH"));
    }

    /**
     * Mode 1 step for the current role: creates the role's run-area help, images and wwhgifs
     * folders and copies the package's matching folders into them, stopping at the first failure.
     */
    private static boolean copyHelpFiles()
    {
        try
        {
            if(!MkDir(getRoleHelpDir(getCurrentRole())))
            {
                PrintError("Failed to Make Directory for Role Based Help Files in Run Area: " +
                    getRoleHelpDir(getCurrentRole()));
                return(false);
            }
            appendStatusLog("Made Directory for Role Based Help Files in Run Area: " +
                getRoleHelpDir(getCurrentRole()));
            if(!FileCopy(ID_HELP_ROLE_DIR))
            {
                PrintError("Failed to Copy Role Based Help Files: " +
                    getCurrentRole());
                return(false);
            }
            appendStatusLog("Copied Role Based Help Files: " +
                getCurrentRole());

            if(!MkDir(getRoleHelpImagesDir(getCurrentRole())))
            {
                PrintError("Failed to Make Directory for Role Based Help File Images in Run Area: " +
                    getRoleHelpImagesDir(getCurrentRole()));
                return(false);
            }
            appendStatusLog("Made Directory for Role Based Help File Images in Run Area: " +
                getRoleHelpImagesDir(getCurrentRole()));
            if(!FileCopy(ID_HELP_ROLE_IMAGES_DIR))
            {
                PrintError("Failed to Copy Role Based Help Files: Images: " +
                    getCurrentRole());
                return(false);
            }
            appendStatusLog("Copied Role Based Help Files: Images: " +
                getCurrentRole());

            if(!MkDir(getRoleHelpWwhGifsDir(getCurrentRole())))
            {
                PrintError("Failed to Make Directory for Role Based Help File wwhgifs in Run Area: " +
                    getRoleHelpWwhGifsDir(getCurrentRole()));
                return(false);
            }
            appendStatusLog("Made Directory for Role Based Help File wwhgifs in Run Area: " +
                getRoleHelpWwhGifsDir(getCurrentRole()));
            if(!FileCopy(ID_HELP_ROLE_WWHGIFS_DIR))
            {
                PrintError("Failed to Copy Role Based Help Files: wwhgifs: " +
                    getCurrentRole());
                return(false);
            }
            appendStatusLog("Copied Role Based Help Files: wwhgifs: " +
                getCurrentRole());
            return(true);
        } // end try
        catch(Exception x)
        {
            PrintError("Failed: " + x);
            PrintError(x);
            PrintError("Failed to Copy Role Based Help Files: " +
                getCurrentRole());
            return(false);
        }
    } // end copyHelpFiles

    /**
     * Mode 2 step: removes from the run area the current role's help files named in the package or
     * mirror folders.
     */
    private static boolean removeHelpFiles()
    {
        try
        {
            if(!FileRemove(ID_HELP_ROLE_DIR))
            {
                PrintError("Failed to Remove Role Based Help Files: " +
                    getCurrentRole());
                return(false);
            }
            if(!FileRemove(ID_HELP_ROLE_IMAGES_DIR))
            {
                PrintError("Failed to Remove Role Based Help Files: Images: " +
                    getCurrentRole());
                return(false);
            }
            if(!FileRemove(ID_HELP_ROLE_WWHGIFS_DIR))
            {
                PrintError("Failed to Remove Role Based Help Files: wwhgifs: " +
                    getCurrentRole());
                return(false);
            }
            return(true);
        } // end try
        catch(Exception x)
        {
            PrintError("Failed: " + x);
            PrintError(x);
            PrintError("Failed to Remove Role Based Help Files: " +
                getCurrentRole());
            return(false);
        }
    } // end removeHelpFiles


    /**
     * Mode 3 step: moves the current role's backed-up help files back into the run area.
     */
    private static boolean restoreHelpFiles()
    {
        try
        {
            if(!fileRestore(ID_HELP_ROLE_DIR))
            {
                PrintError("Failed to Restore Role Based Help Files: " +
                    getCurrentRole());
                return(false);
            }
            if(!fileRestore(ID_HELP_ROLE_IMAGES_DIR))
            {
                PrintError("Failed to Restore Role Based Help Files: Images: " +
                    getCurrentRole());
                return(false);
            }
            if(!fileRestore(ID_HELP_ROLE_WWHGIFS_DIR))
            {
                PrintError("Failed to Restore Role Based Help Files: wwhgifs: " +
                    getCurrentRole());
                return(false);
            }
            return(true);
        } // end try
        catch(Exception x)
        {
            PrintError("Failed: " + x);
            PrintError(x);
            PrintError("Failed to Restore Role Based Help Files: " +
                getCurrentRole());
            return(false);
        }
    } // end restoreHelpFiles

    /**
     * Runs one help-file action for each role in WsRoles, setting CurrentRole first so the
     * ID_HELP_ROLE_* paths resolve to that role. Stops at the first failing role; an unknown mode
     * does nothing; a null WsRoles throws and the catch returns false.
     */
    private static boolean copyHelpFiles(int backupOrCopyDirs)
    {
        try
        {
            Vector roles = getWsRoles();
            int len = roles.size();

            for(int i = 0; i < len; ++i)
            {
                setCurrentRole((String) roles.elementAt(i));
                switch(backupOrCopyDirs)
                {
                    case 0:  // backup the role based help files to the backup directory
                        if(!backupHelpFiles())
                        {
                            PrintError("Failed to Backup Role Based Help Files");
                            return(false);
                        }
                        break;
                    case 1:  // copy the role based help file from the package directory to the run area directories
                        if(!copyHelpFiles())
                        {
                            PrintError("Failed to Copy Role Based Help Files");
                            return(false);
                        }
                        break;
                    case 2:  // remove the role based help file from the run area directories
                        if(!removeHelpFiles())
                        {
                            PrintError("Failed to Remove Role Based Help Files");
                            return(false);
                        }
                        break;
                    case 3:  // restore the old role based help file from the backup directory into the run area directories
                        if(!restoreHelpFiles())
                        {
                            PrintError("Failed to Restore Role Based Help Files");
                            return(false);
                        }
                        break;
                    case 4:  // copy the role based help files from the package directory into the uninstall directory
                        if(!uninstallHelpFiles())
                        {
                            PrintError("Failed to set Uninstall Role Based Help Files");
                            return(false);
                        }
                        break;
                    case 5:  // remove the role based help files from the uninstall directory
                        if(!removeUninstallHelpFiles())
                        {
                            PrintError("Failed to set Uninstall Role Based Help Files");
                            return(false);
                        }
                        break;
                }
            } // end for
            return(true);
        } // end try
        catch(Exception x)
        {
            PrintError("Failed: " + x);
            PrintError(x);
            PrintError("Failed to Copy Role Based Help Files");
            return(false);
        }
    } // end copyHelpFiles

    /**
     * Installs the listed files of one folder ID into the run area. ccminit in the ccm etc folder
     * is merged, every other file is copied over its run-area file, and the package's own .cfg in
     * the wsconfig folder is then merged into pt.cfg. A failed copy in a database or ccm folder
     * prints manual-copy instructions and continues; elsewhere it returns false.
     */
    private static boolean copy(int dir_id, Vector files)
    {
        try
        {
            String runarea_file, pkg_file;
            int len = files.size();
            int isDBFile = 0;
            int isCcmFile = 0;
            String file;

            for (int i = 0; i < len; ++i)
            {
                file = (String)files.elementAt(i);
                runarea_file = buildRunAreaPath(dir_id) + file;
                pkg_file = buildPackagePath(dir_id) + file;
                isDBFile = 0;
                isCcmFile = 0;

                // A name containing '.class' or '.jar' after its first character replaces the info
                // log with the restart notice and locks it.
                if(file.indexOf(".class") > 0)
                {
                    onlyMessageInfoLog("Restart the Torlavex Change Server to complete Package Install");
                }
                if(file.indexOf(".jar") > 0)
                {
                    onlyMessageInfoLog("Restart the Torlavex Change Server to complete Package Install");
                }

                if((dir_id == ID_DB_PACKAGES_DIR) ||
                   (dir_id == ID_DB_PT_PACKAGES_DIR) ||
                   (dir_id == ID_DB_LIB_PACKAGES_DIR))
                {
                    isDBFile = 1;
                }

                if((dir_id == ID_CCM_ETC_PACKAGES_DIR) ||
                   (dir_id == ID_CCM_LIB_PACKAGES_DIR))
                {
                    isCcmFile = 1;
                }

                // merge this file to the destination instead of replacing
                if((dir_id == ID_CCM_ETC_PACKAGES_DIR) &&
                   (file.compareTo(CCMINIT) == 0))
                {
                    if(!mergeCcminit(pkg_file, runarea_file))
                    {
                        PrintError("Failed to Merge ccminit File: " +
                            pkg_file + " --> " + runarea_file);
                        return(false);
                    }
                    else
                    {
                        appendStatusLog("Merged ccminit Files: " +
                            PTUtility.Line_Separator +
                            "     " + pkg_file +
                            PTUtility.Line_Separator + " --> " +
                            PTUtility.Line_Separator + "     " +
                            runarea_file);
                    }
                }

                // replace this file in the destination
                else
                {
                    if(!copy(pkg_file, runarea_file))
                    {
                        // For these folders a failed copy is not fatal: the user gets the source
                        // and target to copy by hand, and the loop moves on to the next file.
                        if(isDBFile == 1)
                        {
                            PrintError("Manually Copy:");
                            PrintError("    File: " + pkg_file);
                            PrintError("    To:   " + runarea_file);
                        }
                        else if(isCcmFile == 1)
                        {
                            PrintError("Manually Copy:");
                            PrintError("    File: " + pkg_file);
                            PrintError("    To:   " + runarea_file);
                        }
                        else
                        {
                            PrintError("Failed to Copy File: " + pkg_file +
                                " --> " + runarea_file);
                            return(false);
                        }
                    }
                    else
                    {
                        appendStatusLog("Copied File: " +
                            PTUtility.Line_Separator + "     " + pkg_file +
                            PTUtility.Line_Separator + " --> " +
                            PTUtility.Line_Separator + "     " + runarea_file);
                    }
                    // merge the cfg file contents to the pt.cfg if necessary
                    if(dir_id == ID_WSCONFIG_PACKAGES_DIR)
                    {
                        // Reached only after the .cfg copy succeeded, so pt.cfg's merge list names
                        // a file now present in the run area.
                        if(file.compareTo(getCurrentPackageName() + ".cfg") == 0)
                        {
                            String pt_cfg = PTUtility.getWsconfigDir() + "pt.cfg";
                            if(!mergeConfig(pt_cfg, getCurrentPackageName() + ".cfg"))
                            {
                                PrintError("Failed to Add [CFG_MERGE][/CFG_MERGE] pt.cfg Entry: " +
                                    getCurrentPackageName() + ".cfg");
                                return(false);
                            }
                            else
                            {
                                appendStatusLog("Added [CFG_MERGE][/CFG_MERGE] pt.cfg Entry: " +
                                    PTUtility.Line_Separator + "     " + getCurrentPackageName() + ".cfg");
                            }
                        }
                    }
                } // end else
            } // end for
            return(true);
        } // end try
        catch(Exception x)
        {
            PrintError("Failed: " + x);
            PrintError(x);
            PrintError("Failed to Copy Files to: " + buildRunAreaPath(dir_id));
            return(false);
        }
    } // end copy

    /**
     * Copies each listed file from the package folder into the same ID's folder in the uninstall
     * mirror, creating that folder as needed.
     */
    private static boolean uninstallCopy(int dir_id, Vector files)
    {
        try
        {
            String uninstall_file, pkg_file;
            int len = files.size();
            String file;

            for (int i = 0; i < len; ++i)
            {
                file = (String)files.elementAt(i);
                // mkdir true creates the mirror folder on every call; the call redirects
                // CurrentPackage only for its own duration.
                uninstall_file = buildBackupOrUninstallPath(dir_id, true, false) + file;
                pkg_file = buildPackagePath(dir_id) + file;

                if(!copy(pkg_file, uninstall_file))
                {
                    PrintError("Failed to Copy File: " + pkg_file +
                        " --> " + uninstall_file);
                    return(false);
                }
                else
                {
                    appendStatusLog("Copied File: " +
                        PTUtility.Line_Separator + "     " + pkg_file +
                        PTUtility.Line_Separator + " --> " +
                        PTUtility.Line_Separator + "     " + uninstall_file);
                }
            } // end for
            return(true);
        } // end try
        catch(Exception x)
        {
            PrintError("Failed: " + x);
            PrintError(x);
            PrintError("Failed to Copy Files to: " + buildBackupOrUninstallPath(dir_id, false, false));
            return(false);
        }
    } // end uninstallCopy


    /**
     * Deletes the listed files from one run-area folder. Failed deletions and missing files are
     * logged but do not stop the loop, so only an unexpected exception returns false.
     */
    private static boolean remove(int dir_id, Vector files)
    {
        try
        {
            int len = files.size();
            String file;
            String runarea_file;

            for (int i = 0; i < len; ++i)
            {
                file = (String)files.elementAt(i);
                runarea_file = buildRunAreaPath(dir_id) + file;
                File rarea_file = new File(runarea_file);
                if(rarea_file.exists())
                {
                    if(!rarea_file.delete())
                    {
                        PrintError("Failed to Remove File: " + runarea_file);
                    }
                }
                else if(dir_id != ID_WSCONFIG_PACKAGES_DIR)
                {
                    // Missing files are not reported for the wsconfig folder, since
                    // UninstallPackage's first pass has already deleted the package .cfg there
                    // before this loop reaches it.
                    PrintError("Failed to Remove File: " + runarea_file +
                        ": Missing from the run area");
                }

                if(file.indexOf(".class") > 0)
                {
                    onlyMessageInfoLog("Restart the Torlavex Change Server to complete Package Uninstall");
                }

                if(file.indexOf(".jar") > 0)
                {
                    onlyMessageInfoLog("Restart the Torlavex Change Server to complete Package Uninstall");
                }

                // remove the cfg entry from pt.cfg
                if(dir_id == ID_WSCONFIG_PACKAGES_DIR)
                {
                    // Removing the package .cfg also strips its name from pt.cfg's merge list; on
                    // a second call the name is already gone and unMergeConfig leaves those lines
                    // as they are.
                    if(file.compareTo(getCurrentPackageName() + ".cfg") == 0)
                    {
                        String pt_cfg = PTUtility.getWsconfigDir() + "pt.cfg";
                        if(!unMergeConfig(pt_cfg, getCurrentPackageName() + ".cfg"))
                        {
                            PrintError("Failed to Remove [CFG_MERGE][/CFG_MERGE] pt.cfg Entry: " +
                                getCurrentPackageName() + ".cfg");
                        }
                    }
                }
                file = null;
            } // end for
            return(true);
        } // end try
        catch(Exception x)
        {
            PrintError("Failed: " + x);
            PrintError(x);
            PrintError("Failed to Remove Files from: " + buildRunAreaPath(dir_id));
            return(false);
        }
    } // end remove

    /**
     * Empties one folder of the uninstall mirror, reached through buildPackagePath while
     * CurrentPackage points at the mirror, and on success applies the work-directory check to the
     * removed names.
     */
    private static boolean uninstallRemove(int dir_id)
    {
        try
        {
            if(!(new File(buildPackagePath(dir_id)).exists()))
            {
                return(true);
            }

            Vector files = getInstallFiles(dir_id);
            if(!uninstallRemove(dir_id, files))
            {
                PrintError("Failed to Remove all Files in the " +
                    "Uninstall Directory: " +
                    buildPackagePath(dir_id));
                return(false);
            }
            checkToDeleteWorkDir(files);
        } // end try
        catch(Exception x)
        {
            PrintError("Failed to Remove Uninstall Directory: " +
                buildPackagePath(dir_id));
            return(false);
        }
        return(true);
    } // end uninstallRemove

    /**
     * If any listed file ends in .jsp or .jspf in any case, deletes every entry of
     * PTUtility.getWorkDir(), sub-folders included, logging each result. hasCheckedToDeleteWorkDir
     * limits this to once between resets, which InstallPackage and UninstallPackage do at their
     * start; an unreadable work directory is skipped without setting the flag.
     */
    private static void checkToDeleteWorkDir(Vector<String> files) {
        if (hasCheckedToDeleteWorkDir) {
            return;
        }
        for (String file : files) {
            String lower = file.toLowerCase();
            if (lower.endsWith(".jsp")
                    || lower.endsWith(".jspf")) {
                File workDir = new File(PTUtility.getWorkDir());
                String[] filenames = workDir.list();
                if (filenames == null) {
                    continue;
                }
                for (String filename : filenames) {
                    if (FileUtils.deleteQuietly(new File(workDir, filename))) {
                        appendStatusLog("Removed " + filename + " in work directory" +
                                        " successfully.");
                    } else {
                        appendStatusLog("Failed to remove " + filename + " in work directory.");
                    }
                }
                hasCheckedToDeleteWorkDir = true;
                break;
            }
        }
    }
    
    /**
     * Deletes each listed file from the package-side folder; missing files and failed deletions
     * are logged, and only an exception returns false.
     */
    private static boolean uninstallRemove(int dir_id, Vector files)
    {
        try
        {
            int len = files.size();
            String file;
            String uninstall_file;

            for (int i = 0; i < len; ++i)
            {
                file = (String)files.elementAt(i);
                uninstall_file = buildPackagePath(dir_id) + file;
                File remove_file = new File(uninstall_file);
                if(remove_file.exists())
                {
                    if(!remove_file.delete())
                    {
                        PrintError("Failed to Remove File: " + uninstall_file);
                    }
                }
                else
                {
                    PrintError("Failed to Remove File: " + uninstall_file +
                        ": Missing from the uninstall directory");
                }
                file = null;
            } // end for
            return(true);
        } // end try
        catch(Exception x)
        {
            PrintError("Failed: " + x);
            PrintError(x);
            PrintError("Failed to Remove Files from: " + buildPackagePath(dir_id));
            return(false);
        }
    } // end uninstallRemove

    /**
     * Saves run-area files the package is about to replace. Database, report and ccminit files are
     * copied into the backup tree, leaving the run-area file in place (ccminit must stay for
     * merging); every other existing file is moved, freeing its place for the package file. Files
     * absent from the run area need no backup, and a failed copy or move returns false.
     */
    private static boolean backup(int dir_id, Vector files)
    {
        try
        {
            int len = files.size();
            String file;
            String runarea_file, backup_file;
            int dbFile;
            File rarea_file;

            for (int i = 0; i < len; ++i)
            {
                file = (String)files.elementAt(i);
                runarea_file = buildRunAreaPath(dir_id) + file;
                dbFile = 0;
                appendStatusLog("Checking for File Conflicts: " + file);

                if((dir_id == ID_DB_PACKAGES_DIR) ||
                   (dir_id == ID_DB_PT_PACKAGES_DIR) ||
                   (dir_id == ID_DB_LIB_PACKAGES_DIR) ||
                   (dir_id == ID_CSREPORTS_PACKAGES_DIR))
                {
                    dbFile = 1;
                }

                // ccminit is merged instead of replaced, so it is backed up by copying
                if((dir_id == ID_CCM_ETC_PACKAGES_DIR) &&
                   (file.compareTo(CCMINIT) == 0))
                {
                    dbFile = 1;
                }

                rarea_file = new File(runarea_file);
                if(rarea_file.exists())
                {
                    backup_file = buildBackupOrUninstallPath(dir_id, true, true) + file;
                    try
                    {
                        if(dbFile == 0)
                        {
                            String pkg_file = buildPackagePath(dir_id) +
                                file;
                            File pkgfile = new File(pkg_file);
                            // Only a warning: a run-area file newer than the package file is still
                            // replaced, and errors reading the timestamps are ignored.
                            if(rarea_file.lastModified() > pkgfile.lastModified())
                            {
                                appendStatusLog("***WARNING*** Run Area File: " +
                                    PTUtility.Line_Separator +
                                    "     " + runarea_file +
                                    PTUtility.Line_Separator +
                                    " was replaced with a older file from the package " +
                                    PTUtility.Line_Separator +
                                    "     " + pkg_file);
                            }
                            pkgfile = null;
                            pkg_file = null;
                        } // end if
                    } // end try
                      // do nothing when statting the file fails, not important
                    catch (Exception e) {}

                    // copy this file to the backup directory
                    if(dbFile == 1)
                    {
                        if(!copy(runarea_file, backup_file))
                        {
                            PrintError("Failed to Backup Run Area File(copy): " +
                                runarea_file + " --> " + backup_file);
                            return(false);
                        }
                        else
                        {
                            appendStatusLog("Successfully Backed Up Run Area File(copy): " +
                                PTUtility.Line_Separator + "     " + runarea_file +
                                PTUtility.Line_Separator + " --> " +
                                PTUtility.Line_Separator + "     " + backup_file);
                        }
                    }

                    // move this file to the backup directory instead of copying it
                    else
                    {
                        // A false result from renameTo is reported as a backup failure and stops
                        // the install.
                        if (!rarea_file.renameTo(new File(backup_file)))
                        {
                            PrintError("Failed to Backup Run Area File(move): " +
                                runarea_file + " --> " + backup_file);
                            return(false);
                        }
                        else
                        {
                            appendStatusLog("Successfully Backed Up Run Area File(move): " +
                                PTUtility.Line_Separator + "     " + runarea_file +
                                PTUtility.Line_Separator + " --> " +
                                PTUtility.Line_Separator + "     " + backup_file);
                        }
                    }
                }
                rarea_file = null;
                runarea_file = null;
                file = null;
            } // end for
            return(true);
        } // end try
        catch(Exception x)
        {
            PrintError("Failed to Backup Run Area Directory: " +
                buildRunAreaPath(dir_id));
            return(false);
        }
    } // end backup


    /**
     * Moves each listed file that has a backup copy from the backup tree back into the run area;
     * files with no backup are skipped, and a failed move returns false.
     */
    private static boolean restore(int dir_id, Vector files)
    {
        try
        {
            int len = files.size();
            String file;
            String runarea_file, backup_file;
            File bkup_file;

            for (int i = 0; i < len; ++i)
            {
                file = (String)files.elementAt(i);
                backup_file = buildBackupOrUninstallPath(dir_id, false, true) + file;
                bkup_file = new File(backup_file);
                if(bkup_file.exists())
                {
                    runarea_file = buildRunAreaPath(dir_id) + file;

                    // restore this file to the run area directory
                    if (!bkup_file.renameTo(new File(runarea_file)))
                    {
                        PrintError("Failed to Restore Run Area File(move): " +
                            runarea_file + " from " + backup_file);
                        return(false);
                    }
                }
                bkup_file = null;
                runarea_file = null;
                file = null;
            } // end for
            return(true);
        } // end try
        catch(Exception x)
        {
            PrintError("Failed to Restore Run Area Directory: " +
                buildRunAreaPath(dir_id));
            return(false);
        }
    } // end restore

    /**
     * Wraps the collected ErrorLog in a small HTML page using the configured meta content type;
     * install and uninstall return this string as their failure result.
     */
    public static String returnMessage()
    {
        StringBuilder message = new StringBuilder("");
        String CONTENT_TYPE = PTUtility.getMetaDataContentType();

        message.append("<HTML>");
        message.append(" <HEAD>");
        message.append(CONTENT_TYPE);
        message.append("  <TITLE>");
        message.append("WCS Message");
        message.append("  </TITLE>");
        message.append(" </HEAD>");
        message.append(" <BODY BGCOLOR=white>");
        message.append("  <FORM NAME=return_message ONSUBMIT=\"return(false);\">");
        message.append("   <HR>");
        message.append("   <TABLE WIDTH=100% CELLSPACING=0 CELLPADDING=0 BORDER=0>");
        message.append("    <TR ALIGN=center>");
        message.append("     <TD WIDTH=100% ALIGN=left VALIGN=center>");
        message.append(getErrorLog());
        message.append("      <BR>");
        message.append("     </TD>");
        message.append("    </TR>");
        message.append("   </TABLE>");
        message.append("  </FORM>");
        message.append(" </BODY>");
        message.append("</HTML>");

        return (message.toString());
    } // end returnMessage

    /**
     * This method is used to remove the package name from the templates directory
     * while uninstalling packages.
     * @param dir
     * @param pName
     */
    public static void removePackageNameDirectories(File dir,String pName) {
        // Depth-first: children are handled before their parent, so a nested folder named pName is
        // tried before an enclosing one is tested. The starting dir itself is not deleted, and it
        // must exist, since listFiles returns null for a missing folder.
        File[] list = dir.listFiles();
        for(int i=0; i< list.length; i++){
            if (list[i].isDirectory()){
                File child  = list[i];
                removePackageNameDirectories(child,pName);
                if(child.getName().equals(pName)){
                    if(!child.delete()) {
                        PrintError("Failed to Remove Package Directory: " + child.getAbsolutePath());
                        PrintError("MANUALLY REMOVE THE PACKAGE Directory!!!");
                        PrintError("Failed to Remove Package Directory: " +
                            pName);
                    }
                }
            }
        }
    }

    /**
     * This method is used to get the backup name and role list of the
     * given installed package.
     * @param pName
     */
    public static String[] getBackupNameAndRoleList(String pName) {
        // Reads the name, backup and role columns of packages.cfg separately and pairs them by
        // line index. If pName appears more than once the last line wins; if it is absent both
        // entries stay null.
        String[] backupNameAndRole = new String[2];
        Vector pnames = getInstalledPackageList(1);
        Vector backupnames = getInstalledPackageList(2);
        Vector rolelist = getInstalledPackageList(3);
        int len = pnames.size();
        for(int i=0; i<len; ++i)
        {
            if(((String) pnames.elementAt(i)).equals(pName)) {
                backupNameAndRole[0] = (String) backupnames.elementAt(i);
                backupNameAndRole[1] = (String) rolelist.elementAt(i);
            }
        }
        return backupNameAndRole;
    }


    /**
     * Returns one column of every packages.cfg line: 1 is the package name, 2 the backup name, 3
     * the roles, and so on. A missing file gives an empty vector.
     */
    private static Vector<String> getInstalledPackageList(int colNum)
    {
        String pName_file;
        Vector<String> packages = new Vector<String>();

        BufferedReader in;
        String line;

        pName_file = getBasePackageDir() + PackageFile;

        try
        {
            // build the stream
            in = new BufferedReader(
                    new InputStreamReader(
                    new FileInputStream(pName_file),
                    PTUtility.getSystemData().GetJavaStringCharSet()));

        } // end try

        catch (FileNotFoundException e)
        {
            // No packages.cfg simply means no package is installed yet.
            return(packages);
        }
        catch (SecurityException e)
        {
            PrintError("Package file security error: " + pName_file);
            return(packages);
        }
        catch (UnsupportedEncodingException e)
        {
            PrintError("Package file unsupported encoding error: " + pName_file);
            return(packages);
        }

        try
        {
            int start, end;

            // start is found by stepping over colNum - 1 delimiters and end by stepping over
            // colNum. Example with a one-character delimiter shown as '|': line 'pkgA|bk|Admin'
            // and colNum 2 give start 5 just past the first '|', end 7 at the second, and the
            // value 'bk'.
            while ((line = in.readLine()) != null)
            {
                start = 0;
                end = 0;

                // locate the start of the requested column
                for(int j=0; j<(colNum - 1); ++j)
                {
                    if(start > 0)
                    {
                        start = line.indexOf(Delimiter, start + 1);
                    }
                    else
                    {
                        start = line.indexOf(Delimiter, start);
                    }
                }
                // ++start steps over exactly one character, the delimiter found above; for column
                // 1 start stays 0.
                if(start > 0)
                {
                    ++start; // eat the delimiter
                }
                for(int j=0; j<colNum; ++j)
                {
                    if(end > 0)
                    {
                        end = line.indexOf(Delimiter, end + 1);
                    }
                    else
                    {
                        end = line.indexOf(Delimiter, end);
                    }
                }

                // extract until the delimiter or end of line
                if(end < 0)
                {
                    // The last column has no delimiter after it, so indexOf gives -1 and the value
                    // runs to the end of the line; column 3 of 'pkgA|bk|Admin' is 'Admin'.
                    end = line.length();
                }
                packages.addElement(line.substring(start, end));
            } // end while
            in.close();
        } // end try
        catch (Exception e)
        {
            // A line with too few columns makes substring throw; reading stops there and the
            // entries collected so far are returned.
            PrintError("Package file read error: " + pName_file);
        }
        return(packages);
    } // end getInstalledPackageList
}
