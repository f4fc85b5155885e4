/*
 * Answers OSLC version 2 requests on change requests. GET and POST on the collection both run a
 * paged query built from the oslc.where, oslc.searchTerms, oslc.orderBy and oslc.select
 * parameters. GET on one resource renders it as HTML, compact XML or a full representation,
 * depending on the writer the registry picks for the call. PUT turns the request body into form
 * attributes and per-property link lists, narrows both to oslc.properties when that parameter is
 * given, and then writes attributes before replacing links. Each request gets its user from the
 * main handler and its process from the process service, and passes both on to RestApi2.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.NotAcceptableException;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.ibm.rational.oslc2.queryparser.OslcCoreQueryParser;
import com.ibm.rational.oslc2.queryparser.OslcQueryParser;
import com.ibm.rational.oslc2.queryparser.QueryNode;
import com.ibm.rational.oslc2.resources.ResponseInfo;
import com.ibm.rational.oslc2.resources.RestResource;
import com.ibm.rational.oslc2.response.writer.ResourceWriter;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.PropertyFilter;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.ibm.rational.oslc2.utils.RestPropertyVisitor;
import com.ibm.rational.oslc2.utils.RestUtils;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.Link;
import com.torlavex.cs.rest.Page;
import com.torlavex.cs.rest.PageInfo;
import com.torlavex.cs.rest.PropertyExpander2;
import com.torlavex.cs.rest.PropertyParser;
import com.torlavex.cs.rest.PropertySifter;
import com.torlavex.cs.rest.RenameProperties;
import com.torlavex.cs.rest.RestApi2;
import com.torlavex.cs.rest.RestConverter;
import com.torlavex.cs.rest.RestCr;
import com.torlavex.cs.rest.RestCrQueryResults;
import com.torlavex.cs.rest.RestQueryUtil;
import com.torlavex.cs.rest.view.CompactXmlWriter;
import com.torlavex.cs.rest.view.HtmlResourceWriter2;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Pair;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@Version("%full_filespec: CrHandler2.java,30.1.1:java:W#1 %")
 class CrHandler2 extends DelegatedUriHandler<MultiAuthHandler> {
	
	/**
	 * Shared by the anonymous visitor in getAttributeFormAndLinks, which logs failed person-name
	 * extraction here.
	 */
	private static final Logger log = Logger.getLogger(CrHandler2.class);
	private final ProcessService processService;
	private final RestApi2 restApiV2;
	private final RestConverter converter;
	private final PropertySifter sifter;

	CrHandler2(MultiAuthHandler mainHandler, ProcessService processService,
			RestApi2 restApi, RestConverter converter,
			PropertySifter sifter) {
		super(mainHandler);
		this.processService = processService;
		this.restApiV2 = restApi;
		this.converter = converter;
		this.sifter = sifter;
	}	
	
	/**
	 * One parser per handler, used for the where, search-terms and order-by strings; the three
	 * helpers below call it only for non-empty input.
	 */
	private final OslcQueryParser oslc2QueryParser = new OslcCoreQueryParser();
	
	@Override
	public void doGetCollection(RestCall restCall) throws Exception {
		doQuery(restCall);
	}

	private void doQuery(RestCall restCall) throws RestException,
			NotAcceptableException, IOException {
		HttpServletRequest request = restCall.getServletRequest();
        
        UserInfo userInfo = getMainHandler().getUserInfo(restCall);
        CrProcess process = processService.getProcess();
        String whereString = request.getParameter("oslc.where");
	    String searchTermsString = request.getParameter("oslc.searchTerms");
	    String orderBy = request.getParameter("oslc.orderBy");
        String select = request.getParameter("oslc.select");
        PageInfo pageInfo = PageInfo.fromStrings(request.getParameter("oslc.pageSize"), request.getParameter("change.pageNumber"));
        
        // An empty or missing parameter gives a null where node and empty search and order lists,
        // which the page-size check below relies on.
        QueryNode where = parseWhere(whereString);
        List searchTerms = parseSearchTerms(searchTermsString);
        List orderByL = parseOrderBy(orderBy);
        Map<String, Map> includeProperties = PropertyParser.parse(select);
        if (searchTerms.isEmpty() && where == null && pageInfo.pageSize() == Integer.MAX_VALUE) {
        	// limit the results if an unqualified query
        	pageInfo = new PageInfo(10, pageInfo.pageNumber());
        }
		Page changeRequests = restApiV2.queryCrsWithCoreQuery(userInfo, where, searchTerms, orderByL, includeProperties, pageInfo, process);
        ContentHandlerRegistry registry = ContentHandlerRegistry.getInstance();
		ResourceWriter writer = registry.getResourceWriter(restCall);
		// The select list is wrapped as the change request's sub-selection, so select
		// "dcterms:title" gives "oslc:responseInfo{*},change:changeRequest{dcterms:title}", and no
		// select returns every property of both.
		String propertyString = select == null? "oslc:responseInfo{*},change:changeRequest{*}" : "oslc:responseInfo{*},change:changeRequest{"+ select +  "}"; 	        
        PropertyFilter propertyFilter = new PropertyFilter(propertyString);
        RestCrQueryResults queryResults = new RestCrQueryResults(restCall, changeRequests);
    	// for a query we also create a responseInfo
    	ResponseInfo resInfo = new ResponseInfo(restCall.getRequestUri());
    	resInfo.setTotalCount(changeRequests.totalCount());
    	// A next-page link is set only when the page reports a following page; element 1 of the
    	// array from forPreviousNextPages is used as that link.
    	if (changeRequests.next() != null){
    		resInfo.setNextPage(RestUrls.forPreviousNextPages(restCall, changeRequests)[1]);
    	}
		writer.sendResponse(restCall, queryResults, propertyFilter, resInfo);
	}

	private List parseOrderBy(String orderBy) throws RestException {
		return PTUtility.isNullOrEmpty(orderBy)? Collections.emptyList() : oslc2QueryParser.parseOrderBy(orderBy);
	}

	private List parseSearchTerms(String searchTerms) throws RestException {
		return PTUtility.isNullOrEmpty(searchTerms)? Collections.emptyList() : oslc2QueryParser.parseSearchTerms(searchTerms);
	}

	private QueryNode parseWhere(String where) throws RestException {
		return PTUtility.isNullOrEmpty(where)? null : oslc2QueryParser.parseWhere(where);
	}
	
	@Override
	public void doGetResource(RestCall request, String resourceId)
			throws Exception {
    	HttpServletRequest servletRequest = request.getServletRequest();
    	CrProcess process = processService.getProcess();        
        UserInfo userInfo = getMainHandler().getUserInfo(request);
   	
        Map<String, Map> properties = RestQueryUtil.getProperties2Param(servletRequest);
        ResourceWriter writer = ContentHandlerRegistry.getInstance().getResourceWriter(request);
        // HTML is handed over whole to CrHandler.sendHtml; the compact writer gets only a title,
        // and any other writer gets the CR with the requested properties.
        if (writer instanceof HtmlResourceWriter2){
        	CrHandler.sendHtml(request, userInfo, resourceId);
        }
        else if (writer instanceof CompactXmlWriter){
        	PropertyFilter propertyFilter = RestUtils.getOslcProperties(request);
        	CompactCr compactCr= getCompactCr(request, userInfo, resourceId, process);
        	writer.sendResponse(request, compactCr, propertyFilter);
        }
        else {
            PropertyFilter propertyFilter = RestUtils.getOslcProperties(request);
            RestResource cooked = restApiV2.showCr(userInfo, resourceId, properties, process);
            writer.sendResponse(request, cooked, propertyFilter);
        }
	}

	/**
	 * Asks showCr for dcterms:title alone; the compact CR gets a title, formatted with the
	 * resource id, only when that attribute is present.
	 */
	private CompactCr getCompactCr(RestCall request, UserInfo userInfo, String resourceId,
			CrProcess process) throws RestException {
		Map <String, Map> propertySpec = props("dcterms:title");
    	RestCr cooked = restApiV2.showCr(userInfo, resourceId, propertySpec, process);
    	CompactCr compactCr = new CompactCr(userInfo, request.getRequestUri(), resourceId);
    	AttributeProperty title = cooked.getAttribute("dcterms:title");
    	if (title != null)
    		compactCr.setTitle(QuickSearchAction.formatLabel(resourceId, (String)title.value()));
    	return compactCr;    	
	}

	/**
	 * Builds a property spec in which each name maps to an empty sub-map, so
	 * props("dcterms:title") gives {dcterms:title={}}.
	 */
	private static Map<String, Map> props(String... propertyNames) {
		Map<String, Map> result = Generic.hashMap(propertyNames.length);
		for (String pn: propertyNames){
			result.put(pn,  Collections.<String, String>emptyMap());
		}		
		return result;
	}	
	
	/**
	 * Attribute names on the Synergy side that incoming bodies may not write; an OSLC name is
	 * checked here after renaming with RenameProperties.V2.
	 */
	private static final Set<String> READ_ONLY_ATTRIBUTES = Generic.<String>hashSet(
			"problem_number",
			"modify_time",
			"modify_user",
			"cvid",
			"cvtype",
			"created_in",
			"displayname",
			"create_time",
			"modify_user"
			);
	
	/**
	 * Returns true for the OSLC state predicates, four fixed OSLC names, read-only attributes,
	 * CCM_LOG attributes and synthetic attributes. The fixed-name and read-only checks run before
	 * the attribute definition is looked up.
	 */
	private static boolean skipIncomingProperty(String name, CrProcess process){
		if (PropertyExpander2.OSLC_CM_STATE_PREDICATES.contains(name)){
			return true;
		}
		if ("dcterms:contributor".equals(name) || "oslc_cm:closeDate".equals(name)|| "oslc:serviceProvider".equals(name) || "oslc:instanceShape".equals(name))
			return true;
		String synf = RenameProperties.V2.toSynergy(name);
		if (READ_ONLY_ATTRIBUTES.contains(synf))
			return true;
		AttributeDefinition def = process.getAttributeDef(synf);
		if ("CCM_LOG".equals(def.getWebType()))
			return true;
		if (def.isSynthetic())
				return true;
		return false;			
	}

	// Splits the incoming resource into form data for attributes and links grouped by property name
	static Pair<FormData, Map<String, List<Link>>> getAttributeFormAndLinks(RestResource resource, final RestConverter converter, final CrProcess process) {
		// Keyed by the incoming OSLC property name, not the renamed one, because replaceLinks is
		// later given RenameProperties.V2.
		final HashMap<String, List<Link>> links = Generic.<String, List<Link>>hashMap();
		final FormData form = new FormData();
		RestPropertyVisitor visitor = new RestPropertyVisitor() {
			// Collection references yield neither form attributes nor links.
			public void visitLinkCollection(CollRefProperty p) {
				return;
			}
			
			public void visitLink(LinkProperty p) {
				if (skipIncomingProperty(p.name(), process))
						return;
				String name = RenameProperties.V2.toSynergy(p.name());
				AttributeDefinition def = process.getAttributeDef(name);
				// A user-typed property comes in as a link to a person resource; the person name
				// taken from its URI becomes a plain form attribute. If extraction fails, only
				// that property is dropped, with a warning.
				if (def.isUser()){
					try {
						String userName = RestUrls.extractPersonName(p.getRestResource().getUri());
						form.addAttribute(converter.asFormAttribute(p.name(), userName, process));
					} catch (RestException e) {
						log.warn(e.getMessage());
					}				
				}
				else {
					// Several links under one property name are gathered into one list in the
					// order they arrive.
					List<Link> linkList = links.get(p.name());
					if (linkList == null) {
						linkList = Generic.<Link> arrayList();
						links.put(p.name(), linkList);
					}
					linkList.add(new Link(p.url(), p.label()));						
				}
			}
			
			public void visitAttribute(AttributeProperty p) {
				if (skipIncomingProperty(p.name(), process))
					return;
				try {
					form.addAttribute(converter.asFormAttribute(p, process));
				} catch (RestException e) {
					// Unlike a user link, a failed attribute conversion stops the whole read and
					// is rethrown unchecked.
					throw new ChangeRuntimeException(e);
				} 
			}
			
		};
		
		for (RestProperty p: resource.properties()){
			p.acceptVisitor(visitor);
		}
		return new Pair<FormData, Map<String,List<Link>>>(form, links);
	}	
	
	@Override
	public void doPutResource(RestCall request, String resourceId)
			throws Exception {
		CrProcess process = processService.getProcess();
		// The body is read from the servlet reader by the resource reader the registry picks for
		// this call.
		Pair<FormData, Map<String, List<Link>>> formAndLinks = getAttributeFormAndLinks(
				ContentHandlerRegistry.getInstance().getResourceReader(
						request).read(request.getServletRequest().getReader()),
				converter, process);
		FormData form = formAndLinks.getA();
		Map<String, List<Link>> links = formAndLinks.getB();
		// Without oslc.properties the whole form and every link list are applied, and no links are
		// cleared.
		FormData prunedForm = form;
		String propertySpec = request.getServletRequest().getParameter(
				"oslc.properties");
		List<String> pLinksToClear = Collections.emptyList();
		if (propertySpec != null) {
			Map<String, Map> properties = PropertyParser.parse(propertySpec);
			PropertySifter.Sifted sifted = sifter.sift(properties, process);
			prunedForm = pruneForm(form, sifted.attributeProps());
			// pruneLinks removes unlisted entries from links in place, so the replace loop below
			// sees only listed properties.
			pLinksToClear = pruneLinks(links, sifted.linkProps().keySet());

		}
		UserInfo userInfo = getMainHandler().getUserInfo(request);
		// setAttributes is skipped when no attribute is left after pruning.
		if (prunedForm.size() > 0) {
			restApiV2.setAttributes(userInfo, resourceId, prunedForm, process);
		}
		for (Map.Entry<String, List<Link>> linkE : links.entrySet()) {
			restApiV2.replaceLinks(userInfo, resourceId, linkE.getKey(), linkE
					.getValue(), RenameProperties.V2, process);
		}
		// Link properties named in oslc.properties but absent from the body are cleared: with A
		// and B listed and a body holding A and C, C is dropped, A is replaced and B is set to
		// empty.
		for (String k : pLinksToClear) {
			restApiV2.replaceLinks(userInfo, resourceId, k, Collections
					.<Link> emptyList(), RenameProperties.V2, process);
		}
	}

	/**
	 * Removes from links each key not in linkProps, and returns the listed names the body did not
	 * supply.
	 */
	private List<String> pruneLinks(Map<String, List<Link>> links,
			Collection<String> linkProps) {
		for (Iterator<String> i = links.keySet().iterator(); i.hasNext();) {
			String link = i.next();
			if (!linkProps.contains(link)) {
				log.debug("Pruned extra link from request: " + link);
				i.remove();
			}
		}
		List<String> linksToRemove = Generic.arrayList(linkProps);
		linksToRemove.removeAll(links.keySet());
		return linksToRemove;
	}

	/**
	 * Builds one attribute per listed property, in list order, and drops body attributes that are
	 * not listed. A listed property missing from the body is added as a bare FormAttribute
	 * carrying only its Synergy name.
	 */
	private FormData pruneForm(FormData form, List<String> attributeProps) {
		FormData pruned = new FormData();
		for (String p : attributeProps) {
			String sname = RenameProperties.V2.toSynergy(p);
			FormAttribute fattr = form.getAttribute(sname);
			if (fattr != null) {
				pruned.addAttribute(fattr);
			} else {
				pruned.addAttribute(new FormAttribute(sname));
			}

		}
		return pruned;
	}
	
	/**
	 * A POST to the collection runs the same query as a GET.
	 */
	@Override
	public void doPostCollection(RestCall restCall) throws Exception {
		doQuery(restCall);
	}
	
    @Override
	public void doDeleteResource(RestCall restCall, String resourceId) throws Exception{
    	restApiV2.deleteCr(getMainHandler().getUserInfo(restCall), resourceId);
		HttpServletResponse response = restCall.getServletResponse();
		// After the delete, the response carries the OSLC-Core-Version header set to V2.
		response.addHeader("OSLC-Core-Version", RestCall.OslcVersion.V2.toString());		            	
    }
	
}
