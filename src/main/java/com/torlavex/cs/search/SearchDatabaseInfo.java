package com.torlavex.cs.search;

/**
 * The indexing times of one database (milliseconds, 0 = never): when CRs and tasks were last
 * queried for indexing and when its index was last completed.
 */
public class SearchDatabaseInfo
{
	private long crQueryTime;
	private long taskQueryTime;
	private long indexCompleteTime;

	public long getCrQueryTime() { return crQueryTime; }
	public void setCrQueryTime(long time) { this.crQueryTime = time; }
	public long getTaskQueryTime() { return taskQueryTime; }
	public void setTaskQueryTime(long time) { this.taskQueryTime = time; }
	public long getIndexCompleteTime() { return indexCompleteTime; }
	public void setIndexCompleteTime(long time) { this.indexCompleteTime = time; }
}
