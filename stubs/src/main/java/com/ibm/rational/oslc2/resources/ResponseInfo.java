/*
 * Stand-in for the outside OSLC library's ResponseInfo: the oslc:ResponseInfo of a query page (total count, next page).
 */
package com.ibm.rational.oslc2.resources;

public class ResponseInfo extends GenericRestResource
{
	public ResponseInfo(String uri) {
		super("oslc:ResponseInfo", uri);
	}

	public void setTotalCount(int count) {
		setProperty("oslc:totalCount", Integer.valueOf(count));
	}

	public void setNextPage(String url) {
		setProperty("oslc:nextPage", createReferenceResource(url));
	}
}
