/*
 * Starts and stops the server process through a fixed sequence of static steps. startup first sets
 * directories and logging in PTUtility and copies WEB-INF master files. It then patches web.xml
 * and exits the JVM if the patch changed it; otherwise it builds services and registers them in
 * ServiceLocator in dependency order, wiring central, remote or standalone mode from
 * ServerTypeService. After data checks, the session pool, the CM API connection and the
 * mode-specific service starts, it schedules PostStarupTasks on a timer. shutdown reads the same
 * server type and stops that mode's services, using the two static fields that startup fills, so
 * it relies on startup having run.
 */
package com.torlavex.cs;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.objectapi.CmConfiguration;
import com.torlavex.cm.objectapi.CmRootImpl;
import com.torlavex.cm.server.ServerFactory;
import com.torlavex.cs.api.ChangeTriggerApi;
import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.caching.LdapUserGroupCache;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.config.ServerTypeService;
import com.torlavex.cs.config.ServerUtils;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.dbaccess.AccentApi;
import com.torlavex.cs.dynamicroles.LdapDynamicPrivilegesMgr;
import com.torlavex.cs.dynamicroles.PrivilegeProvider;
import com.torlavex.cs.dynamicroles.ProjectService;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.errors.Errors;
import com.torlavex.cs.errors.HostError;
import com.torlavex.cs.integration.CmIntegration;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.internal.services.BulletinBoard;
import com.torlavex.cs.internal.services.BulletinDispatcher;
import com.torlavex.cs.internal.services.CentralNotSetException;
import com.torlavex.cs.internal.services.CentralServerNameListener;
import com.torlavex.cs.internal.services.CentralServerServiceFactory;
import com.torlavex.cs.internal.services.RemoteServerPinger;
import com.torlavex.cs.internal.services.RemoteServerServiceFactory;
import com.torlavex.cs.internal.services.ServiceUtils;
import com.torlavex.cs.ldap.LdapGroupCount;
import com.torlavex.cs.ldap.LdapUserCount;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.lifecycle.ProcessServiceImpl;
import com.torlavex.cs.lifecycle.XmlProcessLoader;
import com.torlavex.cs.migrate.ExportSessions;
import com.torlavex.cs.migrate.Importer;
import com.torlavex.cs.migrate.LocalExporter;
import com.torlavex.cs.migrate.MigrateService;
import com.torlavex.cs.oauth.OAuthFriendService;
import com.torlavex.cs.oauth.OAuthHttpRequester;
import com.torlavex.cs.or.CentralOrEvents;
import com.torlavex.cs.or.EnginePaths;
import com.torlavex.cs.or.NullOrEvents;
import com.torlavex.cs.or.ObjectRegistrars;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.ObjectProcessSecurity;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.process.TaskProcessSecurity;
import com.torlavex.cs.process.trigger.GeneralTriggerService;
import com.torlavex.cs.process.trigger.TriggerService;
import com.torlavex.cs.remote.RemoteServers;
import com.torlavex.cs.report.InstallPredefinedReports;
import com.torlavex.cs.rest.controller.PrefilledSubmits;
import com.torlavex.cs.session.CmSessionTable;
import com.torlavex.cs.session.EsdSessionStarter;
import com.torlavex.cs.session.HostSettings;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.session.SystemDataTransactionSettings;
import com.torlavex.cs.session.cmfacade.CSSessionManagerFactory;
import com.torlavex.cs.sync.SyncService;
import com.torlavex.cs.sync.consume.StaleDetector;
import com.torlavex.cs.sync.consume.SyncEventConsumers;
import com.torlavex.cs.task.CentralTaskStrategy;
import com.torlavex.cs.task.StandaloneTaskStrategy;
import com.torlavex.cs.task.TaskService;
import com.torlavex.cs.task.TaskStrategy;
import com.torlavex.cs.trends.util.TrendDataLoader;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.TaskTokens;
import com.torlavex.cs.user.UserQueryService;
import com.torlavex.cs.user.UserTable;
import com.torlavex.cs.util.CountCache;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.LicenseManagerImpl;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PeriodicThread;
import com.torlavex.cs.util.ServerLogUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.Settings;
import com.torlavex.cs.util.SharedPreferencesOutsourcer;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.ehcache.CacheManager;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.app.Velocity;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Responsible for starting and stopping the CM server.
 */
@Version("@(#) %full_filespec: Bootstrap.java,59.2.4:java:W#1 %")
public class Bootstrap
{
  /**
   * Shared by every static method here, including the timer task that runs after startup returns.
   */
  private static final Logger log = Logger.getLogger(Bootstrap.class);
  /**
   * Assigned only in central or remote mode during startup and stays null in standalone mode;
   * start and shutdown touch it only under the same mode checks.
   */
  private static StaleDetector staleRelationDetector;
  /**
   * Created only in remote mode. PostStarupTasks starts it after the central server has been
   * notified, and shutdown stops it, both behind a remote-server check.
   */
  private static BulletinDispatcher bulletinDispatcher;


