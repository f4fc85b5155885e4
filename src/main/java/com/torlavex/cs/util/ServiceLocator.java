/*
 * Holds one shared instance of each of many services in private static fields, so that code
 * anywhere in the process can reach them without passing them around. Each field has exactly one
 * static setter and one static getter, and apart from the admin token getter each accessor only
 * assigns or returns its field, with no creation, checking or cleanup. The getter names mostly
 * drop the set prefix, though some keep a get prefix and a few differ from their setter's name.
 * The central local admin token is the one slot with behaviour: an empty slot makes its getter ask
 * ServiceUtils for a refresh before reading the field again.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.AttachmentService;
import com.torlavex.cs.ModifyService;
import com.torlavex.cs.TransitionService;
import com.torlavex.cs.api.ChangeTriggerApi;
import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.caching.LdapUserGroupCache;
import com.torlavex.cs.dynamicroles.LdapDynamicPrivilegesMgr;
import com.torlavex.cs.dynamicroles.PrivilegeProvider;
import com.torlavex.cs.dynamicroles.ProjectService;
import com.torlavex.cs.oauth.OAuthFriendService;
import com.torlavex.cs.oauth.OAuthHttpRequester;
import com.torlavex.cs.rest.controller.PrefilledSubmits;
import com.torlavex.cs.user.UserNameCache;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.config.ServerTypeService;
import com.torlavex.cs.dbaccess.AccentApi;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.internal.services.BulletinBoard;
import com.torlavex.cs.internal.services.CentralServerServiceFactory;
import com.torlavex.cs.internal.services.RemoteServerPinger;
import com.torlavex.cs.internal.services.RemoteServerServiceFactory;
import com.torlavex.cs.internal.services.ServiceUtils;
import com.torlavex.cs.ldap.TdsApplicationRegistry;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.migrate.LocalExporter;
import com.torlavex.cs.migrate.MigrateService;
import com.torlavex.cs.or.EnginePaths;
import com.torlavex.cs.or.ObjectRegistrars;
import com.torlavex.cs.or.OrEvents;
import com.torlavex.cs.process.trigger.GeneralTriggerService;
import com.torlavex.cs.process.trigger.TriggerService;
import com.torlavex.cs.remote.RemoteServers;
import com.torlavex.cs.session.EsdSessionStarter;
import com.torlavex.cs.session.SessionPool;
import com.torlavex.cs.sync.SyncService;
import com.torlavex.cs.sync.consume.SyncEventConsumers;
import com.torlavex.cs.task.TaskService;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.TaskTokens;
import com.torlavex.cs.user.UserQueryService;

import java.util.concurrent.ExecutorService;

import net.sf.ehcache.CacheManager;

/**
 * Process-wide registry of shared service instances held in static fields. Every getter returns
 * null until its setter has been called, and a later call to a setter replaces the instance for
 * all callers. A setter passed null clears its slot. There is no locking or volatile, so any
 * ordering guarantee between setting and reading comes from the callers.
 */
public class ServiceLocator {

    /**
     * The value is a version-control keyword string and is not read by the methods shown here.
     */
    public static final String SCCS_ID = "@(#) %full_filespec: ServiceLocator.java,62:java:W#1 %";

