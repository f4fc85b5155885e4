/*
 * Custom JSP tag that evaluates its value attribute as EL and prints it converted by
 * StringUtils.valueToJSString, skipping its body.
 */
package com.torlavex.cs.taglibs;

import com.torlavex.cs.util.StringUtils;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

public class JavaScriptEscape extends TagSupport 
{
	private static final long serialVersionUID = 1L;
	private String value;

	@Override
	public int doStartTag() throws JspException
	{
		evaluateExpressions();
		try
		{
			pageContext.getOut().print(StringUtils.valueToJSString(value));
		}
		catch (IOException e)
		{
			throw new JspTagException(e.getMessage());
		}
		return SKIP_BODY;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	private void evaluateExpressions() throws JspException
	{
		// A value that was never set stays null and is passed to valueToJSString as null.
		if (value != null)
		{
			value = (String) ExpressionEvaluatorManager.evaluate("value", value, String.class, this, pageContext);
		}
	}
}
