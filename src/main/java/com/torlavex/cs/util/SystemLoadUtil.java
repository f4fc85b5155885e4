package com.torlavex.cs.util;

/**
 * Load figures of this server's engine session pool.
 */
public final class SystemLoadUtil {
	private SystemLoadUtil() {
	}

	/** Engine sessions open over all databases; 0 before the session table exists. */
	public static int getAllDatabaseSessionCount() {
		if (PTUtility.getSessionTable() == null || PTUtility.getSessionTable().getSessionPool() == null) {
			return 0;
		}
		return PTUtility.getSessionTable().getSessionPool().getSize();
	}
}
