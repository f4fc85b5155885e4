package com.torlavex.cs.session;

/**
 * Sends database online/offline events to its listeners.
 */
public interface DatabaseBroadcaster
{
	void addDatabaseListener(DatabaseListener listener);

	void removeDatabaseListener(DatabaseListener listener);
}