  /**
   * Never instantiated; all behaviour is reached through the static methods.
   */
  private Bootstrap()
  {

  }

  /**
   * Besides logging, stores the ccm home, port, protocol and hostname in PTUtility, so it must run
   * before anything that reads them, such as setCcmRouterPort right after it in startup.
   */
  private static void logWebServerDetails(File rootDir, File ccmHome, String servletContainer, String protocol,
      String hostname, int port)
  {
    log.info("Initializing Torlavex Change...");
    log.debug("Log level: " + Logger.getLogger("com.torlavex.cs").getLevel());
    log.info("Servlet container: " + servletContainer);
    log.info("Locale: " + Locale.getDefault().toString());
    log.info("Loading initialization parameters:");
    log.info("\trootdir = " + rootDir);
    PTUtility.setCcmHome(ccmHome.getAbsolutePath());
    log.info("\tccm_home = " + ccmHome);
    PTUtility.setServerPort(port);
    log.info("\tport = " + port);
    PTUtility.setServerProtocol(protocol);
    log.info("\tprotocol = " + protocol);
    
    // A null hostname leaves PTUtility's server name as it was and is not logged.
    if (hostname != null)
    {
    	PTUtility.setServerName(hostname);
        log.info("\thostname = " + hostname);
    }
  }

