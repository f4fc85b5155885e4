package com.torlavex.cs.remote;

import com.torlavex.cs.internal.services.types.DatabaseEntry;

import java.io.Serializable;
import java.util.List;

/**
 * A remote server of the cluster as the central server knows it: its URL, its name, its
 * databases, the time stamp of its configuration and its release level. It travels between
 * the servers (Hessian), so it holds plain fields only; whether it answered the last ping is
 * kept on this side only.
 */
public class RemoteServer implements Serializable, Comparable<RemoteServer>
{
	private static final long serialVersionUID = 1L;

	private String url;
	private String name;
	private List<DatabaseEntry> databases;
	private long lastTimeStamp;
	private int releaseLevel;
	private transient boolean available = true;

	public RemoteServer(String url, String name, List<DatabaseEntry> databases, long lastTimeStamp)
	{
		this.url = url;
		this.name = name;
		this.databases = databases;
		this.lastTimeStamp = lastTimeStamp;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getName()
	{
		return name;
	}

	public List<DatabaseEntry> getDatabases()
	{
		return databases;
	}

	public void setDatabases(List<DatabaseEntry> databases)
	{
		this.databases = databases;
	}

	public long getLastTimeStamp()
	{
		return lastTimeStamp;
	}

	public void setLastTimestamp(long lastTimeStamp)
	{
		this.lastTimeStamp = lastTimeStamp;
	}

	public int getReleaseLevel()
	{
		return releaseLevel;
	}

	public void setReleaseLevel(int releaseLevel)
	{
		this.releaseLevel = releaseLevel;
	}

	public boolean isAvailable()
	{
		return available;
	}

	public void setAvailable(boolean available)
	{
		this.available = available;
	}

	/**
	 * Remote servers sort by name.
	 */
	public int compareTo(RemoteServer other)
	{
		return String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
	}
}
