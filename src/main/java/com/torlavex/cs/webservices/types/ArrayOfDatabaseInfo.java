package com.torlavex.cs.webservices.types;

/** A list of DatabaseInfo. */
public class ArrayOfDatabaseInfo {
    private DatabaseInfo[] databaseInfo;

    public DatabaseInfo[] getDatabaseInfo() { return databaseInfo; }
    public void setDatabaseInfo(DatabaseInfo[] databaseInfo) { this.databaseInfo = databaseInfo; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static ArrayOfDatabaseInfo parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(ArrayOfDatabaseInfo.class, reader);
        }
    }
}
