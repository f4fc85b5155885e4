/*
 * Runs the queries behind REST change-request listings and reads their request parameters. A
 * parsed simple query is turned into query text by the injected SynergyQueryGen and limited to
 * problem objects. doSynergyQuery can also limit it by modification time, expands dates and the
 * token variable, and runs it through ChangeApi inside a request tracked by RequestTracker. It
 * returns CVs, sorted by one attribute when asked. Full-text queries go through Searcher instead
 * and return CVs mapped to 0–100 scores in result order. Static helpers fold sort properties into
 * nested property maps and parse the modifiedSince, fields and properties parameters.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.cm.rest.query.ast.Node;
import com.ibm.rational.cm.rest.query.ast.Query;
import com.ibm.rational.cm.rest.query.ast.Term;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.queryparser.SortProperty;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.report.QueryExpander;
import com.torlavex.cs.report.ReportUtils;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.rest.controller.CrHandler;
import com.torlavex.cs.search.SearchFailedException;
import com.torlavex.cs.search.SearchIndex;
import com.torlavex.cs.search.SearchResultsItem;
import com.torlavex.cs.search.Searcher;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Pair;
import com.torlavex.cs.util.date.CsDateFormat;

import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@Version("%full_filespec: RestQueryUtil.java,13.1.8:java:W#1 %")
public class RestQueryUtil
{
    private final static Logger log = Logger.getLogger(RestQueryUtil.class);
    /**
     * Turns parsed simple queries into the condition text that doSimpleQuery wraps.
     */
    private final SynergyQueryGen queryGen;
    /**
     * Supplies the date pattern for the modifiedSince bound appended in doSynergyQuery.
     */
    private final SystemData systemData;

    public RestQueryUtil(SynergyQueryGen queryGen, SystemData systemData)
    {
        this.queryGen = queryGen;
        this.systemData = systemData;
    }

    List<CV> doSimpleQuery(
        UserInfo userInfo,
        Query query,
        Date modifiedSince,
        CrProcess process)
    {
        StringBuilder sb = new StringBuilder();
        // The generated condition is parenthesised so an "or" inside it stays under the type
        // restriction; for example "a=1 or b=2" becomes "(a=1 or b=2)and cvtype='problem'".
        sb.append("(").append(queryGen.generate(query, process)).append(")");
        sb.append("and cvtype='problem'");
        return doSynergyQuery(
            userInfo,
            sb.toString(),
            query.getSortProperty(),
            modifiedSince, process);
    }

    /**
     * Runs query text and returns matching CVs; sortProperties names one attribute that is both
     * fetched with each CV and used as the sort key, or is null to keep the order the query
     * returns. The tracked request is ended in finally, so it is closed on every return path,
     * including the last-viewed shortcut, and on exceptions.
     */
    List<CV> doSynergyQuery(
        UserInfo userInfo,
        String queryString,
        String sortProperties,
        Date modifiedSince, CrProcess process)
    {
        {
            if (modifiedSince != null)
            {
                // Limit to objects modified after a certain time.
                SimpleDateFormat sdf = new SimpleDateFormat(systemData
                    .GetQueryDateFormat());

                // The time bound is appended after all caller text, formatted with the system
                // query date pattern that the query engine reads.
                queryString += " and modify_time>time('"
                    + sdf.format(modifiedSince) + "')";
            }

            log.debug("REST query: " + queryString);
            LongRequest lr = RequestTracker.instance().beginRequest(
                userInfo,
                "REST query for '" + userInfo.getUser() + "': " + queryString);
            try
            {
                PTError error = new PTError();
                ChangeApi ca = new ChangeApi(error);

                JApiCSQuery query = null;
                {
                    QueryExpander qe = new QueryExpander();
                    qe.setDateFormat(PTUtility
                        .getSystemData()
                        .GetQueryDateFormat());

                    // The user's token is the only context variable handed to the expander.
                    Map context_vars = new HashMap();
                    context_vars.put("token", userInfo.getToken());

                    // expand runs against the current time and the context map, and its output is
                    // then passed through expandDates with the query date format.
                    queryString = qe
                        .expandDates(qe.expand(queryString,
                            new Date(),
                            context_vars));
                }

                // The comparison is made on the expanded text, so the marker matches only if
                // expansion leaves it unchanged; these CVs come from the LDAP cache, are not
                // sorted, and a null cache entry gives an empty list.
                if ("%lastViewedCRs".equals(queryString))
                {
                    // Special query: the last viewed CRs of the user.
                    CV[] cvids = LdapCacheService
                        .getLastViewedCrCvidList(userInfo.getToken(), true);
                    if (cvids == null)
                    {
                        return new ArrayList();
                    }
                    // Arrays.asList gives a fixed-size list backed by the cached array, so callers
                    // cannot add or remove entries.
                    return Arrays.asList(cvids);
                }
                else if (sortProperties == null)
                {
                    query = ca.ccmCRCVQuery(
                        lr,
                        queryString);
                    throwOnQueryErrors(error, query, queryString);
                }
                else
                {
                    // With a sort attribute the query also returns that attribute's value for each
                    // CV, in the format built by ReportUtils, which sortCvs reads from ret_str.
                    String hdr = ReportUtils
                        .createAccentFormatString(Collections
                            .singletonList(sortProperties));
                    query = ca.ccmCRCVQuery(
                        lr,
                        userInfo.getDatabase(),
                        queryString,
                        hdr,
                        "-1");
                }
                throwOnQueryErrors(error, query, queryString);
                // A null CV array means nothing matched; callers get an empty list, never null.
                if (query.ret_cvs.getValue() == null)
                    return new ArrayList();

                if (sortProperties != null)
                {
                    // The attribute definition decides whether the returned values are parsed as
                    // dates or compared as collated text.
                    return sortCvs(query, process.getAttributeDef(sortProperties).isDate());
                }
                else
                {
                    // Natural sort.
                    return Arrays.asList(query.ret_cvs.getValue());
                }
            }
            catch (CcmApiException cae)
            {
                // The checked API exception is rethrown unchecked so REST callers need no throws
                // clause.
                throw new ChangeRuntimeException(cae);
            }
            finally
            {
                RequestTracker.instance().endRequest(lr);
            }
        }
    }

    /**
     * Builds the full-text query from the parsed terms and delegates; a query without
     * oslc_cm:searchTerms ends as a 400 RestException from generateLuceneQuery.
     */
    LinkedHashMap<CV, Integer> doFullTextSearch(
        UserInfo userInfo,
        Query query)
        throws RestException
    {
        String luceneQuery = generateLuceneQuery(query);
        return doFullTextSearch(userInfo, luceneQuery);
    }

    LinkedHashMap<CV, Integer> doFullTextSearch(
        UserInfo userInfo,
        String luceneQuery)
        throws RestException
    {
        Searcher searcher = new Searcher(userInfo);

        try
        {
            log.debug("REST full text search: " + luceneQuery);
            // Only problem objects in the user's own database are searched.
            searcher.doSearch(luceneQuery, "problem", userInfo.getDatabase());
        }
        catch (SearchFailedException e)
        {
            // doSearch also ends here when nothing matches; a missing index is a failure.
            if (SearchIndex.indexDirExists())
                return new LinkedHashMap<CV, Integer>();
            // Reached only when the index directory does not exist; the failure is logged with the
            // query and rethrown carrying just the message.
            log.error("REST full text search failed: " + luceneQuery, e);
            throw new ChangeRuntimeException(e.getMessage());
        }

        // Searcher orders the results; the LinkedHashMap keeps that order so callers see CVs
        // ranked as returned.
        List<SearchResultsItem> crList = searcher
            .sortAndCreateSearchResults(null, false, null, false)
            .getCrSearchResultItems();

        LinkedHashMap<CV, Integer> result = new LinkedHashMap<CV, Integer>(crList
            .size());

        for (SearchResultsItem si : crList)
        {
            int cvid = si.getCvid();

            // An item without a CV id aborts the whole search with the searchIndexTooOld message
            // rather than being skipped.
            if (cvid == -1)
            {
                throw new ChangeRuntimeException(StringBundle
                    .forName("52_patch")
                    .getResourceString("searchIndexTooOld"));
            }

            // Convert score from 0.0 to 1.0 to 0 to 100.
            String scoreStr = si.getAttribute("score").getValue();
            float scoreFlt = Float.parseFloat(scoreStr);
            // The cast truncates rather than rounds: a score of 0.876 becomes 87 and 1.0 becomes
            // 100. A repeated CV overwrites the earlier score but keeps its first position.
            int scoreInt = (int)(scoreFlt * 100.0);

            CV cv = new CV(cvid);
            result.put(cv, scoreInt);
        }
        return result;
    }

    private String generateLuceneQuery(Query query)
        throws RestException
    {
        String searchTerm = null;
        StringBuilder filterQuery = new StringBuilder();

        // Every node is cast to Term; other node kinds are not handled.
        for (Node n : query)
        {
            Term t = (Term)n;
            String value = t.getValue();
            // If searchTerms appears more than once, the last value wins.
            if (t.getPropertyName().equals("oslc_cm:searchTerms"))
            {
                // Remove enclosing quotes.
                searchTerm = value.substring(1, value.length() - 1);
            }
            else
            {
                // Each other term becomes an AND clause of property:value with the value passed as
                // written; for example searchTerms "crash" plus status=open yields "(crash) AND
                // status:open".
                filterQuery.append(" AND ");
                filterQuery.append(t.getPropertyName()).append(":").append(value);
            }
        }

        if (searchTerm == null)
        {
            StringBundle stringProvider = StringBundle.forName("52_patch");
            String paramName = "oslc_cm:searchTerms";
            String msg = stringProvider.getResourceString(
                "missingRequiredParamX",
                paramName);
            // The missing parameter is reported to the client as HTTP 400.
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST, msg);
        }

        return "(" + searchTerm + ")" + filterQuery.toString();
    }

    /** Throw appropriate exception to indicate any errors in a Synergy
     * query.
     *
     * @param error
     * @param query
     */
    private static void throwOnQueryErrors(
        PTError error,
        JApiCSQuery query,
        String queryString)
    {
        // interrogateErrorResults fills error first; the syntax check then runs before the general
        // check so malformed queries get their specific message.
        query.interrogateErrorResults(error, false);
        throwOnSyntaxError(error, queryString);
        CommonApi.throwOnGeneralError(error);
    }

    private static void throwOnSyntaxError(PTError error, String queryString)
    {
        // Error code 11 is the only code mapped to the malformedCmQueryX message, which includes
        // the query text.
        if (error.getErrorCode() == 11)
        {
            StringBundle stringProvider = StringBundle.forName("52_patch");
            throw new ChangeRuntimeException(stringProvider
                .getResourceString("malformedCmQueryX", queryString));
        }
    }

    /**
     * Builds a formatter from the system's accent Java format, used by sortCvs to parse date sort
     * values.
     */
    CsDateFormat accentJavaDateFormat()
    {
        return new CsDateFormat(PTUtility
            .getSystemData()
            .getAccentJavaFormat());
    }

    /** Sort the CV objects of a query by the returned attribute values.
     *
     * @param query
     * @param isDate
     * @return
     */
    private List<CV> sortCvs(JApiCSQuery query, boolean isDate)
    {
        CV cvs[] = query.ret_cvs.getValue();
        String vals[] = query.ret_str.getValue();
        // Returned values are indexed in step with the CVs; vals[i] belongs to cvs[i].
        assert cvs.length == vals.length;

        List<Pair<CV, Object>> cvVals = Generic.arrayList(cvs.length);
        {
            // Collation keys are computed once per value so the sort compares locale-aware keys
            // without re-collating on each comparison.
            Collator collator = Collator.getInstance();
            CsDateFormat format = accentJavaDateFormat();
            for (int i = 0; i != cvs.length; i++)
            {
                Object sortKey;
                try
                {
                    if (isDate)
                    {
                        sortKey = format.parse(vals[i]);
                    }
                    else
                    {
                        sortKey = collator.getCollationKey(vals[i]);
                    }
                }
                catch (ParseException e)
                {
                    // Empty or unparseable dates sort before all others.
                    sortKey = new Date(Long.MIN_VALUE);
                }
                cvVals.add(new Pair(cvs[i], sortKey));
            }
        }

        // Collections.sort is stable, so CVs with equal keys keep the order the query returned
        // them in.
        Collections.sort(cvVals, Pair.B_COMPARATOR);

        List<CV> result = Generic.arrayList(cvVals.size());
        for (Pair<CV, Object> cvVal : cvVals)
        {
            result.add(cvVal.getA());
        }
        return result;
    }

    /**
     * Deep-merges two nested property maps without changing either input: keys found in both are
     * merged recursively, keys in only one are put as they are. Example: {a:{b:{}}} and {a:{c:{}},
     * d:{}} give {a:{b:{}, c:{}}, d:{}}.
     */
    static Map<String, Map> mergeProperties(
        Map<String, Map> m1,
        Map<String, Map> m2)
    {
        Map<String, Map> out = Generic.hashMap(m1.size() + m2.size());

        // A copy of m2's keys, so removing the shared ones leaves exactly the keys still to add
        // and m2 itself is untouched.
        Set<String> m2Keys = Generic.hashSet(m2.keySet());

        for (Map.Entry<String, Map> e : m1.entrySet())
        {
            String key = e.getKey();
            Map e1 = e.getValue();

            Map e2 = m2.get(key);

            if (e2 == null)
            {
                out.put(key, e1);
            }
            else
            {
                m2Keys.remove(key);
                Map newEntry = mergeProperties(e1, e2);

                out.put(key, newEntry);
            }
        }

        for (String key : m2Keys)
        {
            out.put(key, m2.get(key));
        }
        return out;
    }

    /**
     * Turns a property path into a chain of single-key maps ending in an empty map; [a, b, c]
     * gives {a:{b:{c:{}}}}. The list must not be empty, since its first element is read
     * unconditionally.
     */
    static Map<String, Map> propertiesListToMap(List<String> properties)
    {
        String property = properties.get(0);
        if (properties.size() == 1)
        {
            return Collections.singletonMap(
                property,
                Collections.EMPTY_MAP);
        }
        else
        {
            HashMap<String, Map> map = Generic.hashMap(1);
            map.put(property, propertiesListToMap(properties.subList(1, properties.size())));
            return map;
        }
    }

    /**
     * Folds every sort property path into one tree; sorting by a/b and a/c gives {a:{b:{}, c:{}}},
     * and an empty list gives an empty map.
     */
    static Map<String, Map> orderByToProperties(List<SortProperty> orderBy)
    {
        Map<String, Map> propertyMap = Generic.hashMap();
        for (SortProperty sortProperty : orderBy)
        {
            Map<String, Map> p2 = propertiesListToMap(sortProperty
                .getProperty());
            propertyMap = mergeProperties(propertyMap, p2);
        }

        return propertyMap;
    }

    /** Get the value of the modifiedSince parameter.
     *
     * @param request
     * @return
     */
    public static Date getModifiedSinceParam(HttpServletRequest request)
    {
        // The list is rebuilt on each call because the lowercase parameter inserts an extra
        // pattern at the front; patterns are tried in order and the first one that parses wins.
        List<String> patterns = new ArrayList();
        patterns.add("yyyy-MM-dd'T'HH:mm:ss z");
        patterns.add("yyyy-MM-dd'T'HH:mm z");
        patterns.add("yyyy-MM-dd z");
        patterns.add("yyyy-MM-dd HH:mm:ss z");
        patterns.add("yyyy-MM-dd HH:mm z");

        String value;
        // The lowercase name takes precedence, and only it also accepts milliseconds with a
        // numeric zone offset.
        if (request.getParameter("modifiedsince") != null)
        {
            value = request.getParameter("modifiedsince");
            patterns.add(0, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        }
        else if (request.getParameter("ModifiedSince") != null)
        {
            value = request.getParameter("ModifiedSince");
        }
        else
        {
            value = null;
        }

        if (value == null)
        {
            // Parameter is not specified.
            return null;
        }
        else
        {
            for (String pat : patterns)
            {
                try
                {
                    return new SimpleDateFormat(pat).parse(value);
                }
                catch (ParseException e)
                {
                    // Try the next one.
                }
            }
            // An unparseable value is logged and treated as absent, so the query runs with no time
            // bound.
            CrHandler.log.warn("ModifiedSince param is not known format. Ignoring: " + value);
            return null;
        }
    }

    /** Get the attribute restriction from the oslc.properties parameter.
     *
     * @param request
     * @return a map from attribute names to restriction maps.
     */
    public static Map<String, Map> getProperties2Param(HttpServletRequest request)
    {
        String oslcV2Properties = request.getParameter("oslc.properties");
        // An absent parameter reaches the parser as null.
        return PropertyParser.parse(oslcV2Properties);
    }

    /** Get the attribute restriction from the fields parameter, or else from
     * the oslc_cm.properties parameter.
     *
     * @param request
     * @param process
     * @return a map from attribute names to restriction maps.
     */
    public static Map<String, Map> getPropertiesParam(
        HttpServletRequest request,
        CrProcess process)
    {
        // fields takes precedence; oslc_cm.properties is read only when fields is absent.
        String fields = request.getParameter("fields");
        if (fields != null)
        {
            Map parse = FieldsParser.parse(fields, process);
            CrHandler.log.info("Parsed 'fields': " + parse);
            return parse;
        }
        else
        {
            String oslcCmProperties = request.getParameter("oslc_cm.properties");
            return PropertyParser.parse(oslcCmProperties);
        }
    }
}
