/*
 * loadShippedConfiguration, which other tests call, copies src/main/webapp/WEB-INF/wsconfig into a
 * fresh temporary directory and points PTUtility's root there. It then installs app settings, the
 * server type service and engine paths in ServiceLocator, and registers a new SystemData as system
 * data and string provider, all before loadConfigurationFiles. The tests check that pt.cfg values
 * reach callers, that LDAP is off as shipped, and that a ConfigFile made in code copies the system
 * section.
 */
package com.torlavex.cs.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.FormAttribute;

import com.torlavex.cs.or.EnginePaths;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;

/** The shipped configuration files, loaded as Bootstrap loads them. */
public class SystemDataTest
{
    /**
     * Starts the configuration on a copy of the shipped wsconfig tree (loading rewrites the
     * password files) and returns the loaded system data.
     */
    public static SystemData loadShippedConfiguration() throws Exception
    {
        // Each call uses a new temporary directory, so every caller starts from the unchanged
        // shipped files and no earlier load's rewrites carry over.
        Path root = Files.createTempDirectory("webapp");
        Path source = new File("src/main/webapp/WEB-INF/wsconfig").toPath();
        Path target = root.resolve("WEB-INF/wsconfig");
        try (Stream<Path> files = Files.walk(source))
        {
            // Files.walk visits a directory before its entries, so each directory is created
            // before files are copied into it; relativize keeps the same relative path under the
            // target.
            files.forEach(p -> copy(p, target.resolve(source.relativize(p).toString())));
        }
        // Set first because the lines below read PTUtility.getSystemDir().
        PTUtility.setRootDir(root.toString());
        ServiceLocator.setAppSettings(new Settings(new File(PTUtility.getSystemDir()), Settings.APP_FILENAME));
        ServiceLocator.setServerTypeService(ServerTypeService.load());
        ServiceLocator.setEnginePaths(new EnginePaths());
        // Registered in PTUtility before loadConfigurationFiles runs.
        SystemData data = new SystemData();
        PTUtility.setSystemData(data);
        PTUtility.setStringProvider(data);
        data.loadConfigurationFiles();
        return data;
    }

    private static void copy(Path from, Path to)
    {
        try
        {
            if (Files.isDirectory(from))
                Files.createDirectories(to);
            else
                Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            // Unchecked so it can leave the forEach lambda, which cannot throw IOException.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void shippedPtCfgReachesCallers() throws Exception
    {
        SystemData data = loadShippedConfiguration();
        assertEquals("changedb", PTUtility.getSystemData().getDatabaseAlias("runtime/engine/changedb"));
        assertEquals("1000", data.GetMaxQuery());
    }

    @Test
    public void shippedAttributesNameTheFormAttributes() throws Exception
    {
        SystemData data = loadShippedConfiguration();
        assertEquals("problem_number", new FormAttribute("problem_number", "12", false).getName());
        assertEquals("crstatus", new FormAttribute("crstatus", false).getName());
        assertFalse(data.isLdapEnabled());
    }

    /** A configuration made in code (as CrProcessTemplates makes one) starts from a copy of the system section. */
    @Test
    public void newConfigurationCopiesTheSystemSection() throws Exception
    {
        SystemData data = loadShippedConfiguration();
        // Set on the system data before the ConfigFile is built, because the copy is taken when
        // the ConfigFile is constructed.
        data.setCrAclSecuritySetting(true);
        ConfigFile copy = new ConfigFile();
        assertTrue(copy.getCrAclSecuritySetting());
        assertEquals(Arrays.asList("problem_number", "problem_synopsis", "crstatus", "resolver"), copy.getCrSearchDisplayAttribtues());
        assertEquals(Arrays.asList("task_number", "task_synopsis", "status", "resolver"), copy.getTaskSearchDisplayAttribtues());
    }
}
