package com.torlavex.cs.applet.util;

import static org.junit.Assert.assertEquals;

import com.torlavex.cs.RequestParameters;

import org.junit.Test;

/**
 * The password that the launcher's login dialog sends is read back by the server.
 */
public class UtilitiesTest
{
    @Test
    public void passwordOfWideCharactersIsReadBackByTheServer() throws Exception
    {
        String password = "\u5bc6\u7801"; // a Chinese password
        for (int i = 0; i < 20; i++)
        {
            assertEquals(password, RequestParameters.unencodePassword(Utilities.encodePassword(password)));
            Thread.sleep(2); // the multiplier is seeded with the time
        }
    }
}
