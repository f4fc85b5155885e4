package com.torlavex.cs.ldap;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;
import com.torlavex.tds.engine.ldap.jndi.TDSNamingEnumeration;
import com.torlavex.tds.engine.ldap.jndi.appregistry.FacilityType;
import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSAppRegistryManager;
import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSApplicationFacility;
import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSApplicationServer;
import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSStatus;

import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import javax.naming.NameAlreadyBoundException;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

/**
 * This class will be invoked whenever anything in the TdsApplicationRegistry
 * is changed.  On a background thread it keeps the registry entries in sync
 * with TDS:
 * - entries not yet registered are registered in TDS, unless an existing
 *   registration with the same repository ID is found.
 * - modified entries are removed from TDS and registered again.
 * - deleted entries are removed from TDS and from the registry.
 * Registration is retried periodically until all entries are registered.
 */
public class TdsApplicationRegistrar implements Observer {

	static final Logger log = Logger.getLogger(TdsApplicationRegistrar.class);
	
	private TdsApplicationRegistry tdsApplicationRegistry = null;
	/**
	 * Monitor the worker waits on between passes. registerWithTds() notifies it to start a new
	 * pass early.
	 */
	private final Object registryLock = new Object();
	/**
	 * Volatile because the worker thread writes it and observer callbacks read it.
	 */
	private volatile boolean isRunning = false;
	/**
	 * Set under registryLock when a change is reported while the worker is running, so the worker
	 * starts another pass instead of waiting.
	 */
	private boolean pendingChange = false;
	/**
	 * Minutes the worker waits between passes while entries remain unregistered; defaults to 5.
	 */
	private static final long REGISTER_RETRY_INTERVAL_MINS = ServiceLocator.appSettings().getAbsLong("ldap.tds.application.registrar.retry_interval_mins", 5L);
	private static TdsApplicationRegistrar INSTANCE = null;
	
	private TdsApplicationRegistrar(TdsApplicationRegistry tdsApplicationRegistry) {
		this.tdsApplicationRegistry = tdsApplicationRegistry;
		this.tdsApplicationRegistry.addObserver(this);
	}
	
