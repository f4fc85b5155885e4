/*
 * Sends OAuth-signed GET requests to friend servers and manages the tokens for them in memory.
 * Access tokens are kept per user and friend pair. When a pair has none, or the friend answers
 * 401, a new request token is fetched and its accessor parked by token. A `NoAccessTokenException`
 * carrying the authorization URL is then thrown. After the user authorizes, `exchangeRequestToken`
 * turns the parked accessor into an access token under the pair, so the next `doGet` succeeds.
 * Both maps are shared across threads and touched only inside `lock`.
 */
package com.torlavex.cs.oauth;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.ParameterStyle;
import net.oauth.client.OAuthClient;
import net.oauth.client.URLConnectionClient;
import net.oauth.http.HttpResponseMessage;

import org.apache.log4j.Logger;

@Version("%full_filespec: OAuthHttpRequester.java,5:java:W#1 %")
public class OAuthHttpRequester {

	private static final Logger log = Logger.getLogger(OAuthHttpRequester.class);
	
	private final Object lock = new Object();
	/**
	 * Pending authorizations, keyed by request token; an entry is removed once exchanged.
	 */
	private final Map<String, OAuthAccessor> requestTokens = Generic.hashMap();
	/**
	 * Authorized accessors that hold an access token, keyed by user name plus friend.
	 */
	private final Map<UserFriendPair, OAuthAccessor> accessTokens = Generic.hashMap();
	
	/**
	 * Map key that treats two pairs as equal when both the user names and the friends are equal,
	 * with null fields allowed on either side.
	 */
	private static class UserFriendPair
	{	
		private final String username;
		private final OAuthFriend friend;
		
		public UserFriendPair(String username, OAuthFriend friend)
		{
			this.username = username;
			this.friend = friend;
		}
		
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((friend == null) ? 0 : friend.hashCode());
			result = prime * result + ((username == null) ? 0 : username.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			UserFriendPair other = (UserFriendPair) obj;
			if (friend == null) {
				if (other.friend != null)
					return false;
			} else if (!friend.equals(other.friend))
				return false;
			if (username == null) {
				if (other.username != null)
					return false;
			} else if (!username.equals(other.username))
				return false;
			return true;
		}

		@Override
		public String toString()
		{
			return username + " on " + friend;
		}
	}
	
	
	/**
	 * Finds the friend whose URL matches `url` without needing an exact match, and rejects URLs
	 * that belong to no known friend.
	 */
	public HttpResponseMessage doGet(UserInfo user, URI url, Map<String,String> headers)
	{
		OAuthFriend friend = ServiceLocator.oauthFriendService().getFriendForNonExactUrl(url);
		if (friend == null)
			throw ChangeRuntimeException.forResource("resourceXNotOnFriendServer", url.toString());

		return doGetForFriend(user, friend, url, headers);
	}
	

	
	public HttpResponseMessage doGetForFriend(UserInfo user, OAuthFriend friend, URI url, Map<String,String> headers)
	{
		final UserFriendPair userFriendPair = new UserFriendPair(user.getUser(),friend);
		OAuthAccessor accessor;
		synchronized (lock) {
			accessor = accessTokens.get(userFriendPair);
		}
		// throws NoAccessTokenException, so accessor is set below
		if (accessor == null || accessor.accessToken == null) 
			handleMissingAccessToken(user, friend);
			
		try {
			Map<String, Object> params = Generic.hashMap();
			params.put("followRedirects", true);
			// The accessor supplies consumer and token credentials for signing; `followRedirects`
			// travels as a message parameter.
			OAuthMessage request = accessor.newRequestMessage("GET", url.toString(), params.entrySet());
			request.getHeaders().addAll(headers.entrySet());
			// OAuth parameters are sent in the Authorization header rather than in the query
			// string.
			net.oauth.client.OAuthResponseMessage message = getClient().access(request, ParameterStyle.AUTHORIZATION_HEADER);
			HttpResponseMessage httpResponse = message.getHttpResponse();

			// A 401 means the friend rejected the stored token. It is dropped and authorization
			// restarts, which always throws, so a 401 response is never returned to the caller.
			if (httpResponse.getStatusCode() == HttpServletResponse.SC_UNAUTHORIZED) {
				synchronized (lock) {
					accessTokens.remove(userFriendPair);
					handleMissingAccessToken(user, friend);
				}	
			}
			return httpResponse;
		} catch (NoAccessTokenException e) {
			// Rethrown unwrapped so callers still receive the authorization URL instead of a "not
			// reachable" error.
			throw e;
		} catch (Exception e) {
			throw ChangeRuntimeException.forResource(e, "friendXNotReachable", friend.getDisplayName());
		} 
	

	}

