/*
 * Checks TemplateParser in two ways. parse must throw a WsletException naming the wslet when a
 * WSLET block's CODE names an unknown wslet. evaluate, given an empty parameter table, must return
 * text without wslets unchanged.
 */
package com.torlavex.cs.wslet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.Test;

/** Templates with wslets, as the form and report pages expand them. */
public class TemplateParserWsletTest
{
    @Test
    public void unknownWsletIsReported() throws Exception
    {
        try
        {
            new TemplateParser().parse("<p><!-- WSLET CODE=NoSuchWslet A=1 /WSLET --></p>");
            fail("an unknown wslet must be refused");
        }
        catch (WsletException e)
        {
            // Only the CODE value appears in the expected message; the A=1 argument does not.
            assertEquals("Unknown wslet: NoSuchWslet", e.getMessage());
        }
    }

    @Test
    public void textWithoutWsletsIsKept() throws Exception
    {
        assertEquals("<p>plain</p>", new TemplateParser().evaluate(new Hashtable(), "<p>plain</p>"));
    }
}
