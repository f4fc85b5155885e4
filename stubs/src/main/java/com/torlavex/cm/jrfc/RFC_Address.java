// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc;

/** Address of an engine process ("host:port/..."). */
public class RFC_Address
{
    private final String address;

    public RFC_Address(String address)
    {
        this.address = address;
    }

    public boolean equals(Object o)
    {
        return o instanceof RFC_Address && ((RFC_Address) o).address.equals(address);
    }

    public int hashCode()
    {
        return address.hashCode();
    }

    public String toString()
    {
        return address;
    }
}
