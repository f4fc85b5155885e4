package com.torlavex.cs.rest.view;

import com.ibm.rational.cm.rest.uri.URLTokenizer;
import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.rest.Page;
import com.torlavex.cs.rest.RestCr;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Builds URLs for REST resources. Most URLs begin with
 * {@code PTUtility.getBaseUrl()}.
 */
@Version("%full_filespec: RestUrls.java,23.2.14:java:W#1 %")
public class RestUrls {
	
	public static final String OSLC_PATH = "/oslc";
	
	public static final String CHANGE_REQUEST_SUFFIX = "change_request";
	public static final String CHANGE_REQUEST_QUERY_RESULTS_SUFFIX = "change_request_query_results";
	public static final String SUBMIT_TO_PREFIX = "submit_to_";
	private static final String DB_PATH = "/oslc/db/";
	
	/**
	 * Every builder that uses this fails on a database alias with no GUID, so it never builds a
	 * URL with a null segment. The catalog writer catches this exception and skips the entry.
	 */
	private static String guidForDatabase(String databaseAlias) {
		final String guid = ServiceLocator.databaseInfoProvider().getDatabaseGuid(databaseAlias);
		if (guid != null)
			return guid;
		throw new ChangeRuntimeException(StringBundle.forName("52_patch").getResourceString("noGuidForDatabaseX", databaseAlias));
	}

	/**
	 * This method generates a URL pointing at the "shape" of the described
	 * state.
	 * 
	 * @param database database name
	 * @param webRole web role
	 * @param stateName state name
	 * @return URI constructed from parameters
	 */

	public static URI forShapeOfSubmitToState(final String database, final String webRole, final String stateName) {
		// The path runs DB_PATH, guid, role, role name, shape, then submit_to_ and the state name.
		// The prefix is added outside encode, so only the state name is escaped.
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), 
		   DB_PATH, encode(guidForDatabase(database)), 
		   "role", encode(webRole), 
		   "shape", 
		    SUBMIT_TO_PREFIX + encode(stateName));
	}

/**
 * This method generates a URL pointing at the "shape" of the query results
 * 
 * @param database database name
 * @param webRole web role
 * @return URI for web role
 */
	public static URI forShapeOfChangeRequestQueryResults(final String database, final String webRole) {
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH, encode(guidForDatabase(database)),
				"role", encode(webRole), "shape",
				CHANGE_REQUEST_QUERY_RESULTS_SUFFIX);
	}
	
/**
 * This method generates a URL pointing at the "shape" of a change request.
 * 
 * @param database database name
 * @param webRole web role
 * @return URI for web role
 */
	public static URI forShapeOfChangeRequest(final String database, final String webRole) {
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH, encode(guidForDatabase(database)),
				"role", encode(webRole), "shape",
				CHANGE_REQUEST_SUFFIX);
	}
	
