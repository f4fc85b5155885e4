/*
 * Base class for handlers that need an activated Change user for a database and role taken from
 * the URI. validCredentials resolves the database and role, checks that the database exists, and
 * asks each strategy in STRATEGIES in turn until one returns a username. It then activates that
 * user through CcmApi and stores the UserInfo as a request attribute, which getUserInfo reads back
 * for subclasses. A login failure sends 401 with a WWW-Authenticate header from every strategy,
 * and an unavailable database sends 409.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.DatabaseUnavailableException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Try multiple authentication mechanisms.
 */
@Version("%full_filespec: MultiAuthHandler.java,7:java:W#1 %")
public abstract class MultiAuthHandler extends RestUriHandler {

    /**
     * Request attribute key; because request attributes last for one request, each request
     * authenticates again.
     */
    private static final String CHANGE_REST_USERINFO = "com.ibm.rational.change.rest.userinfo";

    /**
     * Holds one strategy, basic authentication; list order is the order in which strategies are
     * tried and their headers added.
     */
    public static final List<AuthenticatedLoginStrategy> STRATEGIES =
        Generic.arrayList(new AuthenticatedLoginStrategy[]{new BasicAuthLoginStrategy()});

    @Override
    public final boolean requiresAuthentication()
    {
        return true;
    }

    /**
     * Uses the localized "authenticationFailed" text as the 401 message.
     */
    static boolean unauthorized(RestCall call, final List<AuthenticatedLoginStrategy> strategies)
            throws IOException
    {
        return unauthorized(call, strategies, PTUtility.getStringProvider().getResourceString("authenticationFailed"));
    }

    /**
     * Always returns false, so callers can write "return unauthorized(...)"; sendError commits the
     * response, so nothing may be written after it.
     */
    static boolean unauthorized(RestCall call, final List<AuthenticatedLoginStrategy> strategies, final String message)
            throws IOException
    {
        for (AuthenticatedLoginStrategy strategy: strategies) {
            strategy.addWwwAuthenticateHeader(call);
        }
        call.getServletResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED, message);
        return false;
    }

    /**
     * Called on each request to ensure that the user is authenticated.
     * On failure each strategy adds itself to the WWW-Authenticate header.
     */
    @Override
    public boolean validCredentials(RestCall call) throws IOException
    {
        String database;
        String role;
        try {
            database = DatabaseHandler.findDatabase(call, this);
            role = RoleHandler.findRole(call, this);
        } catch (RestException e) {
            // A RestException from URI parsing is sent as the error response, and the request is
            // refused.
            call.sendError(e);
            return false;
        }
        if (ServiceLocator.databaseInfoProvider().getDatabase(database) == null) {
            // An unknown database raises IOException naming the database instead of sending a 401.
            throw new IOException(PTUtility.getStringProvider().getResourceString("loginUnknownDatabaseX", database));
        }
        String username = null;
        // A null username means the strategy did not apply and the next one is tried; a
        // LoginException stops the loop with 401 and its message, and DatabaseUnavailableException
        // gives 409.
        for (AuthenticatedLoginStrategy strategy: MultiAuthHandler.STRATEGIES) {
            try {
                username = strategy.logIn(call, database, role);
                if (username != null) {
                    break;
                }
            } catch (DatabaseUnavailableException e) {
                call.sendError(HttpServletResponse.SC_CONFLICT, e);
                return false;
            } catch (LoginException e) {
                return unauthorized(call, STRATEGIES, e.getMessage());
            }
        }
        if(username == null) {
            // No strategy produced a user, so 401 is sent with the default message.
            unauthorized(call, MultiAuthHandler.STRATEGIES);
            return false;
        } else {
            UserInfo userInfo = activateUser(username);
            saveUserUserInfo(call, userInfo);
            return true;
        }
    }

    private void saveUserUserInfo(RestCall call, UserInfo userInfo)
    {
        call.getServletRequest().setAttribute(CHANGE_REST_USERINFO, userInfo);
    }

    protected UserInfo getUserInfo(RestCall call) throws RestException
    {
        // Set by validCredentials earlier in the same request.
        UserInfo lastUserInfo = (UserInfo) call.getServletRequest().getAttribute(CHANGE_REST_USERINFO);
        if(lastUserInfo != null) {
            // If we have already logged in
            return lastUserInfo;
        } else {
            // RestUriHandler failed to authenticate before writing to the OutputStream.
            assert false: "RestUriHandler failed to validate user credentials";
            try {
                if(validCredentials(call)) {
                    return (UserInfo) call.getServletRequest().getAttribute(CHANGE_REST_USERINFO);
                } else {
                    throw new RestException(HttpServletResponse.SC_UNAUTHORIZED);
                }
            } catch (IOException e) {
                throw new RestException(HttpServletResponse.SC_UNAUTHORIZED);
            }
        }
    }

    /**
     * Returns null when either the CcmApi lookup or the license check throws; a new CcmApi is
     * created for each call.
     */
    private static UserInfo activateUser(String username)
    {
        UserInfo userInfo = null;
        try {
            userInfo = (new CcmApi()).GetActiveUserInfo(username);
            userInfo.performLicenseCheck();
        } catch (CcmApiException e) {
            // something went wrong with the user, so don't set userInfo
            userInfo = null;
        } catch (LicensingException e) {
            // probably a user was not licensed.
            userInfo = null;
        }
        return userInfo;
    }

}
