package com.torlavex.cs.cmapi;

import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.DatabaseUnavailableException;
import com.torlavex.cs.InvalidTokenException;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.acl.CrAclParser;
import com.torlavex.cs.acl.ObjectAclParser;
import com.torlavex.cs.acl.TaskAclParser;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.DatabaseConfigEntry;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.config.ServerUtils;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.errors.HostError;
import com.torlavex.cs.errors.ServerError;
import com.torlavex.cs.internal.services.RemoteServerPinger;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSInformation;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.session.CcmHost;
import com.torlavex.cs.session.CcmHostList;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.CmSessionTable;
import com.torlavex.cs.session.DatabaseSessionPool;
import com.torlavex.cs.session.HostSettings;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.session.SystemDataTransactionSettings;
import com.torlavex.cs.session.UnknownDatabaseException;
import com.torlavex.cs.user.CmSessionUser;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserTable;
import com.torlavex.cs.user.UserUtils;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.JApiCSReturn;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PeriodicThread;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *  Interface to the Synergy API. 
 */
public class CcmApi
{
	private static final Object // used for synchronization
						loginLock = new Object();
	
	private final Logger log = Logger.getLogger(CcmApi.class);
	private final CcmHostList hosts;
	private final CmSessionTable SessionRef; 

	public CcmApi() {
		this(PTUtility.getSessionTable(), PTUtility.getSessionTable().getHostList());
	}

	public CcmApi(CmSessionTable smgr, CcmHostList hosts) {
		this.SessionRef = smgr;
		this.hosts = hosts;
	}

	public String SessionInformation()
	{
		// An empty string is returned when the session table cannot describe itself.
		String tRetValue = "";	

		try {
			tRetValue = SessionRef.toString();
		} catch (Exception e){
			log.info("Failed to get Session Information", e);
		}
		
		return tRetValue;
	}

	/**
	 * Balance the transaction server
	 */
	public void BalanceTransactionServer()
	{	
		// Session validation runs only in debug mode.
		if(PTUtility.getDebug()){
			SessionRef.validateSessions();
		}

		
		try{
			SessionRef.BalanceSessionUsers();
			SessionRef.BalanceSessionPool();
		}finally{
			// The snapshot is logged even when balancing throws.
			SessionRef.logXMLSnapShot(hosts);
		}		
	}

	/**
	 * Reinitialize all the user Sessions in the pool
	 * @param reset reset mode passed to the session table
	 */
	public void ReinitializeSessions(int reset)
	{	
		try {
			SessionRef.ReinitializeSessions(reset);
		} catch (Exception e){
			log.info("Failed to re-initialize sessions", e);
		}
	}

	/**
	 * Return the session pool
	 * @return the session pool for the database
	 */
	public DatabaseSessionPool getPoolFor(String db) throws UnknownDatabaseException {
		return SessionRef.getPoolFor(db);
	}
	
	/* SESSION MANAGERS */

	// This is used to prevent multiple publisher threads from running in parallel.
	// It also serves as the object lock that protects all accesses to the
	// user and password.
	private static final Object SESSION_USER_LOCK = new Object();
	
	// Only one of these may run at a time. It starts when we are given the
	// first user/password and must be careful to request termination
	// when the values change.
	private static Thread publisherThread;
	
	/**
	 * calls CmSessionUser::save to set a specific user and password to access the remote servers
	 @param u user
	 @param p password
	 @throws IOException fail
	 */
	public void setCMSessionUserInfo(String u, String p) throws IOException
	{
		CmSessionUser user = new CmSessionUser();
		
		synchronized(SESSION_USER_LOCK) {
			// The new user and password are saved before any old publisher is stopped. System data
			// is updated only after the new publisher is running.
			user.save(u,p);
	
			if(null != publisherThread){
				try{
					// If the values change interrupt >any< publisher,
					// even if it was started before that values were set.
					// We need to make sure all of them are terminated.
					// Then start a new publisher thread for this user.
					publisherThread.interrupt();
					// join runs while SESSION_USER_LOCK is held, so a publisher must be able to
					// finish after interrupt without taking that lock. Otherwise this call and the
					// publisher wait on each other.
					publisherThread.join();
				}catch(InterruptedException ie){
					// An interrupt of the calling thread during join is logged and swallowed,
					// which clears its interrupt flag. A new publisher is still started below.
					log.info(ie.getMessage(), ie);
				}
			}
			
			publisherThread = new Thread(new SessionUserPublisher(u, p), "Session User Publisher");
			publisherThread.start();
			
			PTUtility.getSystemData().GetPTDataStruct().SystemRootUser(u);
			PTUtility.getSystemData().GetPTDataStruct().SystemRootPassword(p);

		}
	}
	
	/**
	 * Sets the session manager timer value
	 @param sm session manager value
	 */
	public void setSessionManagerTimer(String sm)
	{
		log.info("Session Manager Timer set to: " + sm);
		PTUtility.getSystemData().GetPTDataStruct().SystemSessionManagerTimer(sm);
	}
	
	/**
	 * Sets the active user timeout value
	 @param au active users timeout value
	 */
	public void setActiveUserTimeout(String au)
	{
		log.info("Active User Timeout set to: " + au);
		PTUtility.getSystemData().GetPTDataStruct().SystemActiveUserTimeout(au);
	}
	
	/**
	 * Sets the max session age value
	 @param msa max session age value
	 */
	public void setMaxSessionAge(String msa)
	{
		log.info("Maximum Session Age set to: " + msa);
		PTUtility.getSystemData().GetPTDataStruct().SystemMaxSessionAge(msa);
	}
	
	/**
	 * Sets the Default Database value
	 @param dd default db
	 */
	public void setDefaultDatabase(String dd)
	{
		log.info("Default Database set to: " + dd);
		PTUtility.getSystemData().GetPTDataStruct().SystemDefaultDatabase(dd);
	}

	/**
	 * Sets the request retry value.
	 @param msa_rr to set the request retry value
	 */
	public void setRequestRetry(String msa_rr) {
		log.info("Request Retry set to: "+msa_rr);
		PTUtility.getSystemData().GetPTDataStruct().SystemRequestRetry(msa_rr);
	}
	
	/**
	 * Set the Optional Start arguments and restart the Session Manager
	 @param ccm_start_opts the ccm start opts value
	 @throws CcmApiException fail
	 */
	public void setOptionalStartArgs(String ccm_start_opts)
						throws CcmApiException
	{
		log.info("Optional Start Args set to: " + ccm_start_opts);
		// Access is stopped before the try but restored in finally, so every path below ends with
		// access back up. stopSessionPool and startSessionPool each also run their own stopAccess
		// and restartAccess pair.
		stopAccess();
		
		try {
			PTUtility.getSystemData().GetPTDataStruct().SystemOptionalStartArgs(ccm_start_opts);
			stopSessionPool();
			startSessionPool(1);
		} catch (CcmApiException e) {
			// Only CcmApiException reaches the caller. Any other failure is logged, and the new
			// start arguments stay stored.
			throw e;
		} catch (Exception e) {
			log.info(e.getMessage(), e);
		} finally {
			restartAccess();
		}
	}

