package com.torlavex.cs.scripting;

/**
 * The user may not read the task.
 */
public class TaskNotReadableException extends Exception
{
    public TaskNotReadableException(String message)
    {
        super(message);
    }
}
