/*
 * Stand-in for the outside OSLC library's OslcQueryParser.
 */
package com.ibm.rational.oslc2.queryparser;

import com.ibm.rational.oslc2.exceptions.RestException;

import java.util.List;

public interface OslcQueryParser
{
	QueryNode parseWhere(String where) throws RestException;

	List<SortProperty> parseOrderBy(String orderBy) throws RestException;

	List<String> parseSearchTerms(String searchTerms) throws RestException;
}
