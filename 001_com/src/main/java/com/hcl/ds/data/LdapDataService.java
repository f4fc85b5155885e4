/*
 * Builds one Ehcache CacheManager from the configured XML file and hands out its named caches for
 * user preference, profile and extended-attribute data. Callers reach the shared instance through
 * getInstance, which runs init lazily. The constructor assigns the static manager, so every store
 * accessor depends on that having happened first. saveExtDataToStore merges a user's
 * extended-attribute record with any stored one and rewrites that cache. getExtDataFromStore reads
 * the record back by user id, and shutdownDataStore closes the manager.
 */
package com.hcl.ds.data;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

public class LdapDataService {
	private static final Logger	log					= Logger
															.getLogger(LdapDataService.class);

	/**
	 * Static but assigned by the constructor, so each new instance replaces the manager that all
	 * callers share.
	 */
	private static CacheManager	dataMgr;
	private static LdapDataService	dataService			= null;

	public static void init() {
		// Replaces dataService unconditionally, so calling init directly a second time builds a
		// second CacheManager.
		dataService = new LdapDataService();
		log
				.info("User preference Data Store services initialised.");
	}

	// Pvt: Ensure single instance
	private LdapDataService() {
		dataMgr = new CacheManager(LdapdataServiceConstants.getDataStoreConfigFileName());
		log.info("User preference Data Store manager created");
	}

	/**
	 * Synchronized so that two first callers cannot both see null and each run init.
	 */
	public static synchronized LdapDataService getInstance() {

		if (dataService == null) {
			init();
		}
		return dataService;
	}

	// GET DATA STORES

	public Cache getPreferenceDataStore() {
		// Ehcache returns null when the manager has no cache configured under this name, so
		// callers must handle null.
		return dataMgr
				.getCache(LdapdataServiceConstants.USER_PREF_DATA_STORE_NAME);

	}
	
	public Cache getProfileDataStore() {
		return dataMgr
				.getCache(LdapdataServiceConstants.USER_PROFILE_DATA_STORE_NAME);

	}

	public Cache getUserExtAttrDataStore() {
		return dataMgr
				.getCache(LdapdataServiceConstants.USER_EXT_ATTRIBUTE_DATA_STORE_NAME);
	}

