/*
 * Handles login, re-login, offline-database lookup and password change for remote browser calls,
 * using the DWR request context when a cookie has to be refreshed. Each method receives the
 * password in encoded form and decodes it with RequestParameters.unencodePassword before passing
 * it to LoginUtils, LocalAdminService or TDSService. Login failures come back as LoginResult
 * objects that carry an error message instead of being thrown. reLogin runs login first and then
 * updates the client cookie. authenticateAndChangeUserPassword resolves a logon name from a token
 * and hands off to changeUserPassword, which has one branch for the local admin account and one
 * for directory users.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.DatabaseUnavailableException;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserUtils;
import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.common.TDSInvalidCredentialsException;
import com.torlavex.tds.common.TDSPasswordInHistoryException;
import com.torlavex.tds.common.TDSPasswordPolicyException;

import java.util.Collections;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.InvalidAttributeValueException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;

public class LoginUtilsAjax {
	private static final Logger log = Logger.getLogger(LoginUtilsAjax.class);

	/**
	 * Only decodes the password and delegates, so the result is whatever LoginUtils.preLogin
	 * builds.
	 */
	public LoginResult preLogin(String userName, String encPassword) {
		return LoginUtils.preLogin(userName, RequestParameters.unencodePassword(encPassword));
	}
	
	public LoginResult login(String userName, String encPassword, String role, String database) {

		LoginResult res = null;
		String decPassword = RequestParameters.unencodePassword(encPassword);
		// Only the exact string "Admin" takes the admin path, and loginAdmin supplies its own
		// LoginResult. Every other role goes through token login. A null role throws
		// NullPointerException here.
		if (role.equals("Admin")) {
			res = LoginUtils.loginAdmin(userName, decPassword, role, database);
		} else {

			String token = null;
			try {
				// The result is created before the call so that both catch blocks have an object
				// to put the error message in.
				res = new LoginResult();
				token = LoginUtils.login(userName, decPassword, role, database);
				res.setToken(token);
				res.setAuthSuccess(true);
			} catch (DatabaseUnavailableException e) {
				res.setErrorMessage(e.getMessage());
				String userId = null;
				
				// Even when the database is unavailable, the result still lists the databases and
				// web roles the user may pick. The local admin id is mapped to the database admin
				// account, and any other name is resolved through the directory. If no name
				// resolves, no list is attached.
				if (userName.equals(ServiceLocator.getLocalAdminService().getLocalAdminUserId())) {
					userId = ServiceLocator.getLocalAdminService().getDatabaseAdmin();
				} else { // This should work for when passed in user is not local admin.
					userId = TDSService.getSynergyUserName(userName);
				}
				if (userId != null) {
					res.setDatabaseAndRole(com.torlavex.cs.user.UserUtils.getValidDatabasesWithWebRolesByUser(userId));
				}
			} catch (LoginException e) {
				res.setErrorMessage(e.getMessage());
			}
		}
		return res;
	}
	
	/**
	 * Activates the user behind the token and collects the names of task databases whose
	 * isOnline() is false. Any exception is logged and an empty list is returned, so a caller sees
	 * failure and "no offline databases" the same way.
	 */
	public List<String> getOfflineTaskDatabases(String token) {
		try {
			final UserInfo userInfo = ApiUtils.activateUser(token);
			final List<String> result = Generic.arrayList();
			for (DatabaseEntry db : userInfo.getTaskDatabases()) {
				if (!db.isOnline()) result.add(db.getName());
			}
			return result;
		} catch (Exception ex) {
			log.error("Unable to determine offline task databases for user: " + token, ex);
			return Collections.emptyList();
		}
	}
	
	public LoginResult reLogin(String userName, String encPassword, String role, String database) {
		// Authentication comes entirely from login. The steps below only refresh the cookie, and
		// only for a non-admin login that succeeded.
		LoginResult res = login(userName, encPassword, role, database);
		RequestParameters.unencodePassword(encPassword);
		if (!role.equals("Admin")) {
			String user = null;
			if (res.isAuthSuccess()) {
				// Update the LDAP cookie for the client:
				WebContext wctx = WebContextFactory.get();
				HttpServletRequest req = wctx.getHttpServletRequest();
				HttpServletResponse res1 = wctx.getHttpServletResponse();

				// Resolves the user name the same way as the DatabaseUnavailableException branch
				// of login.
				if (userName.equals(ServiceLocator.getLocalAdminService().getLocalAdminUserId())) {
					user = ServiceLocator.getLocalAdminService().getDatabaseAdmin();
				} else { // This should work for when passed in user is not local admin.
					user = TDSService.getSynergyUserName(userName);
				}
				// The cookie is left unchanged when no user name could be resolved.
				if (user != null) {
					CookieMgr cookie = new CookieMgr(req, res1);
					cookie.updateCookie(user, database, role, res.getToken());
				}
			}
		}
		return res;
	}
	
	/**
	 * Looks up the logon name of the user behind the token. A NamingException from that lookup is
	 * reported as the authentication server being unavailable.
	 */
	public ChangePasswordResult authenticateAndChangeUserPassword (String token, String newEncPw, String oldEncPw) throws AjaxException {
		
		UserInfo userInfo = AjaxUtils.activateUser(token);
		String userName = null;
		try {
			userName = UserUtils.getLogonName(userInfo.getUser());
		} catch (NamingException e) {
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable")); 
		}
		
		// A null logon name marks a local user, so the raw user id from UserInfo is used as the
		// name to change.
		if(userName == null) {
			// it is a local user, since its logon name is null.
			userName = userInfo.getUser();
		}
		
		return changeUserPassword(userName, newEncPw, oldEncPw);
	}

	private ChangePasswordResult changeUserPassword(String username, String newEncPw, String oldEncPw) throws AjaxException {

		String newPassword = RequestParameters.unencodePassword(newEncPw);
		String oldPassword = RequestParameters.unencodePassword(oldEncPw);
		LocalAdminService localAdminService = ServiceLocator.getLocalAdminService();
		// For the local admin, the old password is authenticated first, so changePassword runs
		// only after that check passes.
		if (username.equals(localAdminService.getLocalAdminUserId())) {
			try {
				localAdminService.authenticate(oldPassword);
				localAdminService.changePassword(newPassword);
				return new ChangePasswordResult(true);
			} catch (ChangeRuntimeException e) {
				throw new AjaxException(PTUtility.getSystemData().getResourceString("java0481"));
			} catch (LoginException e) {
				// Only a LoginException whose message equals the "authenticationFailed" resource
				// text becomes a wrong-old-password result. Any other message is rethrown as an
				// AjaxException.
				if (e.getMessage().equals(PTUtility.getSystemData().getResourceString("authenticationFailed"))) {
					return new ChangePasswordResult(PTUtility.getSystemData().getResourceString("tdsPasswdWrongOldPassword"), false);
				}
				throw new AjaxException(e.getMessage());
			}
		} else {
			try {
				// CommunicationException and InvalidAttributeValueException are subclasses of
				// NamingException, so they must stay ahead of the NamingException catch to get
				// their own handling.
				TDSService.changeUserPassword(username, oldPassword, newPassword);
			} catch (InvalidAttributeValueException e) {
				log.error("InvalidAttributeValueException: ", e);
				return new ChangePasswordResult(PTUtility.getSystemData().getResourceString("passwordPolicyConformanceFailed", ""), true);
			} catch (CommunicationException e) {
				throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
			} catch (NamingException e) {
				throw new AjaxException(PTUtility.getSystemData().getResourceString("java0481"));
			} catch (TDSInvalidCredentialsException e) {
				return new ChangePasswordResult(PTUtility.getSystemData().getResourceString("tdsPasswdWrongOldPassword"), false);
			} catch (TDSPasswordInHistoryException e) {
				return new ChangePasswordResult(PTUtility.getSystemData().getResourceString("tdsPasswdInHistory"), true);
			} catch (TDSPasswordPolicyException e) {
				log.error("TDSPasswordPolicyException: ", e);
				return new ChangePasswordResult(PTUtility.getSystemData().getResourceString("passwordPolicyConformanceFailed", e.getMessage()), true);
			} catch (TDSException e) {
				log.error("TDSException: ", e);
				return new ChangePasswordResult(PTUtility.getSystemData().getResourceString("java0481"), false);
			}
			// Reached only when the directory change threw nothing.
			return new ChangePasswordResult(true);
		}
	}
}
