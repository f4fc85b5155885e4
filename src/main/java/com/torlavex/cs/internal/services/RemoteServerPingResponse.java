package com.torlavex.cs.internal.services;

import java.io.Serializable;

/**
 * A remote server's answer to the central server's ping: whether it is registered with this
 * cluster (a ServiceUtils.RemoteServerResponse name), its release level and the time stamp of
 * its configuration.
 */
public class RemoteServerPingResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String remoteResponse;
	private int remoteReleaseLevel;
	private long remoteServerConfigurationTimeStamp;

	public String getRemoteResponse() {
		return remoteResponse;
	}

	public void setRemoteResponse(ServiceUtils.RemoteServerResponse remoteResponse) {
		this.remoteResponse = remoteResponse.name();
	}

	public int getRemoteReleaseLevel() {
		return remoteReleaseLevel;
	}

	public void setRemoteReleaseLevel(int remoteReleaseLevel) {
		this.remoteReleaseLevel = remoteReleaseLevel;
	}

	public long getRemoteServerConfigurationTimeStamp() {
		return remoteServerConfigurationTimeStamp;
	}

	public void setRemoteServerConfigurationTimeStamp(long timeStamp) {
		this.remoteServerConfigurationTimeStamp = timeStamp;
	}
}