  /**
   * Main start-up.
   */
  @SuppressWarnings("unchecked")
  public static void startup(final File rootDir, final File ccmHome, final String servletContainer,
      final String protocol, final String hostname, final int port)
  {
    // Set first because the log, system and WEB-INF directory lookups used in the following steps
    // are read only after it.
    PTUtility.setRootDir(rootDir.getAbsolutePath());
    PTUtility.setTrapezeWsfilesDir("/trapeze/wsfiles/");
    PTUtility.createLog(PTUtility.getLogDir());

    // The data log lives in the system directory just resolved from the root directory.
    DbUtils.CreateDataLog(PTUtility.getSystemDir());

    PTUtility.setDebug(false);

    // Both settings files come from the system directory, one named app and one named sync; the
    // local app settings object is reused later for the migrate block size.
    Settings settings = new Settings(new File(PTUtility.getSystemDir()), "app");
    ServiceLocator.setAppSettings(settings);
    ServiceLocator.setSyncSettings(new Settings(new File(PTUtility.getSystemDir()), "sync"));

    // Master files are copied into WEB-INF before the web.xml patch and before any struts
    // configuration is read.
    completeWebInfPatch();

    try
    {
      // do this before anything inits that reads struts configs.
      if (applyWebXmlLocalizationPatch())
      {
        log.info("Successfully applied localization patch to web.xml.");
        log.info("Automatically stopping server to apply patch.");
        // Quick and dirty way to stop server
        deleteJettyPidFile();
        // The JVM stops here once web.xml has been rewritten and the pid file deleted, so the
        // patched web.xml is read on the next start; nothing after this line runs.
        System.exit(0);
      }
    }
    catch (ChangeException e)
    {
      // A failed patch is logged and startup carries on with web.xml unchanged, for example when
      // the encoding filter has no filter-mapping.
      log.error(e.getMessage());
      log.error("Failed to apply localization patch to web.xml.");
    } 
    
    EnginePaths enginePaths = new EnginePaths();
    ServiceLocator.setEnginePaths(enginePaths);

    // Upper bound on threads for the shared pool, 1000 unless the app settings give
    // generic_thread_pool.max_size.
    int maxSize = ServiceLocator.appSettings().getInteger("generic_thread_pool.max_size", 1000);
    // With zero core threads and a SynchronousQueue, each task is handed straight to an idle or
    // new thread; idle threads end after 60 seconds. Once maxSize threads are busy,
    // CallerRunsPolicy runs the task on the submitting thread instead of rejecting it.
    ThreadPoolExecutor tpe = new ThreadPoolExecutor(0, maxSize, 60, TimeUnit.SECONDS,
        new SynchronousQueue(), new NamedThreadFactory("Generic Thread Pool"),
        new ThreadPoolExecutor.CallerRunsPolicy());

    ServiceLocator.setGenericThreadPool(tpe);

    // Velocity must be ready before templates are rendered; a failure there aborts startup with a
    // ChangeRuntimeException.
    initVelocity();
    ServerLogUtility.logServerStartup();
    logWebServerDetails(rootDir, ccmHome, servletContainer, protocol, hostname, port);
    // Runs after logWebServerDetails has stored the port and protocol in PTUtility.
    PTUtility.setCcmRouterPort();

    try
    {
      log.info("Creating system data...");
      // One SystemData instance serves as the system data, the string provider and the date format
      // provider.
      SystemData systemData = new SystemData();
      PTUtility.setSystemData(systemData);
      PTUtility.setStringProvider(systemData);
      ServiceLocator.setDateFormatProvider(systemData);

      // Loaded once; every central, remote or standalone branch below and in shutdown tests this
      // same service.
      ServerTypeService serverTypeService = ServerTypeService.load();
      ServiceLocator.setServerTypeService(serverTypeService);
      // the servers of a cluster share the directory, so their shared preferences carry a change timestamp there
      ServiceLocator.setSharedPreferencesOutsourcer(new SharedPreferencesOutsourcer(!serverTypeService.isStandAloneServer()));

      // The remote server list is read from the wsconfig directory; in central mode its size is
      // later used for the licence checkout.
      ServiceLocator.setRemoteServers(new RemoteServers(PTUtility.getWsconfigDir()));

      // Only a central server gets a bulletin board.
      if (serverTypeService.isCentralServer())
      {
        ServiceLocator.setBulletinBoard(new BulletinBoard());
      }

      log.info("Loading CR process security...");
      PTUtility.setCRProcessSecurity(new CrProcessSecurity());

      log.info("Loading configuration data files...");
      // Configuration files are loaded before the services below that read system data are
      // constructed.
      PTUtility.getSystemData().loadConfigurationFiles();
      ServiceLocator.setLocalAdminService(LocalAdminService.getInstance());

      // The LDAP user and group count caches exist only when a directory context is available.
      // Both share one cached thread pool and are refreshed once immediately; otherwise
      // ServiceLocator never receives them.
      if (TDSClient.getInstance().getTdsCtx() != null)
      {
        ExecutorService executor = Executors.newCachedThreadPool();
        CountCache userCountCache = new CountCache(new LdapUserCount(), executor);
        userCountCache.updateCache();
        CountCache groupCountCache = new CountCache(new LdapGroupCount(), executor);
        groupCountCache.updateCache();

        ServiceLocator.setUserCountCache(userCountCache);
        ServiceLocator.setGroupCountCache(groupCountCache);
      }

      log.info("Connecting to Torlavex license server...");
      // The licence manager reads license_data.txt from the wsconfig directory and is started
      // before the support id and password are taken from it.
      LicenseManagerImpl licenseManager = new LicenseManagerImpl(PTUtility.getWsconfigDir()
          + "license_data.txt");
      licenseManager.start();
      ServiceLocator.setLicenseManager(licenseManager);
      PTUtility.setSupportIdAndPassword(licenseManager.getSupportId(),
          licenseManager.getSupportPassword());

      log.info("Loading session table...");
      // The user update thread starts before the session table wraps this UserTable, and the
      // session pool is then taken from that table.
      UserTable userTable = new UserTable();
      // TODO create proper service.
      userTable.startUserUpdateThread();
      PTUtility.setSessionTable(new CmSessionTable(userTable));
      ServiceLocator.setSessionPool(PTUtility.getSessionTable().getSessionPool());
      ServiceLocator.setAccentApi(new AccentApi());

      File systemDir = new File(PTUtility.getSystemDir());
      // Processes are loaded from the system directory through the XML loader.
      ProcessService processService = new ProcessServiceImpl(systemDir, new XmlProcessLoader());
      ServiceLocator.setProcessService(processService);

      log.info("Checking for installed CR process...");
      // TODO perhaps this belongs in LifeCycleService?
      try
      {
        // Any exception while loading the process is only logged, so the server can start with no
        // CR process installed.
        if (processService.loadProcess())
        {
          log.info("Loaded CR process...");
        }
      }
      catch (Exception e)
      {
        log.error(e.getMessage());
      }

      // A single cache manager is registered; shutdown calls its shutdown in every mode.
      ServiceLocator.setCacheManager(new CacheManager());
      ServiceLocator.setLdapUserGroupCache(new LdapUserGroupCache());

      // Both trigger services are created first because TransitionServiceImpl takes them together
      // with the process service and the system data.
      GeneralTriggerService generalTriggerService = new GeneralTriggerService();
      TriggerService triggerService = new TriggerService();
      ServiceLocator.setGeneralTriggerService(generalTriggerService);
      ServiceLocator.setTriggerService(triggerService);
      ServiceLocator.setModifyService(new ModifyServiceImpl());
      TransitionServiceImpl transitionService = new TransitionServiceImpl(triggerService,
          processService, generalTriggerService, systemData);
      ServiceLocator.setTransitionService(transitionService);
      ServiceLocator.setAttachmentService(new AttachmentService());
      ServiceLocator.setEsdSessionStarter(new EsdSessionStarter(
          new SystemDataTransactionSettings(systemData)));
      ServiceLocator.setUserQueryService(new UserQueryService());
      ServiceLocator.setOauthFriendService(OAuthFriendService.load());
      ServiceLocator.setOauthHttpRequester(new OAuthHttpRequester());
      ServiceLocator.setPrefilledSubmits(new PrefilledSubmits());
      // Cluster info is initialized here, before the central-name check below reads
      // getClusterInfo.
      PTUtility.getSystemData().initializeClusterInfo();
      
      if (ServiceLocator.getServerTypeService().isCentralServer())
      {
        // The alias that the local system data holds for the central CR database.
        String localServerNameInMetaFile = PTUtility.getSystemData().getDatabaseAlias(PTUtility.getSystemData().getCentralCrDatabase());
        // update the stored central server name if it differs from the CR database alias
        if (!"".equals(localServerNameInMetaFile) && PTUtility.getSystemData().getClusterInfo() != null && !PTUtility.getSystemData().getClusterInfo().getCentralServerName().equals(localServerNameInMetaFile))
        {
            // Taken only when the alias is non-empty, cluster info exists and the stored central
            // name differs, e.g. alias crdb against a stored name olddb.
            ServerUtils.updateCentralServerNameInCentralServer(localServerNameInMetaFile, true);
        }
        else
        {
            // Reached when the alias is empty, cluster info is null, or the stored name already
            // equals the alias.
            ServerUtils.addCentralServerNameBulletin(localServerNameInMetaFile);
        }
      }

      // Stays null in remote mode, where TaskService receives it as null.
      TaskStrategy taskStrategy = null;

      // Central mode registers the object registrars, remote server factory, sync service writing
      // to the sync log directory, event broadcaster, sync consumers and stale detector; the sync
      // service, consumers and detector are started only later in startup.
      if (serverTypeService.isCentralServer())
      {
        log.info("Starting in central server mode.");
        ServiceLocator.setObjectRegistrars(new ObjectRegistrars());
        ServiceLocator.setRemoteServerFactory(new RemoteServerServiceFactory());
        ServiceLocator.setSyncService(SyncService.forCentralServer(PTUtility.getSyncLogDir()));
        ServiceLocator.setEventBroadcaster(new CentralOrEvents());
        SyncEventConsumers consumers = SyncEventConsumers.forCentralOrRemoteServer();
        ServiceLocator.setSyncEventConsumers(consumers);
        staleRelationDetector = StaleDetector.forCentralServer();
        taskStrategy = new CentralTaskStrategy();
      }
      else if (serverTypeService.isRemoteServer())
      {
        // Remote mode connects to the central server through a factory built from the remote
        // configuration and registers the dispatcher's two listeners here, although the dispatcher
        // starts only in PostStarupTasks.
        log.info("Starting in remote server mode.");
        ServiceLocator.setObjectRegistrars(new ObjectRegistrars());
        ServiceLocator.setCentralServerFactory(new CentralServerServiceFactory(RemoteServerConfiguration.getInstance()));
        ServiceLocator.setEventBroadcaster(new NullOrEvents());
        ServiceLocator.setSyncEventConsumers(SyncEventConsumers.forCentralOrRemoteServer());
        staleRelationDetector = StaleDetector.forRemoteServer();
        bulletinDispatcher = new BulletinDispatcher();
        bulletinDispatcher.addListener(CmIntegration.instance());
        bulletinDispatcher.addListener(CentralServerNameListener.getInstance());
      }
      else
      {
        // Standalone mode registers only a NullOrEvents broadcaster and the task strategy: no
        // registrars, sync service or stale detector.
        log.info("Starting in standalone server mode.");
        ServiceLocator.setEventBroadcaster(new NullOrEvents());
        taskStrategy = new StandaloneTaskStrategy();
      }

      ServiceLocator.setTaskTokens(new TaskTokens());

      log.info("Loading task process security...");
      // The same TaskProcessSecurity instance goes to PTUtility and to the TaskService built
      // below.
      TaskProcessSecurity taskProcessSecurity = new TaskProcessSecurity();
      PTUtility.setTaskProcessSecurity(taskProcessSecurity);
      log.info("Loading object process security...");
      PTUtility.setObjectProcessSecurity(new ObjectProcessSecurity());

      ServiceLocator.setTaskService(new TaskService(processService, taskProcessSecurity,
          taskStrategy));

      // ChangeTriggerApi depends on this CommonApi plus the process and transition services
      // created earlier.
      CommonApi commonApi = new CommonApi(systemData);
      ServiceLocator.setCommonApi(commonApi);
      ChangeTriggerApi changeTriggerApi = new ChangeTriggerApi(commonApi, processService,
          transitionService);
      ServiceLocator.setChangeTriggerApi(changeTriggerApi);
      ServiceLocator.setDatabaseInfoProvider(new DatabaseInfoProvider());

      // Export sessions are built over the session table's host list, so the session table must
      // already exist.
      ExportSessions exportSessions = new ExportSessions(PTUtility.getSessionTable().getHostList(),
          new SystemDataTransactionSettings(systemData));

      ServiceLocator.setLocalExporter(new LocalExporter(exportSessions));

      if (serverTypeService.isCentralServer())
      {
        MigrateService migrateService;

        // The mere presence of this system property, whatever its value, selects the testing
        // migrate service.
        if (System.getProperty("torlavex_change_fake_migrate") != null)
        {
          migrateService = MigrateService.forTesting();
        }
        else
        {
          // Read as a long with a default of 100 and narrowed to int.
          int blockSize = (int) settings.getLong("migrate_block_size", 100);
          migrateService = MigrateService.forCentralServer(new Importer(), blockSize,
              staleRelationDetector);
        }

        ServiceLocator.setMigrateService(migrateService);
      }
      
      try
      {
        // Errors are initialized only after system data exists, since each recorded error is
        // mapped back onto a configured database or host.
        Errors.getInstance().initialize();
        List<DatabaseError> databaseErrors = (List<DatabaseError>) (List) Errors.getInstance()
            .getErrors(ErrorConstants.ErrorComponent.DATABASE);
        // Each database listed in a database error is disabled through its path.
        for(DatabaseError dbErr : databaseErrors)
        {
          // tell the UI that this database isn't available
          PTUtility.getSystemData().getCcmDatabase(dbErr.getPath()).setEnabled(false);
        }
        
        List<HostError> hostErrors = (List<HostError>) (List) Errors.getInstance()
            .getErrors(ErrorConstants.ErrorComponent.HOST);
        for (HostError error : hostErrors)
        {
            // Hosts are matched by name; the enabled flag is set as the string false.
            HostSettings hostSettings = PTUtility.getSystemData().GetCcmHosts().get(error.getName());
            if (hostSettings != null)
            {
                hostSettings.setEnabled(new Boolean(false).toString());
            }
            else
            {
                // unknown host: remove it from the error page since we can't do any more than that
                ErrorUtils.removeComponentError(error);
            }
        }
        
      }
      catch (Exception e)
      {
          // A failure reading stored errors is logged at debug level only and does not stop
          // startup.
          log.debug("Unable to load server errors. " + e.getMessage());
      }
    }
    catch (Exception e)
    {
      // Any other failure in this initialization block is fatal: it is logged and rethrown
      // unchecked, ending startup.
      log.fatal("Configuration data initialization error", e);
      throw new RuntimeException(e);
    }

    try
    {
      log.info("Checking configuration data...");
      // A false result only logs a warning, while an exception during the check aborts startup.
      if (PTUtility.getSystemData().CheckData() == false)
      {
        log.warn("Configuration data consistency check error.");
      }
    }
    catch (Exception e)
    {
      log.fatal("Configuration data consistency check error.", e);
      throw new RuntimeException(e);
    }
    
    TrendDataLoader.loadSerializedInformation();
    ServiceLocator.setLdapDynamicPrivilegesMgr(new LdapDynamicPrivilegesMgr());
    // the privilege provider builds the one CM privilege provider (its cache can exist once)
    ServiceLocator.setPrivilegeProvider(new PrivilegeProvider());
    ServiceLocator.setCmPrivilegeProvider(ServiceLocator.privilegeProvider().getCmPrivilegeProvider());
    ServiceLocator.setProjectService(new ProjectService());

    try
    {
      log.info("Loading session data...");
      // Failure to start the pool is only warned about; sessions can still be created later.
      PTUtility.getSessionTable().StartSessionPool(1, true, true);
    }
    catch (Exception e)
    {
      log.warn("Could not start minimum session pool.", e);
    }

    PTUtility.getSystemData().initializeCMRelease();
    // The build number file is trimmed; an empty result keeps PTUtility's existing build number
    // and logs instead.
    String buildNum = PackageInstaller.ReadFile(PTUtility.getSystemDir() + "buildnum", false)
        .trim();

    if (!buildNum.equals(""))
    {
      PTUtility.setBuildNumber(buildNum);
    }
    else
    {
      log.info("Failed to read in buildnum file.");
    }

    log.info("Initializing system variables...");
    log.info("\tUrlVir: " + PTUtility.getUrlVir());
    log.info("\tRoles: " + PTUtility.getSystemData().GetSystemRolesInStringFormat());
    log.info("\tOptionalArgs: " + PTUtility.getSystemData().GetOptionalStartArgs());

    // The CM API connection is made after the session pool, and the database collision check
    // follows it.
    initCmApi();
    ServiceUtils.checkDBCollision();

    ServerTypeService serverTypeService = ServiceLocator.getServerTypeService();

    // Central mode starts the sync service, its consumers and the stale detector, then creates and
    // starts the remote server pinger, which shutdown stops first.
    if (serverTypeService.isCentralServer())
    {
      ServiceLocator.syncService().start();
      ServiceLocator.syncEventConsumers().start();
      staleRelationDetector.start();
      ServiceLocator.setPinger(new RemoteServerPinger());
      ServiceLocator.pinger().start();
      
      try
      {
          // Licences are checked out against the cluster GUID for the current number of remote
          // servers, e.g. 3 registered remotes; a failure is logged and startup still completes.
          ServiceLocator.licenseManager().checkoutCentralLicenses(PTUtility.getSystemData().getClusterInfo().getClusterGuid(), 
              ServiceLocator.remoteServers().getRemoteServers().size());
      }
      catch (Exception ex)
      {
          log.error("Unable to check out central and remote licenses, server will be unusable until this is corrected.");
      }
    }
    else if (serverTypeService.isRemoteServer())
    {
      // Remote mode starts only the consumers and the stale detector; it has no sync service or
      // pinger.
      ServiceLocator.syncEventConsumers().start();
      staleRelationDetector.start();
    }
    
    // Central and standalone servers register the directory application and manage the predefined
    // reports; remote servers skip both.
    if (! ServiceLocator.getServerTypeService().isRemoteServer()) 
    {
    	ServerUtils.initializeTdsApplicationRegistry();
    	// the shipped shared reports, home pages and browse queries, once per directory version
    	InstallPredefinedReports predefined = new InstallPredefinedReports();
    	// The update runs only when an upgrade is needed, while hadErrors is checked in either
    	// case.
    	if (predefined.needsUpgrade())
    		predefined.updateLdapServer();
    	if (predefined.hadErrors())
    		log.error("Failed to check or install the predefined reports, home pages and browse queries.");
    }

    log.info("Torlavex Change has started.");
    // Post-startup work runs on a named timer thread 3500 ms later, so startup returns without
    // waiting for it.
    new Timer("Post Startup Tasks").schedule(new PostStarupTasks(), 3500);
  }

