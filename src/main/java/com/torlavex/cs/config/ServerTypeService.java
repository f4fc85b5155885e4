package com.torlavex.cs.config;

import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.Settings;

import org.apache.log4j.Logger;

/**
 * The role of this server in a cluster: a central server, a remote server, or a stand-alone
 * server. It is read once at start from the app settings key "server_type" (central, remote or
 * standalone; anything else is stand-alone).
 */
public class ServerTypeService
{
    private static final Logger log = Logger.getLogger(ServerTypeService.class);

    static final String SERVER_TYPE_KEY = "server_type";

    private enum Type
    {
        CENTRAL, REMOTE, STANDALONE
    }

    private final Type type;

    private ServerTypeService(Type type)
    {
        this.type = type;
    }

    public static ServerTypeService load()
    {
        Settings settings = ServiceLocator.appSettings();
        String value = settings == null ? null : settings.getString(SERVER_TYPE_KEY, "standalone");
        Type type = Type.STANDALONE;
        if ("central".equalsIgnoreCase(value))
        {
            type = Type.CENTRAL;
        }
        else if ("remote".equalsIgnoreCase(value))
        {
            type = Type.REMOTE;
        }
        log.info("Server type: " + type);
        return new ServerTypeService(type);
    }

    public boolean isCentralServer()
    {
        return type == Type.CENTRAL;
    }

    public boolean isRemoteServer()
    {
        return type == Type.REMOTE;
    }

    public boolean isStandAloneServer()
    {
        return type == Type.STANDALONE;
    }

    /**
     * A central or stand-alone server: one that is not remote.
     */
    public boolean isMainServer()
    {
        return type != Type.REMOTE;
    }
}
