/*
 * Shared helpers for the Struts actions: forward lookup with a fallback, placing error and
 * information messages on the request, and turning a session token into a licensed user. The
 * forward name constants here must match forward names in each action mapping. Messages are looked
 * up by resource key through the system data, with optional format arguments.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ActionUtils 
{
    final static String SYSTEM_FAILURE = "systemFailure";
    final static String BLOCK_MESSAGE = "blockMessage";
    final static String BLOCK_SUCCESS = "blockSuccess";
    final static String GENERAL_SCUCCESS = "generalSuccess";
    final static String GENERAL_FAILURE = "generalFailure";
    final static String INFORMATION_MESSAGE = "informationMessage";
    final static String SUCCESS = "success";
    final static String LOGIN_FAILURE = "loginFailure";

    
    /**
     * True for null, empty or whitespace-only input, e.g. "  " counts as missing.
     */
    static boolean isMissing(String param)
    {
        return param == null || param.trim().equals("");
    }
    
    /**
     * If the mapping lacks the named forward, falls back to the blockMessage forward and stores an
     * "unknownActionForward" error naming the requested forward, so a misconfigured name shows a
     * message instead of a null forward.
     */
    public static ActionForward validateFoward(String fwdName, ActionMapping mapping, HttpServletRequest request)
    {
        ActionForward fwd = mapping.findForward(fwdName);
        if (fwd == null)
        {
            fwd = mapping.findForward(BLOCK_MESSAGE);
            setErrorMessage(request, "unknownActionForward", fwdName);
        }
        return fwd;
    }
    
    public static ActionForward invalidToken(ActionMapping mapping, HttpServletRequest request)
    {
        return getSystemFailureForward(mapping, request, PTUtility.getSystemData().getResourceString("tokenObsolete"));
    }
    
    public static ActionForward getSystemFailureForward(ActionMapping mapping, HttpServletRequest request, String msg)
        {
        // Storing the message as an Exception under the standard JSP exception attribute lets the
        // system-failure page display it like a page error.
        request.setAttribute("javax.servlet.jsp.jspException", new Exception(msg));
        return mapping.findForward(SYSTEM_FAILURE);
    }
    
    public static ActionForward getGeneralFailure(ActionMapping mapping, HttpServletRequest request, String msg)
    {
        request.setAttribute("errorMessage", msg);
        return mapping.findForward(GENERAL_FAILURE);
    }

    public static void setErrorMessage(HttpServletRequest request, String msgKey, Object... msgArgs)
    {
        request.setAttribute("errorMessage", PTUtility.getSystemData().getResourceString(msgKey, msgArgs));
                    }
    
    static void setInformationMessage(HttpServletRequest request, String msgKey, Object... msgArgs)
    {
        request.setAttribute(INFORMATION_MESSAGE, PTUtility.getSystemData().getResourceString(msgKey, msgArgs));
    }
    
    /**
     * Looks up the user for the token first, then runs the license check; either failure
     * propagates as its checked exception, and no user is returned unless both pass.
     */
    public static UserInfo activateUser(String token)
    throws CcmApiException, LicensingException
    {
        UserInfo adminUser = new CcmApi().GetActiveUserInfo(token);
        adminUser.performLicenseCheck();
        return adminUser;
    }
    
    
}
