/*
 * Custom JSP tag that prints the Java charset name configured in system data and skips its body. A
 * write failure becomes a JspTagException that carries only the message.
 */
package com.torlavex.cs.taglibs;

import com.torlavex.cs.util.PTUtility;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This tag fetches the charset used by the application
 */
public class CharEncoding extends TagSupport
{
	private static final long serialVersionUID = 1L;

	@Override
	public int doStartTag() throws JspTagException
	{
		try
		{
			String encoding = PTUtility.getSystemData().GetJavaStringCharSet();
			pageContext.getOut().print(encoding);
		}
		catch (IOException e)
		{
			throw new JspTagException(e.getMessage());
		}
		return SKIP_BODY;
	}
}
