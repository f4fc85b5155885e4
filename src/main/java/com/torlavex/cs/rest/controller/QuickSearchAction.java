/*
 * Serves quick-search requests: it resolves the user from the token parameter, gathers matching
 * CRs into an ordered map and stores them with paging data as request attributes for the "success"
 * view. On the first page, CR numbers typed into the query are found by extractCrNumbers and
 * loaded one at a time by loadLabelsSlow. Matches from searchIndex are then appended after them.
 * An empty query also adds the user's recently viewed CRs through getRecentCrs. Labels come from
 * formatLabel, and CrInfo carries each row to the view.
 */
package com.torlavex.cs.rest.controller;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.ldap.LdapLastViewedMgr;
import com.torlavex.cs.report.LastViewed;
import com.torlavex.cs.rest.Page;
import com.torlavex.cs.rest.PageInfo;
import com.torlavex.cs.search.SearchFailedException;
import com.torlavex.cs.search.SearchResults;
import com.torlavex.cs.search.SearchResultsAttribute;
import com.torlavex.cs.search.SearchResultsItem;
import com.torlavex.cs.search.Searcher;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Quick search services for Web Client REST
 *
 */
@Version("%full_filespec: QuickSearchAction.java,12.1.1:java:W#1 %")
public class QuickSearchAction extends Action {
  /**
   * Page size used when the request has no pageSize parameter.
   */
  private static final int MAX_SEARCH_RESULTS = 10;
  /**
   * Upper bound on how many recently viewed CRs are listed for an empty query.
   */
  private static final int MAX_RECENT_CRS = 5;
  
  private static final Logger log = Logger.getLogger(QuickSearchAction.class);
  
