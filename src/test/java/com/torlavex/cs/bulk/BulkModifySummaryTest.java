/*
 * Loads the shipped configuration, adds CRs "12" and "34" to a BulkModifySummary as modified with
 * empty lists, and checks that the formatted summary contains both numbers.
 */
package com.torlavex.cs.bulk;

import static org.junit.Assert.assertTrue;

import com.torlavex.cs.config.SystemDataTest;

import java.util.Collections;

import org.junit.Test;

public class BulkModifySummaryTest
{
    @Test
    public void eachFullyModifiedCrIsNamedInTheSummary() throws Exception
    {
        SystemDataTest.loadShippedConfiguration();
        BulkModifySummary summary = new BulkModifySummary();
        summary.addModifed("12", Collections.<String>emptyList());
        summary.addModifed("34", Collections.<String>emptyList());
        String text = BulkModifySummary.format(summary);
        // The text is the failure message, so a missing number shows the whole summary.
        assertTrue(text, text.contains("12") && text.contains("34"));
    }
}
