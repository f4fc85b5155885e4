/*
 * Defines the catalogue of server error codes, together with the statuses and component kinds they
 * refer to. Each ErrorCode fixes four things: a resource key for its message, the status the
 * affected component takes, whether the error is saved to file, and whether it marks the component
 * invalid. ErrorStatus pairs each status with an online flag and a resource key that is resolved
 * at call time. ErrorComponent names the four kinds of error list that ErrorUtils keeps apart.
 */
package com.torlavex.cs.errors;

import com.torlavex.cs.util.PTUtility;

import java.io.Serializable;

public class ErrorConstants implements Serializable
{
    private static final long serialVersionUID = 1L;

	/**
	 * Nine codes set toBePersisted: the seven uniqueness and central-database codes plus
	 * DB_DISABLED_BY_USER and HOST_DISABLED_BY_USER. Several codes share the sessionStartupErrorX
	 * key and are told apart only by the code itself.
	 */
	public enum ErrorCode {
		DB_LABEL_COLLISION("databaseLabelXNotUnique", ErrorStatus.DISABLED, true, true), //$NON-NLS-1$
		DB_PATH_COLLISION("databasePathXNotUnique", ErrorStatus.DISABLED, true, true), //$NON-NLS-1$
		DB_UID_COLLISION("databaseUidXNotUnique", ErrorStatus.DISABLED, true, true), //$NON-NLS-1$
		DB_DELM_NOT_SAME("databaseDelimXNotSame", ErrorStatus.DISABLED, true, true), //$NON-NLS-1$
		DB_CENTRAL_NOT_ALLOWED("XcentralCrDbCannotBeAddedToNonCentralServer", ErrorStatus.DISABLED, true, true), //$NON-NLS-1$ 
		DB_CLUSTER_GUID_MISMATCH("XdatabaseBelongsToYNotZ", ErrorStatus.DISABLED, true, true), //$NON-NLS-1$
		DB_DUPLICATE_CENTRAL("XcentralCrDbCannotBeAdded", ErrorStatus.DISABLED, true, true), //$NON-NLS-1$
		DB_DCM_NOT_INITIALIZED("XdatabaseNotDcmInitialized", ErrorStatus.DISABLED, false, true), //$NON-NLS-1$
		DB_DOES_NOT_EXIST("sessionStartupErrorX", ErrorStatus.ENABLED, false, true), //$NON-NLS-1$
		DB_DISABLED_BY_USER("databaseDisabledByUserX", ErrorStatus.DISABLED, true, false),
		DB_INVALID_CENTRAL("XisInvalidCentralCrDatabase", ErrorStatus.DISABLED, false, false), //$NON-NLS-1$
		DB_UNKNOWN_ERROR("noSessionPoolForDatabaseX", ErrorStatus.DISABLED, false, false), //$NON-NLS-1$
		DB_UNAVAILABLE("databaseUnavailable", ErrorStatus.UNAVAILABLE, false, false),			 //$NON-NLS-1$
		DB_PROTECTED("sessionStartupErrorX", ErrorStatus.PROTECTED, false, false), //$NON-NLS-1$
		DB_UNABLE_TO_START_SESSIONS_ON_HOST("sessionStartupErrorX", ErrorStatus.ENABLED, false, false), //$NON-NLS-1$
		DB_SESSION_NOT_ALLOWED("sessionStartupErrorX", ErrorStatus.ENABLED, false, false), //$NON-NLS-1$
		DB_OBJ_REGISTRAR_NOT_LOCATED("sessionStartupErrorX", ErrorStatus.ENABLED, false, false), //$NON-NLS-1$
		DB_ENGINE_CONNECTION_LOST("sessionStartupErrorX", ErrorStatus.ENABLED, false, false), //$NON-NLS-1$
		DB_SECURITY_LEVEL_NOT_OBTAINED("sessionStartupErrorX", ErrorStatus.ENABLED, false, false), //$NON-NLS-1$
		DB_LICENSE_MANAGER_DOWN("sessionStartupErrorX", ErrorStatus.ENABLED, false, false), //$NON-NLS-1$
		DB_INVALID_ROLE("sessionStartupErrorX", ErrorStatus.ENABLED, false, false), //$NON-NLS-1$
		DB_ILLEGAL_USER_OR_ROLE("sessionStartupErrorX", ErrorStatus.ENABLED, false, false), //$NON-NLS-1$
		HOST_DISABLED_BY_USER("hostDisabledByUserX", ErrorStatus.DISABLED, true, false),
		HOST_SESSION_START_UNSUCCESSFUL("unableToStartSessionOnHost", ErrorStatus.DISABLED, false, false), //$NON-NLS-1$
		HOST_CONNECT_FAILED("unableToContactHost", ErrorStatus.DISABLED, false, false), //$NON-NLS-1$
		HOST_ESS_ESD_OR_RSH_ERROR("unableToContactXServiceOnHost", ErrorStatus.DISABLED, false, false), //$NON-NLS-1$
		RS_NOT_REGISTERED("remoteServerXHasUnregistered", ErrorStatus.UNAVAILABLE, false, true), //$NON-NLS-1$
		RS_REGISTERED_TO_ANOTHER("remoteServerXRegisteredToAnother", ErrorStatus.UNAVAILABLE, false, true), //$NON-NLS-1$
		RS_SLOW("remoteServerXResponseTimeYLongerThanZ", ErrorStatus.SLOW, false, false), //$NON-NLS-1$
		RS_CONNECT_FAILED("failedToContactRemoteServer", ErrorStatus.UNAVAILABLE, false, false), //$NON-NLS-1$
		RS_RESPONSE_TIMEOUT("remoteServerXResponseTimedout", ErrorStatus.UNAVAILABLE, false, false), //$NON-NLS-1$
		NOT_ENOUGH_CENTRAL_LICENSES("unableToGetCentralLicenses", ErrorStatus.UNAVAILABLE, false, false); 
		
	
		private String resourceKey;
		private ErrorStatus componentStatus;
		private boolean toBePersisted; 
		/**
		 * True for the nine codes from DB_LABEL_COLLISION through DB_DOES_NOT_EXIST and for the
		 * two remote-server registration codes; false for all the others.
		 */
		private boolean isInvalid;
		
