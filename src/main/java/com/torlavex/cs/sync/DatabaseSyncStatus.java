package com.torlavex.cs.sync;

/**
 * How far one database has synced: the next event it asked for, and how many events of the log
 * it has still to read.
 */
public class DatabaseSyncStatus
{
	private final String database;
	private final long nextEventId;
	private final long eventsBehind;

	DatabaseSyncStatus(String database, long nextEventId, long eventsBehind) {
		this.database = database;
		this.nextEventId = nextEventId;
		this.eventsBehind = eventsBehind;
	}

	@Override
	public String toString() {
		return database + ": next event " + nextEventId + ", " + eventsBehind + " behind";
	}
}
