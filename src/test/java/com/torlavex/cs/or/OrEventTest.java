/*
 * Round-trips a one-element list holding an OrEvent through Hessian bytes and back, then converts
 * the event to a JEvent and checks that cvid 7 and the crstatus attribute survive.
 */
package com.torlavex.cs.or;

import static org.junit.Assert.assertEquals;

import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;
import com.torlavex.cm.jrfc.objreg.JEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The central server hands the OR events of a changed CR to a remote server over Hessian (dispatchOrEvents). */
public class OrEventTest
{
    @Test
    public void eventCrossesToTheRemoteServer() throws Exception
    {
        ByteArrayOutputStream call = new ByteArrayOutputStream();
        new HessianOutput(call).writeObject(Collections.singletonList(new OrEvent(7, Arrays.asList("crstatus"))));
        List<?> events = (List<?>) new HessianInput(new ByteArrayInputStream(call.toByteArray())).readObject();
        // toRfcEvent takes a database name, and only cvid and attributes are checked here.
        JEvent event = ((OrEvent) events.get(0)).toRfcEvent("db");
        assertEquals(7, event.cvid);
        assertEquals(Arrays.asList("crstatus"), Arrays.asList(event.attributes));
    }
}