		ErrorCode(String resourceKey, ErrorStatus componentStatus, boolean toBePersisted, boolean isInvalid) {
			this.resourceKey = resourceKey;
			this.componentStatus = componentStatus;
			this.toBePersisted = toBePersisted;
			this.isInvalid = isInvalid;
		}
		
	
		public String getResourceKey() {
			return resourceKey;
		}
		
		public boolean isToBePersisted() {
			return this.toBePersisted;
		}
		
		
		public boolean isInvalid() { 
			return isInvalid; 
		}
		
		public ErrorStatus getComponentStatus() {
			return componentStatus;
		}
	};
	
	
	/**
	 * Online is true for ENABLED, AVAILABLE and SLOW, so a slow component still counts as
	 * reachable. DISABLED, UNAVAILABLE and PROTECTED are offline.
	 */
	public enum ErrorStatus { 
		ENABLED(true, "lbl00644"),  //$NON-NLS-1$
		DISABLED(false, "lbl00645"),  //$NON-NLS-1$
		AVAILABLE(true, "available"), //$NON-NLS-1$
		UNAVAILABLE(false, "unavailable"), //$NON-NLS-1$
		SLOW(true, "slow"), //$NON-NLS-1$
		PROTECTED(false, "protected"); //$NON-NLS-1$ 
		
		private boolean online;
		private String localizedKey;
		
		ErrorStatus(boolean online, String localizedKey) {
			this.online = online;
			this.localizedKey = localizedKey;
		}
		
		/**
		 * Resolves the key through the string provider on each call, so the text follows whatever
		 * resources are loaded at that moment; nothing is cached in the enum.
		 */
		public String getLocalizedStatus() {
			return PTUtility.getStringProvider().getResourceString(localizedKey);
		}

		public boolean isOnline() {
			return online;
		}
	};

	/**
	 * ErrorUtils.getErrorComponent maps any error that is not a host, remote-server or database
	 * error to LICENSE.
	 */
	public enum ErrorComponent {
		HOST,
		DATABASE,
		REMOTE_SERVER,
		LICENSE
	};


};
