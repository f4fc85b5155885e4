/*
 * Tests full-text search over CRs. Two tests index hand-built SearchItems directly and count what
 * a Searcher query finds in the user's database. The third submits real CRs, starts the session
 * pool so the indexer thread runs, and triggers create_index and then update_index. It polls every
 * 250 ms against one shared 60-second deadline until QuickSearchAction finds each CR by a word
 * unique to the run. That test also checks that a search finding nothing, once indexing has
 * completed, throws SearchFailedException with the configured message.
 */
package com.torlavex.cs.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.ldap.DirectoryStandInTest;
import com.torlavex.cs.rest.controller.QuickSearchAction;
import com.torlavex.cs.report.ReportJobsTest;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Full-text search over CRs indexed as the indexer thread indexes them. */
public class SearchJobTest
{
    /**
     * Builds an index entry whose key is the database path, "problem" and the CR number joined by
     * the file separator. Its attributes are the ones the searches below filter and sort on.
     */
    private static SearchItem cr(String db, String number, String synopsis)
    {
        SearchItem item = new SearchItem(db + PTUtility.File_Separator + "problem" + PTUtility.File_Separator + number);
        item.addAttr("dbpath", db);
        item.addAttr("cvtype", "problem");
        item.addAttr("problem_number", number);
        item.addAttr("problem_synopsis", synopsis);
        return item;
    }

    @BeforeClass
    public static void start() throws Exception
    {
        DirectoryStandInTest.startDirectory();
    }

    @AfterClass
    public static void stop()
    {
        DirectoryStandInTest.stopDirectory();
    }

    @Test
    public void crIsFoundByAWordOfItsSynopsis() throws Exception
    {
        // Starts the sessions and returns an active user; its database is where the indexed CRs
        // are placed.
        UserInfo user = ReportJobsTest.startSessions();
        String db = user.getDatabase();
        assertEquals(1, crsFound(user, "gearbox", cr(db, "1", "gearbox rattles at speed"), cr(db, "2", "door squeaks")));
    }

    @Test
    public void crIsFoundByARangeOfItsSynopsis() throws Exception
    {
        UserInfo user = ReportJobsTest.startSessions();
        String db = user.getDatabase();
        // A range whose two ends are the same word, so only a synopsis holding "crankshaft" falls
        // inside it.
        assertEquals(1, crsFound(user, "problem_synopsis:[crankshaft TO crankshaft]", cr(db, "3", "crankshaft knocks"), cr(db, "4", "wiper smears")));
    }

    /** Indexes the CRs and counts the CRs the query finds in the user's database. */
    private static int crsFound(UserInfo user, String query, SearchItem... crs) throws Exception
    {
        // The analyzer is set before indexing so the CRs are indexed with it.
        SearchIndex.setAnalyzer();
        SearchIndex.doIndex(crs);
        Searcher searcher = new Searcher(user);
        // Restricts the search to type "problem" in the user's database, the same dbpath the items
        // were given.
        searcher.doSearch(query, "problem", user.getDatabase());
        SearchResults results = searcher.sortAndCreateSearchResults("problem_number", false, "task_number", false);
        return results.getCrSearchResultItems().size();
    }

