/*
 * Stand-in for the outside OSLC library's ContentHandlerRegistry: the resource writers (chosen
 * by the Accept header) and readers (chosen by the Content-Type header) of OSLC 2 resources.
 */
package com.ibm.rational.oslc2.handlers;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.NotAcceptableException;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.http.util.MediaRange;
import com.ibm.rational.oslc2.reader.ResourceReader;
import com.ibm.rational.oslc2.response.writer.ResourceWriter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletResponse;

public class ContentHandlerRegistry
{
	private static final ContentHandlerRegistry INSTANCE = new ContentHandlerRegistry();
	private final List<ResourceWriter> writers = new CopyOnWriteArrayList<ResourceWriter>();
	private final List<ResourceReader> readers = new CopyOnWriteArrayList<ResourceReader>();

	public static ContentHandlerRegistry getInstance() {
		return INSTANCE;
	}

	public void registerResourceWriter(ResourceWriter writer) {
		writers.add(writer);
	}

	public void registerResourceReader(ResourceReader reader) {
		readers.add(reader);
	}

	public ResourceWriter getResourceWriter(RestCall call) throws RestException {
		ResourceWriter writer = select(writers, call);
		if (writer == null) {
			throw new NotAcceptableException(call.getServletRequest().getHeader("Accept"));
		}
		return writer;
	}

	/** The reader registered for the body's media type; 415 without one. */
	public ResourceReader getResourceReader(RestCall call) throws RestException {
		MediaRange type = call.getContentType();
		if (type != null) {
			for (ResourceReader reader : readers) {
				for (String t : reader.getContentTypes()) {
					if (t.equalsIgnoreCase(type.getType())) {
						return reader;
					}
				}
			}
		}
		throw new RestException(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, type == null ? null : type.getType());
	}

	/**
	 * The first handler, in registration order, offering the best ranked media type of the
	 * call's Accept header and supporting the call; null if none.
	 */
	public static <T extends ContentHandler> T select(List<T> handlers, RestCall call) throws RestException {
		for (MediaRange range : MediaRange.parseAccept(call.getServletRequest().getHeader("Accept"))) {
			for (T handler : handlers) {
				for (String type : handler.getContentTypes()) {
					if (range.matches(type) && handler.supports(call)) {
						return handler;
					}
				}
			}
		}
		return null;
	}
}
