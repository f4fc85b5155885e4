/*
 * Checks CommonApi.throwOnGeneralError. An error carrying only error code 3 returns without
 * throwing, while an error with a general message throws ChangeRuntimeException whose message is
 * the engine text followed by "<BR>".
 */
package com.torlavex.cs.internal.api;

import static org.junit.Assert.assertEquals;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.util.PTError;

import org.junit.Test;

public class CommonApiTest
{
    @Test
    public void permissionEventsAreLeftToLaterLayers()
    {
        PTError error = new PTError();
        error.setErrorCode(3);
        // The test has no assertion; it passes as long as this call does not throw.
        CommonApi.throwOnGeneralError(error);
    }

    @Test
    public void otherErrorsThrowWithTheEngineMessage()
    {
        PTError error = new PTError();
        error.setGeneralError("No object matches cr('7')");
        try
        {
            CommonApi.throwOnGeneralError(error);
            throw new AssertionError("expected a ChangeRuntimeException");
        }
        catch (ChangeRuntimeException e)
        {
            // The exact message includes the trailing "<BR>" the method appends.
            assertEquals("No object matches cr('7')<BR>", e.getMessage());
        }
    }
}
