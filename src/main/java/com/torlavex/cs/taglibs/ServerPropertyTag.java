/*
 * Prints one server property, chosen by the tag's case-insensitive property attribute, into the
 * JSP page. setProperty upper-cases the name, doStartTag maps it onto a ServerProperties constant,
 * and that constant's body calls a private static helper that reads install paths, packages.cfg,
 * the JVM runtime, the host map or the server-type services. Helpers that find nothing mostly
 * return the localized "none" resource string or an empty string. Any failure while resolving or
 * computing a value surfaces as a JspTagException.
 */
package com.torlavex.cs.taglibs;

import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.session.HostSettings;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.naming.NamingException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
 * Retrieve various server properties.
 */
public class ServerPropertyTag extends TagSupport {
    private static final long serialVersionUID = 2L;
    private final static Logger log = Logger.getLogger(ServerPropertyTag.class);
 
    /**
     * Each constant overrides getPropertyValue with its own body, so the attribute must match a
     * constant name after upper-casing, e.g. "thread_count" selects THREAD_COUNT.
     */
    enum ServerProperties {
        CHANGE_HOME { String getPropertyValue() { return getChangeHome(); } },
        SYNERGY_HOME { String getPropertyValue() { return PTUtility.getCcmHome(); } },
        TDS_URL { String getPropertyValue() { return getTdsUrl(); } },
        TIME_ZONE { String getPropertyValue() { return getTimeZone(); } },
        INSTALLED_PROCESS { String getPropertyValue() { return getInstalledProcessName(); } },
        PROCESS_PACKAGE { String getPropertyValue() { 
            String installedProcess = getInstalledProcessPackage(); 
            // This constant shows only the package name, using the localized "none" when
            // packages.cfg names no process package.
            return (installedProcess == null) ? 
                    PTUtility.getSystemData().getResourceString("none") 
                    : installedProcess;
        } },
        MEMORY_USAGE { String getPropertyValue() { return getMemoryUsage(); } },
        THREAD_COUNT { String getPropertyValue() { return getThreadCount() + ""; } },
        DISABLED_HOSTS { String getPropertyValue() { return getDisabledHosts(); } },
        DATABASE_COUNT { String getPropertyValue() { return getDatabaseCount(); } },
        SERVER_INFO { String getPropertyValue() { return getServersInfo(); } };

        abstract String getPropertyValue();
    };
    
    private String property;
    
    /** The name of the property, case-insensitive */
    public void setProperty(String property) { 
        // Upper-casing here is what makes the property name case-insensitive.
        this.property = property.toUpperCase();
    }
    
    public int doStartTag() throws JspTagException {
        try {
            // valueOf throws IllegalArgumentException for an unknown name, which becomes the
            // localized invalid-property message; a property that was never set reaches the
            // general catch instead.
            ServerProperties prop = ServerProperties.valueOf(property);           
            pageContext.getOut().print(prop.getPropertyValue());
        } catch (IllegalArgumentException ex) {
            String msg = PTUtility.getSystemData().getResourceString("invalidServerPropertyX", property);
            throw new JspTagException(msg, ex);
        } catch (Exception ex) {
            throw new JspTagException(ex);
        }
        // The tag's body, if any, is never evaluated.
        return SKIP_BODY;
    }

    /** Returns the Change server's home. */
    private static String getChangeHome() {
        String rootDir = PTUtility.getRootDir();
        String splitOn = File.separator + "cs_app" + File.separator + 
        "webapps" + File.separator + "synergy" + File.separator;
        // The root directory must contain the cs_app/webapps/synergy segment, and the part before
        // its last occurrence is returned, e.g. "/opt/cs/cs_app/webapps/synergy/" gives "/opt/cs";
        // if it is absent, pos is -1 and substring throws.
        int pos = rootDir.lastIndexOf(splitOn);
        return rootDir.substring(0, pos);
    }
    
    /** Returns the URL of the connected Change directory server. */
    private static String getTdsUrl() {
        // Stays empty when there is no directory context or its environment cannot be read.
        String tdsUrl = "";
        try {
            if (TDSClient.getInstance().getTdsCtx() != null) {
                tdsUrl = (String) TDSClient.getInstance().getTdsCtx().getEnvironment().get("java.naming.provider.url");
            }
        } catch (NamingException e) {
            log.error("Failed to retrieve the environment value java.naming.provider.url " + e);
        }
        return tdsUrl;
    }
    
    /** Returns the current memory usage for the JVM, in MB */
    private static String getMemoryUsage() {
        final Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free; dividing by 1048576 (1024 × 1024) truncates to whole MB,
        // e.g. 314572800 bytes gives 300.
        long used = (runtime.totalMemory() - runtime.freeMemory())/1048576;
        long max = runtime.maxMemory()/1048576;
        return PTUtility.getSystemData().getResourceString("memoryUsageXofY", used, max);
    }
    
