/*
 * Runs one package install or uninstall off the caller's thread. The public constructors pick the
 * mode: install takes only a package name, while uninstall also takes backups, roles and a report
 * flag, and both pass through the private constructor. setEnableAudit may adjust auditing before
 * start. run() first resolves the user from the token through CcmApi, then calls one
 * PackageInstaller method chosen by the mode and logs the string it returns.
 */
package com.torlavex.cs.process;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;

import org.apache.log4j.Logger;

/**
 * Installs or uninstalls a package in its own thread, so a page can keep its connection alive
 * while PackageInstaller works. The outcome is in PackageInstaller's status log.
 */
public class PackageInstallerThread extends Thread
{
    private static final Logger log = Logger.getLogger(PackageInstallerThread.class);

    private final boolean install;
    private final String packageNames;
    private final String backupNames;
    private final String roleList;
    private final String token;
    private final boolean reportPackage;
    /**
     * Defaults to true, and only the install path and the plain uninstall path read it in run();
     * the report uninstall ignores it.
     */
    private boolean enableAudit = true;

    /**
     * Installs the package.
     */
    public PackageInstallerThread(String packageName, String token)
    {
        // Backups and roles stay null and reportPackage false, because run() takes the install
        // branch and never reads them.
        this(true, packageName, null, null, token, false);
    }

    /**
     * Uninstalls the packages, restoring the backups and removing the roles.
     */
    public PackageInstallerThread(String packageNames, String backupNames, String roleList, String token,
            boolean reportPackage)
    {
        this(false, packageNames, backupNames, roleList, token, reportPackage);
    }

    private PackageInstallerThread(boolean install, String packageNames, String backupNames, String roleList,
            String token, boolean reportPackage)
    {
        // Naming the thread after the packages lets log lines and thread dumps show which job it
        // runs.
        super("PackageInstaller " + packageNames);
        this.install = install;
        this.packageNames = packageNames;
        this.backupNames = backupNames;
        this.roleList = roleList;
        this.token = token;
        this.reportPackage = reportPackage;
    }

    public void setEnableAudit(boolean enableAudit)
    {
        this.enableAudit = enableAudit;
    }

    @Override
    public void run()
    {
        UserInfo info;
        try
        {
            // A token that cannot be resolved ends the thread after one error line, and no install
            // or uninstall is attempted.
            info = new CcmApi().GetActiveUserInfo(token);
        }
        catch (CcmApiException e)
        {
            log.error("Package " + packageNames + " not " + (install ? "installed" : "uninstalled") + ": " + e.getMessage());
            return;
        }
        String result;
        // Install wins, so reportPackage only chooses between the two uninstall calls.
        if (install)
        {
            result = PackageInstaller.InstallPackage(packageNames, info, enableAudit);
        }
        else if (reportPackage)
        {
            result = PackageInstaller.UninstallReportPackage(packageNames, backupNames, roleList, info);
        }
        else
        {
            result = PackageInstaller.UninstallPackage(packageNames, backupNames, roleList, info, enableAudit);
        }
        // The result string goes only to the log, so the code that started the thread gets nothing
        // back directly.
        log.info("Package " + packageNames + ": " + result);
    }
}
