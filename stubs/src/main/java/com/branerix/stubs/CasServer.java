/*
 * Stand-in for the CAS single sign-on server (a sign-in service, not rebuilt): it keeps its tickets
 * in memory and answers in the CAS 2.0 protocol.
 *   login?user=U                          issues a service ticket for user U (plain text)
 *   proxyValidate?service&ticket&pgtUrl   validates a ticket once; calls pgtUrl (https only) with
 *                                         pgtIou and pgtId before answering cas:user and
 *                                         cas:proxyGrantingTicket (the IOU); the call trusts the
 *                                         trust store that the start names (javax.net.ssl.trustStore),
 *                                         read when called, whatever SSL context the JVM made before
 *   proxy?targetService&pgt               answers a proxy ticket for the granting ticket's user
 * The in-process ERP backend stand-in checks the proxy tickets it is given with proxyTicketUser.
 */
package com.branerix.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CasServer extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private static final SecureRandom s_random = new SecureRandom();
    /** Ticket to user, for service tickets, proxy-granting tickets and proxy tickets. */
    private static final Map<String, String> s_serviceTickets = new ConcurrentHashMap<String, String>();
    private static final Map<String, String> s_grantingTickets = new ConcurrentHashMap<String, String>();
    private static final Map<String, String> s_proxyTickets = new ConcurrentHashMap<String, String>();

    /** The user a proxy ticket of this server was issued for, or null; a ticket is used once. */
    public static String proxyTicketUser(String a_proxyTicket)
    {
        return a_proxyTicket == null ? null : s_proxyTickets.remove(a_proxyTicket);
    }

    private static String newTicket(String a_prefix)
    {
        return a_prefix + "-" + new BigInteger(130, s_random).toString(32);
    }

    protected void doPost(HttpServletRequest a_request, HttpServletResponse a_response) throws IOException
    {
        doGet(a_request, a_response);
    }

    protected void doGet(HttpServletRequest a_request, HttpServletResponse a_response) throws IOException
    {
        String action = String.valueOf(a_request.getPathInfo());
        a_response.setCharacterEncoding("UTF-8");
        // Issues a ticket for any user name without credentials, unlike a CAS server, which
        // requires sign-in first.
        if (action.equals("/login") && a_request.getParameter("user") != null)
        {
            String ticket = newTicket("ST");
            s_serviceTickets.put(ticket, a_request.getParameter("user"));
            a_response.setContentType("text/plain");
            a_response.getWriter().print(ticket);
            return;
        }
        a_response.setContentType("text/xml");
        if (action.equals("/proxyValidate"))
            a_response.getWriter().print(proxyValidate(a_request.getParameter("ticket"), a_request.getParameter("pgtUrl")));
        else if (action.equals("/proxy"))
            a_response.getWriter().print(proxy(a_request.getParameter("pgt")));
        else
            a_response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * Ignores the service parameter, unlike CAS, which answers INVALID_SERVICE when it differs
     * from the ticket's service.
     */
    private static String proxyValidate(String a_ticket, String a_pgtUrl) throws IOException
    {
        String user = a_ticket == null ? null : s_serviceTickets.remove(a_ticket);
        if (user == null)
            user = proxyTicketUser(a_ticket);
        if (user == null)
            return answer("authenticationFailure code=\"INVALID_TICKET\"", "Ticket " + a_ticket + " not recognized");
        String success = "<cas:user>" + escape(user) + "</cas:user>";
        if (a_pgtUrl != null && a_pgtUrl.startsWith("https:"))
        {
            String pgtId = newTicket("PGT");
            String pgtIou = newTicket("PGTIOU");
            HttpURLConnection callback = (HttpURLConnection) new URL(a_pgtUrl + (a_pgtUrl.contains("?") ? "&" : "?")
                    + "pgtIou=" + URLEncoder.encode(pgtIou, "UTF-8") + "&pgtId=" + URLEncoder.encode(pgtId, "UTF-8"))
                    .openConnection();
            if (callback instanceof HttpsURLConnection && System.getProperty("javax.net.ssl.trustStore") != null)
                ((HttpsURLConnection) callback).setSSLSocketFactory(trustStoreContext().getSocketFactory());
            if (callback.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                s_grantingTickets.put(pgtId, user);
                success += "<cas:proxyGrantingTicket>" + pgtIou + "</cas:proxyGrantingTicket>";
            }
        }
        return answer("authenticationSuccess", success);
    }

    /** An SSL context trusting the keys of the trust store that javax.net.ssl.trustStore names. */
    private static SSLContext trustStoreContext() throws IOException
    {
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
        {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(in, password.toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            return context;
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Ignores targetService, so the proxy ticket is tied to no service, unlike CAS.
     */
    private static String proxy(String a_pgt)
    {
        String user = a_pgt == null ? null : s_grantingTickets.get(a_pgt);
        if (user == null)
            return answer("proxyFailure code=\"INVALID_TICKET\"", "Granting ticket " + a_pgt + " not recognized");
        String ticket = newTicket("PT");
        s_proxyTickets.put(ticket, user);
        return answer("proxySuccess", "<cas:proxyTicket>" + ticket + "</cas:proxyTicket>");
    }

    private static String answer(String a_element, String a_content)
    {
        String name = a_element.split(" ")[0];
        return "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\"><cas:" + a_element + ">" + a_content
                + "</cas:" + name + "></cas:serviceResponse>";
    }

    private static String escape(String a_text)
    {
        return a_text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
