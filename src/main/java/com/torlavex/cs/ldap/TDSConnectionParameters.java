/*
 * Holds the settings used to open the TDS connection: URL, host, port, admin user, password and
 * SSL flag. setUrl trims the URL and, when it matches ldap or ldaps with a host and an optional
 * port, derives the SSL flag, host and port from it. A URL that does not match is still stored but
 * leaves the other fields as they were. The password is kept encrypted or as given depending on
 * which setter is used, and getPassword(true) decrypts it through PasswordManager, returning an
 * empty string if that fails.
 */
package com.torlavex.cs.ldap;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.util.PasswordManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TDSConnectionParameters {

	private String url = "";
	private String user = "";
	private String password = "";
	private String host = "";
	private int port;
	private Boolean sslEnabled = false;

    private static final Pattern LDAP_URL_PATTERN = Pattern.compile("(?i)^(ldap[s]?)://([\\w.-]+)(:([1-9]\\d*))?/?$");
    private static final String LDAPS = "ldaps";
    private static final String LDAP = "ldap";
    private static final int DEFAULT_LDAP_PORT = 389;
    private static final int DEFAULT_LDAPS_PORT = 636;
    
    static final Logger log = Logger.getLogger(TDSConnectionParameters.class);

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host the host to set
	 */
	public void setHost(String host) {
		// A null host is ignored, and the previous value is kept.
		if (host != null) {
			this.host = host;
		}
	}

	/**
	 * @return the password
	 */
	public String getPassword(boolean decrypt) {
		// With decrypt false, the stored form is returned as it is; copyProperties uses this to
		// copy the password without decrypting it.
		String value = password;
		if (decrypt) {
			try {
				value = new PasswordManager().decrypt(password);
			} catch( ChangeRuntimeException ce ) {
	            log.error("Failed to decrypt TDS admin user password, will be unable to connect to TDS.", ce);
	            value = "";
			}
		}
		return value;
	}

    /**
     * Unlike the two-argument form, this stores the value exactly as given, including null.
     */
    public void setPassword(String password) {
		this.password = password;
	}

    /**
	 * @param password the password to set
	 */
	public void setPassword(String password, boolean encrypt) {
		// A null password is ignored; an encryption failure stores an empty string.
		if (password != null) {
			if (encrypt) {
				try {
					this.password = new PasswordManager().encrypt(password);
				} catch( ChangeRuntimeException ce ) {
		            log.error("Failed to encrypt TDS admin user password. May not be able to connect to TDS.", ce);
		            this.password = "";
				}
			} else {
				this.password = password;
			}
		}
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(String port) {
		// A numeric string sets the port, while an empty or non-numeric string leaves it
		// unchanged. Null chooses 636 or 389 from the current SSL flag, so the flag must be set
		// first, as resolveLDAPUrl does.
		if (port != null && !port.equals("")) {
			try {
				this.port = Integer.valueOf(port);
			} catch (NumberFormatException nfe) {
			}
		} else if( port == null ) {
			if( sslEnabled ) {
				this.port = DEFAULT_LDAPS_PORT;
			} else {
				this.port = DEFAULT_LDAP_PORT;
			}
		}
	}

	/**
	 * @return the isSSLEnabled
	 */
	public Boolean getSslEnabled() {
		return sslEnabled;
	}

	/**
	 * @param sslEnabled the isSSLEnabled to set
	 */
	public void setSslEnabled(Boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		// A null or empty URL is ignored, keeping the previous URL and the fields derived from it.
		if (url != null && !url.equals("")) {
			this.url = url.trim();
			resolveLDAPUrl(this.url);
		}
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(String user) {
		if (user != null) {
			this.user = user;
		}
	}
	
	private void resolveLDAPUrl(String ldapUrl) {
        Matcher matcher = LDAP_URL_PATTERN.matcher(ldapUrl);
        if (matcher.matches()) {
			String protocol;
			protocol = null;
			protocol = matcher.group(1);
			
			// The pattern only admits ldap or ldaps, so one of these two branches is always taken.
			if (protocol.equalsIgnoreCase(LDAPS)) {
				setSslEnabled(Boolean.TRUE);
			} else if (protocol.equalsIgnoreCase(LDAP)) {
				setSslEnabled(Boolean.FALSE);
			}
			setHost(matcher.group(2));
			// group(3) contains the port ':<port>'
			if (matcher.group(3) == null) {
				// When the URL has no port, the default is chosen from the SSL flag set just
				// above.
				setPort(null);
			} else {
				setPort(matcher.group(4));
			}
        }
	}

	/**
	 * Copies the fields directly, bypassing the setters' null checks and URL parsing. The password
	 * is copied in its stored, still-encrypted form.
	 */
	public void copyProperties(TDSConnectionParameters tdsConnectionParameters) {
		this.host = tdsConnectionParameters.getHost();
		this.password = tdsConnectionParameters.getPassword(false);
		this.port = tdsConnectionParameters.getPort();
		this.sslEnabled = tdsConnectionParameters.getSslEnabled();
		this.url= tdsConnectionParameters.getUrl();
		this.user = tdsConnectionParameters.getUser();
	}
}
