package com.torlavex.cs.webservices.types;

/** A saved query of the user. */
public class QueryDefinition {
    private String name;
    private String query;
    private QueryType type;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }
    public QueryType getType() { return type; }
    public void setType(QueryType type) { this.type = type; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static QueryDefinition parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(QueryDefinition.class, reader);
        }
    }
}
