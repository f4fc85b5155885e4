package com.torlavex.cs.internal.services;

import com.torlavex.cs.util.DatabaseObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The load of one server of the cluster for the status summary: its name, whether it is the
 * central (or a stand-alone) server, and one DatabaseObject per local database. The central
 * server sorts first, then the servers by name.
 */
public class ServerSystemInfo implements Serializable, Comparable<ServerSystemInfo> {

	private static final long serialVersionUID = 1L;

	private String serverName;
	private boolean central;
	private List<DatabaseObject> databaseObjects = new ArrayList<DatabaseObject>();

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public boolean isCentral() {
		return central;
	}

	public void setCentral(boolean central) {
		this.central = central;
	}

	public List<DatabaseObject> getDatabaseObjects() {
		return databaseObjects;
	}

	public void setDatabaseObjects(List<DatabaseObject> databaseObjects) {
		this.databaseObjects = databaseObjects;
	}

	public int compareTo(ServerSystemInfo other) {
		if (central != other.central)
			return central ? -1 : 1;
		return String.valueOf(serverName).compareToIgnoreCase(String.valueOf(other.serverName));
	}
}
