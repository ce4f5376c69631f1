package com.branerix.reporting.bdb;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.data.oda.jdbc.IConnectionFactory;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class ConnectionFactory implements IConnectionFactory
{
    private static final Logger s_logger = Logger.getLogger(BdbPlugin.PLUGIN_ID);

    /** Static reference to the UI bundle - if not <code>null</code>, we are within WorkBench. **/
    private static Bundle s_uiBundle = Platform.getBundle("com.branerix.reporting.bdb.ui");

    /**
     * Flag that indicates if the first Connection that is created should be tested with a getMetaData() call.
     **/
    private static boolean s_doTestConnection = true;

    /** Cache (by classname) of JDBC drivers that have been loaded and registered. **/
    private static HashSet s_registeredDrivers = new HashSet();

    /**
     * Creates a connection for the given driver class, URL and connection properties.
     */
    public Connection getConnection(String a_driverClass, String a_url, Properties a_connectionProperties)
            throws SQLException
    {
        // Driver load failures are only logged, so an unknown class fails later in
        // DriverManager.getConnection.
        loadAndRegisterDriver(a_driverClass);
        try
        {
            // Use the BSE from the plug-in
            String bsePath = BdbPlugin.getDefault().getBsePath();

            // Extend the URL only for localprocess symmetric connections
            a_url = a_url.trim();
            // The BSE path is appended in parentheses only to localprocess URLs, e.g.
            // "...localprocess(/opt/bse)".
            if (a_url.endsWith("localprocess") && bsePath != null)
            {
                // Verify again if symmetric connection
                if (a_connectionProperties.containsKey(BdbConstants.PROP_BSE))
                    a_url += "(" + bsePath + ")";
                else if (s_uiBundle != null)
                {
                    // We're running in WorkBench, so we can add the properties from the PreferenceStore.
                    OdaPropertyProvider.addPropertiesFromPreferences(a_connectionProperties);
                    a_url += "(" + bsePath + ")";
                }
            }

            // If the logger is fine enough, produce some output about the
            // supposed connection.
            if (s_logger.isLoggable(Level.FINEST))
            {
                StringBuffer message = new StringBuffer("Trying to create BDB-connection, URL=");
                message.append(a_url);
                message.append("\n ConnectionProperties=[");
                Object key;
                Object value;
                for (Enumeration e = a_connectionProperties.keys(); e.hasMoreElements();)
                {
                    key = e.nextElement();
                    value = a_connectionProperties.get(key);
                    // Any key containing "passw" in any case is masked, so passwords stay out of
                    // the log.
                    if (key instanceof String && ((String) key).toLowerCase().indexOf("passw") >= 0)
                        value = "******";
                    message.append("\n    ").append(key).append(" = ").append(value);
                }
                message.append("\n ]");
                s_logger.finest(message.toString());
            }

            // Finally, perform the connection.
            Connection connection = DriverManager.getConnection(a_url, a_connectionProperties);
            if (s_logger.isLoggable(Level.FINEST))
            {
                s_logger.finest("Created Connection " + connection);
            }

            // This static flag is shared by all instances, and it is cleared only after a
            // successful probe, so each failed connection is probed again.
            if (s_doTestConnection) // Only test on the first connection.
            {
                try
                {
                    DatabaseMetaData metaData = connection.getMetaData();
                    // Looking up a table named "xxx" is a cheap round trip that checks the
                    // connection works; the result is ignored and closed.
                    metaData.getTables(null, null, "xxx", null).close();
                    s_doTestConnection = false;
                }
                catch (SQLException ex)
                {
                    s_logger.severe("Unable to retrieve table meta data: " + ex.getMessage());
                    connection.close();
                    throw ex;
                }
            }
            return connection;
        }
        catch (SQLException ex)
        {
            s_logger.warning("Exception in getConnection(): " + ex);
            throw ex;
        }
    }

    /**
     * Sets the flag to indicate whether the first Connection should be tested with a getMetaData() call.
     */
    public static void setDoTestConnection(boolean doTest)
    {
        s_doTestConnection = doTest;
    }

    /**
     * Loads the driver and registers it with the {@link DriverManager}.
     */
    private void loadAndRegisterDriver(String a_driverClassName)
    {
        // Null, empty or already registered names are skipped, so each class is registered at most
        // once.
        if (a_driverClassName == null || a_driverClassName.length() == 0
                || s_registeredDrivers.contains(a_driverClassName))
            return;
        try
        {
            Class driverClass = Class.forName(a_driverClassName);
            Driver driver = (Driver) driverClass.newInstance();
            DriverManager.registerDriver(driver);
            // The name is recorded only after registration succeeds, so a failed class is retried
            // on each call.
            s_registeredDrivers.add(a_driverClassName);
        }
        catch (Exception ex)
        {
            s_logger.warning("Exception in loadAndRegisterDriver(): " + ex);
        }
    }
}
