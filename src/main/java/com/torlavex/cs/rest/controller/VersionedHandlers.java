package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;

/**
 * The OSLC CM 1.0 and OSLC 2.0 implementations of a handler; the call's version picks one.
 */
class VersionedHandlers
{
	private final DelegatedUriHandler<?> v1;
	private final DelegatedUriHandler<?> v2;

	VersionedHandlers(DelegatedUriHandler<?> v1, DelegatedUriHandler<?> v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	DelegatedUriHandler<?> getHandler(RestCall call) {
		return call.getVersion() == RestCall.OslcVersion.V2 ? v2 : v1;
	}
}
