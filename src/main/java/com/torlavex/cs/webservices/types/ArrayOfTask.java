package com.torlavex.cs.webservices.types;

/** A list of Task. */
public class ArrayOfTask {
    private Task[] task;

    public Task[] getTask() { return task; }
    public void setTask(Task[] task) { this.task = task; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static ArrayOfTask parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(ArrayOfTask.class, reader);
        }
    }
}
