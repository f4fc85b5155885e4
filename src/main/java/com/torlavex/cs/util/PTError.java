/*
 * Collects error text and one numeric error code for passing back to callers. Each message is
 * appended to a buffer followed by an "<BR>" separator. Each setter overwrites the code, so the
 * last code set wins while messages keep accumulating. Codes 1, 2, 3, 4, 10, 11, 100 and 101 have
 * named setters, and most have a matching predicate. A separate set of offline database names is
 * kept under its own lock.
 */
package com.torlavex.cs.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * PTError consolidates error messages and error codes for passing around to
 * calling routines. The error messages can be number of one or delimited by the
 * provided delimiter.
 */
public class PTError {
    static final Logger log = Logger.getLogger(PTError.class);

	private StringBuilder errMessage;
	private String lineSep;
	private int errCode;
	/**
	 * Reads and writes of this set are synchronized on the set itself. The message buffer and the
	 * error code have no such guard.
	 */
	private final Set<String> offlineDatabases = Generic.hashSet();

	public PTError () {
	    errMessage = new StringBuilder();
	    lineSep = "<BR>";
	    ClearError();
	}

    /**
     * @return names of the offline databases.
     */
	public List<String> getOfflineDatabases() {
	    final ArrayList<String> result;
	    synchronized (offlineDatabases) {
	        // Builds the returned list while holding the lock, so an add cannot run during the
	        // build.
	        result = Generic.arrayList(offlineDatabases);
	    }
	    return result;
	}

    /**
     * Add offline database to a set of offline databases.
     *
     * @param databaseName - name of the database
     */
	public void addOfflineDatabase(final String databaseName) {
	    synchronized (offlineDatabases) {
	        offlineDatabases.add(databaseName);
	    }
	}

	public String getMessage() {
		return errMessage.toString();
	}

	/**
	 * Builds HTML from the first message segment, a blank line, and the query text HTML-encoded
	 * into a resource message. The full message list is added only when debug logging is enabled.
	 */
	public String getReportErrorMessage(String pQuery) {
		StringBuilder strRet = new StringBuilder("") ;
	    strRet.append(getFirstMessage());
	    strRet.append("<BR><BR>");
	    strRet.append(getQueryStringMessage(pQuery));
	    if (log.isDebugEnabled()){
	        strRet.append("<BR><BR>");
	    	strRet.append(getMessage());
	    }
	    return strRet.toString();
	}

	public String getQueryStringMessage(String query) {
		return PTUtility.getSystemData().getResourceString("java0010", StringUtils.encodeString(query, "HTML"));
	}

	@Override
	public String toString() {
		return getMessage();
	}
/**
 * we want to display only the first line of the message
 */
	public String getFirstMessage() {
	    try {
	        String message = errMessage.toString();
	        // Returns the text before the first "<BR>". With no separator, indexOf gives -1,
	        // substring throws, and the whole buffer is returned instead. Example: "A<BR>B<BR>"
	        // gives "A".
	        return message.substring(0,message.indexOf(lineSep));
	    } catch (Exception e) {
	        return errMessage.toString();
	    }
	}

	public void appendMessage(String message){
        errMessage.append(message);
        // Every message gets a trailing separator, so getFirstMessage finds the end of the first
        // message even when there is only one.
        errMessage.append(lineSep);
        log.debug(message);
	}

	public void setMessage(String message){
	    // Clears the text but leaves the error code as it was.
	    errMessage.setLength(0);
	    appendMessage(message);
	}

	public void setReportError(String message){
        setErrorCode(2);
        appendMessage(message);
	}
	public void setEmptyResultsError(String message){
        setErrorCode(3);
        appendMessage(message);
	}
	public void setAttachmentError(String message){
        setErrorCode(4);
        appendMessage(message);
	}

	public void setGeneralError(String message){
        setErrorCode(1);
        appendMessage(message);
	}

	public void setMaxQueryError(int hits, int max){
        setErrorCode(10);
        // Code 10 uses a resource message that is given the hit count and the limit as strings.
        appendMessage(PTUtility.getSystemData().getResourceString("java0342", String.valueOf(hits), String.valueOf(max)));
	}

	public void setSyntaxError(){
        setErrorCode(11);
        appendMessage(PTUtility.getSystemData().getResourceString("java0344"));
	}




    public void setGeneralFailError(String message){
        setErrorCode(101);
        appendMessage(message);
	}

    public void setGeneralSuccessError(String message){
        setErrorCode(100);
        appendMessage(message);
	}

	public int getErrorCode() {
		return errCode;
	}

	public boolean isFatalError() {
	    // Only codes 1 and 2 count as fatal. Codes 100 and 101 have no predicate here.
	    return getErrorCode() == 1 || getErrorCode() == 2;
	}
	public boolean isEmptyResults() {
	    return getErrorCode() == 3;
	}
	public boolean isSyntaxError() {
	    return getErrorCode() == 11;
	}
	public boolean isMaxQueryError() {
        return getErrorCode() == 10 ;
	}
	public boolean isAttachmentError() {
        return getErrorCode() == 4 ;
	}

	public void setErrorCode(int code) {
		errCode = code;
	}

	/**
	 * Sets code 1 without adding any message text.
	 */
	public void setGeneralError() {
		setErrorCode( 1 );
	}

	/**
	 * Resets only the code to 0. Accumulated message text stays.
	 */
	public void ClearError() {
		setErrorCode( 0 );
	}

}
