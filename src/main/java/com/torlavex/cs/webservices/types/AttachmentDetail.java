/*
 * Holds the details of one change request attachment as a plain bean. Its Factory hands the reader
 * to AdbBeans, which sets each field from the child element whose name matches the bean property.
 */
package com.torlavex.cs.webservices.types;

/** An attachment of a change request. */
public class AttachmentDetail {
    private String id;
    private String label;
    private String description;
    private java.util.Calendar relateTime;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public java.util.Calendar getRelateTime() { return relateTime; }
    /**
     * Filled from the element's xs:dateTime text via ConverterUtil, not from a plain string.
     */
    public void setRelateTime(java.util.Calendar relateTime) { this.relateTime = relateTime; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static AttachmentDetail parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(AttachmentDetail.class, reader);
        }
    }
}
