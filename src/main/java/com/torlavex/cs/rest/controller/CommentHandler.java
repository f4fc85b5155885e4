/*
 * Serves one comment of a CR discussion. The CR is fetched with only the discussion property
 * requested, and that property's linked resource holds the comments as link properties. The
 * comment whose URI equals the URL built for the requested id is written with the call's OSLC
 * properties. When no comment matches, including when the CR has no such discussion link, the
 * answer is a 404 carrying the comment id.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.ibm.rational.oslc2.resources.RestResource;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.ibm.rational.oslc2.utils.RestUtils;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.RestApi2;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * "/cr/CR_ID/discussion/DISCUSSION_ID/comment/N": one entry of a CR's log attribute.
 */
public class CommentHandler extends MultiAuthHandler {

	public static final String URI_COMPONENT = "comment";
	private final RestApi2 restApi;
	private final ProcessService processService;

	public CommentHandler(DiscussionHandler discussionHandler, RestApi2 restApi, ProcessService processService) {
		this.restApi = restApi;
		this.processService = processService;
		setParentHandler(discussionHandler);
	}

	@Override
	public String getUri() {
		return URI_COMPONENT;
	}

	/**
	 * The comment is looked up in the discussion by its URL; an unknown one answers 404.
	 */
	@Override
	public void doGetResource(RestCall call, String commentId) throws Exception {
		String crId = CrHandler.findCr(call, this);
		String discussionId = DiscussionHandler.findDiscussion(call, this);
		UserInfo userInfo = getUserInfo(call);
		// The discussion id doubles as the property name, with an empty nested selection.
		Map<String, Map<String, String>> props = Collections.singletonMap(discussionId, Collections.<String, String>emptyMap());
		LinkProperty discussion = restApi.showCr(userInfo, crId, (Map) props, processService.getProcess())
				.getLink(RestProperty.addPrefix("change", discussionId));
		// Matching is by exact string, so this URL must be built the same way as the comment URIs
		// inside the discussion resource.
		String url = RestUrls.forComment(userInfo, crId, discussionId, commentId).toString();
		if (discussion != null) {
			for (RestProperty p : discussion.getRestResource().properties()) {
				// Properties of the discussion that are not links are passed over.
				RestResource comment = p instanceof LinkProperty ? ((LinkProperty) p).getRestResource() : null;
				if (comment != null && url.equals(comment.getUri())) {
					ContentHandlerRegistry.getInstance().getResourceWriter(call).sendResponse(call, comment, RestUtils.getOslcProperties(call));
					return;
				}
			}
		}
		throw new RestException(HttpServletResponse.SC_NOT_FOUND, commentId);
	}
}
