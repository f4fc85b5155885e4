// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc.types;

/** A struct reply: public Acc_Object fields named as the engine's reply fields, and a public no-arg ctor. */
public abstract class Acc_Struct extends Acc_Object
{
}
