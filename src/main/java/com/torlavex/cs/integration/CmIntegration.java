package com.torlavex.cs.integration;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.internal.services.BulletinBoard;
import com.torlavex.cs.internal.services.BulletinListener;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Manages State for use of CM Integration.
 * 
 */
public class CmIntegration implements BulletinListener {
	
	public static final String SCCS_ID = "@(#) %full_filespec: CmIntegration.java,20:java:W#1 %";
	
	private static final Logger log = Logger.getLogger(CmIntegration.class);
	
	/**
	 * Whether CM Integration is currently enabled.
	 */
	private boolean enabled;
	
	/**
	 * The role specified by the user.
	 */
	private String role;
	
	/**
	 * The underlying instance of the cm integration manager.
	 */
	private static CmIntegration instance;
	
	/**
	 * Lazily created under the class lock. State changes lock the instance instead.
	 */
	public static synchronized CmIntegration instance()
	{
		if (null == instance)
			instance = new CmIntegration();
		return instance;
	}

	/// CONSTANTS
	
	/**
	 * The name of the bulletin which tells the value of the role.
	 */
	private static final String ROLE_BULLETIN = "cm_integration.role";
	
	/**
	 * The name of the bulletin which tells whether CM Integration is currently enabled
	 */
	private static final String ENABLED_BULLETIN = "cm_integration.enabled";
	
	///
	
	/**
	 * Enable CM Integration with the given role.
	 * @param role
	 */
	public void enable(String role) {
		synchronized (this) {
			this.enabled = true;
			this.role = role;
			// Broadcasting inside the lock means bulletins and database updates go out in the same
			// order as the state changes.
			tellEveryone(true, role);
		}
	}

	/**
	 * Return the url which should be saved in the databases.
	 */
	private static String getUrl()
	{
		// The URL is worked out on every call, so a change of server type shows up without a
		// restart.
		return ServiceLocator.getServerTypeService().isRemoteServer() ? RemoteServerConfiguration.getInstance().getCentralServerUrl() : PTUtility.getBaseUrl();
	}
	
	/**
	 * Return the current status of CM Integration.
	 */
	public synchronized Status status()
	{
		// The snapshot holds the URL computed now, not one stored when the role was set.
		return new Status(enabled, getUrl(), role);
	}
	
	/**
	 * Enables CM Integration with the last role, if it was been specified.
	 * @throws CcmApiException
	 */
	public void reenable() throws CcmApiException {
		synchronized (this) {
			// Needs a role from an earlier enable or bulletin; otherwise it throws
			// IllegalStateException.
			if (null == role)
				throw new IllegalStateException(PTUtility.getSystemData().getResourceString("cmIntegrationReenableFailed"));
			this.enabled = true;
			tellEveryone(true, role);
		}
	}
	
	/**
	 * Disable CM Integration.
	 */
	public void disable() {
		synchronized (this) {
			this.enabled = false;
			// The role is kept so that reenable can restore it later.
			tellEveryone(false, role);
		}
	}
	
	/**
	 * When any of our special bulletins are received,
	 * make that state in the local config,
	 * and then tell the local databases.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void readBulletins(Map<String, Object> bulletins) {
		if (!bulletins.containsKey(ENABLED_BULLETIN) || !bulletins.containsKey(ROLE_BULLETIN))
			// both bulletins are always sent together
			return;
		
		boolean enabled = (Boolean) bulletins.get(ENABLED_BULLETIN);
		String role = (String) bulletins.get(ROLE_BULLETIN);
		
		synchronized (this) {
			// A bulletin matching local state is not posted again. Without this check, servers
			// would keep echoing each other's bulletins.
			if (enabled == this.enabled && (role == null ? this.role == null : role.equals(this.role)))
				return;
			this.enabled = enabled;
			this.role = role;
			tellEveryone(enabled, role);
		}
	}

	/**
	 * Called inside our lock,
	 * tell other PT servers and local databases that someone has updated the enabled / role
	 * @param enabled
	 * @param role
	 */
	private void tellEveryone(boolean enabled, String role) {
		// Only checked when assertions are enabled; callers must already hold this lock.
		assert Thread.holdsLock(this);

		tellRemoteServers(enabled, role);
		tellLocalDatabases(enabled, role);
	}

