/*
 * Tests the change server's REST handlers by calling them directly with request and response
 * objects built from java.lang.reflect.Proxy. The class setup registers the configuration, session
 * layer and services in ServiceLocator, activates one user, and builds the database, role and CR
 * handlers in the order each needs its parent. Each test fills an Exchange with headers,
 * parameters, attributes and a body, and passes the RestCall from Exchange.call to one handler
 * method. It then reads the status, the "out:" response headers and the text the handler wrote.
 * Most tests first POST a CR through create() and work on the id taken from its Location header,
 * while the 401 test goes through ChangeRestServlet.service with no user attribute.
 */
package com.torlavex.cs.rest.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.torlavex.cs.DatabaseAndRole;
import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.dbaccess.AccentApi;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.config.SystemDataTest;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.lifecycle.ProcessServiceImpl;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.lifecycle.XmlProcessLoader;
import com.torlavex.cs.session.SessionJobsTest;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.SharedPreferencesOutsourcer;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.ehcache.CacheManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST interface with the engine stand-in. The licence stand-in refuses every login, so the
 * handlers are called with the user already stored on the request, as MultiAuthHandler stores it
 * after a successful login.
 */
public class ChangeRestServletTest
{
    /**
     * A base-36 form of System.nanoTime, appended to titles so that an oslc.where on a title
     * matches only the CRs created in this run, not same-titled CRs already in the database.
     */
    private static final String STAMP = Long.toString(System.nanoTime(), 36);
    /**
     * Filled once by the class setup and read by every test. Exchange.call uses guid and the three
     * handlers to build its URL and id map.
     */
    private static String database;
    private static String guid;
    private static UserInfo user;
    private static ChangeRestServlet servlet;
    private static DatabaseHandler databaseHandler;
    private static RoleHandler roleHandler;
    private static CrHandler crHandler;

    /** One REST exchange: what the handler wrote back. */
    static class Exchange
    {
        /**
         * Holds the request headers the proxy answers from, and also the response headers the
         * handler sets, stored under an "out:" prefix.
         */
        final Map<String, String> headers = new HashMap<String, String>();
        /**
         * Answers both getParameter and getParameterMap, so oslc.where and oslc.select put here
         * reach the handler either way.
         */
        final Map<String, String> params = new HashMap<String, String>();
        /**
         * Request attributes that both the test and the handler read and write; loggedIn puts the
         * user here.
         */
        final Map<String, Object> attributes = new HashMap<String, Object>();
        /**
         * Whatever the handler prints through out ends up in body, and text() reads it back.
         */
        final StringWriter body = new StringWriter();
        final PrintWriter out = new PrintWriter(body);
        /**
         * Read through a new reader on each getReader call. It stays empty for GETs, so a handler
         * reading a body sees no content.
         */
        String requestBody = "";
        /**
         * Starts at 200, so a handler that never calls setStatus or sendError reads as 200.
         * Otherwise it holds the last code set.
         */
        int status = 200;

