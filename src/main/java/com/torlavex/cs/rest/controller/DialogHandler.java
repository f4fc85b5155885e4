/*
 * Serves the "dialog" URI segment below the role handler. GET forwards the servlet request inside
 * this web application to one of the HTML dialog pages, and POST records prefilled CR attribute
 * values and answers with a Location header. The two methods share the PrefilledSubmits store:
 * doPostResource puts an entry under a fresh random UUID, and doGetResource looks its resource id
 * up in that store before any other dialog name. Role and token for every target URL come from the
 * UserInfo that MultiAuthHandler keeps on the request, so authentication must have run first.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormData;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.ModifiedRestCr;
import com.torlavex.cs.rest.ResourceReaderRegistry;
import com.torlavex.cs.rest.RestConverter;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * API to display HTML dialogs to create a new CR.  The syntax is
 * "/dialog/"  followed by:
 *
 * <ul>
 * <li> Dialogs for creating a new CR in a specific state: "START_HERE2_TRANSITION_NAME"
 * where TRANSITION_NAME is one of the submission transitions listed in the
 * services file.</li>
 * <li> A dialog to select an existing CR:  "select"</li>
 * </ul>
 *
 * A POST stores prefilled submit values and answers with the location of
 * the matching submit dialog.
 */
@Version("%full_filespec: DialogHandler.java,12.2.4:java:W#1 %")
public class DialogHandler extends MultiAuthHandler {

    /**
     * Individual dialogs accept GET and POST; the collection list is empty, so
     * getAllowedMethodsCollection reports no methods for the bare "/dialog" segment.
     */
    public static final RestCall.HttpMethod[] RESOURCE_METHODS   = {RestCall.HttpMethod.GET, RestCall.HttpMethod.POST};
    public static final RestCall.HttpMethod[] COLLECTION_METHODS = {};

    /**
     * readersV1 parses OSLC V1 POST bodies, and converterV2 is used for every other version.
     */
    private final ResourceReaderRegistry readersV1;
    private final ProcessService processService;
    private final PrefilledSubmits prefilledSubmits;
    private final RestConverter converterV2;

    public DialogHandler(RoleHandler roleHandler,
            ResourceReaderRegistry readersV1,
            RestConverter converterV2,
            PrefilledSubmits prefilledSubmits,
            ProcessService processService)
    {
        this.readersV1 = readersV1;
        this.processService = processService;
        this.prefilledSubmits = prefilledSubmits;
        this.converterV2 = converterV2;
        // Places this handler beneath the role handler in the URI handler tree, so a dialog URI
        // carries the database and role segments that validCredentials resolves.
        this.setParentHandler(roleHandler);
    }

    /**
     * A servlet forward dispatches inside this web application with the same request and response,
     * so the client gets the dialog content at its original URL rather than a redirect; the
     * response must not be committed yet.
     */
    private static void forward(RestCall call, String url)
            throws ServletException, IOException
    {
        call.getServletRequest().getRequestDispatcher(url)
                .forward(call.getServletRequest(), call.getServletResponse());
    }

    /**
     * Every user value goes through RestUrls.encode before it is joined in, so characters in the
     * token cannot split the query string.
     */
    private static String makeQuickSearchUrl(UserInfo userInfo)
    {
        return
                "/quick_search_ui.do?token=" + RestUrls.encode(userInfo.getToken());
    }

    /**
     * The dialog name is passed unchanged as the submit form, e.g. resourceId "START_HERE2X" with
     * role r and token t gives "...&CCM_SUBMIT_FORM=START_HERE2X&role=r&token=t" when encode
     * leaves those values as they are.
     */
    private static String makeSubmitUrl(UserInfo userInfo, String resourceId)
    {
        return
                "/PTweb?ACTION_FLAG=frameset_form" +
                "&TEMPLATE_FLAG=DialogSubmit" +
                "&CCM_SUBMIT_FORM=" + RestUrls.encode(resourceId) +
                "&role=" + RestUrls.encode(userInfo.getRole()) +
                "&token=" + RestUrls.encode(userInfo.getToken());
    }

