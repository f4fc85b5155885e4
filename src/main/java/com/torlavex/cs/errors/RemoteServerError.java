package com.torlavex.cs.errors;

import com.torlavex.cs.errors.ErrorConstants.ErrorCode;

/**
 * Error of a remote server, keyed by name and found again by its URL.
 */
public class RemoteServerError extends ServerError
{
    private static final long serialVersionUID = 1L;

    private String url;

    public RemoteServerError()
    {
    }

    public RemoteServerError(String name, ErrorCode errorCode, String[] errorParameters, String url)
    {
        super(name, errorCode, errorParameters);
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }
}
