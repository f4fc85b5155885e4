package com.torlavex.cs.webservices.types;

/** A list of ListboxEntry. */
public class ArrayOfListboxEntry {
    private ListboxEntry[] listboxEntry;

    public ListboxEntry[] getListboxEntry() { return listboxEntry; }
    public void setListboxEntry(ListboxEntry[] listboxEntry) { this.listboxEntry = listboxEntry; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static ArrayOfListboxEntry parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(ArrayOfListboxEntry.class, reader);
        }
    }
}
