package com.torlavex.cs;

import com.torlavex.cs.user.UserInfo;

import java.util.Date;

/**
 * Modifications of change requests.
 */
public interface ModifyService
{
	/**
	 * @param parent the CR (problem_number) a form was opened for
	 * @param viewTime the CR's modify time the form was opened with
	 * @return whether the CR has been modified since
	 */
	boolean isViewStale(UserInfo user, String parent, Date viewTime);
}
