/*
 * Answers form posts whose action parameter selects login, token authentication, role listing or
 * CM property lookup, and replies with an XML document under the CRAPI_DATA root. Each branch
 * appends its result elements to one XmlBuilder. Exceptions, licensing or other, become an ERROR
 * element in that same document, and an unknown action is answered the same way. Roles go out as
 * one '|'-joined string.
 */
package com.torlavex.cs.integration;

import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.servlet.XmlBuilder;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The CS interface API the CM launcher applet calls (at /servlet/CSInterfaceApiServlet): form
 * posts naming an action in ACTION_FLAG, answered by a CRAPI_DATA document holding the result
 * element of the action or an ERROR element.
 */
public class CsInterfaceApiServlet extends HttpServlet implements CsInterfaceApiConstants
{
    private static final Logger log = Logger.getLogger(CsInterfaceApiServlet.class);

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        XmlBuilder xml = new XmlBuilder(false).beginElement(TAG_CRAPI_DATA);
        try
        {
            // a login request: the parameters are read without a token; the password is decoded
            RequestParameters rqp = new RequestParameters(request, true, 1);
            String action = rqp.getParameter(PARAM_ACTION);
            if (ACT_LOGIN_USER.equals(action))
            {
                xml.simpleElement(TAG_LOGIN_USER, LoginUtils.performLogin(rqp.getParameter(PARAM_USER),
                    rqp.getParameter(PARAM_PASSWORD), rqp.getParameter(PARAM_ROLE), rqp.getParameter(PARAM_DATABASE)));
            }
            else if (ACT_AUTH_TOKEN.equals(action))
            {
                UserInfo userInfo = new CcmApi().GetActiveUserInfo(rqp.getParameter(PARAM_TOKEN));
                // The token must belong to the user named in the request; otherwise the
                // LoginException reaches the generic catch and its message is returned as an ERROR
                // element.
                if (!userInfo.getUser().equals(rqp.getParameter(PARAM_USER)))
                    throw new LoginException(VAL_INVALID_TOKEN);
                // The licence check runs only after the user match; a LicensingException from it
                // is answered without logging.
                userInfo.performLicenseCheck();
                xml.simpleElement(TAG_AUTHENTICATE_TOKEN, "true");
            }
            else if (ACT_GET_ROLES.equals(action))
            {
                xml.simpleElement(TAG_ROLES, joinRoles(PTUtility.getSystemData().GetRoles()));
            }
            else if (ACT_GET_CCM_PROPERTIES.equals(action))
            {
                // Properties are sent only for an active token whose user passes the licence
                // check.
                new CcmApi().GetActiveUserInfo(rqp.getParameter(PARAM_TOKEN)).performLicenseCheck();
                xml.simpleElement(TAG_ROUTER_PORT, PTUtility.getCcmRouterPort());
                xml.simpleElement(TAG_CCM_HOME, PTUtility.getCcmHome());
                xml.simpleElement(TAG_RELEASE, PTUtility.getRelease());
            }
            else
            {
                xml.simpleElement(TAG_ERROR, "Unknown action: " + action);
            }
        }
        catch (LicensingException e)
        {
            xml.simpleElement(TAG_ERROR, e.getMessage());
        }
        catch (Exception e)
        {
            // Other failures are logged at info with their message only, and that message is sent
            // back.
            log.info("CS interface API request failed: " + e.getMessage());
            xml.simpleElement(TAG_ERROR, e.getMessage());
        }
        response.setContentType("text/xml; charset=UTF-8");
        // Written after the try, so the document is closed and sent for every outcome caught
        // above, encoded as UTF-8 to match the declared charset.
        response.getOutputStream().write(xml.endElement().toString().getBytes("UTF-8"));
    }

    /** The roles as the applet splits them: joined by '|'. */
    private static String joinRoles(Vector<?> roles)
    {
        StringBuilder joined = new StringBuilder();
        // A separator goes before every role but the first, e.g. admin, developer, build give
        // admin|developer|build; an empty vector gives an empty string.
        for (Object role : roles)
        {
            if (joined.length() > 0)
                joined.append('|');
            joined.append(role);
        }
        return joined.toString();
    }
}
