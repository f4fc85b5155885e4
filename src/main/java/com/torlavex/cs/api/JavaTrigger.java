/*
 * Java trigger code implements run, which receives the event context.
 */
package com.torlavex.cs.api;

import com.torlavex.cm.annotations.Version;

@Version("%full_filespec: JavaTrigger.java,2:java:W#1 %")
public interface JavaTrigger
{
    public void run(TriggerEventContext context);
}
