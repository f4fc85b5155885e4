/*
 * Wraps one page of RestCrs as a query result resource. It uses the request's base URI and the
 * same namespaces as a single change request.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.resources.QueryResults;
import com.ibm.rational.oslc2.response.writer.NameSpace;
import com.ibm.rational.oslc2.utils.PropertyFilter;
import com.torlavex.cm.annotations.Version;

import java.util.List;

@Version("%full_filespec: RestCrQueryResults.java,4:java:W#1 %")
public class RestCrQueryResults extends QueryResults
{
    public static final String NAME  = "change:ChangeRequestQueryResults";
    public static final String TYPE  = "http://www.ibm.com/xmlns/prod/rational/change/1.0/ChangeRequestQueryResults";

    /**
     * Each member CR is stored as a property under this name.
     */
    public static final String CHANGE_REQUEST_ATTR = "change:changeRequest";

    protected RestCrQueryResults(String name, String uri, String type, PropertyFilter filter)
    {
        super(name, uri, type, filter);
    }

    @Override
    public List<NameSpace> getNamespaces()
    {
        return RestCr.NAMESPACES;
    }

    public RestCrQueryResults(RestCall context, Page<RestCr> rests)
    {
        // The resource URI is the request's base URI, and no property filter is set.
        super(NAME, context.getBaseRequestURI(), TYPE, null);

        // The CRs are added in the order the page holds them, which is the already sorted order.
        for (RestCr rest : rests.results()) {
            super.addProperty(CHANGE_REQUEST_ATTR, rest);
        }
    }
}
