/*
 * Supplies the report side of SavedFolderHandler: the base class runs doGetCollection, asks names
 * for the user's saved report names, turns each into a member here and titles the folder through
 * the description key.
 */
package com.torlavex.cs.rest.controller;

import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.AtomSchemaWriter;
import com.torlavex.cs.rest.RestApi1;
import com.torlavex.cs.rest.RestFolderMember;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.webservices.QueryLookup;

import java.util.List;

/**
 * "/reports": the Atom folder of the saved reports the user may run.
 */
public class ReportsHandler extends SavedFolderHandler {

	public static final String URI_COMPONENT = "reports";

	public ReportsHandler(RoleHandler roleHandler, RestApi1 restApi, QueryLookup queryLookup, AtomSchemaWriter atomSchemaWriter, ProcessService processService) {
		super(roleHandler, queryLookup, atomSchemaWriter);
	}

	@Override
	public String getUri() {
		return URI_COMPONENT;
	}

	@Override
	protected List<String> names(UserInfo userInfo) {
		return queryLookup.getReportNames(userInfo);
	}

	@Override
	protected RestFolderMember member(UserInfo userInfo, String name) {
		// Each member carries the kind "report" and points at the URL RestUrls builds for that
		// user and name.
		return new RestFolderMember(name, "report", RestUrls.forReportOrFolder(userInfo, name));
	}

	@Override
	protected String descriptionKey() {
		// The base class looks this key up in the "52_patch" string bundle.
		return "savedReportsDescription";
	}
}
