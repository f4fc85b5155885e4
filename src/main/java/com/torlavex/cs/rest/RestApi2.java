/*
 * Serves OSLC change requests (CRs) over REST: it shows one CR, queries CRs with an OSLC where
 * clause and/or full-text terms, and lists CRs related to a CR. Each path first has the
 * PropertySifter split the requested properties into groups. It then reads only the needed Synergy
 * attributes, renamed through RenameProperties.V2, and turns the form data into RestCr objects
 * with RestConverter. fillLinks then adds query-based links and the specially handled properties:
 * users, contributors, state predicates, close date, discussions, shape, service provider and
 * tasks. Queries are scored, sorted in memory and paged before attributes are read for the page.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.queryparser.QueryNode;
import com.ibm.rational.oslc2.queryparser.SortProperty;
import com.ibm.rational.oslc2.resources.Discussion;
import com.ibm.rational.oslc2.resources.GenericRestResource;
import com.ibm.rational.oslc2.resources.Person;
import com.ibm.rational.oslc2.resources.RestResource;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.OrderByComparator;
import com.ibm.rational.oslc2.utils.OslcToSynergyQueryGenerator;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cm.objectapi.ClientSessionContext;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormAttributed;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.UnknownPartException;
import com.torlavex.cs.rest.controller.ChangeRequestShape;
import com.torlavex.cs.rest.controller.RoleProvider;
import com.torlavex.cs.rest.controller.ShapeService;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CmBuildUtils;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Implementation of the rest api
 */
@Version("%full_filespec: RestApi2.java,1.2.1:java:W#1 %")
public class RestApi2 extends RestApi
{
    /**
     * Static so that the static fillers and the static initializer can log too.
     */
    private static final Logger log = Logger.getLogger(RestApi2.class);

    /**
     * Splits a requested property map into plain attributes, links and specially handled groups.
     */
    private PropertySifter sift;
    private CommonApi common;
    /**
     * Turns Synergy form data into RestCr resources.
     */
    private RestConverter convert;
    private ShapeService shapeService;
    /**
     * Runs Synergy queries and full-text searches.
     */
    private RestQueryUtil queryUtil;

    public RestApi2(RestQueryUtil queryUtil, CommonApi common, RestConverter convert,
                    PropertySifter sift, ShapeService shapeService)
    {
        // The superclass gets the same CommonApi that this class keeps in its own field.
        super(common);
        this.sift = sift;
        this.common = common;
        this.convert = convert;
        this.shapeService = shapeService;
        this.queryUtil = queryUtil;

    }

    @Override
    public RestCr showCr(UserInfo userInfo, String crId, Map<String, Map> props, CrProcess process)
        throws RestException
    {
        // The V2-renamed underlyingAttributes are the only attributes read for the CR, so any
        // attribute a later filler reads from d must be among them, or that filler skips or only
        // warns.
        PropertySifter.Sifted sifted = sift.expandAndSift(props, process);
        FormData d = common.getAttributes(userInfo, crId,
                                          RenameProperties.V2.toSynergy(sifted.underlyingAttributes()),
                                          process);
        // Only plain attributes are set here; links and special properties are added afterwards to
        // the same object by fillLinks.
        RestCr cr = convert.asRestCr(userInfo, d,  sifted.attributeProps(), process);
        return fillLinks(userInfo, cr, d, sifted, process);
    }

