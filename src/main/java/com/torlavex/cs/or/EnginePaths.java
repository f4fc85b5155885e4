/*
 * Caches each database's engine path and asks the database through a change-admin session context
 * only on a cache miss; refresh empties the cache so later lookups query again.
 */
package com.torlavex.cs.or;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.objectapi.ClientSessionContext;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.util.PTUtility;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: EnginePaths.java,5:java:W#1 %")
public class EnginePaths {
  
  private static final Logger log = Logger.getLogger(EnginePaths.class);
  private final ConcurrentMap<String, String> enginePaths = new ConcurrentHashMap<String, String>();
  
  public String getEnginePath(String db) {
    String path = enginePaths.get(db);
    // Two threads that miss at once may both query the database; putIfAbsent keeps the first
    // stored value, while each caller returns the path it queried itself.
    if (path == null) {
      path = askDatabase(db);
      enginePaths.putIfAbsent(db, path);
    }
    return path;
  }
  
  public void refresh() {
    enginePaths.clear();
  }
  
  private String askDatabase(String db) {
    ClientSessionContext ctx = ObjectRegistrars.contextForChangeAdmin(db);
    try {
      return PTUtility.getCmRoot().databaseUtils().getEnginePath(ctx);
    } catch (CcmException e) {
      log.debug("failed to get normalized database path", e);
      // The CcmException is logged only at debug level and replaced by a resource-based connection
      // error that names the database.
      throw ChangeRuntimeException.forResource("unableToConnectToDatabaseX", db);
    }
  }
}
