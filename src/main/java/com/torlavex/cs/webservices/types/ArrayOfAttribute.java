package com.torlavex.cs.webservices.types;

/** A list of Attribute. */
public class ArrayOfAttribute {
    private Attribute[] attribute;

    public Attribute[] getAttribute() { return attribute; }
    public void setAttribute(Attribute[] attribute) { this.attribute = attribute; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static ArrayOfAttribute parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(ArrayOfAttribute.class, reader);
        }
    }
}
