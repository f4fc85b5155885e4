package com.torlavex.cs.rest.view;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.handlers.ContentHandler;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.torlavex.cs.rest.Page;
import com.torlavex.cs.rest.RestCr;

import java.io.IOException;

/**
 * Writes OSLC CM 1.0 change requests, pages of them and link collections in its content types.
 */
public interface CrResourceWriter extends ContentHandler
{
   void sendChangeRequest( RestCall call, RestCr changeRequest ) throws IOException;

   void sendChangeRequests( RestCall call, Page<RestCr> page ) throws IOException;

   void sendCollRef( RestCall call, CollRefProperty collRef ) throws IOException;
}
