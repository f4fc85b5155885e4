package com.torlavex.cs.util.velocitytools;

import java.io.File;
import java.util.Hashtable;

import org.apache.log4j.Logger;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.wslet.TemplateParser;

/**
 * Lets a Velocity template include a forms template with its wslets expanded for the user of
 * the token, put in the context as "ptIncludeTool".
 */
public class PtIncludeTool {
	private static final Logger log = Logger.getLogger(PtIncludeTool.class);
	private final String token;

	public PtIncludeTool(String token) {
		this.token = token;
	}

	/** The expanded template named relative to the forms folder; "" when it fails. */
	public String include(String templateName) {
		Hashtable<Object, Object> params = new Hashtable<Object, Object>();
		params.put("token", token);
		try {
			return new TemplateParser().evaluate(params, new File(PTUtility.getFormsDir() + templateName));
		} catch (Exception e) {
			log.error("Failed to include " + templateName, e);
			return "";
		}
	}
}
