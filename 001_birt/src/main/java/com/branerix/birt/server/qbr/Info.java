/*
 * Immutable record of one design as the backend reports it: the name that picks the local cache
 * file, the resolved remote path to copy from, and the backend's last change time.
 */
package com.branerix.birt.server.qbr;

import java.util.Date;

public class Info
{
    private final String m_name;
    private final String m_remotePath;
    /**
     * Already in milliseconds; compared with the cached file's modification time.
     */
    private final Date m_lastModified;

    Info(String a_name, String a_remotePath, Date a_lastmodified)
    {
        this.m_name = a_name;
        this.m_remotePath = a_remotePath;
        this.m_lastModified = a_lastmodified;
    }

    public final Date getLastModified()
    {
        return m_lastModified;
    }

    public final String getRemotePath()
    {
        return m_remotePath;
    }

    public final String getName()
    {
        return m_name;
    }
}
