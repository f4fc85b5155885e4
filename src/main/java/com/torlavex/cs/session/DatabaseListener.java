package com.torlavex.cs.session;

/**
 * Told when a database gets its first session (online) or loses its last one (offline).
 */
public interface DatabaseListener
{
	void databaseOnline(String database);

	void databaseOffline(String database);
}
