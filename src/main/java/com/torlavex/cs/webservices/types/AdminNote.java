package com.torlavex.cs.webservices.types;

/** A note an administrator adds to a change request's transition log. */
public class AdminNote {
    private String text;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static AdminNote parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(AdminNote.class, reader);
        }
    }
}
