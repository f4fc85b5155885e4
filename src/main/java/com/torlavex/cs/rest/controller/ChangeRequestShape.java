package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.resources.GenericRestResource;
import com.ibm.rational.oslc2.resources.ResourceShape;
import com.ibm.rational.oslc2.response.writer.NameSpace;
import com.torlavex.cs.rest.RestCr;

import java.util.List;

/**
 * The resource shape of change requests (all CRs, or those submitted to a state).
 */
public class ChangeRequestShape extends ResourceShape {

	public ChangeRequestShape(String url) {
		super(RestCr.NAME, url);
		setDescribes(GenericRestResource.createReferenceResource(RestCr.TYPE));
	}

	@Override
	public List<NameSpace> getNamespaces() {
		return RestCr.NAMESPACES;
	}
}
