/*
 * Immutable snapshots of a CR migration's progress. start creates the first snapshot, and update,
 * cancel, finish and fail each return a new one that keeps the database, email, start time and
 * total. Each snapshot reads the clock when it is built, so getTimeRemaining measures up to that
 * moment, not up to the call. A failure is stored as FINISHED plus an error that checkException
 * rethrows, so isFinished is also true for a failed migrate.
 */
package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.util.StopWatch;

@Version("@(#) %full_filespec: MigrateProgress.java,12:java:W#1 %")
public class MigrateProgress {
	private static enum State {
		IN_PROGRESS, CANCELED, FINISHED,
	};
	
	private final String email;
	private final String database;
	private final int totalCrs;
	private final int completedCrs;
	private final State state;
	private final RuntimeException error;
	private final long startTime;
	private final long now;

	private MigrateProgress(String database, String email, long startTime,
			int totalCrs, int completedCrs, State state, RuntimeException error) {
		this.startTime = startTime;
		this.database = database;
		this.email = email;
		this.totalCrs = totalCrs;
		this.completedCrs = completedCrs;
		this.state = state;
		this.error = error;
		now = System.currentTimeMillis();
	}
	
	static MigrateProgress start(String database, String email, int totalCrs) {
		long startTime = System.currentTimeMillis();
		return new MigrateProgress(database, email, startTime, totalCrs, 0, State.IN_PROGRESS, null);
	}
	
	MigrateProgress update(int crsRemaining) {
		assert crsRemaining > 0;
		crsRemaining = Math.max(0, crsRemaining);
		// The completed count is the total minus the remaining count: 200 total with 50 remaining
		// gives 150. The state carries over and any error is dropped.
		return new MigrateProgress(this.database, this.email, this.startTime, this.totalCrs, this.totalCrs - crsRemaining, this.state, null);
	}

	MigrateProgress finish() {
		return new MigrateProgress(this.database, this.email, this.startTime, this.totalCrs, this.totalCrs, State.FINISHED, null);
	}
	
	MigrateProgress cancel(int crsRemaining) {
		return new MigrateProgress(this.database, this.email, this.startTime, this.totalCrs, this.totalCrs - crsRemaining, State.CANCELED, null);
	}
	
	MigrateProgress fail(RuntimeException error) {
		return new MigrateProgress(this.database, this.email, this.startTime, this.totalCrs, this.completedCrs, State.FINISHED, error);
	}
	
	public void checkException() {
		if (error != null) {
			throw error;
		}
	}
	
	public boolean isFinished() { 
		return state == State.FINISHED; 
	}

	public boolean isCanceled() {
		return state == State.CANCELED;
	}

	public String getTimeRemaining() {
		long elapsed = now - startTime;
		double percentComplete = getPercentComplete();
		// Because getPercentComplete caps at 0.99, 1 appears only when the total is zero or every
		// CR is done; 0 appears only when none of a nonzero total is done.
		if (percentComplete <= 0) {
			return StringBundle.forName("51_patch").getResourceString("estimatingTime");
		} else if (percentComplete >= 1f) {
			return StringBundle.forName("51_patch").getResourceString("finishingTime");
		}
		
		// pad the estimate: 50% at the start, shrinking to 5% from halfway on
		double scaleFactor = Math.max(0.05, 0.5 * Math.max(0, 1 - percentComplete * 2));
		
		// now equals startTime plus elapsed, so this is elapsed / percent minus elapsed, the
		// projected milliseconds left. For example, 60000 elapsed at 0.25 gives 180000 left; the
		// factor is max(0.05, 0.5 * 0.5) = 0.25, so 225000 is shown.
		double totalTime = Math.max(0, startTime + elapsed / percentComplete - now);
		
		long[] timeElements = StopWatch.breakTime((long)(totalTime * (1.0 + scaleFactor)));
		// A positive element 3 selects the message built from elements 3 and 2; otherwise elements
		// 2 and 1 are used.
		if (timeElements[3] > 0 ) {
			return StringBundle.forName("51_patch").getResourceString("timeRemainingXHoursXMins", timeElements[3], timeElements[2]);
		} else {
			return StringBundle.forName("51_patch").getResourceString("timeRemainingXMinsXSecs", timeElements[2], timeElements[1]);
		}
	}
	
	double getPercentComplete() {
		if (this.totalCrs == 0)
			return 1;
		if (this.totalCrs <= this.completedCrs)
			return 1;
		// 1.0 means completed, so don't return 1 until we're actually done
		return Math.min(.99, (double)this.completedCrs / (double)this.totalCrs);
	}

	public String getEmailAddress() {
		if (email == null)
			return "";
		return this.email.toString().trim();
	}

	public int getTotalCrs() {
		return totalCrs;
	}
	
	public int getCompletedCrs() {
		return this.completedCrs;
	}
	
	public String getDatabase() {
		return database;
	}
	
	public String toString() {
		return (getPercentComplete() * 100)+"% ("+completedCrs+" of "+totalCrs+")";
	}
}