	public void stopHostSessions(String Host)
	{	
		log.info("Stopping Sessions for Host: " + Host);
		
		List dbNames = ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames();
		
		stopAccess();
		
		// Access stays stopped for the whole loop. Null names and databases without a pool are
		// skipped.
		try {
			for (Object dbNameObj : dbNames) {
				String dbName = (String) dbNameObj;
				if (dbName == null) {
					continue;
				}
				try {
					DatabaseSessionPool pool = SessionRef.getPoolFor(dbName);
					pool.dropSessionsForHost(Host);
				}
				catch(UnknownDatabaseException e){
					continue;
				}
			}
		} finally {
			restartAccess();
		}
	}

	public void stopHost(ServerError err, boolean killsessions)
	{	
		final String Host = err.getName();
		log.info("Disabling Host: " + Host);
		// The host must be in the configured host table, since its settings are used without a
		// null check. Enabled is stored as the string "false".
		HostSettings hSettings = PTUtility.getSystemData().GetCcmHosts().get(Host);
		hSettings.setEnabled(Boolean.FALSE.toString());
	
		// Add to error
		ErrorUtils.logComponentError(err);
		
		if (killsessions) {
			// Stop this host's sessions
			stopHostSessions(Host);
			
			// Balance the transaction server
			BalanceTransactionServer();
		}

	}

	
	public void restartHost (String Host )
	{
		// Restart this host only if it is valid in the pool
		CcmHost _host = hosts.getHost(Host);
		// Only hosts in the live host list are re-enabled; their fail count and logged error are
		// cleared.
		if (_host != null)
		{
			log.info("Restarting Host: " + Host);
			HostSettings hSettings = PTUtility.getSystemData().GetCcmHosts().get(Host);
			hSettings.setEnabled(Boolean.TRUE.toString());
			_host.clearFailCount();
			// Remove from error
			ServerError err = new HostError();
			err.setName(Host);
			ErrorUtils.removeComponentError(err);
		}
	}
	
	public void delHost(String host){
		ServerError err = new HostError();
		err.setName(host);
		// The host is removed from the configuration and the host list before its sessions are
		// dropped. This is done so the rebalance that follows no longer counts it.
		PTUtility.getSystemData().GetCcmHosts().remove(host);
		hosts.delHost(host);
		stopHostSessions(host);
		BalanceTransactionServer();
		ErrorUtils.removeComponentError(err);
		log.info("Deleted Host: " + host);
	}
	
	public void addHost(final String element){
		// The raw element is stored in system data before it is parsed. A host skipped below for
		// an unknown type or an unresolvable name still stays in that configuration.
		PTUtility.getSystemData().GetPTDataStruct().SystemCcmHost(element);

		// Values sit between bracket tags, e.g. "[NAME]build1[/NAME]" yields "build1".
		final String name = StringUtils.extract(element, "[NAME]", "[/NAME]");
		final String type = StringUtils.extract(element, "[HOST_TYPE]", "[/HOST_TYPE]");
		
		try {
			CcmHost host = new CcmHost(	name,
										CcmHost.Type.fromString(type),
										PTUtility.getCcmHome(),
										new SystemDataTransactionSettings(PTUtility.getSystemData()));
			hosts.addHost(host);
			log.info("Added host '" + name + "'");
		} catch (IllegalArgumentException e) {
			log.info("Skipping host '" + name + "'. Unknown host type '" + type + "'");
		} catch (UnknownHostException e) {
			log.warn("Skipping host '" + name + "'. Unable to resolve IP address");
		}
	}
	
	public void modifyHost(final String element){
		final String name = StringUtils.extract(element, "[NAME]", "[/NAME]");
		final HostSettings settings = PTUtility.getSystemData().GetCcmHosts().get(name);
	
		if(settings == null){
			log.info("Failed to modify host: the host '" + name + "' does not exist");
			return;
		}
		
		// Host values are stored as the raw strings. Unlike modifyDatabase, nothing is rebalanced
		// afterwards.
		settings.setMaxSessions (StringUtils.extract(element, "[MAX_SESSIONS]", "[/MAX_SESSIONS]"));
		settings.setDescription (StringUtils.extract(element, "[DESCRIPTION]", "[/DESCRIPTION]"));
		settings.setPriority    (StringUtils.extract(element, "[PRIORITY]", "[/PRIORITY]"));
		settings.setThreshold   (StringUtils.extract(element, "[THRESHOLD]", "[/THRESHOLD]"));
		
		log.info("Modified Host: " + name);
	}
	
	
	public void stopDatabase(String database, boolean killsessions, ErrorConstants.ErrorCode errorCode, String[] args)
	{
		log.info("Stopping Database: " + database);

		// The failover server is the cluster's central server name on a central server and the
		// configured server name on a remote server. It stays empty on any other server, or when a
		// central server has no cluster info.
		String failoverServer = "";
		if (ServiceLocator.getServerTypeService().isCentralServer())
		{
			ClusterInfo clusterInfo	= PTUtility.getSystemData().getClusterInfo();
			if (clusterInfo != null) {
				failoverServer = clusterInfo.getCentralServerName();
			}
		}
		else if (ServiceLocator.getServerTypeService().isRemoteServer()) {
			failoverServer = RemoteServerConfiguration.getInstance().getServerName();
		}
		
		DatabaseError err = new DatabaseError(	PTUtility.getSystemData().getDatabaseAlias(database),
												errorCode,
												args,
												database,
												failoverServer);
		
		// The database is marked down before its sessions are stopped, so new requests see it as
		// disabled first.
		setDatabaseDown(err, database, true);

		if (killsessions) {
			stopSessionPool(database);
		}

	}
	
