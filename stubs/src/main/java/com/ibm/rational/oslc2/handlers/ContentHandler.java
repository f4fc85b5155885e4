/*
 * Stand-in for the outside OSLC library's content handler contract: a reader or writer offers
 * media types and may decline a call.
 */
package com.ibm.rational.oslc2.handlers;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;

public interface ContentHandler
{
	String[] getContentTypes();

	boolean supports(RestCall call) throws RestException;
}
