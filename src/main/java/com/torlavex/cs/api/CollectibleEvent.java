package com.torlavex.cs.api;

/**
 * An event that carries the attributes of one object, so a trigger can collect them.
 */
public interface CollectibleEvent
{
    public String getObjectId();

    public Attribute[] getAttributes();

    public Attribute[] getRequestedAttributes();
}