    /** The CR numbers QuickSearchAction finds for the words. */
    private static List<String> quickSearch(UserInfo user, String words) throws Exception
    {
        // One map serves as both the request parameters and the attributes: token and the query go
        // in before the call, and the action's setAttribute calls come back out of it.
        final Map<String, Object> values = new HashMap<String, Object>();
        values.put("token", user.getToken());
        values.put(QuickSearchAction.QUERY_PARAM, words);
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(SearchJobTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    if (method.getName().equals("setAttribute")) values.put((String) args[0], args[1]);
                    // Every get method answers by looking up its first argument in the map; all
                    // other methods return null.
                    return method.getName().startsWith("get") ? values.get(args[0]) : null;
                });
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(SearchJobTest.class.getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> null);
        ActionMapping mapping = new ActionMapping();
        // Registers the "success" forward so the action can find its forward in the mapping.
        mapping.addForwardConfig(new ActionForward("success", "/WEB-INF/views/quickSearch.jsp", false));
        new QuickSearchAction().execute(mapping, null, request, response);
        List<String> crs = new ArrayList<String>();
        // foundCrs is the attribute the action sets; each element is a CrInfo whose CR id is
        // collected in order.
        for (Object found : (Collection<?>) values.get("foundCrs"))
            crs.add(((QuickSearchAction.CrInfo) found).getCrid());
        return crs;
    }

    private static String submit(UserInfo user, String synopsis) throws Exception
    {
        FormData fd = new FormData();
        fd.addAttribute(new FormAttribute("problem_synopsis", synopsis, false));
        // Submits a CR into state "entered" with only a synopsis and returns its CR number.
        return ServiceLocator.commonApi().submit(user, "entered", fd);
    }

    /** create_index and update_index as CsAPI starts them, the search as PerformSearch and QuickSearchAction run it. */
    @Test
    public void indexedCrsAreFoundByTheWordsOfTheirSynopsis() throws Exception
    {
        UserInfo user = ReportJobsTest.startSessions();
        PTUtility.getSystemData().loadConfigurationFiles(); // as Bootstrap, after the CR process: its attribute lists
        String word = "w" + System.nanoTime(); // the engine database outlives the run
        // Suffix "a" marks the CR indexed by create_index, "b" the one left for update_index, and
        // "z" a word in no CR.
        String first = submit(user, word + "a");
        // Taken from the session table before the pool starts, so this is the same indexer object
        // the pool runs.
        SearchIndexerThread indexer = PTUtility.getSessionTable().getSearchMgr();
        new File(PTUtility.getLogDir()).mkdirs(); // as Bootstrap: the indexer's log
        PTUtility.getSessionTable().StartSessionPool(0, false, true); // as Bootstrap: starts the indexer
        // One deadline covers every wait below, so the whole test waits at most about 60 seconds
        // in total.
        long deadline = System.currentTimeMillis() + 60000;
        Path log = Paths.get(PTUtility.getLogDir(), "search.log");
        // Waits until the indexer's log shows the CR process as installed before asking for an
        // index.
        while (!Files.exists(log) || !new String(Files.readAllBytes(log), "UTF-8").contains("Setting cr process installed: true."))
        {
            assertTrue("the indexer did not start", System.currentTimeMillis() < deadline);
            Thread.sleep(250);
        }
        indexer.CreateIndex();
        // Polls until QuickSearchAction sees the CR, failing once the shared deadline passes.
        while (quickSearch(user, word + "a").isEmpty())
        {
            assertTrue("create_index did not index CR " + first, System.currentTimeMillis() < deadline);
            Thread.sleep(250);
        }
        Searcher searcher = new Searcher(user);
        searcher.doSearch(word + "a", "problem", user.getDatabase());
        SearchResults results = searcher.sortAndCreateSearchResults("problem_number", false, "task_number", false);
        // Exactly one hit, and it must be the CR just submitted.
        assertEquals(1, results.getCrSearchResultItems().size());
        assertEquals(first, results.getCrSearchResultItems().get(0).getAttribute("problem_number").getValue());
        assertEquals(first, quickSearch(user, word + "a").get(0));
        assertTrue(quickSearch(user, word + "z").isEmpty());
        while (indexer.getSearchIndexInformation().getLastIndexCompleteTime() == 0) // a search finding nothing before says so
        {
            assertTrue("create_index did not complete", System.currentTimeMillis() < deadline);
            Thread.sleep(250);
        }
        try
        {
            // Only after indexing has completed does a search with no hits throw rather than
            // return empty.
            new Searcher(user).doSearch(word + "z", "problem", user.getDatabase());
            fail("found a word in no CR");
        }
        catch (SearchFailedException e)
        {
            // The exception message must equal resource string java0004 from the loaded
            // configuration.
            assertEquals(PTUtility.getSystemData().getResourceString("java0004"), e.getMessage());
        }

        String later = submit(user, word + "b");
        while (quickSearch(user, word + "b").isEmpty())
        {
            assertTrue("update_index did not index CR " + later, System.currentTimeMillis() < deadline);
            // Asks for an update on each pass until the later CR shows up in quick search.
            indexer.UpdateIndex();
            Thread.sleep(250);
        }
        assertEquals(later, quickSearch(user, word + "b").get(0));
    }
}