    /**
     * Fill in the links area of the specified RestCr.  In addition, fill in various properties that we
     * handle specially.
     */
    RestCr fillLinks(UserInfo userInfo, RestCr cr, FormAttributed d, PropertySifter.Sifted sifted, CrProcess process)
        throws RestException
    {
        // First fill in the link props, which are the query-based properties.
        // Then fill in links for our special props.
        for (Map.Entry<String,Map> entry : sifted.linkProps().entrySet()) {
            String prop = entry.getKey();
            Map props = entry.getValue();
            // The superclass resolves each query-based link property for this CR's label, and the
            // nested property map selects what the linked resources carry.
            cr.addLinks(getLinks(userInfo, cr.label(), prop, props, process, RenameProperties.V2));
        }

        // d is null when bulk fetching found no form data with this CR's problem_number; the
        // fillers that read CR attributes are then skipped, while the three below need no form
        // data.
        if (d != null) {
            fillUserLinks(userInfo, cr, d, sifted);
            fillContributorLinks(userInfo, cr, d, sifted);
            fillStatePredicates(cr, d, sifted, process);
            fillCloseDate(cr, d, sifted, process);
            fillDiscussionAttributes(userInfo, cr, d, sifted);
        }

        fillInstanceShape(userInfo, cr, sifted, process);
        fillServiceProvider(userInfo, cr, sifted);
        fillAssociatedTasks(userInfo, cr, sifted);
        return cr;
    }

    private void fillUserLinks(UserInfo userInfo, RestCr cr, FormAttributed d, PropertySifter.Sifted sifted)
        throws RestException
    {
        // Each requested user property is mapped to its Synergy attribute, and every non-empty
        // value adds one Person link.
        for (Map.Entry<String,Map> entry : sifted.userProps().entrySet()) {
            String property = entry.getKey();

            FormAttribute attr = d.getAttribute(RenameProperties.V2.toSynergy(property));
            if (attr != null && !PTUtility.isNullOrEmpty(attr.getValue())) {
                // the user may no longer be known to the server; in that case we still
                // return the person, just without the LDAP information.
                Person person = getPerson(userInfo, attr.getValue(), true);
                // Leniency covers only a missing profile; an LDAP NamingException in getPerson
                // still ends the request with a 409.
                cr.addLinks(Collections.singletonList(new LinkProperty("change", property, person)));
            }
        }
    }

    /**
     * Handle dcterms:Contributors.  We can't do this quite like we do creators or other things
     * because in this case we get multiple values back.
     */
    private void fillContributorLinks(UserInfo userInfo, RestCr cr,
                                      FormAttributed d, PropertySifter.Sifted sifted)
        throws RestException
    {
        for (Map.Entry<String,Map> entry : sifted.contributorProps().entrySet()) {
            String property = entry.getKey();

            // Every non-empty attribute in DC_CONTRIBUTORS adds its own Person link under the same
            // property name; for example, two filled attributes give two contributor links.
            for (String synergyAttr : RenameProperties.DC_CONTRIBUTORS) {
                FormAttribute attr = d.getAttribute(RenameProperties.V2.toSynergy(synergyAttr));
                if (attr != null && !PTUtility.isNullOrEmpty(attr.getValue())) {

                    // the user may no longer be known to the server; in that case we still
                    // return the person, just without the LDAP information.
                    Person person = getPerson(userInfo,  attr.getValue(), true);
                    cr.addLinks(Collections.singletonList(new LinkProperty("change", property, person)));
                }
            }
        }
    }

    private void fillServiceProvider(UserInfo userInfo, RestCr cr, PropertySifter.Sifted sifted)
        throws RestException
    {
        // Nothing is built unless the client asked for the service provider.
        if (!sifted.wantsServiceProvider()) {
            return;
        }

        String title;
        {
            // TRANSLATED
            title = StringBundle.forName("52_patch").getResourceString(
                "servicesForRoleXInDatabaseX",
                userInfo.getRole(), userInfo.getDatabase());
        }

        // The provider uses the context database, while the localized title is formatted with the
        // plain database name.
        RoleProvider provider = new RoleProvider(userInfo.getUser(), userInfo.getContextDatabase(),
                                                 userInfo.getRole(), title);

        cr.addLinks(Collections.singletonList(new LinkProperty("oslc:serviceProvider", provider)));
    }

