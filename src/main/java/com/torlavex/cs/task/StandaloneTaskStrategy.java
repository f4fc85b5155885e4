/*
 * Implements TaskStrategy with direct calls on the current database: tasks are linked to and
 * unlinked from a CR through the associated_task relation, submitted through ChangeApi, and listed
 * through a relationship lookup, with errors collected in PTError objects turned into exceptions.
 */
package com.torlavex.cs.task;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormData;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.dbaccess.RelationshipApi;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;

@Version("@(#) %full_filespec: StandaloneTaskStrategy.java,13:java:W#1 %")
public class StandaloneTaskStrategy implements TaskStrategy
{
	public void addTask(UserInfo reqInfo, String crId, ClusterTask ghostTask) throws ModifyException {
		(new RelationApi(new PTError())).relateCrToTaskNoAclsNoTriggers(reqInfo.getToken(),"associated_task", crId, ghostTask.taskId(), false);
	}
	
	/**
	 * Submits a task with all of "formData"'s attributes set.
	 */
	public ClusterTask submitTask(UserInfo reqInfo, FormData formData) throws CreateException {
		PTError err = new PTError();
		ChangeApi capi = new ChangeApi(err);
		// A null task means the submission failed, and the exception carries err's message.
		ClusterTask task = capi.ccmSubmitTask(reqInfo.getToken(), formData);
		//Deal with any error that may have occurred
		if (task == null) {
			throw new CreateException(err.getMessage());
		}
		// err is checked again through CommonApi.throwOnGeneralError even when a task came back.
		CommonApi.throwOnGeneralError(err);
		return task;
    }

	public void removeTask(UserInfo reqInfo, String crId, ClusterTask ghostTask) throws ModifyException {
		(new RelationApi(new PTError())).unrelateCrToTaskNoAclsNoTriggers(reqInfo,"associated_task", crId, ghostTask.taskId());
	}

	public FormData getTasks(UserInfo reqInfo, String crId, FormData requestForm, PTError err)
	{
		PTError lookupErr = new PTError();
		// requestForm is handed to the lookup and then returned itself; no new form is built.
		boolean success = (new RelationshipApi(reqInfo, lookupErr)).lookupRelationship(reqInfo.getToken(), requestForm, "associated_task", 62,
				"problem_number", crId, Integer.MAX_VALUE);
		// A failed lookup throws unchecked with the lookup's message, and errors recorded despite
		// a successful result are still raised on the next line.
		if (!success)
			throw new ChangeRuntimeException(lookupErr.getMessage());
		CommonApi.throwOnGeneralError(lookupErr);
		return requestForm;
	}
}
