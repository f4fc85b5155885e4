/*
 * Stand-in for the outside OSLC library's ResourceWriter: writes an OSLC resource (with the
 * properties a filter selects, optionally with query response info) in its media type.
 */
package com.ibm.rational.oslc2.response.writer;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.handlers.ContentHandler;
import com.ibm.rational.oslc2.resources.ResponseInfo;
import com.ibm.rational.oslc2.resources.RestResource;
import com.ibm.rational.oslc2.utils.PropertyFilter;

import java.io.IOException;

public interface ResourceWriter extends ContentHandler
{
	void sendResponse(RestCall call, RestResource resource, PropertyFilter filter) throws IOException;

	void sendResponse(RestCall call, RestResource resource, PropertyFilter filter, ResponseInfo info) throws IOException;
}
