/*
 * Holds the settings and runtime state of one named database, including an enabled flag, an
 * invalid flag and an error status. Equality and hashing rest on the name alone, so two entries
 * with the same name match in sets and maps whatever their other fields hold. Most fields are
 * volatile, so a change made on one thread is seen by readers on others. A status can be saved
 * with keepCurrentStatus before it is overwritten and put back once with resetStatus.
 */
package com.torlavex.cs.internal.services.types;

import com.torlavex.cs.errors.ErrorConstants;

import java.io.Serializable;

public class DatabaseEntry  implements Serializable {

    private static final long serialVersionUID = -2867016015712934687L;
    
    private final String name;
    private volatile String label;
    private volatile String errorMessage;
    private volatile String description;
    private volatile boolean enabled;
    private volatile String dcmDelimiter;
    private volatile String dbid;
    private String databaseGuid;
    /**
     * Starts as AVAILABLE, so getLocalizedStatus and isOnline have a status to read until
     * setStatus is given null.
     */
    private volatile ErrorConstants.ErrorStatus status = ErrorConstants.ErrorStatus.AVAILABLE;
    /**
     * Status saved by keepCurrentStatus; null means resetStatus has nothing to restore.
     */
    private volatile ErrorConstants.ErrorStatus previousStatus;
    private volatile boolean invalid;

    public DatabaseEntry(String name) {
        this.name = name;
    }
    
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public String getLabel() {
        return label;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public String getName() {
        return name;
    }
    public String getDbid() {
        return this.dbid;
    }
    public void setDbid(String dbid) {
        // A zero-length id is stored as null, so getDbid returns either null or a non-empty
        // string; null itself passes through unchanged.
        if (dbid != null) {
            if (dbid.length() == 0) {
                this.dbid = null;
                return;
            }
        }
        this.dbid = dbid;
    }
    public String getLastSessionError() {
        return this.errorMessage;
    }
    public void setLastSessionError(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    /**
     * The instanceof test also returns false for a null argument; name must be non-null for equals
     * and hashCode to work.
     */
    public boolean equals(Object other)
    {
        if (!(other instanceof DatabaseEntry))
            return false;
        return name.equals(((DatabaseEntry)other).name);
    }
    public int hashCode()
    {
        return name.hashCode();
    }
    public String getDcmDelimiter() {
        return dcmDelimiter;
    }
    public void setDcmDelimiter(String dcmDelimiter) {
        this.dcmDelimiter = dcmDelimiter;
    }
    
    public String getLocalizedStatus() {
    	return status.getLocalizedStatus();
    }

    public ErrorConstants.ErrorStatus getStatus() {
    	return status;
    }
    
    public void setStatus(ErrorConstants.ErrorStatus status) {
    	this.status = status;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    /**
     * This method should be called prior to updating the status when the status will be
     * overwritten, so that {@link #resetStatus()} can return to the previous state.
     */
    public void keepCurrentStatus() {
        previousStatus = status;
    }
    
    /**
     * @return true if the database is both "enabled" (by preference settings) 
     * and "valid" (sandbox actually has data) and then finally if the status is online
     */
    public boolean isOnline() {
        return enabled && !invalid && status.isOnline();
    }
    
    public void resetStatus() {
        ErrorConstants.ErrorStatus previousStatus = this.previousStatus;
        // Restores the saved status once and clears it, so a second resetStatus with no
        // keepCurrentStatus between them leaves status as it is.
        if (previousStatus != null) {
            status = previousStatus; 
            this.previousStatus = null;
        }

    }

    public String getDatabaseGuid() {
        return databaseGuid;
    }

    public void setDatabaseGuid(String driverGuid) {
        this.databaseGuid = driverGuid;
    }
    
    /**
     * @return A String representation of this object: the name, followed by
     * {@literal " (off)"} when the entry is disabled.
     */
    public String toString() {
    	StringBuilder sb = new StringBuilder();
        sb.append(name).append(enabled ? "" : " (off)"); //$NON-NLS-1$//$NON-NLS-2$
        return sb.toString();
    }

}