  /**
   * Copies master files from trapeze/system into WEB-INF when they are present.
   */
  private static void completeWebInfPatch()
  {
    // Each master file overwrites its WEB-INF counterpart; a missing master leaves that file
    // untouched.
    File sysDir = new File(PTUtility.getSystemDir());
    File webInf = new File(PTUtility.getWebInfDir());

    upgradeFile(new File(sysDir, "dwr.xml.master"), new File(webInf, "dwr.xml"));
    upgradeFile(new File(sysDir, "struts-admin.xml.master"), new File(webInf, "struts-admin.xml"));
    upgradeFile(new File(sysDir, "struts-user.xml.master"), new File(webInf, "struts-user.xml"));
  }

  private static void upgradeFile(File src, File dest)
  {
    // The destination is overwritten only when the source exists; an IOException is logged and the
    // remaining copies still run.
    if (src.exists())
    {
      try
      {
        FileUtils.copyFile(src, dest);
      }
      catch (IOException e)
      {
        log.error("Failed to upgrade " + dest.getName() + ".");
      }
    }
  }

  /**
   * Move the 'Struts Encoding Filter' in web.xml to the front so it sets the character encoding
   * before any other filter runs.
   * <p>
   * <ul>
   * <li>Check if the filter is already first. Have I already run?
   * <li>Find the filter definition in web.xml.
   * <li>Change filter mapping to match any URL.
   * <li>Move filter and filter mapping to first position in document.
   * </ul>
   * 
   * @return true if web.xml was changed, false if no change needs to be made.
   */
  private static boolean applyWebXmlLocalizationPatch() throws ChangeException
  {
    File file = new File(PTUtility.getWebInfDir(), "web.xml");
    Document doc;

    try
    {
      doc = XmlMgrBase.loadDocument(file);
    }
    catch (Exception e)
    {
      throw new ChangeException("Failed to load " + file + ": " + e, e);
    }

    NodeList list = doc.getElementsByTagName("filter");

    // A web.xml without any filter element is treated as an error instead of as needing no change.
    if (list.getLength() <= 0)
    {
      throw new ChangeException("No filters are defined in web.xml.");
    }

    Element first = null;
    Element custom = null;

    // The first filter is remembered and the search stops at the first later filter with the
    // target name. For filters A, B and the encoding filter, first becomes A and custom the third;
    // if the encoding filter is already at index 0 the method returns false, so a second run
    // changes nothing.
    for (int i = 0; i < list.getLength(); i++)
    {
      Element elem = (Element) list.item(i);
      String name = XmlMgrBase.getChildElementValue(elem, "filter-name");

      if (i == 0)
      {
        if ("Struts Encoding Filter".equals(name))
        {
          // Filters are already in the correct order
          return false;
        }

        first = elem;
      }
      else if ("Struts Encoding Filter".equals(name))
      {
        custom = elem;
        break;
      }
    }

    if (custom == null)
    {
      throw new ChangeException("The filter 'Struts Encoding Filter' was not found in web.xml.");
    }

    // Only the first filter-mapping naming this filter is used.
    Element mapping = getFilterMapping(doc, "Struts Encoding Filter");

    if (mapping == null)
    {
      throw new ChangeException(
          "No filter-mapping for 'Struts Encoding Filter' was found in web.xml.");
    }

    updateFilterMapping(mapping);
    moveFilterToFront(first, custom, mapping);

    try
    {
      writeDocument(doc, file);
    }
    catch (TransformerException e)
    {
      throw new ChangeException("Failed to update " + file + ": " + e, e);
    }

    return true;
  }

