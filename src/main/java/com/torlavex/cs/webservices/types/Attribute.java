package com.torlavex.cs.webservices.types;

/** One named attribute value; exactly one of the three values is set. */
public class Attribute {
    private String name;
    private String stringValue;
    private Boolean booleanValue;
    private java.util.Calendar dateTimeValue;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getStringValue() { return stringValue; }
    public void setStringValue(String stringValue) { this.stringValue = stringValue; }
    public Boolean getBooleanValue() { return booleanValue; }
    public void setBooleanValue(Boolean booleanValue) { this.booleanValue = booleanValue; }
    public java.util.Calendar getDateTimeValue() { return dateTimeValue; }
    public void setDateTimeValue(java.util.Calendar dateTimeValue) { this.dateTimeValue = dateTimeValue; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static Attribute parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(Attribute.class, reader);
        }
    }
}
