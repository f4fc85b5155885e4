/*
 * Creates Hessian client proxies for the central server's CentralService endpoint, from either the
 * configured central server URL or a given one. Loading the class installs a process-wide default
 * HTTPS hostname verifier that delegates to the platform default and logs the hosts it rejects.
 */
package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.internal.services.types.ChangeHessianProxyFactory;
import com.torlavex.cs.util.PTUtility;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.log4j.Logger;

@Version("%full_filespec: CentralServerServiceFactory.java,10.1.1:java:W#1 %")
public class CentralServerServiceFactory {

	private static final Logger log = Logger.getLogger(CentralServerServiceFactory.class);

	/**
	 * This initializer runs before the static block below, so it captures the previous default
	 * verifier rather than the wrapper installed there.
	 */
	private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	private final ChangeHessianProxyFactory hessianFactory;

	public CentralServerServiceFactory(RemoteServerConfiguration config) {
		this.config = config;
		hessianFactory = new ChangeHessianProxyFactory();
		hessianFactory.setChunkedPost(true);
	}

	private final RemoteServerConfiguration config;
	
	public CentralServerService connectToDefault() {
		String centralServerUrl = config.getCentralServerUrl();
		// With no central server configured, a CentralNotSetException carries a localized message
		// naming this server's base URL.
		if (centralServerUrl == null) {
			throw new CentralNotSetException(PTUtility.getStringProvider().getResourceString("remoteServerUrlXNoCentralServer", PTUtility.getBaseUrl()));
		}
		return connectTo(centralServerUrl);
	}
	
	public CentralServerService connectTo(String centralServerUrl) {
		try {
			URI uri = new URI(centralServerUrl.endsWith("/") ? centralServerUrl : centralServerUrl + "/").resolve("CentralService");
			return (CentralServerService) hessianFactory.create(CentralServerService.class, uri.toString());
		} catch (final URISyntaxException e) {
			// Both checked URL exceptions are rethrown unchecked, so callers see
			// ChangeRuntimeException.
			throw new ChangeRuntimeException(e);
		} catch (final MalformedURLException e) {
			throw new ChangeRuntimeException(e);
		}
	}
	
	static {
		initHostNameVerifierForSsl();
	}
	
	/**
	 * Installs a default hostname verifier for HTTPS connections that defers
	 * to the platform's verifier and logs a warning for hosts it rejects.
	 */
	public static void initHostNameVerifierForSsl() {
	    HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

	        public boolean verify(String hostName, SSLSession sslSession) {
	        	// Accepts only what the platform verifier accepts; if no platform verifier was
	        	// captured, every host is rejected.
	        	if (platformHostnameVerifier != null && platformHostnameVerifier.verify(hostName, sslSession)) {
	        		return true;
	        	}
	        	// Mismatches are rejected and logged
	        	log.warn("HTTPS URL host '" + hostName + "' does not match '" + sslSession.getPeerHost() + "'");
	            return false;
	        }
	    });
	}
	
}
