/*
 * Exercises ReportDesignWithLibraries and ReportDesign directly against the example BSE over a
 * socket connection to localhost port 7150, checking where designs, libraries, images, resources
 * and data files land in the web root and when they are copied again. The web application is
 * started once for the class, and every path checked below lies under its web root. Each test
 * resets the BSE, so moved data files and changed timestamps do not carry over. openFilesUnder
 * reads /proc/self/fd, so the checks for open files need Linux.
 */
package com.branerix.birt.server.qbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.birt.TestWebApp;
import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.ConnectionSpecImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The report files and data files that the viewer fetches from the backend into the web root, with
 * the classes joined as ReportViewerServlet joins them.
 */
public class BackendFilesTest
{
    private ConnectionImpl m_connection;
    private ConnectionData m_conData;

    @BeforeClass
    public static void startWebApp() throws Exception
    {
        TestWebApp.start();
    }

    @Before
    public void connect() throws Exception
    {
        TestWebApp.resetBse();
        m_connection = (ConnectionImpl) new ConnectionFactoryImpl().getConnection(
                new ConnectionSpecImpl("localhost", "socket", 7150, "", "", "", "", -1));
        // B61 is the folder under rpt that remoteFolder names.
        m_conData = new ConnectionData("localhost", TestWebApp.BSE.getAbsolutePath(), "B61");
    }

    /**
     * The design's folder as the backend holds it; its absolute path is also the path the cache
     * mirrors.
     */
    private File remoteFolder()
    {
        return new File(TestWebApp.BSE.getAbsoluteFile(), "rpt/B61");
    }

    private String cachedDesign() throws ReportStatusException
    {
        // Each call builds a new instance and asks for the path, which runs the copy check against
        // the backend again.
        return new ReportDesignWithLibraries("orders.rptdesign", null, m_connection, m_conData).getReportDesignPath();
    }

    private static String read(File a_file) throws Exception
    {
        return new String(Files.readAllBytes(a_file.toPath()), StandardCharsets.UTF_8);
    }

    /** The files under the folder that this process holds open, as Linux lists them. */
    private static List<Path> openFilesUnder(File a_folder) throws Exception
    {
        // Canonical, because the descriptor links name resolved paths, so a folder reached through
        // a symbolic link would otherwise never match.
        Path folder = a_folder.getCanonicalFile().toPath();
        List<Path> open = new ArrayList<Path>();
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd")))
        {
            for (Path descriptor : descriptors)
                try
                {
                    // Each entry links to what its descriptor holds; sockets and pipes give names
                    // that never start with the folder.
                    Path file = Files.readSymbolicLink(descriptor);
                    if (file.startsWith(folder))
                        open.add(file);
                }
                catch (IOException e)
                {
                    // closed meanwhile
                }
        }
        return open;
    }

    @Test
    public void designAndItsFilesAreCachedAndRefreshedWhenNewer() throws Exception
    {
        // The cache mirrors the backend folder's absolute path, e.g. a BSE at /w/target/test-bse
        // gives reportdesigns/localhost/w/target/test-bse/rpt/B61.
        File cache = new File(TestWebApp.WEB_ROOT, "reportdesigns/localhost" + remoteFolder().getPath());
        File design = new File(cachedDesign());
        assertEquals(new File(cache, "orders.rptdesign").getCanonicalFile(), design.getCanonicalFile());
        File library = new File(cache, "common.rptlibrary");
        File image = new File(cache, "logo.png");
        assertTrue(library.isFile() && image.isFile() && new File(cache, "orders.properties").isFile());
        // The copied design must refer to the cached image by its quoted file URI.
        assertTrue(read(design).contains("\"" + image.getCanonicalFile().toURI() + "\""));
        ReportDesignWithLibraries once = new ReportDesignWithLibraries("orders.rptdesign", null, m_connection, m_conData);
        // Both calls on one instance must return the same path.
        assertEquals("a second call gives the same path", once.getReportDesignPath(), once.getReportDesignPath());

        Files.write(library.toPath(), "changed here".getBytes(StandardCharsets.UTF_8));
        // The edited library gets the backend file's timestamp, so equal times must keep the local
        // edit instead of copying again.
        library.setLastModified(new File(remoteFolder(), "common.rptlibrary").lastModified());
        cachedDesign();
        assertEquals("unchanged files are not copied again", "changed here", read(library));

        // A minute in the future makes the backend file newer than the cache, so the next call
        // replaces the edited copy.
        new File(remoteFolder(), "common.rptlibrary").setLastModified(System.currentTimeMillis() + 60000);
        cachedDesign();
        assertTrue("a newer backend file is copied again", read(library).contains("Branerix order list"));
    }

