package com.torlavex.cs.util.velocitytools;

import java.io.StringWriter;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

import com.torlavex.cs.util.PTUtility;

/**
 * Merges Velocity templates, which are loaded from the forms folder.
 */
public final class VelocityUtils {
	private VelocityUtils() {
	}

	/** The template, named relative to the forms folder, merged with the context. */
	public static String mergeAsString(VelocityContext context, String templateName) throws Exception {
		String charSet = PTUtility.getSystemData() == null ? "UTF-8" : PTUtility.getSystemData().GetJavaStringCharSet();
		Template template = Velocity.getTemplate(templateName, charSet);
		StringWriter writer = new StringWriter();
		template.merge(context, writer);
		return writer.toString();
	}
}
