package com.torlavex.cs.dbaccess;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

/**
 * Gives the access for a database: local when this server serves it, remote otherwise.
 */
public class DatabaseAccessFactory
{
	private DatabaseAccessFactory()
	{
	}

	public static DatabaseAccess getDatabaseAccess(String database, PTError error)
	{
		if (PTUtility.getSystemData().getCcmDatabase(database) != null)
		{
			return new LocalDatabaseAccess(database, error);
		}
		return new RemoteDatabaseAccess(database, error);
	}

	/**
	 * @return the access for the database the user's tasks live in (its context database)
	 */
	public static DatabaseAccess getTaskDatabaseAccess(UserInfo user, PTError error)
	{
		return getDatabaseAccess(user.getContextDatabase(), error);
	}
}
