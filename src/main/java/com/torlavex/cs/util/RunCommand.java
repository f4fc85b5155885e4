/*
 * Runs an external command line and can return its standard output. With null input, a
 * single-thread executor collects stdout and returns it. With any other input, stdout goes to a
 * StreamGobbler and is not returned, and non-empty input is written to the process followed by a
 * line separator. A non-zero exit code is only logged. Any exception is also logged, and the
 * result stays null.
 */
package com.torlavex.cs.util;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

class RunCommand {

    static Logger log = Logger.getLogger(RunCommand.class);

    static String run(String command) {
        // A null input selects the branch that captures stdout and returns it.
        return run(command, null);
    }

    static String run(String command, String input) {
        String output = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            new StreamGobbler(process.getErrorStream()).start();
            if (input != null) {
                // Stdout is drained here and not captured, so output stays null on this path.
                new StreamGobbler(process.getInputStream()).start();
                if (!input.equals("")) {
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
                    writer.write(input);
                    writer.write(PTUtility.Line_Separator);
                    writer.flush();
                }
            } else {
                StreamGobblerCallable callable = new StreamGobblerCallable(process.getInputStream());
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Future<String> future = executor.submit(callable);
                executor.shutdown();
                // Blocks until the stdout reader finishes, and only then reaches waitFor below.
                output = future.get();
            }
            int exitValue = process.waitFor();
            if (exitValue != 0) {
                log.error("Process returned non-zero results, this usually indicates an error occurred.");
            }
        } catch (Throwable e) {
            log.error("Could not execute the command:" + e.getMessage());
            log.error(e);
        }
        return output;
    }
}
