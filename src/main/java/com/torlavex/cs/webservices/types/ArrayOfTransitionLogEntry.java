package com.torlavex.cs.webservices.types;

/** A list of TransitionLogEntry. */
public class ArrayOfTransitionLogEntry {
    private TransitionLogEntry[] logEntry;

    public TransitionLogEntry[] getLogEntry() { return logEntry; }
    public void setLogEntry(TransitionLogEntry[] logEntry) { this.logEntry = logEntry; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static ArrayOfTransitionLogEntry parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(ArrayOfTransitionLogEntry.class, reader);
        }
    }
}
