package com.torlavex.cs.session;

import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * An engine host sessions are started on, with its live session and failure counts. Its limits
 * (maximum sessions, priority, threshold, enabled) are read from the host settings of the system
 * configuration.
 */
public class CcmHost implements Comparable<CcmHost>
{
	private static final Logger log = Logger.getLogger(CcmHost.class);

	/** Port of the remote-execution service UNIX hosts start sessions through. */
	private static final int UNIX_REXEC_PORT = 512;
	private static final int FAIL_LIMIT = 3;

	public enum Type
	{
		UNIX, WINDOWS;

		public static Type fromString(String type)
		{
			if (type == null)
			{
				throw new IllegalArgumentException("No host type");
			}
			return valueOf(type.trim().toUpperCase(Locale.ENGLISH));
		}
	}

	private final String hostname;
	private final Type hostType;
	private final String ccmHome;
	private final TransactionSettings tx;
	private final AtomicInteger sessionCount = new AtomicInteger();
	private final AtomicInteger failCount = new AtomicInteger();
	private final AtomicInteger essEsdFailCount = new AtomicInteger();

	public CcmHost(String name, Type hostType, String ccmHome, TransactionSettings tx)
		throws UnknownHostException
	{
		InetAddress.getByName(name);
		this.hostname = name;
		this.hostType = hostType;
		this.ccmHome = ccmHome;
		this.tx = tx;
	}

	/**
	 * A copy with its own (zero) counts, for sessions that must not count against the original.
	 */
	public CcmHost(CcmHost other)
	{
		this.hostname = other.hostname;
		this.hostType = other.hostType;
		this.ccmHome = other.ccmHome;
		this.tx = other.tx;
	}

	public String getHostname()
	{
		return hostname;
	}

	public Type getHostType()
	{
		return hostType;
	}

	/**
	 * @return the port sessions are started through, or -1 when it cannot be found.
	 */
	public int getPortAddress()
	{
		try
		{
			if (tx.isEsdEnabled())
			{
				return new PortLookup(new File(ccmHome)).getEsdPort(hostname);
			}
			if (hostType == Type.WINDOWS)
			{
				return new PortLookup(new File(ccmHome)).getEssPort(hostname);
			}
			return UNIX_REXEC_PORT;
		}
		catch (PortResolutionException e)
		{
			log.info(e.getMessage());
			return -1;
		}
	}

	private HostSettings settings()
	{
		Map<String, HostSettings> hosts = PTUtility.getSystemData().GetCcmHosts();
		return hosts == null ? null : hosts.get(hostname);
	}

	private static int toInt(String value, int dflt)
	{
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (Exception e)
		{
			return dflt;
		}
	}

	public int getPriority()
	{
		HostSettings s = settings();
		return s == null ? 1 : toInt(s.getPriority(), 1);
	}

	private int getMaxSessions()
	{
		HostSettings s = settings();
		return s == null ? 5 : toInt(s.getMaxSessions(), 5);
	}

	private int getThreshold()
	{
		HostSettings s = settings();
		return s == null ? 3 : toInt(s.getThreshold(), 3);
	}

	public boolean aboveThreshold()
	{
		return getSessionCount() >= getThreshold();
	}

	public boolean enabled()
	{
		HostSettings s = settings();
		return s == null || Boolean.parseBoolean(s.getEnabled());
	}

	public boolean hasSessionsAvailalable()
	{
		return getSessionCount() < getMaxSessions();
	}

	public int getSessionCount()
	{
		return sessionCount.get();
	}

	void sessionAdded()
	{
		sessionCount.incrementAndGet();
	}

	void sessionRemoved()
	{
		sessionCount.decrementAndGet();
	}

	public void clearFailCount()
	{
		failCount.set(0);
		essEsdFailCount.set(0);
	}

	public void incFailCount()
	{
		failCount.incrementAndGet();
	}

	public boolean ExceededFailLimit()
	{
		return failCount.get() >= FAIL_LIMIT;
	}

	public void setEssEsdFail()
	{
		essEsdFailCount.incrementAndGet();
	}

	public boolean ExceededEssEsdFailLimit()
	{
		return essEsdFailCount.get() >= FAIL_LIMIT;
	}

	/**
	 * A host ranks above another (result &gt; 0) when it is below its threshold and the other is
	 * not; then by better priority (1 is best); then by fewer sessions.
	 */
	public int compareTo(CcmHost other)
	{
		boolean above = aboveThreshold();
		if (above != other.aboveThreshold())
		{
			return above ? -1 : 1;
		}
		int result = other.getPriority() - getPriority();
		if (result == 0)
		{
			result = other.getSessionCount() - getSessionCount();
		}
		return result;
	}

	@Override
	public String toString()
	{
		return PTUtility.Line_Separator + "     " + hostname + " (" + hostType + ") sessions=" + getSessionCount()
			+ " enabled=" + enabled() + " priority=" + getPriority() + PTUtility.Line_Separator;
	}
}
