/*
 * Copies a connection-parameters request value into two request attributes, then passes the
 * request down the filter chain. doFilter reads "__connParams" first and falls back to
 * "connParams". When either is present, it stores a fixed key name and the value as attributes. At
 * FINEST level it logs whether they were added, along with the request URL.
 */
package com.branerix.birt.servlet;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ConnectionPropertiesFilter implements Filter
{

    //================================================================
    /*-------------------------------------------------------*
    * Instance Variables		                			 *
    *-------------------------------------------------------*/

    private FilterConfig m_filterConfig;

    //================================================================
    /*-------------------------------------------------------*
    * Constants					                        	 *
    *-------------------------------------------------------*/

    private static final Logger s_logger =
            Logger.getLogger( ConnectionPropertiesFilter.class.getName() );

    //================================================================
    /*-------------------------------------------------------*
    * Public Methods				                         *
    *-------------------------------------------------------*/

    public void init( FilterConfig a_filterConfig ) throws ServletException
    {
        m_filterConfig = a_filterConfig;
    }

    public void destroy()
    {
        m_filterConfig = null;
    }

    public void doFilter( ServletRequest a_request, ServletResponse a_response,
                          FilterChain a_chain ) throws IOException, ServletException
    {
        // "__connParams" takes precedence; "connParams" is read only when it is absent, so a
        // request carrying both uses the prefixed value.
        String connParams = a_request.getParameter( "__connParams" );
        if ( connParams == null )
        {
            connParams = a_request.getParameter( "connParams" );
        }

        if ( connParams != null )
        {
            // The key attribute always holds the literal name "connParams", whichever parameter
            // supplied the value. With neither parameter present, neither attribute is set.
            a_request.setAttribute( "AppContextKey", "connParams" );
            a_request.setAttribute( "AppContextValue", connParams );
        }

        if ( s_logger.isLoggable( Level.FINEST ) )
        {
            // The cast fails for non-HTTP requests; catching Throwable keeps a logging failure
            // from stopping the request.
            try
            {
                // The query string and parameter values may carry credentials, so they are not logged.
                StringBuffer requestURL = ( (HttpServletRequest) a_request ).getRequestURL();

                s_logger.finest( "ServletFilter " +
                        ( (connParams != null) ? "added bdb connection parameters" : "did NOT add bdb connection parameters" )
                        + " to ServletRequest (" + requestURL.toString() + ")" );
            }
            catch ( Throwable ignored )
            {
            }

        }

        // Runs on every request, after the attributes are set, so later filters and the servlet
        // can read them.
        a_chain.doFilter( a_request, a_response );
    }

}
