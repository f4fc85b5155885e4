package com.torlavex.cs.webservices.types;

/** The meta state of a process state. */
public enum StateType {
    closed, open, ignore;

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static StateType parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return valueOf(reader.getElementText().trim());
        }
    }
}