    /**
     * Any slot can be read before its setter has run, so code that runs early must allow for a
     * null from the getter.
     */
    private static ProcessService processService;
    private static TransitionService transitionService;
    private static DateFormatProvider dateFormatProvider;
    /**
     * The user and group counts use two separate CountCache slots. Mixing up the setters would
     * swap the counts.
     */
    private static CountCache userCountCache;
    private static CountCache groupCountCache;
    private static AttachmentService attachmentService;
    private static SessionPool sessionPool;
    private static ModifyService modifyService;
    private static EsdSessionStarter esdSessionStarter;
    private static UserQueryService userQueryService;
    private static ChangeTriggerApi changeTriggerApi;
    private static GeneralTriggerService generalTriggerService;
    private static CmPrivilegeProvider cmPrivilegeProvider;
    private static DatabaseInfoProvider databaseInfoProvider;
    private static CommonApi commonApi;
    private static TriggerService triggerService;
    private static ServerTypeService serverTypeService;
    private static OrEvents orEvents;
    /**
     * The field name is spelled licenseManger. The accessors setLicenseManager and licenseManager
     * are the only code that touches it.
     */
    private static LicenseManager licenseManger;
    /**
     * This slot and adHocCentralServerFactory have the same type, so the compiler cannot catch a
     * factory passed to the wrong setter; the configured-server factory belongs here.
     */
    private static CentralServerServiceFactory centralServerFactory;
    private static RemoteServerServiceFactory remoteServerFactory;
    /**
     * Both slots hold a Settings, and each Settings writes to its own user file. Passing the app
     * instance to setSyncSettings, or the reverse, would read and save keys in the wrong file.
     */
    private static Settings appSettings;
    private static Settings syncSettings;
    private static TaskTokens taskTokens;
    private static SyncService syncService;
    private static AccentApi accentApi;
    private static TaskService taskService;
    private static RemoteServers remoteServers;
    /**
     * The type is written fully qualified here and in both accessors because it is not among the
     * imports; a new accessor for it must do the same or add the import.
     */
    private static com.torlavex.cs.sync.RedundantServers redundantServers;
    private static ObjectRegistrars objectRegistrars;
    /**
     * Only the reference is kept; nothing here starts, stops or shuts down the cache manager.
     */
    private static CacheManager cacheManager;
    private static ExecutorService genericThreadPool;
    private static EnginePaths enginePaths;
    private static RemoteServerPinger pinger;
    private static BulletinBoard bulletinBoard;
    private static TdsApplicationRegistry tdsApplicationRegistry;
    private static LocalAdminService localAdminService;
    private static SyncEventConsumers syncEventConsumers;
    private static MigrateService migrateService;
    private static LocalExporter localExporter;
    private static ProjectService projectService;
    private static PrivilegeProvider privilegeProvider;
    private static LdapUserGroupCache ldapUserGroupCache;
    private static LdapDynamicPrivilegesMgr ldapDynamicPrivilegesMgr;
    private static SharedPreferencesOutsourcer sharedPreferencesOutsourcer;
    private static OAuthHttpRequester oauthHttpRequester;
    private static OAuthFriendService oauthFriendService;
    private static PrefilledSubmits prefilledSubmits;
    private static UserNameCache userNameCache;
    private static CentralServerServiceFactory adHocCentralServerFactory;

    /**
     * Unlike the other slots, this one is filled lazily through getCentralLocalAdminToken.
     */
    private static String centralLocalAdminToken;

    public static SyncEventConsumers syncEventConsumers() {
        return syncEventConsumers;
    }

    /**
     * The parameter has a different name from the field, so the plain assignment reaches the
     * static field without a class qualifier.
     */
    public static void setSyncEventConsumers(SyncEventConsumers service) {
        syncEventConsumers = service;
    }

    public static BulletinBoard bulletinBoard() {
        return bulletinBoard;
    }

    /**
     * The parameter shadows the static field, so the ServiceLocator. qualifier is what makes this
     * write the slot; without it the parameter would be assigned to itself and the slot would stay
     * null.
     */
    public static void setBulletinBoard(BulletinBoard bulletinBoard) {
        ServiceLocator.bulletinBoard = bulletinBoard;
    }

    /**
     * Returns the field as is, so each caller gets the same pinger instance until setPinger
     * replaces it.
     */
    public static RemoteServerPinger pinger() {
        return pinger;
    }

    public static void setPinger(RemoteServerPinger pinger) {
        ServiceLocator.pinger = pinger;
    }

    public static EnginePaths enginePaths() {
        return enginePaths;
    }

    public static void setEnginePaths(EnginePaths enginePaths) {
        ServiceLocator.enginePaths = enginePaths;
    }

    public static ObjectRegistrars objectRegistrars() {
        return objectRegistrars;
    }

    public static void setObjectRegistrars(ObjectRegistrars registrars) {
        objectRegistrars = registrars;
    }

    /**
     * The pool already in the slot is dropped without any call on it, so closing or draining it
     * stays the job of whoever created it.
     */
    public static void setSessionPool(SessionPool sp) {
        sessionPool = sp;
    }

    public static SessionPool sessionPool() {
        return sessionPool;
    }

    public static void setUserCountCache(CountCache cache) {
        userCountCache = cache;
    }

    public static CountCache userCountCache() {
        return userCountCache;
    }

    /**
     * This writes the group count slot, separate from setUserCountCache; both take the same
     * CountCache type, so the compiler cannot catch a mix-up.
     */
    public static void setGroupCountCache(CountCache cache) {
        groupCountCache = cache;
    }

