/*
 * Serves one discussion of a CR at the "discussion" segment below the CR handler. GET resolves the
 * CR id from the URI, calls RestApi2.showCr for that CR with a map that names only the requested
 * discussion, then takes from the result the link property named by prefixing the discussion id
 * with "change". A found link is written with the resource writer chosen for the call, and a
 * missing one gives 404. findDiscussion lets other handlers extract the discussion id from a URI,
 * failing with 400 when it is absent.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.ibm.rational.oslc2.utils.RestUtils;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.RestApi2;
import com.torlavex.cs.user.UserInfo;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * "/database/DB/role/CR_ID/discussion/DISCUSSION_ID" API.
 */
@Version("%full_filespec: DiscussionHandler.java,3:java:W#1 %")
public class DiscussionHandler extends MultiAuthHandler {

    private final RestApi2 restApi;

    public static final String  URI_COMPONENT   = "discussion";
    private final ProcessService processService;

    public DiscussionHandler(CrHandler crHandler,
            RestApi2 restApi,
            ProcessService processService)
    {
        this.restApi = restApi;
        this.processService = processService;
        // The parent is the CR handler, so the CR id segment always precedes the discussion
        // segment that CrHandler.findCr reads.
        this.setParentHandler(crHandler);
    }

    @Override
    public String getUri()
    {
        return URI_COMPONENT;
    }

    /**
     * @param call the call
     * @param resourceId the discussion ID
     */
    @Override
    public void doGetResource(RestCall call, String resourceId) throws Exception
    {
        String crId = CrHandler.findCr(call, this);
        // A single-entry map keyed by the discussion id, with an empty inner map as its value.
        Map<String, Map> map = Collections.singletonMap(resourceId, Collections.<String,String>emptyMap());
        UserInfo userInfo = getUserInfo(call);
        // The property name is built with RestProperty.addPrefix("change", resourceId), so the
        // link looked up is specific to this discussion id.
        LinkProperty lp = restApi.showCr(userInfo, crId, map, processService.getProcess())
                .getLink(RestProperty.addPrefix("change", resourceId));
        if(lp == null) {
            // The 404 message is the raw discussion id, with no localized text.
            throw new RestException(HttpServletResponse.SC_NOT_FOUND, resourceId);
        } else {
            ContentHandlerRegistry.getInstance().getResourceWriter(call).sendResponse(call,
                    lp.getRestResource(), RestUtils.getOslcProperties(call));
        }
    }

    /**
     * Static, so any handler below this one can call it; it wraps
     * DatabaseHandler.findResourceIdForClass and turns a null result into a 400 with a localized
     * message.
     */
    public static String findDiscussion(RestCall call, RestUriHandler handler)
    throws RestException
    {
        String id = DatabaseHandler.findResourceIdForClass(call, handler, DiscussionHandler.class);
        if(id != null) {
            return id;
        } else {
            StringBundle bundle = StringBundle.forName("52_patch");
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST, bundle.getResourceString("missingLogAttributeInUrl"));
        }
    }
}
