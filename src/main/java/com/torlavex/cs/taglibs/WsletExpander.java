/*
 * Expands the tag body as a template: doAfterBody takes the buffered body text, evaluates it with
 * TemplateParser against name/value pairs built from the request's user, and prints the result to
 * the enclosing writer.
 */
package com.torlavex.cs.taglibs;

import com.torlavex.cs.api.User;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.wslet.TemplateParser;
import com.torlavex.cs.wslet.WsletException;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;

public class WsletExpander extends BodyTagSupport {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(WsletExpander.class);

	public int doAfterBody() throws JspTagException {
		BodyContent body = getBodyContent();
		String template = body.getString();
		// Clearing the buffer keeps the raw template out of the page, so only the expanded text is
		// written.
		body.clearBody();
		// Keep the error object
		PTError err = new PTError();
		// and what we put in it can't be printed to output, but it has to go
		// in the log...
		User u = (User) pageContext.getAttribute("user",
				PageContext.REQUEST_SCOPE);
		Hashtable<String, Object> nvPairs = new Hashtable<String, Object>();
		nvPairs.put("PT_ERROR", err);
		// User entries are added only when the request carries a user; PT_ERROR is always present.
		if (u != null) {
			nvPairs.put("token", u.getToken());
			nvPairs.put("role", u.getRole());
			nvPairs.put("user", u.getUserName());
			nvPairs.put("database", u.getDatabase());
			nvPairs.put("userInfo", u);
		}
		TemplateParser parser = new TemplateParser();
		try {
			JspWriter out = body.getEnclosingWriter();
			out.print(parser.evaluate(nvPairs, template));
		} catch (WsletException e) {
			throw new JspTagException("WsletExpander parse exception: "
					+ e.getMessage());
		} catch (IOException io) {
			throw new JspTagException("WsletExpander IO exception: "
					+ io.getMessage());
		}
		// Fatal errors the template recorded in err go to the log, not the page.
		if (err.isFatalError()) {
			LOG.error(err.getMessage());
		}
		// Returning SKIP_BODY evaluates the body only once.
		return SKIP_BODY;
	}
}
