package com.torlavex.cs.acl;

/**
 * The ACL rules for objects, read from the ACL directory.
 */
public class ObjectAclParser extends AclParser
{
    private static ObjectAclParser instance;

    private ObjectAclParser()
    {
        super(getFileForId(ID_OBJECTS));
    }

    public static synchronized ObjectAclParser getInstance()
    {
        if (instance == null)
        {
            instance = new ObjectAclParser();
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
        return ID_OBJECTS;
    }
}
