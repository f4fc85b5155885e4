package com.torlavex.cs.util.velocitytools;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

/**
 * Escapes and resource strings for Velocity templates, put in the context as "tool".
 */
public class VelocityTool {
	public String html(String value) {
		return PTUtility.createValidHtmlString(value);
	}

	public String js(String value) {
		return StringUtils.valueToJSString(value);
	}

	public String url(String value) {
		return PTUtility.urlEscape(value);
	}

	public String resource(String key) {
		return PTUtility.getStringProvider().getResourceString(key);
	}
}
