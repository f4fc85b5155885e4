package com.torlavex.cs.acl;

/**
 * The ACL rules for tasks, read from the ACL directory.
 */
public class TaskAclParser extends AclParser
{
    private static TaskAclParser instance;

    private TaskAclParser()
    {
        super(getFileForId(ID_TASKS));
    }

    public static synchronized TaskAclParser getInstance()
    {
        if (instance == null)
        {
            instance = new TaskAclParser();
            instance.initialize();
        }
        return instance;
    }

    /**
     * Reads the rules again from the file.
     */
    public void reInitialize()
    {
        initialize();
    }

    public String getDisplayName()
    {
        return ID_TASKS;
    }
}
