/*
 * Keeps this server's recorded central server name in line with the CENTRAL_SERVER_NAME bulletin.
 * When the bulletin is present and differs from the name in the cluster info, it asks ServerUtils
 * to update it; an absent or unchanged name does nothing.
 */
package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.ServerUtils;
import com.torlavex.cs.util.PTUtility;

import java.util.Map;

@Version("%full_filespec: CentralServerNameListener.java,2:java:W#1 %")
public class CentralServerNameListener implements BulletinListener {

	public static final String NAME_BULLETIN = "CENTRAL_SERVER_NAME";

	private static CentralServerNameListener INSTANCE;

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static CentralServerNameListener getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new CentralServerNameListener();
		}
		return INSTANCE;
	}

	public void readBulletins(Map<String, Object> bulletins) {
		String serverName = (String)bulletins.get(NAME_BULLETIN);
		if(serverName == null) return;
		if(!serverName.equals(PTUtility.getSystemData().getClusterInfo().getCentralServerName())) {
			ServerUtils.updateCentralServerNameInRemoteServer(serverName);
		}
	}
}