    public static CountCache groupCountCache() {
        return groupCountCache;
    }

    public static ProcessService processService() {
        return processService;
    }

    /**
     * Like setBulletinBoard, this relies on the class qualifier because the parameter has the
     * field's name.
     */
    public static void setProcessService(ProcessService processService) {
        ServiceLocator.processService = processService;
    }

    public static void setDateFormatProvider(DateFormatProvider dateFormatProvider) {
        ServiceLocator.dateFormatProvider = dateFormatProvider;
    }

    public static DateFormatProvider dateFormatProvider() {
        return dateFormatProvider;
    }

    public static AttachmentService attachmentService() {
        return attachmentService;
    }

    public static void setAttachmentService(AttachmentService attachmentService) {
        ServiceLocator.attachmentService = attachmentService;
    }

    public static TransitionService transitionService() {
        return transitionService;

    }

    public static void setTransitionService(TransitionService transitionService) {
        ServiceLocator.transitionService = transitionService;
    }

    public static void setModifyService(ModifyService modifyService) {
        ServiceLocator.modifyService = modifyService;
    }

    public static ModifyService modifyService() {
        return modifyService;
    }

    /**
     * The slot set here is read back through esdStarter, not through a getter named after this
     * setter.
     */
    public static void setEsdSessionStarter(EsdSessionStarter esdSessionStarter) {
        ServiceLocator.esdSessionStarter = esdSessionStarter;
    }

    /**
     * The getter is named esdStarter, not esdSessionStarter, even though it returns the field set
     * by setEsdSessionStarter.
     */
    public static EsdSessionStarter esdStarter() {
        return esdSessionStarter;
    }

    public static void setUserQueryService(UserQueryService userQueryService) {
        ServiceLocator.userQueryService = userQueryService;
    }

    public static UserQueryService userQueryService() {
        return userQueryService;
    }

    public static void setChangeTriggerApi(ChangeTriggerApi changeTriggerApi) {
        ServiceLocator.changeTriggerApi = changeTriggerApi;
    }

    public static ChangeTriggerApi changeTriggerApi() {
        return changeTriggerApi;
    }

    public static void setGeneralTriggerService(GeneralTriggerService generalTriggerService) {
        ServiceLocator.generalTriggerService = generalTriggerService;
    }

    public static GeneralTriggerService generalTriggerService() {
        return generalTriggerService;
    }

    /**
     * The parameter name differs from the field, so no qualifier is needed; the assignment
     * replaces any provider set earlier.
     */
    public static void setCmPrivilegeProvider(CmPrivilegeProvider cpp) {
        cmPrivilegeProvider = cpp;
    }

    public static CmPrivilegeProvider cmPrivilegeProvider() {
        return cmPrivilegeProvider;
    }

    public static void setDatabaseInfoProvider(DatabaseInfoProvider dip) {
        databaseInfoProvider = dip;
    }

    public static DatabaseInfoProvider databaseInfoProvider() {
        return databaseInfoProvider;
    }

    public static void setCommonApi(CommonApi api) {
        commonApi = api;
    }

    public static CommonApi commonApi() {
        return commonApi;
    }

    /**
     * A second call replaces the stored trigger service for every later caller; code that kept the
     * old reference keeps using it.
     */
    public static void setTriggerService(TriggerService ts) {
        triggerService = ts;
    }

    public static TriggerService triggerService() {
        return triggerService;
    }

    /**
     * Pairs with getServerTypeService below, not with a getter without the get prefix.
     */
    public static void setServerTypeService(ServerTypeService type) {
        serverTypeService = type;
    }

    /**
     * This accessor uses a get prefix, unlike most others here; it returns what
     * setServerTypeService stored.
     */
    public static ServerTypeService getServerTypeService() {
        return serverTypeService;
    }

    public static OrEvents orEvents() {
        return orEvents;
    }

    /**
     * Despite its name, this setter fills the orEvents slot that orEvents() returns.
     */
    public static void setEventBroadcaster(OrEvents events) {
        orEvents = events;
    }

    /**
     * Writes the licenseManger field; code that refers to a licenseManager field would not
     * compile.
     */
    public static void setLicenseManager(LicenseManager manager) {
        licenseManger = manager;
    }

    public static LicenseManager licenseManager() {
        return licenseManger;
    }

