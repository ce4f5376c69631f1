/*
 * Stand-in for the maker's JDBC driver of the ERP LN database (URLs "jdbc:bdb:..."), which no
 * registry serves. It hands on to an H2 database in <BSE>/db/erpln of the in-process backend
 * (system property "erpln.bse"), seeded from <BSE>/db/erpln.sql when it is first created. A
 * "localprocess" URL runs the database client from a local BSE, named in parentheses, that must
 * hold a bin folder.
 */
package com.branerix.erpln.jdbc;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

public class BdbDriver implements Driver
{
    private static final String PREFIX = "jdbc:bdb:";
    private static final Pattern LOCAL_PROCESS = Pattern.compile("localprocess(?:\\((.*)\\))?");

    public boolean acceptsURL(String a_url)
    {
        return a_url != null && a_url.startsWith(PREFIX);
    }

    public Connection connect(String a_url, Properties a_info) throws SQLException
    {
        if (!acceptsURL(a_url))
            return null;
        Matcher local = LOCAL_PROCESS.matcher(a_url.substring(PREFIX.length()));
        if (local.matches() && (local.group(1) == null || !new File(local.group(1), "bin").isDirectory()))
            throw new SQLException("A localprocess connection needs the path of a local BSE with a bin folder: " + a_url);

        File db = new File(System.getProperty("erpln.bse"), "db");
        boolean create = !new File(db, "erpln.mv.db").exists();
        Connection connection = new org.h2.Driver().connect("jdbc:h2:file:" + new File(db, "erpln").getAbsolutePath(),
                                                            new Properties());
        if (create)
            try (Reader seed = new FileReader(new File(db, "erpln.sql")))
            {
                RunScript.execute(connection, seed);
            }
            catch (IOException e)
            {
                connection.close();
                throw new SQLException("Cannot read the seed of the ERP LN database", e);
            }
        return connection;
    }

    public DriverPropertyInfo[] getPropertyInfo(String a_url, Properties a_info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
