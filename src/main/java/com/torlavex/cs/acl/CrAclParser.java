package com.torlavex.cs.acl;

/**
 * The ACL rules for change requests, read from the ACL directory.
 */
public class CrAclParser extends AclParser
{
    private static CrAclParser instance;

    private CrAclParser()
    {
        super(getFileForId(ID_CHANGE_REQUESTS));
    }

    public static synchronized CrAclParser getInstance()
    {
        if (instance == null)
        {
            instance = new CrAclParser();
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
        return ID_CHANGE_REQUESTS;
    }
}
