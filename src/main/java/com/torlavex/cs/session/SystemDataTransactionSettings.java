package com.torlavex.cs.session;

import com.torlavex.cs.config.SystemData;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Transaction settings read from the system configuration each time they are asked for.
 */
public class SystemDataTransactionSettings implements TransactionSettings
{
	/** A session that has not started within this time is given up. */
	private static final long SESSION_START_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);

	private final SystemData systemData;

	public SystemDataTransactionSettings(SystemData systemData)
	{
		this.systemData = systemData;
	}

	public boolean isEsdEnabled()
	{
		return systemData.useEsd();
	}

	public String getSessionUsername()
	{
		return systemData.GetRootUser();
	}

	public char[] getSessionPassword()
	{
		String password = systemData.GetRootPassword();
		return password == null ? new char[0] : password.toCharArray();
	}

	public String getOptionalStartArgs()
	{
		return systemData.GetOptionalStartArgs();
	}

	public Map<String, String> getKnownStartupErrorMessages()
	{
		return systemData.getStartupMessages();
	}

	public boolean allowSessionTimeouts()
	{
		return true;
	}

	public long getSessionTimeoutMs()
	{
		return SESSION_START_TIMEOUT_MS;
	}
}
