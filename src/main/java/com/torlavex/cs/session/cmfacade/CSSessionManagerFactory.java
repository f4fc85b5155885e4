package com.torlavex.cs.session.cmfacade;

import com.torlavex.cs.cmapi.CcmApi;

/**
 * Handed to the engine's object API server, so that it works through this web application's
 * engine sessions (those the given CcmApi manages) rather than starting its own.
 */
public class CSSessionManagerFactory
{
	private final CcmApi ccmApi;

	public CSSessionManagerFactory(CcmApi ccmApi)
	{
		this.ccmApi = ccmApi;
	}
}
