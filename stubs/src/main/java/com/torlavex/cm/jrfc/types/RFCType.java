// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc.types;

import com.torlavex.cm.errorapi.CcmIOException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/** The expected type of an engine reply; turns the engine's raw reply into that type. */
public class RFCType<T extends Acc_Object>
{
    private final Class<T> type;

    public RFCType(Class<T> type)
    {
        this.type = type;
    }

    public static <T extends Acc_Object> RFCType<T> forStruct(Class<T> type)
    {
        return new RFCType<T>(type);
    }

    /**
     * @param reply an Acc_Object, or for structs a map of field name to Acc_Object
     */
    public T fromReply(Object reply) throws CcmIOException
    {
        if (reply == null || type.isInstance(reply))
        {
            return type.cast(reply);
        }
        try
        {
            T value = type.newInstance();
            for (Field f : type.getFields())
            {
                if (Modifier.isStatic(f.getModifiers()))
                {
                    continue;
                }
                if (reply instanceof Map)
                {
                    Object v = ((Map<?, ?>) reply).get(f.getName());
                    if (v != null)
                    {
                        f.set(value, v);
                    }
                }
                else if (f.getType().isInstance(reply))
                {
                    f.set(value, reply);
                    return value;
                }
            }
            if (reply instanceof Map)
            {
                return value;
            }
        }
        catch (Exception e)
        {
            CcmIOException io = new CcmIOException("Cannot read the engine reply as " + type.getName());
            io.initCause(e);
            throw io;
        }
        throw new CcmIOException("The engine reply " + reply.getClass().getName() + " is not a " + type.getName());
    }
}
