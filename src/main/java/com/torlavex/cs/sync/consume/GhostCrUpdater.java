package com.torlavex.cs.sync.consume;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ServiceLocator;

import java.util.List;

/**
 * Writes the snapshots of central CRs into a local task database as ghost CRs, as that
 * database's admin.
 */
class GhostCrUpdater
{
	void updateGhostCrs(List<Snapshot> snapshots, String database) {
		UserInfo admin = ApiUtils.activateUser(new CcmApi().activateDatabaseAdmin(database));
		ServiceLocator.accentApi().saveSnapshots(admin, snapshots);
	}
}
