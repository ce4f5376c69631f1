/*
 * Stand-in for the OSGi platform that BIRT runs on in a deployment where plug-ins are bundles. The
 * BIRT runtime served here reads plug-ins from the classpath but starts no bundle activator, so
 * this listener (registered by the start configuration, not by the product's web.xml) starts
 * Equinox with the web application's classes shared, starts the Eclipse runtime on it, installs the
 * BSE fragment for this os/arch (a working copy of <BSE>/bdb/<fragment>) and the plug-in
 * com.branerix.reporting.bdb, and starts the plug-in.
 */
package com.branerix.stubs;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.eclipse.core.internal.runtime.Activator;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

public class OsgiPlatformListener implements ServletContextListener
{
    private static final String PLUGIN_ID = "com.branerix.reporting.bdb";

    private Framework m_framework;

    public void contextInitialized(ServletContextEvent a_event)
    {
        try
        {
            File work = Files.createTempDirectory("osgi").toFile();
            Map<String, String> config = new HashMap<String, String>();
            config.put("org.osgi.framework.storage", new File(work, "configuration").getPath());
            config.put("org.osgi.framework.bootdelegation", "*");
            config.put("osgi.parentClassloader", "fwk");
            m_framework = new EquinoxFactory().newFramework(config);
            m_framework.start();
            BundleContext context = m_framework.getBundleContext();
            new Activator().start(context);
            InternalPlatform.getDefault().start(context);

            String fragment = PLUGIN_ID + "." + context.getProperty("osgi.os") + "." + context.getProperty("osgi.arch");
            Path fragmentCopy = new File(work, fragment).toPath();
            copy(new File(System.getProperty("erpln.bse"), "bdb/" + fragment).toPath(), fragmentCopy);
            context.installBundle("reference:" + fragmentCopy.toUri());

            URL activator = Thread.currentThread().getContextClassLoader()
                                  .getResource("com/branerix/reporting/bdb/BdbPlugin.class");
            String location = activator.toString().replace("com/branerix/reporting/bdb/BdbPlugin.class", "");
            location = location.startsWith("jar:") ? location.substring(4, location.length() - 2) : location;
            Bundle plugin = context.installBundle("reference:" + location);
            plugin.start();
        }
        catch (Exception e)
        {
            a_event.getServletContext().log("The OSGi platform did not start", e);
        }
    }

    public void contextDestroyed(ServletContextEvent a_event)
    {
        try
        {
            if (m_framework != null)
                m_framework.stop();
        }
        catch (Exception e)
        {
            a_event.getServletContext().log("The OSGi platform did not stop", e);
        }
    }

    private static void copy(Path a_from, Path a_to) throws IOException
    {
        try (Stream<Path> paths = Files.walk(a_from))
        {
            for (Path path : (Iterable<Path>) paths::iterator)
                Files.copy(path, a_to.resolve(a_from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
