/*
 * Holds the fields of one transition log entry as a plain bean. Its Factory builds an instance
 * from the element at an XML stream reader's position by handing the class to AdbBeans.parse.
 */
package com.torlavex.cs.webservices.types;

/** One entry of a change request's transition log. */
public class TransitionLogEntry {
    private TransitionLogEntryType type;
    private String summary;
    private String text;
    private java.util.Calendar timestamp;
    private String userDisplayName;

    public TransitionLogEntryType getType() { return type; }
    public void setType(TransitionLogEntryType type) { this.type = type; }
    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public java.util.Calendar getTimestamp() { return timestamp; }
    /**
     * The setter stores the Calendar reference it is given, so later changes made by the caller
     * show through getTimestamp.
     */
    public void setTimestamp(java.util.Calendar timestamp) { this.timestamp = timestamp; }
    public String getUserDisplayName() { return userDisplayName; }
    public void setUserDisplayName(String userDisplayName) { this.userDisplayName = userDisplayName; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        /**
         * Nothing is caught here, so any exception from parsing reaches the caller.
         */
        public static TransitionLogEntry parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(TransitionLogEntry.class, reader);
        }
    }
}
