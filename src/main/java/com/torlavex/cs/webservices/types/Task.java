package com.torlavex.cs.webservices.types;

/** A task: its id, the change request it belongs to, and the requested attributes. */
public class Task {
    private String crid;
    private String taskId;
    private ArrayOfAttribute attributes;

    public String getCrid() { return crid; }
    public void setCrid(String crid) { this.crid = crid; }
    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public ArrayOfAttribute getAttributes() { return attributes; }
    public void setAttributes(ArrayOfAttribute attributes) { this.attributes = attributes; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static Task parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(Task.class, reader);
        }
    }
}
