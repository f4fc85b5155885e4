package com.torlavex.cs.api;

import java.util.Map;

/**
 * A task with its task number and attributes.
 */
public class Task extends ChangeObject
{
    public Task(String taskNumber, Map<String, Attribute> attributes)
    {
        super(taskNumber, attributes);
    }

    public String getTaskId()
    {
        return getId();
    }
}