    private void fillInstanceShape(UserInfo userInfo, RestCr ret, PropertySifter.Sifted sifted, CrProcess process)
    {
        if (!sifted.wantsInstanceShape()) {
            return;
        }

        @SuppressWarnings("unused")
        ChangeRequestShape dummy = new ChangeRequestShape(
            RestUrls.forShapeOfChangeRequest(userInfo.getContextDatabase(), userInfo.getRole()).toString());

        // The shape depends on both the user and the CR process.
        ChangeRequestShape shape = shapeService.shapeForChangeRequest(userInfo, process);

        ret.addLinks(Collections.singletonList(new LinkProperty("oslc:instanceShape", shape)));
    }

    private static void fillStatePredicates(RestCr cr, FormAttributed d, PropertySifter.Sifted sifted,
                                            CrProcess process)
    {
        // If no predicates are requested, the state definition is not looked up.
        if (sifted.statePredicates().isEmpty()) {
            return;
        }

        // Without crstatus the state is unknown, so no predicate attribute is added, not even
        // false ones.
        FormAttribute attr = d.getAttribute("crstatus");
        if (attr == null) {
            log.warn("Could not determing state predicates due to missing 'crstatus' attribute on CR " +
                     d.getAttribute("problem_number"));
            return;
        }

        try {
            // Each requested predicate becomes a boolean attribute that is true only if the
            // current state lists it; for example, a state with {oslc_cm:closed} and requests for
            // closed and inprogress gives closed=true and inprogress=false. An unknown state adds
            // none of them.
            Set<String> statePredicates = process.getStateDef(attr.getValue()).getStatePredicates();

            for (String statePred : sifted.statePredicates()) {
                cr.addAttribute(new AttributeProperty(statePred, statePredicates.contains(statePred)));
            }
        }
        catch (UnknownPartException e) {
            // state does not exist; no state predicates are added
        }
    }

    /**
     * Maps FOAF person properties to the LDAP profile keys that getPerson copies from.
     */
    private final Map<String, String> USER_PROPS_TO_PROFILE_ATTRIBUTES = Generic.hashMap(
        new String[] {
            "foaf:familyName",  "user_last_name",
            "foaf:givenName",   "user_first_name",
        }
    );

    /**
     * Fill in the discussion properties from the log attributes of the CR.
     */
    private void fillDiscussionAttributes(UserInfo userInfo, RestCr cr, FormAttributed d, PropertySifter.Sifted sifted)
    {
        for (String prop : sifted.discussionProps()) {
            // Each discussion property names a Synergy log attribute; a missing or empty log
            // produces no discussion link.
            String synergyAttr = RenameProperties.V2.toSynergy(prop);
            FormAttribute attr = d.getAttribute(synergyAttr);
            if (attr == null) {
                continue;
            }

            String val = attr.getValue();
            if (PTUtility.isNullOrEmpty(val)) {
                continue;
            }

            String crId = d.getAttribute("problem_number").getValue();
            // The discussion refers back to this CR's URI as its parent, and its own URL is built
            // from the CR id and the log attribute name.
            RestResource parent = GenericRestResource.createReferenceResource(cr.getUri());
            Discussion discussion = new Discussion(RestUrls.forDiscussion(userInfo,
                                                                          crId,
                                                                          synergyAttr).toString(),
                                                   parent);

            // parseLog hands the log text to DiscussionLogBuilder, which was given this discussion
            // to fill.
            DbUtils.parseLog(val, new DiscussionLogBuilder(userInfo, discussion, crId, synergyAttr));
            cr.addLinks(Arrays.asList(new LinkProperty("change", prop, discussion)));
        }
    }