	public void setDatabaseXMLProcess(String Database){
		if (!PackageInstaller.isCRProcessInstalled()) {
			/* No process installed; XML data is good as it is. */
			return;
		}
		
		if (isDatabaseDown(Database)) {
			// Nothing is copied to a disabled database. restartDatabase therefore has to enable
			// the database before calling this.
			log.info("Database is down; cannot set XML data: " + Database);
			return;
		}

		stopAccess();
		
		try {
			log.info("Setting database XML data: " + Database);

			// Copy the installed process to this database and restart the sessions
			try {
				if (!PackageInstaller.copyInstalledProcessToDatabase(Database)) {
					throw new CcmApiException("Failed to copy the installed process to database: " + Database);
				}
				// If the process cannot be copied or the sessions cannot be reinitialized with it,
				// the database is taken offline with DB_UNKNOWN_ERROR.
				SessionRef.getPoolFor(Database).reinitializeSessions(1);
			} catch (Exception e) {
				log.info("Failed to re-initialize sessions", e);
				
				// Take database offline
				String failoverServer = "";

				if (ServiceLocator.getServerTypeService().isCentralServer())
				{
						ClusterInfo clusterInfo = PTUtility.getSystemData().getClusterInfo();
						if (clusterInfo != null) {
							failoverServer = clusterInfo.getCentralServerName();
						}
				}
				else if (ServiceLocator.getServerTypeService().isRemoteServer())
				{
						failoverServer = RemoteServerConfiguration.getInstance().getServerName();
				}
				DatabaseError err = new DatabaseError(
							PTUtility.getSystemData().getDatabaseAlias(Database),
							ErrorConstants.ErrorCode.DB_UNKNOWN_ERROR, new String[]{Database},
							Database, failoverServer);

				setDatabaseDown(err, Database, true);
			}

		} catch (Exception e) {
			log.info(e.getMessage(), e);
		} finally {
			restartAccess();
		}
	}
	
	public void restartDatabase(String database)
			throws CcmApiException
	{
		log.info("Restarting Database: " + database);

		// Bring database online
		DatabaseError err = new DatabaseError();
		err.setName(PTUtility.getSystemData().getDatabaseAlias(database));
		err.setPath(database);
		setDatabaseDown(err, database, false);
	
		// Start the sessions
		startSessionPool(1, false);
	
		// Now copy the installed process to the database
		setDatabaseXMLProcess(database);
	}

	public void addDatabase(final String element)
			throws CcmApiException
	{
		String dbase = StringUtils.extract(element, "[NAME]", "[/NAME]");
		log.info("Added Database: " + dbase);

		PTUtility.getSystemData().GetPTDataStruct().SystemCcmDatabase(element);
		
		// Start the database sessions
		startSessionPool(1, false);
		
		setDatabaseXMLProcess(dbase);
	}

	/**
	 * verify that the database is defined in the configuration
	 *
	 * @param sDatabase
	 * @return boolean
	 */
	public boolean doesDatabaseExist(String sDatabase)
	{
			if (PTUtility.getSystemData().getCcmDatabase(sDatabase) == null) {
				return false;
			}
			
			return true;
	}

	// The Admin role never sees a database as down.
	public boolean isDatabaseDown(String sDatabase, String role)
	{
		return "Admin".equals(role) ? false : isDatabaseDown(sDatabase);
	}

	public boolean isDatabaseDown(String sDatabase)
	{
		return isDatabaseDisabled(sDatabase);
	}

	/**
	 * verify that the database is disabled
	 *
	 * @param sDatabase
	 * @return boolean
	 */
	public boolean isDatabaseDisabled(String sDatabase)
	{
		// A name with no configuration entry counts as disabled.
		boolean	bEnabled = false;
		DatabaseConfigEntry dce	= PTUtility.getSystemData().getCcmDatabase(sDatabase);

		if (dce != null) {
			bEnabled = dce.isEnabled();
		}

		return !bEnabled;
	}

	/**
	 * Disables or enables the database and logs or removes the component error.
	 *
	 * @param down if true then disable the database
	 */
	public void setDatabaseDown(ServerError err, String dbase, boolean down)
	{
		// The database must have a configuration entry; this line dereferences the lookup without
		// a null check.
		PTUtility.getSystemData().getCcmDatabase(dbase).setEnabled(! down);
	
		if (down) {
			ErrorUtils.logComponentError(err);
		}
		else {
			ErrorUtils.removeComponentError(err);
		}
	}

	public void delDatabase(String database) {
		DatabaseError err = new DatabaseError();
		// The alias is read before the entry is removed from the configuration below.
		err.setName(PTUtility.getSystemData().getDatabaseAlias(database));
		err.setPath(database);

		PTUtility.getSystemData().getCcmDatabases().remove(database);
		
		// Clean up session pool resources. Notify session pool to stop
		removeDatabaseAndStopSessionPool(database);

		// Unless this is a remote server, notify the search manager
		if (!ServiceLocator.getServerTypeService().isRemoteServer())
		{
			PTUtility.getSessionTable().getSearchMgr().databaseRemoved(database);
		}
		
		ServiceLocator.cmPrivilegeProvider().removeDatabase(database);
		ErrorUtils.removeComponentError(err);
		log.info("Deleted Database: " + database);
	}

	public void modifyDatabase(final String element)
	{
		final String dbase = StringUtils.extract(element, "[NAME]", "[/NAME]");
		final DatabaseConfigEntry settings = PTUtility.getSystemData().getCcmDatabase(dbase);

		if(settings == null){
			log.info("Failed to modify database: the database '" + dbase + "' does not exist");
			return;
		}

		settings.setAlias       (StringUtils.extract(element, "[ALIAS]", "[/ALIAS]"));
		// A missing or non-numeric number throws NumberFormatException after the alias has already
		// been set. No rebalance follows in that case.
		settings.setSessionRatio(Integer.valueOf(StringUtils.extract(element, "[SESSION_RATIO]", "[/SESSION_RATIO]")));
		settings.setMinSessions (Integer.valueOf(StringUtils.extract(element, "[MIN_SESSIONS]", "[/MIN_SESSIONS]")));
		settings.setMaxSessions (Integer.valueOf(StringUtils.extract(element, "[MAX_SESSIONS]", "[/MAX_SESSIONS]")));
		settings.setDescription (StringUtils.extract(element, "[DESCRIPTION]", "[/DESCRIPTION]"));

		BalanceTransactionServer();
		
		log.info("Modified Database: " + dbase);
	}

	private void loadListboxes(PTError err){
		try {
			// A fresh CcmApi is used only for isDatabaseDown, which reads system data alone. Only
			// enabled databases get an admin login and listbox load.
			CcmApi ccmApi = new CcmApi();
			List dbNames = ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames();

			for (Object dbNameObj : dbNames) {
				String db = (String) dbNameObj;
				if (db == null) {
					continue;
				}
				if (!ccmApi.isDatabaseDown(db)) {
					try {
						String token = activateDatabaseAdmin(db);
						initWithToken(token, db, err);
					} catch (Exception e) {
						log.info("loadListboxes: Fatal Error While Loading Listbox Data: " + db, e);
						err.setGeneralError("Fatal Error While Loading Listbox Data");
					}
				}
			}
		} catch (Exception e){
			// An exception outside the per-database step ends the loading. The general error is
			// then set on err.
			log.info("loadListboxes: Fatal Error While Loading Listbox Data", e);
			err.setGeneralError("Fatal Error While Loading Listbox Data");
		}
	}
	