    /**
     * Builds the same URL as makeSubmitUrl plus a trailing prefill parameter carrying the store
     * key, and takes the form name from the stored entry rather than from the request path.
     */
    private String makePrefilledSubmitUrl(UserInfo userInfo,
            String submitForm,
            String key)
    {
        return
                "/PTweb?ACTION_FLAG=frameset_form" +
                "&TEMPLATE_FLAG=DialogSubmit" +
                "&CCM_SUBMIT_FORM=" + RestUrls.encode(submitForm) +
                "&role=" + RestUrls.encode(userInfo.getRole()) +
                "&token=" + RestUrls.encode(userInfo.getToken()) +
                "&prefill=" + RestUrls.encode(key);
    }

    @Override
    public void doGetResource(RestCall call, String resourceId) throws Exception
    {
        // getUserInfo throws a 401 RestException when no user can be established, so none of the
        // branches below runs unauthenticated.
        UserInfo userInfo = getUserInfo(call);
        // A prefilled submit stored under this id takes precedence.
        // If there is none, then properly handle the resourceId.
        PrefilledSubmits.Prefilled prefill = prefilledSubmits.get(resourceId);
        // Because of the else-if order, a stored key wins over both the "select" name and the
        // "START_HERE2" prefix; keys are random UUID strings, so they do not match those names in
        // practice.
        if(prefill != null) {
            forward(call, makePrefilledSubmitUrl(userInfo, prefill.getSubmitName(), resourceId));
        } else if("select".equals(resourceId)) {
            forward(call, makeQuickSearchUrl(userInfo));
        } else if(resourceId.startsWith("START_HERE2")) {
            forward(call, makeSubmitUrl(userInfo, resourceId));
        } else {
            StringBundle bundle = StringBundle.forName("52_patch");
            // Any other id gives 404, with a localized message that includes the requested id.
            throw new RestException(HttpServletResponse.SC_NOT_FOUND, bundle.getResourceString("unknownDialogX", resourceId));
        }
    }

    @Override
    public void doPostResource(RestCall call, String resourceId)
            throws Exception
    {
        // V1 bodies are read by the V1 reader registry into a ModifiedRestCr; every other version
        // goes through the generic content reader and CrHandler2.getAttributeFormAndLinks, and
        // only the FormData returned by getA is kept.
        RestCall.OslcVersion version = call.getVersion();
        CrProcess process = processService.getProcess();
        if(version == RestCall.OslcVersion.V1) {
            ModifiedRestCr rcr = readersV1.getResourceReader(call)
                    .buildSingleCrForm(call.getServletRequest().getReader(), process);
            // The URL points to a resource on this server that is created via an HTML form.
            String id = UUID.randomUUID().toString();
            // The POST's own resource id is stored as the submit dialog name, paired with the
            // parsed attributes, under the new UUID.
            prefilledSubmits.put(id, new PrefilledSubmits.Prefilled(resourceId, rcr.attributes()));
            URI uri = RestUrls.forSubmitDialog(getUserInfo(call), id);
            // No body or status is set here; the client learns where the prefilled dialog is from
            // the Location header alone.
            call.getServletResponse().setHeader("Location", uri.toString());
        } else {
            FormData form = CrHandler2.getAttributeFormAndLinks(ContentHandlerRegistry.getInstance().
                    getResourceReader(call).read(call.getServletRequest().getReader()), converterV2, process).getA();
            // The URL points to a resource on this server that is created via an HTML form.
            String id = UUID.randomUUID().toString();
            prefilledSubmits.put(id, new PrefilledSubmits.Prefilled(resourceId, form));
            URI uri = RestUrls.forSubmitDialog(getUserInfo(call), id);
            call.getServletResponse().setHeader("Location", uri.toString());
        }
    }

    private static final Log log = LogFactory.getLog(DialogHandler.class);
    @Override
    public Log getLogger()
    {
        return log;
    }

    public static final String URI_COMPONENT = "dialog";

    @Override
    public String getUri()
    {
        return URI_COMPONENT;
    }

    public RestCall.HttpMethod[] getAllowedMethodsCollection()
    {
        return COLLECTION_METHODS;
    }

    public RestCall.HttpMethod[] getAllowedMethodsResource()
    {
        return RESOURCE_METHODS;
    }

    /**
     * GET requests accept only the token and the quick-search query parameter.
     */
    private final String[] VALID_GET_PARAMS = {"token", QuickSearchAction.QUERY_PARAM};

    public String[] getValidGetParameters()
    {
        return VALID_GET_PARAMS;
    }
}
