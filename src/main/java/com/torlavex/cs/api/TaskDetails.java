package com.torlavex.cs.api;

/**
 * The tasks associated with a CR, the databases that were offline while they were read, and
 * the task numbers that could therefore not be read.
 */
public class TaskDetails
{
    private final Task[] tasks;
    private final String[] offlineDatabases;
    private final String[] missingTasks;

    public TaskDetails(Task[] tasks, String[] offlineDatabases, String[] missingTasks)
    {
        this.tasks = tasks;
        this.offlineDatabases = offlineDatabases;
        this.missingTasks = missingTasks;
    }

    public Task[] getTasks()
    {
        return tasks;
    }

    public String[] getOfflineDatabases()
    {
        return offlineDatabases;
    }

    public String[] getMissingTasks()
    {
        return missingTasks;
    }
}
