/*
 * A plain bean that carries the result of a login or pre-login check: the success flags, the
 * password state, the error text, the user name and token, and a list of DatabaseAndRole entries.
 * Every field starts at false, null or 0 until a setter runs. Nothing checks that the flags agree
 * with each other.
 */
package com.torlavex.cs.util;

import java.util.List;

import com.torlavex.cs.DatabaseAndRole;

/**
 * Outcome of a login or pre-login check, returned to the browser through DWR.
 */
public class LoginResult {
	private boolean authSuccess;
	private boolean preLoginCheckSuccess;
	private boolean passwordExpired;
	private boolean passwordReset;
	private boolean canUserChangePassword;
	private String passwordPolicy;
	private String errorMessage;
	private String synergyUserName;
	private String token;
	/**
	 * 0 is also the default, so an unset value reads the same as zero days.
	 */
	private int daysToExpire;
	private List<DatabaseAndRole> databaseAndRole;

	public boolean isAuthSuccess() {
		return authSuccess;
	}

	public void setAuthSuccess(boolean authSuccess) {
		this.authSuccess = authSuccess;
	}

	public boolean isPreLoginCheckSuccess() {
		return preLoginCheckSuccess;
	}

	public void setPreLoginCheckSuccess(boolean success) {
		this.preLoginCheckSuccess = success;
	}

	public boolean isPasswordExpired() {
		return passwordExpired;
	}

	public void setPasswordExpired(boolean passwordExpired) {
		this.passwordExpired = passwordExpired;
	}

	public boolean isPasswordReset() {
		return passwordReset;
	}

	public void setPasswordReset(boolean passwordReset) {
		this.passwordReset = passwordReset;
	}

	/**
	 * The is prefix gives the JavaBeans property name canUserChangePassword, which matches the
	 * field.
	 */
	public boolean isCanUserChangePassword() {
		return canUserChangePassword;
	}

	public void setCanUserChangePassword(boolean canUserChangePassword) {
		this.canUserChangePassword = canUserChangePassword;
	}

	public String getPasswordPolicy() {
		return passwordPolicy;
	}

	public void setPasswordPolicy(String passwordPolicy) {
		this.passwordPolicy = passwordPolicy;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getSynergyUserName() {
		return synergyUserName;
	}

	public void setSynergyUserName(String synergyUserName) {
		this.synergyUserName = synergyUserName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getDaysToExpire() {
		return daysToExpire;
	}

	public void setDaysToExpire(int daysToExpire) {
		this.daysToExpire = daysToExpire;
	}

	public List<DatabaseAndRole> getDatabaseAndRole() {
		return databaseAndRole;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show through
	 * getDatabaseAndRole.
	 */
	public void setDatabaseAndRole(List<DatabaseAndRole> databaseAndRole) {
		this.databaseAndRole = databaseAndRole;
	}
}