    /**
     * fill in http://open-services.net/ns/cm#closeDate.
     */
    private static void fillCloseDate(RestCr cr, FormAttributed d, PropertySifter.Sifted sifted, CrProcess process)
    {
        // Nothing is done unless the close date was requested.
        if (!sifted.wantsCloseDate()) {
            return;
        }

        FormAttribute crstatus = d.getAttribute("crstatus");
        if (crstatus == null) {
            log.warn("Requested oslc_cm:closeDate, but crstatus was missing from " +
                     d.getAttribute("problem_number"));
            return;
        }

        // first, see if we are even in the closed state predicate.
        try {
            // Only a CR whose current state carries oslc_cm:closed gets a close date; an unknown
            // state gets none.
            Set<String> predicates = process.getStateDef(crstatus.getValue()).getStatePredicates();
            if (!predicates.contains("oslc_cm:closed")) {
                return;
            }
        }
        catch (UnknownPartException e) {
            // State does not exist.
            return;
        }

        Date closeDate = null;
        // The latest value among the process's closing date attributes wins. If any of them was
        // not read, the close date is left out entirely. A present attribute with no date is
        // skipped, so values t1 and t2 with t2 later, plus one empty value, give t2.
        for (String attrName : process.getClosedStatePredicateDateAttributes()) {
            FormAttribute attr = d.getAttribute(attrName);

            // the date attribute is not available in this context, so we cannot know
            // when the CR was closed
            if (attr == null) {
                return;
            }

            Date value = attr.getDate();
            if (value == null) {
                // skip attributes without a date
                continue;
            }

            // keep the latest date
            if (closeDate == null || value.after(closeDate)) {
                closeDate = value;
            }
        }

        // A closed CR with no filled date attribute gets no closeDate property.
        if (closeDate == null) {
            // none of the date attributes have a value
            return;
        }

        cr.addAttribute(new AttributeProperty("oslc_cm:closeDate", closeDate));
    }


    /**
     * Resolved once when the class loads; it stays null if the class or method cannot be found.
     */
    private static final Method GET_TASK_URL_METHOD;
    static {
        Method method = null;
        try {
            Class<?> changeSetClass
                = Class.forName("com.torlavex.cm.objectapi.oslc.resources.ChangeSet");
            method =  changeSetClass.getMethod(
                "getChangeSetResourceURL", ClientSessionContext.class, int.class);
        }
        catch (Exception e) {
            log.debug("Synergy too old to support OLSC task look ups.");
        }

        // Assigned once, after the try, so the final field gets either the method or null.
        GET_TASK_URL_METHOD = method;
    }

    private void fillAssociatedTasks(UserInfo userInfo, RestCr ret, PropertySifter.Sifted sifted)
        throws RestException
    {
        if (!sifted.wantsAssociatedTasks() || GET_TASK_URL_METHOD == null) {
            // the task URL method is looked up dynamically; older Synergy versions
            // do not have it, in which case we just don't fill in this attribute
            return;
        }

        // Errors are collected in PTError rather than thrown; a syntax or fatal error silently
        // leaves out every task link.
        PTError error = new PTError();
        // Only cvid is read for each associated task, because it is all that getTaskUrl needs.
        FormData d = common.getAssociatedTasks(
            userInfo, ret.label(), Collections.singletonList("cvid"), error);
        if (error.isSyntaxError() || error.isFatalError()) {
            return;
        }

        List<LinkProperty> links = Generic.arrayList(d.size());
        for (FormAttributed attributed : Collections.<FormAttributed>list(d.enumValues())) {
            FormItem item = (FormItem) attributed;
            String cvid = item.getAttribute("cvid").getValue();
            // A failure for one cvid leaves out only that link, and the loop goes on with the
            // remaining tasks.
            try {
                String associatedTasksUrl =  getTaskUrl(userInfo, cvid);
                links.add(new LinkProperty("oslc_cm:tracksChangeSet",
                                           GenericRestResource.createReferenceResource(associatedTasksUrl)));
            }
            catch (Exception e) {
                new RestException(HttpServletResponse.SC_CONFLICT, StringBundle.forName("52_patch").getResourceString("couldNotGetAssociatedTasks"), e);
            }
        }

        // All task links are added at once, after the loop.
        ret.addLinks(links);
    }

