/*
 * Stand-in for the outside OSLC sample library's CrContentHandlerRegistry: the writers for
 * change requests and the error writers, chosen by the call's Accept header.
 */
package com.ibm.team.oslc.cm.sample.rest;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.NotAcceptableException;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.handlers.ContentHandler;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.ibm.rational.oslc2.response.writer.ErrorWriter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrContentHandlerRegistry
{
	private static final CrContentHandlerRegistry INSTANCE = new CrContentHandlerRegistry();
	private final List<ContentHandler> writers = new CopyOnWriteArrayList<ContentHandler>();
	private final List<ErrorWriter> errorWriters = new CopyOnWriteArrayList<ErrorWriter>();
	private volatile ErrorWriter defaultErrorWriter;

	public static CrContentHandlerRegistry getInstance() {
		return INSTANCE;
	}

	public void registerResourceWriter(ContentHandler writer) {
		writers.add(writer);
	}

	public void registerErrorWriter(ErrorWriter writer) {
		errorWriters.add(writer);
	}

	public void setDefaultErrorWriter(ErrorWriter writer) {
		defaultErrorWriter = writer;
	}

	/** The writer of the best accepted media type; 406 when none fits. */
	@SuppressWarnings("unchecked")
	public <T extends ContentHandler> T getResourceWriter(RestCall call) throws RestException {
		ContentHandler writer = ContentHandlerRegistry.select(writers, call);
		if (writer == null) {
			throw new NotAcceptableException(call.getServletRequest().getHeader("Accept"));
		}
		return (T) writer;
	}

	/** The error writer for the call, else the default one (may be null). */
	public ErrorWriter getErrorWriter(RestCall call) {
		ErrorWriter writer = null;
		try {
			writer = ContentHandlerRegistry.select(errorWriters, call);
		} catch (RestException e) {
			writer = null;
		}
		return writer != null ? writer : defaultErrorWriter;
	}
}
