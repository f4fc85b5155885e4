/*
 * Stand-in for the outside OSLC library's resource reader contract: parses a request body into
 * an OSLC resource.
 */
package com.ibm.rational.oslc2.reader;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.resources.RestResource;

import java.io.Reader;

public interface ResourceReader
{
	String[] getContentTypes();

	RestResource read(Reader body) throws RestException;
}
