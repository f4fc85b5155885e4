/*
 * Holds the five server identifiers that AuditLogger.appendServerOperations passes, in a fixed
 * order, into the register and unregister messages. It is a plain bean with no checks, so any
 * value left unset stays null.
 */
package com.torlavex.cs.audit;

import com.torlavex.cm.annotations.Version;

@Version("%full_filespec: AuditServerDetails.java,2:java:W#1 %")
public class AuditServerDetails
{
	/**
	 * The central and remote servers each have a URL and a name; the initiating server has only a
	 * URL.
	 */
	private String centralServerUrl;
	private String centralServerName;
	private String remoteServerUrl;
	private String remoteServerName;
	private String initiatingServerUrl;

	public String getCentralServerUrl()
	{
		return centralServerUrl;
	}

	public void setCentralServerUrl(String centralServerUrl)
	{
		this.centralServerUrl = centralServerUrl;
	}

	public String getCentralServerName()
	{
		return centralServerName;
	}

	public void setCentralServerName(String centralServerName)
	{
		this.centralServerName = centralServerName;
	}

	public String getRemoteServerUrl()
	{
		return remoteServerUrl;
	}

	public void setRemoteServerUrl(String remoteServerUrl)
	{
		this.remoteServerUrl = remoteServerUrl;
	}

	public String getRemoteServerName()
	{
		return remoteServerName;
	}

	public void setRemoteServerName(String remoteServerName)
	{
		this.remoteServerName = remoteServerName;
	}

	public String getInitiatingServerUrl()
	{
		return initiatingServerUrl;
	}

	public void setInitiatingServerUrl(String initiatingServerUrl)
	{
		this.initiatingServerUrl = initiatingServerUrl;
	}
}
