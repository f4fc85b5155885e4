package com.torlavex.cs.errors;

import com.torlavex.cs.errors.ErrorConstants.ErrorCode;

/**
 * Error of a database, keyed by its path. The server names the server (central or remote) the
 * error was reported for.
 */
public class DatabaseError extends ServerError
{
    private static final long serialVersionUID = 1L;

    private String path;
    private String server;

    public DatabaseError()
    {
    }

    public DatabaseError(String name, ErrorCode errorCode, String[] errorParameters, String path, String server)
    {
        super(name, errorCode, errorParameters);
        this.path = path;
        this.server = server;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getServer()
    {
        return server;
    }

    public void setServer(String server)
    {
        this.server = server;
    }
}
