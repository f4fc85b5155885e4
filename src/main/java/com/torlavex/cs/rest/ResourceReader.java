package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cs.lifecycle.CrProcess;

import java.io.Reader;
import java.util.List;

/**
 * Reads OSLC CM 1.0 request bodies of its content types into CR forms and links.
 */
public interface ResourceReader
{
   boolean supports( RestCall call ) throws RestException;

   String[] getContentTypes();

   ModifiedRestCr buildSingleCrForm( Reader reader, CrProcess process ) throws RestException;

   List<Link> buildLinks( Reader reader, String linkProperty ) throws RestException;
}