	/**
	 * Tells the other PT servers to adopt the same state.
	 * @param enabled
	 * @param role
	 */
	private static void tellRemoteServers(boolean enabled, String role) {
		BulletinBoard bb = ServiceLocator.bulletinBoard();
		// With no bulletin board, only the local databases are updated.
		if (null == bb)
			return;
		Map<String, Object> bulletin = Generic.hashMap();
		bulletin.put(ENABLED_BULLETIN, enabled);
		bulletin.put(ROLE_BULLETIN, role);
		bb.postBulletins(bulletin);
	}
	
	/**
	 * Tells the local databases to adopt the same state.
	 * @param enabled
	 * @param role
	 */
	private static void tellLocalDatabases(boolean enabled, String role) {
		final ChangeApi capi;
		final String url;
		// If the ChangeApi or the URL cannot be built, every database is skipped without logging.
		try {
			capi = new ChangeApi(new PTError());
			url = getUrl();
		} catch (Exception ex) {
			return;
		}
		
		for (DatabaseEntry db : ServiceLocator.databaseInfoProvider().getAllLocalDatabases()) {
			// Offline databases are skipped and get the state only on a later change.
			if (!db.isOnline())
				continue;
			tellOneDatabase(capi, db, enabled, url, role);
		}
	}

	/**
	 * Tells one database to adopt the same state.
	 * We can just ignore all errors except logging this to our local log file.
	 * @param capi
	 * @param db
	 * @param enabled
	 * @param url
	 * @param role
	 */
	private static void tellOneDatabase(ChangeApi capi, DatabaseEntry db, boolean enabled, String url, String role) {
		// Errors are logged and swallowed per database, so one failure does not stop the rest.
		try {
			CcmApi ccmapi = new CcmApi();
			UserInfo userInfo = capi.GetActiveUserInfo(ccmapi.activateDatabaseAdmin(db.getName()));
			CmSession mySession = userInfo.reserveMySession();
			try {
				capi.setPtAppInfo(mySession, enabled, url, role);
			}
			finally {
				// The session is freed even when setPtAppInfo throws.
				userInfo.freeMySession();
			}
		} catch (Exception ex) {
			log.warn("Failed to update CM integration settings on '" + db.getName() + "'. " + ex.getMessage());
		}
	}
	
	/**
	 * Holds the CM Integrations state.
	 * The instances of this object are returned from
	 * {@link CmIntegration#status()} method.
	 * The state is immutable.
	 */
	public static class Status {

		/**
		 * CM Integration is currently enabled.
		 */
		private final boolean enabled;

		/**
		 * The url to use for the CM Integration.
		 */
		private final String url;
		
		/**
		 * The last role that was specified by the user.
		 */
		private final String role;
		
		public Status(boolean enabled, String url, String role) {
			super();
			this.enabled = enabled;
			this.url = url;
			this.role = role;
		}
		
		public boolean isEnabled() {
			return enabled;
		}
		
		public String getUrl() {
			return url;
		}
		
		public String getRole() {
			return role;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// 1231 and 1237 are the hash codes Boolean gives true and false. equals compares the
			// same three fields, null-safe, to stay consistent.
			result = prime * result + (enabled ? 1231 : 1237);
			result = prime * result + ((role == null) ? 0 : role.hashCode());
			result = prime * result + ((url == null) ? 0 : url.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Status other = (Status) obj;
			if (enabled != other.enabled)
				return false;
			if (role == null) {
				if (other.role != null)
					return false;
			} else if (!role.equals(other.role))
				return false;
			if (url == null) {
				if (other.url != null)
					return false;
			} else if (!url.equals(other.url))
				return false;
			return true;
		}
		
		
	}
}
