package com.torlavex.cs.search;

import static org.junit.Assert.assertEquals;

import com.torlavex.cs.ldap.DirectoryStandInTest;
import com.torlavex.cs.report.ReportJobsTest;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Full-text search over CRs indexed as the indexer thread indexes them. */
public class SearchJobTest
{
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
        UserInfo user = ReportJobsTest.startSessions();
        String db = user.getDatabase();
        SearchIndex.setAnalyzer();
        SearchIndex.doIndex(new SearchItem[] { cr(db, "1", "gearbox rattles at speed"), cr(db, "2", "door squeaks") });
        Searcher searcher = new Searcher(user);
        searcher.doSearch("gearbox", "problem", db);
        SearchResults results = searcher.sortAndCreateSearchResults("problem_number", false, "task_number", false);
        assertEquals(1, results.getCrSearchResultItems().size());
    }
}
