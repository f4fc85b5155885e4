package com.torlavex.cs.oauth;

/**
 * A request to a friend server needs an OAuth access token the user has not granted yet; the
 * user must first visit the authorization URL.
 */
public class NoAccessTokenException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	private final String authorizationUrl;

	public NoAccessTokenException(String message, String authorizationUrl) {
		super(message);
		this.authorizationUrl = authorizationUrl;
	}

	public String getAuthorizationUrl() {
		return authorizationUrl;
	}
}
