/*
 * Checks that a tokenless web submission whose description holds German, Greek, a dash and
 * Japanese text reaches the CR's description unchanged. It loads the shipped configuration,
 * registers the services itself and activates admin. It then posts the submission to
 * PTExternalAction, runs ccmProcessEmail on the default database, and reads the description back
 * through a synopsis unique to the run.
 */
package com.torlavex.cs.servlet;

import static org.junit.Assert.assertEquals;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.config.SystemDataTest;
import com.torlavex.cs.session.SessionJobsTest;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.SharedPreferencesOutsourcer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.CacheManager;

import org.junit.Test;

/** A web submission through the mail file (PTRemote), with text outside Latin-1. */
public class MailSubmissionTextTest
{
    @Test
    public void submittedTextReachesTheCrUnchanged() throws Exception
    {
        SystemData data = SystemDataTest.loadShippedConfiguration();
        SessionJobsTest.startSessionLayer(data);
        // The cache manager and the non-shared preferences outsourcer are registered before any
        // user is activated, as in the other servlet tests' setup.
        ServiceLocator.setCacheManager(CacheManager.create());
        ServiceLocator.setSharedPreferencesOutsourcer(new SharedPreferencesOutsourcer(false));
        ServiceLocator.setLocalAdminService(LocalAdminService.getInstance());
        ServiceLocator.setCmPrivilegeProvider(new CmPrivilegeProvider());
        ServiceLocator.setDatabaseInfoProvider(new DatabaseInfoProvider());
        String db = data.GetDefaultDatabase();
        CcmApi api = new CcmApi();
        UserInfo admin = api.GetActiveUserInfo(api.activateUserAndUpdate("admin", db, db, "Admin", true));
        String synopsis = "mailed " + Long.toString(System.nanoTime(), 36); // the database outlives the run
        Map<String, String> params = new HashMap<String, String>();
        params.put("ACTION_FLAG", "tokenless_submit_problem");
        params.put("problem_synopsis", synopsis);
        // None of these characters exists in Latin-1, so a step that encoded with a single-byte
        // charset would replace them; the exact string is compared below.
        params.put("problem_description", "Grüße, Ωmega – 東京");
        // The servlet's reply is discarded; only the stored CR is checked.
        new PTExternalAction().doPost(ServletRequests.request(params, new byte[0]), ServletRequests.response(new ByteArrayOutputStream()));
        // what CsAPI process_email_submissions runs for each database
        new ChangeApi(new PTError()).ccmProcessEmail(new CcmApi().activateUser("admin", db, null, "Admin"));
        ChangeApi change = new ChangeApi(new PTError());
        String[] cvids = change.ccmCVQuery(admin, "problem_synopsis='" + synopsis + "'").ret_str.getValue();
        // Exactly one CR must carry this run's synopsis.
        assertEquals(1, cvids.length);
        assertEquals("Grüße, Ωmega – 東京", change.ccmGetCVAttributeValues(admin.getToken(), cvids[0], "problem_description", null)[0]);
    }
}
