/*
 * Guards a servlet filter chain for remote-server web services. A request passes only if the
 * server type service reports this server as remote and, unless the request opts out with a
 * header, a central server URL is configured. Failing either check ends the request with an error
 * status, and the chain is not called.
 */
package com.torlavex.cs.filters;

import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Restricts access to the Remote server web services so that they can only be reached if the server is actually
 * a remote server and not a standard server.
 *
 */
public class RemoteServiceFilter implements Filter {

    
    static final Logger log = Logger.getLogger(RemoteServiceFilter.class);
    
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        
        // The casts assume an HTTP request and response.
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        String remoteHost = httpRequest.getRemoteHost();
        
        if (!ServiceLocator.getServerTypeService().isRemoteServer()) {
            log.info("Server refused remote server web services request from '" + remoteHost + "' because this server"
                     + " is not marked as a remote server.");
            httpResponse.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, 
                                   "Remote web services are only available on a server marked as a remote server.");
            // Returning here keeps the refused request out of the chain.
            return;
            
        }
        
        // Boolean.valueOf yields true only for the text "true" in any case. A missing header
        // (null) or a value such as "yes" gives false, so the central-server check runs.
        Boolean allowedWithoutCentral = Boolean.valueOf(httpRequest.getHeader("allowedWithoutCentralConfigured"));
        if ( !allowedWithoutCentral && 
                     RemoteServerConfiguration.getInstance().getCentralServerUrl() == null) {
            log.info("Server refused remote server web services request from '" + remoteHost + "' because this server"
                     + " is not configured to communicate with a central server.");
            // 550 is a custom status, not one of the HttpServletResponse constants.
            httpResponse.sendError(550, 
                                   "This remote server is not configured to communicate with a central server; request for information denied.");
            return;
        }
        
        chain.doFilter(httpRequest, httpResponse);

    }

}