	private void initWithToken(final String token, final String dbase, final PTError err)
	{
		log.info("Initializing database variables: "+dbase);
			
		try{
			PTUtility.getSessionTable().SessionCheck(token);
		}catch(CcmApiException e){
			log.info("CcmApi: initWithToken: Session Error: " + e.getMessage());
			return;
		}

		try {
			final Enumeration lbox_enum = PTUtility.getSystemData().EnumListBox();
			
			while (lbox_enum.hasMoreElements()) {
				DbUtils.LoadDBListbox((String) lbox_enum.nextElement(), token, dbase, err);
				// err is never cleared here. Once it is fatal, every later listbox and database
				// logs it again, and the caller still sees it.
				if (err.isFatalError()) {
					log.info("CcmApi: initWithToken: LoadDBListbox: " + err.getMessage());
				}
			}
		}catch (Exception e) {
			log.info("initWithToken: Fatal Error While Loading Configuration Data", e);
		}
	}

	
	public void loadConfigurationFiles()
			throws FileNotFoundException, IOException, Exception
	{
		log.info("Loading configuration files");
			
		stopAccess();
		
		try {
			// load configuration data 
			PTUtility.getSystemData().loadConfigurationFiles();
			
			PTError err = new PTError();
			
			BalanceTransactionServer();			
			loadListboxes(err);
			if (err.isFatalError()) {
				log.info("loadConfigurationFiles Exception: " + err.getMessage());
			}

			// verify that the data is consistent
			try {
				if (!PTUtility.getSystemData().CheckData()) {
					log.info("Configuration Data Consistency Check Error");
				}
			} catch (Exception e) {
				log.info("Configuration Data Consistency Check Error", e);
			}

			// Clear any busy sessions
			SessionRef.getSessionPool().clearBusySessions();
		} catch (Exception e) {
			log.info("Configuration Data Error", e);
			throw e;
		} finally {
			// Forces the transaction server up rather than clearing the down flag.
			restartAccess(true);
		}
		
		// Runs only after a successful load, because the catch rethrows.
		PTUtility.getSystemData().initializeCMRelease();
	}
	
	
	public void setAdminUsersTokens()
			throws Exception
	{
	}
	
	/**
	 * clear all User configuration information to allow the system to 
	 * be reloaded i.e. every user will receive refreshed information 
	 */
	public void ClearUserConfigData()
			throws Exception
	{
		log.info("Clearing User Configuration Data");
		stopAccess();
		
		try {
			PTUtility.getSystemData().ClearUserConfigData();
		} catch (Exception e) {
			throw e;
		} finally {
			restartAccess();	
		}
	}
	
	/**
	 * Reset the configuration data load time to ensure that all 
	 * user connections must resubmit the login request and reload all 
	 * cached informations
	 */
	public void SetConfigurationDataLoadTime()
			throws Exception
	{
		log.info("Resetting Configuration Data Load Time");
		try {
			// The wait runs inside the try, so restartAccess follows even when it throws.
			stopAccessWithWait(200);
			PTUtility.getSystemData().SetConfigurationDataLoadTime();
		} catch (Exception e) {
			throw e;
		} finally {
			restartAccess();	
		}
	}
	
	/**
	 * Reload the string table.
	 */
	public void ClearStringData()
		throws Exception
	{
		log.info("Reloading String Table");
		try {
			stopAccessWithWait(200);
			StringBundle.reloadAll();
		} catch (Exception e) {
			throw e;
		} finally {
			restartAccess();	
		}
	}
	
	/**
	 * Clear the transition user list.
	 */
	public void ClearTransitionUsers()
		throws Exception
	{
		log.info("Clearing Transition User List");
		PTUtility.getSystemData().ClearTransitionUsers();
	}
	
	public void ClearBusySessions()
			throws Exception
	{
		log.info("Clearing Busy Sessions");
	
		try {
			stopAccessWithWait(PTUtility.getSystemData().GetBusySessionDelay());
			// clear the busy sessions
			SessionRef.getSessionPool().clearBusySessions();
		} catch (Exception e) {
			throw e;
		} finally {
			restartAccess();	
		}
	}
	
		public void loadAllConfigurationFiles()
			throws FileNotFoundException, IOException, Exception
	{
		log.info("Loading all Configuration Files");
	
		// Load temporary configuration files
		ConfigFile cf = PTUtility.getSystemData().getAllConfigurationFiles();
		cf.loadSecurityData();
		// Load any database Listboxes from the Database
		LoadDatabaseListboxes(cf);

		// tell the PeriodicThread to do an immediate update
		PeriodicThread.getInstance().performOnDemandUpdate();
		
		// tell the acl parsers to reinitialize now that the new acl definitions have been loaded.
		CrAclParser.getInstance().reInitialize();
		TaskAclParser.getInstance().reInitialize();
		ObjectAclParser.getInstance().reInitialize();
		
		// reinitialize the tds information
		TDSInformation.getInstance().reInitialize();

		// reload the string bundle
		StringBundle.reloadAll();

		// if there is a pinger, signal the remote servers that they should reload
		// their configuration
		RemoteServerPinger rsp = ServiceLocator.pinger();
		if (rsp != null) {
			// Remote servers are signaled before this server has merged the new data.
			rsp.pingNow();
		}
	
		try {
			// Now merge the configuration data into the master configuration data
			// e.g. the list boxes must include the database list boxes
			stopAccessWithWait(PTUtility.getSystemData().GetConfigFilesDelay());
			PTUtility.getSystemData().SetPTDataStruct(cf);
			PTUtility.getSystemData().ResetSystemSectionUserConfigData(cf.GetSystemSection(),
							cf.GetAttrSection(), cf.GetProfileSection(),
							cf.GetLdapMappingSection());
			
			PTUtility.getSystemData().initializeCMRelease(); 
			
			// make sure the BaseUrl is updated
			PTUtility.updateBaseUrl();		
			
		} catch (Exception e) {
			throw e;
		} finally {
			// Access comes back and the TDS registry is set up even when the merge fails. The
			// registry step is skipped on remote servers.
			restartAccess();
			if (!ServiceLocator.getServerTypeService().isRemoteServer()){
				ServerUtils.initializeTdsApplicationRegistry();
			}
	
		}
	}
	
