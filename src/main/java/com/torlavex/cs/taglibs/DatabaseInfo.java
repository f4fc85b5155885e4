/*
 * Custom JSP tag that looks up a database entry by name through the ServiceLocator's provider and
 * selects one property of it. The value can be HTML-encoded, then it is either printed or stored
 * as a page attribute named by var. When no entry is found, the database name itself is used.
 * property and database are evaluated as EL before use.
 */
package com.torlavex.cs.taglibs;

import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

/**
 * This tag fetches the alias, description, database id or enabled state of a database, optionally escaped
 */
public class DatabaseInfo extends TagSupport 
{
	private static final long serialVersionUID = 1L;
	private String property;
	private String var;
	private String database;
	private boolean escape;

	enum DatabaseProperties
	{
		ALIAS, DESCRIPTION, DATABASE_DBID, ENABLED;
	}

	@Override
	public int doStartTag() throws JspException
	{
		evaluateExpressions();

		// The property name is checked before the lookup, so a bad name throws
		// IllegalArgumentException even for an unknown database.
		DatabaseProperties properties = DatabaseProperties.valueOf(property);
        DatabaseEntry databaseEntry = ServiceLocator.databaseInfoProvider().getDatabase(database); 
		String result = "";

		if (null != databaseEntry)
		{
			switch (properties)
			{
				case ALIAS : result = databaseEntry.getLabel(); break;
				case DESCRIPTION : result = databaseEntry.getDescription(); break;
				case DATABASE_DBID : result = databaseEntry.getDbid(); break;
				// ENABLED is rendered as the string "true" or "false".
				case ENABLED : result = String.valueOf(databaseEntry.isEnabled()); break;
			}
		} else {
			// unknown database: fall back to the name passed in
			result = database;
		}
			
		// Escaping happens before the output choice, so printed and stored values are encoded
		// alike.
		if (escape)
		{
			result = StringUtils.encodeString(result, "HTML");
		}
		
		if (var == null)
		{
			try
			{
				pageContext.getOut().print(result);
			}
			catch (IOException e)
			{
				throw new JspTagException(e.getMessage());
			}
		}
		else
		{
			// Stores the value in page scope and prints nothing. Under the JSP rules, a null
			// result removes the attribute instead.
			pageContext.setAttribute(var, result);
		}

		return SKIP_BODY;
	}

	public void setEscape(String escapeValue)
	{
		this.escape = Boolean.valueOf(escapeValue);
	}

	public void setProperty(String property)
	{
		this.property = property;
	}

	public void setDatabase(String database)
	{
		this.database = database;
	}

	public void setVar(String var)
	{
		this.var = var;
	}

	/**
	 * var and escape are used exactly as set, without EL evaluation.
	 */
	private void evaluateExpressions() throws JspException
	{
		if (property != null)
		{
			property = (String) ExpressionEvaluatorManager.evaluate("property", property, String.class, this, pageContext);
		}
		if (database != null)
		{
			database = (String) ExpressionEvaluatorManager.evaluate("database", database, String.class, this, pageContext);
		}
	}
}
