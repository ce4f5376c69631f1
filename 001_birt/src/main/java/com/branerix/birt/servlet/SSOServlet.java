/*
 * Validates a CAS proxy ticket, obtains a proxy-granting ticket (PGT) for the user's session, and
 * later uses that PGT to request proxy tickets for other services. sendPGTRequest calls the CAS
 * proxyValidate endpoint with a callback URL that points at this servlet. doGet receives the
 * callback's pgtIou/pgtId pair and stores it in the static s_pgts table. sendPGTRequest then reads
 * the IOU from the validation XML, moves the matching PGT and the user name into the session, and
 * sendPTRequest reads that PGT back. The lookup only succeeds if the callback for that IOU reached
 * doGet before the validation response is parsed.
 */
package com.branerix.birt.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SSOServlet extends HttpServlet
{
	/**
	 * Shared by all requests and servlet instances. It maps each pgtIou to its pgtId and is filled
	 * by doGet and emptied entry by entry in sendPGTRequest.
	 */
	private static Hashtable s_pgts = new Hashtable();

	/**
	* Send a request to cas server and return the response.
	* @param a_casServer cas server
	* @param a_relativeCasUrl relative url
	* @return response from cas server
	* @throws Exception
	*/
	public static String send( String a_casServer ,
	                           String a_relativeCasUrl ) throws Exception
	{
		// The relative URL is appended with no separator, so a_casServer must already end with the
		// path separator that precedes endpoint names such as "proxy".
		String casUrl = a_casServer +
		                a_relativeCasUrl; // proxy?targetService=s&pgt=1
		URL serviceValidate = new URL( casUrl );
		URLConnection conn = serviceValidate.openConnection();
		conn.setDoInput( true );
		conn.setDoOutput( true );
		conn.setUseCaches( false );

		// Get the response
		InputStream in = conn.getInputStream();
		// The body is always decoded as UTF-8, whatever charset the response headers declare.
		InputStreamReader reader = new InputStreamReader( in , "UTF8" );
		StringBuffer str = new StringBuffer();
		char[] buffer = new char[ 16384 ];
		int cnt = reader.read( buffer );

		// read returns -1 at end of stream, which ends the loop.
		while ( cnt > 0 )
		{
			str.append( new String( buffer , 0 , cnt ) );
			cnt = reader.read( buffer );
		}

		reader.close();
		in.close();

		return str.toString();
	}

	public static String sendPTRequest( HttpSession a_session ,
	                                    String a_targetService ,
	                                    String a_casServer ) throws Exception
	{
		// This is the PGT that sendPGTRequest stored in the session; it is null until that call
		// has succeeded.
		String pgt = (String)a_session.getAttribute( "sso.pgt" );

		if ( pgt == null || pgt.equals( "" ) )
			throw new RuntimeException( "No PGT available" );

		// The target service and the PGT are appended to the query exactly as given.
		String xml = SSOServlet.send( a_casServer ,
		                              "proxy?targetService=" +
		                              a_targetService + "&pgt=" +
		                              a_session.getAttribute( "sso.pgt" ) );
		Document doc = SSOServlet.getDocument( xml );
		// getValue throws when the response has no proxyTicket element, so a CAS failure reply
		// surfaces as an exception.
		return SSOServlet.getValue( doc , "cas:proxyTicket" );
	}

	public static boolean sendPGTRequest( HttpServletRequest a_request ,
	                                      HttpServletResponse a_response ,
	                                      String a_pt ,
	                                      HttpSession a_session ,
	                                      String a_casServer ,
	                                      String a_httpsPort ) throws IOException
	{
		// These placeholders let the error page report whichever stage was reached before the
		// failure.
		String xml = "no xml yet";
		String service = "no service yet";
		String callback = "no callback yet";

		try
		{
			if ( a_pt == null || a_pt.equals( "" ) )
				throw new RuntimeException( "No PT available" );

			service = SSOServlet.getServiceName( a_request );
			// Replaces the last path segment with "sso", e.g. ".../birt/frameset" becomes
			// ".../birt/sso".
			callback = service.substring( 0 , service.lastIndexOf( '/' ) ) +
			           "/sso";

			// Force callback to be on the https-connector
			if ( a_httpsPort != null )
			{
				callback = callback.replaceFirst( "http:" , "https:" );
				// Swaps the first ":" followed by a digit, up to the next "/", for the HTTPS port.
				// For example, ":8080/" becomes ":8443/" when a_httpsPort is "8443". A URL with no
				// explicit port is left unchanged.
				callback = callback.replaceFirst( ":[0-9].+?/" , ":" +
				                                                 a_httpsPort +
				                                                 "/" );
			}

			// When a_httpsPort is null and the request arrived over plain HTTP, this check fails
			// and the error page is shown.
			if ( !callback.startsWith( "https:" ) )
				throw new RuntimeException(
				    "Callback should be a https-call." );

			String validateUrl = "proxyValidate?service=" + service +
			                     "&ticket=" + URLEncoder.encode( a_pt , "UTF-8" ) +
			                     "&pgtUrl=" + callback;
			xml = SSOServlet.send( a_casServer , validateUrl );

			Document document = SSOServlet.getDocument( xml );
			String user = SSOServlet.getValue( document , "cas:user" );
			String pgtIou = SSOServlet.getValue( document ,
			                                     "cas:proxyGrantingTicket" );
			// Yields null if the callback for this IOU has not arrived. The session then holds a
			// null PGT, and sendPTRequest later throws "No PGT available".
			String pgt = (String)s_pgts.get( pgtIou );
			// Removing the entry means each IOU can be redeemed only once.
			s_pgts.remove( pgtIou );
			a_session.setAttribute( "sso.user" , user );
			a_session.setAttribute( "sso.pgt" , pgt );
			return true;
		}
		catch ( Exception e )
		{
			// Something went wrong. Show output of cas-server
			a_response.setContentType( "text/html; charset=utf-8" );

			// The error page is written into the response, and false tells the caller that the
			// response now holds this page.
			PrintWriter pw = a_response.getWriter();
			pw.println( "<html><body><pre>" );
			pw.println( "Did not get the PGT from the CAS-server: " +
			            SSOServlet.normalize( a_casServer ) + " for service " +
			            SSOServlet.normalize( service ) + "." );

			// xml still holds its placeholder if the failure happened before the CAS server
			// answered.
			if ( xml.indexOf( "INVALID_SERVICE" ) != -1 )
				pw.println( "Hint: do the Report Viewer parameters as given in the WebTop admin-console match the service?" );

			pw.println( "" );
			pw.println( "Callback url: " + SSOServlet.normalize( callback ) );
			pw.println( "" );
			pw.println( "Returned xml:" );
			pw.println( SSOServlet.normalize( xml ) );
			pw.println( "" );
			pw.println( "Reason:" );
			StringWriter trace = new StringWriter();
			PrintWriter tracePw = new PrintWriter( trace );
			e.printStackTrace( tracePw );
			tracePw.flush();
			// Escaping turns the trace's newlines into "&#10;" references, which still render as
			// line breaks inside the pre block.
			pw.println( SSOServlet.normalize( trace.toString() ) );
			pw.println( "" );
			pw.println( "Current trustStore (javax.net.ssl.trustStore): " +
			            SSOServlet.normalize( System.getProperty( "javax.net.ssl.trustStore" ) ) );
			pw.println( "</pre></body></html>" );
			pw.flush();
			pw.close();
			return false;
		}
	}

	public static Document getDocument( String a_xml ) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs from the response
		factory.setFeature( "http://xml.org/sax/features/external-general-entities" , false );
		factory.setFeature( "http://xml.org/sax/features/external-parameter-entities" , false );
		factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd" , false );
		factory.setExpandEntityReferences( false );
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse( new InputSource( new StringReader( a_xml ) ) );
	}

	/**
	 * Returns the text of the first element whose tag name matches exactly, prefix included, such
	 * as "cas:user". It throws instead of returning null when the document or the element is
	 * missing.
	 */
	public static String getValue( Document a_document , String a_tagName )
	{
		String value = null;

		if ( a_document != null )
		{
			NodeList list = a_document.getElementsByTagName( a_tagName );

			if ( list != null && list.getLength() > 0 )
			{
				Node node = list.item( 0 );
				value = node.getTextContent();
			}
		}

		if ( value == null )
			throw new RuntimeException(
			    "Could not get the text value of xml-node with tag: " +
			    a_tagName + "." );

		return value;
	}

	/**
	 * Requests without a pgtIou parameter do nothing and get an empty response. When pgtIou is
	 * present but pgtId is absent, Hashtable.put throws NullPointerException.
	 */
	public void doGet( HttpServletRequest a_request ,
	                   HttpServletResponse a_response ) throws IOException
	{
		// Check the pgtIou param. When given , store
		// the user pgt to verify the user later on
		if ( a_request.getParameter( "pgtIou" ) != null )
		{
			String pgtIou = a_request.getParameter( "pgtIou" );
			String pgtId = a_request.getParameter( "pgtId" );
			// Add the pgt into a HashTable for lookup when user
			// uses BIRT-servlet
			s_pgts.put( pgtIou , pgtId );
		}
	}

	private static String getServiceName( HttpServletRequest a_request )
	{
		// The URL holds scheme, host, port and path.
		String service = HttpUtils.getRequestURL( a_request ).toString();

		try
		{
			String hostName = a_request.getServerName();
			InetAddress address = InetAddress.getByName( hostName );
			String fullQualifiedHostName = address.getCanonicalHostName();
			// Only the first occurrence of the host name is replaced. If name resolution fails,
			// the URL keeps the host name from the request.
			service = service.replaceFirst( hostName ,
			                                fullQualifiedHostName );
		}
		catch ( Exception e )
		{
			// Ignore. Use current URL as service
		}

		int index = service.indexOf( '?' );

		if ( index != -1 )
			service = service.substring( 0 , index );

		return service;
	}

	/**
	 * Normalize a string by converting restricted characters to &#...;
	 * @param s string to normalize
	 * @return normalized string
	 */
	public static String normalize( String s )
	{
		StringBuffer str = new StringBuffer();
		// A null input gives an empty string.
		int len = ( s != null ) ? s.length() : 0;

		for ( int i = 0; i < len; i++ )
		{
			char ch = s.charAt( i );

			switch ( ch )
			{
			case '<':
				str.append( "&lt;" );

				break;

			case '>':
				str.append( "&gt;" );

				break;

			case '&':
				str.append( "&amp;" );

				break;

			case '"':
				str.append( "&quot;" );

				break;

			case '\r':
			case '\n':
			case '\t':
				// Each of these becomes a numeric character reference, e.g. '\n' becomes "&#10;".
				str.append( "&#" );
				str.append( Integer.toString( ch ) );
				str.append( ';' );

				break;

			default:

				// Other control characters below 0x20 are dropped from the output.
				if ( ch < 0x20 )
					continue;

				str.append( ch );

				break;
			}
		}

		return str.toString();
	}
}
