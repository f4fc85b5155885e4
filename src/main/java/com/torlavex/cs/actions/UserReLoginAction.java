/*
 * Struts action shown when an expired session needs a new login. After the pre-login check it puts
 * the database, its escaped alias and the role into the form. It also rebuilds the original
 * request as a context URL, from the query string for GET or from the posted parameters for POST.
 * parseParameters then rewrites the database parameter in that URL.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTUtility;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * This gets control when the user is unauthenticated.It does the pre-login
 * staffs required for the login page.This action is different from UserLoginAction
 * and it handles logging into the expired session.
 */
public class UserReLoginAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response){

        ActionForward forward = null;
        DynaActionForm dfrm = (DynaActionForm) form;

        try {
            if (LoginUtils.performPreLoginCheck()) {
                // The parameter carries '|' in place of backslashes; for example a|b becomes a\b.
                String database = request.getParameter("database").replace('|', '\\');
                dfrm.set("database", database);
                dfrm.set("databaseAlias", PTUtility.escape16(PTUtility.getSystemData().getCcmDatabase(database).getAlias()));
                dfrm.set("role", request.getParameter("role"));

                // The servlet path of the request that was forwarded here, used as the base of the
                // context URL.
                String url = (String) request.getAttribute("javax.servlet.forward.servlet_path");

                if (request.getMethod().equalsIgnoreCase("GET")) {
                    // Backslashes are doubled in the replacement value, so a\b is written into the
                    // context as a\\b.
                    dfrm.set("context", parseParameters(url +"?"+request.getQueryString(), "database", database.replace("\\", "\\\\")));
                } else if (request.getMethod().equalsIgnoreCase("POST")) {
                    StringBuilder context = new StringBuilder();
                    // POST parameters are turned back into a query string. getParameter yields
                    // only the first value of each name, and each value goes through escape16.
                    for (Iterator iter = request.getParameterMap().keySet().iterator(); iter.hasNext();) {
                        String name = (String)iter.next();
                        String val = request.getParameter(name);

                        if (context.length() != 0) {
                            context.append("&");
                        }

                        context.append(name);
                        context.append("=");
                        context.append(PTUtility.escape16(val));
                    }

                    StringBuilder query = new StringBuilder();
                    query.append(url);
                    query.append("?");
                    query.append(context);

                    dfrm.set("context", parseParameters(query.toString(), "database",
                            database.replace("\\", "\\\\")));
                }
                forward = ActionUtils.validateFoward("success", mapping, request);
            }
         } catch (LoginException le) {
            forward = ActionUtils.validateFoward("loginFailure", mapping, request);
            dfrm.set("errorMsg", le.getMessage());
        }
        return forward;
    }

    /**
     * Returns the modified query string for the given URL and its query string
     * 
     * @param url
     *            the URL with its query string
     * @param paramName
     *            the name of the parameter
     * @param paramValue
     *            the new value for the parameter
     * @return the modified URL s query string
     */
    private String parseParameters(String url, String paramName, String paramValue) {
        // Example: '/p?database=old&flag' with paramName database and paramValue new gives
        // '/p?database=new&flag='. Other parameters keep their values, one without '=' gets an
        // empty value, and every occurrence of paramName is replaced.
        int q = url.indexOf('?');
        String[] params = url.substring(q + 1).split("&");
        StringBuilder buf = new StringBuilder(url.substring(0, q + 1));
        for (String param : params) {
            String[] split = param.split("=", 2);
            // An '&' is written only once something follows the '?', because the parameters start
            // at index q + 1.
            if (buf.length() > q + 1) {
                buf.append("&");
            }
            if (split[0].equals(paramName)) {
                buf.append(paramName + "=" + paramValue);
            } else {
                String value = "";
                if (split.length > 1) {
                    value = split[1];
                }
                buf.append(split[0] + "=" + value);
            }
        }
        return buf.toString();
    }
}
