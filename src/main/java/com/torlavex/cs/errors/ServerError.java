/*
 * Models a server error as serializable data: a name, a timestamp, an error code held as a string,
 * and string parameters, instead of a live exception. Each derived getter (message, status,
 * localized status, invalid and persist flags) turns the stored string back into an ErrorCode with
 * valueOf on every call and reads from that constant, so the object carries no enum reference.
 * When the stored string names no ErrorCode constant, the getters log a warning and return an
 * empty string or false rather than throwing.
 */
package com.torlavex.cs.errors;

import com.torlavex.cs.errors.ErrorConstants.ErrorCode;
import com.torlavex.cs.util.PTUtility;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Serializable model of a server error. The error is described by an error code name and its
 * parameters rather than by an exception. Subclass with message type specific errors.
 *
 */
public abstract class ServerError implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Static, so it is not part of the serialized state.
     */
    static final Logger log = Logger.getLogger(ServerError.class);

    private Date time;
    private String name;
    /**
     * Held as a string rather than an ErrorCode, so the object can carry a code that valueOf
     * cannot resolve; each getter below resolves it on demand.
     */
    private String errorCode;
    private String[] errorParameters;

    public ServerError() {

    }

    /**
     * Stamps the error with the current time; the next constructor takes the time from the caller
     * instead.
     */
    public ServerError(String name, ErrorCode errorCode, String[] errorParameters) {
        this.name = name;
        this.errorCode = errorCode.toString();
        this.time = new Date();
        this.errorParameters = errorParameters;
    }

    public ServerError(String name, ErrorCode errorCode, String[] errorParameters, Date time) {
        this.name = name;
        this.errorCode = errorCode.toString();
        this.time = time;
        this.errorParameters = errorParameters;
    }

    /**
     * The message for this exception pulled from the resource bundle
     * with 0 to n arguments applied to it.
     *
     * @return The error message from the resource bundle.
     */
    public String getErrorMessage() {
        String message = null;
        try {
            // An unknown code throws IllegalArgumentException, which is handled below by returning
            // an empty message.
            ErrorCode e = ErrorCode.valueOf(this.errorCode);
            // Without parameters the one-argument resource lookup is used; otherwise the
            // parameters are passed along to fill the message.
            if (this.errorParameters == null) {
                message = PTUtility.getSystemData().getResourceString(e.getResourceKey());
            } else {
                message = PTUtility.getSystemData().getResourceString(e.getResourceKey(), this.errorParameters);
            }
        } catch (IllegalArgumentException e) {
            message = "";
            log.warn("Upgrade Torlavex Change.");
        }
        return message;
    }

    public boolean isInvalid() {
        boolean invalid = false;
        try {
            ErrorCode e = ErrorCode.valueOf(this.errorCode);
            // Stays false when the code cannot be resolved.
            invalid = e.isInvalid();
        } catch (IllegalArgumentException e) {
            log.warn("Upgrade Torlavex Change.");
        }
        return invalid;
    }

    public boolean isToBePersisted() {
        boolean persist = false;
        try {
            ErrorCode e = ErrorCode.valueOf(this.errorCode);
            // Same fallback: an unresolved code means the error is not persisted.
            persist = e.isToBePersisted();
        } catch (IllegalArgumentException e) {
            log.warn("Upgrade Torlavex Change.");
        }
        return persist;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Date getTime() {
        return time;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getLocalizedStatus() {
        String localizedStatus = "";
        try {
            ErrorCode e = ErrorCode.valueOf(this.errorCode);
            // Localized text of the code's component status; getStatus returns the toString of the
            // same status instead.
            localizedStatus = e.getComponentStatus().getLocalizedStatus();
        } catch (IllegalArgumentException e) {
            log.warn("Upgrade Torlavex Change.");
        }
        return localizedStatus;
    }

    /**
     * @return the errorCode
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * @param errorCode the errorCode to set
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * @return the errorParameters
     */
    public String[] getErrorParameters() {
        return errorParameters;
    }

    /**
     * @param errorParameters the errorParameters to set
     */
    public void setErrorParameters(String[] errorParameters) {
        this.errorParameters = errorParameters;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        String status = "";
        try {
            ErrorCode e = ErrorCode.valueOf(this.errorCode);
            status = e.getComponentStatus().toString();
        } catch (IllegalArgumentException e) {
            log.warn("Upgrade Torlavex Change.");
        }
        return status;

    }

}
