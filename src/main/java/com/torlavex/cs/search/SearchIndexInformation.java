/*
 * Holds the global index times and a per-database table of SearchDatabaseInfo, and converts them
 * to and from line-based text. Every method locks the instance, but the SearchDatabaseInfo objects
 * handed out are the stored, unlocked ones. deserialize merges into the current state and does not
 * clear it first.
 */
package com.torlavex.cs.search;

import com.torlavex.cs.ChangeRuntimeException;

import java.util.Map;
import java.util.TreeMap;

/**
 * The state of the search index: when the last full pass completed, when the next is due and
 * the times of each database. Saved as text, one line per value:
 * "last=ms", "next=ms" and "db=name|crQueryTime|taskQueryTime|indexCompleteTime".
 */
public class SearchIndexInformation
{
	private long lastIndexCompleteTime;
	private long nextIndexTime;
	/**
	 * A TreeMap, so serialize writes the db lines in database-name order.
	 */
	private final Map<String, SearchDatabaseInfo> databaseInfos = new TreeMap<String, SearchDatabaseInfo>();

	public synchronized long getLastIndexCompleteTime() { return lastIndexCompleteTime; }
	public synchronized void setLastIndexCompleteTime(long time) { this.lastIndexCompleteTime = time; }
	public synchronized long getNextIndexTime() { return nextIndexTime; }
	public synchronized void setNextIndexTime(long time) { this.nextIndexTime = time; }

	/** The times of the database; new (all 0) when it has none yet. */
	public synchronized SearchDatabaseInfo getDatabaseInfo(String database)
	{
		SearchDatabaseInfo info = databaseInfos.get(database);
		// A missing database gets a fresh object that is not stored; setting times on it has no
		// effect until it is passed to setDatabaseInfo.
		return info == null ? new SearchDatabaseInfo() : info;
	}

	public synchronized void setDatabaseInfo(String database, SearchDatabaseInfo info)
	{
		databaseInfos.put(database, info);
	}

	public synchronized void removeDatabaseInfo(String database)
	{
		databaseInfos.remove(database);
	}

	public synchronized Map<String, SearchDatabaseInfo> getAllDatabaseInfos()
	{
		// Returns a copy, so callers can iterate without the lock; its values are the same objects
		// as stored.
		return new TreeMap<String, SearchDatabaseInfo>(databaseInfos);
	}

	public synchronized String serialize()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("last=").append(lastIndexCompleteTime).append('\n');
		sb.append("next=").append(nextIndexTime).append('\n');
		for (Map.Entry<String, SearchDatabaseInfo> e : databaseInfos.entrySet())
		{
			SearchDatabaseInfo i = e.getValue();
			sb.append("db=").append(e.getKey()).append('|').append(i.getCrQueryTime()).append('|')
					.append(i.getTaskQueryTime()).append('|').append(i.getIndexCompleteTime()).append('\n');
		}
		return sb.toString();
	}

	/** Reads text written by serialize; throws ChangeRuntimeException on a malformed line. */
	public synchronized void deserialize(String text)
	{
		for (String line : text.split("\r?\n"))
		{
			if (line.trim().length() == 0)
				continue;
			try
			{
				if (line.startsWith("last="))
					lastIndexCompleteTime = Long.parseLong(line.substring(5).trim());
				else if (line.startsWith("next="))
					nextIndexTime = Long.parseLong(line.substring(5).trim());
				else if (line.startsWith("db="))
				{
					String rest = line.substring(3);
					// The last three '|' are found from the end, so a name containing '|' stays
					// whole: rest "a|b|1|2|3" gives c=7, b=5, a=3, name "a|b" and times 1, 2, 3.
					// With fewer separators some substring or parse call throws.
					int c = rest.lastIndexOf('|'), b = rest.lastIndexOf('|', c - 1), a = rest.lastIndexOf('|', b - 1);
					SearchDatabaseInfo info = new SearchDatabaseInfo();
					info.setCrQueryTime(Long.parseLong(rest.substring(a + 1, b).trim()));
					info.setTaskQueryTime(Long.parseLong(rest.substring(b + 1, c).trim()));
					info.setIndexCompleteTime(Long.parseLong(rest.substring(c + 1).trim()));
					databaseInfos.put(rest.substring(0, a), info);
				}
				else
					throw new IllegalArgumentException(line);
			}
			catch (RuntimeException e)
			{
				// Any parse failure, including the one for an unknown prefix, is wrapped with its
				// line; lines applied before it are not undone.
				throw new ChangeRuntimeException("Malformed search index information: " + line, e);
			}
		}
	}
}
