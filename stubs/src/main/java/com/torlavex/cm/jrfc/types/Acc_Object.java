// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc.types;

import com.torlavex.cm.jrfc.RFC_Argument;

/** A value passed to or returned from an engine function. */
public abstract class Acc_Object implements RFC_Argument
{
}
