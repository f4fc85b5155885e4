package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.AtomSchemaWriter;
import com.torlavex.cs.rest.RestApi1;
import com.torlavex.cs.rest.RestFolderMember;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.rest.view.XmlFolderWriter;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.webservices.QueryLookup;

import java.util.List;

/**
 * "/queries": the Atom folder of the saved queries the user may run (metadata=schema gives the
 * feed's schema).
 */
public class QueriesHandler extends MultiAuthHandler {

	public static final String URI_COMPONENT = "queries";
	private final RestApi1 restApi;
	private final QueryLookup queryLookup;
	private final AtomSchemaWriter atomSchemaWriter;
	private final ProcessService processService;

	public QueriesHandler(RoleHandler roleHandler, RestApi1 restApi, QueryLookup queryLookup, AtomSchemaWriter atomSchemaWriter, ProcessService processService) {
		this.restApi = restApi;
		this.queryLookup = queryLookup;
		this.atomSchemaWriter = atomSchemaWriter;
		this.processService = processService;
		setParentHandler(roleHandler);
	}

	@Override
	public String getUri() {
		return URI_COMPONENT;
	}

	@Override
	public void doGetCollection(RestCall call) throws Exception {
		UserInfo userInfo = getUserInfo(call);
		if ("schema".equals(call.getParameter("metadata"))) {
			call.getServletResponse().setContentType("application/xml");
			atomSchemaWriter.sendAtomSchema(call, userInfo);
			return;
		}
		List<RestFolderMember> members = Generic.arrayList();
		for (String name : queryLookup.getQueryNames(userInfo)) {
			members.add(new RestFolderMember(name, "query", RestUrls.forQueryOrFolder(userInfo, name)));
		}
		new XmlFolderWriter().sendFolder(call, StringBundle.forName("52_patch").getResourceString("savedQueriesDescription"), members);
	}
}