  /**
   * Name of the request parameter that carries the search text.
   */
  public static String QUERY_PARAM = "q";

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    try {
      String token = request.getParameter("token");
      String query = request.getParameter(QUERY_PARAM);

      ChangeApi call = new ChangeApi(new PTError());
      UserInfo userInfo = call.getActiveUserInfo(token);

      response.addHeader("Cache-Control", "max-age=10");  // cache for 10 seconds
      response.setContentType(PTUtility.getContentType());

      // A missing pageNumber means the first page (0). A non-numeric value throws
      // NumberFormatException, which the catch block below turns into a plain error reply.
      int pageNumber;
      String pageNumberString = request.getParameter("pageNumber");
      if (pageNumberString == null) {
        pageNumber = 0;
      } else {
        pageNumber = Integer.parseInt(pageNumberString);
      }

      // The page size defaults to MAX_SEARCH_RESULTS; as with pageNumber, a non-numeric value ends
      // in the catch block.
      int pageSize;
      String pageSizeString = request.getParameter("pageSize");
      if (pageSizeString == null) {
        pageSize = MAX_SEARCH_RESULTS;
      } else {
        pageSize = Integer.parseInt(pageSizeString);
      }

      // Insertion order is display order, and the key is the CR id, so a CR found both directly
      // and in the index keeps its first entry.
      LinkedHashMap<String, CrInfo> foundCrs;
      // Direct CR lookups appear only on the first page; later pages hold index results alone.
      if (pageNumber == 0) {
        // CR numbers written directly in the query are loaded one by one and listed first.
        List<String> crsFromQuery = extractCrNumbers(query, DbUtils.dcmStat(userInfo));
        foundCrs = loadLabelsSlow(userInfo, crsFromQuery);
      } else {
        foundCrs = Generic.linkedHashMap();
      }

      PageInfo pageInfo = new PageInfo(pageSize, pageNumber);
      Page<CrInfo> page = searchIndex(userInfo, query, pageInfo);
      // Index hits go after the direct lookups, and ids already present are skipped.
      for (CrInfo c : page.results()) {
        if (!foundCrs.containsKey(c.crid)) {
          foundCrs.put(c.crid, c);
        }
      }

      // The next and previous attributes are set only when such a page exists.
      if (page.next() != null) {
        request.setAttribute("next", page.next().pageNumber());
      }
      if (page.previous() != null) {
        request.setAttribute("previous", page.previous().pageNumber());
      }
      // The page message is set only when there is more than one page. The float cast keeps the
      // fraction: totalCount 23 and pageSize 10 give ceil(2.3) = 3, so page number 0 shows as page
      // 1 of 3, where integer division would give 2.
      if (page.previous() != null || page.next() != null) {
        int totalPageCount = (int) Math.ceil((float) page.totalCount() / pageInfo.pageSize());
        request.setAttribute(
            "pageMessage",
            StringBundle.forName("52_patch").getResourceString("pageXOfX", pageNumber + 1,
                totalPageCount));
      }

      request.setAttribute("token", userInfo.getToken());
      request.setAttribute("foundCrs", foundCrs.values());

      // Recent CRs are offered only when no query text was given.
      if (PTUtility.isNullOrEmpty(query)) {
        List<CrInfo> recentCrs = getRecentCrs(userInfo, MAX_RECENT_CRS);
        request.setAttribute("recentCrs", recentCrs);
      }

      return mapping.findForward("success");
    } catch (Exception e) {
      // Any failure, including a bad token or number, is logged, and its message is XML-encoded
      // and written straight to the response. Returning null tells Struts that no forward follows.
      log.warn(e.getMessage(), e);

      // Direct servlet output instead of JSP-rendered.
      response.getWriter().write(PTUtility.xmlEncode(e.getMessage(), false));

      return null;
    }
  }

  /**
   * Takes the first last-viewed list whose database path equals the user's current database and
   * fetches up to limit of its CRs in one bulk show call. A lookup exception, no list, no matching
   * database or a failed show call all give an empty list, so the search page still renders.
   * Example: with limit 5 and eight stored entries, only the first five cvids are requested.
   */
  private List<CrInfo> getRecentCrs(UserInfo userInfo, int limit) {
    List<LastViewed> viewedList;
    try {
      viewedList = LdapLastViewedMgr.getLdapLastViewed(userInfo.getUser());
    } catch (Exception e) {
      log.warn("Failed to get recently viewed CRs for quick search: " + e.getMessage());
      return Collections.emptyList();
    }

    if (viewedList == null) {
      return Collections.emptyList();
    }

    List<CV> cvList = null;
    for (LastViewed lastViewed : viewedList) {
      if (lastViewed.getDatabasePath().equals(userInfo.getDatabase())) {
        cvList = Arrays.asList(lastViewed.getCrCvids());
        break;
      }
    }

    if (cvList == null) {
      return Collections.emptyList();
    }

    // The view is cut at min(limit, size), so a shorter list is used whole.
    List<CV> pruned = cvList.subList(0, Math.min(limit, cvList.size()));

    FormData form = new FormData();
    // COMPVER_ARR carries the cvids joined by '|'; the other three attributes name the fields each
    // returned item should hold.
    form.addAttribute(new FormAttribute("COMPVER_ARR", constructLegacyCvidList(pruned), false));
    form.addAttribute(new FormAttribute("cvid"));
    form.addAttribute(new FormAttribute("problem_number"));
    form.addAttribute(new FormAttribute("problem_synopsis"));

    PTError err = new PTError();
    if (!new ChangeApi(err).ccmObjectShowBulk(userInfo.getToken(), form) || err.isFatalError()) {
      return Collections.emptyList();
    }

    List<CrInfo> crInfos = Generic.arrayList(pruned.size());
    // Results are read back in the order of the pruned list, and each item is found by its cvid as
    // a string key.
    for (CV cv : pruned) {
      FormItem item = form.getItem(String.valueOf(cv.getCvid()));
      if (item == null) {
        continue; // CRs missing from the bulk result are skipped.
      }
      FormAttribute crid = item.getAttribute("problem_number");
      String label = formatLabel(item);
      String synopsis = synopsis(item);
      crInfos.add(new CrInfo(crid.getValue(), synopsis, label));
    }

    return crInfos;
  }

  /**
   * Builds the display label for a CR.
   *
   * @return the CR id alone when there is no synopsis, otherwise the id and synopsis formatted
   *         by the "crXSynopsisXLabel" resource string
   */
  public static String formatLabel(String crid, String synopsis) {
    if (synopsis == null || PTUtility.isNullOrEmpty(synopsis)) {
      return crid;
    } else {
      return StringBundle.forName("52_patch").getResourceString("crXSynopsisXLabel", crid, synopsis);
    }
  }

  /**
   * Label for a bulk-show result item, built from its problem_number and problem_synopsis
   * attributes.
   */
  private static String formatLabel(FormItem item) {
    FormAttribute crid = item.getAttribute("problem_number");
    String synopsis = item.getAttribute("problem_synopsis").getValue();
    return formatLabel(crid.getValue(), synopsis);
  }

  /**
   * Same as above, for the FormData filled by a single problem show in loadLabelsSlow.
   */
  private static String formatLabel(FormData item) {
    String crid = item.getAttribute("problem_number").getValue();
    String synopsis = item.getAttribute("problem_synopsis").getValue();
    return formatLabel(crid, synopsis);
  }

  /**
   * Immutable result row handed to the view; execute reads crid directly to merge duplicates.
   */
  public static class CrInfo {
    private final String crid;
    private final String synopsis;
    private final String label;

    public CrInfo(String crid, String synopsis, String label) {
      this.crid = crid;
      this.synopsis = synopsis;
      this.label = label;
    }

    public String getCrid() {
      return crid;
    }

    public String getSynopsis() {
      return synopsis;
    }

    public String getLabel() {
      return label;
    }
  }

  /**
   * Searches the index for CRs matching the query and returns the requested page.
   * 
   * @param userInfo
   * @param query
   * @param pageInfo
   * @return the page of matching CRs, or an empty page when the query is empty or the search fails
   */
  private Page<CrInfo> searchIndex(UserInfo userInfo, String query, PageInfo pageInfo) {
    if (PTUtility.isNullOrEmpty(query)) {
      return Page.emptyPage();
    }

    try {
      Searcher s = new Searcher(userInfo);
      // A trailing space is appended to the query before searching.
      s.doSearch(query + " ", "problem", userInfo.getDatabase());
      SearchResults sr = s.sortAndCreateSearchResults(null, false, null, false);

      // Page.getPage cuts the sorted result items to the window given by pageInfo, and only that
      // window is converted below.
      Page<SearchResultsItem> page = Page.getPage(sr.getCrSearchResultItems(), pageInfo);

      List<CrInfo> crInfos = Generic.arrayList(sr.getTotalCrsFound());
      for (SearchResultsItem crResult : page.results()) {
        String crid = crResult.getAttribute("problem_number").getValue();
        SearchResultsAttribute synopsis = crResult.getAttribute("problem_synopsis");
        // A missing synopsis becomes the empty string, so the label falls back to the bare CR id.
        String synopsis_s = (synopsis == null) ? "" : synopsis.getValue();
        String label = formatLabel(crid, synopsis_s);
        crInfos.add(new CrInfo(crid, synopsis_s, label));
      }

      // swapResults keeps the page's paging data but replaces its items with the CrInfo list.
      return page.swapResults(crInfos);
    } catch (SearchFailedException e) {
      // Search failures silently yield an empty page.
    } catch (Exception e) {
      log.warn("Quick search failed in search index.", e);
    }
    return Page.emptyPage();
  }

  /**
   * Returns the synopsis value, or an empty string when the attribute is absent; the FormItem
   * version below does the same for bulk results.
   */
  private static String synopsis(FormData item) {
    if (item.hasAttribute("problem_synopsis")) {
      return item.getAttribute("problem_synopsis").getValue();
    } else {
      return "";
    }
  }

  private static String synopsis(FormItem item) {
    if (item.hasAttribute("problem_synopsis")) {
      return item.getAttribute("problem_synopsis").getValue();
    } else {
      return "";
    }
  }

  /**
   * Shows each CR by number and keeps only those whose show call succeeds without a fatal error,
   * keyed by the number the server returns. Unknown numbers in the query therefore drop out. If
   * the same number appears twice, the later put replaces the value but keeps the first position.
   */
  private LinkedHashMap<String, CrInfo> loadLabelsSlow(UserInfo userInfo, List<String> crids) {
    // performs potentially many ccmProblemShow calls to get pretty "label" for CR list.
    LinkedHashMap<String, CrInfo> foundCrs = Generic.linkedHashMap(crids.size());
    for (String crid : crids) {
      FormData problem = new FormData();
      problem.addAttribute(new FormAttribute("problem_number", crid, false));
      problem.addAttribute(new FormAttribute("problem_synopsis"));

      PTError err = new PTError();
      ChangeApi call = new ChangeApi(err);
      if (!call.ccmProblemShow(userInfo.getToken(), problem, false) || err.isFatalError()) {
        continue;
      }

      String synopsis = synopsis(problem);
      String foundCrid = problem.getAttribute("problem_number").getValue();
      foundCrs.put(foundCrid, new CrInfo(foundCrid, synopsis, formatLabel(problem)));
    }
    return foundCrs;
  }

  /**
   * Locates CR numbers in the given arg. When DCM is enabled, a CR number may be preceded by an
   * identifier and the DCM delimiter.
   * 
   * @param arg
   *          the query text
   * @return the list of matched CR numbers, each as the whole matched text
   */
  static List<String> extractCrNumbers(String arg, DbUtils.DcmStat dcmStat) {
    if (PTUtility.isNullOrEmpty(arg)) {
      return Collections.emptyList();
    }

    ///////////////////////
    // Create the pattern
    //////////////////////
    Pattern pattern;
    if (!dcmStat.isEnabled()) {
      // Without DCM, a CR number is a run of digits standing as a whole word: in "fix 123 and 45a"
      // only "123" matches, because there is no word boundary between 5 and a.
      pattern = Pattern.compile("\\b\\p{Digit}+\\b");
    } else {
      // optional identifier + delimiter, followed by the CR number
      pattern =
          Pattern.compile("\\b ( [\\p{Alnum}_-]+ " + Pattern.quote(dcmStat.delimter()) + ")?"
              + "( \\p{Digit}+ ) \\b", Pattern.COMMENTS);
    }

    Matcher m = pattern.matcher(arg);

    ///////////////////////////////////////////////////////
    // Collect every match
    ///////////////////////////////////////////////////////
    List<String> bulkCr = Generic.arrayList();
    // m.group() is the whole match, so an identifier prefix stays attached to the number.
    while (m.find()) {
      bulkCr.add(m.group());
    }
    return bulkCr;
  }

  /**
   * Joins the cvids with '|'. For example, 101 and 205 give "101|205". The six characters per
   * entry only size the buffer.
   */
  private String constructLegacyCvidList(List<CV> pruned) {
    StringBuilder cvids = new StringBuilder(pruned.size() * 6);
    for (CV cv : pruned) {
      if (cvids.length() > 0) {
        cvids.append("|");
      }
      cvids.append(cv.getCvid());
    }
    return cvids.toString();
  }
}
