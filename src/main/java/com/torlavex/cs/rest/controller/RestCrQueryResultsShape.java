/*
 * Defines the result-set shape for change request queries: it is named
 * change:ChangeRequestQueryResults, is built with the given base URL, describes the
 * ChangeRequestQueryResults type and declares the same namespaces as RestCr.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.resources.GenericRestResource;
import com.ibm.rational.oslc2.resources.ResourceShape;
import com.ibm.rational.oslc2.response.writer.NameSpace;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.RestCr;

import java.util.List;

@Version("%full_filespec: RestCrQueryResultsShape.java,1:java:W#1 %")
public class RestCrQueryResultsShape extends ResourceShape {
  public RestCrQueryResultsShape(String baseUrl) {
    super("change:ChangeRequestQueryResults", baseUrl);
    setDescribes(GenericRestResource.createReferenceResource("http://www.ibm.com/xmlns/prod/rational/change/1.0/ChangeRequestQueryResults"));
  }

  @Override
  public List<NameSpace> getNamespaces() {
    return RestCr.NAMESPACES;
  }
}
