package com.torlavex.cs.webservices.types;

/** A list of AttachmentDetail. */
public class ArrayOfAttachmentDetail {
    private AttachmentDetail[] attachment;

    public AttachmentDetail[] getAttachment() { return attachment; }
    public void setAttachment(AttachmentDetail[] attachment) { this.attachment = attachment; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static ArrayOfAttachmentDetail parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(ArrayOfAttachmentDetail.class, reader);
        }
    }
}
