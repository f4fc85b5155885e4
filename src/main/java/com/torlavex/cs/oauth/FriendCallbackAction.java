/*
 * Finishes the OAuth browser round trip for a friend server: the friend redirects here with the
 * request token it authorized, and the action exchanges that token for an access token stored
 * against the user. The `rootservices` parameter carries the callback data built by
 * `OAuthHttpRequester.handleMissingAccessToken`.
 */
package com.torlavex.cs.oauth;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.actions.ActionUtils;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.ServiceLocator;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Version("%full_filespec: FriendCallbackAction.java,3:java:W#1 %")
public class FriendCallbackAction extends Action {

	/** {@inheritDoc}
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)*/
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		try {
			// The value has the form `<friend root services URI>::<user token>`, matching the
			// string `handleMissingAccessToken` puts into the callback URL. A missing parameter or
			// a value without `::` throws here and ends in the catch below.
			String[] rootservices = request.getParameter("rootservices").split("::");
			String user = rootservices[1];
			URI friendUri = new URI(rootservices[0]);
			
			// The second part is the user's token, not a user name; it is resolved back to the
			// active user so the access token is filed under the right user.
			UserInfo activeUser = new ChangeApi(new PTError()).getActiveUserInfo(user);
			String requestToken = request.getParameter("oauth_token");
			// failures are reported to the page through the general failure forward
			OAuthHttpRequester oauthHttpRequester = ServiceLocator.oauthHttpRequester();
			// The token is single-use: a second callback with the same token finds no pending
			// request and fails as stale.
			oauthHttpRequester.exchangeRequestToken(activeUser, requestToken, friendUri);
			return mapping.findForward("success");

		}catch(Exception e){
			return ActionUtils.getGeneralFailure(mapping, request, e.getMessage());
		}
	}

}
