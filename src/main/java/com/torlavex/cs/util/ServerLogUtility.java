package com.torlavex.cs.util;

import com.torlavex.cs.util.date.DateUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Appends one line to upTime.log in the system directory each time the server starts or stops.
 */
public class ServerLogUtility {

    private static Logger log = Logger.getLogger(ServerLogUtility.class);

    private static final String ENCODING = "UTF-8";
    private static final String DELIMITER = "|";

    /**
     * This method is to log an event when the server is started.
     * SERVER_STARTUP - event type, current time in millis and current date time.
     */
    public static void logServerStartup() {
        updateServerUpTimeLog("SERVER_STARTUP");

        // Adding JVM shutdown hook
        Runtime.getRuntime().addShutdownHook(new ServerShutdownLoggingHook());
    }

    /**
     * This method is to add data to the upTime.log file 
     * 
     * @param stateOfTheServer - Server started up or shutdown
     */
    private static void updateServerUpTimeLog(String stateOfTheServer) {
        BufferedWriter writer = null;

        try {
            File serverUpTimeLog = new File(PTUtility.getSystemDir() + "upTime.log");

            // Append mode keeps the entries from earlier runs.
            FileOutputStream fos = new FileOutputStream(serverUpTimeLog, true);
            writer = new BufferedWriter(new OutputStreamWriter(fos, ENCODING));

            Date date = new Date();
            // Each line has the form state|epoch millis|readable time, for example
            // SERVER_SHUTDOWN|1700000000000|<formatted time>.
            writer.write(stateOfTheServer + DELIMITER + date.getTime() + DELIMITER
                    + DateUtils.formatAsUnambiguousDateTime(date) + PTUtility.Line_Separator);
        } catch (Exception e) {
            // Errors are only logged, so a log failure never stops startup or shutdown.
            log.fatal("Error occurred while reading/writing the upTime.log file", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    log.fatal("Error occurred while closing the BufferedWriter");
                }
            }
        }

    }

    /**
     * ShutdownHook thread class.
     */
    private static class ServerShutdownLoggingHook extends Thread {

        ServerShutdownLoggingHook() {
            setName("ServerShut Hook");
        }

        @Override
        public void run() {
            // Runs only on an orderly JVM exit. A forced kill skips it, leaving a startup line
            // with no matching shutdown line.
            log.info("Calling ServerShutdownLoggingHook...");
            updateServerUpTimeLog("SERVER_SHUTDOWN");
            log.info("ServerShutdownLoggingHook completed.");
        }
    }
}
