package com.torlavex.cs.scripting;

/**
 * The user may not modify the task.
 */
public class TaskNotWritableException extends Exception
{
    public TaskNotWritableException(String message)
    {
        super(message);
    }
}
