package com.torlavex.cs.internal.api;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;

/**
 * Helpers shared by the internal APIs (triggers, server-to-server services).
 */
public class ApiUtils
{
    /**
     * The active user of a session token; an unknown or expired token is an unchecked failure.
     */
    public static UserInfo activateUser(String token)
    {
        try
        {
            return new CcmApi().GetActiveUserInfo(token);
        }
        catch (CcmApiException e)
        {
            throw new ChangeRuntimeException(e.getMessage(), e);
        }
    }
}