    private String getTaskUrl(UserInfo userInfo, String attributeValue)
        throws Exception
    {
        // A new session context is created for each task URL.
        ClientSessionContext session = CmBuildUtils.createSessionContext(userInfo);
        // A cvid that is not an integer throws NumberFormatException here, which the caller's
        // catch absorbs.
        int cvid = Integer.parseInt(attributeValue);

        // Invoked as a static method with a null receiver; the int cvid is boxed for the
        // reflective call.
        return (String) GET_TASK_URL_METHOD.invoke(null, session, cvid);
    }

    private Page<RestCr> asRestCrs(UserInfo userInfo, List<CV> cvs,
                                   Map<CV,Integer> scores,
                                   Map<String, Map> props,
                                   PageInfo pageInfo, CrProcess process)
        throws RestException
    {
        // Paging is done on the CV list first, so attributes are read only for the CRs on the
        // requested page.
        Page<CV> paged = Page.getPage(cvs, pageInfo);

        PropertySifter.Sifted sifted = sift.expandAndSift(props, process);
        FormData allFormData;
        // An empty page skips the bulk fetch and uses empty form data.
        if (!paged.results().isEmpty()) {
            allFormData = ServiceLocator.commonApi().getBulkCrAttributes(userInfo, paged.results(),
                                                                         RenameProperties.V2.toSynergy(sifted.underlyingAttributes()), process);
        }
        else {
            allFormData = new FormData();
        }

        List<RestCr> rests;
        // scores is null when there were no full-text terms; otherwise each CR gets an oslc:score
        // attribute from the map.
        if (scores == null) {
            rests = convert.asRestCrs(userInfo, paged.results(), allFormData,
                                      sifted.attributeProps(), process);
        }
        else {
            rests = convert.asRestCrsWithScores(userInfo, paged.results(), allFormData, scores,
                                                sifted.attributeProps(),
                                                process, "oslc:score");
        }

        // The page keeps its paging data while its CV results are replaced by the fully linked
        // RestCrs.
        return paged.swapResults(fillAllLinks(userInfo, rests, allFormData, sifted, process));
    }

    private List<RestCr> fillAllLinks(UserInfo userInfo, List<RestCr> rests,
                                      FormData allFormData, PropertySifter.Sifted sifted, CrProcess process)
        throws RestException
    {
        List<RestCr> linked = Generic.arrayList(rests.size());
        // Form data is indexed by problem_number so each RestCr can find its data by label;
        // entries without it are not indexed, and a repeated number keeps the last entry.
        Map<String, FormAttributed> attrmap = Generic.hashMap(allFormData.size());

        for (FormAttributed attributed : Collections.<FormAttributed>list(allFormData.enumValues())) {
            FormAttribute attr = attributed.getAttribute("problem_number");
            if (attr != null) {
                attrmap.put(attr.getValue(), attributed);
            }
        }

        for (RestCr rest : rests) {
            // A CR with no indexed form data gets null here, which makes fillLinks skip the
            // attribute-based fillers.
            fillLinks(userInfo, rest, attrmap.get(rest.label()), sifted, process);
            linked.add(rest);
        }

        return linked;
    }

