/*
 * Static helpers that log users in, authorize sessions and check whether the server can accept
 * logins. The entry points are preLogin, performLogin/login, loginAdmin, performSsoLogin, appLogin
 * and loginSynergyIntegration. Each one first runs the pre-login checks or validates its
 * parameters, then authenticates through LocalAdminService or LdapCacheService and maps the login
 * id to its tdsSYNERGYUserName value. It then authorizes by creating a CcmApi session on a local
 * database, on a remote server, or (on a central server) on the central CR database plus a context
 * database. Failures travel as LoginException, and callers inspect the exception's cause to choose
 * a resource-string message. When a later check fails, any session that was already created is
 * expired through the session table's user table.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.DatabaseAndRole;
import com.torlavex.cs.DatabaseUnavailableException;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.internal.services.RemoteServerLoginException;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.ldap.NoTdsSsoTokenException;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.ldap.TdsAuthenticationException;
import com.torlavex.cs.ldap.TdsSsoTokenUtils;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserUtils;
import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.common.TDSInactiveUserException;
import com.torlavex.tds.common.TDSInvalidCredentialsException;
import com.torlavex.tds.common.TDSNoSuchObjectException;
import com.torlavex.tds.common.TDSPasswordExpiredException;
import com.torlavex.tds.common.TDSPasswordLockOutException;
import com.torlavex.tds.common.TDSPasswordResetException;
import com.torlavex.tds.common.TDSSSOException;
import com.torlavex.tds.engine.ldap.jndi.TDSUser;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.InvalidSearchFilterException;

import org.apache.log4j.Logger;

/**
 * Contains static methods to support login, logout, and tokens.
 */
public class LoginUtils
{
	private static final Logger log = Logger.getLogger(LoginUtils.class);

	// license keys accepted by appLogin
	public static final String DOORS_LICENSE_KEY = "{78AFF404-9610-4D9D-ALBF-LB8A6BD797AE}";
	/**
	 * Fixed keys for appLogin's product indices 0 through 9. Each index accepts only its own key,
	 * compared ignoring case.
	 */
	private static final String UTIL_LICENSE_KEY0 = "{F3CA5737-C5DA-11CF-8F28-00AA0060FD48}";
	private static final String UTIL_LICENSE_KEY1 = "{4F241DB1-EE9F-11D0-9824-006097C99E51}";
	private static final String UTIL_LICENSE_KEY2 = "{1420ABC1-EAC7-11CE-A81B-444553540000}";
	private static final String UTIL_LICENSE_KEY3 = "{ACA97E00-0C7D-11d2-A484-00C04F8EFB69}";
	private static final String UTIL_LICENSE_KEY4 = "{54274112-7A5E-11d2-875F-00A0C93C09B3}";
	private static final String UTIL_LICENSE_KEY5 = "{D27CDB70-AE6D-11cf-96B8-444553540000}";
	private static final String UTIL_LICENSE_KEY6 = "{5512D122-5CC6-11CF-8D67-00AA00BDCE1D}";
	private static final String UTIL_LICENSE_KEY7 = "{0002DF01-0000-0000-C000-000000000046}";
	private static final String UTIL_LICENSE_KEY8 = "{D7020416-18AB-11D0-B16A-0080C7920B88}";
	private static final String UTIL_LICENSE_KEY9 = "{BB339A46-7C49-11d2-9BF3-00C04FA34789}";

	/**
	 * Authenticates with expiry reporting turned on and never throws: every failure is written
	 * into the returned LoginResult. Expired or reset passwords still count as authenticated when
	 * the login maps to a user name, so the caller can offer a password change. Any authenticated
	 * result also gets the user's databases and web roles.
	 */
	public static LoginResult preLogin(String username, String password)
	{
		LoginResult result = new LoginResult();
		
		//Pre Login Check List
		try
		{
			performPreLoginCheck();
		}
		catch (LoginException e)
		{
			// A false preLoginCheckSuccess marks a server-side problem, as opposed to bad
			// credentials, and authentication is never attempted in that case.
			result.setPreLoginCheckSuccess(false);
			result.setErrorMessage(e.getMessage());
			return result;
		}
	
		//If Pre Login check success, Authenticate with TDS
		try
		{
			// Passing true fills in days-to-expiry and the password policy when the password is
			// about to expire.
			result = LoginUtils.authenticate(username, password, true);
		}
		catch (LoginException e)
		{
			Throwable cause = e.getCause();
			if (result == null)
				result = new LoginResult();
			
			// When there is no cause, the LoginException was raised directly (for example the
			// nonChangeUser message from authenticate), so its own message is shown. When
			// authenticate throws, result still refers to the object created above, so the
			// messages are written onto it.
			if (cause == null)
			{
				result.setErrorMessage(e.getMessage());
				log.info("Authentication failed for user '" + username + "'.");
			}
			else if (cause instanceof TDSNoSuchObjectException
				|| cause instanceof InvalidSearchFilterException
				|| cause instanceof InvalidNameException
			    || cause instanceof TDSInvalidCredentialsException
				|| cause instanceof AuthenticationException)
			{
				result.setErrorMessage(PTUtility.getSystemData().getResourceString("authenticationFailed"));
				log.info("Authentication failed for user '" + username + "'.");            	
			}
			else if (cause instanceof TDSPasswordExpiredException)
			{
				log.info("Password expired for " + username);
				// The password was right but has expired, so the result is marked authenticated
				// once a user name is found. The policy is attached so the client can enforce it
				// in a change dialog.
				String synergyUserName = TDSService.getSynergyUserName(username);
				if (synergyUserName != null)
				{
					result.setSynergyUserName(synergyUserName);
					result.setPasswordExpired(true);
					result.setAuthSuccess(true);
					result.setPasswordPolicy( TDSUtils.getPasswordPolicy());
					if (LoginUtils.canUserChangePassword(username))
					{
						result.setCanUserChangePassword(true);
						result.setErrorMessage(PTUtility.getSystemData().getResourceString("tdsPasswdExpiredMessage"));
					}
					else
					{
						result.setErrorMessage(PTUtility.getSystemData().getResourceString("tdsPasswdExpiredContactAdmin"));
					}
				}
				else
				{
					result.setErrorMessage(PTUtility.getSystemData().getResourceString(
							"nonChangeUser", username));
					log.info(username + " is not a change user");
				}
	
			}
			else if (cause instanceof TDSPasswordResetException)
			{
				log.info("Password has been reset for " + username);
				// A reset password always allows a change, unlike the expired case, which first
				// asks TDSService whether the user may change it.
				String synergyUserName = TDSService.getSynergyUserName(username);
				if (synergyUserName != null)
				{
					result.setSynergyUserName(synergyUserName);
					result.setAuthSuccess(true);
					result.setCanUserChangePassword(true);
					result.setPasswordReset(true);
					result.setPasswordPolicy( TDSUtils.getPasswordPolicy());
					result.setErrorMessage(PTUtility.getSystemData().getResourceString(
					"tdsPasswdResetMessage"));
				}
				else {
					result.setErrorMessage(PTUtility.getSystemData().getResourceString(
							"nonChangeUser", username));
				}
			}
			else if (cause instanceof TDSInactiveUserException)
			{
				result.setErrorMessage(PTUtility.getSystemData().getResourceString(
				"tdsUserDisabled"));
				log.info("User " + username + " is disabled.");
			}
			else if (cause instanceof TDSPasswordLockOutException)
			{
				result.setErrorMessage(PTUtility.getSystemData().getResourceString(
				"tdsUserLocked"));
				log.info("User " + username + " password is locked.");
			}
			else if (cause instanceof CommunicationException)
			{
				// CommunicationException is a subclass of NamingException, so it must be tested
				// first. Both cases produce the same message and both clear preLoginCheckSuccess.
				result.setPreLoginCheckSuccess(false);
				result.setErrorMessage(PTUtility.getSystemData().getResourceString("tdsConnectionCheck"));
				log.info("Unable to establish connection with TDS");
			}
			else if (cause instanceof NamingException)
			{
				result.setPreLoginCheckSuccess(false);
				result.setErrorMessage(PTUtility.getSystemData().getResourceString("tdsConnectionCheck"));
				log.info("Unable to establish connection with TDS");
			}
			else if (cause instanceof LoginException)
			{
				result.setErrorMessage(cause.getMessage());
			}
		}
		
		// This branch is also reached after the expired and reset cases above, so those users
		// receive their database list too.
		if(result.isAuthSuccess())
		{
			List db = null;
			String tdsSynergyName;
			
			// The local admin account has no directory entry, so the configured database admin
			// name stands in for the directory lookup.
			if(username.equals(ServiceLocator.getLocalAdminService().getLocalAdminUserId()))
			{
				tdsSynergyName = ServiceLocator.getLocalAdminService().getDatabaseAdmin();
			}
			else
			{
				tdsSynergyName = TDSService.getSynergyUserName(username);
			}
			
			if(tdsSynergyName!=null)
			{
				db = UserUtils.getValidDatabasesWithWebRolesByUser(tdsSynergyName);
				result.setDatabaseAndRole(db);
			}
			else
			{
				// Without a mapped user name, no role assignments can be loaded, so authentication
				// is turned back into a failure.
				result.setAuthSuccess(false);
				result.setErrorMessage(PTUtility.getSystemData().getResourceString("noSynergySessionsErrorMessage"));
				log.info("Unable to get Synergy role assingments.");
			}
		}
		
		return result;
	}
	
