/*
 * Serves the central-server end of the link with remote servers. Remote servers log in as the
 * central admin on the central CR database to register or unregister. Registration is checked
 * against the challenge-response string, the cluster GUID and free licenses, and then the remote
 * server set is updated through ServiceUtils, with optional auditing and a license checkout sized
 * to the new server count. Token-bearing calls first pass verifyLocalAdminToken, and the other
 * calls hand off to services reached through ServiceLocator. Cluster and database settings come
 * from PTUtility system data.
 */
package com.torlavex.cs.internal.services;

import com.caucho.services.server.ServiceContext;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.InvalidTokenException;
import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.audit.AuditServerDetails;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.sync.SyncException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CentralLicenseException;
import com.torlavex.cs.util.ChallengeResponseStrings;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PasswordManager;
import com.torlavex.cs.util.RemoteLicenseException;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * A Central Server
 */
@Version("%full_filespec: CentralServerServiceImpl.java,47:java:W#1 %")
public class CentralServerServiceImpl implements CentralServerService {

	/**
	 * Used only to log license checkout errors and failures to save the remote server list.
	 */
	private static final Logger log = Logger.getLogger(CentralServerServiceImpl.class);

	@Override
	public boolean validateChallengeResponseString(final String challengeResponseString) {
		return ChallengeResponseStrings.validate(challengeResponseString);
	}

	@Override
	public String getLocalAdminToken(final String challengeResponseString, final String remoteServerName)
	throws CentralServerException {
		// The admin token is issued only after this server calls back the named remote server at
		// its stored URL and that server confirms the challenge-response string, so an
		// unregistered name is refused.
		RemoteServer remoteServer = ServiceLocator.remoteServers().getRemoteServerByName(remoteServerName);
		if(remoteServer == null || !ServiceLocator.remoteServerFactory().connectTo(remoteServer.getUrl())
			.validateChallengeResponseString(challengeResponseString)) {
			throw new CentralServerException(
					PTUtility.getSystemData().getResourceString("unableToVerifyRequestFromRemoteServer"));
		}else {
			try
			{
				// Activates the database admin on the central CR database, and any failure there
				// is wrapped in a CentralServerException.
				return new CcmApi().activateDatabaseAdmin(
						PTUtility.getSystemData().getCentralCrDatabase());
			} catch (Exception e) {
				throw new CentralServerException(e);
			}
		}
	}

