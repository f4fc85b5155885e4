package com.torlavex.cs.webservices.types;

/** One listbox choice. */
public class ListboxEntry {
    private String label;
    private String value;

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static ListboxEntry parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(ListboxEntry.class, reader);
        }
    }
}
