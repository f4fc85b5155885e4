package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.actions.ActionUtils;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for showing a preview of a change request.
 */
@Version("%full_filespec: UiPreviewAction.java,1:java:W#2 %")
public class UiPreviewAction extends Action
{
    /**
     * Process the specified HTTP request, and create the corresponding HTTP
     * response (or forward to another web component that will create it).
     * Return an <code>ActionForward</code> instance describing where and how
     * control should be forwarded, or <code>null</code> if the response has
     * already been completed.
     *
     * @param mapping The ActionMapping used to select this instance.
     * @param form The optional form bean for this request (if any).
     * @param request The HTTP request we are processing.
     * @param response The HTTP response we are creating.
     *
     * @exception Exception if the application business logic throws an
     * exception.
     */
    public ActionForward execute(ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response) throws Exception
    {
        // Use the UserInfo attached to the request, or else activate the
        // user from the token parameter.
        UserInfo user = ( UserInfo ) request.getAttribute( "userInfo" );

        if( user == null )
        {
            try
            {
                user = ActionUtils.activateUser( request.getParameter( "token" ) );
            }
            catch( CcmApiException e )
            {
                return ActionUtils.getSystemFailureForward( mapping, request, e.getMessage() );
            }
        }

        String cr = request.getParameter( "problem_number" );
        // Check for forwarded attribute:
        if( cr == null )
        {
            cr = ( String ) request.getAttribute( "problem_number" );
        }

        boolean includeDescription = "large".equals( request.getParameter( "hover" ) );
        CrProcess process = ServiceLocator.processService().getProcess();

        List<String> attNames = includeDescription ? Arrays.asList( new String[] {    "problem_synopsis",
                                                                        "oslc_cm:status",
                                                                        "change:release",
                "problem_description" } ) : Arrays.asList( new String[] { "problem_synopsis",
                                                                          "oslc_cm:status",
                                                                          "change:release" } );

        FormData fd =
            ServiceLocator.commonApi().getAttributes( user, cr, attNames, process );

        request.setAttribute( "problem_number", cr );

        FormAttribute att = fd.getAttribute( "problem_synopsis" );
        if( att != null && ! PTUtility.isNullOrEmpty( att.getValue() ) )
        {
            request.setAttribute( "problem_synopsis", att.getValue() );
        }
        att = fd.getAttribute( "crstatus" );
        if( att != null && ! PTUtility.isNullOrEmpty( att.getValue()  ) )
        {
            request.setAttribute( "crstatus", att.getValue() );
            request.setAttribute("crstatusLabel", PTUtility.getStringProvider()
                .getResourceString("labelX",
                    process.getAttributeDef("crstatus").getAlias()));
        }
        att = fd.getAttribute( "release" );
        if( att != null && ! PTUtility.isNullOrEmpty( att.getValue()  ) )
        {
            request.setAttribute( "release", att.getValue() );
            request.setAttribute("releaseLabel", PTUtility.getStringProvider()
                .getResourceString("labelX",
                    process.getAttributeDef("release").getAlias()));
        }
        att = fd.getAttribute( "problem_description" );
        if( att != null && ! PTUtility.isNullOrEmpty( att.getValue() ) )
        {
            String descr = att.getType().equals( "CCM_EXTENDED_TEXT" )
                ? att.getValue()
                : StringUtils.encodeString( att.getValue(), "HTML" );
            request.setAttribute( "problem_description", descr );
        }

        request.setAttribute( "user", new User( user ) );

        return mapping.findForward( "success" );
    }
}
