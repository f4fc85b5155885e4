/*
 * Checks how PortLookup reads etc/router.cfg under a home directory, both in the shipped home and
 * in a file written to a temporary folder where an entry has both a host and a host2 key.
 */
package com.torlavex.cs.session;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PortLookupTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void shippedRouterGivesTheEsdPortOfThisHost()
    {
        assertEquals(8830, new PortLookup(new File("stubs/ccm_home")).getEsdPort("localhost"));
    }

    @Test
    public void everyHostKeyOfAnEntryGetsThatEntrysPortOfItsOwnProcess() throws Exception
    {
        File etc = tmp.newFolder("etc");
        Files.write(new File(etc, "router.cfg").toPath(), (
            "process=esd host=build.example.org host2=localhost esdport=9001\n"
            + "process=ccm_ess host=localhost essport=9002\n").getBytes(StandardCharsets.UTF_8));
        PortLookup lookup = new PortLookup(tmp.getRoot());
        // The upper-case LOCALHOST still finds the esd entry through its host2 key, so the host
        // match ignores case.
        assertEquals(9001, lookup.getEsdPort("LOCALHOST"));
        assertEquals(9002, lookup.getEssPort("localhost"));
    }
}
