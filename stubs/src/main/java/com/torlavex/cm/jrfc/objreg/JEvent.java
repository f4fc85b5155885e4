// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see /work/build/engine-api.md.
package com.torlavex.cm.jrfc.objreg;

/** An object event sent through the object registrar. */
public class JEvent
{
}
