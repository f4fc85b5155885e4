package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.sync.SyncException;

import java.util.List;
import java.util.Map;

/**
 * Remote interface of the central server, called through the Hessian proxy built by
 * CentralServerServiceFactory. A signature change affects both ends of the call.
 */
@Version("@version %full_filespec: CentralServerService.java,29:java:W#1 %")
public interface CentralServerService {
	public boolean validateChallengeResponseString(String challengeResponse);

	/**
	 * Reads a new admin token for a central server in order to perform central server control
	 * operations.
	 */
	public String getLocalAdminToken(String challengeResponse, String remoteServerName) throws CentralServerException;

	/**
	 * Registers a remote server with this central server and returns the cluster information.
	 */
	public ClusterInfo registerRemoteServer(Map<String,Object> serverInfo) throws RemoteServerLoginException, CentralServerException;

	/**
	 * Counterpart of registerRemoteServer, taking the same kind of server information map.
	 */
	public void unregisterRemoteServer(Map<String,Object> serverInfo) throws RemoteServerLoginException, CentralServerException;

	/**
	 * Updates the list of databases hosted by the given remote server and returns the errors found.
	 */
	public List<DatabaseError> updateDatabaseList(RemoteServer server, String clusterGuid, String localAdminToken) throws CentralServerException;
	
	/**
	 * Awaits snapshots from nextSyncEventId on.
	 * */
	public List<Snapshot> awaitSnapshotsSince(long nextSyncEventId, String forDatabase) throws SyncException;

	public void syncStaleTasks(List<String> taskNumbers) throws SyncException;

	/**
	 * Returns true if the remote server with the given name is registered.
	 */
	public boolean isRemoteServerRegistered(String name);
	
	/**
	 * Returns the release level of the central server.
	 */
	public int getReleaseLevel();

	/**
	 * Reloads the server cluster properties on the registered remote servers.
	 */
	public void refreshRemoteCaches();

	/**
	 * Waits for bulletins posted after the given stamp.
	 */
	public Map<String, Object> awaitBulletins(String stamp, String centralLocalAdminToken);

	public void refreshRedundantServers();
	
}