		private void LoadDatabaseListboxes(ConfigFile cf)
		throws Exception
	{
		log.info("Loading Temporary Database Listboxes");
	
		try {
			PTError err = new PTError();
			Hashtable dbs = cf.getCcmDatabases();
			Enumeration dbase = dbs.keys();
			CcmApi ccmApi = new CcmApi();
			while (dbase.hasMoreElements()) {
				String db = (String) dbase.nextElement();
				if (db == null){
					continue;
				}
				// isDatabaseDown looks the name up in the live system data, not in cf. A database
				// that exists only in the new files counts as disabled here and gets no listboxes
				// until a later load.
				if (!ccmApi.isDatabaseDown(db)) {
					// if operating the central server, update the central server name
					// from the alias of the central CR database
					if(ServiceLocator.getServerTypeService().isCentralServer()){
						if (db.equals(PTUtility.getSystemData().getCentralCrDatabase())){
							DatabaseConfigEntry dce = (DatabaseConfigEntry) dbs.get(db);
							// On a central server a non-empty alias of the central CR database
							// that differs from the cluster's central server name becomes the new
							// name.
							if(!"".equals(dce.getAlias()) &&
							   PTUtility.getSystemData().getClusterInfo() != null &&		
							   !dce.getAlias().equals(PTUtility.getSystemData().getClusterInfo().getCentralServerName())){
							 		ServerUtils.updateCentralServerNameInCentralServer(dce.getAlias(), false);
							}
						 }
					}
					try {
						log.info("Initializing Temporary Torlavex Change Database Variables: "+db);
						
						// Now log into the database as the database admin
						String _token = activateDatabaseAdmin(db);
						
						// test for a valid session
						try {
							PTUtility.getSessionTable().SessionCheck(_token);
						} catch (CcmApiException e) {
							log.info("Session Error: " + e.getMessage());
							// Skips to the next database when the admin token does not pass
							// SessionCheck.
							continue;
						}
						
						// Find the database listbox set in the temporary data
						for (String lbox : cf.getFromDatabaseListboxNames()) {
							DbUtils.LoadDBListbox(cf, lbox, _token, db, err);
							if (err.isFatalError()) {
								log.info("CcmApi: LoadDatabaseListboxes: LoadDBListbox: " + err.getMessage());
								// The error is cleared after logging, so one failing listbox does
								// not mark the rest as fatal.
								err.ClearError();
							}
						}
					} catch (Exception e){
						log.info("LoadDatabaseListboxes: Fatal Error While Loading Configuration Data", e);
					}
				}
			}
		} catch (Exception e){
			log.info("LoadDatabaseListboxes: Fatal Error While Loading Listbox Data", e);
		}
	}

	public void loadMergeConfigurationFiles()
			throws FileNotFoundException, IOException, Exception
	{
		log.info("Loading all Merged Configuration Files");
		
		// Load temporary configuration files
		ConfigFile cf = PTUtility.getSystemData().getAllConfigurationFiles();
		cf.loadSecurityData();

		// Load any database Listboxes from the Database
		LoadDatabaseListboxes(cf);
		
		try {
			// Now merge the configuration data into the master configuration data
			// e.g. the list boxes must include the database list boxes
			stopAccessWithWait(PTUtility.getSystemData().GetConfigFilesDelay());
			PTUtility.getSystemData().SetPTDataStruct(cf);
			PTUtility.getSystemData().ResetSystemSectionUserConfigData(cf.GetSystemSection(),
							cf.GetAttrSection(), cf.GetProfileSection(),
							cf.GetLdapMappingSection());
		} catch (Exception e) {
			log.info(e.getMessage(), e);
			throw e;
		} finally {
			restartAccess();
		}
	}
	
	public void loadConfigurationFile(String FileName)
			throws FileNotFoundException, IOException, Exception
	{
		log.info("Loading Configuration File");
	
		// Load temporary configuration files
		ConfigFile cf = PTUtility.getSystemData().getAllConfigurationFiles();
		cf.loadSecurityData();
		// Load any database Listboxes from the Database
		LoadDatabaseListboxes(cf);

		// A null or empty name loads nothing extra. Otherwise the named file is read after the
		// database listboxes, on top of the loaded files.
		if(FileName != null && FileName.length() > 0) {
			cf.Load(FileName);
		}
	
		try {
			// Now merge the configuration data into the master configuration data
			// e.g. the list boxes must include the database list boxes
			stopAccessWithWait(PTUtility.getSystemData().GetConfigFilesDelay());
			PTUtility.getSystemData().SetPTDataStruct(cf);
			PTUtility.getSystemData().ResetSystemSectionUserConfigData(cf.GetSystemSection(),
								cf.GetAttrSection(), cf.GetProfileSection(),
								cf.GetLdapMappingSection());
		} catch (Exception e) {
			log.info(e.getMessage(), e);
			throw e;
		} finally {
			restartAccess();
		}
	}
	
	public void LoadDatabaseListboxes()
		throws Exception
	{
		log.info("Loading Database Listboxes");
	
		PTError err = new PTError();
		
		// Stop Access
		stopAccessWithWait(PTUtility.getSystemData().GetConfigFilesDelay());
		
		try {
			loadListboxes(err);
		} catch (Exception e) {
			log.info(e.getMessage(), e);
			throw e;
		} finally {
			restartAccess();
		}
	
		if (err.isFatalError()) {
			log.info("LoadDatabaseListboxes Exception: " + err.getMessage());
		}
	}
	
	
	public void stopAccess()
	{	
		SessionRef.setTransactionServerDown(true);
	}
	
	public void stopAccessWithWait(long waitTime)
	{	
		SessionRef.setTransactionServerDown(true,waitTime);
	}	

	public void restartAccess ()
	{
		SessionRef.setTransactionServerDown(false);
	}

	public void restartAccess ( boolean flag)
	{
		// A forced restart brings the transaction server up directly
		if (flag) {
			SessionRef.setTransactionServerUp();
		} else {
			SessionRef.setTransactionServerDown(false);
		}
	}

	/**
	 * Refresh CM security and users for this database
	 * @param Database String
	 * @throws UnknownDatabaseException 
	 */
	public void reInitializeDatabase(String Database) throws UnknownDatabaseException
	{
		log.info("Refreshing CM security and users for database '" + Database + "'");
		SessionRef.reInitializeDatabase(Database);
	}


	/**
	 * Update ccm users and capabilities for all databases.
	 *
	 */
	public void reInitializeAllDatabases()
	{
		log.info("Updating users and privileges for all databases...");
		SessionRef.reInitializeAllDatabases();
		log.info("Updated users and privileges.");
	}

