/*
 * Describes one attribute of the change process as a plain bean. AdbBeans fills it by matching
 * child elements to the property names that introspection derives from these accessors.
 */
package com.torlavex.cs.webservices.types;

/** An attribute of the change process. */
public class AttributeDefinition {
    private String name;
    private String label;
    private String type;
    private String webtype;
    private boolean queriable;
    private boolean reportable;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getWebtype() { return webtype; }
    public void setWebtype(String webtype) { this.webtype = webtype; }
    /**
     * Introspection turns these is-getters into the properties queriable and reportable, so the
     * XML children must use those names. A child that is absent leaves the flag false.
     */
    public boolean isQueriable() { return queriable; }
    public void setQueriable(boolean queriable) { this.queriable = queriable; }
    public boolean isReportable() { return reportable; }
    public void setReportable(boolean reportable) { this.reportable = reportable; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static AttributeDefinition parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(AttributeDefinition.class, reader);
        }
    }
}
