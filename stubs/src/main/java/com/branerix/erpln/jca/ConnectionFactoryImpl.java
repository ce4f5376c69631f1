/*
 * Stand-in for the ERP LN connector's ConnectionFactoryImpl. The backend runs in this process: its
 * BSE folder is named by the system property "erpln.bse".
 */
package com.branerix.erpln.jca;

import java.io.File;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionSpec;

public class ConnectionFactoryImpl
{
    public Connection getConnection(ConnectionSpec a_spec) throws ResourceException
    {
        String bse = System.getProperty("erpln.bse");
        if (bse == null || !new File(bse).isDirectory())
            throw new ResourceException("No ERP LN backend: system property erpln.bse names no folder");
        return new ConnectionImpl(new File(bse), (ConnectionSpecImpl) a_spec);
    }
}
