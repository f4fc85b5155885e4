package com.torlavex.cs.internal.services.types;

import com.torlavex.cs.errors.ErrorConstants;

import java.io.Serializable;

/**
 * Represents a database entered in the config file
 * <em>Used internally. Do not use from client code.</em> 
 */
public class DatabaseEntry implements Serializable {

    private static final long serialVersionUID = -2867016015712934687L;

    /**
     * The name is final and is the only input to equals and hashCode, so two entries with the same
     * name are equal whatever their other fields hold.
     */
    private final String name;
    // fields are volatile instead of the accessors being synchronized
    private volatile String label;
    private volatile String description; 
    private volatile String errorMessage;
    private volatile String dbid;
    
    private volatile String dcmDelimiter;
    
    private volatile boolean enabled;
        
    //the current error status
    private volatile ErrorConstants.ErrorStatus status = ErrorConstants.ErrorStatus.AVAILABLE;
    //the status saved by keepCurrentStatus
    private volatile ErrorConstants.ErrorStatus previousStatus;
    //whether the database is marked as invalid
    private volatile boolean invalid;
       
    /**
     * Starts disabled, not invalid, with status AVAILABLE and no saved status.
     */
    public DatabaseEntry(String name) {
        super();
        this.name = name;
    }

    /**
     * Get the description
     * @return the description (can be null)
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Set the description (can be null)
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }
    
   
    /**
     * Whether a database entry is enabled or not
     * @return true if enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Enable (or disable) the database entry
     * @param enabled whether the database entry is enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Get the label (can be null)
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Set a label
     * 
     * @param label the label (can be null)
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Get the registered  name
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the database id
     * @return database id
     */
    public String getDbid() {
        return dbid;
    }

    /**
     * Set the database id. Can be null or empty; empty is stored as null
     * @param dbid the identifier
     */
    public void setDbid(String dbid) {
        if (dbid != null && dbid.length() == 0) {
            this.dbid = null;
        } else {
            this.dbid = dbid;
        }
    }
        
    /**
     * Last session error
     * @return a user friendly message describing a server connection error
     */
    public String getLastSessionError() {
        return errorMessage;
    }

    /**
     * Set a server connection error
     * @param errorMessage the error message (eg, could not connect to TDS server)
     */
    public void setLastSessionError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
        
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DatabaseEntry)){
            return false;
        }
        // Compares names only; label, status and flags are ignored, so sets and maps keyed by
        // entries treat renamed copies as different and reconfigured ones as the same.
        return this.name.equals(((DatabaseEntry)obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Get the dcm delimiter for this dn (might be null)
     * @return delimiter
     */
    public String getDcmDelimiter() {
        return dcmDelimiter;
    }

    /**
     * Set the dcm delimiter (can be null)
     * @param dcmDelimiter the delimiter to use
     */
    public void setDcmDelimiter(String dcmDelimiter)  {
        this.dcmDelimiter = dcmDelimiter;
    }
    
    /**
     * Return a user-friendly description of the status
     * @return the localized status
     */
    public String getLocalizedStatus() {
        return status.getLocalizedStatus();
    }

    /**
     * Get a symbolic status
     * @return the status
     */
    public ErrorConstants.ErrorStatus getStatus() {
        return status;
    }

    /**
     * Set the status
     * @param status the status
     */
    public void setStatus(ErrorConstants.ErrorStatus status) {
        // Null is not rejected, but getLocalizedStatus and isOnline dereference status and would
        // throw, so pass a non-null value.
        this.status = status;        
    }

    /**
     * Whether a database is marked as invalid
     * @return invalid
     */
    public boolean isInvalid() {
        return invalid;
    }

    /**
     * Set the invalid flag
     * @param invalid whether the database is invalid
     */
    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    /**
     * saves the current status so that it can be restored
     * by resetStatus
     */
    public void keepCurrentStatus() {
        // Overwrites any earlier saved status; only one level is kept.
        this.previousStatus = this.status;
    }
    
    /**
     * Whether this database entry is online or offline<br>
     * @return true if it's enabled, not invalid and its status is online
     */
    public boolean isOnline() {
    	return enabled && !invalid && status.isOnline();
    }
    
    /**
     * revert back to the status saved by the last call to keepCurrentStatus
     * if the status was never saved there is no effect 
     */
    public void resetStatus() {
        if (previousStatus != null) {
            // Clearing the saved status makes a second resetStatus a no-op until keepCurrentStatus
            // runs again.
            this.status = previousStatus;
            this.previousStatus = null;
        }
    }
    
    public String toString() {
        // Disabled entries print with a suffix, e.g. "db1 (off)"; enabled ones print the bare
        // name.
        return name + (enabled ? "": " (off)");
    }


    }
