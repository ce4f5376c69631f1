package com.branerix.birt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application as web.xml joins it, started once per test JVM in embedded Jetty on a copy of
 * src/main/webapp with the example designs in reports/, as the start has it, with the backend's BSE
 * folder a copy of the example BSE in stubs/bse.
 */
public final class TestWebApp
{
    /**
     * Relative to the working directory, so the tests must run from the module folder; the
     * "../stubs" paths below depend on the same thing.
     */
    public static final File TARGET = new File("target");
    public static final File BSE = new File(TARGET, "test-bse");
    public static final File WEB_ROOT = new File(TARGET, "test-webroot");
    /** The viewer's query for the example BSE's orders report with its data file. */
    public static final String ORDERS_REPORT = "__reportURI=bdb://localhost:7150&__reportName=orders.rptdesign"
            + "&__packComb=B61&__dataFileName=orders-2026.xml&__bse=" + BSE.getAbsolutePath();

    private static String s_base;
    private static int s_httpsPort;
    private static WebAppContext s_context;

    private TestWebApp()
    {
    }

    /** Starts the web application once and answers its base URL, e.g. http://localhost:1234/birt. */
    public static synchronized String start() throws Exception
    {
        // s_base is set only after server.start() returns, so a start that throws leaves it null
        // and the next call starts over from a fresh copy.
        if (s_base == null)
        {
            // Files.copy replaces but never removes, so the old tree goes first or files from an
            // earlier run would remain.
            delete(WEB_ROOT.toPath());
            resetBse();
            copy(new File("src/main/webapp").toPath(), WEB_ROOT.toPath());
            // The example designs go into reports/ next to the web application's own files; on a
            // clash of names the copy replaces the web application's file.
            copy(new File("../stubs/bse/rpt/B61").toPath(), new File(WEB_ROOT, "reports").toPath());
            // Set before server.start(), so whatever the web application reads at start already
            // sees it.
            System.setProperty("erpln.bse", BSE.getAbsolutePath());
            // Carries the session cookie from one request to the next; newSession() and session()
            // cast the default handler back to this CookieManager.
            CookieHandler.setDefault(new CookieManager());
            // As under jetty:run after Maven's own https downloads, the JVM's default SSL context exists
            // before the trust store is named, so only the sign-on callback's own context trusts the key.
            SSLContext.getDefault();
            // the key that the build generates for the https connector, trusted by the sign-on callback
            String keystore = new File(TARGET, "keystore.p12").getAbsolutePath();
            System.setProperty("javax.net.ssl.trustStore", keystore);
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            Server server = new Server();
            // No port is set, so the connector takes a free one; the real port is only known after
            // start.
            ServerConnector http = new ServerConnector(server);
            http.setHost("localhost");
            server.addConnector(http);
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(keystore);
            ssl.setKeyStorePassword("changeit");
            ServerConnector https = new ServerConnector(server, ssl);
            https.setHost("localhost");
            server.addConnector(https);
            s_context = new WebAppContext(WEB_ROOT.getAbsolutePath(), "/birt");
            // Parent-first loading gives the web application the test's own classes, so tests that
            // call a singleton such as BdbPlugin.getDefault() or Log4jProperties.getInstance() see
            // the instance the web application uses.
            s_context.setParentLoaderPriority(true);
            // Relative to the working directory, like the stubs copied above.
            s_context.setOverrideDescriptor("../stubs/override-web.xml");
            server.setHandler(s_context);
            server.start();
            s_base = "http://localhost:" + http.getLocalPort() + "/birt";
            s_httpsPort = https.getLocalPort();
        }
        return s_base;
    }

    /**
     * 0 until start() has run.
     */
    public static int httpsPort()
    {
        return s_httpsPort;
    }

    /** Forgets the session cookie, so the next request starts a new session. */
    public static void newSession()
    {
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
    }

    /** The web application's session of the requests made so far. */
    public static HttpSession session()
    {
        // Null when no JSESSIONID has been set yet, e.g. right after newSession() or before any
        // request.
        for (HttpCookie cookie : ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies())
            if (cookie.getName().equals("JSESSIONID"))
            {
                SessionHandler sessions = s_context.getSessionHandler();
                // The cookie may carry a node suffix after the id; getId strips it to the id the
                // session handler stores.
                return sessions.getSession(sessions.getSessionIdManager().getId(cookie.getValue()));
            }
        return null;
    }

    /** Copies the example BSE afresh, so a test starts from the files as committed. */
    public static void resetBse() throws IOException
    {
        // Deleting first also removes files a test added, such as lib/ottdllrpt.legacy, and
        // restores the data files the viewer moved away.
        delete(BSE.toPath());
        copy(new File("../stubs/bse").toPath(), BSE.toPath());
    }

    /** The viewer's answer to a GET with the given query. */
    public static String get(String a_query) throws Exception
    {
        return new String(getBytes("/viewer?" + a_query), StandardCharsets.UTF_8);
    }

    /** The answer to a GET of the given path and query of the web application. */
    public static byte[] getBytes(String a_pathAndQuery) throws Exception
    {
        // Calls start() itself, so a test can make requests without starting the web application
        // first.
        return readBytes((HttpURLConnection) new URL(start() + a_pathAndQuery).openConnection());
    }

    /** The viewer's answer to a POST of the given form. */
    public static String post(String a_form) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(start() + "/viewer").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(a_form.getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    public static String read(HttpURLConnection a_connection) throws IOException
    {
        return new String(readBytes(a_connection), StandardCharsets.UTF_8);
    }

    public static byte[] readBytes(HttpURLConnection a_connection) throws IOException
    {
        // A status of 400 or more is read from the error stream, because getInputStream throws
        // there and tests check the error pages.
        try (InputStream in = a_connection.getResponseCode() < 400 ? a_connection.getInputStream()
                                                                  : a_connection.getErrorStream())
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toByteArray();
        }
    }

    private static void delete(Path a_path) throws IOException
    {
        if (Files.exists(a_path))
            try (Stream<Path> paths = Files.walk(a_path))
            {
                // Reverse order puts a folder's contents before the folder, so each folder is
                // already empty when it is deleted.
                for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
                    Files.delete(path);
            }
    }

    private static void copy(Path a_from, Path a_to) throws IOException
    {
        try (Stream<Path> paths = Files.walk(a_from))
        {
            // Files.walk yields a folder before its contents, so the folder exists before its
            // files are copied into it.
            for (Path path : (Iterable<Path>) paths::iterator)
            {
                Path target = a_to.resolve(a_from.relativize(path).toString());
                if (Files.isDirectory(path))
                    Files.createDirectories(target);
                else
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }
}
