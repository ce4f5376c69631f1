/*
 * Fetches files from an ERP LN backend into local folders for the report viewer: report designs go
 * to a per-backend cache folder, and data files go to a temporary folder under the HTML directory.
 * getDataFile asks the backend for its temp folder, copies the named file through copyFile, then
 * has the backend delete it. copyFile reads through the shared connection and re-encodes
 * .properties files as escaped ISO-8859-1 text. Subclasses use the path helpers to resolve backend
 * paths that start with ${BSE} and to place cached designs. getDataFile, like
 * ReportDesign.initDesign, first rejects names that resolve outside their target folder via
 * isInsideFolder.
 */
package com.branerix.birt.server.qbr;

import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.resource.ResourceException;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public abstract class AbstractReportDesign implements IReportDesign
{
    // hex characters for nibbles
    private static final char[] hexDigit =
    {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
        'e', 'f'
    };
    /**
     * Static, yet each constructor sets it from getClass() before the cache path is built, because
     * addSystemSpecificPathTo may log.
     */
    static Category LOG;
    private static final String REPORT_DLL = "ottdllrpt.com";
    /**
     * Prefix that getActualPath replaces with the connection's BSE path.
     */
    private static final String BSE_VAR = "${BSE}";
    /**
     * The backend's temp folder, set by getDataFile from the backend's answer.
     */
    private String m_bseTmpPath = "";
    /**
     * Folder under the cache root that holds all cached designs, one subfolder per backend.
     */
    private static final String CACHEROOT_SUFFIX = "reportdesigns";
    /**
     * Folder under the HTML directory that receives copied data files; getDataFile also uses it as
     * the boundary for its name check.
     */
    private static final String TEMPDATA_SUFFIX = "reporttmp";
    /**
     * Chunk size in bytes for the binary copy in copyFile.
     */
    private static final int BUFSIZE = 1024;
    private final ConnectionImpl m_connection;
    private final ConnectionData m_conData;
    private final String m_designName;
    /**
     * Not final, because setCache can replace the folder computed by the constructor.
     */
    private File m_cacheFile;

    /**
     * With no connection data the backend subfolder is left out, so the cache folder becomes the
     * relative path reportdesigns/ and an error is logged.
     */
    AbstractReportDesign(ConnectionImpl a_connection)
    {
        this(null, a_connection, null, null);
    }

    AbstractReportDesign(String a_designName, ConnectionImpl a_connection,
                         ConnectionData a_conData, File a_cacheRoot)
    {
        LOG = Logger.getLogger(getClass());
        m_connection = a_connection;
        m_conData = a_conData;
        m_designName = a_designName;
        // Must run after the fields above are set: it reads m_connection and m_conData to choose
        // the backend subfolder.
        m_cacheFile = addSystemSpecificPathTo(a_cacheRoot);
    }

    /**
     * Returns the path from getLocalDatafilePath, so "a-b.xml" comes back as
     * <html>/reporttmp/a_b.xml. A failing name check throws STATUS_DATA_NOT_COPIED before any
     * backend call, while a failing temp-folder query is only logged, not thrown.
     */
    public String getDataFile(String a_datafileName) throws ReportStatusException
    {
        String sourceDatafile = "";
        // the data file name must denote a file inside the local temp data folder
        File tempDataFolder = new File(ServerUtil.getFullHTMLDirectory(), TEMPDATA_SUFFIX);
        // Example: "../x.xml" resolves to <html>/x.xml, which has no ancestor equal to reporttmp,
        // so it is rejected.
        if (!isInsideFolder(tempDataFolder,
                            new File(tempDataFolder, replaceSeparators(a_datafileName))))
            throw createFileNotCopiedException(a_datafileName, tempDataFolder.getPath(), null);
        // separator in the datafilepath is dependent from the Infor LN server os (unix != windows)!!!
        String sourceFileSeparator = getSourceFileSeparator();

        // The one call object is reused: first to ask for the temp folder, later, with function,
        // parameters and return type reset, to delete the copied file.
        final BaanDLLCall dllCall = new BaanDLLCall();
        dllCall.attachConnection(m_connection);
        dllCall.setDLL(REPORT_DLL);

        dllCall.setFunction("ttdllrpt.com.get.BSE_TMP");
        dllCall.setReturnType("string");
        try
        {
	        dllCall.execute();
        }
        catch (final BaanDLLCallException e)
        {
            LOG.error("Backend DLL call \""+dllCall.getFunction()+"\" in \""+dllCall.getDLL()+"\" failed");
        }
        // Get BSE tmp path from the connection or use the old BSE path + /tmp
        m_bseTmpPath = dllCall.getReturnStringValue();
        // Example with BSE "/opt/ln/bse" and an empty answer: "/opt/ln/bse/tmp/data.xml"; with
        // "/var/tmp " returned, the trimmed "/var/tmp/data.xml".
        if ((m_bseTmpPath == null) || (m_bseTmpPath.trim().length() == 0))
        	sourceDatafile = m_conData.getBSE() + sourceFileSeparator + "tmp" + sourceFileSeparator +
        	                 a_datafileName;
        else
	        sourceDatafile = m_bseTmpPath.trim() + sourceFileSeparator + a_datafileName;

        File destinationDatafile = getLocalDatafilePath(a_datafileName);
        // The copy runs before the delete, and a failed copy throws, so the backend file is then
        // kept.
        copyFile(sourceDatafile, destinationDatafile);

        // delete the source file at the backend
        dllCall.setFunction("ttdllrpt.com.delete.file");
        Parameter dataFile = new Parameter("filename", "in");
        dataFile.setValue(sourceDatafile);
        dllCall.setParameters(new Parameter[] { dataFile } );
        dllCall.setReturnType("i8");
		try
        {
	        dllCall.execute();
	        // Negative return codes count as delete errors and are only logged; the local copy is
	        // still returned.
	        if (dllCall.getReturnLongValue() < 0)
	        {
	            LOG.error ("Cannot delete file " + sourceDatafile + " from backend (error " +
	                       dllCall.getReturnLongValue() + ")");
	        }
        }
        catch (final BaanDLLCallException e)
        {
            LOG.error("Backend DLL call \""+dllCall.getFunction()+"\" in \""+dllCall.getDLL()+"\" failed");
        }

        return destinationDatafile.getPath();
    }
    
    /**
     * Copies a backend file to a local file, creating missing parent folders. Files ending in
     * ".properties" are re-encoded line by line; all others are copied byte for byte. Both files
     * are closed again, whether the copy succeeds or fails; a backend file that cannot be opened
     * leaves the local file as it was.
     */
    final void copyFile (String a_source, File a_destinationFile)
                         throws ReportStatusException
    {
        // Only missing parents are created; a folder that cannot be created shows up as the
        // FileNotFoundException caught below.
        if (!a_destinationFile.getParentFile().exists())
            a_destinationFile.getParentFile().mkdirs();
        // Obtain files; a Nationalize file is read as text
        try (InputStream sourceDesignStream =
                    m_connection.openForRead(a_source, a_source.endsWith(".properties"));
             FileOutputStream destinationDesignStream =
                    new FileOutputStream (a_destinationFile))
        {
            // check if file is a Nationalize file
            if (a_source.endsWith(".properties"))
            {
                // Replace special UTF-8 characters with their unicodes

                BufferedReader sourceDesignReader =
                    new BufferedReader(new InputStreamReader(sourceDesignStream, "UTF-8"));
                BufferedWriter destinationDesignWriter =
                    new BufferedWriter(new OutputStreamWriter(destinationDesignStream,
                                                              "ISO-8859-1"));

                // readLine gives null at end of input; string2EscUnicode passes null and empty
                // lines through unchanged, so empty lines are still written and null ends the
                // loop.
                String buffer;
                do
                {
                    buffer = sourceDesignReader.readLine();
                    buffer = string2EscUnicode(buffer);
                    if (buffer != null)
                    {
                        destinationDesignWriter.write(buffer, 0,
                                                      buffer.length());
                        destinationDesignWriter.newLine();
                    }
                }
                while (buffer != null);
                // Closing the writer flushes its buffer; try-with-resources closes only the
                // underlying stream, so without this the buffered text would be lost.
                destinationDesignWriter.close();
            }
            else
            {
                // Copy file packet by packet
                synchronized (sourceDesignStream)
                {
                    synchronized (destinationDesignStream)
                    {
                        byte [] buffer = new byte[BUFSIZE];
                        // Copies until a read returns no bytes; -1 marks the end of the stream.
                        int cnt = sourceDesignStream.read(buffer);
                        while (cnt > 0)
                        {
                            destinationDesignStream.write (buffer, 0, cnt);
                            cnt = sourceDesignStream.read(buffer);
                        }
                    }
                }
                destinationDesignStream.close();
            }
        }
        catch (FileNotFoundException e)
        {
            // All three failure kinds map to the same STATUS_DATA_NOT_COPIED exception, which
            // createFileNotCopiedException also logs.
            throw createFileNotCopiedException(a_source,
                                               a_destinationFile.getPath(), e);
        }
        catch (IOException e)
        {
            throw createFileNotCopiedException(a_source,
                                               a_destinationFile.getPath(), e);
        }
        catch (ResourceException e)
        {
            throw createFileNotCopiedException(a_source,
                                               a_destinationFile.getPath(), e);
        }
    }
    
    /**
     * Guesses the backend separator from the BSE path. '/' is checked first, so a path with both
     * kinds counts as unix; "C:\ln\bse" gives "\", and a path with neither falls back to "/".
     */
    final String getSourceFileSeparator()
    {
	    String sourceFileSeparator = "/";

	    String bse = m_conData.getBSE();
	    // if bse contains any unix separator the path is a unix path
	    if (bse.indexOf ('/') != -1)
	        sourceFileSeparator = "/";
	    else if (bse.indexOf ('\\') != -1)
	        // if bse contains any windows separator the path is a windows path
	        sourceFileSeparator = "\\";
	    // else the backend os is not resolvable the default separator is the default
	    // right now we assume unix (which means we might not find the designs on the backend)
	    return sourceFileSeparator;
    }
    
    private static String string2EscUnicode(String a_source)
    {
        if ((a_source == null) || (a_source.length() == 0))
            return a_source;
        final int length = a_source.length();
        final StringBuffer outBuffer = new StringBuffer(length * 2);

        for (int i = 0; i < length; i++)
        {
            final char aChar = a_source.charAt(i);
            if ((aChar < 32) || (aChar > 126))
            {
                // Append escapecharacter
                outBuffer.append('\\');
                // Append unicode identifier
                outBuffer.append('u');
                // Append unicode
                outBuffer.append(toHex((aChar >> 12) & 0xF));
                outBuffer.append(toHex((aChar >> 8) & 0xF));
                outBuffer.append(toHex((aChar >> 4) & 0xF));
                outBuffer.append(toHex((aChar >> 0) & 0xF));
            }
            else
                outBuffer.append(aChar);
        }

        return outBuffer.toString();
    }

    /**
     * Masks again, so any int maps into the 16-entry table.
     */
    private static char toHex(int nibble)
    {
        return hexDigit [(nibble & 0xF)];
    }

    /**
     * Compares canonical forms, so "..", "." and symlinks are resolved before the check. It walks
     * up the file's ancestors and returns true at the first one equal to the folder. The folder is
     * not inside itself, and an IOException from canonicalization counts as outside.
     */
    public static boolean isInsideFolder(File a_folder, File a_file)
    {
        try
        {
            File folder = a_folder.getCanonicalFile();
            for (File parent = a_file.getCanonicalFile().getParentFile(); parent != null;
                 parent = parent.getParentFile())
            {
                if (parent.equals(folder))
                    return true;
            }
            return false;
        }
        catch (IOException e)
        {
            return false;
        }
    }
    
    /**
     * Builds and logs the STATUS_DATA_NOT_COPIED exception; the caller decides whether to throw
     * it.
     */
    private ReportStatusException
            createFileNotCopiedException(String a_source, String a_destination,
                                         Exception e)
    {
        ReportStatusException ex =
            new ReportStatusException(" Source: \"" + a_source +
                                      "\" Destination: \"" + a_destination +
                                      "\"", e,
                                      ReportStatusException.STATUS_DATA_NOT_COPIED);
        LOG.error(ex.getMessage(), e);
        return ex;
    }

    /**
     * Turns both '/' and '\' into the local separator, so "a/b\c" becomes a/b/c on unix and a\b\c
     * on windows.
     */
    final String replaceSeparators (String a_path)
    {
        // replace '/'
        a_path = StringUtil.replace(a_path, "/", File.separator);
        // replace '\'
        a_path = StringUtil.replace(a_path, "\\", File.separator);

        return a_path;
    }
    
    /**
     * Uses the name after '-' becomes '_', so "sales-2.xml" is stored as
     * <html>/reporttmp/sales_2.xml; a separator is added only when the HTML directory lacks a
     * trailing one.
     */
    private File getLocalDatafilePath(String datafileName)
    {
        // convert report names with '-' to '_'
	    datafileName = datafileName.replace('-', '_');
        StringBuffer sb = new StringBuffer();
        sb.append (ServerUtil.getFullHTMLDirectory());
        if (!sb.toString().endsWith (File.separator))
            sb.append (File.separator);
        sb.append (TEMPDATA_SUFFIX);
        sb.append (File.separator);
        // append datafilename
        sb.append (datafileName);
        File tempDataFile = new File (sb.toString());
        return tempDataFile;
    }
    
    /**
     * Same '-' to '_' mapping as for data files: design "ord-list.rptdesign" is cached as
     * <cache>/ord_list.rptdesign.
     */
    final File getLocalFile(Info a_info)
    {
        String name = a_info.getName();
        // convert report names with '-' to '_'
        name = name.replace('-', '_');
        return new File(getCache(), name);
    }    
    
    /**
     * Logs and throws STATUS_NOT_CONNECTED when the object was built without a connection, so
     * callers need no null check.
     */
    final ConnectionImpl getConnection() throws ReportStatusException
    {
        if (m_connection == null)
        {
            ReportStatusException ex =
                new ReportStatusException(ReportStatusException.STATUS_NOT_CONNECTED);
            LOG.error(ex.getMessage());
            throw ex;
        }
        return m_connection;
    }

    final ConnectionData getConnectionData()
    {
        return m_conData;
    }

    /**
     * Resolves a leading ${BSE} against the BSE path in local separators, with one separator at
     * the joint. BSE "/ln/bse" with "${BSE}/rpt/a" gives "/ln/bse/rpt/a", and so does "/ln/bse/"
     * with "${BSE}rpt/a". The rest of the path keeps its separators, and other paths return
     * unchanged.
     */
    final String getActualPath(String a_path)
    {
        if (StringUtil.notEmpty(a_path) && a_path.startsWith(BSE_VAR))
        {
            String sourceFileSeparator = File.separator;

            String bse = replaceSeparators(m_conData.getBSE());
            String path = a_path.substring(BSE_VAR.length());
            if (!bse.endsWith(sourceFileSeparator) &&
                !path.startsWith(sourceFileSeparator))
                bse += sourceFileSeparator;
            else if (bse.endsWith(sourceFileSeparator) &&
                     path.startsWith(sourceFileSeparator))
                path = path.substring(1);
            return bse + path;
        }
        return a_path;
    }

    final String getDesignName()
    {
        return m_designName;
    }

    final File getCache()
    {
        return m_cacheFile;
    }

    final void setCache(File a_cacheFile)
    {
        this.m_cacheFile = a_cacheFile;
    }
    
    /**
     * Any string whose second char is ':' loses its first two chars, so "C:\rpt\a" becomes
     * "\rpt\a".
     */
    final String removePhysicalPartFromPath(String a_path)
    {
        String path = a_path;
        // strip a drive letter such as "C:"
        if (StringUtil.notEmpty(path) && path.length() > 1 && path.charAt(1) == ':')
            path = path.substring(2);
        return path;
    }

    /**
     * Builds <root>/reportdesigns/<backend>/ so designs from different backends never share a
     * cache folder. With no connection or no connection data, the backend part is left out.
     */
    private File addSystemSpecificPathTo(File a_cacheRoot)
    {
        StringBuffer sb = new StringBuffer();
        // append cache directory name
        sb.append(CACHEROOT_SUFFIX);
        // append separator
        sb.append(File.separator);
        // append backendname (makeValidDirName)
        if (m_connection != null && m_conData != null)
        {
            // Example: backend "erp host" gives <root>/reportdesigns/erp_host/.
            sb.append(makeValidDirName(m_conData.getBackend()));
            sb.append(File.separator);
        }
        else
            LOG.error("Could not read ConnectionData - connection lost");

        return new File(a_cacheRoot, sb.toString());
    }
    
    /**
     * Trims, turns spaces, slashes, backslashes and colons into '_', then strips leading and
     * trailing '_'. For example, " ln:1 " gives "ln_1" and "/srv/" gives "srv"; null returns null.
     */
    public static String makeValidDirName(String a_dirname)
    {
        if (a_dirname == null)
            return null;
        // replacing spaces, slashes and colons
        String validDirName = a_dirname.trim().replace(' ', '_');
        validDirName = validDirName.replace('/', '_');
        validDirName = validDirName.replace('\\', '_');
        validDirName = validDirName.replace(':', '_');
        while (validDirName.endsWith("_"))
            validDirName =
            validDirName.substring(0, validDirName.length() - 1);
        while (validDirName.startsWith("_"))
            validDirName = validDirName.substring(1);
        return validDirName;
    }
    
    /**
     * Wraps a failed backend call as STATUS_ERP_FUNCTION_EXECUTION_ERROR with the DLL, the
     * function and the backend message. Unlike createFileNotCopiedException it does not log, so
     * callers log it themselves.
     */
    final ReportStatusException wrapBaanDllException(BaanDLLCall dllCall,
                                                     BaanDLLCallException e)
    {
        int status =
            ReportStatusException.STATUS_ERP_FUNCTION_EXECUTION_ERROR;
        // Creating ReportStatusException and passing it to the caller.
        ReportStatusException ex =
            new ReportStatusException(" DLL: \"" + dllCall.getDLL() +
                                      "\" Function: \"" +
                                      dllCall.getFunction() + "\" Errors: \n" +
                                      e.getMessage(), e, status);
        return ex;
    }
}