	// CODE PATH for SSO Login takes the sso token, database, role.
	public static String performSsoLogin(String loginToken, String database, String roleName)
	throws TDSSSOException, NamingException, NoTdsSsoTokenException, LoginException
	{
		TDSUser user = null;
		
		// The token is validated first and yields the user. Then the role/server and pre-login
		// checks run, and only after that is a session created, under the user's
		// tdsSYNERGYUserName attribute.
		user = TdsSsoTokenUtils.validateSsoToken(loginToken);

		performPreAuthorizeCheck(database, roleName);
        
        String token;
        if (ServiceLocator.getServerTypeService().isCentralServer())
        {
        	token = authorizeOnCentralAndContextDatabase(user.getAttrIdVal("tdsSYNERGYUserName"), database, roleName);
        }
        else
        {
        	// Non-central servers authorize directly on the requested database with no database
        	// path.
        	token = authorizeOnLocalDatabase(user.getAttrIdVal("tdsSYNERGYUserName"), database, null, roleName);
        }
		return token;
	}

    /**
     * The pre-login checks must pass before any credentials are tried; login itself does not run
     * them.
     */
    public static String performLogin(String username, String password, String role, String database)
    throws LoginException
    {
    	performPreLoginCheck();
        return login(username, password, role, database);
    }

    // Code path for the normal login takes the user-id/password.
    public static String login(String username, String password, String role, String database)
    throws LoginException
    {    	
		// Only the Admin role may log in to a remote server. Every other role is refused there
		// before authentication.
		if (!role.equals("Admin")) {
			if (ServiceLocator.getServerTypeService().isRemoteServer())
				throw new LoginException(PTUtility.getSystemData().getResourceString("userLoginToRemoteErrMsg"));
		} //if

    	String token = null;
    	try
    	{
    		// Passing false for checkForReset means daysToExpire stays 0, so an authorization
    		// failure is always rethrown instead of returning a token-less result.
    		LoginResult result =  authenticateAndAuthorize(username, password, role, database,false);
            token = result.getToken();
        }
    	catch (LoginException e)
    	{
    		Throwable cause = e.getCause();
    		String msg = null;
    		
    		// A database-status failure is rethrown untouched so its specific message reaches the
    		// caller.
    		if(e instanceof DatabaseUnavailableException)
				throw e;
    		
			// The cause is mapped to a user-facing message, and a new LoginException is thrown
			// without the original cause. The licensing branch below is the one case that keeps
			// its cause.
			if (cause == null)
			{
				log.info("Authentication failed for user '" + username + "'.");
				msg = e.getMessage();
			}
			else if (cause instanceof TDSNoSuchObjectException
					|| cause instanceof InvalidSearchFilterException
					|| cause instanceof InvalidNameException
				    || cause instanceof TDSInvalidCredentialsException)
			{
				log.info("User " + username + " does not exist in TDS.");
				msg = PTUtility.getSystemData().getResourceString("authenticationFailed");            	
			}
			else if (cause instanceof TDSPasswordExpiredException)
			{
				if(canUserChangePassword(username))
				{
					msg = PTUtility.getSystemData().getResourceString("tdsPasswdExpiredMessage");
				}
				else
				{
					msg = PTUtility.getSystemData().getResourceString("tdsPasswdExpiredContactAdmin");
				}
			}
			else if (cause instanceof TDSPasswordResetException)
			{
				msg = PTUtility.getSystemData().getResourceString("tdsPasswdResetMessage");
			}
			else if (cause instanceof TDSInactiveUserException)
			{
				log.info("User " + username + " is disabled.");
				msg = PTUtility.getSystemData().getResourceString("tdsUserDisabled");
			}
			else if (cause instanceof TDSPasswordLockOutException)
			{
				log.info("User " + username + " password is locked.");
				msg = PTUtility.getSystemData().getResourceString("tdsUserLocked");
			}
			else if (cause instanceof CommunicationException)
			{
				log.info("Unable to establish connection with TDS");
				msg = PTUtility.getSystemData().getResourceString("tdsConnectionCheck");
			}
			else if (cause instanceof NamingException)
			{
				log.info("Unable to establish connection with TDS");
				msg = PTUtility.getSystemData().getResourceString("tdsConnectionCheck");
			}
			else if (cause instanceof LicensingException) {
				//rethrow with the licensing exception as cause
				throw new LoginException(cause.getMessage(), cause);
			}
			else
			{
				msg = cause.getMessage();
			} //if
				
			throw new LoginException(msg);
    	}
        
        return token;
    } //login
    
