/*
 * Starts one engine session on a host through its start daemon and returns the address wrapped in
 * a BackendSession. It first checks that the host name resolves and that the port is not negative.
 * It then starts the session with the configured session user and password. Each failure becomes a
 * SessionException, or a subclass of it, carrying a resource message.
 */
package com.torlavex.cs.session;

import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.jrfc.RFC_Address;
import com.torlavex.cm.jrfc.utils.AccentUserInterface;
import com.torlavex.cs.util.PTUtility;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Starts sessions through the engine start daemon (ESD) of a host, without a start socket of
 * our own.
 */
public class EsdSessionStarter
{
	private static final Logger log = Logger.getLogger(EsdSessionStarter.class);

	private final TransactionSettings tx;

	public EsdSessionStarter(TransactionSettings tx)
	{
		this.tx = tx;
	}

	public BackendSession startBackendSession(String host, int port, String database)
	{
		try
		{
			// Resolved only to fail early with UnknownSessionHostException; the address itself is
			// not used.
			InetAddress.getByName(host);
		}
		catch (UnknownHostException e)
		{
			throw new UnknownSessionHostException(
				PTUtility.getSystemData().getResourceString("connectionFailedToHostX", host), e);
		}
		// Port 0 passes this check; only negative ports are refused.
		if (port < 0)
		{
			throw new PortResolutionException(PTUtility.getSystemData().getResourceString("invalidPortX",
				Integer.valueOf(port)));
		}
		try
		{
			RFC_Address address = AccentUserInterface.startEsdSession(host, port, database,
				tx.getSessionUsername(), tx.getSessionPassword());
			log.debug("Started session " + address + " on database '" + database + "'");
			return new BackendSession(address);
		}
		catch (CcmException e)
		{
			// The engine's checked CcmException becomes an unchecked SessionException whose
			// message holds the engine's error stack as text.
			throw new SessionException(PTUtility.getSystemData().getResourceString("operationFailedWithMessageX",
				e.getErrorStackAsString()), e);
		}
	}
}
