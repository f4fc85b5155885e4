package com.torlavex.cs.rest.consumer;

import com.torlavex.cs.rest.PropertyExpander1;
import com.torlavex.cs.rest.PropertySifter;
import com.torlavex.cs.rest.RenameProperties;
import com.torlavex.cs.rest.RestApi1;
import com.torlavex.cs.rest.RestConverter;
import com.torlavex.cs.rest.RestQueryUtil;
import com.torlavex.cs.rest.SynergyQueryGen;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

/**
 * Gives the parts outside the REST servlet the rest api, built on first use from the same
 * services the servlet uses.
 */
public class RestApiFactory
{
	private static final RestApiFactory INSTANCE = new RestApiFactory();
	private RestApi1 restApiV1;

	public static RestApiFactory getInstance() {
		return INSTANCE;
	}

	public synchronized RestApi1 restApiV1() {
		if (restApiV1 == null) {
			restApiV1 = new RestApi1(new RestQueryUtil(new SynergyQueryGen(), PTUtility.getSystemData()),
					ServiceLocator.commonApi(), new RestConverter(RenameProperties.V1),
					new PropertySifter(RenameProperties.V1, new PropertyExpander1()));
		}
		return restApiV1;
	}
}
