package com.torlavex.cs.webservices.types;

/** The kind of a transition log entry. */
public enum TransitionLogEntryType {
    modification, note, transition;

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static TransitionLogEntryType parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return valueOf(reader.getElementText().trim());
        }
    }
}