	/**
	 * Non-Admin roles on a central server take the central path. Everyone else is validated,
	 * authenticated, then authorized on the requested database. If authorization fails while the
	 * password is close to expiry, the result is returned without a token so the expiry warning is
	 * not lost. For example, with daysToExpire 3 the caller gets the warning; with 0 the failure
	 * propagates.
	 */
	private static LoginResult authenticateAndAuthorize(String username, String password, String role, String database, boolean checkForReset) throws LoginException
	{
		if (ServiceLocator.getServerTypeService().isCentralServer() && !role.equals("Admin")) {
			return authenticateAndAuthorizeCentral(username, password, role, database, checkForReset);
		} //if

		validateLoginParameters(username, password, role, database);
		LoginResult logRes = LoginUtils.authenticate(username, password, checkForReset);
		try {
			logRes.setToken(authorizeOnLocalDatabase(logRes.getSynergyUserName(), database, null, role));
		} 
		catch (LoginException e) {
			if (logRes.getDaysToExpire() > 0) {
				return logRes;
			} //if
			throw e;
		} //catch
		return logRes;
	} //authenticateAndAuthorize
	
	/**
	 * This mirrors authenticateAndAuthorize, but the session is opened on the central CR database,
	 * with the requested database as the context.
	 */
	private static LoginResult authenticateAndAuthorizeCentral(String username, String password, String role, String database, boolean checkForReset) throws LoginException
	{
		validateLoginParameters(username, password, role, database);
		LoginResult logRes = LoginUtils.authenticate(username, password, checkForReset);

		try {
			logRes.setToken(authorizeOnCentralAndContextDatabase(logRes.getSynergyUserName(), database, role));
		} 
		catch (LoginException e) {
			if (logRes.getDaysToExpire() > 0) {
				return logRes;
			} //if
			throw e;
		} //catch
		return logRes;
	} //authenticateAndAuthorizeCentral
	
	/**
	 * A session is opened on the central CR database, passing the requested database as its
	 * database path. When a different, non-empty context database is named, a second session for
	 * _InternalUser is created there, locally or through its remote server. That second token is
	 * registered under the user and database in taskTokens. If the second step fails, the central
	 * session is expired before the exception is rethrown, so no half-authorized session remains.
	 */
	public static String authorizeOnCentralAndContextDatabase(String username, String database, String role)
	throws LoginException
	{
		String centralDatabase = PTUtility.getSystemData().getCentralCrDatabase();
		String token = authorizeOnLocalDatabase(username, centralDatabase, database, role);
		// The UserInfo is fetched before the try so the catch block can expire the central
		// session.
		UserInfo ui = getUserInfo(token);
		try
		{
			if (database != null && !database.equals("") && !centralDatabase.equals(database))
			{
				// Create a task token for the context database
				DatabaseInfoProvider dbInfo = ServiceLocator.databaseInfoProvider();
				
				// A context database unknown to the info provider is rejected before any session
				// is attempted on it.
				if(dbInfo.getDatabase(database)==null)
		    	{					
					throw new LoginException(PTUtility.getStringProvider().getResourceString("loginUnknownDatabaseX",
									database));
		        }
				
				String taskToken;
				if (dbInfo.isDatabaseLocal(database))
				{
					taskToken = authorizeOnLocalDatabase(username, database, null, "_InternalUser");
				}
				else
				{
					taskToken = authorizeOnRemoteDatabase(username, database, "_InternalUser");
				}
				ServiceLocator.taskTokens().addTaskToken(username, database, taskToken);
			}
		}
		catch (LoginException e)
		{
			PTUtility.getSessionTable().getUserTable().expireUser(ui);
			throw e;
		}
		return token;
	}

