package com.torlavex.cs.sync.consume;

import com.torlavex.cs.api.ChangeRequest;
import com.torlavex.cs.api.SyntaxException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * On the central server: finds the CRs of the central CR database changed since the last check
 * (also those changed without a transition, such as submits and modifies) and puts them in the
 * sync log.
 */
class StaleChangeRequests
{
	private static final Logger log = Logger.getLogger(StaleChangeRequests.class);

	private Date lastCheck = new Date(0);

	void syncStaleChangeRequests() {
		String centralDatabase = PTUtility.getSystemData().getCentralCrDatabase();
		if (centralDatabase == null || !ServiceLocator.databaseInfoProvider().isDatabaseOnline(centralDatabase))
			return;
		Date now = new Date();
		String since = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(lastCheck);
		try {
			String token = new CcmApi().activateDatabaseAdmin(centralDatabase);
			List<String> crids = new ArrayList<String>();
			for (ChangeRequest cr : ServiceLocator.changeTriggerApi().query(token, "modify_time >= '" + since + "'", new String[0])) {
				crids.add(cr.getCrid());
			}
			ServiceLocator.syncService().sync(crids);
			lastCheck = now;
		} catch (SyntaxException e) {
			log.warn("Could not look for changed CRs in '" + centralDatabase + "'.", e);
		}
	}
}
