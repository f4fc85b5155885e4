package com.torlavex.cs.applet.xml;

/**
 * The server's reply could not be read as XML.
 */
public class XMLException extends Exception {

	public XMLException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
