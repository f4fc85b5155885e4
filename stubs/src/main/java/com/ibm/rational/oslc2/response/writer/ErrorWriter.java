/*
 * Stand-in for the outside OSLC library's error writer contract: writes the body of an error
 * answer (the status is already set) in its media type.
 */
package com.ibm.rational.oslc2.response.writer;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.handlers.ContentHandler;

import java.io.IOException;

public interface ErrorWriter extends ContentHandler
{
	void sendError(RestCall call, RestException error) throws IOException;
}
