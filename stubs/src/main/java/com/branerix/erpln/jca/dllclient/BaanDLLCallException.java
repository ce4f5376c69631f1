/*
 * Stand-in for the ERP LN connector's BaanDLLCallException: a DLL call that failed on the backend.
 */
package com.branerix.erpln.jca.dllclient;

public class BaanDLLCallException extends Exception
{
    private static final long serialVersionUID = 1L;

    public BaanDLLCallException(String a_message)
    {
        super(a_message);
    }
}
