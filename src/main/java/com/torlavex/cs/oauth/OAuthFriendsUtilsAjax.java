/*
 * Serves the browser's Ajax calls for OAuth friend servers. It lists the configured friends, reads
 * a provider's service catalog and one service's dialogs, and completes an authorization. It also
 * saves a related-change-request link. Every method first activates the calling user with
 * `AjaxUtils.activateUser`. Calls that reach a friend server go through `OAuthHttpRequester`. If
 * the user has no access token yet, that path raises `NoAccessTokenException`, and the catalog
 * call turns it into an authorization URL for the page.
 */
package com.torlavex.cs.oauth;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.Link;
import com.torlavex.cs.rest.RestApi1;
import com.torlavex.cs.rest.consumer.OslcCmServiceByProvider;
import com.torlavex.cs.rest.consumer.OslcCmServiceByProvider.Dialog;
import com.torlavex.cs.rest.consumer.OslcCmServiceProvider;
import com.torlavex.cs.rest.consumer.RestApiFactory;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.ServiceLocator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

@Version("%full_filespec: OAuthFriendsUtilsAjax.java,1:java:W#1 %")
public class OAuthFriendsUtilsAjax {


	public JSONArray getOAuthFriendsAsJson(String userId) throws AjaxException
	{
		AjaxUtils.activateUser(userId);

		JSONArray json = new JSONArray();
		// Builds one JSON object per configured friend, with the fields needed to register or call
		// it as an OAuth consumer.
		for (OAuthFriend f : ServiceLocator.oauthFriendService().getFriends()) {
			JSONObject jsonFriend = new JSONObject();
			jsonFriend.put("displayName", f.getDisplayName());
			jsonFriend.put("secret", f.getConsumerSecret());
			jsonFriend.put("key", f.getConsumerKey());
			jsonFriend.put("rootservices",f.getRootServices());
			json.add(jsonFriend);
		}
		return json;

	}

	/**
	 * Returns one entry per service category of the provider found at `discoveryUri`. When the
	 * user has not authorized this friend yet, the result instead has a single object holding the
	 * authorization URL.
	 */
	public JSONArray getServiceCatalogFromAProvider(String userId, String discoveryUri, String friendRootServiceUri) throws AjaxException {

		UserInfo user = AjaxUtils.activateUser(userId);
		List<OslcCmServiceByProvider> serviceCatagories;
		JSONArray array = new JSONArray();
		try{
			OslcCmServiceProvider sp = new OslcCmServiceProvider(discoveryUri, friendRootServiceUri, user);
			serviceCatagories = sp.services();

			for (OslcCmServiceByProvider service : serviceCatagories) {
				JSONObject json = new JSONObject();
				json.put("serviceName", service.getServiceName());
				json.put("serviceUri", service.getServiceUri());
				// On the success path no entry needs authorization, so the flag is false and
				// `authUrl` is null for every service.
				json.put("needAuthorization", false);
				json.put("authUrl", null);
				array.add(json);
			}
		}catch (NoAccessTokenException e) {
			// A fresh array is used so that no categories collected before the exception appear
			// alongside the authorization request.
			JSONArray newArray = new JSONArray();
			JSONObject json = new JSONObject();
			json.put("needAuthentication", true);
			json.put("authUrl", e.getAuthorizationUrl());
			// The friend's root services URI is echoed back so the page can identify the friend
			// once the user returns from authorizing.
			json.put("friendRootServiceUri", friendRootServiceUri);
			newArray.add(json);
			return newArray;
		}
		return array;
	}

	public JSONArray getServicesFromAProvider(String userId, String discoveryUri,
			String serviceProviderName, String serviceUri) throws AjaxException {
		UserInfo user = AjaxUtils.activateUser(userId);
		
		JSONArray array = new JSONArray();
		OslcCmServiceByProvider oslc = new OslcCmServiceByProvider(serviceProviderName, serviceUri);
		// Dialogs are read only after `getAService` has loaded the service for this user, so this
		// call must come before `getDialogs`.
		oslc.getAService(user, discoveryUri);
		List<Dialog> dialogs = oslc.getDialogs();

		for (Dialog dialog : dialogs) {
			JSONObject json = new JSONObject();
			json.put("dialogName", dialog.getLabel());
			json.put("dialogUri", dialog.getDialogUri());
			json.put("dialogHeight", dialog.getDialogHeight());
			json.put("dialogWidth", dialog.getDialogWidth());
			json.put("dialogForSelection", dialog.isSelection());
			json.put("dialogDefault", dialog.isDefaultDialog());
			array.add(json);
		}
		return array;
	}


	/**
	 * Completes an authorization from the page rather than through the servlet callback. It
	 * returns "false" only when `callback` is not a valid URI; a stale token or a failed exchange
	 * propagates as a `ChangeRuntimeException`.
	 */
	public String authorizeAccessToken(String userId, String token, String callback) throws AjaxException {
		UserInfo user = AjaxUtils.activateUser(userId);
		String requestToken = "";
		int offset = "oauth_token=".length();

		if(token != null){
			// Takes everything after `oauth_token=`. For example, "oauth_token=abc" gives index 0
			// + 12, so the substring starts at 12 and yields "abc". A null token leaves the empty
			// string.
			requestToken = token.substring(token.indexOf("oauth_token=") + offset);
		}
		OAuthHttpRequester oauthHttpRequester = ServiceLocator.oauthHttpRequester();
		try{
			// Here `callback` is used as the friend URI that selects which friend the new access
			// token belongs to.
			oauthHttpRequester.exchangeRequestToken(user, requestToken, new URI(callback));
		}catch(URISyntaxException e){
			return "false";
		}
		return "true";
	}

	/**
	 * Adds one link, labelled `repLabel` and pointing at `repUri`, to the change request `crUri`
	 * under the relationship "relatedChangeRequests", using the current process. REST failures are
	 * rethrown as `AjaxException` with the same message.
	 */
	public void saveLink(String userId, String crUri, String repLabel, String repUri) throws AjaxException {
		UserInfo user = AjaxUtils.activateUser(userId);
		RestApi1 api = RestApiFactory.getInstance().restApiV1();
		List<Link> links = new ArrayList<Link>();
		links.add(new Link(URI.create(repUri), repLabel));
		try {
			api.addLinks(user, crUri,
					"relatedChangeRequests",
					links, ServiceLocator.processService().getProcess());
		} catch (RestException e) {
			throw new AjaxException(e.getMessage());
		}
	}



}
