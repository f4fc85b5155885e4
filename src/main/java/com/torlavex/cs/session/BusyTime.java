package com.torlavex.cs.session;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.StopWatch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Version("@(#) %full_filespec: BusyTime.java,4:java:W#1 %")
class BusyTime {
	
	private static class BusyBlock {

		private final long startTime;
		private final long endTime;

		public BusyBlock(long startTime, long endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}
		
		public boolean isBefore(long millis){
			// A block that ends exactly at millis counts as before. It would add zero busy time
			// anyway.
			return endTime <= millis;
		}
		
		public long getStartTime(){
			return startTime;
		}
		
		/** Returns the amount of time the session spent working after the given time. */
		public long getBusyMillisSince(long after){
			if (after >= endTime){
				return 0L;
			}else{
				// Only the part of the block after 'after' counts. For example, a block from 100
				// to 400 with after = 250 gives 150.
				long begin = Math.max(after, startTime);
				return endTime - begin;
			}
		}
 
		@Override
		public String toString(){
			return (endTime - startTime) + " ms";
		}
	}
	
	/**
	 * The number of milliseconds in which we calculate the session's busy percentage.
	 */
	private static final long TIMER = 10000L;

	/** Log of milliseconds at which this session started working. It is zero 
	 * except when the session is actually working */
	private long beginBusyTime;
	
	private final long birthTime; // Time at which a given session came about

	private final List<BusyBlock> busyBlocks = new ArrayList<BusyBlock>();
	
	private final String forSessionId;
	
	BusyTime(String aSessionId){
		forSessionId = aSessionId;
		birthTime = System.currentTimeMillis();
	}

	synchronized void busy(){
		assert (beginBusyTime == 0) : "session was 'busied' twice without an 'unbusy'";
		beginBusyTime = System.currentTimeMillis();
	}
	
	synchronized void unbusy(){
		long endBusyTime = System.currentTimeMillis();
		// An unbusy with no matching busy is ignored, so a stray call adds no block.
		if (beginBusyTime == 0){
			return;
		}
		busyBlocks.add(new BusyBlock(beginBusyTime, endBusyTime));
		beginBusyTime = 0;
	}
	
	/**
	 * Returns the fraction of time this session spent involved in a transaction, within the window
	 * consisting of the last trackingMillis milliseconds.
	 * @param trackingMillis length of the time window in milliseconds
	 */
	public synchronized float getBusyPercentage(long trackingMillis){
		long now = System.currentTimeMillis();
		
		// The window is clipped at session creation so a young session is not diluted. For
		// example, a session born 3000 ms ago, asked for 10000 ms, is measured over 3000 ms.
		long windowStart = Math.max(now - trackingMillis, birthTime);
		long busyMillis = sumBusyMillis(windowStart, now);
		if (now == windowStart){
			return 0.0f; // empty window, nothing measured yet
		}
		
		return Math.min((float)busyMillis / (float)(now - windowStart), 1.0f); // upper bound
	}

	/** Sums all contiguous times the session was working. 
	 * Time before 'after' counts as not working. 
	 * also throws out blocks of busy time before the given time. */
	private long sumBusyMillis(long after, long now) {
		
		assert (Thread.holdsLock(this));
		
		long busyMillis = 0;
		Iterator<BusyBlock> iter = busyBlocks.iterator();
		
		while (iter.hasNext()){
			BusyBlock curBlock = iter.next();
			if (curBlock.isBefore(after)){
				// This call changes state. Blocks ending at or before the window start are
				// dropped, so a later call with a wider window cannot count them, and the list
				// stays bounded by the widest window asked for.
				iter.remove(); // throw out old blocks
			}else{
				busyMillis += curBlock.getBusyMillisSince(after);
			}
		}
		busyMillis += getCurrentBusyMillis(now);
		return busyMillis;
	}

	private long getCurrentBusyMillis(long now){
		assert (Thread.holdsLock(this));

		// An in-progress busy period counts up to now. A start time later than now counts as zero.
		if (beginBusyTime == 0 || beginBusyTime > now){
			return 0;
		}else{
			return now - beginBusyTime;
		}
	}
	
	@Override
	public String toString(){
		return String.format("Session %s: %3.2f%% busy", forSessionId, 100 * getBusyPercentage(TIMER), StopWatch.formatTime(TIMER));
	}
	
}
