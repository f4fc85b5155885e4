package com.torlavex.cs.session;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The names a host may be registered under, in the order they are tried: the name as given, its
 * short name, its canonical name and the canonical short name (all lower case).
 */
class HostNameVariants implements Iterable<String>
{
	private final Set<String> variants = new LinkedHashSet<String>();

	HostNameVariants(String hostName)
	{
		add(hostName);
		try
		{
			add(InetAddress.getByName(hostName).getCanonicalHostName());
		}
		catch (Exception e)
		{
			// name does not resolve: only the given spellings are tried
		}
	}

	private void add(String name)
	{
		if (name == null || name.length() == 0)
		{
			return;
		}
		String lower = name.toLowerCase(Locale.ENGLISH);
		variants.add(lower);
		int dot = lower.indexOf('.');
		if (dot > 0 && !Character.isDigit(lower.charAt(0)))
		{
			variants.add(lower.substring(0, dot));
		}
	}

	public Iterator<String> iterator()
	{
		return variants.iterator();
	}
}
