package com.torlavex.cs;

import java.util.Date;

/**
 * An attachment of a change request: its object id, name, comment and the time it was attached.
 */
public class Attachment
{
    private final String id;
    private final String name;
    private final String description;
    private final Date attachmentDate;

    public Attachment(String id, String name, String description, Date attachmentDate)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.attachmentDate = attachmentDate;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public Date getAttachmentDate()
    {
        return attachmentDate;
    }
}
