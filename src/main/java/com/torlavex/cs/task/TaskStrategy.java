package com.torlavex.cs.task;

import com.torlavex.cs.FormData;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;

/**
 * How tasks are submitted and associated with CRs: in the CR's own database (stand-alone) or in
 * a task database with a ghost task on the central CR (central).
 */
public interface TaskStrategy
{
	void addTask(UserInfo reqInfo, String crId, ClusterTask ghostTask) throws ModifyException;

	ClusterTask submitTask(UserInfo reqInfo, FormData formData) throws CreateException;

	void removeTask(UserInfo reqInfo, String crId, ClusterTask ghostTask) throws ModifyException;

	FormData getTasks(UserInfo reqInfo, String crId, FormData requestForm, PTError err);
}