  /**
   * Return the mapping element for the filter or null if no mapping exists.
   */
  private static Element getFilterMapping(Document doc, String filter)
  {
    // Returns the first filter-mapping whose filter-name child matches, in document order; later
    // duplicates are ignored.
    NodeList list = doc.getElementsByTagName("filter-mapping");

    for (int i = 0; i < list.getLength(); i++)
    {
      Node mapping = list.item(i);

      if (filter.equals(XmlMgrBase.getChildElementValue(mapping, "filter-name")))
      {
        return (Element) mapping;
      }
    }

    return null;
  }

  /**
   * Remove the url-pattern and replace it with /*
   */
  private static void updateFilterMapping(Element mapping)
  {
    Document doc = mapping.getOwnerDocument();
    Text text = doc.createTextNode("/*");
    Element urlPattern = doc.createElement("url-pattern");
    urlPattern.appendChild(text);

    Element servletName = XmlMgrBase.getChildElementByTagName(mapping, "servlet-name");

    if (servletName == null)
    {
      Element oldUrlPattern = XmlMgrBase.getChildElementByTagName(mapping, "url-pattern");

      if (oldUrlPattern == null)
      {
        mapping.appendChild(urlPattern);
      }
      else
      {
        mapping.replaceChild(urlPattern, oldUrlPattern);
      }
    }
    else
    {
      mapping.replaceChild(urlPattern, servletName);
    }
  }

