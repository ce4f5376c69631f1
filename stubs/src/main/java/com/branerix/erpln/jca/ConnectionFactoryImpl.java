/*
 * Stand-in for the ERP LN connector's ConnectionFactoryImpl. The backend runs in this process: its
 * BSE folder is named by the system property "erpln.bse". A "socket_sso" connection is opened only
 * for the user of a proxy ticket that the sign-on server stand-in issued.
 */
package com.branerix.erpln.jca;

import com.branerix.stubs.CasServer;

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
        ConnectionSpecImpl spec = (ConnectionSpecImpl) a_spec;
        if ("socket_sso".equals(spec.m_activationType) && (spec.m_user == null
                || !spec.m_user.equals(CasServer.proxyTicketUser(spec.m_password))))
            throw new ResourceException("Single sign-on refused for user " + spec.m_user);
        return new ConnectionImpl(new File(bse));
    }
}
