package com.torlavex.cs.process;

import org.w3c.dom.Document;

/**
 * Brings a loaded process document up to the current format. Each step only touches the parts
 * of an older format, so an up to date document is left as it is.
 */
public class ProcessUpgrader
{
    private final ProcessUpgradeWarnings warnings;

    public ProcessUpgrader(ProcessUpgradeWarnings warnings)
    {
        this.warnings = warnings;
    }

    /**
     * @param process the document; null is ignored
     */
    public void upgradeProcess(Document process)
    {
        if (process == null) return;
        new ProcessUpgrader50(process, warnings).upgradeTo50();
    }
}