  private static void moveFilterToFront(Element first, Element custom, Element mapping)
  {
    // Appending nodes to the fragment detaches them from their current places, so the filter and
    // mapping, each with the text node just before it, are moved rather than copied.
    Document doc = first.getOwnerDocument();
    DocumentFragment fragment = doc.createDocumentFragment();

    Node node = custom.getPreviousSibling();

    // Carrying the preceding text node, normally indentation, keeps the layout of the moved
    // elements intact.
    if (node.getNodeType() == Node.TEXT_NODE)
    {
      fragment.appendChild(node);
    }

    fragment.appendChild(custom);

    node = mapping.getPreviousSibling();

    if (node.getNodeType() == Node.TEXT_NODE)
    {
      fragment.appendChild(node);
    }

    fragment.appendChild(mapping);

    Node insertAt = getInsertionPoint(first);
    // The fragment is inserted as a child of the root element, at the point found before the first
    // filter.
    doc.getDocumentElement().insertBefore(fragment, insertAt);
  }

  /**
   * Returns previous sibling text node of first element.
   */
  private static Node getInsertionPoint(Element first)
  {
    // Walks back over the non-element siblings of the first filter. For a description element, a
    // whitespace node and filter A, it returns the whitespace node, so the fragment lands right
    // after the description.
    Node node = first;

    while (node.getPreviousSibling().getNodeType() != Node.ELEMENT_NODE)
    {
      node = node.getPreviousSibling();
    }

    return node;
  }

