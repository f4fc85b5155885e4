/*
 * Checks that the date AuditLogger writes into the audit log is UTC. The JVM zone is set to
 * GMT+05:00, so a local-time write would be five hours off, and parsing the written <date> text
 * with DateUtils.fromUtc must give the logger's own date.
 */
package com.torlavex.cs.audit;

import static org.junit.Assert.assertEquals;

import com.torlavex.cs.audit.AuditConstants.OperationType;
import com.torlavex.cs.config.SystemDataTest;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;

import java.io.File;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.Test;

public class AuditLoggerTest
{
    @Test
    public void entryTimeIsWrittenInUtcAsItsZLabelSays() throws Exception
    {
        SystemDataTest.loadShippedConfiguration();
        ServiceLocator.setLocalAdminService(LocalAdminService.getInstance());
        new File(PTUtility.getLogDir()).mkdirs();
        // The nanoTime marker is unique per run, so the entry found is this run's even if the log
        // already holds older entries.
        String marker = "zone " + System.nanoTime();
        TimeZone zone = TimeZone.getDefault();
        // The old default is restored in finally so later tests keep the JVM's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00")); // a server outside UTC
        try {
            AuditLogger logger = new AuditLogger(ServiceLocator.getLocalAdminService().getLocalAdminUserId(),
                    OperationType.MIGRATE, Collections.singletonMap("migrate_details", marker));
            logger.printAuditTrail();
            String text = PTUtility.loadFile(new File(PTUtility.getLogDir() + AuditLogger.FILE_NAME), "UTF-8");
            // The text before the marker ends inside this entry, so lastIndexOf finds this entry's
            // <date>; the 6 is the length of "<date>".
            String entry = text.substring(0, text.indexOf(marker));
            String written = entry.substring(entry.lastIndexOf("<date>") + 6, entry.lastIndexOf("</date>"));
            // Dividing by 1000 compares whole seconds; for example 1000123 and 1000000 both give
            // 1000.
            assertEquals(logger.getDate().getTime() / 1000, DateUtils.fromUtc(written).getTime() / 1000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
