package com.torlavex.cs.session;

import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;

import java.util.Map;

/**
 * The started sessions of one database.
 */
public interface DatabaseSessionPool
{
	CmSession allocateSession(UserInfo userInfo) throws CcmApiException, InterruptedException;

	void freeSession(CmSession session);

	void killSession(CmSession session);

	void stopSession(CmSession session) throws BusySessionException;

	void stopBusySession(CmSession session);

	int size();

	String GetDatabase();

	/**
	 * Starts one more session and adds it to the pool.
	 * @param role role the session is started for
	 * @param offload start it on its own thread (with the start timeout)
	 */
	void Add2SessionPool(String role, boolean offload) throws CcmApiException;

	boolean dropWorstSession();

	void dropSessions();

	void dropSessionsForHost(String host);

	void replaceSomeExpiredSessions(int maxToReplace);

	void reinitializeDatabase();

	void reinitializeSessions(int numberOfSessions);

	void validateSessions();

	void shutdown();

	boolean hasBusySessions();

	void clearBusySessions();

	void killTimedOutSessions();

	Map<String, UserInfo> getBusySessionIdsToUsers();

	/** @return all sessions of the pool, idle and busy, by session id */
	Map<String, CmSession> getSessions();

	String sessionDescriptions();

	String getDcmId();

	String GetDCMDelimiter();

	/** @return the message of the last failed session start, or null */
	String getLastStartupError();
}
