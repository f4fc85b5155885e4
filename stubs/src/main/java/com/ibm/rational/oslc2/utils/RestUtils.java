/*
 * Stand-in for the outside OSLC library's RestUtils.
 */
package com.ibm.rational.oslc2.utils;

import com.ibm.rational.oslc2.controller.RestCall;

public class RestUtils
{
	/** The property selection of the call's oslc.properties parameter. */
	public static PropertyFilter getOslcProperties(RestCall call) {
		return new PropertyFilter(call.getParameter("oslc.properties"));
	}
}