    /**
     * Query CRs with an OSLC where clause and/or full text search terms, then sort and page
     * the results.
     */
    public Page<RestCr> queryCrsWithCoreQuery(UserInfo userInfo, QueryNode oslcSelect, List<String> terms,
                                              List<SortProperty> orderBy, Map<String, Map> props, PageInfo pageInfo,
                                              CrProcess process)
        throws RestException
    {
        // With no where clause and no terms, every problem CV is returned unscored, and orderBy is
        // not applied on this path.
        if (oslcSelect == null && terms.isEmpty()) {
            // no query and no terms == query all CRs
            List<CV> results = queryUtil.doSynergyQuery(userInfo, "cvtype='problem'", null, null,
                                                        process);
            return asRestCrs(userInfo, results, null, props, pageInfo, process);
        }

        // Converts OSLC property names in the where clause to Synergy names through the V2
        // renaming.
        OslcWhereToChangeQuery toSynergy = new OslcWhereToChangeQuery(RenameProperties.V2, process);

        List<CV> cvs = null;
        if (oslcSelect != null) {
            // The generated clause is wrapped in parentheses so its own or-terms do not bind to
            // the type filter; for example, "a or b" becomes "(a or b) and cvtype='problem'".
            String selectExtent = OslcToSynergyQueryGenerator.generate(oslcSelect, toSynergy);
            String query = "(" + selectExtent + ") and cvtype='problem'";
            cvs = queryUtil.doSynergyQuery(userInfo, query, null, null, process);
        }

        // scores is null when there are no terms; otherwise it is limited to the where-clause
        // results if a where clause ran.
        Map<CV,Integer> scores = doSearchTerms(userInfo, terms, cvs);
        // With terms, the candidates are the keys of the score map, so their order means nothing
        // until they are sorted.
        List<CV> restCrs = scores == null ? cvs : Generic.arrayList(scores.keySet());
        List<CV> sortedCvs = sort(userInfo, restCrs, scores, orderBy, process);

        return asRestCrs(userInfo, sortedCvs, scores, props, pageInfo, process);
    }

    private List<CV> sort(UserInfo userInfo, List<CV> restCrs, Map<CV,Integer> scores,
                          List<SortProperty> orderBy, CrProcess process)
        throws RestException
    {
        // With no orderBy, the list comes back in its incoming order, which for scored results is
        // the hash-map key order.
        if (orderBy.isEmpty()) {
            return restCrs;
        }

        // oslc:score is removed because it is not a CR attribute; scores are passed in separately
        // and supply it. cvid is added so getCvids can turn the sorted RestCrs back into CVs.
        Map<String, Map> sortProps = RestQueryUtil.orderByToProperties(orderBy);
        sortProps.remove("oslc:score");
        sortProps.put("cvid", Collections.emptyMap());

        // we'll run the query twice for now.  This can be improved later by reducing the number
        // of calls in getBulkCrAttributes.
        Page<RestCr> sortedPageReference = asRestCrs(userInfo, restCrs, scores,
                                                     sortProps, new PageInfo(restCrs.size(), 0), process);

        // When results are scored, orderBy is copied so the caller's list is not changed, and
        // descending score becomes the first key; for example, [dcterms:title] becomes [oslc:score
        // desc, dcterms:title].
        if (scores != null) {
            orderBy = Generic.arrayList(orderBy);
            orderBy.add(0, new SortProperty(Collections.singletonList("oslc:score"),
                                            SortProperty.Order.DESCENDING));
        }

        // Sorts the RestCrs in place in memory by the built comparator.
        Collections.sort(sortedPageReference.results(), new OrderByComparator(orderBy));
        return RestApi.getCvids(sortedPageReference.results());
    }

    /**
     * Might get null back.
     */
    private Map<CV, Integer> doSearchTerms(UserInfo userInfo, List<String> terms, List<CV> cvs)
        throws RestException
    {
        // A null result tells the caller that no full-text filtering or scoring applies.
        if (terms.isEmpty()) {
            return null;
        }

        Map<CV,Integer> scores = queryUtil.doFullTextSearch(userInfo, joinSearchTerms(terms));
        // With no where clause, every full-text hit is kept with its score.
        if (cvs == null) {
            return scores;
        }

        // Keeps only the where-clause CVs that also scored; for example, cvs {1,2,3} and scores
        // {2:5, 4:7} give {2:5}.
        Map<CV,Integer> ret = Generic.hashMap(scores.size());
        for (CV cv : cvs) {
            Integer val = scores.get(cv);
            if (val != null) {
                ret.put(cv, val);
            }
        }

        return ret;
    }

