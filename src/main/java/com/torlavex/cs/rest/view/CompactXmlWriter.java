/*
 * Serves XML resources under the compact content type. It reuses the inherited XML response setup,
 * then overrides the servlet content type, and advertises that single type through
 * getContentTypes.
 */
package com.torlavex.cs.rest.view;

import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cm.annotations.Version;

import java.io.IOException;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;

/**
 * XML writer that sends its output with the compact content type.
 */
@Version("%full_filespec: CompactXmlWriter.java,1.1.1:java:W#1 %")
public class CompactXmlWriter extends com.ibm.rational.oslc2.response.writer.XmlResourceWriter {
	
	@Override
	protected TransformerHandler prepareResponse(RestCall call, String contentType) throws IOException, TransformerConfigurationException {
		TransformerHandler root = super.prepareResponse(call, contentType);
		// This runs after super.prepareResponse, so the compact type replaces any type the parent
		// set from the contentType argument.
		call.getServletResponse().setContentType("application/x-oslc-compact+xml");
		return root;
	}
	
	private final String[] TYPES = new String[] { "application/x-oslc-compact+xml" };	
	
	public String[] getContentTypes() {
		return TYPES;
	}
	
}
