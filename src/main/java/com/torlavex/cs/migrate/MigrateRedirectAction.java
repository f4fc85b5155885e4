/*
 * Sends a user's Migrate request to the right server. On the central server it forwards internally
 * to /migrate.do. Elsewhere it checks the central server's release level, then redirects the
 * browser to the central migrate.do with the same request parameters. Any exception along the way,
 * including a release level that is too low, becomes an errorMessage request attribute and the
 * generalFailure forward.
 */
package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.internal.services.RuntimeConnectException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action is hit when the user asks for the Migrate page. On the central
 * server it forwards to the migrate page; otherwise it returns a redirect to
 * the central server's migrate page.
 */
@Version(//BEGIN_VERSION
        "@(#) %full_filespec: MigrateRedirectAction.java,3.1.1:java:W#1 %"
//END_VERSION
        )
public class MigrateRedirectAction extends Action {
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        try {
            if (ServiceLocator.getServerTypeService().isCentralServer()) {
                request.getRequestDispatcher("/migrate.do").forward(request, response);
                // Returning null tells Struts the response is already handled, so no forward is
                // looked up.
                return null;
            }
            // The check runs before any redirect is sent, so a central server below level 150
            // yields the failure page instead.
            ensureCentralIsNewEnough();

            String redirect = buildCentralUrl(request);
            response.sendRedirect(redirect);
            return null;
        } catch (Exception e) {
            // A connect failure is reported by central server name only when cluster info exists
            // to supply that name; otherwise the exception's own message is shown.
            if (isConnectException(e) && 
                    PTUtility.getSystemData().getClusterInfo() != null) {
                request.setAttribute("errorMessage", 
                        PTUtility.getStringProvider()
                                .getResourceString("failedToContactCentralServerX", 
                                        PTUtility.getSystemData().getClusterInfo().getCentralServerName()));
            } else {
                request.setAttribute("errorMessage", e.getMessage());
            }
            return mapping.findForward("generalFailure");
        }
    }

    private static void ensureCentralIsNewEnough() {
        if (ServiceLocator.centralServerFactory().connectToDefault().getReleaseLevel() < 150) {
            throw new ChangeRuntimeException(StringBundle.forName("51_patch")
                    .getResourceString("centralServerLessThan51-02"));
        }
    }

    private static boolean isConnectException(Throwable e) {
        // look through the whole cause chain
        for (; e != null; e = e.getCause()) {
            if (e instanceof RuntimeConnectException || e instanceof ConnectException) {
                return true;
            }
        }
        return false;
    }

    private String buildCentralUrl(HttpServletRequest request) throws UnsupportedEncodingException {
        String centralServerUrl = RemoteServerConfiguration.getInstance().getCentralServerUrl();
        StringBuilder builder = new StringBuilder(128);
        builder.append(centralServerUrl);
        // This avoids both a doubled slash and a missing slash between the base URL and
        // migrate.do.
        builder.append(centralServerUrl.endsWith("/") ? "migrate.do?" : "/migrate.do?");
        // Each parameter adds name=value& with its value UTF-8 form-encoded; getParameter yields
        // only the first value of a multi-valued parameter. The token is skipped here so it is
        // appended once, at the end.
        for (Object name : Collections.list(request.getParameterNames())) {
            if (name.equals("token")) {
                continue;
            }
            builder.append(name).append("=")
                    .append(URLEncoder.encode(request.getParameter((String) name).toString(), "UTF-8")).append("&");
        }
        // the token always goes last
        String token = request.getParameter("token");
        // Without a token the URL ends with the last parameter's & (or with ? when there are
        // none). For example, db=a b and token=t give migrate.do?db=a+b&token=t.
        if (token != null) {
            builder.append("token").append("=").append(URLEncoder.encode(token, "UTF-8"));
        }
        return builder.toString();
    }
}
