/*
 * Holds three values for one backend connection: its name, used for the cache subfolder; the BSE
 * path, base for file paths and the separator guess; and the package combination sent with the
 * design query.
 */
package com.branerix.birt.server.qbr;

public class ConnectionData
{

    private String m_backend;
    private String m_bse;
    private String m_packComb;

    public ConnectionData(String a_backend,String a_bse,String a_packComb){
        m_backend = a_backend;
        m_bse = a_bse;
        m_packComb = a_packComb;
    }
    public String getBackend(){
        return m_backend;
    }
    public String getBSE(){
        return m_bse;
    }
    public String getPackageCombination(){
        return m_packComb;
    }    
}
