package com.torlavex.cs.util;

import java.util.ArrayList;
import java.util.List;

import com.torlavex.cs.api.User;

/**
 * Load of one database on a server for the status summary: its users and session counts.
 */
public class DatabaseObject {
	private final String database;
	private final String databaseAlias;
	private final List<User> userList;
	private int activeUserCount;
	private int cmSessionCount;
	private boolean activeStatus;
	private List<String> sessionList = new ArrayList<String>();

	public DatabaseObject(String database, String databaseAlias, List<User> userList) {
		this.database = database;
		this.databaseAlias = databaseAlias;
		this.userList = userList;
	}

	public String getDatabase() {
		return database;
	}

	public String getDatabaseAlias() {
		return databaseAlias;
	}

	public List<User> getUserList() {
		return userList;
	}

	public int getActiveUserCount() {
		return activeUserCount;
	}

	public void setActiveUserCount(int count) {
		activeUserCount = count;
	}

	public int getCmSessionCount() {
		return cmSessionCount;
	}

	public void setCmSessionCount(int count) {
		cmSessionCount = count;
	}

	/** The database counts as active while it has users or engine sessions. */
	public void setActiveStatus() {
		activeStatus = activeUserCount > 0 || cmSessionCount > 0 || !userList.isEmpty();
	}

	public boolean getActiveStatus() {
		return activeStatus;
	}

	/** One "user (role)" line per logged-in user. */
	public void setSessionList() {
		sessionList = new ArrayList<String>(userList.size());
		for (User user : userList) {
			sessionList.add(user.getUserName() + " (" + user.getRole() + ")");
		}
	}

	public List<String> getSessionList() {
		return sessionList;
	}
}