  public static void writeDocument(Document root, File file) throws TransformerException
  {
    // Keeps the encoding declared in the parsed document; when none was declared, the
    // transformer's default output encoding applies.
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    if (root.getXmlEncoding() != null)
    {
      transformer.setOutputProperty(OutputKeys.ENCODING, root.getXmlEncoding());
    }
    Source source = new DOMSource(root);
    Result result = new StreamResult(file);
    transformer.transform(source, result);
  }

  // Quick and dirty way to stop
  private static void deleteJettyPidFile()
  {
    String rootDir = PTUtility.getRootDir();
    // rootDir is the path of the "synergy" webapp
    // usually <install dir>/webapps/synergy/
    // jetty.pid lives in <install dir>/logs/
    int index = rootDir.lastIndexOf("webapps" + File.separator + "synergy" + File.separator);
    // Everything before the matched webapps segment is kept and logs/jetty.pid appended, so
    // /opt/x/webapps/synergy/ yields /opt/x/logs/jetty.pid; the result of delete is ignored.
    String jettyPidPath = rootDir.substring(0, index) + "logs" + File.separator + "jetty.pid";
    new File(jettyPidPath).delete();
  }

  /**
   * Runs once on the timer thread after startup: the system init script, then the periodic thread,
   * then in remote mode the central notification before the bulletin dispatcher starts.
   */
  private static class PostStarupTasks extends TimerTask
  {
    @Override
    public void run()
    {
      PTUtility.executeSystemInitScript();
      PeriodicThread.getInstance().start();

      if (ServiceLocator.getServerTypeService().isRemoteServer())
      {
        notifyCentralThatRemoteStarted();
        bulletinDispatcher.start();
      }
    }
  }