    @Test
    public void propertiesResourceArrivesWithUnicodeEscapes() throws Exception
    {
        File design = new File(cachedDesign());
        String resource = read(new File(design.getParentFile(), "orders.properties"));
        assertEquals("heading=Bestell\\u00fcbersicht" + System.lineSeparator(), resource);
    }

    @Test
    public void designStatusFromTheBackend() throws Exception
    {
        try
        {
            new ReportDesignWithLibraries("missing.rptdesign", null, m_connection, m_conData).getReportDesignPath();
            fail("a missing design must not be found");
        }
        catch (ReportStatusException e)
        {
            // A design the backend lacks is reported by status rather than by a missing file.
            assertEquals(ReportStatusException.STATUS_DESIGN_NOT_PRESENT, e.getStatus());
        }

        // A backend whose report DLL predates the full call answers "not supported"; the viewer
        // then asks it through ReportDesign.
        new File(TestWebApp.BSE, "lib/ottdllrpt.legacy").createNewFile();
        try
        {
            // With the marker present, the full call ends in STATUS_NOT_SUPPORTED, while
            // ReportDesign still copies the design, alone, straight under reportdesigns/localhost.
            cachedDesign();
            fail("the full call must not be supported");
        }
        catch (ReportStatusException e)
        {
            assertEquals(ReportStatusException.STATUS_NOT_SUPPORTED, e.getStatus());
        }
        String path = new ReportDesign("orders.rptdesign", m_connection, m_conData).getReportDesignPath();
        assertEquals(new File(TestWebApp.WEB_ROOT, "reportdesigns/localhost/orders.rptdesign").getCanonicalFile(),
                     new File(path).getCanonicalFile());
        assertEquals(read(new File(remoteFolder(), "orders.rptdesign")), read(new File(path)));
    }

    @Test
    public void dataFileIsMovedFromTheBackend() throws Exception
    {
        IReportDesign design = new ReportDesignWithLibraries("orders.rptdesign", null, m_connection, m_conData);
        File remote = new File(TestWebApp.BSE, "tmp/orders-2026.xml");
        String content = read(remote);
        File local = new File(design.getDataFile("orders-2026.xml"));
        // The local copy lands in reporttmp with the dash turned into an underscore:
        // orders-2026.xml becomes orders_2026.xml.
        assertEquals(new File(TestWebApp.WEB_ROOT, "reporttmp/orders_2026.xml").getCanonicalFile(),
                     local.getCanonicalFile());
        assertEquals(content, read(local));
        assertFalse("the backend's copy is deleted", remote.exists());
        // No descriptor of this process may still point into the backend's tmp folder after the
        // move.
        assertEquals("no backend file stays open", Collections.emptyList(), openFilesUnder(remote.getParentFile()));

        try
        {
            // The file was moved away, so asking again must fail while leaving no descriptor open
            // in reporttmp and keeping the earlier local copy intact.
            design.getDataFile("orders-2026.xml");
            fail("a data file that is gone must not be copied");
        }
        catch (ReportStatusException e)
        {
            assertEquals(ReportStatusException.STATUS_DATA_NOT_COPIED, e.getStatus());
            assertEquals("no local file stays open", Collections.emptyList(), openFilesUnder(local.getParentFile()));
            assertEquals("the earlier copy is kept", content, read(local));
        }

        try
        {
            // A name with .. gets the same status, and the file it would reach in lib stays in
            // place.
            design.getDataFile("../lib/language");
            fail("a name with .. must be refused");
        }
        catch (ReportStatusException e)
        {
            assertEquals(ReportStatusException.STATUS_DATA_NOT_COPIED, e.getStatus());
            assertTrue(new File(TestWebApp.BSE, "lib/language").exists());
        }
    }
}
