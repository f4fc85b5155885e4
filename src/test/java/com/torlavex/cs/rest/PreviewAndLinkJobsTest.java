/*
 * Starts a session layer on the shipped configuration with a cache manager, privilege provider, CR
 * process and common API. It then makes one change user active in the session table without a
 * login. One test runs UiPreviewAction against a map-backed proxy HttpServletRequest and checks
 * that the CR's attributes were copied into request attributes. The other adds a link through the
 * REST API v1 and reads it back from the CR attribute through ChangeApi.
 */
package com.torlavex.cs.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.config.SystemDataTest;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.lifecycle.ProcessServiceImpl;
import com.torlavex.cs.lifecycle.XmlProcessLoader;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.rest.consumer.RestApiFactory;
import com.torlavex.cs.session.SessionJobsTest;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.CacheManager;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CR preview and the link a friend's dialog saves, for a user past the licence check: the
 * preview with the user on the request (as the REST login leaves it), the link as
 * OAuthFriendsUtilsAjax.saveLink stores it once AjaxUtils.activateUser has checked the licence.
 */
public class PreviewAndLinkJobsTest
{
    /**
     * Set once before the tests and used by both to submit CRs and act.
     */
    private static UserInfo user;

    @BeforeClass
    public static void activeUser() throws Exception
    {
        SystemData data = SystemDataTest.loadShippedConfiguration();
        SessionJobsTest.startSessionLayer(data);
        // Ehcache's CacheManager.create returns the shared singleton manager, so every user in
        // this JVM gets the same instance.
        ServiceLocator.setCacheManager(CacheManager.create());
        ServiceLocator.setCmPrivilegeProvider(new CmPrivilegeProvider());
        PTUtility.setCRProcessSecurity(new CrProcessSecurity());
        ProcessServiceImpl process = new ProcessServiceImpl(new File(PTUtility.getSystemDir()), new XmlProcessLoader());
        process.loadProcess();
        ServiceLocator.setProcessService(process);
        ServiceLocator.setCommonApi(new CommonApi(data));
        ServiceLocator.setDatabaseInfoProvider(new DatabaseInfoProvider());
        String db = data.GetDefaultDatabase();
        user = UserInfo.forChangeUser("User", "alice", db, db);
        // Made active directly in the user table, so later calls by this user's token find an
        // active session.
        PTUtility.getSessionTable().getUserTable().makeUserActive(user);
    }

    private static String submitCr(String synopsis) throws Exception
    {
        FormData fd = new FormData();
        fd.addAttribute(new FormAttribute("problem_synopsis", synopsis, true));
        return ServiceLocator.commonApi().submit(user, "entered", fd);
    }

    @Test
    public void previewShowsTheCr() throws Exception
    {
        final String cr = submitCr("keyboard sticks");
        final Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("userInfo", user);
        // The proxy answers problem_number with the submitted CR id. getAttribute and setAttribute
        // share the map, so the test can read what the action set. Every other method returns
        // null, which makes a call to any method with a primitive return type fail with
        // NullPointerException.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter": return "problem_number".equals(args[0]) ? cr : null;
                        case "getAttribute": return attributes.get(args[0]);
                        case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                        default: return null;
                    }
                });
        ActionMapping mapping = new ActionMapping();
        mapping.addForwardConfig(new ActionForward("success", "/preview.jsp", false));
        // The form and response are passed as null, so this path must not touch either.
        new UiPreviewAction().execute(mapping, null, request, null);
        assertEquals("keyboard sticks", attributes.get("problem_synopsis"));
        assertEquals("entered", attributes.get("crstatus"));
    }

    @Test
    public void savedLinkIsStored() throws Exception
    {
        String cr = submitCr("see the defect");
        // The CR's URL is built from its id; one link with a target and a label is added under
        // relatedChangeRequests, checked against the loaded process.
        RestApiFactory.getInstance().restApiV1().addLinks(user, "http://localhost/change/oslc/cr/" + cr,
                "relatedChangeRequests", Collections.singletonList(new Link(URI.create("http://friend/defect/7"), "Defect 7")),
                ServiceLocator.processService().getProcess());
        String links = new ChangeApi(new PTError()).ccmGetCRAttributeValue(user.getToken(), cr, "relatedChangeRequests");
        // The full attribute value is the failure message, so a missing link shows what was
        // stored.
        assertTrue(links, links.contains("http://friend/defect/7"));
    }
}
