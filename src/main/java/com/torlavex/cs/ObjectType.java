package com.torlavex.cs;

/**
 * The kind of engine object a query or report item is about, from the configuration's type codes:
 * 17 change requests, 18 tasks, 19 other objects.
 */
public enum ObjectType
{
    CHANGE_REQUEST(17), TASK(18), OBJECT(19);

    private final int code;

    private ObjectType(int code)
    {
        this.code = code;
    }

    public static ObjectType getInstanceOf(int code)
    {
        for (ObjectType type : values())
        {
            if (type.code == code)
                return type;
        }
        throw new IllegalArgumentException("Unknown object type: " + code);
    }
}
