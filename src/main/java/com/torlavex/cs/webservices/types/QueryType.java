package com.torlavex.cs.webservices.types;

/** Who a saved query belongs to. */
public enum QueryType {
    personal, shared;

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static QueryType parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return valueOf(reader.getElementText().trim());
        }
    }
}
