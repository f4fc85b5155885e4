package com.torlavex.cs.webservices.types;

/** A list of AdminNote. */
public class ArrayOfAdminNote {
    private AdminNote[] adminNote;

    public AdminNote[] getAdminNote() { return adminNote; }
    public void setAdminNote(AdminNote[] adminNote) { this.adminNote = adminNote; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static ArrayOfAdminNote parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(ArrayOfAdminNote.class, reader);
        }
    }
}
