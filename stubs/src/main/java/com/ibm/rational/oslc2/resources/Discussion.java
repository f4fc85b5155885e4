/*
 * Stand-in for the outside OSLC library's Discussion: an oslc:Discussion about a resource, holding its comments.
 */
package com.ibm.rational.oslc2.resources;

public class Discussion extends GenericRestResource
{
	public Discussion(String uri, RestResource about) {
		super("oslc:Discussion", uri);
		addProperty("oslc:discussionAbout", about);
	}
}
