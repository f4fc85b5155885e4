package com.torlavex.cs.user;

import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Carries a user's database-specific preferences ("name_" + database) over to the central CR
 * database on a central server: a preference the user has for another local database and not yet
 * for the central one is given to the central one too.
 */
public class CentralPreferenceUpgrader
{
	private static final Logger log = Logger.getLogger(CentralPreferenceUpgrader.class);

	private final String user;
	private final Map<String, Object> preferences;

	public CentralPreferenceUpgrader(String user, Map<String, Object> preferences)
	{
		this.user = user;
		this.preferences = preferences;
	}

	/** @return the preferences, upgraded in place */
	public Map<String, Object> upgradePreferences()
	{
		String central = PTUtility.getSystemData().getCentralCrDatabase();
		if (!ServiceLocator.getServerTypeService().isCentralServer() || central == null)
		{
			return preferences;
		}
		for (DatabaseEntry db : ServiceLocator.databaseInfoProvider().getAllLocalDatabases())
		{
			String suffix = "_" + db.getName();
			if (db.getName().equals(central))
			{
				continue;
			}
			for (String key : new ArrayList<String>(preferences.keySet()))
			{
				String centralKey = key.endsWith(suffix) ? key.substring(0, key.length() - suffix.length()) + "_" + central : null;
				if (centralKey != null && !preferences.containsKey(centralKey))
				{
					preferences.put(centralKey, preferences.get(key));
					log.debug("Preference " + key + " of user " + user + " carried over to " + centralKey);
				}
			}
		}
		return preferences;
	}
}
