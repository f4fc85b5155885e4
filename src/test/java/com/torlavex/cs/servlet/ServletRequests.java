package com.torlavex.cs.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Small request and response doubles for driving the servlets in tests. */
final class ServletRequests
{
    private ServletRequests()
    {
    }

    /** A POST request with the given parameters and body. */
    static HttpServletRequest request(final Map<String, String> params, byte[] body)
    {
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        final Map<String, Object> attributes = new HashMap<String, Object>();
        return (HttpServletRequest) Proxy.newProxyInstance(ServletRequests.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter": return params.get(args[0]);
                        case "getParameterNames": return Collections.enumeration(params.keySet());
                        case "getMethod": return "POST";
                        case "getAttribute": return attributes.get(args[0]);
                        case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                        case "getInputStream": return new ServletInputStream() {
                            public int read() { return in.read(); }
                        };
                        case "getCookies": return null;
                        default: return null;
                    }
                });
    }

    /** A response whose body goes to out. */
    static HttpServletResponse response(final ByteArrayOutputStream out)
    {
        return (HttpServletResponse) Proxy.newProxyInstance(ServletRequests.class.getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getOutputStream")) {
                        return new ServletOutputStream() {
                            public void write(int b) throws IOException { out.write(b); }
                        };
                    }
                    return null;
                });
    }
}
