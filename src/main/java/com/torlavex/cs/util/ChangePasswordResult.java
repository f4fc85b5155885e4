package com.torlavex.cs.util;

/**
 * Outcome of a password change, returned to the browser through DWR. A failure carries its
 * message and whether it was the new password that broke the directory's password policy, so
 * the page can show the policy.
 */
public class ChangePasswordResult {
	private final boolean success;
	private final String errorMessage;
	private final boolean policyViolation;

	public ChangePasswordResult(boolean success) {
		this.success = success;
		this.errorMessage = null;
		this.policyViolation = false;
	}

	public ChangePasswordResult(String errorMessage, boolean policyViolation) {
		this.success = false;
		this.errorMessage = errorMessage;
		this.policyViolation = policyViolation;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isPolicyViolation() {
		return policyViolation;
	}
}