	/**
	 * Encodes with UTF-8 and falls back to the platform default only if UTF-8 were unsupported.
	 */
	private static String urlEncode(String param){
		try {
			return URLEncoder.encode(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			//Encoding error should not occur since UTF-8 is a standard encoding
			return URLEncoder.encode(param);
		}
	}

	private void handleMissingAccessToken(UserInfo user, OAuthFriend friend){
		final OAuthAccessor accessor = new OAuthAccessor(friend.asConsumer());
		String callbackUrl = null;
		try {
			String rootServices = urlEncode(friend.getRootServices()) + "::" + urlEncode(user.getToken());
			callbackUrl = PTUtility.getBaseUrl() + "/friend_callback.do?rootservices="+rootServices;
			Map<String, String> parameters = Generic.hashMap("oauth_callback", callbackUrl);
			parameters.put("token", user.getToken());
			// The client fills in `accessor.requestToken`, which is then used as the key for the
			// pending authorization.
			getClient().getRequestTokenResponse(accessor, "GET", parameters.entrySet());
		}catch (OAuthProblemException e) {
			// thrown when the consumer secret or key is wrong
			log.warn("Consumer secret or key for '" + friend.getRootServices() + "' may be wrong. Friend server said: " + e.getMessage());
			throw new ChangeRuntimeException("FAILED TO GET REQ TOKEN", e);
		} catch (Exception e) {
			throw new ChangeRuntimeException("FAILED TO GET REQ TOKEN", e);
		}
		synchronized (lock) {
			requestTokens.put(accessor.requestToken, accessor);
		}
		// The user is sent to the friend's authorization page with the request token, plus the
		// callback so the friend can redirect back.
		String authUrl = accessor.consumer.serviceProvider.userAuthorizationURL + "?oauth_token=" + accessor.requestToken;
		if (callbackUrl != null)  {
			authUrl += "&oauth_callback=" + callbackUrl;
		}
		// This method never returns normally: it ends either with this exception or with a
		// `ChangeRuntimeException` from the request token call.
		throw new NoAccessTokenException("USER NEEDS AUTHORIZATION", authUrl);
	}
	
	/**
	 * A new client is created for each call, so no HTTP client state is shared between requests.
	 */
	private static OAuthClient getClient()
	{
		return new OAuthClient(new URLConnectionClient());
	}

	
	public void exchangeRequestToken(UserInfo user, String requestToken, URI friendUri) {
		OAuthAccessor accessor;
		synchronized (lock) {
			accessor = requestTokens.get(requestToken);
		}
		if (accessor == null) {
			// Covers tokens that were never issued here or were already exchanged.
			throw new ChangeRuntimeException("STALE REQUEST TOKEN");
		}
		try {
			// Fills `accessor.accessToken` using the request token authorized by the user.
			getClient().getAccessToken(accessor, null, null);
			OAuthFriend friend = ServiceLocator.oauthFriendService().getFriendForNonExactUrl(friendUri);
			UserFriendPair userFriendPair = new UserFriendPair(user.getUser(), friend);
			synchronized (lock) {
				// Removing the request token and storing the access token in one locked step means
				// no thread sees the token in both maps or in neither.
				requestTokens.remove(requestToken);
				accessTokens.put(userFriendPair, accessor);
			}
		} catch (Exception e) {
			throw new ChangeRuntimeException("failed to get access token",e);
		}
	}
	
}
