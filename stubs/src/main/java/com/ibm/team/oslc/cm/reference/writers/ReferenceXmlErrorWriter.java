/*
 * Stand-in for the outside OSLC reference library's ReferenceXmlErrorWriter: writes an error as
 * an oslc:Error document (status code and message).
 */
package com.ibm.team.oslc.cm.reference.writers;

import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.response.writer.ErrorWriter;

import java.io.IOException;

import javax.xml.transform.sax.TransformerHandler;

public class ReferenceXmlErrorWriter extends AbstractXmlWriter implements ErrorWriter
{
	private static final String OSLC = "http://open-services.net/ns/core#";

	public String[] getContentTypes() {
		return new String[] { "application/rdf+xml", "application/xml", "text/xml" };
	}

	public boolean supports(RestCall call) {
		return true;
	}

	public void sendError(RestCall call, RestException error) throws IOException {
		try {
			TransformerHandler h = prepareResponse(call, "application/xml");
			h.startDocument();
			h.startPrefixMapping("oslc", OSLC);
			startElement(h, OSLC, "Error");
			startElement(h, OSLC, "statusCode");
			characters(h, String.valueOf(error.getStatus()));
			endElement(h, OSLC, "statusCode");
			startElement(h, OSLC, "message");
			characters(h, String.valueOf(error.getMessage()));
			endElement(h, OSLC, "message");
			endElement(h, OSLC, "Error");
			h.endPrefixMapping("oslc");
			h.endDocument();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
