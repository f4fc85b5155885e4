package com.torlavex.cs.process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Warnings collected while an old process file is upgraded on load.
 */
public class ProcessUpgradeWarnings
{
    private final List<String> trelationWarnings = new ArrayList<String>();

    public void addTrelationWarning(String warning)
    {
        trelationWarnings.add(warning);
    }

    public List<String> getTrelationWarnings()
    {
        return Collections.unmodifiableList(trelationWarnings);
    }
}
