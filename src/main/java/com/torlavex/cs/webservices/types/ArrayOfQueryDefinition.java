package com.torlavex.cs.webservices.types;

/** A list of QueryDefinition. */
public class ArrayOfQueryDefinition {
    private QueryDefinition[] queryDefinition;

    public QueryDefinition[] getQueryDefinition() { return queryDefinition; }
    public void setQueryDefinition(QueryDefinition[] queryDefinition) { this.queryDefinition = queryDefinition; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static ArrayOfQueryDefinition parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(ArrayOfQueryDefinition.class, reader);
        }
    }
}
