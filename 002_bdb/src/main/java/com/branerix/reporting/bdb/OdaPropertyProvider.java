package com.branerix.reporting.bdb;

import Acme.Crypto.SE;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.consumer.services.IPropertyProvider;
import org.osgi.framework.Bundle;

/**
 * Service class that adds additional properties for the connection to the birt-session.
 */
public class OdaPropertyProvider implements IPropertyProvider, BdbConstants
{
    private static final Logger s_logger = Logger.getLogger(BdbPlugin.PLUGIN_ID);

    /**
     * Resolved reference to bundle "com.branerix.reporting.bdb.ui", or <code>null</code> if we are running outside
     * WorkBench.
     **/
    private static Bundle s_uiBundle = Platform.getBundle("com.branerix.reporting.bdb.ui");

    /**
     * Resolved reference to the BdbPreferenceStore that holds the preferences - this class is only accessed through
     * reflection to enable the Connector to be used outside the UI.
     **/
    private static Object s_preferenceStoreObject;

    /**
     * Method for retrieving the connection properties from the preference store. Initialized together with
     * {@link #s_preferenceStoreObject} if necessary.
     */
    private static Method s_getConnectionPropertiesMethod;

    /**
     * Copies the candidate properties and adds the properties from the PreferenceStore when running within WorkBench,
     * or from the application context otherwise.
     *
     * @see org.eclipse.datatools.connectivity.oda.consumer.services.IPropertyProvider#getDataSourceProperties(java.util.Properties,
     * java.lang.Object)
     */
    public Properties getDataSourceProperties(Properties a_candidateProperties, Object a_appContext) throws OdaException
    {
        // The input is copied, so the caller's candidate properties are never changed.
        Properties props = new Properties();
        if (a_candidateProperties != null)
            props.putAll(a_candidateProperties);
        if (s_uiBundle != null)
            addPropertiesFromPreferences(props);
        else
            addPropertiesFromAppContext(props, a_appContext);
        return props;
    }

    /**
     * Retrieves the connection properties from the given OdaContext, into the given properties.
     */
    private void addPropertiesFromAppContext(Properties a_props, Object a_appContext)
    {
        if (a_appContext instanceof Map)
        {
            Object connParams = ((Map) a_appContext).get("connParams");
            if (connParams instanceof String)
            {
                // connParams has the form "key=value|key=value"; pairs with no '=', an empty key
                // or an empty value are dropped.
                StringTokenizer tok = new StringTokenizer((String) connParams, "|");
                while (tok.hasMoreTokens())
                {
                    String pair = tok.nextToken();
                    int index = pair.indexOf('=');
                    // For "bse=" the index is 3 and the length - 1 is 3, so that pair is skipped.
                    if (index > 0 && index < pair.length() - 1)
                    {
                        String key = pair.substring(0, index);
                        String value = pair.substring(index + 1);
                        // Only bse_ospassword is passed through SE before it is stored.
                        if (PROP_BSE_OSPASSWORD.equals(key))
                            value = SE.getInstance().ds(value);
                        a_props.put(key, value);
                    }
                }
            }
            // With the rexec protocol, bse_port is removed even if the candidates supplied it.
            if ("rexec".equals(a_props.get(PROP_BSE_PROTOCOL)))
                a_props.remove(PROP_BSE_PORT); // We don't need the port when using a rexec connection
        }
    }

    /**
     * Retrieves the connection properties from the preference store into the given properties. If an exception occurs,
     * a message is logged. Synchronized, so no caller sees the store before its method.
     */
    static synchronized void addPropertiesFromPreferences(Properties a_props)
    {
        try
        {
            // The store and its method are loaded lazily through reflection, so this class has no
            // compile-time dependency on the UI bundle.
            if (s_preferenceStoreObject == null)
            {
                // Resolves the BdbPreferenceStore class and create an instance of it.
                Class loadClass = s_uiBundle.loadClass("com.branerix.reporting.bdb.ui.preferences.BdbPreferenceStore");
                s_preferenceStoreObject = loadClass.newInstance();
                s_getConnectionPropertiesMethod = loadClass.getMethod("getConnectionProperties", (Class[]) null);
            }
            // Invoke the getConnectionProperties() method on the BdbPreferenceStore and add them to the given Properties
            Object connProps = s_getConnectionPropertiesMethod.invoke(s_preferenceStoreObject, (Object[]) null);
            // Preference values overwrite candidate properties with the same key.
            if (connProps instanceof Properties)
                a_props.putAll((Properties) connProps);

            if ("rexec".equals(a_props.get(PROP_BSE_PROTOCOL)))
                a_props.remove(PROP_BSE_PORT); // We don't need the port when using a rexec connection
        }
        catch (Exception ex)
        {
            // All errors are logged and swallowed, so callers go on with the properties they
            // already had.
            s_logger.log(Level.SEVERE, "Failed to retrieve Properties from PreferenceStore", ex);
        }
    }
}