	public static TdsApplicationRegistrar getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new TdsApplicationRegistrar(ServiceLocator.getTdsApplicationRegistry());
		}
		return INSTANCE;
	}
	
	/**
	 * Invoked if the TdsApplicationRegistry has changed in memory.
	 */
	public void update(Observable arg0, Object arg1) {
		// Notifications from any other Observable are ignored.
		if (arg0 == this.tdsApplicationRegistry) {
			this.registerWithTds();
		}
	}

	/**
	 * Do our best to register everything we know about with TDS.
	 */
	private void registerWithTds() {
		// A running worker is only woken from its retry wait rather than a second worker being
		// started.
		synchronized (registryLock) {
			if (isRunning) {
				// in case another thread is still working on registering with TDS,
				// wake it up so it picks up the changes.
				pendingChange = true;
				registryLock.notify();
			} else {
				// The registry manager is fetched once here and reused for every pass of the worker.
				spawnThreadToRegister(TDSClient.getInstance().getTDSManager().getAppRegistryManager());
				isRunning = true;
			}
		}
	}
	
	/**
	 * Spawn another thread to register while the current thread continues running.
	 * @param manager TDS Registry manager
	 */
	private void spawnThreadToRegister(final TDSAppRegistryManager manager) {
		ServiceLocator.getGenericThreadPool().submit(new Runnable(){
			public void run(){
				isRunning = true;
				LdapContext context = null;
				try {
					// Runs passes until every entry is registered. Any entry skipped with continue
					// keeps the loop going, so that entry is retried on a later pass.
					while (!tdsApplicationRegistry.isAllRegistered()) {
						try {
							// A new derived context is taken for each pass and released in the
							// finally block.
							context = TDSClient.getInstance().getDerivedContext();
							// Held for the whole pass so the iterator, including i.remove(), is
							// not disturbed by other users of the collection.
							synchronized (tdsApplicationRegistry.getTdsApplicationRegistryEntries()) {
								Iterator<TdsApplicationRegistryEntry> i =
									tdsApplicationRegistry.getTdsApplicationRegistryEntries().iterator();
								while (i.hasNext()) {
									TdsApplicationRegistryEntry entry = i.next();
									// Entries that are registered, unmodified and not deleted need
									// no work.
									if ( ! entry.isRegistered() || entry.isModified() || entry.isDeleted()) {
										if (entry.isDeleted()) {
											// Removed from TDS first, then from the registry. The
											// file is saved at once so the deletion persists even
											// if a later entry fails.
											deleteEntry(context, manager, entry);
											i.remove();
											tdsApplicationRegistry.saveToFile();
											continue;
										}
										if (entry.isInvalid()) {
											// skip the entry while its database is still invalid
											if (ServiceLocator.databaseInfoProvider().getDatabase(entry.getDatabaseName()).isInvalid()) {
												continue;
											} else  {
												// reset the invalid flag for this entry
												entry.setInvalid(false);
											}
										}

										UserInfo adminUser = null;
										try {
											// the database admin is needed to read and write the repository ID
											// (tdsFullyQualifiedObjectId).
											adminUser = new ChangeApi(new PTError()).GetUserInfo(new CcmApi().activateDatabaseAdmin(entry.getDatabaseName()));
										} catch (Exception e) {
											// if the database admin cannot be activated, try again later.
											log.error("Failed to activate admin user for databases '" +
													entry.getDatabaseName() + "'.", e);
											// Skipped for this pass; the entry is retried after
											// the next wait.
											continue;
										}

										String baseDN = entry.getDatabaseId();
										// The ID read here may still be null. registerEntry then
										// writes the ID that TDS assigns back to the database.
										if (baseDN == null) {
											// the repository ID is not known yet, so read it from the database.
											try {
												baseDN = ServiceLocator.accentApi().getDatabaseGuid(adminUser);
											} catch (Exception e) {
												log.error("Unable to read repository ID from database '" +
														entry.getDatabaseName() + "'.");
												continue;
											}
										}
										
										// look for an existing registration first, to avoid duplicate entries in TDS.
										searchForARegisteredEntry(context, manager, entry, baseDN);
										
										// The search above may already have marked the entry
										// registered.
										if ( ! entry.isRegistered()) {
											// a central server registers only its enabled central CR database.
											if (ServiceLocator.getServerTypeService().isCentralServer()) {
												String centralCR = PTUtility.getSystemData().getCentralCrDatabase();
												if (centralCR != null && ServiceLocator.databaseInfoProvider().getDatabase(centralCR).isEnabled() &&
														entry.getDatabaseName().equals(centralCR)) {
													registerEntry(adminUser, context, manager, entry, baseDN);
												}
											} else {
												registerEntry(adminUser, context, manager, entry, baseDN);
											}
										} else if (entry.isModified()) {
											modifyEntry(adminUser, context, manager, entry);
										}
										// Saved after every handled entry so progress survives an
										// exception on a later entry.
										tdsApplicationRegistry.saveToFile();
									}
								}
							}
						} catch (Exception e) {
							// Any exception abandons the rest of this pass; everything left is
							// retried after the wait.
							log.debug("Failed to register/unregister databases in TDS: " + e.getMessage());
						} finally {
							TDSClient.getInstance().releaseTDSDerivedContext(context);
							context = null;
						}
						
						if (!tdsApplicationRegistry.isAllRegistered()) {
							synchronized(registryLock) {
								// Times out after the retry interval, or returns early when
								// registerWithTds() notifies.
								if (!pendingChange) {
									registryLock.wait(DateUtils.minToMs(REGISTER_RETRY_INTERVAL_MINS));
								}
								pendingChange = false;
							}
						}
					}
					
				} catch (InterruptedException ie) {
					// Restores the interrupt flag and ends the worker without further passes.
					Thread.currentThread().interrupt();
				}
				synchronized (registryLock) {
					isRunning = false;
					// a change reported after the last check starts a new worker.
					if (pendingChange && !Thread.currentThread().isInterrupted()) {
						pendingChange = false;
						registerWithTds();
					}
				}
			}
		});
		
	}
	
	/**
	 * Searches the TDS registry for an application server with the given repository ID.  If found, the
	 * entry becomes marked as 'registered'; if in addition its web service facility URL differs from ours,
	 * the entry is also marked as 'registered by another'.
	 * If instead a server is found whose database name matches the entry but whose repository ID does not,
	 * that server is removed from TDS.
	 * @param context LDAP connection
	 * @param manager TDS registry manager
	 * @param entry The entry to find, it'll be tweaked as appropriate
	 * @param databaseId The database's repository ID
	 * @throws Exception Any exception at all.
	 */
	private void searchForARegisteredEntry(LdapContext context, TDSAppRegistryManager manager, TdsApplicationRegistryEntry entry, String databaseId) throws Exception {
		TDSNamingEnumeration namingEnum = manager.tdssearch(context, "tdsTLSToolOID=1.3.6.1.4.1.15265.2", null, (short) 5);
		while (namingEnum.hasMore()) {
			TDSApplicationServer applicationServer = (TDSApplicationServer) namingEnum.next();
			String fullyQualifiedDN = applicationServer.getAttributeIdVal("tdsFullyQualifiedObjectId");
			// Index 1 is compared with the database name, which registerEntry passes second in its
			// name array.
			String nearlyUniqueName = (String)applicationServer.getAttributeIdVals("tdsExtendedTLSAttribute").get(1);
			// A null databaseId never matches, so the search falls through to the name check.
			if (fullyQualifiedDN.equals(databaseId)) {
				entry.setRegistered(true);
				entry.setDatabaseId(fullyQualifiedDN);
				
				// check the facilities of this server: it may have the same ID as ours,
				// but a different location.
				TDSNamingEnumeration lowerEnum = manager.tdssearch(context, applicationServer.getDN(), null, (short) 6);
				while (lowerEnum.hasMore()) {
					TDSApplicationFacility facility = (TDSApplicationFacility) lowerEnum.next();
					if (facility.getAttributeIdVal("tdsApplicationServerFacilityType").equals(
							FacilityType.FACILITY_WEB_SERVICE.toString())) {
						String webServiceURI = facility.getAttributeIdVal("tdsBaseURL");
						// The first web service facility with a different URL marks the entry as
						// owned by another installation.
						if ( ! PTUtility.getWebServiceUrl().equals(webServiceURI)) {
							// another installation has registered this database.
							entry.setRegisteredByAnother(true);
							break;
						}
					}
				}

				break;
				
			} else if (entry.getDatabaseName().equals(nearlyUniqueName)) {
				// the database name matches but the repository ID doesn't: remove the stale registration.
				manager.removeApplicationRegistryEntry(context, applicationServer);
				// The entry stays unregistered, so the caller registers it afresh after the stale
				// server is removed.
				break;
			}
		}
	}
	
	/**
	 * Register the database entry:  this adds the entry to the TDS server, and stores the repository ID
	 * in the database if it was not known yet.
	 * @param adminUser Database admin used to read and write the repository ID
	 * @param context LDAP context
	 * @param tdsAppRegistryManager TDS registry manager
	 * @param entry Database entity
	 * @param databaseId Repository ID, or null (indicating that we don't know what it is)
	 */
	private void registerEntry(UserInfo adminUser, LdapContext context, TDSAppRegistryManager tdsAppRegistryManager, TdsApplicationRegistryEntry entry, String databaseId) throws Exception {
		try {
			// databaseId may be null; the ID TDS assigns is read back below.
			TDSApplicationServer appServer = tdsAppRegistryManager.registerApplicationServer(context,
					"1.3.6.1.4.1.15265.2", databaseId, new String[] {
						entry.getDatabaseAlias(), entry.getDatabaseName() });
			tdsAppRegistryManager.addApplicationFacility(context, appServer, PTUtility.getWebServiceUrl(),
					TDSStatus.ON, FacilityType.FACILITY_WEB_SERVICE);
			tdsAppRegistryManager.addApplicationFacility(context, appServer, PTUtility.getBaseUrl(), TDSStatus.ON, FacilityType.FACILITY_WEB_CLIENT);

			String repositoryId = appServer.getAttributeIdVal("tdsFullyQualifiedObjectId");
			entry.setDatabaseId(repositoryId);
			// The database's stored ID is written only when it was not known beforehand.
			if (databaseId == null) {
				ServiceLocator.accentApi().setDatabaseGuid(adminUser, repositoryId);
			}
			entry.setRegistered(true);
		} catch (NameAlreadyBoundException e) {
			log.info("The database " + entry.getDatabaseName() + " is already registered with TDS");
			// reconcile the repository ID stored in the database with the entry's ID.
			String currentId = ServiceLocator.accentApi().getDatabaseGuid(adminUser);
			if (currentId == null) {
				if (entry.getDatabaseId() == null) {
					// the repository ID is not known on either side yet; try again on a later pass.
					return;
				}
				ServiceLocator.accentApi().setDatabaseGuid(adminUser, entry.getDatabaseId());
			} else {
				entry.setDatabaseId(currentId);
			}
			entry.setRegistered(true);
		}
	}
	
	/**
	 * Remove the entry from TDS: if another installation is registered to this tool anyway, we do nothing.
	 * @param context LDAP connection
	 * @param manager TDS registry manager
	 * @param entry Database entry
	 * @throws Exception Yep, catch them all.
	 */
	private void deleteEntry(LdapContext context, TDSAppRegistryManager manager, TdsApplicationRegistryEntry entry) throws Exception {
		// An entry owned by another installation is never removed from TDS.
		if ( ! entry.isRegisteredByAnother()) {
			TDSNamingEnumeration namingEnum = manager.tdssearch(context, "tdsTLSToolOID=1.3.6.1.4.1.15265.2", null, (short) 5);
			while (namingEnum.hasMore()) {
				TDSApplicationServer appServer = (TDSApplicationServer) namingEnum.next();
				// Only the first server with a matching ID is removed.
				if (appServer.getAttributeIdVal("tdsFullyQualifiedObjectId").equals(entry.getDatabaseId())) {
					manager.removeApplicationRegistryEntry(context, appServer);
					break;
				}
			}
		}
	}
	
	/**
	 * Modify the registration of a database: the entry is removed from TDS and
	 * registered again, then its modified flag is cleared.
	 * @param adminUser Database admin used to read and write the repository ID
	 * @param context LDAP connection
	 * @param manager TDS registry manager
	 * @param entry Database entity
	 * @throws Exception Well, there goes registration...
	 */
	private void modifyEntry(UserInfo adminUser, LdapContext context, TDSAppRegistryManager manager, TdsApplicationRegistryEntry entry) throws Exception {
		// Re-registers under the entry's current ID. If either step throws, the modified flag
		// stays set and the whole modify is retried on the next pass.
		deleteEntry(context, manager, entry);
		registerEntry(adminUser, context, manager, entry, entry.getDatabaseId());
		entry.setModified(false);
	}

}
