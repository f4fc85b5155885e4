/*
 * Installs the shipped cr_process.xml into a fresh temporary system folder through
 * ProcessServiceImpl and XmlProcessLoader before each test, then loads it. The tests check the
 * resulting CrProcess: its states, its submit state, its transitions and the required attribute of
 * the submit form. setUp swaps the PTUtility string provider for one that echoes the key and its
 * arguments, so error messages compare as plain text. installProcess must come before loadProcess,
 * and getProcess throws NoInstalledProcessException after uninstallCurrentProcess.
 */
package com.torlavex.cs.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The shipped CR process loaded through ProcessServiceImpl and XmlProcessLoader, as Bootstrap does. */
public class ProcessServiceImplTest
{
    /**
     * The path is relative to the working directory, so the tests must run from the project root.
     */
    static final File SHIPPED = new File("src/main/webapp/WEB-INF/wsconfig/system/cr_process.xml");

    private ProcessServiceImpl service;

    @Before
    public void setUp() throws Exception
    {
        // Each overload returns the key, then each argument after a space: for example, the key
        // unknownTransitionFromXToY with entered and resolved gives "unknownTransitionFromXToY
        // entered resolved", the text asserted below.
        PTUtility.setStringProvider(new StringProvider() {
            public String getResourceString(String key) { return key; }
            public String getResourceString(String key, Object o) { return key + " " + o; }
            public String getResourceString(String key, Object o1, Object o2) { return key + " " + o1 + " " + o2; }
            public String getResourceString(String key, Object[] o) { return key + " " + Arrays.toString(o); }
        });
        // A new temp directory per test keeps the uninstall in one test from reaching the others.
        service = new ProcessServiceImpl(Files.createTempDirectory("system").toFile(), new XmlProcessLoader());
        service.installProcess(SHIPPED);
        assertTrue(service.loadProcess());
    }

    @Test
    public void shippedProcessLoadsWithStatesAndTransitions()
    {
        CrProcess process = service.getProcess();
        List<String> states = new ArrayList<String>();
        for (StateDefinition s : process.getAllStateDefs()) states.add(s.getName());
        // A list comparison, so the states must also come back in this order.
        assertEquals(Arrays.asList("entered", "assigned", "resolved"), states);
        assertEquals(Arrays.asList("entered"), process.getAllSubmitStates());
        assertTrue(process.hasTransition("entered", "assigned"));
        // Follows the submit transition out of entered, takes its form for "User", and expects
        // problem_synopsis as the first required attribute.
        assertEquals("problem_synopsis",
            process.getTransitionForSubmit("entered").pickTransitionForm("User").getRequiredAttributes().get(0).getAttributeName());
    }

    @Test
    public void transitionNotInProcessIsRefusedWithItsMessage()
    {
        assertFalse(service.getProcess().hasTransition("entered", "resolved"));
        try
        {
            // hasTransition answered false without throwing, but getTransition for the same pair
            // throws UnknownPartException, its message built through the echoing provider.
            service.getProcess().getTransition("entered", "resolved");
            fail();
        }
        catch (UnknownPartException e)
        {
            assertEquals("unknownTransitionFromXToY entered resolved", e.getMessage());
        }
    }

    @Test(expected = NoInstalledProcessException.class)
    public void uninstalledProcessIsGone()
    {
        service.uninstallCurrentProcess();
        service.getProcess();
    }
}