	/**
	 * Looks up the remote server URL for the database, then asks that server to authorize the
	 * user, using a challenge string generated fresh for each call. A RemoteServerLoginException
	 * is unwrapped so its cause becomes the LoginException's cause. A ChangeRuntimeException
	 * becomes a message naming the database and the remote server.
	 */
	public static String authorizeOnRemoteDatabase(String userName, String database, String role)
    throws LoginException
	{
		DatabaseInfoProvider databases = ServiceLocator.databaseInfoProvider();
        String url = databases.getRemoteServerUrlFromDatabaseName(database);
		if (url==null)
		{
			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"loginUnknownDatabaseUrl", database));
        }
		
        try 
		{
			String challenge = ChallengeResponseStrings.generate();
            return ServiceLocator.remoteServerFactory().connectTo(url)
            		.authorizeOnDatabase(challenge, userName, database, role);
        }
         catch (RemoteServerLoginException e)
         {
			 Throwable cause = e.getCause();
			 log.info("Failed to login "+userName+" to remote database "+database+". "+cause.getMessage());
             throw new LoginException(cause);
         }
         catch(ChangeRuntimeException e)
         {
             log.info("Failed to login "+userName+" to remote database "+database+". "+e.getMessage());
             RemoteServer server = ServiceLocator.remoteServers().getRemoteServer(url);
             throw new LoginException( PTUtility.getSystemData().getResourceString(
					"loginUnknownRemoteError", database, server.getName()), e);
         }
    }

	// code path for loginAdmin - takes the user-id and password.
	public static LoginResult loginAdmin(String username, String password, String role, String database)
	{
		LoginResult result = null;
		try
		{
			result = authenticateAndAuthorize(username, password, role, database,true);
		}//try
		catch (LoginException e)
		{
			Throwable cause = e.getCause();
			// Any partial result is discarded, and the outcome is built from the exception alone.
			result = new LoginResult();
			if (cause == null)
			{
				result.setErrorMessage(e.getMessage());
				log.info("Authentication failed for user '" + username + "'.");
			}
			else if (cause instanceof TDSNoSuchObjectException
					|| cause instanceof InvalidSearchFilterException
					|| cause instanceof InvalidNameException
				    || cause instanceof TDSInvalidCredentialsException
				    || cause instanceof AuthenticationException)
			{
				result.setErrorMessage(PTUtility.getSystemData().getResourceString("authenticationFailed"));
				log.info("Authentication failed for user '" + username + "'.");            	
			}
			else if (cause instanceof TDSPasswordExpiredException)
			{
				log.info("Password expired for " + username);
				String synergyUserName = TDSService.getSynergyUserName(username);
				if (synergyUserName != null)
				{
					result.setSynergyUserName(synergyUserName);
					result.setPasswordExpired(true);
					result.setAuthSuccess(true);
					result.setPasswordPolicy( TDSUtils.getPasswordPolicy());
					if (LoginUtils.canUserChangePassword(username))
					{
						result.setCanUserChangePassword(true);
						result.setErrorMessage(PTUtility.getSystemData().getResourceString("tdsPasswdExpiredMessage"));
					}
					else
					{
						result.setErrorMessage(PTUtility.getSystemData().getResourceString("tdsPasswdExpiredContactAdmin"));
					}
				}
				else
				{
					// Here, unlike preLogin, an unmapped user keeps preLoginCheckSuccess true.
					// This marks a user problem rather than a server problem.
					result.setPreLoginCheckSuccess(true);
					result.setErrorMessage(PTUtility.getSystemData().getResourceString(
							"nonChangeUser", username));
				}

			}
			else if (cause instanceof TDSPasswordResetException)
			{
				log.info("Password reset for " + username);
				String synergyUserName = TDSService.getSynergyUserName(username);
				if (synergyUserName != null)
				{
					result.setSynergyUserName(synergyUserName);
					result.setPasswordReset(true);
					result.setAuthSuccess(true);
					result.setPasswordPolicy( TDSUtils.getPasswordPolicy());
					result.setCanUserChangePassword(true);
					result.setErrorMessage(PTUtility.getSystemData().getResourceString(
					"tdsPasswdResetMessage"));
				}
				else {
					result.setPreLoginCheckSuccess(true);
					result.setErrorMessage(PTUtility.getSystemData().getResourceString(
							"nonChangeUser", username));
				}
			}
			else if (cause instanceof TDSInactiveUserException)
			{
				result.setErrorMessage(PTUtility.getSystemData().getResourceString(
				"tdsUserDisabled"));
				log.info("User " + username + " is disabled.");
			}
			else if (cause instanceof TDSPasswordLockOutException)
			{
				result.setErrorMessage(PTUtility.getSystemData().getResourceString(
				"tdsUserLocked"));
				log.info("User " + username + " password is locked.");
			}
			else if (cause instanceof CommunicationException)
			{
				result.setPreLoginCheckSuccess(false);
				// Connection failures use the authServerUnavailable message, where preLogin uses
				// tdsConnectionCheck.
				result.setErrorMessage(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
				log.info("Unable to establish connection with TDS");
			}
			else if (cause instanceof NamingException)
			{
				result.setPreLoginCheckSuccess(false);
				result.setErrorMessage(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
				log.info("Unable to establish connection with TDS");
			}
			else if (cause instanceof LicensingException) {
				result.setErrorMessage(cause.getMessage());
			}
			else if (cause instanceof LoginException)
			{
				result.setErrorMessage(cause.getMessage());
			}
		} // catch
		return result;
	}//loginAdmin
	
	
    /**
     * Creates a session without a password for the given user and role, then verifies the router
     * name and token against the target database. Only central and stand-alone servers may do
     * this; other server types are refused. An invalid router token, or any runtime failure,
     * expires the new session before throwing.
     */
    public static String loginSynergyIntegration(String ccmAdminUser, String ccmRole, String database,
    		String routerName, String routerToken)
    throws LoginException
    {

    	// Collects errors from getDatabaseAccess. The CcmApiException handler consults it to log
    	// fatal command failures.
    	PTError err = new PTError();
    	String token;
    	if (ServiceLocator.getServerTypeService().isCentralServer())
        {
        	token = authorizeOnCentralAndContextDatabase(ccmAdminUser, database, ccmRole);
        }
    	else if (ServiceLocator.getServerTypeService().isStandAloneServer())
        {
			token = authorizeOnLocalDatabase(ccmAdminUser, database, null, ccmRole);
        }
    	else
    	{
    		throw new LoginException(PTUtility.getStringProvider().getResourceString("notCentralServer"));
    	}

		try {
			
			CcmApi dwr = new CcmApi();
			UserInfo user = dwr.GetActiveUserInfo(token);
			
			if(!DatabaseAccessFactory.getDatabaseAccess(database,err).validateRouterToken(user, routerToken, routerName)){
				PTUtility.getSessionTable().getUserTable().expireUser(user);
				throw new LoginException(PTUtility.getSystemData().getResourceString("java0564", 
						ccmAdminUser));
			}
			return token;
		} catch(CcmApiException e) {
			if (err.isFatalError()) {
				log.info("Could not login due to authentication command failure: " + err.getMessage());
			}

			throw new LoginException(PTUtility.getSystemData().getResourceString("java0565",
					e.getMessage()), e);
		} catch (RuntimeException e) {
			log.debug("Could not authenticate user " + ccmAdminUser + ".");
			// getUserInfo returns null once the token is no longer active, so the session is
			// expired only when it still exists.
			UserInfo activeUser = getUserInfo(token);
			if (activeUser != null)
				PTUtility.getSessionTable().getUserTable().expireUser(activeUser);
			throw new LoginException(PTUtility.getSystemData().getResourceString("java0565",
					e.getMessage()), e);
		} // catch

    }//loginSynergyIntegration
    
    /**
     * Application login that returns the session's UserInfo instead of a token. Steps run in
     * order: null checks, the remote-server role restriction, license key validation, optional
     * password authentication, database availability, role lookup and session creation, then role
     * validation. It returns null, without throwing, when a non-Admin user lacks exactly one
     * matching database entry that lists the role.
     */
    public static UserInfo appLogin(String username, String password, String role, String database, String licenseKey, String eventKey, int iProductLicenseIndex)
	throws LoginException
    	{
		
		if (username == null || password == null || role == null ||
				database == null || licenseKey == null){

			throw new LoginException(PTUtility.getSystemData().
					getResourceString("java0569", username, role, database));
		} //if
		
		if (!role.equals("Admin")) {
			if (ServiceLocator.getServerTypeService().isRemoteServer())
				throw new LoginException(PTUtility.getSystemData().getResourceString("userLoginToRemoteErrMsg"));
		} //if
		
		// ValidateLicenseKey
		
    	if (iProductLicenseIndex < 0){
			// A negative index selects the server-id scheme instead of the per-product keys.
			String keyDoorsServerId = PTUtility.getSystemData().GetDoorsServerId();
			// Only the supplied key is upper-cased before the prefix test, so the constant is
			// matched exactly as written.
			if (!licenseKey.toUpperCase().startsWith(DOORS_LICENSE_KEY))
				throw new LoginException(PTUtility.getSystemData().getResourceString("java0570"));
			// An empty server id skips the exact match. Otherwise the key must equal the constant
			// followed by the server id, ignoring case; for example, with server id "S7" the key
			// must be DOORS_LICENSE_KEY + "S7".
			if (keyDoorsServerId.length() != 0 && !licenseKey.equalsIgnoreCase(DOORS_LICENSE_KEY + keyDoorsServerId))
				throw new LoginException(PTUtility.getSystemData().getResourceString("java0570"));
		} else {
			boolean isValidLicenseKey = false;
			switch(iProductLicenseIndex) {
				case 0:
					isValidLicenseKey = licenseKey.equalsIgnoreCase(UTIL_LICENSE_KEY0);
					break;
				case 1:
					isValidLicenseKey = licenseKey.equalsIgnoreCase(UTIL_LICENSE_KEY1);
					break;
				case 2:
					isValidLicenseKey = licenseKey.equalsIgnoreCase(UTIL_LICENSE_KEY2);
					break;
				case 3:
					isValidLicenseKey = licenseKey.equalsIgnoreCase(UTIL_LICENSE_KEY3);
					break;
				case 4:
					isValidLicenseKey = licenseKey.equalsIgnoreCase(UTIL_LICENSE_KEY4);
					break;
				case 5:
					isValidLicenseKey = licenseKey.equalsIgnoreCase(UTIL_LICENSE_KEY5);
					break;
				case 6:
					isValidLicenseKey = licenseKey.equalsIgnoreCase(UTIL_LICENSE_KEY6);
					break;
				case 7:
					isValidLicenseKey = licenseKey.equalsIgnoreCase(UTIL_LICENSE_KEY7);
					break;
				case 8:
					isValidLicenseKey = licenseKey.equalsIgnoreCase(UTIL_LICENSE_KEY8);
					break;
				case 9:
					isValidLicenseKey = licenseKey.equalsIgnoreCase(UTIL_LICENSE_KEY9);
					break;
				default:
					throw new LoginException(PTUtility.getSystemData().getResourceString("java0571", String.valueOf(iProductLicenseIndex)));
			} //switch
			
			if(!isValidLicenseKey)
						throw new LoginException(PTUtility.getSystemData().getResourceString("java0570"));
			} //else

		CcmApi dwr = new CcmApi();

		String token = null;
		UserInfo dui = null;

		// The password is checked here only when operating system authentication is unsupported
		// and the index is 0 or higher. On success, username is replaced by the mapped user name
		// for everything that follows.
		if( !TDSClient.getInstance().getTDSManager().isOperatingSystemAuthenticationSupported() && iProductLicenseIndex >= 0) {
			try {
				// Resolve the Synergy user name for this tool login id
				LocalAdminService las = ServiceLocator.getLocalAdminService();
				String synergyUserName;
				if (username.equals(las.getLocalAdminUserId())) {
					synergyUserName = las.authenticate(password);
				} else {
					// The product index is passed along, so directory authentication is tied to
					// the product being licensed.
					synergyUserName = LdapCacheService.authenticateAppUser(username, password, iProductLicenseIndex).getAttrIdVal("tdsSYNERGYUserName");
				}
				if (synergyUserName != null && !"".equals(synergyUserName)) {
					username = synergyUserName;
				} else {
					throw new LoginException(PTUtility.getSystemData().
							getResourceString("nonChangeUser", username));
				} //else
			} //try
			catch (TdsAuthenticationException e) {
				throw new LoginException(e.getMessage(), e);
			}
			catch (TDSPasswordExpiredException e) {
				log.error(e.getMessage());
				throw new LoginException(PTUtility.getSystemData().getResourceString("tdsPasswdExpiredMessage") , e);
			}
			catch (TDSPasswordResetException e) {
				log.error(e.getMessage());
				throw new LoginException(PTUtility.getSystemData().getResourceString("tdsPasswdResetMessage") , e);
			}
			catch (NamingException e) {
				log.info(e.getMessage());
				throw new LoginException(e);
			}
		}

		String contextDatabase = null;
		// On a central server the requested database becomes the context, and the session itself
		// is opened on the central CR database.
		if (ServiceLocator.getServerTypeService().isCentralServer())
		{
			contextDatabase = database;
			database = PTUtility.getSystemData().getCentralCrDatabase();
		}

		// This throws for a non-Admin role when the target database is missing, disabled, down or
		// offline. Admin skips the check.
		ensureDatabaseAvailable(database, role);
		String normalizedDatabase=DbUtils.normalizeDbName(database);

		List db = null;

		try{
			// A non-Admin login proceeds only when the lookup returns one entry for this database
			// and that entry's web roles include the requested role. Otherwise token and dui stay
			// null.
			if (!role.equals("Admin"))
			{
				db = getUserSpecificDatabasesAndRoles(username, normalizedDatabase);
				if(db!= null && db.size()==1 )
				{
					DatabaseAndRole r = (DatabaseAndRole) db.get(0);
					if(r.getWebRolesList().contains(role))
					{
						token = dwr.loginIntegrationUser(username,
								normalizedDatabase,contextDatabase,role,licenseKey,eventKey);
						dui = dwr.GetActiveUserInfo(token);
					}
				}
			}
			else
			{
				token = dwr.loginIntegrationUser(username,
						normalizedDatabase,contextDatabase,role,licenseKey,eventKey);
				dui = dwr.GetActiveUserInfo(token);
			}}
		catch (CcmApiException e) {
			String[] params = new String[]{ username, role, normalizedDatabase };
			log.info(PTUtility.getSystemData().getResourceString("java0572", params));
			throw new LoginException(e);
		}

		// This is reached with no session when the non-Admin role check above did not match. No
		// session exists to expire.
		if (dui == null) {
			return null;
		} //if

		// Verify that the role is allowed to log in on this database.
		if (!validateRole(dui))
		{
			// validateRole returned false, meaning an Admin who is not the database admin and
			// lacks the local admin role. The new session is expired before failing.
			PTUtility.getSessionTable().getUserTable().expireUser(dui);
			String[] params = new String[]{ username, role, normalizedDatabase };
			throw new LoginException(PTUtility.getSystemData().getResourceString("noAdminRole", params));
		}

			return dui;
	}
    
    /**
     * The local admin id is checked by LocalAdminService with expiry reporting forced off. Every
     * other id goes through LdapCacheService, which supplies the mapped user name and the days
     * until the password expires. An empty or missing mapped name throws nonChangeUser.
     * NamingExceptions are wrapped with their cause kept, so callers can map them to specific
     * messages.
     */
    private static LoginResult authenticate(String username, String password,
			boolean updatePasswordExpiry) throws LoginException
	{
		LoginResult result = new LoginResult();
		TDSUser user = null;
		String synergyUserName = null;
		int daysTillExpire = 0;
		
		try
		{
			LocalAdminService las = ServiceLocator.getLocalAdminService();
			if (username.equals(las.getLocalAdminUserId()))
			{
				synergyUserName = las.authenticate(password);
				updatePasswordExpiry = false;
			}
			else
			{
				user = LdapCacheService.authenticateUser(username, password);
				synergyUserName = user.getAttrIdVal("tdsSYNERGYUserName");
				daysTillExpire = user.getPasswordExpiryTime();
			}

			// This is set before the name check, but a throw below discards the result, so callers
			// never see a half-filled success.
			result.setAuthSuccess(true);

			if (synergyUserName != null && !"".equals(synergyUserName))
			{
				result.setSynergyUserName(synergyUserName);
			}
			else
			{
				throw new LoginException(PTUtility.getSystemData().getResourceString("nonChangeUser", username));
			}

			// For example, with updatePasswordExpiry true and 5 days left, daysToExpire becomes 5
			// and the message says either that the password expires in 5 days or that the user
			// should contact an admin. A value of 0 adds nothing.
			if(updatePasswordExpiry && daysTillExpire > 0)
			{
				result.setDaysToExpire(daysTillExpire);
				result.setPasswordPolicy( TDSUtils.getPasswordPolicy());
				if (canUserChangePassword(username))
				{
					result.setCanUserChangePassword(true);
					result.setErrorMessage(PTUtility.getSystemData().getResourceString(
							"tdsPasswdExpiryXMessage", daysTillExpire));
				}
				else
				{
					result.setErrorMessage(PTUtility.getSystemData().getResourceString(
							"tdsPasswdContactAdmin", daysTillExpire));
				}//else
			}//if
		}
		catch (NamingException e)
		{
			// The NamingException is kept as cause, so callers can map it to a specific message.
			throw new LoginException(PTUtility.getSystemData().getResourceString("tdsConnectionCheck"), e);
		}
		return result;
	}

	/**
	 * A local database uses the supplied path. A remote database is authorized through its server,
	 * and taskDbPath is not used.
	 */
	public static String authorizeOnTaskDatabase(String userName, String taskDb, String taskDbPath, String role)
	throws LoginException, DatabaseUnavailableException
	{
		DatabaseInfoProvider tdbs = ServiceLocator.databaseInfoProvider();
		
		// Local databases are authorized directly, others through their remote server
		if (tdbs.isDatabaseLocal(taskDb))
		{
			return authorizeOnLocalDatabase(userName, taskDb, taskDbPath, role);
		}
		else
		{
			return authorizeOnRemoteDatabase(userName, taskDb, role);
		}
	}

    /**
     * Normalizes the database name, checks its availability, then activates the user's session
     * through CcmApi and reads the session back. The session must then pass role validation and
     * the license check. It is expired if either fails, so a thrown exception never leaves an
     * active session from this call. The returned token is the one held by the UserInfo.
     */
    public static String authorizeOnLocalDatabase(String userName, String database, String dbPath, String role)
    throws LoginException, DatabaseUnavailableException
    {
    	 String normDb = DbUtils.normalizeDbName(database);
		 ensureDatabaseAvailable(normDb, role);
        CcmApi dwr;
        UserInfo ui;
		try
		{
			dwr = new CcmApi();
			String token = dwr.activateUserAndUpdate(userName, normDb, dbPath, role,true);
			ui = dwr.GetActiveUserInfo(token);
        }
        catch (CcmApiException e)
        {
            throw new LoginException(e);
        }
        // validateRole may itself expire the session and throw. A plain false return reaches this
        // branch.
        if (!validateRole(ui))
        {
        	PTUtility.getSessionTable().getUserTable().expireUser(ui);
        	String[] params = new String[]{ userName, role, normDb };
        	throw new LoginException(PTUtility.getSystemData().getResourceString("noAdminRole", params));
        }
        
        try
        {
        	ui.performLicenseCheck();
    	}
    	catch (LicensingException e) {
    		PTUtility.getSessionTable().getUserTable().expireUser(ui);
    		throw new LoginException(e);
    	}
        
        return ui.getToken();
    }

	/**
	 * Lookup failures are logged and treated as "cannot change", so the user gets the
	 * contact-admin message rather than an error.
	 */
	private static boolean canUserChangePassword(String username)
	{
		try
		{
			return TDSService.canUserChangePassword(username);
		}
		catch (NamingException e)
		{
			log.error("failed to find whether or not user can change password", e);
		}
		catch (TDSException e)
		{
			log.error("failed to find whether or not user can change password", e);
		}
		return false;
	}

	/**
	 * The Admin role bypasses every check. Other roles need the database to exist in CcmApi and in
	 * the info provider, with an online status. DISABLED, UNAVAILABLE and PROTECTED each get their
	 * own message, and any other offline status gets the generic unavailable message.
	 */
	private static void ensureDatabaseAvailable(String database, String role) throws DatabaseUnavailableException
	{
		if (!role.equals("Admin"))
		{
			if(!new CcmApi().doesDatabaseExist(database)){
				throw new DatabaseUnavailableException(PTUtility.getSystemData().getResourceString("invalidDbAndRole"));
			}
			DatabaseEntry dbEntry = ServiceLocator.databaseInfoProvider().getDatabase(database);
			
			if (dbEntry == null)
				throw new DatabaseUnavailableException(PTUtility.getSystemData().getResourceString("invalidDbAndRole"));
			
			ErrorConstants.ErrorStatus dbStatus = dbEntry.getStatus();
			if (dbStatus == ErrorConstants.ErrorStatus.DISABLED)
			{
				throw new DatabaseUnavailableException(PTUtility.getSystemData().getResourceString(
						"databaseXDisabled", dbEntry.getLabel()));
			}
			else if (dbStatus == ErrorConstants.ErrorStatus.UNAVAILABLE)
			{
				throw new DatabaseUnavailableException(PTUtility.getSystemData().getResourceString(
						"databaseXUnavailable", dbEntry.getLabel()));
			}
			else if (dbStatus == ErrorConstants.ErrorStatus.PROTECTED)
			{
				throw new DatabaseUnavailableException(PTUtility.getSystemData().getResourceString(
						"databaseXDown", dbEntry.getLabel()));
			}
			else if (!dbStatus.isOnline()) 
			{
			    throw new DatabaseUnavailableException(PTUtility.getSystemData().getResourceString(
	                "databaseXUnavailable", dbEntry.getLabel()));
			}
		}
	}

	/**
	 * Only empty strings are rejected here. The database may be empty just for the Admin role,
	 * where the role alone is enough; for example, role "Admin" with database "" passes, but
	 * "User" with "" fails.
	 */
	private static void validateLoginParameters(String username, String password, String role, String database) throws LoginException
	{
		if ("".equals(username) || "".equals(password) || "".equals(role)){
			String[] params = new String[]{ username, role, database };
			throw new LoginException(PTUtility.getSystemData().getResourceString("java0566", params));
		} //if

		if (!role.equals("Admin") && "".equals(database)){
			String[] params = new String[]{ username, role, database };
			throw new LoginException(PTUtility.getSystemData().getResourceString("java0566", params));
		} //if
	}
    
    /**
     * Test if the role is appropriate to login to the database. Admin logins
     * need the database admin or a local database admin role, internal users
     * need privileges on the database, and all other roles need an installed
     * process package and a web role. The session is expired when the check
     * fails with an exception.
     * @param ui The UserInfo holding the role, user and database in question.
     * @return If the role should be allowed to login.
     */
	private static boolean validateRole(UserInfo ui) throws LoginException
	{
		boolean valid = false;
		String userRole = ui.getRole();
		String synergyUID = ui.getUser();
		String contextDatabaseName = ui.getDatabase();
		
		if ( userRole.equals("Admin") ) {
			LocalAdminService las = ServiceLocator.getLocalAdminService();
			// The configured database admin is accepted for any database without further checks.
			if (las.getDatabaseAdmin().equals(synergyUID)) {
				valid = true;
			} else {
				DatabaseInfoProvider dbs = ServiceLocator.databaseInfoProvider();
				
				// Another user may administer only a local database, and only with the local admin
				// role. Naming a remote database expires the session and throws.
				if (dbs.isDatabaseLocal(contextDatabaseName)) {
					valid = UserUtils.hasLocalDatabaseAdminRole(synergyUID, contextDatabaseName);
				} //if
				else { // If user has entered a remote database then reject admin login.
					PTUtility.getSessionTable().getUserTable().expireUser(ui);
					throw new LoginException(PTUtility.getSystemData().getResourceString("noAdminRole"));
				} //else
			} //else
		}
		else if (userRole.equals("_InternalUser")) {
			// An internal user needs at least one privilege on the session's database. An empty
			// list fails the login.
			List privs = ServiceLocator.cmPrivilegeProvider().getAUsersPrivilegesForADatabase(ui.getUser(), ui.getDatabase());
			if (privs.isEmpty()) {
				PTUtility.getSessionTable().getUserTable().expireUser(ui);
				throw new LoginException(PTUtility.getSystemData().getResourceString("noLoginAccess"));
			} //if

			valid = true;	//An internal user is valid if it has privileges on the database
		} //else if
		else {
			// Every other role needs the process package installed and a web role mapped from its
			// privileges. Failure expires the session and throws, so these branches never return
			// false.
			if (!PackageInstaller.isCRProcessInstalled()) {
				log.error("No process package is installed.");
				PTUtility.getSessionTable().getUserTable().expireUser(ui);
				throw new LoginException(PTUtility.getSystemData().getResourceString("processNotInstalled"));
			}
			if (!hasWebRole(ui)) {
				log.error("User does not have access to log in.");
				PTUtility.getSessionTable().getUserTable().expireUser(ui);
				throw new LoginException(PTUtility.getSystemData().getResourceString("noLoginAccess"));
			} //if
			valid = true;
		} //else
    	// False is returned only from the local Admin check above. An on-demand privilege update
    	// is requested before returning.
    	if (!valid) {
    		ServiceLocator.cmPrivilegeProvider().performOnDemandUpdate();
    	}
		return valid;
	}

	 /**
	  * A null user fails the assertion when assertions are enabled, and returns false otherwise.
	  */
	 public static boolean hasWebRole(UserInfo ui) {
		if (ui == null) {
			assert false : "Checking role against null user";
			return false;
		}
		return hasWebRole(ui.getRole(), ui.getPrivileges());
	 } //hasWebRole
	 
	/**
	 * The role mappings map a privilege id to a Vector of web role names, and the "*" key lists
	 * roles open to anyone holding any privilege. For example, privileges ["p1"] with mapping p1 →
	 * ["Submitter"] grant role "Submitter", and a "*" entry inside p1's list grants every role. A
	 * null or empty privilege list always yields false.
	 */
	public static boolean hasWebRole(String userRole, List<String> synPrivs)
	{
		if (synPrivs != null && synPrivs.size() > 0) {
			Hashtable mappings = PTUtility.getSystemData().GetCcmRoles();
			Vector allPrivs = (Vector) mappings.get("*");
			if (allPrivs != null && allPrivs.contains(userRole)) {
				return true;
			}
			for (String privId : synPrivs) {
				Vector webRoles = (Vector) mappings.get(privId);
				if (webRoles != null && (webRoles.contains(userRole) || webRoles.contains("*"))) {
					return true;
				}
			}
		}
		return false;
	} //hasWebRole
    
    /**
     * A token counts as valid exactly when CcmApi can find an active session for it. Otherwise the
     * CcmApiException is wrapped.
     */
    public static void validateToken(String token) throws LoginException
    {
        if (null == token)
            throw new LoginException("Invalid token (token was null).");

        try
        {
        	CcmApi dwr = new CcmApi();
            dwr.GetActiveUserInfo(token); // Ignore UserInfo result
            // It's OK, no exception was thrown.  Return silently.
        }
        catch (CcmApiException e)
        {
            throw new LoginException(e);
        }
    }

    /**
     * Returns null both for a null token and for a token with no active session, without throwing.
     * Callers use it to find a session they may need to expire.
     */
    public static UserInfo getUserInfo(String token)
    {
        if (token == null)
            return null;
        CcmApi dwr;
        UserInfo ui = null;
		try
		{
			dwr = new CcmApi();
			ui = dwr.GetActiveUserInfo(token);
        }
        catch (CcmApiException e){
        	// unknown or inactive token: no user info
        }
        return ui;
    }

	/**
	 * @param userName the user of interest
	 * @param databaseName the database of interest, can be <code>null</code>
	 * @return the list of databases (and roles) accessible to the user on the given database.
	 *         if databaseName is null or empty, then returns all databases for the userName
	 */
	private static List<DatabaseAndRole> getUserSpecificDatabasesAndRoles(String userName, String databaseName)
	{

        // A null or empty name falls back to listing all the user's databases instead of filtering
        // to one.
        boolean loGetAll = (databaseName == null || databaseName.length() == 0);
        
        if(loGetAll)
        {
        	return UserUtils.getValidDatabasesWithWebRolesByUser(userName);
        }
    	else
    	{
    		return UserUtils.getValidDatabasesWithWebRolesByUser(userName,Collections.singleton(databaseName));
    	}
	}
	
	/**
	 * The checks run in order and the first failure throws its LoginException. When none fails the
	 * result is always true, so callers rely on the exception, not the return value.
	 */
	public static boolean performPreLoginCheck() throws LoginException
	{
		isLicenseServerConfigured(false);
		isPackageInstalled();
		isTDSAvailable();
		isSynergySessionsAvailable();
		isCentralCrDatabaseConfigured();

		return true;
	}
	
	public static void performPreAuthorizeCheck(String database, String roleName) throws LoginException
	{
		// The role and database restrictions are checked before the general server checks.
		preAuthorizeCheck(database, roleName);
		performPreLoginCheck();
	}

	private static void preAuthorizeCheck(String database, String role) throws LoginException
	{
		if (!role.equals("Admin")) {
			if (ServiceLocator.getServerTypeService().isRemoteServer())
				throw new LoginException(PTUtility.getSystemData().getResourceString("userLoginToRemoteErrMsg"));
		} //if

		if (ServiceLocator.getServerTypeService().isCentralServer())
		{
			// On a central server, clients must name the central CR database itself; the context
			// database is handled elsewhere.
			if (!database.equals(PTUtility.getSystemData().getCentralCrDatabase()))
			{
				throw new LoginException(PTUtility.getSystemData().getResourceString("invalidCrDatabase"));
			} //if
		} //if
	}

	//Check if correct process is installed. If not throw.
	private static void isPackageInstalled() throws LoginException {
		// Remote servers are exempt from the process package requirement.
		if (!ServiceLocator.getServerTypeService().isRemoteServer()) {		
			if (!PackageInstaller.isCRProcessInstalled()) {
				throw new LoginException(PTUtility.getSystemData().getResourceString("processNotInstalled"));
			} //if
		} //if
	} //isPackageInstalled

	//Check if TDS is available. 	
	public static void isTDSAvailable() throws LoginException {
		// With no directory context, one reconnect is tried. The login is refused only if a
		// context is still missing afterwards.
		TDSClient tds = TDSClient.getInstance();
		if (tds.getTdsCtx() == null) {
			TDSService.reconnect();
			if (TDSClient.getInstance().getTdsCtx() == null)
				throw new LoginException(PTUtility.getSystemData().getResourceString("tdsConnectionCheck"));
		} //if
	} //isTDSAvailable
	
	//Check if Synergy Sessions are available. 			
	private static void isSynergySessionsAvailable() throws LoginException {
		// A total of zero (or fewer) sessions across all databases means no database can serve a
		// login.
		if(SystemLoadUtil.getAllDatabaseSessionCount()<=0)
			throw new LoginException(PTUtility.getSystemData().getResourceString("noSynergySessionsErrorMessage"));
	} //isSynergySessionsAvailable

	//Deactivate user everywhere and release the license
	public static void logout(String loginId)throws CcmApiException {
		// Deactivates every session of the login id, then releases the license held by that user.
		// Any exception is only logged as a warning, so callers never see a failure here.
		try {
			CcmApi dwr = new CcmApi();
			dwr.deactivateUserEverywhere(loginId);
			ServiceLocator.licenseManager().attemptLicenseRelease(dwr.GetUserInfo(loginId).getUser());
		} 
		catch (Exception e) {
			log.warn(e.getMessage());
		} //try-catch
	} //logout
	
	/**
	 * Check if Central CR Database is configured correctly. 	
	 */
	private static void isCentralCrDatabaseConfigured() throws LoginException {
		// Only central servers need a central CR database name, and a null or empty name blocks
		// every login.
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			String centralDB = PTUtility.getSystemData().getCentralCrDatabase();
			if (centralDB == null || "".equals(centralDB))
			{
				throw new LoginException(PTUtility.getSystemData().getResourceString("centralCrDatabaseNotConfigured"));
			}
			
		} 
	} //isCentralCrDatabaseConfigured

	/**
	 * Call to check if the license server is properly configured for CCM 
	 */
	public static void isLicenseServerConfigured(boolean is4Admin) throws LoginException {
		// Reads the license manager's file. An empty file throws inside the try, and the catch
		// below turns that into the same message as an unreadable file. The message differs only
		// by is4Admin: the user version or the admin version.
		String licenseServerInfoFile = ServiceLocator.licenseManager().getLicenseFile();
		try {
			String licenseServerInfo = IoUtils.readFile(licenseServerInfoFile);
			if ("".equals(licenseServerInfo)) {
				throw new LoginException("");
			} //if
		} 
		catch (Exception ignore) {
			log.error("License server information is not available.");
			String msg = "";
			
			if(!is4Admin)
			{
				msg = PTUtility.getSystemData().getResourceString("licenseServerNotConfiguredForUser");
			}
			else
			{
				msg = PTUtility.getSystemData().getResourceString("licenseServerNotConfiguredForAdmin");
			}
			
			throw new LoginException(msg);
		} //catch
	}
	
}
