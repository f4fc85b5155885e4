package com.torlavex.cs.sync;

/**
 * The sync event IDs of one slice of the sync log: size IDs from firstId.
 */
class IdRange
{
	private final long firstId;
	private final int size;

	IdRange(long firstId, int size) {
		this.firstId = firstId;
		this.size = size;
	}

	long firstId() {
		return firstId;
	}

	/** Inclusive. */
	long lastId() {
		return firstId + size - 1;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IdRange && ((IdRange) obj).firstId == firstId && ((IdRange) obj).size == size;
	}

	@Override
	public int hashCode() {
		return (int) (firstId ^ (firstId >>> 32)) * 31 + size;
	}

	@Override
	public String toString() {
		return firstId + ".." + lastId();
	}
}
