/*
 * Stand-in for the ERP LN connector's ConnectionSpecImpl: what a connection to the backend is
 * opened with.
 */
package com.branerix.erpln.jca;

import javax.resource.cci.ConnectionSpec;

public class ConnectionSpecImpl implements ConnectionSpec
{
    String m_activationType;
    String m_user;
    String m_password;

    public ConnectionSpecImpl(String a_host, String a_activationType, int a_port, String a_authAlias,
                              String a_user, String a_password, String a_options, int a_timeOut)
    {
        // host and port are not needed: the backend runs in this process
        m_activationType = a_activationType;
        m_user = a_user;
        m_password = a_password;
    }

    public void setActivationType(String a_activationType)
    {
        m_activationType = a_activationType;
    }

    public void setUser(String a_user)
    {
        m_user = a_user;
    }

    public void setPassword(String a_password)
    {
        m_password = a_password;
    }
}