	@Override
	public ClusterInfo registerRemoteServer(final Map<String, Object> registrationParameters)
	throws RemoteServerLoginException, CentralServerException {
		final String centralDbName = PTUtility.getSystemData().getCentralCrDatabase();
		// The null and empty checks come first so that getCcmDatabase is only reached with a real
		// name.
		if (PTUtility.getSystemData().getClusterInfo() == null ||
			centralDbName == null || centralDbName.equals("") ||
			!PTUtility.getSystemData().getCcmDatabase(centralDbName).isEnabled()) {
			throw new CentralServerException(PTUtility.getSystemData().getResourceString("centralServerMustHaveCentralCrDb"));
		} else {
			// A missing ENCODING entry gives null, which never equals the local charset, so the
			// request is rejected.
			if (!PTUtility.getSystemData().GetJavaStringCharSet().equals(registrationParameters.get("ENCODING"))) {
				throw new CentralServerException(PTUtility.getSystemData().getResourceString("serverEncodingMismatch"));
			}

			try {
				// The password arrives encrypted, and any failure to decrypt or log in is reported
				// as RemoteServerLoginException before the GUID and license checks run.
				String decryptedPassword = new PasswordManager().decrypt(
						(String)registrationParameters.get("CENTRAL_ADMIN_PASSWORD"));
				String strDbName = PTUtility.getSystemData().getCentralCrDatabase();
				LoginUtils.login((String)registrationParameters.get("CENTRAL_ADMIN_USER"), decryptedPassword, "Admin", strDbName);
			} catch (Exception e) {
				throw new RemoteServerLoginException(e);
			}

			// A null GUID passes because the remote server is not tied to a cluster yet, and a
			// GUID equal to this cluster's passes so the same server can register again.
			final String registeringClusterGuid = (String)registrationParameters.get("CLUSTER_GUID");
			if( (registeringClusterGuid != null)
				&& !registeringClusterGuid.equals(							// once tied to any CS,
						PTUtility.getSystemData().getClusterInfo().getClusterGuid() // can't be cross registered
					) ) {
				throw new CentralServerException(
					PTUtility.getSystemData().getResourceString("remoteServerCannotbeRegisteredWithCentralX",
								PTUtility.getSystemData().getClusterInfo().getCentralServerName()));
			}

			// License availability is checked before any state changes, so a refusal leaves the
			// registered set untouched.
			if(!ServiceLocator.licenseManager().checkIfAdditionalRemoteLicenseIsAvailable(
					PTUtility.getSystemData().getClusterInfo().getClusterGuid())) {
				throw new CentralServerException( PTUtility.getSystemData().getResourceString(
					"noMoreRemoteLicenses", ServiceLocator.licenseManager().getLicensePath()));
			}

			RemoteServer rs = (RemoteServer)registrationParameters.get("REMOTE_SERVER");
			// The URL is rebuilt from the caller's address as seen on the current request. This
			// must happen before the collision check and registration so that both see the
			// external URL.
			ServletRequest req = ServiceContext.getContextRequest();
			rs.setUrl(ServiceUtils.constructExternalUrl(
				rs.getUrl(), req.getRemoteAddr()));

			ServiceUtils.checkNameCollision(rs);

			// When admin auditing is off, the logger stays null and is passed to ServiceUtils as
			// null.
			AuditLogger auditLogger = null;
			if(PTUtility.getSystemData().adminAuditEnabled()) {
				Map<AuditConstants.ServerOperation, Object> map = new HashMap<AuditConstants.ServerOperation, Object>();
				AuditServerDetails auditServerDetails = new AuditServerDetails();
				auditServerDetails.setInitiatingServerUrl(rs.getUrl());
				map.put(AuditConstants.ServerOperation.REGISTER, auditServerDetails);
				auditLogger = new AuditLogger((String)registrationParameters.get("USER_ID"),AuditConstants.OperationType.SERVER,map);
			}
			ServiceUtils.registerRemoteServer(rs, auditLogger);

			final String clusterGuid =
				PTUtility.getSystemData().getClusterInfo().getClusterGuid();
			final String centralServerName =
				PTUtility.getSystemData().getClusterInfo().getCentralServerName();

			// Try to do an on-demand checkout of necessary licenses.  If it doesn't work,
			// just log the error.
			try {
				// Licenses are sized by the count after registration, so two registered servers
				// plus a new one gives 3. License errors are only logged, and the registration
				// still succeeds.
				ServiceLocator.licenseManager().checkoutCentralLicenses(
					clusterGuid, ServiceLocator.remoteServers().getRemoteServers().size());
			} catch (CentralLicenseException e) {
				log.error(e.getLicenseError());
			} catch (RemoteLicenseException e) {
				log.error(e.getLicenseError());
			}

			// Returns this cluster's GUID and central server name to the registering remote
			// server.
			return new ClusterInfo(clusterGuid, centralServerName);
		}
	}

