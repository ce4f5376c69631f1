/*
 * Stand-in for the ERP LN connector's JcaBdeManager: creates DLL calls on an attached connection.
 */
package com.branerix.erpln.jca.bdeclient;

import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.Parameter;

public class JcaBdeManager
{
    private ConnectionImpl m_connection;

    public void attachConnection(ConnectionImpl a_connection)
    {
        m_connection = a_connection;
    }

    public BaanDLLCall createDLLCall(String a_dll, String a_function, String a_returnType,
                                     Parameter[] a_parameters)
    {
        BaanDLLCall call = new BaanDLLCall();
        call.attachConnection(m_connection);
        call.setDLL(a_dll);
        call.setFunction(a_function);
        call.setReturnType(a_returnType);
        call.setParameters(a_parameters);
        return call;
    }
}
