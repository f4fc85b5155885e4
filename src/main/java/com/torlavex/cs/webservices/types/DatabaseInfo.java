package com.torlavex.cs.webservices.types;

/** A database the user may log in to. */
public class DatabaseInfo {
    private String name;
    private String label;
    private String description;
    private boolean enabled;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static DatabaseInfo parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(DatabaseInfo.class, reader);
        }
    }
}
