/*
 * Tracks one long-running operation so it can be canceled, and lends it at most one reserved
 * session at a time. A request reserves a session for its owner or for another database, and
 * freeSession or cancel gives it back. cancel sets a flag that blocks later reservations, cancels
 * the held session, cancels every local child request, and queues cancel calls for remote child
 * ids on each available remote server. sessionUser, childRequests and childRemoteRequestIds are
 * guarded by mainLock, while canceled is volatile so isCanceled reads it without the lock.
 * Equality and hashing rest only on the id.
 */
package com.torlavex.cs.request;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.session.CanceledSessionRequestException;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

class CancelableRequest implements LongRequest
{
	static final Logger log = Logger.getLogger( CancelableRequest.class );
	public static final String SCCS_ID = "@(#) %full_filespec: CancelableRequest.java,29:java:W#1 %";
	
	/**
	 * Shared by all instances, so two requests with the same user and name still get different
	 * numeric suffixes.
	 */
	private static final AtomicInteger count = new AtomicInteger();
	
	private final CcmApi api;
	private final StringProvider resourceStrings;
	private final UserInfo requestOwner;
	private final String requestName;
	private final String id;
	/**
	 * Owner of the session this request currently holds, or null when none is held; read and
	 * written only under mainLock.
	 */
	private UserInfo sessionUser;
	private volatile boolean canceled;
	private final Date creationDate;
	/**
	 * Children made by createChildRequest; each is canceled when this request is canceled, and
	 * none is ever removed from the list.
	 */
	private final List<LongRequest> childRequests;
	/**
	 * Ids handed out by createRemoteChildRequest; cancel sends the whole list to the remote
	 * servers.
	 */
	private final List<String> childRemoteRequestIds ;
	
	private final Object mainLock = new Object();
	
	CancelableRequest( UserInfo info, String requestName, CcmApi api, StringProvider resourceStrings )
	{
		this( info, requestName, nextId( info.getUser(), requestName ), api, resourceStrings );
	}

	CancelableRequest( UserInfo requestOwner, String requestName, String id, CcmApi api, StringProvider resourceStrings )
	{
		this.requestOwner = requestOwner;
		this.requestName = requestName;
		this.id = id;
		this.creationDate = new Date();
		this.api = api;
		this.resourceStrings = resourceStrings;
		
		this.childRequests = new ArrayList<LongRequest>();
		this.childRemoteRequestIds = new ArrayList();
	}

	public LongRequest createChildRequest()
	{
		// The child shares this request's owner and name but gets its own id and its own session
		// slot.
		final CancelableRequest child = new CancelableRequest( requestOwner, requestName, this.api, this.resourceStrings );
		synchronized ( mainLock )
		{
			childRequests.add( child );
		}
		log.debug( "begin long child request: " + child.getId() );
		
		return child;
	}
	
	public String createRemoteChildRequest()
	{
		// Only an id is made here; this request keeps it so that cancel can forward it to the
		// remote servers.
		String remoteId = nextId( requestOwner.getUser(), requestName );
		synchronized ( mainLock )
		{
			childRemoteRequestIds.add( remoteId );
		}
		log.debug( "Created remote request id: " + remoteId );
		return remoteId;
	}

	protected StringProvider getStrings()
	{
		return resourceStrings;
	}

	private static String nextId( String userName, String requestName )
	{
		// Example: user u1 and name checkoutAllProjectsNow give u1.checkoutAllProje.7 when the
		// counter stands at 7; names shorter than 16 characters are kept whole.
		String shortRequest = requestName.length() < 16 ? requestName : requestName.substring( 0, 16 );
		return userName + "." + shortRequest + "." + count.getAndIncrement();
	}

	public UserInfo getOwner() { return requestOwner; }
	/**
	 * Returns a fresh Date so callers cannot change the stored creation time.
	 */
	public Date getCreationTime() { return new Date( creationDate.getTime() ); }
	public String getId() { return id; }
	public String getName() { return requestName; }

	public CmSession reserveSession() throws SessionException
	{
		return reserveSession0( requestOwner );
	}
	
	public CmSession reserveSessionForDatabase( final String dbname )
		throws SessionException
	{
		// The owner's own database needs no other user, so the owner's session is reserved
		// directly.
		if ( dbname.equals( requestOwner.getDatabase() ) )
			return reserveSession0( requestOwner );

		try
		{		
			final String password = null;

			// Another database is reached with the owner's name and a null password; owners with a
			// context database use the _InternalUser role instead of their own.
			String role = requestOwner.hasContextDatabase() ? "_InternalUser" : requestOwner.getRole();
			
			try
			{
				final UserInfo userinfo = api.GetUserInfo( requestOwner.getUser(), dbname, password, role );
				return reserveSession0( userinfo );
			}
			catch ( CcmApiException ex )
			{
				// we can't find a remote database
				// assume the local host, where we have to login first
				String user = LoginUtils.authorizeOnLocalDatabase( requestOwner.getUser(), dbname, password, role );
				return reserveSession0( api.GetActiveUserInfo( user ) );
			}
		}
		catch ( Exception ex )
		{
			// Any failure here, including a cancel or double reservation reported by
			// reserveSession0, is rewrapped as a new SessionException with the same message.
			throw new SessionException( ex.getMessage(), ex );
		}
	}
	
