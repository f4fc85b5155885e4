/*
 * Base class for handlers reached before the user has picked a database and role. Credentials come
 * from the basic-auth header and are checked by LoginUtils.preLogin, which returns the
 * database-and-role pairs the user may use. validCredentials stores that list and the header
 * username as request attributes, and the two accessors read them back. They re-run validation
 * when the attributes are absent and turn a failure into a 401 RestException. Unlike
 * MultiAuthHandler, no user is activated, but failures reuse MultiAuthHandler's 401 response and
 * strategies.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.DatabaseAndRole;
import com.torlavex.cs.util.LoginResult;
import com.torlavex.cs.util.LoginUtils;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Authenticates with basic authentication before login and keeps the
 * user's authorized databases on the request.
 */
@Version("%full_filespec: PreLoginMultiAuthHandler.java,7:java:W#1 %")
abstract class PreLoginMultiAuthHandler extends RestUriHandler {

    /**
     * Request-scoped keys, so both values last only for the current request.
     */
    private static final String CHANGE_REST_AUTHORIZED_DATABASES = "com.ibm.rational.change.rest.authorized_databases";
    private static final String CHANGE_REST_AUTHORIZED_USERNAME = "com.ibm.rational.change.rest.authorized_username";

    @Override
    public final boolean validCredentials(RestCall call) throws IOException
    {
        // With sendFailure true, the 401 has already been written whenever null comes back.
        List<DatabaseAndRole> dbs = lookupAuthorizedDatases(call, true/*send failure*/);
        // Reads the username straight from the header without a second preLogin call; it is
        // non-null whenever dbs is, because both come from the same header.
        String username = lookupAuthorizedUsername(call);
        if (dbs != null && username != null) {
            saveAuthorizedInfo(call, username, dbs);
            return true;
        }
        return false;
    }

    private String lookupAuthorizedUsername(RestCall call)
    {
        String[] basicAuthInfo = call.readAuthHeaders();
        if (basicAuthInfo == null) {
            return null;
        } else {
            // Element 0 is the username and element 1 the password, as preLogin below uses them.
            return basicAuthInfo[0];
        }
    }

    /**
     * Package-level hook that subclasses in this package may override; passing false lets a caller
     * check credentials without writing a response.
     */
    List<DatabaseAndRole> lookupAuthorizedDatases(RestCall call, boolean sendFailure) throws IOException
    {
        return getDatabasesForBasicAuth(call, sendFailure);
    }


    private List<DatabaseAndRole> getDatabasesForBasicAuth(RestCall call, boolean sendFailure) throws IOException
    {
        String[] basicAuthInfo = call.readAuthHeaders();
        if (basicAuthInfo == null) {
            // There are no headers - get the basic authentication for 401 Unauthorized
            if (sendFailure) {
                MultiAuthHandler.unauthorized(call, MultiAuthHandler.STRATEGIES);
            }
            return null;
        }
        // Sends 401 with preLogin's own error message when authentication fails; on success the
        // pairs returned become the authorized databases.
        LoginResult result = LoginUtils.preLogin(basicAuthInfo[0], basicAuthInfo[1]);
        if (!result.isAuthSuccess()) {
            // Login information is invalid
            if (sendFailure) {
                MultiAuthHandler.unauthorized(call, MultiAuthHandler.STRATEGIES, result.getErrorMessage());
            }
            return null;
        } else {
            return result.getDatabaseAndRole();
        }
    }

    @Override
    public boolean requiresAuthentication()
    {
        return true;
    }

    private void saveAuthorizedInfo(RestCall call, String username, List<DatabaseAndRole> dbs)
    {
        call.getServletRequest().setAttribute(CHANGE_REST_AUTHORIZED_DATABASES, dbs);
        call.getServletRequest().setAttribute(CHANGE_REST_AUTHORIZED_USERNAME, username);
    }

    protected List<DatabaseAndRole> getAuthorizedDatabases(RestCall call) throws RestException
    {
        @SuppressWarnings("unchecked")
        List<DatabaseAndRole> lastDatabases =
        (List<DatabaseAndRole>) call.getServletRequest().getAttribute(CHANGE_REST_AUTHORIZED_DATABASES);
        if(lastDatabases != null) {
            // If we have already logged in
            return lastDatabases;
        } else {
            // RestUriHandler failed to authenticate before writing to the OutputStream.
            try {
                if(validCredentials(call)) {
                    @SuppressWarnings("unchecked")
                    List<DatabaseAndRole> result = (List<DatabaseAndRole>) call.getServletRequest().getAttribute(CHANGE_REST_AUTHORIZED_DATABASES);
                    return result;
                } else {
                    throw new RestException(HttpServletResponse.SC_UNAUTHORIZED);
                }
            } catch (IOException e) {
                throw new RestException(HttpServletResponse.SC_UNAUTHORIZED);
            }
        }
    }

    protected String getAuthorizedUsername(RestCall call) throws RestException
    {
        // Holds the username from the basic-auth header, which is not the activated user that
        // MultiAuthHandler produces.
        String lastUser = (String) call.getServletRequest().getAttribute(CHANGE_REST_AUTHORIZED_USERNAME);
        if (lastUser != null) {
            // If we have already logged in
            return lastUser;
        } else {
            // RestUriHandler failed to authenticate before writing to the OutputStream.
            try {
                if (validCredentials(call)) {
                    return (String) call.getServletRequest().getAttribute(CHANGE_REST_AUTHORIZED_USERNAME);
                } else {
                    throw new RestException(HttpServletResponse.SC_UNAUTHORIZED);
                }
            } catch (IOException e) {
                throw new RestException(HttpServletResponse.SC_UNAUTHORIZED);
            }
        }
    }
}
