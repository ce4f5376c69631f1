/*
 * Checks that starting the web application writes log.properties into the web root with the ERROR
 * level and a log file beside it, and that Log4jProperties saves each level and file change
 * straight back to that file. An unknown level such as TRACE is saved as ERROR. The finally block
 * restores the file and level, because the file and the instance outlive this test.
 */
package com.branerix.birt.server.qbr;

import static org.junit.Assert.assertEquals;

import com.branerix.birt.TestWebApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

public class Log4jPropertiesTest
{
    private static Properties saved() throws Exception
    {
        // Read afresh on each call, so every assertion sees what was last written to disk.
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(TestWebApp.WEB_ROOT, "log.properties")))
        {
            properties.load(in);
        }
        return properties;
    }

    @Test
    public void defaultsAreWrittenAndChangesSaved() throws Exception
    {
        TestWebApp.start();
        Properties defaults = saved();
        assertEquals("ERROR, Appender1", defaults.getProperty("log4j.rootCategory"));
        String logFile = defaults.getProperty("log4j.appender.Appender1.File");
        assertEquals(new File(TestWebApp.WEB_ROOT, "reportviewer.log").getCanonicalFile(),
                     new File(logFile).getCanonicalFile());

        Log4jProperties log4j = Log4jProperties.getInstance();
        try
        {
            log4j.setLogLevel(Log4jProperties.DEBUG);
            assertEquals("DEBUG, Appender1", saved().getProperty("log4j.rootCategory"));
            log4j.setLogLevel("TRACE");
            assertEquals("ERROR, Appender1", saved().getProperty("log4j.rootCategory"));
            String otherFile = new File(TestWebApp.TARGET, "other.log").getAbsolutePath();
            log4j.setLogFile(otherFile);
            assertEquals(otherFile, saved().getProperty("log4j.appender.Appender1.File"));
        }
        finally
        {
            log4j.setLogFile(logFile);
            log4j.setLogLevel(Log4jProperties.ERROR);
        }
    }
}
