/*
 * Handles servlet context start and stop events. On start it reads init parameters from web.xml,
 * starts Bootstrap with them, then stores the server type as three boolean context attributes. On
 * stop it calls Bootstrap.shutdown.
 */
package com.torlavex.cs;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.ServerTypeService;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

@Version("@(#) %full_filespec: BootstrapContextListener.java,2:java:W#1 %")
public class BootstrapContextListener implements ServletContextListener
{
    /**
     * Returns the named init parameter. If it is absent, it logs to the servlet context and throws
     * a RuntimeException, so contextInitialized fails.
     */
    private static String getInitParamOrDie(ServletContext ctx, String name)
    {
        String s = ctx.getInitParameter(name);
        if (s == null)
        {
            String msg = "FATAL: web.xml is missing init param " + name;
            ctx.log(msg);
            throw new RuntimeException(msg);
        }
        return s;
    }

    /**
     * Sets the headless AWT property before Bootstrap starts.
     */
    public void contextInitialized(ServletContextEvent event)
    {
        // this ensures we don't need to have a X server on linux/solaris
        System.setProperty("java.awt.headless", "true");

        ServletContext ctx = event.getServletContext();
        String rootdirstr = getInitParamOrDie(ctx, "rootdir");
        String ccmHomeDir = getInitParamOrDie(ctx, "ccm_home");
        String protocol = getInitParamOrDie(ctx, "protocol");
        String port = getInitParamOrDie(ctx, "port");
        File rootdir = new File(rootdirstr);
        File ccmHomeFile = new File(ccmHomeDir);
        // Hostname is optional and may pass through as null, unlike the four required parameters
        // above.
        String hostname = ctx.getInitParameter("hostname");

        // The port must parse as an int. A value such as "80a" throws NumberFormatException before
        // startup is called.
        Bootstrap.startup(rootdir, ccmHomeFile,
                          ctx.getServerInfo(), protocol, hostname,
                          Integer.parseInt(port));
        // Each flag is autoboxed to a Boolean context attribute.
        ServerTypeService serverTypeService = ServiceLocator.getServerTypeService();
        ctx.setAttribute("isCentralServer", serverTypeService.isCentralServer());
        ctx.setAttribute("isRemoteServer", serverTypeService.isRemoteServer());
        ctx.setAttribute("isStandAloneServer", serverTypeService.isStandAloneServer());
    }

    public void contextDestroyed(ServletContextEvent sce)
    {
        Bootstrap.shutdown();
    }
}