	private void ensureNotCanceled() 
		throws CanceledSessionRequestException
	{
		if ( canceled )
			throw new CanceledSessionRequestException( resourceStrings.getResourceString( "xCanceled", requestName ) );
	}
	
	private void ensureSessionUserNullUnsynched() 
		throws IllegalStateException
	{
		// A request holds at most one session, so reserving again before freeSession or cancel is
		// rejected.
		if ( null != sessionUser )
			throw new IllegalStateException( "session already reserved for request " + this + "." );
	}
	
	/**
	 * Checks before reserving so a canceled request takes no session, then checks again after,
	 * because cancel or another reservation may have run while reserveMySession was outside the
	 * lock. Only when the second check passes is the owner recorded; otherwise the finally block
	 * frees the session just taken and the exception propagates. If reserveMySession itself
	 * throws, nothing was taken and nothing is freed.
	 */
	private CmSession reserveSession0( final UserInfo owner ) throws SessionException
	{
		synchronized ( mainLock )
		{
			ensureNotCanceled();
			ensureSessionUserNullUnsynched();
		}
		
		CmSession session;
		boolean unreserveSession = true;
		// Called outside mainLock so a slow reservation does not hold up cancel or freeSession.
		session = owner.reserveMySession();

		try
		{
			synchronized ( mainLock )
			{
				ensureNotCanceled();
				ensureSessionUserNullUnsynched();
				
				this.sessionUser = owner;
				unreserveSession = false;
			}
		}
		finally
		{
			if ( (unreserveSession) )
				owner.freeMySession();
		}

		return session;
	}

	public void freeSession()
	{
		UserInfo user;
		synchronized ( mainLock )
		{
			if ( null == this.sessionUser )
				return;
			
			// The owner is taken and cleared under the lock and freed outside it, so a second
			// call, or a call after cancel, finds null and returns.
			user = this.sessionUser;
			this.sessionUser = null;
		}
		
		user.freeMySession();
	}

	public void cancel()
	{
		// Once canceled is set under mainLock, any reserveSession0 still in progress fails its
		// second check and frees its own session. The session already held is detached here and
		// canceled after the lock is released, from the finally block so it runs even if a child
		// step throws.
		UserInfo cancelTarget = null;
		try
		{
			synchronized ( mainLock )
			{
				// ensure no more sessions will be granted
				this.canceled = true;
				
				cancelTarget = this.sessionUser;
				this.sessionUser = null;
				
				// local requests
				cancelLocalChildren();
				
				// propagate cancel to all remote participants
				cancelRemoteChildRequests( Generic.arrayList( childRemoteRequestIds ) );
			}
		}
		finally
		{
			// finally release session
			if ( null != cancelTarget )
				cancelTarget.cancelMySession();
		}
	}
	
	/**
	 * One shared background thread runs all remote cancels, so cancel does not wait on a remote
	 * server and the calls run one after another.
	 */
	private static final Executor cancelThread = Executors.newSingleThreadExecutor( 
			new NamedThreadFactory( "Remote Request Cancel" ) );
	
	private static void cancelRemoteChildRequests( final List<String> remoteRequestIds )
	{
		if ( remoteRequestIds.isEmpty() )
			return;
		
		// The full id list goes to every available server, and a server that is not available gets
		// no call.
		for ( final RemoteServer remoteServer : ServiceLocator.remoteServers().getRemoteServers() )
		{
			// remote request ids may no longer be valid, so failures are ignored.
			if ( remoteServer.isAvailable() )
				cancelThread.execute( new Runnable()
				{
					public void run()
					{
						try
						{
							ServiceLocator.remoteServerFactory().connectTo( remoteServer.getUrl() )
								.cancelRemoteLongRequests( remoteRequestIds );
						} 
						catch (Exception e) {
							// silently ignore
						}
					}
				});
		}
	}

	private void cancelLocalChildren()
	{
		// The caller must hold mainLock, which guards childRequests; cancel is the only caller.
		assert Thread.holdsLock( mainLock );
		for ( LongRequest child : childRequests )
		{
			try
			{
				// A failing child is logged and skipped so the remaining children are still
				// canceled.
				child.cancel();
			}
			catch ( Exception ex )
			{
				log.warn( "Failed to cancel child request. ", ex );
			}
		}
	}
	
	public boolean isCanceled()
	{
		return this.canceled;
	}
	
	public String toString()
	{
		return requestName + " (" + id + ")";
	}
	
	public boolean equals( Object other )
	{   
	    // Only the id is compared, matching hashCode, so two requests with the same id are equal
	    // even if their name or owner differ.
	    if ( !( other instanceof CancelableRequest) )
	    	return false;
	    
	    final CancelableRequest req = (CancelableRequest) other;
	    return this.id.equals( req.id );
	}   
	
		
	public int hashCode()
	{   
	    return id.hashCode();
	}
}
