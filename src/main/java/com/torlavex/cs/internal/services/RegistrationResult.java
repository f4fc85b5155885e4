package com.torlavex.cs.internal.services;

/**
 * What registering this remote server with a central server gave back to the page: no error
 * message on success, else the message to show.
 */
public class RegistrationResult {

	private String errorMessage;

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
