package com.torlavex.cs.taglibs;

import javax.servlet.jsp.JspException;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

/**
 * Handles retrieving resource strings from the resource file and outputting
 * them. An associated ParamTag is provided
 * to allow for expandable parameters to allow for dynamic text displays.
 *
 *  <br/><br/><b>Optional Attributes</b>
 *  <table border="1" cellspacing="0">
 *  <tr>
 *      <td class="FormLabel"><b>Attribute  </b></td>
 *      <td class="FormLabel"><b>Description</b></td>
 *  </tr>
 *
 *  <tr>
 *      <td valign="top" class="FormLabel">key</td>
 *      <td valign="top">The resource string's key.</td>
 *  </tr>
 *
 *  <tr>
 *      <td valign="top" class="FormLabel">bundle</td>
 *      <td valign="top">The bundle name of the resource.</td>
 *  </tr>
 *  </table>
 *
 */
public class ResourceTag extends ResourceSupporter
{
	/** Added to make compiler happy */
	private static final long serialVersionUID = 1L;

	/** The key to the resource string */
    private String key;

    /** The bundle the resource resides in */
    private String bundle;

    /**
     * We override this method to guarantee EL evaluation for parameters.
     */
    @Override
    public int doStartTag() throws JspException
    {
		evaluateExpressions();
		return super.doStartTag();
    }

     /** Sets the resource key. */
	public void setKey(String key)
    {
        this.key = key;
    }

    /** Sets the bundle name. */
    public void setBundle(String bundle)
    {
        this.bundle = bundle;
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
        if (key != null)
        {
        	keyName = (String) ExpressionEvaluatorManager.evaluate("key", key, String.class, this, pageContext);
        }
        if (bundle != null)
        {
        	bundleName = (String) ExpressionEvaluatorManager.evaluate("bundle", bundle, String.class, this, pageContext);
        }
    }
}