	@Override
	public void unregisterRemoteServer(final Map<String, Object> registrationParameters)
		throws RemoteServerLoginException, CentralServerException {
		// Unlike registration, this path does not check the central CR database or the encoding
		// before logging in.
		try {
			String decryptedPassword = new PasswordManager().decrypt(
					(String)registrationParameters.get("CENTRAL_ADMIN_PASSWORD"));
			String strDbName = PTUtility.getSystemData().getCentralCrDatabase();
			LoginUtils.login((String)registrationParameters.get("CENTRAL_ADMIN_USER"),
				decryptedPassword, "Admin", strDbName);
		} catch (Exception e) {
			throw new RemoteServerLoginException(e);
		}

		final String challengeResponseString = (
				(String)registrationParameters.get("CHALLENGE_RESPONSE_STRING"));
		final String remoteServerName = (
				(String)registrationParameters.get("REMOTE_SERVER_NAME"));

		// An unknown name makes the method return quietly, with no error and no license checkout.
		RemoteServer remoteServer = ServiceLocator.remoteServers().getRemoteServerByName(remoteServerName);
		if(remoteServer !=null) {
			// The caller must be confirmed by the remote server at its stored URL, not by the
			// request itself.
			if(!ServiceLocator.remoteServerFactory().connectTo(remoteServer.getUrl())
					.validateChallengeResponseString(challengeResponseString)) {
				throw new CentralServerException(
						PTUtility.getSystemData().getResourceString("unableToVerifyRequestFromRemoteServer"));
			}

			final String registeringClusterGuid = (String)registrationParameters.get("CLUSTER_GUID");
			if( registeringClusterGuid != null &&
				!registeringClusterGuid.equals(							// once tied to any CS,
						PTUtility.getSystemData().getClusterInfo().getClusterGuid()) // can't be cross unregistered
					) {
				throw new CentralServerException(
					PTUtility.getSystemData().getResourceString("remoteServerNotAssociatedWithCentralX",
								PTUtility.getSystemData().getClusterInfo().getCentralServerName()));
			}

			AuditLogger auditLogger = null;
			if(PTUtility.getSystemData().adminAuditEnabled()) {
				Map<AuditConstants.ServerOperation, Object> map = new HashMap<AuditConstants.ServerOperation, Object>();
				AuditServerDetails auditServerDetails = new AuditServerDetails();
				auditServerDetails.setInitiatingServerUrl(remoteServer.getUrl());
				map.put(AuditConstants.ServerOperation.UNREGISTER, auditServerDetails);
				auditLogger = new AuditLogger((String)registrationParameters.get("USER_ID"),AuditConstants.OperationType.SERVER,map);
			}
			// The server is removed by name, and the audit logger may be null.
			ServiceUtils.unregisterRemoteServer(remoteServerName, auditLogger);

			try {
				// Licenses are re-checked using the count after removal.
				ServiceLocator.licenseManager().checkoutCentralLicenses(
					 PTUtility.getSystemData().getClusterInfo().getClusterGuid(),
					 ServiceLocator.remoteServers().getRemoteServers().size());
			} catch (CentralLicenseException e) {
				log.error(e.getLicenseError());
			} catch (RemoteLicenseException e) {
				log.error(e.getLicenseError());
			}
		}
	}

