/*
 * Drives the viewer servlet end to end over HTTP through TestWebApp, which starts the embedded
 * server on the first get or post. Before each test the example BSE is copied afresh, because
 * viewing the backend report moves its data file out of the BSE's tmp folder and a second view
 * would otherwise fail. The tests cover HTML, framed and PDF output, a chart sized from the
 * request, the path taken when the backend lacks the full call, and the error pages the viewer
 * writes for refused designs and data files.
 */
package com.branerix.birt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import org.junit.Before;
import org.junit.Test;

/** The viewer's jobs, requested over HTTP from the web application as web.xml joins it. */
public class ViewerTest
{
    /**
     * Every backend test here requests the same report, data file and BSE folder that TestWebApp
     * defines.
     */
    private static final String BACKEND_REPORT = TestWebApp.ORDERS_REPORT;

    @Before
    public void freshBse() throws Exception
    {
        // The previous test may have consumed the data file in tmp, so the BSE is restored from
        // the committed example.
        TestWebApp.resetBse();
    }

    private static void assertRows(String a_html)
    {
        // A page counts as the rendered report only when both customer rows of the data file
        // appear; the HTML itself is the failure message, so a wrong page shows in the test
        // output.
        assertTrue(a_html, a_html.contains("Van Dijk Machines") && a_html.contains("Nordhaven Textiles"));
    }

    @Test
    public void viewsBackendReport() throws Exception
    {
        String html = TestWebApp.get(BACKEND_REPORT);
        assertRows(html);
        assertTrue("the library's element", html.contains("Branerix order list"));
        assertTrue("the resource's text", html.contains("Bestell\u00fcbersicht"));
        // The query carries no __locale, so the German locale has to come from the backend.
        assertTrue("the backend's ISO language", html.contains("locale=de_DE"));
        // Viewing moves the data file into the web root, so the backend's copy must be gone
        // afterwards.
        assertFalse(new File(TestWebApp.BSE, "tmp/orders-2026.xml").exists());
        // The first image tag's src is the viewer's URL for the logo; it is fetched back to check
        // that the bytes are served unchanged.
        Matcher image = Pattern.compile("<img [^>]*src=\"([^\"]+)\"").matcher(html);
        assertTrue(image.find());
        // The src is HTML-escaped and starts with the /birt context path, while getBytes prepends
        // a base that already ends in /birt; e.g. /birt/x?a=1&amp;b=2 becomes /x?a=1&b=2.
        byte[] served = TestWebApp.getBytes(image.group(1).replace("&amp;", "&").substring("/birt".length()));
        assertArrayEquals(Files.readAllBytes(new File("../stubs/bse/rpt/B61/logo.png").toPath()), served);

        // The GET consumed the data file, so the BSE is reset before the same query goes out as a
        // form POST.
        TestWebApp.resetBse();
        assertRows(TestWebApp.post(BACKEND_REPORT));
    }

    @Test
    public void backendWithoutFullCallIsServedThroughReportDesign() throws Exception
    {
        // This marker file makes the backend answer that the full call is unsupported, so the
        // viewer falls back to ReportDesign, which caches the design directly under
        // reportdesigns/localhost.
        new File(TestWebApp.BSE, "lib/ottdllrpt.legacy").createNewFile();
        assertRows(TestWebApp.get(BACKEND_REPORT));
        assertTrue(new File(TestWebApp.WEB_ROOT, "reportdesigns/localhost/orders.rptdesign").isFile());
    }

    @Test
    public void frameIsRenderedThroughFrameset() throws Exception
    {
        // __frame=true makes the viewer answer with the frameset page, whose title is checked
        // alongside the report rows.
        String html = TestWebApp.get(BACKEND_REPORT + "&__frame=true");
        assertTrue(html.contains("<title>BIRT Report Viewer</title>"));
        assertRows(html);
    }

