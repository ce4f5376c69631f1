/*
 * Keeps the log4j configuration as a properties file whose path comes from the server properties,
 * and shares one instance through getInstance. On first use a missing file is filled with defaults
 * and written, then loaded and handed to log4j's configureAndWatch, which keeps checking the file
 * for changes. setLogLevel and setLogFile change one entry and save the whole set back to that
 * file, so the watcher can pick up the new values. reInitialize always builds a new instance from
 * the file.
 */
package com.branerix.birt.server.qbr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Log4jProperties extends Properties
{
    private static Category LOG =
        Logger.getLogger(Log4jProperties.class);
    /**
     * Null until initialize or reInitialize runs.
     */
    private static Log4jProperties s_log4jproperties = null;
    private File m_log4jproperties = null;
    private String m_path2logsettings = null;

    public static final String INFO = "INFO";
    public static final String DEBUG = "DEBUG";
    public static final String WARNING = "WARN";
    public static final String ERROR = "ERROR";
    public static final String FATAL = "FATAL";

    private Log4jProperties(String a_path2logsettings)
    {
        m_path2logsettings = a_path2logsettings;
        m_log4jproperties = new File (a_path2logsettings);
        try
        {   
            // Defaults: root level ERROR with one FileAppender named Appender1 writing
            // reportviewer.log in the HTML directory, with a pattern layout of date, thread,
            // level, category and message. They are saved so that the load below finds a file.
            if (!m_log4jproperties.exists())
            {
                put ("log4j.rootCategory", "ERROR, Appender1");
                put ("log4j.appender.Appender1.layout.ConversionPattern", 
                     " %d [%t] %-5p %c %x - %m%n");
                put ("log4j.appender.Appender1.layout", 
                     "org.apache.log4j.PatternLayout");
                put ("log4j.appender.Appender1.File",
                     ServerUtil.getFullHTMLDirectory()
                     + File.separator + "reportviewer.log");
                put ("log4j.appender.Appender1", "org.apache.log4j.FileAppender");
                save();
            }
            FileInputStream inputStream =
                new FileInputStream(m_log4jproperties);
            if (inputStream == null)
            {
                LOG.fatal("Could not find log.properties.");
                return;
            }
            load(inputStream);
            inputStream.close();
            try
            {
                // Configures log4j from the file path rather than from the loaded set, and keeps
                // watching that file, so later saves can take effect.
                PropertyConfigurator.configureAndWatch(a_path2logsettings);
            }
            catch (Exception e)
            {
                LOG.fatal("Log4j initialization failed ! " + e.getMessage());
                System.err.println("Log4j initialization failed !");
                e.printStackTrace ();
            }
        }
        catch (FileNotFoundException e)
        {
            LOG.fatal("Loading properties from " + a_path2logsettings +
                        "log.properties file failed. File is " +
                        "not found.", e);
        }
        catch (IOException e)
        {
            LOG.fatal("Error writing " + a_path2logsettings +
                        "log.properties. Check if file is writable.", e);
        }
    }


    public String getConfigFile()
    {
        return m_path2logsettings;
    }


    /**
     * Matches the start of the rootCategory value, so "DEBUG, Appender1" gives DEBUG; anything
     * unrecognized maps to ERROR.
     */
    public String getLogLevel()
    {
        String logLevel = getProperty("log4j.rootCategory");

        if (logLevel.startsWith(INFO))
            return INFO;
        if (logLevel.startsWith(DEBUG))
            return DEBUG;
        if (logLevel.startsWith(WARNING))
            return WARNING;
        if (logLevel.startsWith(ERROR))
            return ERROR;
        if (logLevel.startsWith(FATAL))
            return FATAL;
        // this should never be:
        return ERROR;
    }

    /**
     * Unknown levels become ERROR. The value written is "<level>, Appender1", replacing whatever
     * appender list rootCategory held. Save errors are logged, not thrown, and the in-memory
     * change stays.
     */
    public void setLogLevel(String a_loglevel)
    {
        if (!a_loglevel.equals(INFO) && !a_loglevel.equals(DEBUG) &&
            !a_loglevel.equals(WARNING) && !a_loglevel.equals(ERROR) &&
            !a_loglevel.equals(FATAL))
            a_loglevel = ERROR;

        put("log4j.rootCategory", a_loglevel + ", Appender1");
        try
        {
            save();
        }
        catch (IOException e)
        {
            LOG.fatal("Error writing " + m_path2logsettings +
                        ". Check if file is writable.", e);
        }
    }


    public String getLogFile()
    {
        return getProperty("log4j.appender.Appender1.File");
    }

    /**
     * Sets the file of Appender1 and saves; errors are only logged.
     */
    public void setLogFile(String a_logfile)
    {
        put("log4j.appender.Appender1.File", a_logfile);
        try
        {
            save();
        }
        catch (IOException e)
        {
            LOG.fatal("Error writing " + m_path2logsettings +
                        ". Check if file is writable.", e);
        }
    }


    /**
     * Overwrites the file with every entry currently held, loaded ones included.
     */
    public void save() throws IOException
    {
        try (FileOutputStream outputStream =
                 new FileOutputStream(m_log4jproperties))
        {
            store(outputStream, null);
        }
    }

    public static Log4jProperties getInstance()
    {
        initialize();
        return s_log4jproperties;
    }

    /**
     * Creates the instance once; later calls keep it even if the configured path has changed
     * since.
     */
    public static void initialize()
    {
        if (s_log4jproperties == null)
        {
            ServerProperties serverProperies =
                ServerProperties.getInstance();
            String logconfigFile = serverProperies.getLogConfigFile();

            s_log4jproperties = new Log4jProperties(logconfigFile);
        }
    }

    public static void reInitialize()
    {
        // always load the standard logging conf
        ServerProperties serverProperies =
            ServerProperties.getInstance();
        String logconfigFile = serverProperies.getLogConfigFile();

        s_log4jproperties = new Log4jProperties(logconfigFile);
    }
}
