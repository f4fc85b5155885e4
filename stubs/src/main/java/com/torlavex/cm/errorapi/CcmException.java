// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.errorapi;

/** An engine error. */
public class CcmException extends Exception
{
    public CcmException()
    {
    }

    public CcmException(String message)
    {
        super(message);
    }

    public CcmException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /** The message of this error and of each of its causes, one per line. */
    public String getErrorStackAsString()
    {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = this; t != null; t = t.getCause())
        {
            String m = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
            if (sb.indexOf(m) < 0)
            {
                sb.append(sb.length() > 0 ? "\n" : "").append(m);
            }
        }
        return sb.toString();
    }
}