    private static String joinSearchTerms(List<String> terms)
    {
        // Each term is wrapped in double quotes and the terms are joined with AND; for example,
        // [a, b c] gives "a" AND "b c".
        StringBuilder builder = new StringBuilder();
        for (String term : terms) {
            if (builder.length() != 0) {
                builder.append(" AND ");
            }

            builder.append("\"").append(term).append("\"");
        }

        return builder.toString();
    }

    @Override
    List<LinkProperty> getLocalLinks(UserInfo userInfo, String label, String relationship,
                            Map<String, Map> subprops, CrProcess process)
        throws RestException
    {
        // The nested properties are sifted the same way as top-level ones, so each related CR gets
        // full attribute and link handling.
        PropertySifter.Sifted sifted = sift.expandAndSift(subprops, process);
        String type = RenameProperties.V2.toSynergy(relationship);

        // Reads the CRs related by the Synergy relationship, with the attributes requested for
        // them.
        FormData forms = common.getRelatedFrom(userInfo, label, type,
                                               RenameProperties.V2.toSynergy(sifted.underlyingAttributes()),
                                               process);

        List<LinkProperty> ret = Generic.arrayList();
        for (String key : Collections.list(forms.enumKeys())) {
            FormItem fd = forms.getItem(key);

            RestCr sub = convert.asRestCr(userInfo, fd, sifted.attributeProps(), process);
            // Filling links on each related CR can call getLinks again, so nested property maps
            // are resolved level by level.
            sub = fillLinks(userInfo, sub, fd, sifted, process);

            String displayName = RestApi.formatLocalCrLabel(key, fd);
            ret.add(new LinkProperty("change", relationship, sub, displayName));
        }

        return ret;
    }

    /**
     * Look up a person and its LDAP profile.  If the profile cannot be found, either a 404 is
     * thrown or, when lenient is set, the person is returned without profile information.
     */
    public Person getPerson(UserInfo userInfo, String user, boolean lenient) throws RestException
    {
        // The display name is looked up before the profile, so even a lenient result without a
        // profile carries it.
        String displayName = LdapCacheService.getUserDisplayName(user);
        Person ret = new Person(RestUrls.forPerson(userInfo, user).toString(),
                                displayName);

        Map<String, ?> profile;
        try {
            profile = LdapCacheService.getUserProfile(user, true);
        }
        catch (NamingException e) {
            // LDAP lookup failures are reported as 409 and are not affected by lenient.
            throw new RestException(HttpServletResponse.SC_CONFLICT, e.getMessage(), e);
        }

        // With lenient false, a missing profile gives a 404. With lenient true, it is logged and
        // the Person is returned with only its URL and display name.
        if (profile == null) {
            // With lenient false a missing profile is a 404. With lenient true it is logged and the Person
            // is returned with only its URL and display name.
            if (!lenient) {
                throw new RestException(HttpServletResponse.SC_NOT_FOUND,
                                        StringBundle.forName("52_patch").getResourceString("userXNotFound", user));
            }

            String message = "Failed to look up person information for '" + user + "'.";
            log.warn(message);

            // return what we have.
            return ret;
        }

        ret.setName(displayName);
        ret.setNick(user);

        // Copies the family and given names when the profile has them; an absent value adds no
        // property.
        for (String newAttr : USER_PROPS_TO_PROFILE_ATTRIBUTES.keySet()) {
            String synergyAttr = USER_PROPS_TO_PROFILE_ATTRIBUTES.get(newAttr);
            if (synergyAttr == null) {
                continue;
            }

            // The cast assumes these profile values are strings.
            String val = (String) profile.get(synergyAttr);
            if (val != null) {
                ret.addProperty(newAttr, val);
            }
        }

        return ret;
    }

}
