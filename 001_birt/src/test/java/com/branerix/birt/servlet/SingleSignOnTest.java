/*
 * Runs the viewer's CAS sign-on path against the sign-on server that the web application serves
 * itself at /cas/, with the callback on the https port. Each test starts a new HTTP session and a
 * fresh BSE, because the session keeps the user and granting ticket between requests and each view
 * consumes the data file.
 */
package com.branerix.birt.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.birt.TestWebApp;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Test;

/** The viewer's CAS path, with the sign-on server stand-in of the web application. */
public class SingleSignOnTest
{
    private static final String REPORT = TestWebApp.ORDERS_REPORT;

    private String m_sso;

    @Before
    public void newSession() throws Exception
    {
        m_sso = "&ssouser=erpuser&cas=" + TestWebApp.start() + "/cas/&https_port=" + TestWebApp.httpsPort();
        TestWebApp.newSession();
        TestWebApp.resetBse();
    }

    @Test
    public void ticketOfTheSignOnServerViewsTheReport() throws Exception
    {
        // The login answers the ticket as plain text.
        String ticket = new String(TestWebApp.getBytes("/cas/login?user=erpuser"), StandardCharsets.UTF_8);
        String html = TestWebApp.get(REPORT + m_sso + "&pt=" + ticket);
        assertTrue(html, html.contains("Van Dijk Machines"));
        HttpSession session = TestWebApp.session();
        assertEquals("erpuser", session.getAttribute("sso.user"));
        assertTrue(String.valueOf(session.getAttribute("sso.pgt")).startsWith("PGT-"));

        // The ticket is used up; the session's granting ticket still gets a proxy ticket.
        TestWebApp.resetBse();
        assertTrue(TestWebApp.get(REPORT + m_sso + "&pt=" + ticket).contains("Van Dijk Machines"));
    }

    @Test
    public void noGrantingTicketWithoutAValidTicket() throws Exception
    {
        // An unissued ticket shows the CAS error code INVALID_TICKET; with no pt at all, the
        // viewer reports that no ticket is available.
        String html = TestWebApp.get(REPORT + m_sso + "&pt=ST-not-issued");
        assertTrue(html, html.contains("Did not get the PGT from the CAS-server: "));
        assertTrue(html.contains("INVALID_TICKET") && !html.contains("Van Dijk"));

        html = TestWebApp.get(REPORT + m_sso);
        assertTrue(html, html.contains("Did not get the PGT from the CAS-server: ") && html.contains("No PT available"));
    }
}
