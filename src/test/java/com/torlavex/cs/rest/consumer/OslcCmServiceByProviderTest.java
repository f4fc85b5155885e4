/*
 * Points the root at a fresh temporary folder, loads the OAuth friend service and swaps in an HTTP
 * requester whose every friend GET throws NoAccessTokenException. getAService must let that
 * exception reach the caller with its authorization URL intact. If it returns normally, fail ends
 * the test.
 */
package com.torlavex.cs.rest.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torlavex.cs.oauth.NoAccessTokenException;
import com.torlavex.cs.oauth.OAuthFriend;
import com.torlavex.cs.oauth.OAuthFriendService;
import com.torlavex.cs.oauth.OAuthHttpRequester;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.net.URI;
import java.util.Map;

import net.oauth.http.HttpResponseMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OslcCmServiceByProviderTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A user without an access token for the friend gets its authorization URL, not an empty dialog list. */
    @Test
    public void missingAccessTokenReachesTheCaller() throws Exception
    {
        // Set before OAuthFriendService.load so the service is loaded under the empty temporary
        // folder.
        PTUtility.setRootDir(tmp.getRoot().getPath());
        ServiceLocator.setOauthFriendService(OAuthFriendService.load());
        // Only doGetForFriend is overridden; it throws on every call, whatever the user, friend or
        // URL.
        ServiceLocator.setOauthHttpRequester(new OAuthHttpRequester() {
            public HttpResponseMessage doGetForFriend(UserInfo user, OAuthFriend friend, URI url, Map<String, String> headers) {
                throw new NoAccessTokenException("USER NEEDS AUTHORIZATION", "http://localhost/authorize");
            }
        });
        try
        {
            new OslcCmServiceByProvider("Changes", "http://localhost/services")
                    .getAService(UserInfo.forChangeUser("User", "alice", "db", "db"), "http://localhost/rootservices");
            // Reached only if getAService swallowed the exception and returned normally.
            fail("the missing token was dropped");
        }
        catch (NoAccessTokenException e)
        {
            // The caught exception must still carry the URL given when it was thrown.
            assertEquals("http://localhost/authorize", e.getAuthorizationUrl());
        }
    }
}
