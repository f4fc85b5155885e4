/*
 * Rewrites a process XML document in place. For each TRANSITION, the PRE_TRANS_ACTION and
 * POST_TRANS_ACTION children are split into lines and passed, with the lines of any existing
 * PRE_TRIGGER or POST_TRIGGER, to TrelationUpgrader. Its result replaces the trigger element as
 * newline-joined text, and the action element is removed. The upgrader and TrelationUpgrader share
 * one ProcessUpgradeWarnings, whose collected trelation warnings are logged after every transition
 * is done.
 */
package com.torlavex.cs.process;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.report.QueryExpander;
import com.torlavex.cs.util.PTUtility;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Upgrades a process definition to 5.0 by replacing the pre- and post-transition
 * actions of each transition with triggers.
 */
class ProcessUpgrader50 {
    public static final String
            SCCS_ID = "@(#) %full_filespec: ProcessUpgrader50.java,2:java:W#1 %";

    static final String TAG_POST_TRANS_ACTION = "POST_TRANS_ACTION";
    static final String TAG_PRE_TRANS_ACTION = "PRE_TRANS_ACTION";

    private static final Logger log = Logger.getLogger (ProcessUpgrader50.class );

    /**
     * Built with the same warnings instance that warnAboutUnknownTrelations later reads.
     */
    private final TrelationUpgrader known;
    private final Document process;
    private final ProcessUpgradeWarnings warnings;

    public ProcessUpgrader50 (Document process, ProcessUpgradeWarnings warnings) {
        this.process = process;
        known = new TrelationUpgrader (warnings);
        this.warnings = warnings;
    }

    public void upgradeTo50 () {
        // The NodeList is live, but only children of each TRANSITION change, so the TRANSITION
        // count and indexes stay stable during the loop.
        NodeList transitions = process.getElementsByTagName ("TRANSITION");
        for (int i = 0; i < transitions.getLength(); i++) {
            Element transition = (Element) transitions.item (i);
            upgradeTrelations (transition, TAG_PRE_TRANS_ACTION, "PRE_TRIGGER");
            upgradeTrelations (transition, TAG_POST_TRANS_ACTION, "POST_TRIGGER");
        }

        warnAboutUnknownTrelations ();
    }

    private void warnAboutUnknownTrelations () {
        List<String> trelationWarnings = warnings.getTrelationWarnings ();
        if (!trelationWarnings.isEmpty ()) {
            log.warn ("The following trelations could not be upgraded:");
            for (String trelation : trelationWarnings) {
                log.warn (" - " + trelation);
            }
        }
    }

    /**
     * Creates the element through process, so it belongs to the same document and can be appended
     * or used in a replace there.
     */
    private Element newTextElement (String tag, String text) {
        Element element = process.createElement (tag);
        element.appendChild (process.createTextNode (text));
        return element;
    }

    /**
     * Does nothing when the action element is absent, leaving any existing trigger untouched.
     * Otherwise the action element is removed and the trigger element is rebuilt from
     * getReplacementTriggers; a new trigger goes at the end of the transition, while an existing
     * one is replaced in its place.
     */
    private void upgradeTrelations (Element transition, String transitionTag, String targetTag) {
        Element originalTransitionsElement = XmlMgrBase.getChildElementByTagName (transition, transitionTag);
        if (originalTransitionsElement == null) {
            return;
        }
        String transitionName = XmlMgrBase.getChildElementValue (transition, "NAME");
        Element originalTargetElement = XmlMgrBase.getChildElementByTagName (transition, targetTag);

        List<String> replacementTriggers = known.getReplacementTriggers (transitionName,
                extractMultiLineElementValue (originalTransitionsElement),
                extractMultiLineElementValue (originalTargetElement));

        transition.removeChild (originalTransitionsElement);
        Element newTargetElement = newTextElement (targetTag, PTUtility.join (replacementTriggers, "\n"));
        if (originalTargetElement == null) {
            transition.appendChild (newTargetElement);
        } else {
            transition.replaceChild (newTargetElement, originalTargetElement);
        }
    }

    private static List<String> extractMultiLineElementValue (Element originalTransitionsElement) {
        String transitionValue = XmlMgrBase.getElementValue (originalTransitionsElement);
        // A null value gives an empty list; Pattern.split drops trailing empty strings, and the
        // resulting list has a fixed size.
        return transitionValue == null ? Collections.<String>emptyList ()
                : Arrays.asList (QueryExpander.EOL_PATTERN.split (transitionValue));
    }

}
