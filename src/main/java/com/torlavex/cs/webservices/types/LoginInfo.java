package com.torlavex.cs.webservices.types;

/** What a client needs before logging in: the databases it may choose. */
public class LoginInfo {
    private ArrayOfDatabaseInfo databases;

    public ArrayOfDatabaseInfo getDatabases() { return databases; }
    public void setDatabases(ArrayOfDatabaseInfo databases) { this.databases = databases; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static LoginInfo parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(LoginInfo.class, reader);
        }
    }
}