	/**
	 * Four blocks run in order, each guarded by one non-null field of userExtData: homePages,
	 * browsableQueries, browsableQueryAssignments, then homePagesAssignments. Once a block merges
	 * with an existing record, flag skips the remaining blocks. When a stored record exists, its
	 * non-null values replace the caller's values for the three fields other than the guarding
	 * one. For example, passing only homePages against a stored record holding query Q yields the
	 * caller's homePages together with Q.
	 */
	public synchronized void saveExtDataToStore(String userId, UserExtAttributeData userExtData) {

		Cache dataStore = getUserExtAttrDataStore();
		// The names of every cache in the manager; the loop below picks the one named
		// UserExtAttrData, ignoring case.
		String[] cacheNames = dataStore.getCacheManager().getCacheNames();
		boolean flag = false;

		//Save Home Page
		if(null !=userExtData.homePages) {
			for (String name : cacheNames) {
				Cache cache = dataStore.getCacheManager().getCache(name);
				if (cache.getName().equalsIgnoreCase(
						"UserExtAttrData")) {
					// Keys are cast to String, so any non-String key in this cache throws
					// ClassCastException.
					List keys = cache.getKeys();
					for (int i = 0; i < keys.size(); i++) {
						if (((String) keys.get(i)).equals(userId)) {

							UserExtAttributeData uData = (UserExtAttributeData) cache
							.get(keys.get(i)).getValue();		
							// The stored value wins only when it is non-null; otherwise whatever
							// the caller passed for this field is kept.
							if ((null != uData.browsableQueries)) {
								userExtData.browsableQueries = uData.browsableQueries;

							}

							if ((null != uData.homePagesAssignments) ) {
								userExtData.homePagesAssignments = uData.homePagesAssignments;
								
								
							}
							
							if ((null != uData.browsableQueryAssignments) ) {
								userExtData.browsableQueryAssignments = uData.browsableQueryAssignments;
								
							}
														
							// Every other user's entry is copied aside here because removeAll
							// below empties the whole cache.
							HashMap temp = new HashMap();						
							List keysa = cache.getKeys();					
							for (int ia = 0; ia < keysa.size(); ia++) {
								Element e =cache.get(keysa.get(ia));
								String abc=(String) e.getKey();
								UserExtAttributeData bcd=(UserExtAttributeData) e.getValue();
								if(!abc.equals(userId)){
									temp.put(abc, bcd);
								}								
							}
							
							// Clears all entries, not just this user's, so temp must already hold
							// the rest.
							cache.removeAll();
							
							// This user's merged record is written first, then every other saved
							// entry is put back.
							dataStore.put(new Element(userId, userExtData));
							
							for (Iterator iter = temp.entrySet().iterator(); iter
							.hasNext();) {
								Map.Entry element = (Map.Entry) iter.next();						
								dataStore.put(new Element((Serializable) element.getKey(), (Serializable) element.getValue()));	
															
								
							}							
							
							// Pushes the rewritten entries toward the disk store, where the cache
							// configuration has one.
							dataStore.flush();
							// Set only on the merge path, which is what stops the later blocks
							// from saving again.
							flag = true;
							break;
						}
					}
					// Leaves the cache-name loop once the named cache has been searched, whether
					// or not the user was found.
					break;

				}
			}		
			
			// No stored record for this user, so the caller's object is stored unchanged without
			// any merge.
			if (!flag) {		

				dataStore.put(new Element(userId, userExtData));
				dataStore.flush();
			}
			
		}
		
		//Save Browsable Queries
		if( null !=userExtData.browsableQueries && !flag) {
			for (String name : cacheNames) {
				Cache cache = dataStore.getCacheManager().getCache(name);
				if (cache.getName().equalsIgnoreCase(
						"UserExtAttrData")) {
					List keys = cache.getKeys();
					for (int i = 0; i < keys.size(); i++) {
						if (((String) keys.get(i)).equals(userId)) {

							UserExtAttributeData uData = (UserExtAttributeData) cache
							.get(keys.get(i)).getValue();
							// Here homePages is taken from the stored record, so the caller's
							// browsableQueries is the field this block keeps.
							if ((null != uData.homePages)) {
								userExtData.homePages = uData.homePages;
								
							}
							
							if ((null != uData.homePagesAssignments)) {
								userExtData.homePagesAssignments = uData.homePagesAssignments;
							}							
							
							if ((null != uData.browsableQueryAssignments) ) {
								userExtData.browsableQueryAssignments = uData.browsableQueryAssignments;
								
							}
													
							
							HashMap temp = new HashMap();						
							List keysa = cache.getKeys();					
							for (int ia = 0; ia < keysa.size(); ia++) {
								Element e =cache.get(keysa.get(ia));
								String abc=(String) e.getKey();
								UserExtAttributeData bcd=(UserExtAttributeData) e.getValue();
								if(!abc.equals(userId)){
									temp.put(abc, bcd);
								}
								
							}
							
							cache.removeAll();
							
							dataStore.put(new Element(userId, userExtData));
							
							for (Iterator iter = temp.entrySet().iterator(); iter
							.hasNext();) {
								Map.Entry element = (Map.Entry) iter.next();						
								dataStore.put(new Element((Serializable) element.getKey(), (Serializable) element.getValue()));								
							}
							
							dataStore.flush();
							flag = true;
							break;
						}
					}
					break;

				}
			}		
			
			if (!flag) {					
								
					dataStore.put(new Element(userId, userExtData));
					dataStore.flush();									
			}
		}
		//save browsabel query assignment
		if( null !=userExtData.browsableQueryAssignments && !flag) {
			for (String name : cacheNames) {
				Cache cache = dataStore.getCacheManager().getCache(name);
				if (cache.getName().equalsIgnoreCase(
						"UserExtAttrData")) {
					List keys = cache.getKeys();
					for (int i = 0; i < keys.size(); i++) {
						if (((String) keys.get(i)).equals(userId)) {

							// Keeps the caller's browsableQueryAssignments and takes the other
							// three fields from the stored record where they are non-null.
							UserExtAttributeData uData = (UserExtAttributeData) cache
							.get(keys.get(i)).getValue();
							if ((null != uData.homePages)) {
								userExtData.homePages = uData.homePages;
								
							}
							
							if ((null != uData.homePagesAssignments)) {
								userExtData.homePagesAssignments = uData.homePagesAssignments;
							}							
							
							if ((null != uData.browsableQueries) ) {
								userExtData.browsableQueries = uData.browsableQueries;								
							}
							
							HashMap temp = new HashMap();						
							List keysa = cache.getKeys();					
							for (int ia = 0; ia < keysa.size(); ia++) {
								Element e =cache.get(keysa.get(ia));
								String abc=(String) e.getKey();
								UserExtAttributeData bcd=(UserExtAttributeData) e.getValue();
								if(!abc.equals(userId)){
									temp.put(abc, bcd);
								}								
							}
							
							cache.removeAll();							
							dataStore.put(new Element(userId, userExtData));
						
							for (Iterator iter = temp.entrySet().iterator(); iter
							.hasNext();) {
								Map.Entry element = (Map.Entry) iter.next();						
								dataStore.put(new Element((Serializable) element.getKey(), (Serializable) element.getValue()));								
							}
							dataStore.flush();
							flag = true;
							break;
						}
					}
					break;

				}
			}		
			
			if (!flag) {					
								
					dataStore.put(new Element(userId, userExtData));
					dataStore.flush();									
			}
		}
		
		//save homepage assignment
		if( null !=userExtData.homePagesAssignments && !flag) {
			for (String name : cacheNames) {
				Cache cache = dataStore.getCacheManager().getCache(name);
				if (cache.getName().equalsIgnoreCase(
						"UserExtAttrData")) {
					List keys = cache.getKeys();
					for (int i = 0; i < keys.size(); i++) {
						if (((String) keys.get(i)).equals(userId)) {

							UserExtAttributeData uData = (UserExtAttributeData) cache
							.get(keys.get(i)).getValue();
							if ((null != uData.homePages)) {
								userExtData.homePages = uData.homePages;
								
							}
							
							if ((null != uData.browsableQueryAssignments)) {
								userExtData.browsableQueryAssignments = uData.browsableQueryAssignments;
							}							
							
							if ((null != uData.browsableQueries) ) {
								userExtData.browsableQueries = uData.browsableQueries;								
							}
							
							HashMap temp = new HashMap();						
							List keysa = cache.getKeys();					
							for (int ia = 0; ia < keysa.size(); ia++) {
								Element e =cache.get(keysa.get(ia));
								String abc=(String) e.getKey();
								UserExtAttributeData bcd=(UserExtAttributeData) e.getValue();
								if(!abc.equals(userId)){
									temp.put(abc, bcd);
								}
								
							}
							
							cache.removeAll();							
							dataStore.put(new Element(userId, userExtData));
						
							for (Iterator iter = temp.entrySet().iterator(); iter
							.hasNext();) {
								Map.Entry element = (Map.Entry) iter.next();						
								dataStore.put(new Element((Serializable) element.getKey(), (Serializable) element.getValue()));								
							}
							

							dataStore.flush();
							flag = true;
							break;
						}
					}
					break;

				}
			}		
			
			if (!flag) {					
														
					dataStore.put(new Element(userId, userExtData));
					dataStore.flush();									
			}
			return;
		}
	
	}

	public synchronized UserExtAttributeData getExtDataFromStore(String userId) {
		// Goes through getInstance rather than this object, and yields null when no entry exists
		// for userId.
		Element e = getInstance().getUserExtAttrDataStore().get(userId);
		if (e != null) {
			return (UserExtAttributeData) e.getValue();
		} else {
			return null;
		}

	}

	/*
	 * Make sure the configuration XML file is present
	 */
	public boolean checkConfiguration() {
		// Only checks that the file exists; the file's contents are never read or validated here.
		File config = new File(LdapdataServiceConstants
				.getDataStoreConfigFileName());
		return config.exists();
	}

	/**
	 * Allow diagnostic messages to go to the log file
	 */
	public void logMessage(String Message) {
		// Logs at error level for every message, whatever its severity.
		log.error(Message);
	}
	
	/**
	 * Shut down the data store any time
	 */
	public void shutdownDataStore() {
		// dataService is left set, so getInstance keeps returning this instance with its shut-down
		// manager.
		dataMgr.shutdown();
		log.info("User preference data store shutdown complete");
	}
}
