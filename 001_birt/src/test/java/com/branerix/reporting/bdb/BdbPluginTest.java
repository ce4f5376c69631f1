/*
 * Checks the bdb plug-in inside the running web application: that the platform unpacked its local
 * BSE with libbdb.so linked to libbdb.so.1 and its programs executable, that the viewer passes
 * __connParams through OdaPropertyProvider into the connection, and that ConnectionFactory logs
 * connection properties with passwords masked. Before each test the plug-in's java.util.logging
 * logger is opened to every level and captured into m_log, and it is released afterwards, so each
 * test reads only its own records.
 */
package com.branerix.reporting.bdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.branerix.birt.TestWebApp;
import com.branerix.erpln.jdbc.BdbDriver;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The bdb plug-in as the OSGi platform stand-in starts it in the web application. */
public class BdbPluginTest
{
    private static final Logger LOG = Logger.getLogger(BdbPlugin.PLUGIN_ID);
    /**
     * The items report needs no data file parameter.
     */
    private static final String ITEMS = "__reportURI=bdb://localhost:7150&__reportName=items.rptdesign&__packComb=B61&__bse="
            + TestWebApp.BSE.getAbsolutePath();

    private final StringBuilder m_log = new StringBuilder();
    /**
     * getMessage is the raw message with no parameters filled in, so the tests match unformatted
     * text.
     */
    private final Handler m_handler = new Handler()
    {
        public void publish(LogRecord a_record)
        {
            m_log.append(a_record.getLevel()).append(' ').append(a_record.getMessage()).append('\n');
        }

        public void flush()
        {
        }

        public void close()
        {
        }
    };

    @Before
    public void captureLog() throws Exception
    {
        TestWebApp.start();
        TestWebApp.resetBse();
        // FINEST lets records of every level reach the handler.
        LOG.setLevel(Level.FINEST);
        LOG.addHandler(m_handler);
    }

    @After
    public void releaseLog()
    {
        LOG.removeHandler(m_handler);
        // null makes the logger inherit its parent's level again.
        LOG.setLevel(null);
    }

    @Test
    public void platformStartsThePlugin() throws Exception
    {
        // The parent folder's name is checked only for its prefix of the plug-in id and .linux.
        File bse = new File(BdbPlugin.getDefault().getBsePath());
        assertEquals("bse", bse.getName());
        assertTrue(bse.getParentFile().getName().startsWith(BdbPlugin.PLUGIN_ID + ".linux."));
        File shlib = new File(bse, "shlib");
        assertEquals("libbdb.so.1", Files.readSymbolicLink(new File(shlib, "libbdb.so").toPath()).toString());
        assertTrue(new File(bse, "bin/bshell").canExecute() && new File(shlib, "libbdb.so.1").canExecute());
        assertFalse(new File(shlib, "links.txt").exists());
    }

    @Test
    public void viewerRendersDatabaseRowsWithConnParams() throws Exception
    {
        // Pairs are separated by |; the password's %25 decodes to a percent sign, and the password
        // must appear only as stars in the log, while bse_port must not be logged at all.
        String connParams = "&__connParams=bse=erpbse|bse_osuser=erpuser|bse_ospassword=secret%25|bse_protocol=rexec|bse_port=512";
        String html = TestWebApp.get(ITEMS + connParams);
        assertTrue(html, html.contains("Hydraulic pump") && html.contains("Gear box"));
        // The logged URL carries the plug-in's own BSE path inside jdbc:bdb:localprocess(...).
        assertTrue(m_log.toString(), m_log.toString().contains(
                "URL=jdbc:bdb:localprocess(" + BdbPlugin.getDefault().getBsePath() + ")"));
        assertTrue(m_log.toString().contains("bse = erpbse") && m_log.toString().contains("bse_osuser = erpuser"));
        assertTrue(m_log.toString().contains("bse_ospassword = ******") && !m_log.toString().contains("secret"));
        assertFalse(m_log.toString().contains("bse_port"));

        // A second request must not register the driver again: exactly one BdbDriver stays among
        // DriverManager's drivers.
        assertTrue(TestWebApp.get(ITEMS + connParams).contains("Gear box"));
        int registered = 0;
        for (java.sql.Driver driver : Collections.list(DriverManager.getDrivers()))
            registered += driver instanceof BdbDriver ? 1 : 0;
        assertEquals("the driver is registered once", 1, registered);
    }

    @Test
    public void withoutConnParamsTheUrlStaysAsDesigned() throws Exception
    {
        // Without connParams the design's bare URL is used, and the driver's message about a
        // missing BSE path appears instead of rows.
        String html = TestWebApp.get(ITEMS);
        assertFalse(html.contains("Gear box"));
        assertTrue(html, html.contains("needs the path of a local BSE with a bin folder: jdbc:bdb:localprocess."));
    }

    @Test
    public void propertyProviderRules() throws Exception
    {
        Properties candidates = new Properties();
        candidates.put("odaURL", "jdbc:bdb:localprocess");
        candidates.put("bse_port", "512");
        Map<String, Object> appContext = new HashMap<String, Object>();
        // Trace: bse=erpbse and bse_protocol=rexec are kept, while novalue= with an empty value,
        // =nokey with an empty key and noequals are dropped; the result keeps odaURL from the
        // candidates but not bse_port, and the candidates themselves are left unchanged.
        appContext.put("connParams", "bse=erpbse|novalue=|=nokey|noequals|bse_protocol=rexec");
        Properties props = new OdaPropertyProvider().getDataSourceProperties(candidates, appContext);
        Properties expected = new Properties();
        expected.put("odaURL", "jdbc:bdb:localprocess");
        expected.put("bse", "erpbse");
        expected.put("bse_protocol", "rexec");
        assertEquals(expected, props);
        assertEquals("the candidates stay as they were", "512", candidates.get("bse_port"));

        appContext.put("connParams", "bse_protocol=socket|bse_port=7150");
        // With null candidates, connParams alone supply the properties, so bse_port=7150 comes
        // through.
        assertEquals("7150", new OdaPropertyProvider().getDataSourceProperties(null, appContext).get("bse_port"));
    }

    @Test
    public void connectionFactoryRules() throws Exception
    {
        Properties props = new Properties();
        props.put("bse", "erpbse");
        props.put("bse_ospassword", "secret");
        props.put("Db_PassWord", "secret too");
        props.put("bse_osuser", "erpuser");
        // Both password keys, one in lower case and Db_PassWord in mixed case, must be logged as
        // stars, while the user is logged as given.
        try (Connection connection = new ConnectionFactory().getConnection(BdbDriver.class.getName(),
                                                                           "jdbc:bdb:localprocess", props))
        {
            assertNotNull(connection);
        }
        String log = m_log.toString();
        assertTrue(log, log.contains("bse_ospassword = ******") && log.contains("Db_PassWord = ******"));
        assertTrue(log.contains("bse_osuser = erpuser") && !log.contains("secret"));

        // A driver class that cannot be loaded is logged as a WARNING, and a connection is still
        // returned.
        try (Connection connection = new ConnectionFactory().getConnection("no.such.Driver",
                                                                           "jdbc:bdb:localprocess", props))
        {
            assertNotNull("a driver that cannot load is only logged", connection);
        }
        assertTrue(m_log.toString().contains("WARNING Exception in loadAndRegisterDriver(): java.lang.ClassNotFoundException: no.such.Driver"));
    }
}