    /**
     * Later calls to centralServerFactory see the new factory at once; nothing here rebuilds
     * objects the old factory made.
     */
    public static void setCentralServerFactory(CentralServerServiceFactory factory) {
        centralServerFactory = factory;
    }

    public static CentralServerServiceFactory centralServerFactory() {
        return centralServerFactory;
    }

    public static RemoteServerServiceFactory remoteServerFactory() {
        return remoteServerFactory;
    }

    /**
     * Stores only the reference; a null argument empties the slot, and remoteServerFactory then
     * returns null.
     */
    public static void setRemoteServerFactory(RemoteServerServiceFactory factory) {
        remoteServerFactory = factory;
    }

    public static void setTaskTokens(TaskTokens tokens) {
        taskTokens = tokens;
    }

    public static TaskTokens taskTokens() {
        return taskTokens;
    }

    public static Settings appSettings() {
        return appSettings;
    }

    /**
     * Keys written through the stored object go to its own user file, so replacing it later sends
     * writes to a different file only if the new object was built with a different directory or
     * base name.
     */
    public static void setAppSettings(Settings settings) {
        appSettings = settings;
    }

    public static SyncService syncService() {
        return syncService;
    }

    public static void setSyncService(SyncService syncService) {
        ServiceLocator.syncService = syncService;
    }

    public static void setAccentApi(AccentApi api) {
        accentApi = api;
    }

    public static AccentApi accentApi() {
        return accentApi;
    }

    public static TaskService taskService() {
        return taskService;
    }

    public static void setTaskService(TaskService taskService) {
        ServiceLocator.taskService = taskService;
    }

    public static Settings syncSettings() {
        return syncSettings;
    }

    /**
     * For example, a Settings built with base name "sync" (SYNC_FILENAME) reads sync.properties
     * and writes sync.user.properties, while one built with "app" (APP_FILENAME) uses
     * app.properties and app.user.properties.
     */
    public static void setSyncSettings(Settings settings) {
        syncSettings = settings;
    }

    public static void setRemoteServers(RemoteServers rs) {
        remoteServers = rs;
    }

    public static RemoteServers remoteServers() {
        return remoteServers;
    }

    /**
     * The argument is stored directly; a null argument empties the slot.
     */
    public static void setRedundantServers(com.torlavex.cs.sync.RedundantServers rs) {
        redundantServers = rs;
    }

    public static com.torlavex.cs.sync.RedundantServers redundantServers() {
        return redundantServers;
    }

    /**
     * Replacing the manager does not shut down the one it replaces.
     */
    public static void setCacheManager(CacheManager cm) {
        cacheManager = cm;
    }

    public static CacheManager cacheManager() {
        return cacheManager;
    }

    /**
     * @return the genericThreadPool
     */
    public static ExecutorService getGenericThreadPool() {
        return genericThreadPool;
    }

    /**
     * @param genericThreadPool - the genericThreadPool to set
     */
    public static void setGenericThreadPool(ExecutorService genericThreadPool) {
        // Swapping the pool does not shut down the old one, so tasks already submitted there keep
        // running on its threads while new callers get the replacement.
        ServiceLocator.genericThreadPool = genericThreadPool;
    }

    /**
     * @return the TdsApplicationRegistry
     */
    public static TdsApplicationRegistry getTdsApplicationRegistry() {
        // Returns the registry stored last by setTdsApplicationRegistry, or null if none was set.
        return tdsApplicationRegistry;
    }

    /**
     * @param tdsApplicationRegistry - the TdsApplicationRegistry to set
     */
    public static void setTdsApplicationRegistry(TdsApplicationRegistry tdsApplicationRegistry) {
        ServiceLocator.tdsApplicationRegistry = tdsApplicationRegistry;
    }

    public static LocalAdminService getLocalAdminService() {
        return localAdminService;
    }

    /**
     * The token held in centralLocalAdminToken is a separate slot; setting a new admin service
     * does not clear it.
     */
    public static void setLocalAdminService(LocalAdminService las) {
        localAdminService = las;
    }

    public static String getCentralLocalAdminToken() {
        // If no token is held, a refresh is triggered and the field is then read again. The value
        // returned is whatever is stored here afterwards, which can still be null. Callers that
        // see null at the same time may each start a refresh.
        if (centralLocalAdminToken == null) {
            // The field is private and only setCentralLocalAdminToken writes it, so this refresh
            // leaves a token behind only if it ends up calling that setter.
            ServiceUtils.refreshCentralLocalAdminToken();
        }
        // The field is read again here instead of from a local copy, so a concurrent
        // setCentralLocalAdminToken(null) between the check and this read makes the method return
        // null even after a refresh.
        return centralLocalAdminToken;
    }

