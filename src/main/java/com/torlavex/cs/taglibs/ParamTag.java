package com.torlavex.cs.taglibs;

import javax.servlet.jsp.JspException;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;
import org.apache.taglibs.standard.tag.common.fmt.ParamSupport;

public class ParamTag extends ParamSupport
{
	/** Make the compiler happy */
    private static final long serialVersionUID = 1L;
    
    /**
	 * Really the same as the super class. We need access to this variable
	 * such that we can evaluate potential EL expressions contained in the
	 * variable.
	 */
    private String localValue;

    /**
	 * Evaluates all EL expressions contained in variable prior to passing
	 * to the super classes <code>doStartTag()</code> method.
	 */
    @Override
    public int doStartTag() throws JspException
    {
		evaluateExpressions();
		return super.doStartTag();
    }

    /**
	 * Sets the String representation of the value; EL is evaluated when the
	 * tag starts.
	 *
	 * @param value The String representation of the value
	 */
    public void setValue(String value)
    {
    	localValue = value;
    }

    /**
     * Evaluates the expressions contained within the attributes of the tag.
     * This is important because often a properties value will contain an
     * expression that needs to be evaluated.  The best way to find out if an
     * attribute (that can be of the type <code>String</code>) has an
     * expression associated with it, is to evaluate it.  The
     * <code>ExpressionEvaluatorManager</code> properly handles this for us
     * by evaluating the expression in the context of the tag.
     *
     * @exception JspException thrown by
     *                         <code>ExpressionEvaluatorManager.evaluate</code>
     */
    private void evaluateExpressions() throws JspException
    {
    	if (localValue != null)
    	{
    		value = ExpressionEvaluatorManager.evaluate("value", localValue, String.class, this, pageContext);
    	}
    }
}
