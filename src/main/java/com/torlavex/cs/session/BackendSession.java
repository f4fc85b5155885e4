/*
 * Wraps one RFC address and the user-interface object built from it, passing each call through to
 * that object. The second uiCall form lets an I/O failure go by quietly, but only when the caller
 * marks the call as the session's last.
 */
package com.torlavex.cs.session;

import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.RFC_Address;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cm.jrfc.utils.AccentUserInterface;

import org.apache.log4j.Logger;

/**
 * The RFC connection to one started engine session.
 */
public class BackendSession
{
	private static final Logger log = Logger.getLogger(BackendSession.class);

	private final RFC_Address address;
	private final AccentUserInterface ui;

	public BackendSession(String address) throws CcmException
	{
		this(new RFC_Address(address));
	}

	BackendSession(RFC_Address address) throws CcmException
	{
		this.address = address;
		// Built once here and shared by both uiCall forms, getUI and closePermanentRfcConnection.
		// A CcmException from its constructor leaves both constructors.
		this.ui = new AccentUserInterface(address);
	}

	public <T extends Acc_Object> T uiCall(String ext, String fn, RFC_Argument[] args, RFCType<T> type)
		throws CcmIOException
	{
		return ui.uiCall(ext, fn, args, type);
	}

	/**
	 * @param last true when this is the last call of the session (its exit): the connection may
	 *        end while the call runs.
	 */
	public <T extends Acc_Object> T uiCall(String ext, String fn, RFC_Argument[] args, RFCType<T> type, boolean last)
		throws CcmIOException
	{
		try
		{
			return ui.uiCall(ext, fn, args, type);
		}
		catch (CcmIOException e)
		{
			// Only a failure during the last call is swallowed; any other CcmIOException still
			// reaches the caller.
			if (!last)
			{
				throw e;
			}
			log.debug("Session " + address + " closed during its last call");
			// Callers that pass last=true must accept null in place of a result of type T.
			return null;
		}
	}

	public AccentUserInterface getUI()
	{
		return ui;
	}

	public RFC_Address getAddress()
	{
		return address;
	}

	public void closePermanentRfcConnection()
	{
		ui.close();
	}
}
