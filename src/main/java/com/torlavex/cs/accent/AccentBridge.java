package com.torlavex.cs.accent;

import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Void;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.user.UserInfo;

import java.io.IOException;

/**
 * Calls engine functions on a user's session.
 */
public class AccentBridge
{
	private AccentBridge()
	{
	}

	/**
	 * Calls a function that returns nothing.
	 * @throws ChangeRuntimeException if the call fails
	 */
	public static void callVoid(UserInfo user, String module, String function, RFC_Argument[] args)
	{
		try
		{
			new CcmApi().executeCommand(user, module, function, args, Acc_Void.getRfcType());
		}
		catch (IOException e)
		{
			throw new ChangeRuntimeException(e.getMessage(), e);
		}
	}
}