    /** Returns the number of threads */
    private static int getThreadCount() {
        final Thread thread = Thread.currentThread();       
        ThreadGroup root = thread.getThreadGroup();
        // A terminated thread has no group, so the count falls back to 0.
        if (root == null) return 0;
        // Climbing to the topmost group makes activeCount include threads in every subgroup, not
        // just the caller's.
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return root.activeCount();
    }    

    /** Returns the display name of the default time zone */
    private static String getTimeZone() {
        final TimeZone timeZone = TimeZone.getDefault();
        return timeZone.getDisplayName();
    }
    
    /** Returns a comma delimited string of disabled Synergy hosts. */
    private static String getDisabledHosts() {
        final StringBuilder buffer = new StringBuilder();
        Map<String, HostSettings> hosts = PTUtility.getSystemData().GetCcmHosts();
        for (Map.Entry<String, HostSettings> entry : hosts.entrySet()) {
            String enabled = entry.getValue().getEnabled();
            // parseBoolean treats null and anything but a case-insensitive "true" as disabled.
            if (!Boolean.parseBoolean(enabled)) {
                buffer.append(entry.getKey());
                buffer.append(", ");
            }
        }
        final int len = buffer.length();
        final int start = len - ", ".length();
        // Drops the final separator: for disabled hosts a and b the buffer is "a, b, " (length 6),
        // start is 4, leaving "a, b"; the len check skips deletion on an empty buffer.
        if (len > 0) buffer.delete(start, len);
        return buffer.toString();
    }

    /** Returns the name of the installed process. */
    private static String getInstalledProcessName() {
        String crProcessName = PTUtility.getCRProcessSecurity().getInstalledProcessName();
        if (crProcessName == null) {
            return PTUtility.getSystemData().getResourceString("none");
        } else {
            return crProcessName + " (" + getInstalledProcessFileName() + ")";
        }
    }
    
    /** Returns the name of the installed Process file. */
    private static String getInstalledProcessFileName() {
        String packageName = getInstalledProcessPackage();
        if (packageName == null) return null;
        File dir = new File(PTUtility.getPackagesDir() + packageName + File.separator + "cr_process");
        File[] list = dir.listFiles();
        // Only the first listed entry is used; a missing or empty directory is logged and yields
        // null.
        if (list != null && list.length > 0) {
            return list[0].getName();
        }
        log.error("Unexpected contents in the directory " + dir.getPath());
        return null;
    }

    /** Returns the name of the installed process's package. */
    private static String getInstalledProcessPackage() {
        String rval = null;
        File file = new File(PTUtility.getPackagesDir() + "packages.cfg");
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), PTUtility.getSystemData().GetJavaStringCharSet()));
            String str = null;
            while ((str = in.readLine()) != null) {
                // The first line ending in CRPROCESS wins, and the package name is the text before
                // PackageInstaller.Delimiter; a line without the delimiter makes substring throw,
                // which the catch turns into a null result.
                if (str.endsWith("CRPROCESS")) {
                    int pos = str.indexOf(PackageInstaller.Delimiter);
                    rval = str.substring(0, pos);
                    break;
                }
            }
            return rval;
        } catch (Exception ex) {
            // A missing file or read error is logged and gives null; the reader is closed in every
            // case.
            log.error("Error reading " + file.getPath(), ex);
            return rval;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    private static String getDatabaseCount() {
        return String.valueOf(ServiceLocator.databaseInfoProvider().getAllLocalDatabases().size());
    }

    private static String getServersInfo() {
        String rval = "";
        // A central server lists its remote servers, a remote server names its central server, and
        // any other server type gets an empty string.
        if (ServiceLocator.getServerTypeService().isCentralServer()) {
            final List<RemoteServer> remoteServers = ServiceLocator.remoteServers().getRemoteServers();
            if (!remoteServers.isEmpty()) {
                final StringBuilder list = new StringBuilder();
                // The returned list is sorted in place by RemoteServer's natural order; every name
                // is followed by <br/>, so the result ends with a break.
                Collections.sort(remoteServers);
                for(RemoteServer server : remoteServers) {
                    list.append(server.getName());
                    list.append("<br/>");
                }
                rval = list.toString();
            } else {
                rval = PTUtility.getSystemData().getResourceString("none");
            }
        } else if (ServiceLocator.getServerTypeService().isRemoteServer()) {
            ClusterInfo ci = PTUtility.getSystemData().getClusterInfo();
            // Without cluster info no central server is known, so "none" is shown.
            rval = (ci != null) ?
                    ci.getCentralServerName()
                    : PTUtility.getSystemData().getResourceString("none");
        }
        return rval;
    }
}
