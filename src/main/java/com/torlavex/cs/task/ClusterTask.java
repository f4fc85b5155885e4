package com.torlavex.cs.task;

import java.io.Serializable;

/**
 * A task as the cluster names it: the database it lives in and its task number. On the central
 * server a task of a remote database is related to its CRs as a ghost task.
 */
public class ClusterTask implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String database;
	private final String taskNumber;

	public ClusterTask(String database, String taskNumber) {
		this.database = database;
		this.taskNumber = taskNumber;
	}

	/**
	 * The task number, by which the task is related to CRs.
	 */
	public String taskId() {
		return taskNumber;
	}

	@Override
	public String toString() {
		return database + ":" + taskNumber;
	}
}