  /**
   * Connects to the default central server and asks it to refresh its remote caches. A missing
   * central configuration is silently ignored, while any other failure only logs a warning, with
   * details at debug level.
   */
  private static void notifyCentralThatRemoteStarted()
  {
    try
    {
      ServiceLocator.centralServerFactory().connectToDefault().refreshRemoteCaches();
      log.info("Connected to central server.");
    }
    catch (CentralNotSetException e)
    {
      // No central server configured; nothing to notify.
    }
    catch (Exception e)
    {
      log.warn("The central server is not available.");
      log.debug("Could not contact central server.", e);
    }
  }


  /**
   * Cleans up and stops all registered services.
   * @see ServiceLocator
   */
  public static void shutdown()
  {
    ServerTypeService prefs = ServiceLocator.getServerTypeService();

    // Stops what startup started for each mode, with the pinger first in central mode. Standalone
    // mode stops only the cache manager.
    if (prefs.isCentralServer())
    {
      ServiceLocator.pinger().stop();
      staleRelationDetector.stop();
      ServiceLocator.syncEventConsumers().stop();
      ServiceLocator.syncService().stop();
      ServiceLocator.cacheManager().shutdown();
    }
    else if (prefs.isRemoteServer())
    {
      staleRelationDetector.stop();
      ServiceLocator.syncEventConsumers().stop();
      ServiceLocator.cacheManager().shutdown();
      bulletinDispatcher.stop();
    }
    else
    {
      ServiceLocator.cacheManager().shutdown();
    }

    log.info("Torlavex Change has stopped.");
  }


  /**
   * Connects to the Synergy server and sets up the local CM API.
   */
  private static void initCmApi()
  {
    try
    {
      // A null connection only logs; any Throwable, errors included, is caught so startup
      // continues without the CM API.
      if (ServerFactory.connectToServer() != null)
      {
        log.info("Successfully connected to the Torlavex Synergy server");

        // The session manager factory is installed on the server before the server object is
        // handed to PTUtility.
        ServerFactory.getServer().setManagerFactory(new CSSessionManagerFactory(new CcmApi()));

        // Pass ccm server object to proccessos
        PTUtility.setCMServer(ServerFactory.getServer());

        // local CM API
        CmConfiguration.enableLocalUsage("com.torlavex.synergy.change");
        // Local usage is enabled before the singleton root is fetched and given its namespace.
        CmRootImpl cmRootImpl = CmRootImpl.getInstance();
        cmRootImpl.setNamespace("com.torlavex.synergy.change");
        PTUtility.setCmRoot(cmRootImpl);
      }
      else
      {
        log.info("Failed to connect to the Torlavex Synergy server");
      }
    }
    catch (Throwable t)
    {
      log.error("Failed to start the Torlavex Synergy server. Some functionality may not work right.", t);
    }
  }

  /**
   * Initialize Velocity
   */
  private static void initVelocity()
  {
    try
    {
      // Templates load from the forms directory with caching on and a modification check interval
      // of 10; Velocity's own log goes to velocity.log in the log directory.
      Velocity.addProperty("runtime.log", PTUtility.getLogDir() + "velocity.log");
      Velocity.addProperty("resource.loader", "file");
      Velocity.addProperty("file.resource.loader.class",
          "org.apache.velocity.runtime.resource.loader.FileResourceLoader");
      Velocity.addProperty("file.resource.loader.path", PTUtility.getFormsDir());
      Velocity.addProperty("file.resource.loader.cache", "true");
      Velocity.addProperty("file.resource.loader.modificationCheckInterval", "10");
      Velocity.init();
    }
    catch (Exception e)
    {
      log.fatal("Could not init Velocity", e);
      throw new ChangeRuntimeException(e);
    }
  }
}
