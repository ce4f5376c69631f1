/*
 * Stand-in for the ERP LN connector's TargetService: names an ERP LN backend to the sign-on server.
 */
package com.branerix.erpln.util;

public class TargetService
{
    /** The service name of the backend on the given host with the given BSE. */
    public static String getTargetService(String a_host, String a_bse)
    {
        return "erpln:" + a_host + ":" + a_bse;
    }
}
