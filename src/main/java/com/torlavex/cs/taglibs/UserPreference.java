package com.torlavex.cs.taglibs;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.StringUtils;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

public class UserPreference extends TagSupport {
    private static final long serialVersionUID = 1L;
    private String value; // name of the preference
    private String evaluatedValue; // preference name after expression evaluation
    private String var; // the name of the variable to create in scope to reference user profile value
    private String defaultValue; // to use when the value is not found in the user profile
    private boolean escape = false; // whether to convert HTML/JS chars when printing to page
        
    public int doStartTag() throws JspException {
        // Only the preference name is evaluated as an expression. defaultValue and var are used as
        // given.
        evaluateExpressions();
        
        // Get info about current user
        User userObj = (User)pageContext.getAttribute("user", PageContext.REQUEST_SCOPE);
        UserInfo aUser=null;
        try {
            // Any failure here, including a request with no "user" attribute, is reported as
            // "Unable to validate user."
            aUser = new CcmApi().GetActiveUserInfo(userObj.getToken());
        } catch (Exception e1) {
            throw new JspException("Unable to validate user.");
        } 

        //Retrieve proper value from Multidatabase profile
    	String returnValue = UserPreferenceMgr.getUserProfileValue(aUser, evaluatedValue, defaultValue);

        // When var is set, the value is stored in page scope unescaped and nothing is printed. The
        // escape setting applies only to printed output.
        if (var != null) {
            // set a variable with the value
            pageContext.setAttribute(var, returnValue);
        } else { 
            if (escape)
                returnValue = StringUtils.valueToJSString(returnValue);
            
            // print tag out as HTML, return value...
            try {
                pageContext.getOut().print(returnValue);
            } catch (IOException e) {
                throw new JspTagException(e.getMessage());
            }
        }
        
        return SKIP_BODY;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setEscape(String escape) {
        // Anything other than "true" in any case, including null, turns escaping off.
        this.escape = Boolean.valueOf(escape);
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setVar(String var) {
        this.var = var;
    }

    private void evaluateExpressions() throws JspException {
        evaluatedValue = value;
        if (value != null) {
            evaluatedValue = (String) ExpressionEvaluatorManager.evaluate("value", value, String.class, this, pageContext);
        }
    }
}
