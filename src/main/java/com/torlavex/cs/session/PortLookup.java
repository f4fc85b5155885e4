package com.torlavex.cs.session;

import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.jrfc.router.CcmRouter;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.utils.RfcAttrList;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Retrieves esdPort and essPort from the router.
 */
class PortLookup
{
	private final static Logger            log        = Logger.getLogger(PortLookup.class);
	public static final String SCCS_ID = "@(#) %full_filespec: PortLookup.java,8:java:W#1 %";

	// router constants
	private static final String ESD_PROCESS_NAME = "esd";
	private static final String ESD_PORT_KEY     = "esdport";
	private static final String ESS_PROCESS_NAME = "ccm_ess";
	private static final String ESS_PORT_KEY     = "essport";

	private final File ccmHome;
	PortLookup(final File ccmHome)
	{
		this.ccmHome = ccmHome;
	}
	public PortLookup()
	{
		this(new File(PTUtility.getCcmHome()));
	}

	public int getEsdPort(final String hostName)
	{
		return lookupPortFromRouter(hostName, ESD_PROCESS_NAME, ESD_PORT_KEY);
	}

	public int getEssPort(final String hostName)
	{
		return lookupPortFromRouter(hostName, ESS_PROCESS_NAME, ESS_PORT_KEY);
	}

	/**
	 * matches() needs the whole key to match, so "host", "host2", "host10" are host keys but
	 * "hostname" is not.
	 */
	private final static Pattern HOST_REGEX = Pattern.compile("host[0-9]*");
	/**
	 * @param hostName the host to get the port for
	 * @param processName identifies which process to get the port for
	 * @param portKey the cmrouter common name.
	 * @return the port
	 * @throws PortResolutionException if no port is registered for the host
	 * @throws AssertionError if the port registered in the router isn't an <code>int</code>
	 */
	private int lookupPortFromRouter(final String hostName,
	                                 final String processName,
	                                 final String portKey)
	throws PortResolutionException
	{
		// Each returned list is one router entry for the process. No entries leaves the map empty
		// and ends in the exception below.
		final RfcAttrList[] lists = queryRouterForProcesses(processName);

		final Acc_String portKeyAttr = new Acc_String(portKey);
		final Map<String,String> map = new HashMap<String,String>();
		for (final RfcAttrList list : lists)
		{
			// O(nm)
			// Gather all the host/port pairs for the process...
			// ...since it's the only bag available.
			for (final Acc_String key : (List<Acc_String>) list.getKeys())
			{
				// find host keys ("host" or "host2",3,4...)
				if (HOST_REGEX.matcher(key.getValue()).matches())
				{
					final Acc_String hostNameValue = (Acc_String) list.get(key);
					// The port comes from the same list as the host key, so every host key in one
					// entry maps to that entry's single port.
					final Acc_String portValue = (Acc_String) list.get(portKeyAttr);
					if (hostNameValue != null && portValue != null)
					{
						// Keys are lowercased for the variant lookup. If two entries register the
						// same host, the later list overwrites the earlier port.
						map.put(hostNameValue.getValue().toLowerCase(), portValue.getValue());
					}
				}
			}
		}
		if (log.isDebugEnabled())
		{
			log.debug("Startup choices for " + hostName + ": " + map);
		}
		// The first variant in HostNameVariants order with a registered port wins, so that order
		// decides the port.
		for (final String hostVariant : new HostNameVariants(hostName))
		{
			final String port = map.get(hostVariant);
			if (port == null)
			{
				//host variant didn't exist in the registry
				continue;
			}
			int intPort;
			try
			{
				// With assertions disabled, a non-integer port falls out of the catch and the next
				// variant is tried.
				intPort = Integer.parseInt(port);
				return intPort;
			}
			catch (final NumberFormatException bad)
			{
				// unexpected case.
				assert (false) : "A non-integer was registered as a port in the router: " + port;
			}
		}
		// Reached only when no variant has a parseable port.
		throw getPortResolutionException(hostName, portKey);
	}

	private RfcAttrList[] queryRouterForProcesses(final String processName)
	throws PortResolutionException
	{
		final Map<Acc_String,Acc_String> map = new HashMap<Acc_String,Acc_String>();
		map.put(CcmRouter.PROCESS_ATTR, new Acc_String(processName));

		RfcAttrList[] lists;
		try
		{
			lists = CcmRouter.getCcmRouter(ccmHome).queryAll(map);
		}
		catch (final CcmException e)
		{
			// A router failure becomes a PortResolutionException, so callers handle one exception
			// type.
			throw new PortResolutionException(PTUtility.getStringProvider().getResourceString("unableToQueryRouter"), e);
		}
		return lists;
	}

	private static PortResolutionException getPortResolutionException(final String hostName,
																	  final String portKey)
	{
		// The message is chosen by port key. Only the two keys above are expected.
		if (ESS_PORT_KEY.equals(portKey))
		{
			return new PortResolutionException(PTUtility.getStringProvider().getResourceString("essPortNotFoundForHostX", hostName));
		}
		else if (ESD_PORT_KEY.equals(portKey))
		{
			return new PortResolutionException(PTUtility.getStringProvider().getResourceString("esdPortNotFoundForHostX", hostName));
		}
		else
		{
			assert (false) : "Unknown port address lookup";
			return new PortResolutionException("The session start port for host '" + hostName + "' is not listed in the CM router.");
		}

	}
}
