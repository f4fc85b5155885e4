package com.torlavex.cs.actions;

import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * An action for a logged-in user: the request's token is activated (with its licence check)
 * before executeForUser runs; an obsolete token or a refused licence ends at the failure page.
 */
public abstract class TokenBasedAction extends Action
{
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        UserInfo userInfo;
        try
        {
            userInfo = ActionUtils.activateUser(request.getParameter("token"));
        }
        catch (CcmApiException e)
        {
            return ActionUtils.invalidToken(mapping, request);
        }
        catch (LicensingException e)
        {
            return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
        }
        return executeForUser(userInfo, mapping, form, request, response);
    }

    public abstract ActionForward executeForUser(UserInfo userInfo, ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception;
}
