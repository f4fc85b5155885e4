package com.torlavex.cs.wslet;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Turns the text of one template wslet, &lt;!-- WSLET CODE=Name KEY=value KEY="a value" FLAG
 * /WSLET --&gt;, into an instance of the wslet class Name of this package with the KEY values as
 * its local parameters (a key without a value gets "").
 */
public class WsletParser
{
	private static final Logger log = Logger.getLogger(WsletParser.class);

	private static final Pattern PARAM_TAG = Pattern.compile("<!--\\s*PARAM\\s+NAME\\s*=\\s*(\\S+?)(?:\\s+VALUE\\s*=\\s*(\"[^\"]*\"|'[^']*'|\\S+?))?\\s*-->", Pattern.CASE_INSENSITIVE);
	private static final Pattern PARAM = Pattern.compile("([^\\s=]+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|\\S+))?");

	public Wslet wslet(String code) throws WsletException
	{
		String body = code.trim();
		// drop the delimiters
		body = body.substring("<!-- WSLET".length());
		int end = body.toUpperCase().lastIndexOf("/WSLET");
		if (end >= 0)
			body = body.substring(0, end);
		if (body.endsWith("-->"))
			body = body.substring(0, body.length() - 3);
		// the form with parameter tags: <!-- WSLET CODE=Name --> <!-- PARAM NAME=KEY VALUE=value --> ... <!-- /WSLET -->
		Matcher tag = PARAM_TAG.matcher(body);
		StringBuffer flat = new StringBuffer();
		while (tag.find())
			tag.appendReplacement(flat, Matcher.quoteReplacement(" " + tag.group(1) + (tag.group(2) == null ? "" : "=" + tag.group(2)) + " "));
		if (flat.length() > 0)
			body = tag.appendTail(flat).toString().replace("<!--", " ").replace("-->", " ");

		Hashtable<String, String> params = new Hashtable<String, String>();
		String name = null;
		Matcher m = PARAM.matcher(body);
		while (m.find())
		{
			String key = m.group(1);
			String value = m.group(2) == null ? "" : m.group(2);
			if (value.length() >= 2 && (value.startsWith("\"") || value.startsWith("'")))
				value = value.substring(1, value.length() - 1);
			if (key.equalsIgnoreCase("CODE") && name == null)
				name = value;
			else
				params.put(key, value);
		}
		if (name == null || name.length() == 0)
			throw new WsletException("Malformed wslet: no CODE in " + code);
		try
		{
			Wslet wslet = (Wslet) Class.forName(Wslet.class.getPackage().getName() + "." + name).newInstance();
			wslet.setLocalParams(params);
			return wslet;
		}
		catch (Exception e)
		{
			log.info("WsletParser: cannot create wslet " + name + ": " + e);
			throw new WsletException("Unknown wslet: " + name);
		}
	}
}
