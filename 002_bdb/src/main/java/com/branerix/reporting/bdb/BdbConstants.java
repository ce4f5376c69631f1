/*
 * Property key names shared by the connection code; OdaPropertyProvider implements this interface
 * to use them unqualified.
 */
package com.branerix.reporting.bdb;

public interface BdbConstants
{
    String PROP_JBDB_HOME = "jbdb_home";

    /** BSE name property */
    String PROP_BSE = "bse";

    String PROP_BSE_HOSTNAME = "bse_hostname";

    String PROP_BSE_OSUSER = "bse_osuser";

    /**
     * Values read from connParams under this key are decrypted before storing.
     */
    String PROP_BSE_OSPASSWORD = "bse_ospassword";

    String PROP_COMPNR = "COMPNR";

    String PROP_BSE_PROTOCOL = "bse_protocol";

    /**
     * Removed whenever the protocol property is rexec.
     */
    String PROP_BSE_PORT = "bse_port";

    String PROP_BSHELL = "bshell";
}