    @Test
    public void localDesignWithDatesAsPdf() throws Exception
    {
        // A design in the web root's reports folder is addressed by absolute path through __report
        // instead of the backend parameters.
        String design = new File(TestWebApp.WEB_ROOT, "reports/dated.rptdesign").getAbsolutePath();
        // The dates are given month first under a German locale, and until carries a time after an
        // encoded space; the expected PDF text shows them as 2026-03-01 00:00 and 2026-03-31
        // 12:30.
        byte[] pdf = TestWebApp.getBytes("/viewer?__report=" + design
                + "&from=3/1/2026&until=3/31/2026%2012:30:00&__locale=de-DE&__format=pdf");
        assertTrue(new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-"));
        assertTrue(pdfText(pdf).contains("(Period 2026-03-01 00:00 until 2026-03-31 12:30)"));
    }

    /** The text of the PDF's compressed content streams. */
    private static String pdfText(byte[] a_pdf) throws Exception
    {
        String raw = new String(a_pdf, StandardCharsets.ISO_8859_1);
        StringBuilder text = new StringBuilder();
        // The lookbehind skips the stream inside endstream, so stream.end() is the first byte of
        // each stream's data.
        Matcher stream = Pattern.compile("(?<!end)stream\r?\n").matcher(raw);
        while (stream.find())
        {
            Inflater inflater = new Inflater();
            // Offsets found in raw are valid in the byte array because ISO-8859-1 maps each byte
            // to exactly one char.
            inflater.setInput(a_pdf, stream.end(), raw.indexOf("endstream", stream.end()) - stream.end());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try
            {
                // inflate returns 0 once no more output can come from the given input, which ends
                // the loop.
                for (int n; (n = inflater.inflate(buffer)) > 0;)
                    out.write(buffer, 0, n);
            }
            catch (java.util.zip.DataFormatException e)
            {
                // not a compressed stream
            }
            // A stream that fails to inflate adds only what was produced before the error, often
            // nothing.
            text.append(out.toString(StandardCharsets.ISO_8859_1));
        }
        return text.toString();
    }

    @Test
    public void chartOnlyDesignIsSizedFromTheRequest() throws Exception
    {
        String design = new File(TestWebApp.WEB_ROOT, "reports/chart.rptdesign").getAbsolutePath();
        String html = TestWebApp.get("__report=" + design + "&width=400&height=300");
        assertTrue(html, html.contains("<body scroll=\"auto\" class="));
        // 400 by 300 from the request appear as 300pt by 225pt, each size times 0.75.
        assertTrue(html, html.contains("width: 300pt; height: 225pt"));
    }

    @Test
    public void errorsTheViewerChecks() throws Exception
    {
        // A report name without the other backend parameters gets this message.
        assertTrue(TestWebApp.get("__reportName=orders.rptdesign").contains("Report parameters not on url."));
        assertTrue(TestWebApp.get(BACKEND_REPORT.replace("orders.rptdesign", "missing.rptdesign"))
                .contains("Report design is unavailable"));
        // A data file name climbing out of tmp with .. is refused, and the file it names in lib
        // must still exist, so nothing was moved.
        String html = TestWebApp.get(BACKEND_REPORT.replace("orders-2026.xml", "../lib/language"));
        assertTrue(html, html.contains("File could not be copied") && !html.contains("Van Dijk"));
        assertTrue(new File(TestWebApp.BSE, "lib/language").exists());

        // A design inside the BSE lies outside the web root; with a DS parameter naming the data
        // file, both the viewer and the frameset servlet must refuse it without rendering rows.
        String outside = new File(TestWebApp.BSE, "rpt/B61/orders.rptdesign").getAbsolutePath()
                + "&DS=" + new File(TestWebApp.BSE, "tmp/orders-2026.xml").getAbsolutePath();
        html = TestWebApp.get("__report=" + outside);
        assertTrue(html, html.contains("Report design is not in the folder of the web application.") && !html.contains("Van Dijk"));
        html = new String(TestWebApp.getBytes("/frameset?__report=" + outside), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("ViewerException") && !html.contains("Van Dijk"));
    }
}
