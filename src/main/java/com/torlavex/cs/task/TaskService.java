package com.torlavex.cs.task;

import com.torlavex.cs.FormData;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.process.TaskProcessSecurity;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;

/**
 * Tasks associated with CRs, carried out by this server's task strategy. A remote server has no
 * strategy: its tasks are associated through the central server.
 */
public class TaskService
{
	private final ProcessService processService;
	private final TaskProcessSecurity taskProcessSecurity;
	private final TaskStrategy strategy;

	public TaskService(ProcessService processService, TaskProcessSecurity taskProcessSecurity, TaskStrategy strategy) {
		this.processService = processService;
		this.taskProcessSecurity = taskProcessSecurity;
		this.strategy = strategy;
	}

	/**
	 * Submits a task with the given attributes and associates it with the CR; gives the new
	 * task's id.
	 */
	public String addNewTask(UserInfo user, String crId, FormData taskData) throws CreateException {
		ClusterTask task = strategy.submitTask(user, taskData);
		try {
			strategy.addTask(user, crId, task);
		} catch (ModifyException e) {
			throw new CreateException(e.getMessage());
		}
		return task.taskId();
	}

	/**
	 * The tasks associated with the CR, with the attributes named in request.
	 */
	public FormData getTasks(UserInfo user, String crId, FormData request, PTError error) {
		return strategy.getTasks(user, crId, request, error);
	}
}
