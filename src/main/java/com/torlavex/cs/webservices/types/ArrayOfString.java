package com.torlavex.cs.webservices.types;

/** A list of String. */
public class ArrayOfString {
    private String[] string;

    public String[] getString() { return string; }
    public void setString(String[] string) { this.string = string; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static ArrayOfString parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(ArrayOfString.class, reader);
        }
    }
}
