package com.torlavex.cs.sync;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The state of one central CR as it is copied into the task databases as a ghost CR: the CR's
 * id (crid), whether it was deleted, the database it may be modified in (modifiable_in), its
 * attribute values, and the sync event it answers (-1 for a snapshot loaded outside the log).
 */
public class Snapshot implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Attributes every ghost CR carries, whatever the extra attributes setting says.
	 */
	public static final Set<String> BUILT_IN = Collections.unmodifiableSet(new HashSet<String>(
			Arrays.asList("problem_number", "problem_synopsis", "crstatus", "modifiable_in")));

	private final String crid;
	private final boolean deleted;
	private final String modifiableIn;
	private final Map<String, String> attributes;
	private long syncEventId = -1;

	public Snapshot(String crid, boolean deleted, String modifiableIn, Map<String, String> attributes) {
		this.crid = crid;
		this.deleted = deleted;
		this.modifiableIn = modifiableIn;
		this.attributes = attributes;
	}

	public String getCrid() {
		return crid;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public String getModifiableIn() {
		return modifiableIn;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public long getSyncEventId() {
		return syncEventId;
	}

	public void setSyncEventId(long syncEventId) {
		this.syncEventId = syncEventId;
	}
}
