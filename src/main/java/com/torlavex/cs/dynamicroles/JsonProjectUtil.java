/*
 * Builds a small JSON object with success and message, plus isAdmin in the second variant, and
 * writes it straight to the servlet response as UTF-8 JSON. Both public methods end in send, whose
 * null return lets a Struts action return it as its forward.
 */
package com.torlavex.cs.dynamicroles;

import com.ibm.json.java.JSONObject;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * Writes the JSON answer of the project actions: {"success": ..., "message": ...} (and "isAdmin").
 */
public class JsonProjectUtil
{
	/**
	 * The suppression covers the put calls on the raw JSONObject type, which raise unchecked
	 * warnings.
	 */
	@SuppressWarnings("unchecked")
	public static ActionForward sendJsonResult(boolean success, String message, HttpServletResponse response) throws IOException
	{
		JSONObject result = new JSONObject();
		result.put("success", success);
		result.put("message", message);
		return send(result, response);
	}

	@SuppressWarnings("unchecked")
	public static ActionForward sendJsonResultWithIsAdmin(boolean success, String message, boolean isAdmin, HttpServletResponse response)
			throws IOException
	{
		JSONObject result = new JSONObject();
		result.put("success", success);
		result.put("message", message);
		result.put("isAdmin", isAdmin);
		return send(result, response);
	}

	/** The answer is written here, so no forward follows. */
	private static ActionForward send(JSONObject result, HttpServletResponse response) throws IOException
	{
		// Content type and encoding are set before getWriter, because the writer's charset is
		// fixed once it has been obtained.
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		result.serialize(response.getWriter());
		return null;
	}
}
