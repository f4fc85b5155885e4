/*
 * Builds a temporary web-app root before each test, and CrProcessSecurity then reads its process
 * from that root. The root holds a copy of the shipped cr_process.xml with a Java pre-trigger
 * added after the assign transition's name. One test reads the entered-to-assigned trigger string
 * back, parses it into a Java command and arguments, fires it through FireJavaTrigger and checks
 * what Recorder received. The other checks that a transition without triggers reports none.
 */
package com.torlavex.cs.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.api.JavaTrigger;
import com.torlavex.cs.api.TriggerEventContext;
import com.torlavex.cs.process.trigger.FireJavaTrigger;
import com.torlavex.cs.process.trigger.TriggerEntry;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Transition triggers configured in the process, as CrProcessSecurity reads them for Trigger. */
public class CrProcessSecurityTest
{
    /** The Java trigger the test process configures. */
    public static class Recorder implements JavaTrigger
    {
        /**
         * Static because FireJavaTrigger creates and runs its own Recorder instance; after a run
         * it holds that run's arguments joined by commas.
         */
        static String args;

        public void run(TriggerEventContext context)
        {
            args = String.join(",", context.getArgs());
        }
    }

    private CrProcessSecurity security;

    @Before
    public void setUp() throws Exception
    {
        Path root = Files.createTempDirectory("webapp");
        Path system = Files.createDirectories(root.resolve("WEB-INF/wsconfig/system"));
        String xml = new String(Files.readAllBytes(new File("src/main/webapp/WEB-INF/wsconfig/system/cr_process.xml").toPath()), "UTF-8");
        // The argument is wrapped in escaped quotes so the parser must keep "to resolver" as one
        // argument. The replace only takes effect if the shipped file contains that exact NAME
        // element.
        xml = xml.replace("<NAME>assign</NAME>", "<NAME>assign</NAME><PRE_TRIGGER>java " + Recorder.class.getName() + " \"to resolver\"</PRE_TRIGGER>");
        Files.write(system.resolve("cr_process.xml"), xml.getBytes("UTF-8"));
        // Must precede the constructor on the next line so the CrProcessSecurity built there finds
        // the rewritten file under this root.
        PTUtility.setRootDir(root.toString());
        security = new CrProcessSecurity();
    }

    @Test
    public void configuredPreTransitionTriggerFires()
    {
        assertTrue(security.isCRProcessLoaded());
        assertTrue(security.hasTransitionTriggers("entered", "assigned", "|resolver|"));
        // The transition key is the source and target state joined by "2", matching the states
        // passed to hasTransitionTriggers above.
        List triggers = security.getPreTransitionTriggers("entered2assigned");
        assertEquals(1, triggers.size());
        // The list is untyped, so each entry is cast to the raw trigger string before
        // TriggerEntry.parse splits it into command and arguments.
        TriggerEntry entry = TriggerEntry.parse((String) triggers.get(0));
        FireJavaTrigger fire = new FireJavaTrigger(entry.getJavaCmd(),
            new TriggerEventContext(entry.getJavaArgs().toArray(new String[0]), null, null, null));
        fire.run();
        assertFalse(fire.getExceptionOccured());
        // Recorder joins with commas, so "to resolver" proves the space inside the quotes did not
        // split the argument; a split would give "to,resolver".
        assertEquals("to resolver", Recorder.args);
    }

    @Test
    public void transitionWithoutTriggersFiresNone()
    {
        // The assigned-to-resolved transition gets no trigger from the rewrite, so both the check
        // and the list must come back empty.
        assertFalse(security.hasTransitionTriggers("assigned", "resolved", "|resolution|"));
        assertTrue(security.getPreTransitionTriggers("assigned2resolved").isEmpty());
    }
}
