/*
 * Stand-in for the ERP LN connector's ConnectionImpl: a connection to the in-process backend whose
 * file system is this machine's.
 */
package com.branerix.erpln.jca;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

public class ConnectionImpl implements Connection
{
    private final File m_bse;
    private boolean m_closed;

    ConnectionImpl(File a_bse)
    {
        m_bse = a_bse;
    }

    /** The BSE folder of the backend this connection is open to. */
    public File getBse() throws ResourceException
    {
        if (m_closed)
            throw new ResourceException("Connection is closed");
        return m_bse;
    }

    /** Opens a file of the backend for reading; text files and binary files are read alike. */
    public InputStream openForRead(String a_path, boolean a_text) throws ResourceException
    {
        getBse();
        try
        {
            return new FileInputStream(a_path);
        }
        catch (IOException e)
        {
            throw new ResourceException("Cannot read " + a_path + " on the backend: " + e.getMessage());
        }
    }

    public void close()
    {
        m_closed = true;
    }

    public Interaction createInteraction() throws ResourceException
    {
        throw new NotSupportedException("Interactions are not supported");
    }

    public LocalTransaction getLocalTransaction() throws ResourceException
    {
        throw new NotSupportedException("Local transactions are not supported");
    }

    public ConnectionMetaData getMetaData() throws ResourceException
    {
        throw new NotSupportedException("Meta data is not supported");
    }

    public ResultSetInfo getResultSetInfo() throws ResourceException
    {
        throw new NotSupportedException("Result sets are not supported");
    }
}