    /**
     * Setting null makes the next getCentralLocalAdminToken call refresh again.
     */
    public static void setCentralLocalAdminToken(String token) {
        // A new token takes effect for the next getter call with no refresh, because a non-null
        // slot skips the refresh branch.
        centralLocalAdminToken = token;
    }

    public static MigrateService migrateService() {
        return migrateService;
    }

    /**
     * The parameter name differs from the field, so the plain assignment updates the static slot.
     */
    public static void setMigrateService(MigrateService service) {
        migrateService = service;
    }

    public static LocalExporter localExporter() {
        return localExporter;
    }

    /**
     * Uses the class qualifier because the parameter has the same name as the field.
     */
    public static void setLocalExporter(LocalExporter localExporter) {
        ServiceLocator.localExporter = localExporter;
    }


    public static ProjectService projectService() {
        return projectService;
    }

    /**
     * The argument replaces any project service held before; the old instance is not notified.
     */
    public static void setProjectService(ProjectService service) {
        projectService = service;
    }

    public static PrivilegeProvider privilegeProvider() {
        return privilegeProvider;
    }

    /**
     * Fills only this slot; cmPrivilegeProvider is a separate slot with its own setter.
     */
    public static void setPrivilegeProvider(PrivilegeProvider provider) {
        privilegeProvider = provider;
    }

    public static LdapUserGroupCache ldapUserGroupCache() {
        return ldapUserGroupCache;
    }

    /**
     * Stores the cache reference only; nothing here fills or clears the cache's contents.
     */
    public static void setLdapUserGroupCache(LdapUserGroupCache cache) {
        ldapUserGroupCache = cache;
    }

    public static LdapDynamicPrivilegesMgr ldapDynamicPrivilegesMgr() {
        return ldapDynamicPrivilegesMgr;
    }

    /**
     * The argument replaces any earlier manager in the slot; a null argument empties it.
     */
    public static void setLdapDynamicPrivilegesMgr(LdapDynamicPrivilegesMgr mgr) {
        ldapDynamicPrivilegesMgr = mgr;
    }

    public static SharedPreferencesOutsourcer sharedPreferencesOutsourcer() {
        return sharedPreferencesOutsourcer;
    }

    /**
     * A null argument empties the slot, and the getter above then returns null.
     */
    public static void setSharedPreferencesOutsourcer(SharedPreferencesOutsourcer outsourcer) {
        sharedPreferencesOutsourcer = outsourcer;
    }

    public static OAuthHttpRequester oauthHttpRequester() {
        return oauthHttpRequester;
    }

    /**
     * The requester and the friend service below use separate slots, so each must be set on its
     * own.
     */
    public static void setOauthHttpRequester(OAuthHttpRequester requester) {
        oauthHttpRequester = requester;
    }

    public static OAuthFriendService oauthFriendService() {
        return oauthFriendService;
    }

    /**
     * Setting this slot does not also set oauthHttpRequester.
     */
    public static void setOauthFriendService(OAuthFriendService service) {
        oauthFriendService = service;
    }

    public static PrefilledSubmits prefilledSubmits() {
        return prefilledSubmits;
    }

    /**
     * The argument replaces whatever was stored before; a null argument empties the slot.
     */
    public static void setPrefilledSubmits(PrefilledSubmits submits) {
        prefilledSubmits = submits;
    }

    public static UserNameCache userNameCache() {
        return userNameCache;
    }

    /**
     * Only the cache reference is kept; the entries held inside it are not touched here.
     */
    public static void setUserNameCache(UserNameCache cache) {
        userNameCache = cache;
    }

    /**
     * A factory for central servers named by URL (not the configured one), e.g. redundant servers.
     */
    public static CentralServerServiceFactory adHocCentralServerFactory() {
        return adHocCentralServerFactory;
    }

    public static void setAdHocCentralServerFactory(CentralServerServiceFactory factory) {
        // For example, passing the same object given to setCentralServerFactory makes both getters
        // return that one factory; the two slots are independent and neither setter touches the
        // other.
        adHocCentralServerFactory = factory;
    }

}
