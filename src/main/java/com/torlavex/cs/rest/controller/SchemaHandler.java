/*
 * Dispatches schema requests by resource name: change.xsd is built from the CR process alone,
 * while oslc.xsd also needs a user, activated from the user, database and role query parameters.
 * Failures map to HTTP statuses: 404 for an unknown schema name, 400 for a missing parameter, 401
 * when activation is refused.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.ChangeSchemaWriter;
import com.torlavex.cs.rest.OslcSchemaWriter;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;

import javax.servlet.http.HttpServletResponse;

/**
 * "/schema/oslc.xsd" and "/schema/change.xsd" with the user, database and role parameters: the
 * XML schemas of the OSLC CM 1.0 documents for that user's CR process.
 */
public class SchemaHandler extends RestUriHandler {

	public static final String URI_COMPONENT = "schema";
	private final ProcessService processService;
	private final ChangeSchemaWriter changeSchemaWriter;
	private final OslcSchemaWriter oslcSchemaWriter;

	public SchemaHandler(ProcessService processService, ChangeSchemaWriter changeSchemaWriter, OslcSchemaWriter oslcSchemaWriter) {
		this.processService = processService;
		this.changeSchemaWriter = changeSchemaWriter;
		this.oslcSchemaWriter = oslcSchemaWriter;
	}

	@Override
	public String getUri() {
		return URI_COMPONENT;
	}

	@Override
	public void doGetResource(RestCall call, String schema) throws Exception {
		// Names are matched exactly and case-sensitively; anything else, such as "Change.xsd",
		// gives a 404 with the requested name as its message.
		if ("change.xsd".equals(schema)) {
			changeSchemaWriter.sendChangeSchema(call, processService.getProcess());
		} else if ("oslc.xsd".equals(schema)) {
			oslcSchemaWriter.sendOslcSchema(call, activateUser(call), processService.getProcess());
		} else {
			throw new RestException(HttpServletResponse.SC_NOT_FOUND, schema);
		}
	}

	private static UserInfo activateUser(RestCall call) throws RestException {
		String user = call.getParameter("user");
		String database = call.getParameter("database");
		String role = call.getParameter("role");
		// All three parameters are required; the 400 message lists their names, not which one was
		// missing.
		if (user == null || database == null || role == null) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "user, database, role");
		}
		ChangeApi changeApi = new ChangeApi(new PTError());
		try {
			// A new ChangeApi with its own PTError is made per call; activation errors become 401
			// carrying the API's message.
			return changeApi.getActiveUserInfo(changeApi.activateUser(user, database, null, role));
		} catch (CcmApiException e) {
			throw new RestException(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
		}
	}
}
