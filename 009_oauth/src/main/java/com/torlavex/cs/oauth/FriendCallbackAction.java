/*
 * Completes the OAuth callback. It resolves the active user from the token parameter and parses
 * the rootservices parameter as a URI. It then passes the user, the oauth_token value and that URI
 * to the OAuth HTTP requester from ServiceLocator so the request token is exchanged. A completed
 * exchange forwards to "success". Any exception, such as a malformed rootservices value, becomes
 * the general failure forward carrying the exception message.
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

/**
 * Completes an OAuth dance by exchanging the authorized request token with the friend server.
 */
@Version("%full_filespec: FriendCallbackAction.java,2:java:W#1 %")
public class FriendCallbackAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        try {
            String token = request.getParameter("token");
            UserInfo user = new ChangeApi(new PTError()).getActiveUserInfo(token);
            // A malformed URI fails here, before any exchange with the friend server is attempted.
            URI rootServices = new URI(request.getParameter("rootservices"));
            String requestToken = request.getParameter("oauth_token");
            ServiceLocator.oauthHttpRequester().exchangeRequestToken(user, requestToken, rootServices);
            return mapping.findForward("success");
        } catch (Exception ex) {
            return ActionUtils.getGeneralFailure(mapping, request, ex.getMessage());
        }
    }
}
