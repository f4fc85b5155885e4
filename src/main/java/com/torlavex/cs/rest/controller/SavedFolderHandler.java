package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.rest.AtomSchemaWriter;
import com.torlavex.cs.rest.RestFolderMember;
import com.torlavex.cs.rest.view.XmlFolderWriter;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.webservices.QueryLookup;

import java.util.List;

/**
 * The Atom folder of the user's saved queries or reports (metadata=schema gives the feed's schema);
 * QueriesHandler and ReportsHandler say which.
 */
abstract class SavedFolderHandler extends MultiAuthHandler {

	protected final QueryLookup queryLookup;
	private final AtomSchemaWriter atomSchemaWriter;

	SavedFolderHandler(RoleHandler roleHandler, QueryLookup queryLookup, AtomSchemaWriter atomSchemaWriter) {
		this.queryLookup = queryLookup;
		this.atomSchemaWriter = atomSchemaWriter;
		setParentHandler(roleHandler);
	}

	/** The names of the saved definitions the user may run. */
	protected abstract List<String> names(UserInfo userInfo);

	/** A folder member for one of them. */
	protected abstract RestFolderMember member(UserInfo userInfo, String name);

	/** The 52_patch resource key of the folder's description. */
	protected abstract String descriptionKey();

	@Override
	public void doGetCollection(RestCall call) throws Exception {
		UserInfo userInfo = getUserInfo(call);
		if ("schema".equals(call.getParameter("metadata"))) {
			call.getServletResponse().setContentType("application/xml");
			atomSchemaWriter.sendAtomSchema(call, userInfo);
			return;
		}
		List<RestFolderMember> members = Generic.arrayList();
		for (String name : names(userInfo)) {
			members.add(member(userInfo, name));
		}
		new XmlFolderWriter().sendFolder(call, StringBundle.forName("52_patch").getResourceString(descriptionKey()), members);
	}
}
