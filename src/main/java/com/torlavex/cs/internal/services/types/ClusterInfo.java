package com.torlavex.cs.internal.services.types;

import java.io.Serializable;

/**
 * Provides information about a Change Manager cluster database, specifically centralServerName and uniqueGUID
 *
 */

public class ClusterInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private String clusterGuid;
	private String centralServerName;

	/**
	 * Constructor for a ClusterInfo object.
	 * @param clusterGuid the uniqueGUID of the server containing the cluster database.
	 * @param centralServerName the centralServerName of the server containing the cluster database.
	 */

	public ClusterInfo(String clusterGuid, String centralServerName)
	{
		// Values are stored as given here, null included.
		this.clusterGuid = clusterGuid;
		this.centralServerName = centralServerName;
	}

	/**
	 * Get the uniqueGUID of the server that contains the parent (local) database
	 * of this cluster database.
	 * @return unique GUID.
	 */
	
	public String getClusterGuid() {
		return clusterGuid;
	}

	/**
	 * Get the centralServerName of the server that contains the parent (local) database
	 * of this cluster database.
	 * @return central server name.
	 */
	
	public String getCentralServerName() {
		return centralServerName;
	}
	
	/**
	 * Set the centralServerName.
	 */
	public void setCentralServerName(String csn) {
		// Null becomes the empty string, so after this setter the getter never returns null; the
		// constructor does not apply this rule.
		this.centralServerName = csn == null ? "" : csn; // strip out null case
	}

}
