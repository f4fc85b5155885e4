package com.torlavex.cs.webservices.types;

/** A list of AttributeDefinition. */
public class ArrayOfAttributeDefinition {
    private AttributeDefinition[] attributeDefinition;

    public AttributeDefinition[] getAttributeDefinition() { return attributeDefinition; }
    public void setAttributeDefinition(AttributeDefinition[] attributeDefinition) { this.attributeDefinition = attributeDefinition; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static ArrayOfAttributeDefinition parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(ArrayOfAttributeDefinition.class, reader);
        }
    }
}
