/*
 * Checks that SimpleCi throws CcmApiException and closes its connection when a host's start
 * service replies but never sends a session address. A loopback server socket on a free port is
 * written into router.cfg as the ccm_ess port. A thread accepts one connection, writes eight zero
 * bytes, ends its output and reads until the client closes, and only then sets end to -1.
 */
package com.torlavex.cs.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.SystemDataTest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A session start against a host's start service on a loopback port. */
public class SimpleCiTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startWithoutAnAddressClosesItsConnection() throws Exception
    {
        SystemDataTest.loadShippedConfiguration();
        // Port 0 picks any free port and a backlog of 1 allows one pending connection; that port
        // is then written into router.cfg.
        final ServerSocket service = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        File etc = tmp.newFolder("etc");
        Files.write(new File(etc, "router.cfg").toPath(),
                ("process=ccm_ess host=localhost essport=" + service.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
        final AtomicInteger end = new AtomicInteger();
        Thread host = new Thread() {
            public void run() {
                try (Socket s = service.accept())
                {
                    s.getOutputStream().write(new byte[8]); // the two replies of the start
                    s.shutdownOutput(); // the start output then ends without an address
                    s.setSoTimeout(5000);
                    InputStream in = s.getInputStream();
                    // Reads until end of stream; if the five-second timeout is reached instead,
                    // the IOException skips the set, end stays 0 and the final assertion fails.
                    while (in.read() >= 0)
                        ;
                    end.set(-1); // the session side closed the connection
                }
                catch (IOException e)
                {
                }
            }
        };
        host.start();
        // ESD disabled, no session timeouts and no known start-up error messages to match.
        TransactionSettings tx = new TransactionSettings() {
            public boolean isEsdEnabled() { return false; }
            public String getSessionUsername() { return "alice"; }
            public char[] getSessionPassword() { return "alice123".toCharArray(); }
            public String getOptionalStartArgs() { return ""; }
            public Map<String, String> getKnownStartupErrorMessages() { return Collections.emptyMap(); }
            public boolean allowSessionTimeouts() { return false; }
            public long getSessionTimeoutMs() { return 0; }
        };
        try
        {
            new SimpleCi("alice", "alice123".toCharArray(), "db",
                    new CcmHost("localhost", CcmHost.Type.WINDOWS, tmp.getRoot().getPath(), tx), tx);
            fail("a start without an address succeeded");
        }
        catch (CcmApiException expected)
        {
        }
        // Waits for the host thread to finish, so end holds its final value when checked.
        host.join();
        service.close();
        assertEquals(-1, end.get());
    }
}
