// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Version
{
    String value();
}