	@Override
	public List<DatabaseError> updateDatabaseList(final RemoteServer remoteServerDatabases,
		final String clusterGuid, final String token) throws CentralServerException {

		// The token is checked before any lookup, so a bad token throws before anything is read or
		// changed.
		verifyLocalAdminToken(token);

		RemoteServer remoteServer = ServiceLocator.remoteServers().getRemoteServerByName(
											remoteServerDatabases.getName());
		// This is the caller's own list, and removeAll below changes it in place.
		List<DatabaseEntry> updatedDbs = remoteServerDatabases.getDatabases();
		List<DatabaseError> invalidDbs = new ArrayList<DatabaseError>();

		// With a null cluster GUID nothing is stored and the empty list is returned.
		if(clusterGuid != null) {
			if(!PTUtility.getSystemData().getClusterInfo().getClusterGuid().equals(clusterGuid)
			|| 	remoteServer == null) {
				throw new CentralServerException(
					PTUtility.getSystemData().getResourceString("remoteServerNotAssociatedWithCentralX",
								PTUtility.getSystemData().getClusterInfo().getCentralServerName()));
			}
			// An empty list changes nothing stored and also leaves the last timestamp as it was.
			if(!updatedDbs.isEmpty()) {
				List<DatabaseEntry> deleteDbCandidates = new ArrayList<DatabaseEntry>();
				// Each error is matched to entries whose name equals its path. For example, if A,
				// B and C are sent and B collides, A and C are stored and the error for B is
				// returned.
				invalidDbs = ServiceUtils.checkDatabaseCollision(remoteServer.getUrl(), updatedDbs);
				for(DatabaseError invalidDb: invalidDbs) {
					for(DatabaseEntry db: updatedDbs) {
							if(db.getName().equals(invalidDb.getPath())) {
								deleteDbCandidates.add(db);
								log.error(invalidDb.getErrorMessage());
							}
					}
				}
				// remove any problem dbs
				updatedDbs.removeAll(deleteDbCandidates);
				// The stored list is keyed by the remote server's URL, then the timestamp,
				// privileges and saved file follow. A save failure is only logged, and the errors
				// are still returned.
				ServiceLocator.databaseInfoProvider().put(remoteServer.getUrl(),updatedDbs);
				remoteServer.setLastTimestamp(remoteServerDatabases.getLastTimeStamp());
				ServiceLocator.cmPrivilegeProvider().performOnDemandUpdate();
				try {
					ServiceLocator.remoteServers().saveToFile();
				} catch (XMLStreamException e) {
					log.info(e.getMessage());
				}
			}
		}
		return invalidDbs;
	}

	@Override
	public List<Snapshot> awaitSnapshotsSince(final long nextSyncEventId, final String forDatabase)
	throws SyncException {
		// Hands off unchanged to the sync service, which does the waiting.
		return ServiceLocator.syncService().awaitSnapshotsSince(nextSyncEventId, forDatabase);
	}

	@Override
	public void syncStaleTasks(final List<String> taskNumbers) throws SyncException {
		// Hands off unchanged to the sync service.
		ServiceLocator.syncService().syncStaleTasks(taskNumbers);
	}

	@Override
	public boolean isRemoteServerRegistered(final String name) {

		// Registration means only that a server with this name is currently in the remote server
		// set.
		RemoteServer rs = ServiceLocator.remoteServers().getRemoteServerByName(name);
		return (rs != null) ? true : false;

	}

	@Override
	public int getReleaseLevel() {
		// Returns a fixed value and is not computed.
		return 175;
	}

	@Override
	public void refreshRemoteCaches() {
		// Task tokens are cleared before the ping.
		ServiceLocator.taskTokens().clearAllTaskTokens();
		ServiceLocator.pinger().pingNow();
	}

	@Override
	public Map<String, Object> awaitBulletins(final String lastBulletinId, final String token) {
		// The token is verified before the call that waits for bulletins.
		verifyLocalAdminToken(token);
		return ServiceLocator.bulletinBoard().awaitBulletins(lastBulletinId);
	}

	/**
	 * Another central server for the same CR database registered with the router: look again.
	 */
	@Override
	public void refreshRedundantServers() {
		// Asks the redundant server set to refresh itself.
		ServiceLocator.redundantServers().refresh();
	}

	/**
	 * The token must belong to the local database admin with role Admin. Any exception, including
	 * a failed lookup or a mismatch, leaves as an InvalidTokenException carrying the token.
	 */
	private void verifyLocalAdminToken(final String token) throws InvalidTokenException {
		try {
			UserInfo info = new CcmApi().GetActiveUserInfo(token);
			if(!info.getUser().equals(ServiceLocator.getLocalAdminService().getDatabaseAdmin())
			|| !info.getRole().equals("Admin")) {
				throw new InvalidTokenException("Invalid token", token);
			}
		} catch (Exception e) {
			throw new InvalidTokenException(token, e);
		}
	}

}
