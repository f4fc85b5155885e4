package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;

import java.io.Serializable;

/**
 * An entry in the sync log: the CR that changed, with its event ID and the
 * time the event was created.
 */
@Version("@(#) %full_filespec: SyncEvent.java,11:java:W#1 %")
public class SyncEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Start of each event is delimited by {@code <} */
    static final byte START = (byte) '<';

    /** End of each event is delimited by {@code >} */
    static final byte END = (byte) '>';

    private final long id;
    private final long timestamp;
    private final String crid;

    /**
     * @param syncId - where in sync sequence
     * @param timestamp - when created
     * @param crid - what CR
     * @throws IllegalArgumentException if {@code syncId < 0}
     */
    public SyncEvent(long syncId, long timestamp, String crid) {
        // Zero is allowed; only negative IDs are rejected.
        if (syncId < 0) {
            throw new IllegalArgumentException("event IDs must start at zero");
        }
        this.id = syncId;
        this.timestamp = timestamp;
        // The CR ID is trimmed, so IDs that differ only in surrounding whitespace are equal; null
        // stays null.
        this.crid = crid == null ? null : crid.trim();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getEventId() {
        return id;
    }

    public String getCrid() {
        return crid;
    }

    /** Crid, event ID, and timestamp */
    @Override
    public String toString() {
        return "event " + id + " for " + crid + " " + timestamp;
    }

    /**
     * Uses only crid and ID, matching equals. Events that differ only in timestamp are equal. The
     * 64-bit ID is folded into an int by XOR of its halves.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((crid == null) ? 0 : crid.hashCode());
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SyncEvent other = (SyncEvent) obj;
        if (crid == null) {
            if (other.crid != null) {
                return false;
            }
        } else if (!crid.equals(other.crid)) {
            return false;
        }
        if (id != other.id) {
            return false;
        }
        return true;
    }
}