/**
 * Computes the URI of the REST root, i.e., /oslc.
 * 
 * @return URI pointing at REST root
 */
	public static URI forRestRoot() {
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), OSLC_PATH);
	}

	/**
	 * Computes the URI of the database root, i.e., /oslc/db.
	 * 
	 * @return URI pointing at database root
	 */

	public static URI forDatabaseRoot() {
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH);
	}

	/**
	 * Computes the URI of the specified database.
	 * 
	 * @param database database name
	 * @return URI pointing at database resource
	 */

	public static URI forDatabase(final String database) {
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH, encode(guidForDatabase(database)));
	}

	/**
	 * Computes the URI of the specified role.
	 * 
	 * @param database database name
	 * @param webRole web role
	 * @return URI for role
	 */

	public static URI forRole(final String database, final String webRole) {
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH, encode(guidForDatabase(database)),
				"role", encode(webRole));
	}

	/**
	 * Computes the URI of the select dialog for the current user
	 * 
	 * @param user user
	 * @return URI of select dialog for user
	 */

	public static URI forSelectDialog(final UserInfo user) {
		return forSelectDialog(user.getContextDatabase(), user.getRole());
	}

	/**
	 * Computes the URI of the select dialog for the specified database and web role.
	 * 
	 * @param database database name
	 * @param webRole web role
	 * @return URI of select dialog for database and web role
	 */

	public static URI forSelectDialog(final String database, final String webRole) {
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH, encode(guidForDatabase(database)),
				"role", encode(webRole), "dialog", "select");
	}

	/**
	 * Computes the URI of top query folder for the given database and web role. 
	 * 
	 * @param database database name
	 * @param webRole web role
	 * @return URI of top query folder
	 */

	public static URI forTopQueryFolder(final String database, final String webRole) {
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH, encode(guidForDatabase(database)),
				"role", encode(webRole),
				"queries");
	}

	/**
	 * Computes the URI of top report folder for the given database and web role. 
	 * 
	 * @param database database name
	 * @param webRole web role
	 * @return URI of top report folder
	 */

	public static URI forTopReportFolder(final String database, final String webRole) {
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH, encode(guidForDatabase(database)),
				"role", encode(webRole),
				"reports");
	}

	/**
	 * Computes the URI of the resource (folder or query) of
	 * <code>user</code> representing <code>relativePath</code>. The root of
	 * this path is /oslc/db/&lt;database guid>/role/&lt;web role>/queries.
	 * Null or empty elements of <code>relativePath</code> are skipped.
	 * <p>
	 * If <code>relativePath</code> is empty, the URI returned is the one
	 * for the top-level queries of <code>user</code>.
	 * 
	 * @param user the calling user
	 * @param relativePath sequence of names from root of query hierarchy
	 * @return URI for resource specified by <code>relativePath</code>
	 */

	public static URI forQueryOrFolder(final UserInfo user, final String... relativePath) {
		// The capacity only sizes the list. It covers the five fixed segments plus one slot for
		// each relative name.
		final List<String> paths = Generic.arrayList(relativePath.length + 7);
		paths.add(DB_PATH);
		paths.add(encode(guidForDatabase(user.getContextDatabase())));
		paths.add("role");
		paths.add(encode(user.getRole()));
		paths.add("queries");
		for (String p : relativePath) {
			// Null or empty names are dropped so that no empty path segment is produced. Each name
			// is encoded on its own, so a '/' inside a name becomes %2F and stays one segment.
			if (!PTUtility.isNullOrEmpty(p))
				paths.add(encode(p));
		}
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), paths.toArray(new String[paths.size()]));
	}

	/**
	 * Computes the URI of the resource (folder or report) of
	 * <code>user</code> representing <code>relativePath</code>. The root of
	 * this path is /oslc/db/&lt;database guid>/role/&lt;web role>/reports.
	 * Null or empty elements of <code>relativePath</code> are skipped.
	 * <p>
	 * If <code>relativePath</code> is empty, the URI returned is the one
	 * for the top-level reports of <code>user</code>.
	 * 
	 * @param user the calling user
	 * @param relativePath sequence of names from root of report hierarchy
	 * @return URI for resource specified by <code>relativePath</code>
	 */

	public static URI forReportOrFolder(final UserInfo user, final String... relativePath) {
		final List<String> paths = Generic.arrayList(relativePath.length + 7);
		paths.add(DB_PATH);
		paths.add(encode(guidForDatabase(user.getContextDatabase())));
		paths.add("role");
		paths.add(encode(user.getRole()));
		paths.add("reports");
		for (String p : relativePath) {
			if (!PTUtility.isNullOrEmpty(p))
				paths.add(encode(p));
		}
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), paths.toArray(new String[paths.size()]));
	}

	/**
	 * Creates the URI for the change request schema for use by the given
	 * {@code user}, {@code database}, and {@code webRole}.
	 * 
	 * @param user
	 * @param database
	 * @param webRole
	 * @return URI for schema constrained to {@code user}, {@code database}, and {@code webRole}
	 */
	public static URI forChangeSchema(String user, String database, String webRole) {
		final URI root = PTUtility.joinUrl(PTUtility.getBaseUrl(), OSLC_PATH, "schema", "change.xsd");

		// The query is appended to the joined path by hand so '?' and '&' remain separators. Each
		// value is encoded, so an '&' inside a value becomes %26. A null argument makes encode
		// throw.
		final String tail = "?" + 
		"user" + "=" + encode(user)
		+ "&" + "database" + "=" + encode(database)
		+ "&" + "role" + "=" + encode(webRole);
		
		// URI.create throws IllegalArgumentException if the concatenated string is not a valid
		// URI.
		return URI.create(root.toString() + tail);
	}
	
	/**
	 * Creates the URI for the OSLC schema for use by the given
	 * {@code user}, {@code database}, and {@code webRole}.
	 * 
	 * @param user
	 * @param database
	 * @param webRole
	 * @return URI for schema constrained to {@code user}, {@code database}, and {@code webRole}
	 */
	public static URI forOslcSchema(String user, String database, String webRole) {
		final URI root = PTUtility.joinUrl(PTUtility.getBaseUrl(), OSLC_PATH, "schema", "oslc.xsd");

		final String tail = "?" + 
		"user" + "=" + encode(user)
		+ "&" + "database" + "=" + encode(database)
		+ "&" + "role" + "=" + encode(webRole);
		
		return URI.create(root.toString() + tail);
	}	
	
	/**
	 * Creates the URI for the RDF schema.
	 * 
	 * @return URI for RDF schema
	 */
	public static URI forRdfSchema() {
		// Unlike the other builders, this one is based on PTUtility.getTrapeze() rather than
		// getBaseUrl().
		return PTUtility.joinUrl(PTUtility.getTrapeze(), "rdf.xsd");
	}
	
	/**
	 * Creates the URI for the DublinCore schema.
	 * 
	 * @return URI for DCSchema
	 */
	public static URI forDcSchema() {
		return PTUtility.joinUrl(PTUtility.getTrapeze(), "dc.xsd");
	}	

	/**
	 * Creates the URL for sending the query parameters of a change
	 * request query.
	 * 
	 * @param user specifies the user database and role
	 * @return URL for querying change requests
	 */
	public static URI forCrQuery(final UserInfo user) {
		return forCrQuery(user.getContextDatabase(), user.getRole());
	}

	/**
	 * Computes the URI of the root query for the specified database and web role. 
	 * This URI serves as the entry point to query requests for this role.
	 * 
	 * @param database database name
	 * @param webRole web role
	 * @return URI of root query
	 */

	public static URI forCrQuery(final String database, final String webRole) {
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH, encode(guidForDatabase(database)),
				"role", encode(webRole),
				"cr");
	}

	/**
	 * Computes the URI of the creation factory of {@code database} for {@code webRole}
	 * that submits into the state indicated by {@code stateName}.
	 * 
	 * @param database
	 * @param webRole
	 * @param stateName
	 * @return URI of creation factory for {@code database} and {@code webRole} for create into {@code stateName}
	 */
	public static URI forCreationFactory(final String database, final String webRole, final String stateName) {
		return PTUtility.joinUrl(PTUtility.getBaseUrl(),
				DB_PATH, encode(guidForDatabase(database)),
				"role", encode(webRole),
				"submit", encode(stateName));
	}
	
	/**
	 * Returns the URI for the CR for the given user and id 
	 * @param user Authenticated user
	 * @param crid CR database Id.
	 * @return URI for the specified CR.  
	 */
	public static URI forCr(final UserInfo user, String crid) {
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), 
		   DB_PATH, encode(guidForDatabase(user.getContextDatabase())), 
		   "role", encode(user.getRole()), 
		   "cr", encode(crid));
	}
	
	/**
	 * Returns a string that represents the URL requesting the "small" resources
	 * associated with the named change request.
	 * 
	 * @param user user making the call
	 * @param cr id of change request
	 * @return string representing URI for retrieving the resources of interest
	 */
	public static String forSmallCrHover(final UserInfo user, final String cr) {
		// The hover parameter is appended with '?', so it is the only query parameter in the
		// result.
		return forCr(user, cr).toString() + "?hover=small";
	}

	/**
	 * Returns a string that represents the URL requesting the "large" resources
	 * associated with the named change request.
	 * 
	 * @param user user making the call
	 * @param cr id of change request
	 * @return string representing URI for retrieving the resources of interest
	 */
	public static String forLargeCrHover(final UserInfo user, final String cr) {
		return forCr(user, cr).toString() + "?hover=large";
	}
	
	/**
	 * Returns the URI for the person with the given name 
	 * @param user Authenticated user
	 * @param person name of the person
	 * @return URI for the specified person.  
	 */
	public static URI forPerson(final UserInfo user, String person) {
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), 
		   DB_PATH, encode(guidForDatabase(user.getContextDatabase())), 
		   "role", encode(user.getRole()), 
		   "person", encode(person));
	}
	
	/**
	 * Computes the URI of the submit dialog for the database and role of
	 * {@code user}.
	 * 
	 * @param user user making the call
	 * @param dialogId dialog identifier
	 * @return URI of submit dialog
	 */
	public static URI forSubmitDialog(final UserInfo user, String dialogId) {
		return forSubmitDialog(user.getContextDatabase(), user.getRole(), dialogId);
	}
	
	/**
	 * Delegated to by the UserInfo overload, using the user's context database and role.
	 */
	public static URI forSubmitDialog(final String database, final String webRole, final String dialogId) {
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH, guidForDatabase(database),
				"role", encode(webRole), "dialog", encode(dialogId));
	}

	/**
	 * Computes a CollRef URI pointing at the collection referenced by
	 * <code>collRefId</code> for the change request <code>changeGuid</code>.
	 * 
	 * @param user user making the call
	 * @param changeGuid id of change request
	 * @param collRefId string tagging the type of CollRef sought
	 * @return CollRef URI
	 */
	public static URI forCollRef(final UserInfo user, final String changeGuid, String collRefId) {
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH, encode(guidForDatabase(user.getContextDatabase())),
				"role", encode(user.getRole()),
				"cr", encode(changeGuid), "collref", encode(collRefId));
	}

	/**
	 * Encodes a string for use in a URL using UTF-8 but with spaces replaced by
	 * %20 rather than '+'.
	 * 
	 * @param s string to encode
	 * @return encoded string
	 */
	public static String encode(final String s) {
		try {
			// URLEncoder turns a space into '+' and a literal '+' into %2B. Replacing '+'
			// afterwards therefore only affects spaces: "a b+c" becomes "a%20b%2Bc". A null s
			// throws NullPointerException.
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (final UnsupportedEncodingException e) {
			// Every Java platform is required to support UTF-8, so this branch is not expected to
			// run.
			throw new IllegalArgumentException("Java runtime does not support UTF-8.");
		}
	}

	/**
	 * Decodes a URL substring.
	 * 
	 * @param s string to decode
	 * @return decoded string
	 */
	public static String decode(String s) {
		try {
			// Both '+' and %20 decode to a space. A literal plus survives only as %2B, which
			// encode always produces.
			return URLDecoder.decode(s, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			throw new IllegalArgumentException("Java runtime does not support UTF-8.");
		}
	}

	/**
	 * Returns URLs to the previous and next pages of a page of results,
	 * or null if there is no previous or next page.  Note that this
	 * method doesn't require a change request query to actually be
	 * processed.
	 * 
	 * @param call used for baseURI and query parameters
	 * @param resultPage specified previous and next pages
	 * @return array of 2 URLs (can be null); first is for previous page and
	 * second for next page
	 */
	public static String[] forPreviousNextPages(final RestCall call, final Page<RestCr> resultPage) {
		// The URL for the previous page will be the same as the requested page
		// plus whatever is specified by the paging system. The same thing applies
		// to the URL for the next page.
		final String[] pageUrls = new String[2];
		// Without a previous or next page, both entries stay null and no request data is read.
		if (resultPage.next() == null && resultPage.previous() == null) return pageUrls;
		// A backslash in the base URI is escaped as %5C. No other character is escaped here.
		final StringBuilder url = new StringBuilder(call.getBaseRequestURI().replace("\\", "%5C"));
		final UrlParams queryParams = new UrlParams();
		// Every request parameter is copied except the two paging ones, which are set again per
		// page. getParameter keeps only the first value of a repeated parameter.
		for (String param :  Collections.list((Enumeration<String>) call.getServletRequest().getParameterNames())) {
			if (!param.equals("change.pageNumber") && !param.equals("oslc_cm.pageSize") )
				queryParams.add(param, call.getServletRequest().getParameter(param));
		}
		// The previous-page values go into previousUrlParams and the next-page values into
		// queryParams. Both start from the same filtered base. If previous() and next() report
		// pages 2 and 4, the two URLs differ only in change.pageNumber.
		final UrlParams previousUrlParams = new UrlParams(queryParams);
		if (resultPage.previous() != null) {
			previousUrlParams.add("oslc_cm.pageSize", resultPage.previous().pageSize());
			previousUrlParams.add("change.pageNumber", resultPage.previous().pageNumber());
			pageUrls[0] = url + "?" + previousUrlParams.toString();
		}
		if (resultPage.next() != null) {
			queryParams.add("oslc_cm.pageSize", resultPage.next().pageSize());
			queryParams.add("change.pageNumber", resultPage.next().pageNumber());
			pageUrls[1] = url + "?" + queryParams.toString();
		}
		return pageUrls;
	}

	/**
	 * Extracts a change request's local Id from its URI by scanning the raw
	 * path for a "cr" token and decoding the token that follows it.
	 * 
	 * @param uri URI with local Id
	 * @return String containing local Id embedded in {@code uri}
	 * @throws RestException if {@code uri} does not contain change request Id token
	 */
	public static String extractLocalCrid(final URI uri) throws RestException {
		// The raw, still-encoded path is scanned so the id is decoded exactly once, here.
		final URLTokenizer st = new URLTokenizer(uri.getRawPath());
		while (st.hasMoreTokens()) {
			// The first "cr" token followed by another token wins. A "cr" at the very end falls
			// through to the exception.
			if (st.nextToken().equals("cr") && st.hasMoreTokens() )
				return decode(st.nextToken());
		}
		// A missing id is reported as HTTP 400, not as a server error.
		throw new RestException(HttpServletResponse.SC_BAD_REQUEST, StringBundle.forName("52_patch").getResourceString("missingCrInUrl"));
	}	

	/**
	 * Extracts a person name from a URI path by scanning it for a "person"
	 * token and decoding the token that follows it.
	 * 
	 * @param uriRawPath raw path of the URI
	 * @return Person name.
	 * @throws RestException if no person name exists in the path.
	 */

	public static String extractPersonName(final String uriRawPath) throws RestException {
		final URLTokenizer st = new URLTokenizer(uriRawPath);
		while (st.hasMoreTokens()) {
			// This follows the same rule as extractLocalCrid: the first "person" token that has a
			// successor wins, otherwise HTTP 400 is thrown.
			if (st.nextToken().equals("person") && st.hasMoreTokens() )
				return decode(st.nextToken());
		}
		throw new RestException(HttpServletResponse.SC_BAD_REQUEST, StringBundle.forName("52_patch").getResourceString("missingPersonName"));
	}

	/**
	 * Creates URI for discussion by discussion URID.
	 */
	public static URI forDiscussion(final UserInfo user, String crId, String discussionId) {
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), 
		   DB_PATH, encode(guidForDatabase(user.getContextDatabase())), 
		   "role", encode(user.getRole()), 
		   "cr", encode(crId),
		   "discussion", encode(discussionId));
	}
	
	/**
	 * Creates URI for comment by comment URID.
	 */
	public static URI forComment(final UserInfo user, String crId, String discussionId, String commentId) {
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), 
		   DB_PATH, encode(guidForDatabase(user.getContextDatabase())), 
		   "role", encode(user.getRole()), 
		   "cr", encode(crId),
		   "discussion", encode(discussionId), "comment", encode(commentId));
	}

	public static URI forWhoami(final String database, final String webRole) {
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH, encode(guidForDatabase(database)),
				"role", encode(webRole),
				"whoami");
	}	
}
