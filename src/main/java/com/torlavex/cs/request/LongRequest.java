/*
 * Contract for a long-running, cancelable operation: it reports its owner, id, name and creation
 * time, lends one session for the owner's or another database, spawns local and remote child
 * requests, and can be canceled.
 */
package com.torlavex.cs.request;

import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.user.UserInfo;

import java.util.Date;

public interface LongRequest
{
	public static final String SCCS_ID = "@(#) %full_filespec: LongRequest.java,6:java:W#2 %";
	
	public static final String ID_KEY = "long_request_id";

	public LongRequest createChildRequest();
	public String createRemoteChildRequest();
	
	UserInfo getOwner();
	Date getCreationTime();
	String getId();
	String getName();
	CmSession reserveSession() throws SessionException;
	CmSession reserveSessionForDatabase( final String dbname ) throws SessionException;
	void freeSession();
	void cancel();
	boolean isCanceled();
}
