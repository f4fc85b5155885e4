/*
 * Restricts access to a named file. On other systems it runs chown and then chmod 600 as separate
 * processes and waits for each. On Windows it runs cacls on synergy_user.xml in the wsconfig
 * directory, uses the whole output as the installed user, and then runs winfilepermission to grant
 * full control to SYSTEM and that user. Errors are logged, not thrown.
 */
package com.torlavex.cs.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SecureFile {

    private static Logger log = Logger.getLogger(com.torlavex.cs.util.SecureFile.class);

    private SecureFile() {
    }

    public static void secure(String fileName) {

        File file = new File(fileName);
        // Windows is detected by a substring match on the os.name property.
        boolean onWindows = System.getProperty("os.name").contains("Windows");
        try {
            if (onWindows) {
                setWindowsPermission(file);
            } else {
                String[] chownCmd = { "chown", "ccm_root:ccm_root", file.getAbsolutePath() };
                runAndWait(chownCmd);
                String[] chmodCmd = { "chmod", "600", file.getAbsolutePath() };
                runAndWait(chmodCmd);
            }
        } catch (FileNotFoundException e) {
            log.error("Cannot find the file: " + e.getMessage());
        } catch (IOException e) {
            log.error("Cannot read the file: " + e.getMessage());
        } catch (Exception e) {
            log.error(e);
        }
    }

    private static void runAndWait(String[] cmd) throws IOException {
        Process p = Runtime.getRuntime().exec(cmd);
        try {
            // Stdin is closed at once because nothing is ever written to these commands.
            p.getOutputStream().close();
            p.waitFor();
        } catch (InterruptedException e) {
            // The command keeps running; the interrupt is kept for the caller.
            Thread.currentThread().interrupt();
        } finally {
            // The pipes are closed even after an interrupt, so they are always released.
            p.getInputStream().close();
            p.getErrorStream().close();
        }
    }

    private static void setWindowsPermission(File file) throws Exception {
        String synergyUserPath = PTUtility.getWsconfigDir() + "synergy_user.xml";
        File synergyUserFile = new File(synergyUserPath);
        String installedUser = null;

        String command = "cacls \"" + synergyUserFile.getAbsolutePath() + "\"";
        installedUser = RunCommand.run(command);
        // RunCommand.run returns null when it catches an exception. Otherwise its whole output is
        // used as the user name.
        if (installedUser == null) {
            throw new Exception("Could not get the installed user from " + synergyUserPath);
        } else {
            command = "\"" + PTUtility.getBinDir() + "winfilepermission\" \"" + file.getAbsolutePath()
                    + "\" /G SYSTEM:F " + System.getenv("USERDOMAIN") + "\\" + installedUser + ":F ";
            // Empty input makes RunCommand discard the output and write nothing to the process.
            RunCommand.run(command, "");
        }
    }

}
