/*
 * Builds java.lang.reflect.Proxy doubles of HttpServletRequest and HttpServletResponse and uses
 * them to run servlets inside the test. request answers parameters from a map, keeps attributes in
 * its own map and serves the body as its input stream; response collects the output stream into a
 * byte buffer. page subclasses PTweb, PTaction or WsUpdate so that getRequestParameters returns a
 * prepared set carrying the user's token, database, user and role, then calls service with an
 * empty request. get splits a link URL into name, value pairs and picks the servlet from the end
 * of the path.
 */
package com.torlavex.cs.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.user.UserInfo;

/** Small request and response doubles for driving the servlets in tests. */
public final class ServletRequests
{
    private ServletRequests()
    {
    }

    /** A POST request with the given parameters and body. */
    public static HttpServletRequest request(final Map<String, String> params, byte[] body)
    {
        // One input stream is shared by every getInputStream call, so the body can be read through
        // only once.
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        // Attributes set on the request stay in this map for the life of this one double.
        final Map<String, Object> attributes = new HashMap<String, Object>();
        return (HttpServletRequest) Proxy.newProxyInstance(ServletRequests.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter": return params.get(args[0]);
                        // Names come from the map's key set, so each name has exactly one value.
                        case "getParameterNames": return Collections.enumeration(params.keySet());
                        case "getMethod": return "POST";
                        case "getAttribute": return attributes.get(args[0]);
                        case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                        case "getInputStream": return new ServletInputStream() {
                            // read gives the next body byte, or -1 at the end, as
                            // ByteArrayInputStream does.
                            public int read() { return in.read(); }
                        };
                        case "getCookies": return null;
                        // Every other method, such as header and session lookups, returns null; a
                        // method with a primitive return type, such as getContentLength, then
                        // throws NullPointerException from the proxy.
                        default: return null;
                    }
                });
    }

    /** The URL's answer from PTweb or PTaction, given its parameters and those validateAToken adds. */
    public static String get(String url, UserInfo user) throws Exception
    {
        // Splits at the first question mark only; a URL without one leaves a single part, and
        // reading parts[1] throws.
        String[] parts = url.split("\\?", 2);
        List<String> nameValues = new ArrayList<String>();
        for (String pair : parts[1].split("&"))
            nameValues.addAll(Arrays.asList(pair.split("=", 2)[0], URLDecoder.decode(pair.split("=", 2)[1], "UTF-8")));
        // Paths ending in PTaction go to PTaction and all others to PTweb, so get never reaches
        // WsUpdate.
        return page(parts[0].endsWith("PTaction") ? PTaction.class : PTweb.class, user, nameValues.toArray(new String[0]));
    }

    /**
     * The page PTweb, PTaction or WsUpdate answers to the name, value pairs and the parameters that
     * validateAToken adds for the user once the licence check has passed.
     */
    static String page(Class<? extends ServletBase> servlet, UserInfo user, String... nameValues) throws Exception
    {
        // These prepared parameters take the place of what getRequestParameters would build from
        // the request, validateAToken's additions included.
        final RequestParameters rp = new RequestParameters();
        for (int i = 0; i < nameValues.length; i += 2)
            rp.addParameter(nameValues[i], nameValues[i + 1]);
        // The active user's token, database, name and role are added after the caller's pairs.
        rp.addParameter("token", user.getToken());
        rp.addParameter("database", user.getDatabase());
        rp.addParameter("user", user.getUser());
        rp.addParameter("role", user.getRole());
        // Each branch overrides getRequestParameters to return rp for any request, so the servlet
        // never parses the empty request it is given. Any class other than PTweb or PTaction gets
        // a WsUpdate.
        ServletBase answering = servlet == PTweb.class ? new PTweb() {
            @Override
            protected RequestParameters getRequestParameters(HttpServletRequest q, HttpServletResponse r,
                    boolean admin, boolean xml, boolean skipDecrypt, int type) {
                return rp;
            }
        } : servlet == PTaction.class ? new PTaction() {
            @Override
            protected RequestParameters getRequestParameters(HttpServletRequest q, HttpServletResponse r,
                    boolean admin, boolean xml, boolean skipDecrypt, int type) {
                return rp;
            }
        } : new WsUpdate() {
            @Override
            protected RequestParameters getRequestParameters(HttpServletRequest q, HttpServletResponse r,
                    boolean admin, boolean xml, boolean skipDecrypt, int type) {
                return rp;
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // service runs with an empty parameter map and body, and the answer is everything the
        // servlet wrote, decoded as UTF-8.
        answering.service(request(new HashMap<String, String>(), new byte[0]), response(out));
        return out.toString("UTF-8");
    }

    /** A response whose body goes to out. */
    static HttpServletResponse response(final ByteArrayOutputStream out)
    {
        return (HttpServletResponse) Proxy.newProxyInstance(ServletRequests.class.getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                    // Only getOutputStream is answered; getWriter and every setter return null, so
                    // output must go through the output stream.
                    if (method.getName().equals("getOutputStream")) {
                        return new ServletOutputStream() {
                            public void write(int b) throws IOException { out.write(b); }
                        };
                    }
                    return null;
                });
    }
}
