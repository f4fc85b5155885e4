/*
 * Upgrades an installation by copying predefined shared reports, with their queries and
 * subreports, into a database's shared config, grouping selected reports into a Dev folder, and
 * loading default home pages, browsable queries and their assignments into the directory.
 * needsUpgrade decides whether to run. updateLdapServer then runs the steps in a fixed order, uses
 * one database admin session for all of them, and finally records version 2. Many step failures
 * are logged and set hadError instead of propagating, so callers check hadErrors afterwards.
 */
package com.torlavex.cs.report;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.RelationProperties;
import com.torlavex.cs.homepage.BrowsableQueriesMgr;
import com.torlavex.cs.homepage.BrowsableQueryAssignmentMgr;
import com.torlavex.cs.homepage.BrowsableQueryAssignments;
import com.torlavex.cs.homepage.HomePageAssignmentMgr;
import com.torlavex.cs.homepage.HomePageAssignments;
import com.torlavex.cs.homepage.HomePageMgr;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class InstallPredefinedReports {
	
	/**
	 * Set by any step that catches and logs a failure; nothing in this class resets it, so it
	 * reports errors from every call made on the instance.
	 */
	public boolean hadError = false;
	private final static String	DEV_FOLDER = "Dev";
	/**
	 * Names of the reports to move into the Dev folder. mergeConfigFiles swaps in a renamed copy's
	 * name, so it must run before addFolderAndUpdatedMembers.
	 */
	private List memberList;
	private static final Logger LOG = Logger.getLogger(InstallPredefinedReports.class);

	public InstallPredefinedReports() {
		
	}
	
	public void updateLdapServer() {
		memberList = new ArrayList();
		memberList.add("Assigned to me");
		memberList.add("Resolved within the last two weeks");
		memberList.add("Resolver/Release matrix");
		memberList.add("Status/Severity matrix for release 1.0");
		memberList.add("Status/Priority matrix for release 1.0");
		memberList.add("\"Open\" CRs by Severity for Release 1.0");
		memberList.add("Resolver Workload for Release 1.0");
		// Throws if no local database yields an admin session; in that case no later step runs and
		// hadError is not set.
		UserInfo userinfo = getAnyChangeAdmin();
		mergeConfigFiles(userinfo);
		addFolderAndUpdatedMembers(userinfo);
		createDefaultHomePages(userinfo);
		createDefaultHomePageAssignments();
		createDefaultBrowse(userinfo);
		createDefaultBrowseAssignments();
		try {
			// The version is written last, after all steps have run, even when hadError is set. A
			// later needsUpgrade then finds version 2 and returns false.
			TDSService.updateChangeVersionInLdap("2");
		} catch (Exception e) {
			hadError = true;
			LOG.error("Failed to update the Torlavex Directory Version for Change.",e);
		}
	}
	
	/**
	 * Tries each local database in order and returns the first one whose admin activation
	 * succeeds. Each failure is remembered, and the last one is rethrown when all fail. With an
	 * empty database list rex stays null, and throwing null raises a NullPointerException.
	 */
	private UserInfo getAnyChangeAdmin() {
		RuntimeException rex = null;
		List dbs = ServiceLocator.databaseInfoProvider().getAllLocalDatabases();
		Iterator i = dbs.iterator();
		while (i.hasNext()) {
			String db = ((DatabaseEntry)i.next()).getName();
			try {
				CcmApi api = new CcmApi();
				return ApiUtils.activateUser(api.activateDatabaseAdmin(db));
			} catch (RuntimeException ex) {
				rex = ex;
			}
		}
		throw rex;
	}
	
	/**
	 * Copies each relation report in predefinedSharedReports.cfg into the database's shared
	 * config, giving its query, subreports and report names that do not clash with existing ones,
	 * then writes the shared config back. The write lock taken by getSharedCfgForWrite is released
	 * in finally. If a copy throws, the lock is still released, but the shared config is not
	 * written.
	 */
	private void mergeConfigFiles(UserInfo info) {
		try {
			PTError errOut = new PTError();
			//read in the supplied predefined file
			String contents = PackageInstaller.ReadFile(PTUtility.getSystemDir() + "predefinedSharedReports.cfg", false);
			//create a config file
			ConfigFile preCfg = new ConfigFile(2, contents);
			//get a reference to the shared config file
			ConfigFile shared = PTUtility.getSystemData().getSharedCfgForWrite(info.getDatabase(), errOut);
			
			Enumeration keys = preCfg.EnumRelReport();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				ConfigEntry preEntry = preCfg.GetRelReportEntry(key);
				ConfigEntry preQuery = preCfg.GetQueryEntry(preEntry.GetQuery());
				String uniqueQueryName = ReportUtils.generateUniqueQueryName(preQuery.GetName(), shared);
				//write query to config file
				shared.NewQuery(uniqueQueryName, preQuery.GetQryString(), preQuery.GetQryTemplate(),
					preQuery.GetDescription(), preQuery.GetDateLastRunAsStr(), preQuery.GetPromptingQueryXml());
				Vector subreportData = copySubreports(shared, preCfg, preEntry);
				String uniqueName = ReportUtils.generateUniqueReportName(key, shared);
				// Example: if the shared config already holds "Assigned to me", the copy gets
				// another name from generateUniqueReportName. memberList then trades the old name
				// for the new one, so the folder move picks up the copy and not the existing
				// report. The comparison ignores case.
				if (!uniqueName.equalsIgnoreCase(key) && memberList.contains(key)) {
					memberList.remove(key);
					memberList.add(uniqueName);
				}
				//write report to config file
				shared.NewRelReport(uniqueName, uniqueQueryName, preEntry.GetDescription(), subreportData,
					preEntry.getIncremental(), Integer.parseInt(preEntry.getIncrementSize()), preEntry);
				//add the new report to the list of shared reports
				try {
					// A failure to list one report is logged and the loop goes on. The report
					// stays in the shared config but is left out of the list.
					FolderMgr.addToList(shared, "CRREPORTSHARED", uniqueName, 13);
				} catch (FolderOperationException e1) {
					hadError = true;
					LOG.error("Failed to add report '" + uniqueName + "' to list of reports.", e1);
				}
			}
			//write the shared config file back out
			PTUtility.getSystemData().SetSharedCfg(errOut, shared);
		} finally {
			PTUtility.getSystemData().releaseSharedWriteLock();
		}
	}
	
	/**
	 * Copies each subreport referenced by the report into the local shared config. The relation
	 * definition is renamed with random file names until no entry with that name and type exists
	 * there. The RelationProperties entries are updated in place and returned, so the new report
	 * points at the renamed copies. The same four-null vector is passed as data for every
	 * subreport.
	 */
	private Vector copySubreports(ConfigFile localShared, ConfigFile preShared, ConfigEntry report) {
		Vector subreports = report.CopyReportData();
		Vector dummy = new Vector();
		dummy.add(null);
		dummy.add(null);
		dummy.add(null);
		dummy.add(null);
		for (int i=0; i < subreports.size(); i++) {
			RelationProperties prop = (RelationProperties)subreports.get(i);
			int relType = prop.GetRelationType();
			String relDef = prop.GetRelationDef();
			// Looked up before any renaming, since only the original name exists in the predefined
			// file.
			ConfigEntry sub = preShared.GetSubreportEntry(relDef, relType);
			while (localShared.GetSubreportEntry(relDef, relType) != null) {
				relDef = DbUtils.GetRandomFileName(relDef);
			}
			prop.SetRelationDef(relDef);
			localShared.NewSubreport(relType, relDef, dummy, sub);
		}
		return subreports;
	}
	
	private void addFolderAndUpdatedMembers(UserInfo info) {
		FolderMgr mgr = FolderMgr.getInstance(info);
		try {
			// If creating the folder throws, the move is skipped and the reports stay at the top
			// of the list.
			mgr.createFolder(2, "CRREPORTSHARED", DEV_FOLDER);
			mgr.moveFolderMembers(2, "CRREPORTSHARED", DEV_FOLDER, memberList);
		} catch (FolderOperationException e) {
			hadError = true;
			LOG.error("Failed to update shared data with new predefined reports.",e);
		} catch (InvalidNameException e) {			
			hadError = true;
			LOG.error(e);
		}
	}

	/**
	 * Returns true when the version entry is missing, after creating it as a side effect, or when
	 * it holds version 1; any other version returns false. A missing attribute, a non-numeric
	 * version or any directory exception sets hadError and returns false.
	 */
	public boolean needsUpgrade() {
		try {
			String root = "ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
			String dn = TDSService.getDn(root, "cn=Version Number", false);
			// If the object doesn't exist, we need to add it and return true
			if (dn == null) {
				TDSService.createChangeVersionEntry();
				return true;
			}
			// The object already exists - check the version
			String[] a = new String[1];
			a[0] = "torlavexVersion";
			Map m = TDSService.getObjectAttribtes("(objectClass=torlavexDirectoryVersion)", root, a);
			long v = 0;
			if (m.containsKey(a[0])) {
				v = Long.parseLong((String)m.get(a[0]));
			} else {
				//we had a problem getting the version: report error and return false
				hadError = true;
				LOG.error("Failed to get Torlavex Directory Version for Change. Cannot perform upgrade.");
				return false;
			}
			// Only version 1 is upgraded
			if (v == 1) {
				return true;
			}
			
		} catch (Exception e) {
			//we had a problem comparing the version: report error and return false
			hadError = true;
			LOG.error("Failed to get Torlavex Directory Version for Change. Cannot perform upgrade.", e);
			return false;
		}
		return false;
	}

	/**
	 * Assignments are stamped with the current time when built from the XML file; failures are
	 * logged and set hadError.
	 */
	private void createDefaultHomePageAssignments() {
		String assignmentXml = PackageInstaller.ReadFile(PTUtility.getSystemDir() + "predefinedAssignments.xml", false);
		try {
			HomePageAssignments assignments = new HomePageAssignments(assignmentXml, System.currentTimeMillis());
			HomePageAssignmentMgr assignmentMgr = new HomePageAssignmentMgr();
			assignmentMgr.save(assignments);
		} catch (Exception ex) {
			hadError = true;
			LOG.error("Failed to create the default home page assignments.", ex);
		}
	}
	
	/**
	 * Runtime exceptions here are not caught locally and end updateLdapServer before the remaining
	 * steps run.
	 */
	private void createDefaultHomePages(UserInfo info) {
		String homepageXml = PackageInstaller.ReadFile(PTUtility.getSystemDir() + "predefinedHomePages.xml", false);
		HomePageMgr mgr = new HomePageMgr(info, true);
		mgr.setLdapHomePages(homepageXml);
	}
	
	/**
	 * Same pattern as the home page assignments: the file is read, stamped with the current time
	 * and saved. Failures are logged and set hadError.
	 */
	private void createDefaultBrowseAssignments() {
		String assignmentXml = PackageInstaller.ReadFile(PTUtility.getSystemDir() + "predefinedBrowseAssignments.xml", false);
		try {
			BrowsableQueryAssignments assignments = new BrowsableQueryAssignments(assignmentXml, System.currentTimeMillis());
			BrowsableQueryAssignmentMgr assignmentMgr = new BrowsableQueryAssignmentMgr();
			assignmentMgr.save(assignments);
		} catch (Exception ex) {
			hadError = true;
			LOG.error("Failed to create the default home page assignments.", ex);
		}
	}
	
	private void createDefaultBrowse(UserInfo info) {
		String browseXml = PackageInstaller.ReadFile(PTUtility.getSystemDir() + "predefinedBrowse.xml", false);
		BrowsableQueriesMgr mgr = new BrowsableQueriesMgr(info, true);
		mgr.setLdapBrowsableQueries(browseXml);
	}
	
	public boolean hadErrors() {
		return hadError;
	}
	
}
