/*
 * Builds Hessian client connections with an extra set of request headers copied at construction
 * and a read timeout of at least the configured network minutes. isSocketTimeoutException lets
 * callers detect a read timeout wrapped anywhere in an exception's cause chain.
 */
package com.torlavex.cs.internal.services.types;

import com.caucho.hessian.client.HessianProxyFactory;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ChangeHessianProxyFactory extends HessianProxyFactory
{
	static final Logger logger = Logger.getLogger(ChangeHessianProxyFactory.class);

	/**
	 * Reads the setting in minutes, defaulting to 6, and converts it to milliseconds: 6 * 60 *
	 * 1000 = 360000.
	 */
	public static final long READ_TIMEOUT_MILLIS = ServiceLocator.appSettings().getAbsLong("network_read_timeout_mins", 6) * 60 * 1000;
	
	private Map<String, String> properties = null;
	
	public ChangeHessianProxyFactory(Map<String, String> p)
	{
		super();
		// The map is copied, so later changes by the caller do not alter the headers. A null map
		// throws NullPointerException here.
		this.properties = new HashMap<String, String>(p); 
	}
	
	public ChangeHessianProxyFactory()
	{
		super();
	}
	
	protected URLConnection openConnection(URL url) throws IOException
	{
		URLConnection conn = url.openConnection();
		conn.setDoOutput(true);
		// Takes the larger of the factory's own read timeout and the configured one. For example,
		// a factory timeout of 0 still yields 360000 under the default setting.
		int timeoutMillis = (int) Math.max(getReadTimeout(), READ_TIMEOUT_MILLIS);
		conn.setReadTimeout(timeoutMillis);
		conn.setRequestProperty("Content-Type", "x-application/hessian");
		// A factory built with no arguments has no header map and sends only the content type.
		if (properties != null) {
			for (String propName : properties.keySet()) {
				conn.setRequestProperty(propName, properties.get(propName));
			}
		}
		return conn;
	}
	
	public static boolean isSocketTimeoutException(Exception e) {
		Throwable r = e;
		while (r != null) {
			if (r instanceof SocketTimeoutException)
				return true;
			r = r.getCause();
		}
		return false;
	}
}
