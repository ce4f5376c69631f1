package com.branerix.reporting.bdb;

import java.util.HashMap;

import org.eclipse.birt.report.data.oda.jdbc.OdaJdbcDriver;
import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * JDBC Driver for communicating with bshell adapted to BirtReports.
 */
public class JdbcDriver extends OdaJdbcDriver
{
    /**
     * @see org.eclipse.birt.report.data.oda.jdbc.OdaJdbcDriver#getConnection(java.lang.String)
     */
    public IConnection getConnection(String a_connectionClassName) throws OdaException
    {
        // This only delegates to OdaJdbcDriver.
        return super.getConnection(a_connectionClassName);
    }

    /**
     * Registers the data source property service as ODA consumer in the given application context.
     */
    public void setAppContext(Object a_context) throws OdaException
    {
        // The context is put into its own map under OdaConnPropertyContext, so the map then holds
        // a reference to itself.
        if (a_context instanceof HashMap)
        {
            ((HashMap) a_context).put("OdaConsumerId", BdbPlugin.DATA_SOURCE_PROPERTY_SERVICE);
            ((HashMap) a_context).put("OdaConnPropertyContext", a_context);

        }
        super.setAppContext(a_context);
    }
}
