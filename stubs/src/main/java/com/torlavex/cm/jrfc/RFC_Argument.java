// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc;

/** An argument of an engine function call. */
public interface RFC_Argument
{
}
