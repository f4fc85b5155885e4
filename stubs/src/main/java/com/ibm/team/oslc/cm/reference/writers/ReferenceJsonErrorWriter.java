/*
 * Stand-in for the outside OSLC reference library's ReferenceJsonErrorWriter: writes an error as
 * a JSON object with oslc:statusCode and oslc:message.
 */
package com.ibm.team.oslc.cm.reference.writers;

import com.ibm.json.java.JSONObject;
import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.response.writer.ErrorWriter;

import java.io.IOException;

public class ReferenceJsonErrorWriter implements ErrorWriter
{
	public String[] getContentTypes() {
		return new String[] { "application/json", "application/x-oslc-cm-change-request+json" };
	}

	public boolean supports(RestCall call) {
		return true;
	}

	public void sendError(RestCall call, RestException error) throws IOException {
		call.getServletResponse().setContentType("application/json");
		call.getServletResponse().setCharacterEncoding("UTF-8");
		JSONObject o = new JSONObject();
		o.put("oslc:statusCode", String.valueOf(error.getStatus()));
		o.put("oslc:message", error.getMessage());
		o.serialize(call.getServletResponse().getWriter());
	}
}
