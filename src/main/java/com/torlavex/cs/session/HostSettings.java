/*
 * Plain holder for the settings of one host. Every value, including the numbers and the enabled
 * flag, is kept as the raw string. Callers parse and check these strings; nothing here does it.
 */
package com.torlavex.cs.session;

/**
 * Settings of one engine host as read from the [CCM_HOST] table of the configuration; all values
 * are kept as strings.
 */
public class HostSettings
{
	private String hostType;
	private String maxSessions;
	private String description;
	private String priority;
	private String threshold;
	private String enabled;

	public String getHostType() { return hostType; }
	public void setHostType(String hostType) { this.hostType = hostType; }
	public String getMaxSessions() { return maxSessions; }
	public void setMaxSessions(String maxSessions) { this.maxSessions = maxSessions; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getPriority() { return priority; }
	public void setPriority(String priority) { this.priority = priority; }
	public String getThreshold() { return threshold; }
	public void setThreshold(String threshold) { this.threshold = threshold; }
	public String getEnabled() { return enabled; }
	public void setEnabled(String enabled) { this.enabled = enabled; }
}
