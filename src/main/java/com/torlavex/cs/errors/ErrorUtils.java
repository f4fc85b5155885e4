/*
 * Keeps the shared Errors store in step with server component failures. logComponentError sends
 * each error, by its component kind, to a helper that updates the existing record with the same
 * key or adds a new one. It then saves the store to file when the error is to be persisted.
 * removeComponentError drops a record and saves in the same way. updateRemoteServerError applies a
 * remote server's status change to that server and to each of its databases. Database records are
 * keyed by path; remote-server records by name on update and by URL on lookup.
 */
package com.torlavex.cs.errors;

import com.torlavex.cs.config.ServerUtils;
import com.torlavex.cs.errors.ErrorConstants.ErrorCode;
import com.torlavex.cs.errors.ErrorConstants.ErrorComponent;
import com.torlavex.cs.errors.ErrorConstants.ErrorStatus;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.remote.RemoteServers;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class ErrorUtils {
	private static final Logger log = Logger.getLogger(ErrorUtils.class); 
	
	/**
	 * Shorthand for logComponentError(serverError, false), so persistable errors are always saved.
	 */
	public static void logComponentError(ServerError serverError) { 
		logComponentError(serverError, false);
	}

    /** 
     * @param serverError the error to record
     * @param hide if true, the error details are not saved to file
     */
    public static void logComponentError(ServerError serverError, boolean hide) {
    	// log the error details for persistence
    	switch (getErrorComponent(serverError)) {
    	// Each case casts to the type that getErrorComponent matched; any other type falls to
    	// LICENSE.
    	case HOST:
    		logHostError((HostError)serverError);
    		break;
    	case DATABASE:
    		logDatabaseError((DatabaseError)serverError);
    		break;
    	case REMOTE_SERVER:
    		logRemoteServerError((RemoteServerError)serverError);
    		break;
    	case LICENSE:
    		logLicenseError((LicenseError)serverError);
    		break;
    	}
    	
    	// Saving depends on the incoming error's flag, not the stored record's, and rewrites the
    	// whole store. A save failure is only logged, so the in-memory store stays updated while
    	// the file may lag behind.
    	if (!hide && serverError.isToBePersisted()) {
	    	// persist the error details 
	    	try {
	    		Errors.getInstance().saveToFile();
	    	} 
	    	catch (XMLStreamException e) {
	    		log.error("Failed to save the server error details.", e); //$NON-NLS-1$
	    	} 
    	} 
    }
    
    /**
     * The loop has no break, so if two records share the name the last one is updated. Example:
     * the first error for host h1 creates a record named h1; a later error for h1 overwrites that
     * record's code, time and parameters in place, keeping a single record.
     */
    private static void logHostError(HostError hostError) {
    	String hostName = hostError.getName();
		List<ServerError> hostErrors = Errors.getInstance().getErrors(ErrorComponent.HOST);
		ServerError error = null;
		for (ServerError serError : hostErrors) {
			if (serError.getName().equals(hostName)) { 
				error = serError;
			}
		}
		if (error == null) {
			error = new HostError();
			hostErrors.add(error);
			error.setName(hostName);
		}
    	error.setErrorCode(hostError.getErrorCode());
    	error.setTime(hostError.getTime());
    	error.setErrorParameters(hostError.getErrorParameters());	
    }
    
    /**
     * Records are matched by path rather than name. The name is set only when a record is created,
     * while path and server are copied on every update.
     */
    private static void logDatabaseError(DatabaseError databaseError) {
    	String databasePath = databaseError.getPath();
		List<DatabaseError> dbErrors = Errors.getInstance().getErrors(ErrorComponent.DATABASE);
		DatabaseError error = null;
		for (DatabaseError dbError : dbErrors) {
			if (dbError.getPath().equals(databasePath)) { 
				error = dbError;
			}
		}
		if (error == null) {
			error = new DatabaseError();
			dbErrors.add(error);
			error.setName(databaseError.getName());
		}	
    	error.setErrorCode(databaseError.getErrorCode());
    	error.setTime(databaseError.getTime());
    	error.setErrorParameters(databaseError.getErrorParameters());	
    	error.setPath(databaseError.getPath());
    	error.setServer(databaseError.getServer());
		// Bumps the configuration time stamp for every database error logged, whether its record
		// is new or updated.
		ServerUtils.updateConfigurationTimeStamp();
    }
    
    private static void logRemoteServerError(RemoteServerError remoteServerError) {
    	String remoteServerName = remoteServerError.getName();
		List<RemoteServerError> rsErrors = Errors.getInstance().getErrors(ErrorComponent.REMOTE_SERVER);
		RemoteServerError error = null;
		for (RemoteServerError rsError : rsErrors) {
			if (rsError.getName().equals(remoteServerName)) { 
				error = rsError;
			}
		}
		if (error == null) {
			error = new RemoteServerError();
			rsErrors.add(error);
			error.setName(remoteServerName);
		}
    	error.setErrorCode(remoteServerError.getErrorCode());
    	error.setTime(remoteServerError.getTime());
    	error.setErrorParameters(remoteServerError.getErrorParameters());	
    	// The URL is refreshed on each update, and getRemoteServerError relies on it for its
    	// lookup.
    	error.setUrl(remoteServerError.getUrl());
    }   
    
    private static void logLicenseError(LicenseError licError) {
    	String licServerName = licError.getName();
		List<ServerError> licErrors = Errors.getInstance().getErrors(ErrorComponent.LICENSE);
		ServerError error = null;
		for (ServerError serError : licErrors) {
			if (serError.getName().equals(licServerName)) { 
				error = serError;
			}
		}
		if (error == null) {
			error = new LicenseError();
			licErrors.add(error);
			error.setName(licServerName);
		}
		error.setErrorCode(licError.getErrorCode());
		error.setTime(licError.getTime());
		error.setErrorParameters(licError.getErrorParameters());	
    }   
    
    
    
    /**
     * Removes only the first record with a matching path, and saves only when that removed record
     * is persistable. With no match, neither the store nor the file changes.
     */
    private static void removeDatabaseError(DatabaseError databaseError) {
    	DatabaseError error = null;
		List<DatabaseError> dbErrors = Errors.getInstance().getErrors(ErrorComponent.DATABASE);
		for (Iterator<DatabaseError> iter = dbErrors.iterator(); iter.hasNext();) {
			error = iter.next();
			if (error.getPath().equals(databaseError.getPath())) {
				iter.remove();
				if (error.isToBePersisted()) {
					try {
						Errors.getInstance().saveToFile();
					}
					catch (XMLStreamException e) {
			    		log.error("Failed to save the server error details.", e); //$NON-NLS-1$
					} 
				}
				break;
			} 
		}
    }
    
    
	/**
	 * Statuses other than UNAVAILABLE, SLOW and AVAILABLE change nothing, although the server's
	 * database list is still fetched. Each handled case reads the name of the remote server
	 * registered for the given URL.
	 */
	public static void updateRemoteServerError(ErrorStatus newStatus, ErrorCode errorCode, String[] errorParameters, String url) {
		RemoteServers remoteServers = ServiceLocator.remoteServers();	
		List<DatabaseEntry> databaseEntryList = ServiceLocator.databaseInfoProvider().getRemoteServerDatabaseList(url);
		
		switch (newStatus) {
		case UNAVAILABLE:
			ServerError remoteServerError = new RemoteServerError(remoteServers.getRemoteServer(url).getName(), errorCode, errorParameters, url);
			
			logComponentError(remoteServerError); // log the error and record it in the appropriate list.
			for (DatabaseEntry dbEntry: databaseEntryList){	
				// keepCurrentStatus is skipped for databases already UNAVAILABLE, so a repeated
				// outage report does not store UNAVAILABLE as the status to keep.
				if (dbEntry.getStatus() != ErrorStatus.UNAVAILABLE ) {
					dbEntry.keepCurrentStatus();
				}
				dbEntry.setStatus(ErrorStatus.UNAVAILABLE);
				// Each database gets its own DB_UNAVAILABLE record with no parameters, tagged with
				// the remote server's name.
				logComponentError( new DatabaseError(dbEntry.getLabel(), ErrorCode.DB_UNAVAILABLE, null, dbEntry.getName(), remoteServerError.getName()));
			}
			break;
			
		// A slow server is still logged as an error, but its databases are treated as reachable:
		// their statuses are reset and their errors removed.
		case SLOW:
			logComponentError(new RemoteServerError(remoteServers.getRemoteServer(url).getName(), errorCode, errorParameters, url));
			for (DatabaseEntry dbEntry: databaseEntryList){
				dbEntry.resetStatus();
				DatabaseError databaseError = new DatabaseError();
				databaseError.setName(dbEntry.getLabel());
				databaseError.setPath(dbEntry.getName());
				removeComponentError(databaseError); 
			}
			break;
			
		case AVAILABLE:
			RemoteServerError error = new RemoteServerError();
			error.setName(remoteServers.getRemoteServer(url).getName());
			// Only the name is set because removeComponentError matches non-database errors by
			// name.
			removeComponentError(error); //remove the error (if any) of the remote server.
			for (DatabaseEntry dbEntry: databaseEntryList){	
				dbEntry.resetStatus(); //set as real status for this database.
				DatabaseError databaseError = new DatabaseError();
				databaseError.setName(dbEntry.getLabel());
				databaseError.setPath(dbEntry.getName());
				removeComponentError(databaseError); // remove the error (if any) of this database.
			}
			break;
		}
	}
    

	/**
	 * Database errors are handed to removeDatabaseError, which matches by path. Other errors match
	 * by name, and only the first match is removed.
	 */
	public static void removeComponentError(ServerError componentError) {
		List<ServerError> errors = Errors.getInstance().getErrors(getErrorComponent(componentError));
		ServerError error =  null;

		if (componentError instanceof DatabaseError) {
			removeDatabaseError((DatabaseError)componentError);
			return;
		}
		
		for (Iterator<ServerError> iter = errors.iterator(); iter.hasNext();) {
			error = iter.next();
			if (error.getName().equals(componentError.getName()))  {
				iter.remove();
				if (error.isToBePersisted()) {
					try {
						Errors.getInstance().saveToFile();
					}
					catch (XMLStreamException e) {
			    		log.error("Failed to save the server error details.", e); //$NON-NLS-1$
					} 
				}
				break;
			} 
		}
	}
	

	/**
	 * Checks host, then remote server, then database; anything else is treated as LICENSE.
	 */
	public static ErrorComponent getErrorComponent(ServerError error) {
		return ((error instanceof HostError) ?  ErrorComponent.HOST :
    		(error instanceof RemoteServerError) ? ErrorComponent.REMOTE_SERVER :
    		(error instanceof DatabaseError) ? ErrorComponent.DATABASE :
    		ErrorComponent.LICENSE);
	}
	

	/**
	 * Returns the first record with this path, or null when none matches. Unlike the log helpers,
	 * lookups stop at the first match.
	 */
	public static DatabaseError getDatabaseError(String databasePath) {
		List<DatabaseError> dbErrorList = Errors.getInstance().getErrors(ErrorComponent.DATABASE);
		DatabaseError dbError = null;
		for (DatabaseError databaseError: dbErrorList) {
			if (databaseError.getPath().equals(databasePath)) {
				dbError = databaseError;
				break;
			}
		}
		return dbError;
	}
	
	
	public static RemoteServerError getRemoteServerError(String serverUrl) {
		List<RemoteServerError> remoteServerErrorList = Errors.getInstance().getErrors(ErrorComponent.REMOTE_SERVER);
		RemoteServerError remoteServerError = null;
		for (RemoteServerError rsError: remoteServerErrorList) {
			if (rsError.getUrl().equals(serverUrl)) {
				remoteServerError = rsError;
				break;
			}
		}
		return remoteServerError;
	}
	
	
	public static HostError getHostError(String hostName) {
		List<HostError> hostErrorList = Errors.getInstance().getErrors(ErrorComponent.HOST);
		HostError hostError = null;
		for (HostError hError: hostErrorList) {
			// equals is called on the argument, so a record with a null name is skipped, while a
			// null hostName throws NullPointerException.
			if (hostName.equals(hError.getName())) {
				hostError = hError;
				break;
			}
		}
		return hostError;
		
	}

}