	/**
	 * Start the database sessions
	 * @throws CcmApiException 
	 */
	public void startSessionPool()
			throws CcmApiException
	{
		log.info("Starting Session Pool to Minimum Sessions");
		try {
			// Unlike the other overloads, only CcmApiException is caught, so any other failure
			// reaches the caller unchanged, after access is restored.
			stopAccess();
			SessionRef.StartSessionPool(-1, true);
		} catch (CcmApiException e) {
			log.info(e.getMessage(), e);
			throw e;
		} finally {
			restartAccess();
		}
	}
	
	
	/**
	 * Start the database sessions
	 * @param no_sessions number of sessions to start
	 * @throws CcmApiException 
	 */
	public void startSessionPool(int no_sessions)
			throws CcmApiException
	{
		log.info("Starting Session Pool to Minimum Sessions of: " + Integer.toString(no_sessions));
		
		stopAccess();
		
		try {
			// This overload always passes true for initialize.
			SessionRef.StartSessionPool(no_sessions, true);
		} catch (CcmApiException e) {
			log.info(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.info(e.getMessage(), e);
		} finally {
			restartAccess();
		}
	}
   
	public void startSessionPool(int no_sessions, boolean initialize) 
			throws CcmApiException
	{
		log.info("Starting Session Pool to Minimum Sessions of: " + Integer.toString(no_sessions));
		
		stopAccess();
		
		try {
			SessionRef.StartSessionPool(no_sessions, initialize);
		} catch (CcmApiException e) {
			log.info(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.info(e.getMessage(), e);
		} finally {
			restartAccess();
		}
	}

	/**
	 * Stop all sessions belonging to a Database
	 * @param Database database whose sessions we want to stop
	 */
	public void stopSessionPool(String Database)
	{
		log.info("Stopping all sessions servicing database: " + Database);
		stopAccess();
		
		try {
			SessionRef.StopSessionPool(Database);
		} finally {
			restartAccess();
		}
	}

	private void removeDatabaseAndStopSessionPool(String Database){
		log.info("Stopping all sessions servicing database: " + Database);
		stopAccess();
				
		try{
			SessionRef.removeDatabaseFromPool(Database);
		} finally{
			restartAccess();
		}
	}
	/**
	 * Stop all Session Pool
	 */
	public void stopSessionPool()
	{
		log.info("Stopping All Sessions");
		stopAccess();
			
		try{
			SessionRef.StopSessionPool();
		} finally{
			restartAccess();
		}
						
	}

	/**
	 * Like getUserInfo, but reports an invalid token as a plain CcmApiException.
	 */
	public UserInfo GetUserInfo(String token)
		throws CcmApiException
	{
		try {
			return getUserInfo(token);
		} catch (InvalidTokenException e) {
			throw new CcmApiException(e.getMessage());
		}
	}

	public UserInfo getUserInfo(String token)
		throws CcmApiException
	{
		if (token == null) {
			throw new NullPointerException("Missing token.");
		}

		// Checks the active table, then the idle one. An idle user found here stays idle, and
		// loginLock is not taken.
		UserInfo u = SessionRef.getUserTable().getActiveUserInfo(token);

		if (u == null) {
			u = SessionRef.getUserTable().getIdleUserInfo(token);
			if (u == null) {
				throw new InvalidTokenException("You are not logged in (invalid token).", token);
			}
		}
		return u;
	}

	/**
	 *  Get the UserInfo for the specified user@database@role.
	 */    
	public UserInfo GetUserInfo(String user, String database, String host, String role)
			throws CcmApiException
	{
		if (user == null || database == null || role == null) {
			throw new NullPointerException("Missing user data");
		}
		UserTable ut = SessionRef.getUserTable();
		UserInfo u;
		// An idle user is made active here only after the same hasActiveUsersAvailable check that
		// getActiveUserInfo and activateUserAndUpdate apply.
		synchronized(loginLock){
			u = ut.getActiveUserInfo(user, database, host, role);
			if ( u == null) {
				u = ut.getIdleUserInfo(user, database, host, role);
				if (u == null) {
					throw new CcmApiException(
						"User '" + user + "' is not logged in. Please re-login.");
				} else {
					if (! ut.hasActiveUsersAvailable(database, role) ) {
						throw new CcmApiException(
							"No more users allowed for database: " + database, PTUtility.getDebug());
					}
					ut.makeUserActive(u);
				}
			}
		}
		return u;

	}

	public UserInfo GetUserInfo(String user, String database,
							String host)
						throws CcmApiException
	{
		if (user == null || database == null) {
			throw new NullPointerException("Missing user data");
		}
		// Neither table is locked and an idle user is not made active. The debug flag is handed to
		// the exception.
		UserInfo u = SessionRef.getUserTable().getActiveUserInfo(user, database, host);
		if (u == null) {
			u = SessionRef.getUserTable().getIdleUserInfo(user, database, host);
			if (u == null) {
				throw new CcmApiException("Invalid user data", PTUtility.getDebug());
			}
		}
		return u;
	}
	/**
	 * Like getActiveUserInfo, but reports an invalid token as a plain CcmApiException.
	 */
	public UserInfo GetActiveUserInfo(String token)
		throws CcmApiException
	{
		try {
			return getActiveUserInfo(token);
		} catch (InvalidTokenException e) {
			throw new CcmApiException(e.getMessage());
		}
	}

	public UserInfo getActiveUserInfo(String token)
		throws CcmApiException
	{
		if (token == null) {
			throw new NullPointerException("Missing token.");
		}

		synchronized(loginLock){
			UserInfo u = SessionRef.getUserTable().getActiveUserInfo(token);
			if (u != null ) {
				return u;
			}
	
			u = SessionRef.getUserTable().getIdleUserInfo(token);
			if (u == null) {
				throw new InvalidTokenException("You are not logged in (invalid token).", token);
			}
	
			// Make this usable
			if (! SessionRef.getUserTable().hasActiveUsersAvailable(u.getDatabase(), u.getRole()) ) {
				String message;
				if ( (new CcmApi()).isDatabaseDown(u.getDatabase())) {
					message = PTUtility.getSystemData().getResourceString(
										"databaseXNotAvailable", u.getDatabase());
				} else {
					message = PTUtility.getSystemData().getResourceString(
										"noMoreUsersAllowedForDatabaseX", u.getDatabase());
				}
				throw new CcmApiException(message);
			}
			
			SessionRef.getUserTable().makeUserActive(u);
			// The cached information is refreshed while loginLock is still held.
			u.updateCachedInformation();

			return u;
		}
	}

	public String activateDatabaseAdmin(String database, boolean allowDisabled)
		throws CcmApiException, DatabaseUnavailableException
	{
		// The disabled check applies only when allowDisabled is false. The one-argument overload
		// below never checks it.
		if (allowDisabled == false && isDatabaseDisabled(database)) {
			throw new DatabaseUnavailableException("Database is disabled");
		}

		return activateUser(ServiceLocator.getLocalAdminService().getDatabaseAdmin(), database, null, "Admin");
	}

	/**
	 *  Log the Admin user into this database.
	 */
	public String activateDatabaseAdmin(String database){
		try {
			return activateUser(ServiceLocator.getLocalAdminService().getDatabaseAdmin(), database, null, "Admin");
		} catch(CcmApiException cae){
			// Wraps the checked exception so callers without a throws clause can use this. In
			// loadListboxes it is caught for each database on its own.
			throw new ChangeRuntimeException(cae);
		}
	}
	
	/**
	 *  Log a user onto a database
	 *
	 @param user user name
	 @param database database path
	 @param host host name
	 @param role user role
	 @return user token
	 @throws CcmApiException general exception
	 */
	public String activateUser(String user,
								String database,
								String host,
								String role)
			throws CcmApiException
	{
		return activateUserAndUpdate(user, database, host, role, false);
	}
	
	public String activateUserAndUpdate(String user,
			String database,
			String host,
			String role, boolean update)
	throws CcmApiException
	{
		if (user == null || role == null) {
			throw new NullPointerException("Missing user data");
		}

		if (!role.equals("Admin") && (database == null || database.length() == 0)) {
				throw new IllegalArgumentException("Database is required for non-Admin roles");
		}
		
		// The single Admin "user" is treated separately.
		if (role.equals("Admin") && (database == null || database.length() == 0)) {
				database = UserUtils.chooseAdminLoginDatabase(user);
				host = null;
		}

		boolean userCreated = false;
	    boolean userRestored = false;
		UserInfo newUser;
		// loginLock makes lookup, capacity check and activation one step. Without it two logins
		// for the same user could both miss the active entry and both create a user, or both pass
		// hasActiveUsersAvailable for the last free slot.
		synchronized(loginLock){
			newUser = SessionRef.getUserTable().getActiveUserInfo(user, database, host, role);
					
			if (newUser == null) {
				// Capacity is checked only when no active entry exists. Repeating a login for a
				// user who is already active never counts against the limit.
				if (! SessionRef.getUserTable().hasActiveUsersAvailable(database, role) ) {
					throw new CcmApiException(
									"No more users allowed for database: " + database, PTUtility.getDebug());
				}
				newUser = SessionRef.getUserTable().getIdleUserInfo(user, database, host, role);
				if (newUser == null) {
					newUser = UserInfo.forChangeUser(role, user, database, host);
					userCreated = true;
				} else {
					userRestored = true;
				}
				SessionRef.getUserTable().makeUserActive(newUser);
			}
		}
		// We only update user information if we have created a new user or
		// have been explicitly ordered to do so.
		if(userCreated || update){
			newUser.updateCachedInformation();
		}
		// New or restored users get their read security initialized
		// when a TDS context is available.
		if (userCreated || userRestored) {
				if (TDSClient.getInstance().getTdsCtx() != null)
					newUser.initReadSecurityValue();
		}
			
		log.debug("User '" + user + "' logged into database '" + database + "' as role '" + role + "'");
			
		return newUser.getToken(); 	
	}

	/**
	 * Login a user for an integration
	 */
	public String loginIntegrationUser(String user,
			String database,
			String host,
			String role,
			String integration_id,
			String integration_data)
	
		throws CcmApiException

	{
		if (user == null || database == null || role == null
			|| integration_id == null || integration_data == null) {
				throw new CcmApiException("Invalid user data");
		}
		
		try {
			boolean userCreated = false;
			UserInfo newUser;
			synchronized(loginLock){
				newUser = SessionRef.getUserTable().getActiveUserInfo(user, database, host, role, integration_id);
				if (newUser == null) {
					if (! SessionRef.getUserTable().hasActiveUsersAvailable(database, role) ) {
						throw new CcmApiException(
								"No more users allowed for database: " + database, PTUtility.getDebug());
					}
					newUser = SessionRef.getUserTable().getIdleUserInfo(user, database, host, role, integration_id);
					if (newUser == null) {
						newUser = UserInfo.forIntegrationUser(role, user, database, host, integration_id, integration_data);
					}				
				
					SessionRef.getUserTable().makeUserActive(newUser);
					// Unlike activateUserAndUpdate, userCreated is also set for a restored idle
					// user, so read security is initialized for both. The cached information is
					// refreshed on every call.
					userCreated = true;
				}
			}
			if(userCreated){
				newUser.initReadSecurityValue();
			}
			newUser.updateCachedInformation();
			
			log.debug("User '" + user + "' logged into database '" + database + "' as role '" + role + "'");
			return newUser.getToken();

		} catch (Exception e) {
			throw new CcmApiException("Could not activate " + user + ": " + e.getMessage(), PTUtility.getDebug());
		}
	}

	/**
	 * Make the user of the specified token idle everywhere and release
	 * its user configuration. Does nothing if the token is not active.
	 */
	public void deactivateUserEverywhere(String token)
	{
		if (token == null) {
			throw new NullPointerException("Missing token");
		}
		UserInfo u = SessionRef.getUserTable().getActiveUserInfo(token);
	
		// A token that is only idle, or unknown, is ignored.
		if (u != null) {
			SessionRef.getUserTable().makeUserIdleEverywhere(u);
			PTUtility.getSystemData().releaseUserCfg(u);
		}
	}

	public String switchDatabase(final String token, final String newDatabase)
		throws CcmApiException
	{
		// GetUserInfo also accepts an idle token, so switching works without first making the user
		// active.
		final UserInfo user = GetUserInfo(token);

		String newToken;
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			newToken = switchDatabaseCentralServer(user, newDatabase);
		} else {
			newToken = switchDatabaseStandard(user, newDatabase);
		}
		
		return newToken;
	}
	
	/**
	 * Switch the database on a central server, authorizing on the
	 * central and the context database.
	 */
	private String switchDatabaseCentralServer(
			final UserInfo user,
			final String newDatabase)
		throws CcmApiException
	{
		// The user must be logged into the central CR database. The assert is only checked when
		// assertions are enabled.
		assert user.getDatabase().equals(PTUtility.getSystemData().getCentralCrDatabase());
		
		final String database = DbUtils.normalizeDbName(newDatabase);
		
		String newToken = null;
		try {
			newToken = LoginUtils.authorizeOnCentralAndContextDatabase(
							user.getUser(),
							database,
							user.getRole());
		}catch(LoginException e){
			throw new CcmApiException(e.getMessage(), e);
		}
	
		return newToken;
	}
	
	/**
	 * Switch the database on a non central setup, authorizing on the
	 * local database.
	 */
	private String switchDatabaseStandard(
			final UserInfo user,
			final String newDatabase)
		throws CcmApiException
	{
		final String database = DbUtils.normalizeDbName(newDatabase);
		
		String newToken = null;
		try {
			newToken = LoginUtils.authorizeOnLocalDatabase(
							user.getUser(),
							database, null, user.getRole());
		}catch(LoginException e){
			throw new CcmApiException(e.getMessage(), e);
		}
	
		return newToken;
	}

	public void PTCommandExecute(CmSession ss, AccentEnvelope request)
					throws CcmApiException
	{
		try {
			// Any failure kills the session before a CcmApiException is thrown. The session
			// belongs to the caller and is not freed here.
			ss.ExecuteCommand(request);
		} catch (IOException e) {
			if (ss != null) {	
				SessionRef.killSession(ss);
			}
			throw new CcmApiException(e.getMessage());
		}catch(Exception e){
			if (ss != null) {	
				SessionRef.killSession(ss);
			}
			log.info("Unknown Exception");
			throw new CcmApiException("Unknown Exception", e);
		}
	}
	
	public <T extends Acc_Object> T executeCommand(String token, String commandName, String options,
			RFC_Argument[] args, RFCType<T> returnType) throws IOException {
		UserInfo user;
		try {
			user = GetActiveUserInfo(token);
		} catch (CcmApiException e) {
			// Token failures are reported as IOException with the original as cause.
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
		return executeCommand(user, commandName, options, args, returnType);
	}

	public <T extends Acc_Object> T executeCommand(UserInfo user, String commandName, String options,
			RFC_Argument[] args, RFCType<T> returnType) throws IOException {
		try {
			// Every reserveMySession is paired with freeMySession in finally. A session that
			// failed with IOException is killed first and then still freed.
			CmSession ss = user.reserveMySession();
			try {
				return ss.executeCommand(commandName, options, args, returnType);
			} catch (IOException e) {
				SessionRef.killSession(ss);
				throw e;
			} finally {
				user.freeMySession();
			}
		} catch (SessionException e) {
			// SessionException from reserving or executing becomes an IOException carrying the
			// original as cause.
			throw (IOException) new IOException(e.getMessage()).initCause(e);
		}
	}

	public <T extends Acc_Object> T executeCommand(CmSession ss, String commandName,
			String options, RFC_Argument[] args, RFCType<T> returnType) throws IOException {
		try {
			try {
				// The caller owns ss. It is killed on IOException but never freed here.
				return ss.executeCommand(commandName, options, args, returnType);
			} catch (IOException e) {
				SessionRef.killSession(ss);
				throw e;
			}
		} catch (SessionException e) {
			throw (IOException) new IOException(e.getMessage()).initCause(e);
		}
	}
	
	public void PTCommandExecute(String token, AccentEnvelope request)
		throws CcmApiException, SessionException
	{
		UserInfo user = GetActiveUserInfo(token);
		PTCommandExecute(user, request);
	}

	public void PTCommandExecute(UserInfo user, AccentEnvelope request)
		throws CcmApiException, SessionException
	{
		CmSession ss = user.reserveMySession();
		try{
			ss.ExecuteCommand(request);
		}catch (IOException e) {
				SessionRef.killSession(ss);
				throw new CcmApiException(e);
		} finally {
			user.freeMySession();
		}           
	}

	public JApiCSReturn PTCommandExecute(String token, RFC_Argument[] rfc_args, String cmd, String option)
			throws CcmApiException, SessionException
	{
		UserInfo user = GetActiveUserInfo(token);
	
		CmSession ss = user.reserveMySession();
		try {
			try {
				JApiCSReturn r = ss.ExecuteCommand(rfc_args, cmd, option);
				if (PTUtility.getDebug()){
					log.info(r.toString());
				}
				
				return r;
			} catch (IOException e) {
				SessionRef.killSession(ss);
				throw new CcmApiException(e);
			}
		} finally {
			user.freeMySession();
		}
	}
	
	public JApiCSQuery longQueryCommandExecute(LongRequest request, String db, RFC_Argument[] rfc_args, String cmd, String option)
		throws CcmApiException, SessionException
	{
		// The session comes from the long request and goes back through request.freeSession, not
		// through a user.
		CmSession ss = request.reserveSessionForDatabase(db);
		try {
			try {
				JApiCSQuery r = ss.ExecuteQueryCommand(rfc_args, cmd, option);
				if (PTUtility.getDebug()){
					log.info(r.toString());
				}
				return r;
		} catch (IOException e) {
			SessionRef.killSession(ss);
			throw new CcmApiException(e);
		}
		} finally {
			request.freeSession();
		}
	}
	
	public JApiCSQuery QueryCommandExecute(String token, RFC_Argument[] rfc_args, String cmd, String option)
		throws CcmApiException, SessionException
	{
			UserInfo user = GetActiveUserInfo(token);
			return QueryCommandExecute(user, rfc_args, cmd, option);
	}	

	public JApiCSQuery QueryCommandExecute(UserInfo user, RFC_Argument[] rfc_args, String cmd, String option)
		throws CcmApiException, SessionException
	{
			CmSession ss = user.reserveMySession();
			try {
				try {
					JApiCSQuery r = ss.ExecuteQueryCommand(rfc_args, cmd, option);
					if (PTUtility.getDebug()){
						log.info(r.toString());
					}
					return r;
				} catch (IOException e) {
					SessionRef.killSession(ss);
					throw new CcmApiException(e);
				}
			} finally {
				user.freeMySession();
			}
	}
	
	public CV ObjectCommandExecute(String token, RFC_Argument[] rfc_args, String cmd, String option)
		throws CcmApiException, SessionException
	{
		UserInfo user = GetActiveUserInfo(token);
	
		CmSession ss = user.reserveMySession();
		try {
			return ss.ExecuteObjectCommand(rfc_args, cmd, option);
		} catch (IOException e) {
			SessionRef.killSession(ss);
			throw new CcmApiException(e);
		} finally {
			user.freeMySession();
		}
	}
	
	public Acc_StringArray StrArrCommandExecute(String token, String database, LongRequest request, RFC_Argument[] rfc_args, String cmd, String option)
		throws CcmApiException, SessionException
		{
			// validates the token
			GetActiveUserInfo(token);
		
			CmSession ss = request.reserveSessionForDatabase(database);
			try {
				return ss.ExecuteStrArrCommand(rfc_args, cmd, option);
			} catch (IOException e) {
				SessionRef.killSession(ss);
				throw new CcmApiException(e);
			} finally {
				request.freeSession();
			}
		}
	
	public void PTCommandExecute(CmSession ss, RFC_Argument[] rfc_args, String cmd, String option)
			throws CcmApiException
	{
		// The caller owns ss. It is killed on IOException and never freed here.
		if (ss == null) {
			throw new CcmApiException("Failed to allocate a Torlavex Synergy session");
		}
		
		try {
			ss.ExecuteSystemCommand(rfc_args, cmd, option);
		} catch (IOException e) {
			SessionRef.killSession(ss);
			throw new CcmApiException(e.getMessage(), e);
		}
	}

}