        /**
         * Builds a new request and response proxy bound to this exchange's maps, plus the map of
         * path ids for each handler level. id is the CR id for resource calls and null for
         * collection calls.
         */
        RestCall call(RestUriHandler last, String id)
        {
            // Always the CR collection URL of the configured database under role User, whatever id
            // is. For example, getPathInfo below yields "/db/<guid>/role/User/cr".
            final String url = "http://localhost:8080/change/oslc/db/" + guid + "/role/User/cr";
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
                    // Dispatches on the method name only, so any overloads of one name share a
                    // case.
                    switch (m.getName()) {
                        case "getHeader": return headers.get(a[0]);
                        case "getParameter": return params.get(a[0]);
                        case "getAttribute": return attributes.get(a[0]);
                        case "setAttribute": attributes.put((String) a[0], a[1]); return null;
                        case "getRequestURL": return new StringBuffer(url);
                        // Strips scheme, host and port, giving
                        // "/change/oslc/db/<guid>/role/User/cr".
                        case "getRequestURI": return url.substring("http://localhost:8080".length());
                        case "getContextPath": return "/change";
                        case "getServletPath": return "/oslc";
                        // Strips the context path "/change" and servlet path "/oslc", so
                        // getContextPath + getServletPath + getPathInfo rebuilds getRequestURI.
                        case "getPathInfo": return url.substring("http://localhost:8080/change/oslc".length());
                        // Every exchange reports GET; the tests choose POST or PUT by calling
                        // doPostCollection or doPutResource directly.
                        case "getMethod": return "GET";
                        case "getContentType": return headers.get("Content-Type");
                        case "getReader": return new BufferedReader(new StringReader(requestBody));
                        case "getParameterMap": return params;
                        default: return null;
                    }
                });
            HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getWriter": return out;
                        // setStatus and sendError both put the code first, so both land in status;
                        // the sendError message is dropped.
                        case "setStatus": case "sendError": status = (Integer) a[0]; return null;
                        // The "out:" prefix keeps a response header apart from a request header of
                        // the same name in the shared map. For example, Location is stored as
                        // "out:Location".
                        case "addHeader": case "setHeader": headers.put("out:" + a[0], (String) a[1]); return null;
                        // Reporting an uncommitted response lets a handler still set a status and
                        // headers after it has written.
                        case "isCommitted": return false;
                        default: return null;
                    }
                });
            // Gives each handler on the path its segment: the database guid, the role "User", and
            // the CR id, which may be null. The second map passed to RestCall is left empty.
            Map<RestUriHandler, String> ids = new HashMap<RestUriHandler, String>();
            ids.put(databaseHandler, guid);
            ids.put(roleHandler, "User");
            ids.put(crHandler, id);
            return new RestCall(request, response, ids, Collections.<RestUriHandler, String>emptyMap());
        }

        String text()
        {
            // Flushes so that everything printed through out is in body before it is read.
            out.flush();
            return body.toString();
        }

        /** As MultiAuthHandler.validCredentials leaves it after the login and licence check. */
        Exchange loggedIn()
        {
            // Without this attribute a handler call sees no logged-in user.
            attributes.put("com.ibm.rational.change.rest.userinfo", user);
            return this;
        }
    }

    /**
     * Order matters here: the directory and configuration come first, then the session layer and
     * the ServiceLocator services. The CR process is installed and loaded before its service is
     * registered. Only then are the database and user looked up and the handlers built.
     */
    @BeforeClass
    public static void startBehindTheLicenceCheck() throws Exception
    {
        com.torlavex.cs.ldap.DirectoryStandInTest.startDirectory(); // user settings, e.g. for listboxes
        SystemData data = SystemDataTest.loadShippedConfiguration();
        SessionJobsTest.startSessionLayer(data);
        ServiceLocator.setCacheManager(CacheManager.create());
        ServiceLocator.setSharedPreferencesOutsourcer(new SharedPreferencesOutsourcer(false));
        ServiceLocator.setCmPrivilegeProvider(new CmPrivilegeProvider());
        PTUtility.setCRProcessSecurity(new CrProcessSecurity());
        ServiceLocator.setLocalAdminService(LocalAdminService.getInstance());
        ServiceLocator.setAccentApi(new AccentApi());
        ProcessServiceImpl processService = new ProcessServiceImpl(new File(PTUtility.getSystemDir()), new XmlProcessLoader());
        // Installs the shipped CR process definition from the web application sources, then
        // loadProcess reads it so the handlers get its states and transitions.
        processService.installProcess(new File("src/main/webapp/WEB-INF/wsconfig/system/cr_process.xml"));
        processService.loadProcess();
        ServiceLocator.setProcessService(processService);
        ServiceLocator.setCommonApi(new CommonApi(data));
        ServiceLocator.setDatabaseInfoProvider(new DatabaseInfoProvider());
        ServiceLocator.setPrefilledSubmits(new PrefilledSubmits());
        // Takes the first local database name; its guid becomes the "/db/<guid>" segment of every
        // URL and the database handler's id.
        database = ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames().get(0);
        guid = ServiceLocator.databaseInfoProvider().getDatabaseGuid(database);
        // LoginUtils.authorizeOnLocalDatabase up to its licence check
        CcmApi api = new CcmApi();
        // Activates alice on that database as User. The UserInfo it returns is what loggedIn
        // places on each request.
        user = api.GetActiveUserInfo(api.activateUserAndUpdate("alice", database, database, "User", true));

        // Initialised only for the 401 test, which goes through service; the other tests use the
        // handlers built below.
        servlet = new ChangeRestServlet();
        servlet.init();
        // the part of the handler tree that init() builds for these calls
        databaseHandler = new DatabaseHandler(new com.torlavex.cs.rest.view.XmlDatabaseCatalogWriter(),
            new com.torlavex.cs.rest.view.XmlRoleCatalogWriter());
        // Each handler takes its parent, so the chain runs database, then role, then CR, matching
        // the id map in Exchange.call.
        roleHandler = new RoleHandler(databaseHandler, new com.torlavex.cs.rest.view.XmlRoleCatalogWriter(), processService);
        // A V1 and a V2 converter. V1 backs the body readers and RestApi1; V2 backs the dialogs,
        // RestApi2 and CrHandler2.
        com.torlavex.cs.rest.RestConverter conv1 = new com.torlavex.cs.rest.RestConverter(com.torlavex.cs.rest.RenameProperties.V1);
        com.torlavex.cs.rest.RestConverter conv2 = new com.torlavex.cs.rest.RestConverter(com.torlavex.cs.rest.RenameProperties.V2);
        com.torlavex.cs.rest.PropertySifter sift2 = new com.torlavex.cs.rest.PropertySifter(com.torlavex.cs.rest.RenameProperties.V2,
            new com.torlavex.cs.rest.PropertyExpander2());
        com.torlavex.cs.rest.RestQueryUtil queryUtil = new com.torlavex.cs.rest.RestQueryUtil(new com.torlavex.cs.rest.SynergyQueryGen(), data);
        // Both readers use the V1 converter, so POST and PUT bodies name properties as dc:title
        // and dc:description.
        com.torlavex.cs.rest.ResourceReaderRegistry readers = new com.torlavex.cs.rest.ResourceReaderRegistry();
        readers.addResourceReader(new com.torlavex.cs.rest.XmlResourceReader(conv1));
        readers.addResourceReader(new com.torlavex.cs.rest.JsonResourceReader(conv1));
        DialogHandler dialogHandler = new DialogHandler(roleHandler, readers, conv2, ServiceLocator.prefilledSubmits(), processService);
        // One CR handler over a V1 part and a V2 part. Both share dialogHandler, readers and
        // processService, and their RestApi objects share queryUtil.
        crHandler = new CrHandler(roleHandler,
            new CrHandler1(dialogHandler, new com.torlavex.cs.rest.RestApi1(queryUtil, ServiceLocator.commonApi(), conv1,
                new com.torlavex.cs.rest.PropertySifter(com.torlavex.cs.rest.RenameProperties.V1, new com.torlavex.cs.rest.PropertyExpander1())),
                new com.torlavex.cs.rest.OslcSchemaWriter(), processService, readers, new com.torlavex.cs.rest.AtomSchemaWriter()),
            new CrHandler2(dialogHandler, processService, new com.torlavex.cs.rest.RestApi2(queryUtil, ServiceLocator.commonApi(), conv2, sift2,
                new ShapeService()), conv2, sift2));
    }

    @org.junit.AfterClass
    public static void stop()
    {
        // Only the directory is stopped; the services registered in ServiceLocator stay in place.
        com.torlavex.cs.ldap.DirectoryStandInTest.stopDirectory();
    }

    /** POSTs a V1 JSON CR and returns its id from the Location header. */
    private static String create(String synopsis) throws Exception
    {
        Exchange post = new Exchange().loggedIn();
        post.headers.put("Content-Type", "application/json");
        // The synopsis is pasted into the JSON unescaped, so it must contain no quote or
        // backslash.
        post.requestBody = "{\"dc:title\":\"" + synopsis + "\"}";
        // A null id makes this a call on the CR collection rather than on one CR.
        crHandler.doPostCollection(post.call(crHandler, null));
        assertEquals(201, post.status);
        String location = post.headers.get("out:Location");
        // The id is the last path segment of the Location header; for example, ".../cr/17" gives
        // "17".
        return location.substring(location.lastIndexOf('/') + 1);
    }

    @Test
    public void databaseCatalogListsTheConfiguredDatabase() throws Exception
    {
        // Not logged in: this test instead sets the two pre-login attributes the database catalog
        // is built from.
        Exchange get = new Exchange();
        // as PreLoginMultiAuthHandler stores them after a successful pre-login
        get.attributes.put("com.ibm.rational.change.rest.authorized_databases", Collections.singletonList(
            new DatabaseAndRole(PTUtility.getSystemData().getDatabaseAlias(database), database, Collections.singletonList("User"), true, "", false)));
        // The database entry above lists only role User for this user.
        get.attributes.put("com.ibm.rational.change.rest.authorized_username", "alice");
        get.headers.put("Accept", "application/xml");
        databaseHandler.doGetCollection(get.call(databaseHandler, null));
        // Passing the body as the assertion message shows the whole response when the guid is
        // absent.
        assertTrue(get.text(), get.text().contains("/db/" + guid));
    }

    @Test
    public void crIsFetchedAsXmlAndAsJson() throws Exception
    {
        String id = create("fetch me");
        Exchange xml = new Exchange().loggedIn();
        xml.headers.put("Accept", "application/xml");
        // The id goes both into the RestCall's id map and as the method's own argument.
        crHandler.doGetResource(xml.call(crHandler, id), id);
        assertTrue(xml.text(), xml.text().contains("fetch me"));
        Exchange json = new Exchange().loggedIn();
        json.headers.put("Accept", "application/json");
        crHandler.doGetResource(json.call(crHandler, id), id);
        // (?s) lets .* span lines; the body must start, after whitespace, with a JSON object
        // holding dc:title "fetch me".
        assertTrue(json.text(), json.text().matches("(?s)\\s*\\{.*\"dc:title\"\\s*:\\s*\"fetch me\".*"));
    }

    @Test
    public void v2GetWithTheDefaultPropertiesReturnsTitleAndState() throws Exception
    {
        String id = create("v2 default " + STAMP);
        Exchange get = new Exchange().loggedIn();
        // RDF/XML plus OSLC-Core-Version 2.0 asks for the version 2 representation, with no
        // oslc.select naming properties.
        get.headers.put("Accept", "application/rdf+xml");
        get.headers.put("OSLC-Core-Version", "2.0");
        crHandler.doGetResource(get.call(crHandler, id), id);
        // "entered" is the state a newly created CR is in, so the default properties must include
        // the state.
        assertTrue(get.text(), get.text().contains("v2 default " + STAMP) && get.text().contains("entered"));
    }

    @Test
    public void oslcWhereReturnsTheMatchingCrs() throws Exception
    {
        // The two CRs differ only in title, so the where clause alone must keep the second out.
        String match = create("where match " + STAMP);
        String other = create("where other " + STAMP);
        Exchange get = new Exchange().loggedIn();
        get.headers.put("Accept", "application/rdf+xml");
        get.headers.put("OSLC-Core-Version", "2.0");
        // The title literal is quoted inside the oslc.where value, as in dcterms:title="where
        // match <stamp>".
        get.params.put("oslc.where", "dcterms:title=\"where match " + STAMP + "\"");
        get.params.put("oslc.select", "dcterms:title");
        crHandler.doGetCollection(get.call(crHandler, null));
        String body = get.text();
        // The closing quote stops a shorter id from matching a longer one; for example, "/cr/12"
        // would otherwise match inside "/cr/123".
        assertTrue(body, body.contains("/cr/" + match + "\""));
        assertFalse(body, body.contains("/cr/" + other + "\""));
    }

    @Test
    public void v2QueryResultsNameExpandsToTheirDeclaredType() throws Exception
    {
        create("typed " + STAMP);
        Exchange get = new Exchange().loggedIn();
        get.headers.put("Accept", "application/rdf+xml");
        get.headers.put("OSLC-Core-Version", "2.0");
        get.params.put("oslc.where", "dcterms:title=\"typed " + STAMP + "\"");
        crHandler.doGetCollection(get.call(crHandler, null));
        javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getNamespaceURI and getLocalName to be filled in on
        // the parsed nodes.
        factory.setNamespaceAware(true);
        // "*" matches any namespace, and item(0) takes the first ChangeRequestQueryResults
        // element.
        org.w3c.dom.Node results = factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(get.text())))
            .getElementsByTagNameNS("*", "ChangeRequestQueryResults").item(0);
        // The declared type is expected to equal namespace URI plus local name joined with no
        // separator.
        assertEquals(com.torlavex.cs.rest.RestCrQueryResults.TYPE, results.getNamespaceURI() + results.getLocalName());
    }

    @Test
    public void putModifiesThePostedCr() throws Exception
    {
        String text = put("application/json", "{\"dc:title\":\"after\"}");
        // Captures the dc:title value from the JSON answer, stopping at the next quote.
        Matcher title = Pattern.compile("\"dc:title\"\\s*:\\s*\"([^\"]*)\"").matcher(text);
        assertTrue(text, title.find());
        assertEquals("after", title.group(1));
    }

    @Test
    public void putTakesAnEmptiedValue() throws Exception
    {
        // A JSON null and an empty XML element both clear the description.
        String json = put("application/json", "{\"dc:title\":\"null after\",\"dc:description\":null}");
        // The new title proves the PUT with a JSON null was applied.
        assertTrue(json, json.contains("null after"));
        // A V1 XML body: dc:title in the Dublin Core terms namespace, and dc:description written
        // as an empty element.
        String xml = put("application/xml", "<?xml version=\"1.0\"?><oslc_cm:ChangeRequest xmlns:oslc_cm=\"http://open-services.net/xmlns/cm/1.0/\""
            + " xmlns:dc=\"http://purl.org/dc/terms/\"><dc:title>empty after</dc:title><dc:description/></oslc_cm:ChangeRequest>");
        assertTrue(xml, xml.contains("empty after"));
    }

    /**
     * Creates a fresh CR titled "before" on each call. The two PUTs in putTakesAnEmptiedValue
     * therefore modify different CRs, and the result is the JSON the handler answers.
     */
    private String put(String contentType, String body) throws Exception
    {
        String id = create("before");
        Exchange put = new Exchange().loggedIn();
        put.headers.put("Content-Type", contentType);
        // Asking for JSON lets putModifiesThePostedCr parse the answer with its dc:title pattern.
        put.headers.put("Accept", "application/json");
        put.requestBody = body;
        crHandler.doPutResource(put.call(crHandler, id), id);
        return put.text();
    }

    @Test
    public void requestWithoutCredentialsGets401() throws Exception
    {
        // No loggedIn and no pre-login attributes, so the request carries no user.
        Exchange get = new Exchange();
        RestCall call = get.call(crHandler, null);
        // Goes through the servlet's service method, so its authentication runs before any
        // handler.
        servlet.service(call.getServletRequest(), call.getServletResponse());
        assertEquals(401, get.status);
        // The challenge is read back from the "out:" entry the response proxy wrote.
        assertTrue(get.headers.get("out:WWW-Authenticate").startsWith("Basic "));
    }
}
