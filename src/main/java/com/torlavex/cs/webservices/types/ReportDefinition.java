package com.torlavex.cs.webservices.types;

/** A saved report of the user. */
public class ReportDefinition {
    private String name;
    private String query;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static ReportDefinition parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(ReportDefinition.class, reader);
        }
    }
}
