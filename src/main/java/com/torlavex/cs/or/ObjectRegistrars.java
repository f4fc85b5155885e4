/*
 * Keeps one object registrar connection per database, creates it lazily on first request and drops
 * it when the connection callback reports a failure, so the next request reconnects. A single lock
 * guards both the registrar map and the set of databases last seen as disconnected; that set only
 * drives the reconnect log message. Connecting builds a change-admin session context, reads the
 * registrar address from the database and takes the engine path from the shared EnginePaths cache.
 */
package com.torlavex.cs.or;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.jrfc.RFC_Address;
import com.torlavex.cm.jrfc.RFC_ConnectionCallback;
import com.torlavex.cm.jrfc.objreg.CcmObjectListener;
import com.torlavex.cm.jrfc.objreg.CcmObjectRegistrar;
import com.torlavex.cm.jrfc.objreg.JEvent;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.objectapi.ClientSessionContext;
import com.torlavex.cm.objectapi.ServerCommunicationException;
import com.torlavex.cm.objectapi.database.DatabaseUtils;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.util.CmBuildUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: ObjectRegistrars.java,17:java:W#1 %")
public class ObjectRegistrars {
  
  private static final Logger log = Logger.getLogger(ObjectRegistrars.class);
  
  private final Object lock = new Object();
  private final Map<String, CcmObjectRegistrar> registrars = new HashMap<String, CcmObjectRegistrar>();
  private final Set<String> disconnectedDatabases = new HashSet<String>();
  
  public CcmObjectRegistrar getObjectRegistrar(String candidate) {
    synchronized (lock) {
      CcmObjectRegistrar or = registrars.get(candidate);
      if (or == null) {
        // The connect runs while the lock is held, so callers for any database wait until it
        // finishes; on CcmException nothing is cached and the next call tries again.
        try {
          or = connect(candidate);
          registrars.put(candidate, or);
          if (disconnectedDatabases.remove(candidate)) {
            log.info("Reconnected to object registrar for database " + candidate);
          }
        } catch (CcmException e) {
          throw ChangeRuntimeException.forResource(e, "cantReachObjregForDatabaseX", candidate);
        }
      }
      return or;
    }
  }

  private CcmObjectRegistrar connect(String db) throws CcmException {
    ClientSessionContext ctx = contextForChangeAdmin(db);
    DatabaseUtils dutils = getDatabaseUtils();
    String orAddress = dutils.getObjectRegistrarAddress(ctx);
    String enginePath = ServiceLocator.enginePaths().getEnginePath(db);
    // Each registrar gets a listener that asserts on any object event and a callback that evicts
    // this database's cached registrar when the connection fails.
    CcmObjectRegistrar orx = new CcmObjectRegistrar(new RFC_Address(orAddress), new Acc_String(enginePath),
          NullObjectListener.INSTANCE, new ConnectionFailureCallback(db));
    orx.reportEvents(db, "", new JEvent[0]);
    return orx;
  }

  private DatabaseUtils getDatabaseUtils() throws ServerCommunicationException {
    return PTUtility.getCmRoot().databaseUtils();
  }
  
  public void fixObjectRegistrar(String candidate) {
    synchronized (lock) {
      // Marks the database as disconnected even if no registrar was cached, so a later successful
      // connect logs it as a reconnect.
      if (registrars.remove(candidate) != null) {
        log.warn("Lost connection to object registrar for database " + candidate);
      }
      disconnectedDatabases.add(candidate);
    }
  }

  static ClientSessionContext contextForChangeAdmin(String db) {
    // Throws before any admin activation when the database is offline; the database admin is
    // activated before the session context is built, and any failure while building it goes
    // through CmBuildUtils conversion.
    if (!ServiceLocator.databaseInfoProvider().isDatabaseOnline(db)) {
      throw new ChangeRuntimeException("Unable to get normalized path to '"+db+". Database is offline." );
    }
    // change admin access requires the database admin to be activated first
    new CcmApi().activateDatabaseAdmin(db);
    try {
      return ClientSessionContext.forWindowsClient(db, "", 
          ServiceLocator.getLocalAdminService().getDatabaseAdmin(), "");
    } catch (Exception e) {
      throw CmBuildUtils.convertPossibleCcmException(e);
    }
  }

  private class ConnectionFailureCallback implements RFC_ConnectionCallback {
    private final String db;

    private ConnectionFailureCallback(String db) {
      this.db = db;
    }

    public void reportConnectionFailure(RFC_Address address, Exception e) {
      fixObjectRegistrar(db);
    }
  }
  
  /**
   * Listener for registrars that are not expected to receive any object events.
   */
  private static class NullObjectListener implements CcmObjectListener {
    public static final NullObjectListener INSTANCE = new NullObjectListener();

    public void reportObjectEvents(JEvent[] events) {
      assert false : "received OR events that we shouldn't have registered for: " + Arrays.asList(events);
    }
  }
}
