/*
 * Keeps a registry of running long requests keyed by id, so a request begun in one call can be
 * found, canceled or ended later by its id. beginRequest and beginValueRequest create a request,
 * register it and return it, while endRequest and cancelRequest remove it from the registry and
 * cancel it. The map is guarded by requestLock. Each registration may first purge entries created
 * more than a day ago, and that purge is checked at most once every six hours.
 */
package com.torlavex.cs.request;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class RequestTracker
{
	static final Logger log = Logger.getLogger( RequestTracker.class );
	public static final String SCCS_ID = "@(#) %full_filespec: RequestTracker.java,13:java:W#1 %";
	
	/**
	 * Created lazily by instance(); the package constructor builds separate trackers with a
	 * supplied api and strings.
	 */
	private static RequestTracker instance;
	private final Object requestLock = new Object();
	/**
	 * Maps request id to LongRequest; accessed only under requestLock.
	 */
	private final Map runningRequests = new HashMap();
	/**
	 * 60 * 60 * 6 seconds, so a purge can run at most once every six hours.
	 */
	private final PurgeFrequency purgeFrequency = 
		new PurgeFrequency( 60L * 60L * 6L, TimeUnit.SECONDS );
	
	private final CcmApi api;
	private final StringProvider strings;
	
	private static class PurgeFrequency
	{
		private final long frequencyMillis;
		/**
		 * Read and updated only from purgeOldRequestsUnsynched, which runs under requestLock, so
		 * it needs no lock of its own.
		 */
		private long nextPurgeTimeMillis;
		
		public PurgeFrequency( long frequency, TimeUnit unit )
		{
			this.frequencyMillis = unit.toMillis( frequency );
			this.nextPurgeTimeMillis = System.currentTimeMillis() + frequencyMillis;
		}
		
		public boolean shouldPurge()
		{
			long currentTime = System.currentTimeMillis();
			if ( currentTime < nextPurgeTimeMillis )
				return false;
			
			// The next window starts at the time of the check, not at the old deadline: a tracker
			// built at hour 0 that first registers at hour 7 purges then, and next at hour 13 or
			// later.
			nextPurgeTimeMillis = currentTime + frequencyMillis;
			return true;
		}
	}
	
	private RequestTracker()
	{
		this.api = new CcmApi();
		this.strings = PTUtility.getSystemData();
	}
	
	RequestTracker( CcmApi api, StringProvider strings )
	{
		this.api = api;
		this.strings = strings;
	}
	
	public static synchronized RequestTracker instance()
	{
		if ( null == instance )
			instance = new RequestTracker();
		return instance;
	}
	
	private void purgeOldRequestsUnsynched()
	{
		// Purging is driven only by registrations, so with no new requests old entries stay in the
		// map.
		if ( !purgeFrequency.shouldPurge() )
			return;
		
		Calendar cal = Calendar.getInstance();
		cal.add( Calendar.DATE, -1 );
		Date oneDayAgo = cal.getTime();
		
		// Iterates a copy of the values so removing from the map does not disturb the loop; stale
		// requests are only dropped from the map, not canceled.
		List currentRequests = new ArrayList( runningRequests.values() );
		for ( Iterator it = currentRequests.iterator(); it.hasNext(); )
		{
			LongRequest request = (LongRequest) it.next();
			if ( request.getCreationTime().before( oneDayAgo ) )
			{
				log.info( "Removing stale request: " + request );
				runningRequests.remove( request.getId() );
			}
		}
	}
	
	public LongRequest beginRequest( UserInfo owner, String requestName )
	{
		LongRequest request = new CancelableRequest( owner, requestName, api, strings );
		addRequest( request );
		log.debug( "begin long request: " + request.getId() );
		return request;
	}
	
	public LongRequest beginRequest( UserInfo owner, String requestName, String requestId )
	{
		// If the supplied id is already registered, the new request replaces the old entry in the
		// map.
		LongRequest request = new CancelableRequest( owner, requestName, requestId, api, strings );
		addRequest( request );
		log.debug( "begin long request: " + request.getId() );
		return request;
	}

	public ValueRequest beginValueRequest( UserInfo owner, String requestName )
	{
		ValueRequest request = new ValueRequestImpl( owner, requestName, api, strings );
		addRequest( request );
		log.debug( "begin long value request: " + request.getId() );
		return request;
	}
		
	private void addRequest( LongRequest request )
	{
		synchronized ( requestLock )
		{
			purgeOldRequestsUnsynched();
			runningRequests.put( request.getId(), request );
		}
    }
    
    public void endRequest( LongRequest request )
    {
        log.debug( "end long request: " + request.getId() );
        synchronized ( requestLock )
        {
            runningRequests.remove( request.getId() );
        }
        // Cancel runs after removal and outside requestLock, so ending always cancels the
        // request's session and children without blocking other lookups.
        request.cancel();
    }
    
    public void endRequest( String requestId )
    {
    	LongRequest request = getActiveRequest( requestId );
    	if ( null != request )
    		endRequest( request );
    }

    public LongRequest getActiveRequest( String requestId )
    {
    	return getActiveRequest0( requestId );
    }
    
    public ValueRequest getActiveValueRequest( String requestId )
    {
    	LongRequest request = getActiveRequest0( requestId );
    	// Returns null both when the id is unknown and when it belongs to a request that is not a
    	// ValueRequest.
    	return request instanceof ValueRequest ? (ValueRequest)request : null;
    }
    
    private LongRequest getActiveRequest0( String requestId )
    {
    	synchronized ( requestLock )
        {
            return (LongRequest) runningRequests.get( requestId );
        }
    }
    
    public boolean cancelRequest( String requestId )
    {
    	LongRequest request = getActiveRequest( requestId );
        if ( null == request )
        {
        	log.debug( "cancel long request (already ended" );
        	return false;
        }
        
        try
        {
        	log.debug( "cancel long request: " + requestId );
            request.cancel();
        }
        finally
        {
        	// Runs even if cancel throws, so the request always leaves the registry; endRequest
        	// then cancels once more, and for CancelableRequest that repeat finds no session left
        	// to release.
        	endRequest( request );
        }
        
        return true;
    }
}
