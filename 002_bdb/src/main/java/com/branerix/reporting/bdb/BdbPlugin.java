package com.branerix.reporting.bdb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class BdbPlugin extends Plugin
{
    public static final String PLUGIN_ID = "com.branerix.reporting.bdb"; //$NON-NLS-1$

    /** Property key for the data source PropertyService. **/
    public static final String DATA_SOURCE_PROPERTY_SERVICE = PLUGIN_ID + ".dataSourcePropertyService"; //$NON-NLS-1$

    // Singleton
    private static BdbPlugin s_plugin;

    // Logger
    private static final Logger s_logger = Logger.getLogger(PLUGIN_ID);

    /** The absolute path of the BSE to use, or <code>null</code> if none could be found. **/
    private String m_bsePath;

    // ****************************************************************************************

    public BdbPlugin()
    {
        s_plugin = this;
    }

    // ****************************************************************************************

    /**
     * This method is called upon plug-in activation
     */
    public void start(BundleContext a_context) throws Exception
    {
        super.start(a_context);
        createSymlinks();
    }

    // ****************************************************************************************

    /**
     * This method is called when the plug-in is stopped
     */
    public void stop(BundleContext a_context) throws Exception
    {
        super.stop(a_context);
        s_plugin = null;
    }

    // ****************************************************************************************

    /**
     * Returns the shared instance.
     */
    public static BdbPlugin getDefault()
    {
        return s_plugin;
    }

    // ****************************************************************************************

    /**
     * Returns the absolute path of the root directory of a BSE that matches the current operating system platform, or
     * <code>null</code> if no appropriate BSE could be found.
     */
    public String getBsePath()
    {
        // The result is cached only on success; a failed lookup leaves null, so every later call
        // searches again and logs again.
        if (m_bsePath == null)
        {
            // The fragment bundle id is built from os and arch, so an arch of e.g. "PA_RISC2.0"
            // must be normalised by getArch() first.
            String os = Platform.getOS();
            String arch = getArch();
            s_logger.info("Trying to find a BSE for os=" + os + " and arch=" + arch);
            try
            {
                // A missing fragment gives a null bundle, and the NullPointerException from
                // getEntry is caught below as "no BSE".
                Bundle fragmentBundle = Platform.getBundle(PLUGIN_ID + "." + os + "." + arch);
                URL resolvedURL = FileLocator.resolve(fragmentBundle.getEntry(BdbConstants.PROP_BSE));
                // FileLocator.resolve may return a file URL; its path is canonicalised so callers
                // get an absolute path.
                String bsePath = new File(resolvedURL.getPath()).getCanonicalPath();
                m_bsePath = bsePath;
                s_logger.info("Found a BSE at " + bsePath);
            }
            catch (Exception ex)
            {
                s_logger.severe("This plug-in does not contain a BSE for os/arch: " + os + "/" + arch);
                m_bsePath = null;
            }
        }
        return m_bsePath;
    }

    // ****************************************************************************************

    /**
     * Returns the CPU architecture of the current operating system.
     *
     * @return the CPU architecture of the current operating system, never <code>null</code>.
     */
    private String getArch()
    {
        String arch = Platform.getOSArch();
        // Every PA_RISC variant is collapsed to one name so a single fragment matches them all.
        if (arch.startsWith("PA_RISC"))
            return "PA_RISC";
        // Any ia64 arch, in any case, maps to the ia64_32 fragment name.
        if (arch.toLowerCase().startsWith("ia64"))
            return "ia64_32";
        return arch;
    }

    // ****************************************************************************************

    /**
     * Reads the links.txt file in the given shlib directory and creates the symbolic links in that directory. Ensures
     * that all the files in this dir are executable. Deletes links.txt if all the symlinks could be created.
     */
    private void createSymlinks()
    {
        boolean errorEncountered = false;
        // If getBsePath() returns null, these files resolve relative to the working directory.
        File binDir = new File(getBsePath(), "bin");
        File shlibDir = new File(getBsePath(), "shlib");
        File linksFile = new File(shlibDir, "links.txt");
        // links.txt is deleted once all links succeed, so its absence also means an earlier start
        // already did this work.
        if (!linksFile.exists())
            return; // Nothing to do here.
        try
        {
            Properties linksProperties = new Properties();
            InputStream inStream = new FileInputStream(linksFile);
            // Each entry in links.txt is a properties pair of link name and link target.
            linksProperties.load(inStream);
            inStream.close();

            for (Enumeration keys = linksProperties.keys(); keys.hasMoreElements();)
            {
                String linkName = (String) keys.nextElement();
                String linkTarget = (String) linksProperties.get(linkName);
                File linkFile = new File(shlibDir, linkName);
                // Existing links are skipped, so a rerun after a partial failure only creates the
                // missing ones.
                if (linkFile.exists())
                    continue;
                // Create the symlink
                try
                {
                    // ln runs with shlibDir as its working directory, so relative names and
                    // targets resolve inside shlib.
                    Process createLink = Runtime.getRuntime().exec(new String[]
                    {
                            "ln", "-s", linkTarget, linkName
                    }, null, shlibDir);
                    int exitValue = createLink.waitFor();
                    if (exitValue != 0)
                    {
                        errorEncountered = true;
                        s_logger.warning("Exit value of \"ln -s " + linkTarget + " " + linkName + "\" was "
                                + exitValue);
                    }
                }
                catch (InterruptedException ex)
                {
                    errorEncountered = true;
                }
                // The exists() check resolves the link, so a link whose target is missing also
                // counts as an error.
                if (!linkFile.exists())
                    errorEncountered = true;
            }

            // Make all files in binDir & shlibDir executable
            if (!makeFilesExecutable(binDir))
                errorEncountered = true;
            // chmod runs even if linking failed, and any chmod failure keeps links.txt for the
            // next start.
            if (!makeFilesExecutable(shlibDir))
                errorEncountered = true;

            // links.txt is deleted only when every link and chmod succeeded, so the work repeats
            // on the next start otherwise.
            if (!errorEncountered)
            {
                // If we created all the links successfully, we can remove the
                // linktable now.
                linksFile.delete();
            }
        }
        catch (IOException ex)
        {
            s_logger.warning("Failed to create symbolic links in shlib directory: " + ex.getMessage());
        }
    }

    // ****************************************************************************************

    /**
     * Makes all files in the given directory executable, using a chmod command.
     *
     * @return <code>true</code> if the operation completed without error, <code>false</code> if an error occurred.
     */
    private boolean makeFilesExecutable(File a_directory)
    {
        boolean success = true;
        // list() returns null for a missing directory or a failed read; that case counts as
        // success.
        String[] files = a_directory.list();
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                String fileName = files[i];
                try
                {
                    // chmod runs once per entry; names are relative to a_directory because it is
                    // the working directory.
                    Process chmod = Runtime.getRuntime().exec(new String[]
                    {
                            "chmod", "a+rx", fileName
                    }, null, a_directory);
                    int exitValue = chmod.waitFor();
                    if (exitValue != 0)
                    {
                        success = false;
                        s_logger.warning("Failed to \"chmod a+rx " + fileName + "\" ; exit value was " + exitValue);
                    }
                }
                catch (InterruptedException ex)
                {
                    success = false;
                    s_logger.warning("Failed to \"chmod a+rx " + fileName + "\" ; command did not complete");
                }
                catch (IOException ex)
                {
                    success = false;
                    s_logger.warning("Failed to \"chmod a+rx " + fileName + "\" ; IOException occurred: "
                            + ex.getMessage());
                }
            }
        }
        return success;
    }
}
