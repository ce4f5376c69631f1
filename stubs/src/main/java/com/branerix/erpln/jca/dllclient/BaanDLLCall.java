/*
 * Stand-in for the ERP LN connector's BaanDLLCall. It runs the report DLL "ottdllrpt.com" on the
 * files of the in-process backend's BSE folder:
 *   <BSE>/rpt/<package combination>/   report designs with their libraries, resources and images
 *   <BSE>/tmp/                         data files
 *   <BSE>/lib/language                 the user's ISO language, e.g. "de-DE"
 *   <BSE>/lib/ottdllrpt.legacy         present on a backend whose DLL predates get.report.data.full
 */
package com.branerix.erpln.jca.dllclient;

import com.branerix.erpln.jca.ConnectionImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.resource.ResourceException;

public class BaanDLLCall
{
    private static final String REPORT_DLL = "ottdllrpt.com";

    private ConnectionImpl m_connection;
    private String m_dll;
    private String m_function;
    private Parameter[] m_parameters = new Parameter[0];
    private Object m_return;

    public void attachConnection(ConnectionImpl a_connection)
    {
        m_connection = a_connection;
    }

    public void setDLL(String a_dll)
    {
        m_dll = a_dll;
    }

    public String getDLL()
    {
        return m_dll;
    }

    public void setFunction(String a_function)
    {
        m_function = a_function;
    }

    public String getFunction()
    {
        return m_function;
    }

    /** The stand-in's functions answer in their own type. */
    public void setReturnType(String a_returnType)
    {
    }

    public void setParameters(Parameter[] a_parameters)
    {
        m_parameters = a_parameters;
    }

    public long getReturnLongValue()
    {
        return m_return instanceof Number ? ((Number) m_return).longValue() : 0;
    }

    public String getReturnStringValue()
    {
        return m_return == null ? null : m_return.toString();
    }

    public boolean getReturnBooleanValue()
    {
        return Boolean.TRUE.equals(m_return);
    }

    public void execute() throws BaanDLLCallException
    {
        m_return = null;
        if (m_connection == null)
            throw new BaanDLLCallException("No connection attached");
        if (!REPORT_DLL.equals(m_dll))
            throw new BaanDLLCallException("Unknown DLL " + m_dll);
        try
        {
            File bse = m_connection.getBse();
            if ("ttdllrpt.com.get.report.data.full".equals(m_function))
                m_return = getReportDataFull(bse);
            else if ("ttdllrpt.com.get.report.data".equals(m_function))
                m_return = getReportData(bse);
            else if ("ttdllrpt.com.get.BSE_TMP".equals(m_function))
                m_return = new File(bse, "tmp").getPath();
            else if ("ttdllrpt.com.delete.file".equals(m_function))
                m_return = Long.valueOf(new File(in("filename")).delete() ? 0 : -1);
            else if ("ttdllrpt.com.get.iso.language.code".equals(m_function))
                m_return = Boolean.valueOf(getIsoLanguageCode(bse));
            else
                throw new BaanDLLCallException("Unknown function " + m_function + " in " + m_dll);
        }
        catch (ResourceException | IOException e)
        {
            throw new BaanDLLCallException(m_function + ": " + e.getMessage());
        }
    }

    private long getReportDataFull(File a_bse) throws BaanDLLCallException
    {
        if (new File(a_bse, "lib/ottdllrpt.legacy").exists())
            return 0;
        File design = designFile(a_bse);
        if (!design.isFile())
            return -1;
        StringBuilder xml = new StringBuilder("<addFiles><reportDesign>");
        appendFileInfo(xml, a_bse, design);
        String[][] kinds = { { "libraries", "library", ".rptlibrary" }, { "resources", "resource", ".properties" },
                             { "images", "image", ".png", ".gif", ".jpg", ".jpeg", ".bmp", ".svg" } };
        File[] siblings = design.getParentFile().listFiles();
        for (String[] kind : kinds)
        {
            xml.append('<').append(kind[0]).append('>');
            for (File file : siblings)
                for (int i = 2; i < kind.length; i++)
                    if (file.isFile() && file.getName().toLowerCase().endsWith(kind[i]))
                    {
                        xml.append('<').append(kind[1]).append('>');
                        appendFileInfo(xml, a_bse, file);
                        xml.append("</").append(kind[1]).append('>');
                    }
            xml.append("</").append(kind[0]).append('>');
        }
        out("o.rpt.data").setOut(xml.append("</reportDesign></addFiles>").toString());
        return 1;
    }

    private long getReportData(File a_bse) throws BaanDLLCallException
    {
        File design = designFile(a_bse);
        if (!design.isFile())
            return -1;
        out("o.updt").setOut(Long.valueOf(design.lastModified() / 1000));
        out("o.path").setOut(remotePath(a_bse, design));
        return 1;
    }

    private boolean getIsoLanguageCode(File a_bse) throws IOException, BaanDLLCallException
    {
        File language = new File(a_bse, "lib/language");
        if (!language.isFile())
            return false;
        out("o.ilan").setOut(new String(Files.readAllBytes(language.toPath()), StandardCharsets.UTF_8).trim());
        return true;
    }

    /** The design file named by "i.rpt.design" in the folder of package combination "i.pacc". */
    private File designFile(File a_bse) throws BaanDLLCallException
    {
        File folder = new File(new File(a_bse, "rpt"), in("i.pacc"));
        File design = new File(folder, in("i.rpt.design"));
        return folder.equals(design.getParentFile()) ? design : new File(folder, "");
    }

    private static String remotePath(File a_bse, File a_file)
    {
        return "${BSE}" + a_file.getPath().substring(a_bse.getPath().length());
    }

    private static void appendFileInfo(StringBuilder a_xml, File a_bse, File a_file)
    {
        a_xml.append("<name>").append(escape(a_file.getName())).append("</name><path>")
             .append(escape(remotePath(a_bse, a_file))).append("</path><lastUpdate>")
             .append(a_file.lastModified() / 1000).append("</lastUpdate>");
    }

    private static String escape(String a_text)
    {
        return a_text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String in(String a_name) throws BaanDLLCallException
    {
        Object value = parameter(a_name, "in").getValue();
        return value == null ? "" : value.toString();
    }

    private Parameter out(String a_name) throws BaanDLLCallException
    {
        return parameter(a_name, "out");
    }

    private Parameter parameter(String a_name, String a_direction) throws BaanDLLCallException
    {
        for (Parameter parameter : m_parameters)
            if (parameter.m_name.equals(a_name) && parameter.m_direction.equals(a_direction))
                return parameter;
        throw new BaanDLLCallException(m_function + ": missing " + a_direction + " parameter " + a_name);
    }
}
