package com.torlavex.cs.webservices.types;

/** A change request: its id and the requested attributes. */
public class ChangeRequest {
    private String crid;
    private ArrayOfAttribute attributes;

    public String getCrid() { return crid; }
    public void setCrid(String crid) { this.crid = crid; }
    public ArrayOfAttribute getAttributes() { return attributes; }
    public void setAttributes(ArrayOfAttribute attributes) { this.attributes = attributes; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static ChangeRequest parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(ChangeRequest.class, reader);
        }
    }
}
