/*
 * Provides a local copy of a named report design, refreshed from the ERP LN backend when needed.
 * getReportDesignPath runs initDesign, which checks that the name stays inside the cache folder.
 * It then asks the backend for the design's path and last change time, keeps them in m_info, and
 * copies the design when the local copy is missing or older. The copy gets the backend's time as
 * its own, so an unchanged design is not copied again.
 */
package com.branerix.birt.server.qbr;

import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;

import java.io.File;
import java.util.Date;

public class ReportDesign extends AbstractReportDesign implements IReportDesign
{
    private static final String REPORT_DLL = "ottdllrpt.com";
    private static final String GET_DESIGN_STATUS =
        "ttdllrpt.com.get.report.data";
    private static final String DESIGN_IPARAM = "i.rpt.design";
    private static final String PACC_IPARAM = "i.pacc";
    private static final String UPDT_OPARAM = "o.updt";
    private static final String PATH_OPARAM = "o.path";
    /**
     * Set by getDesignParameters; getLocalFile and the freshness check read it, so it must be
     * filled first.
     */
    private Info m_info;

    public ReportDesign(String a_designName,
                        ConnectionImpl a_connection,
                        ConnectionData a_conData)
    {
        // The HTML directory is the cache root, so designs end up in
        // <html>/reportdesigns/<backend>/.
        this(a_designName, a_connection, a_conData,
             ServerUtil.getFullHTMLDirectory());
    }

    private ReportDesign(String a_designName, ConnectionImpl a_connection, ConnectionData a_conData,
                         String a_cacheRoot)
    {
        // An empty root gives null, so the cache path becomes the relative
        // reportdesigns/<backend>/.
        super(a_designName, a_connection, a_conData,
              StringUtil.notEmpty(a_cacheRoot) ? new File(a_cacheRoot) : null);
    }

    private void initDesign() throws ReportStatusException
    {
        // Throws before anything else if there is no connection.
        ConnectionImpl connection = getConnection();
        // the design name must denote a file inside the local design cache
        if (!isInsideFolder(getCache(),
                            new File(getCache(), replaceSeparators(String.valueOf(getDesignName())))))
        {
            // A name such as "../x" fails here with STATUS_DATA_NOT_COPIED before any backend
            // call; a null name is checked as the string "null".
            ReportStatusException ex =
                new ReportStatusException(" Design: \"" + getDesignName() + "\" Cache: \"" +
                                          getCache().getPath() + "\"", null,
                                          ReportStatusException.STATUS_DATA_NOT_COPIED);
            LOG.error(ex.getMessage());
            throw ex;
        }
        // Fills m_info; must come before newReportDesignRequired, which reads it.
        getDesignParameters(getDesignName(), connection);
        // Get the new report design if the cached one is outdated
        if (newReportDesignRequired())
            getNewDesign();
    }

    public String getReportDesignPath() throws ReportStatusException
    {
        initDesign();
        return getLocalFile(m_info).getPath();
    }

    /**
     * Parameters go in the order pacc, design, update, path, and the path output holds up to 255
     * characters. A failed call is wrapped and logged, and any return other than STATUS_OK is
     * thrown with that value as its status.
     */
    private void getDesignParameters(String a_designName,
                                     ConnectionImpl a_connection) throws ReportStatusException
    {
        // Create parameters
        Parameter designParam = new Parameter(DESIGN_IPARAM, "in");
        designParam.setType("string");
        designParam.setValue(a_designName);

        Parameter paccParam = new Parameter(PACC_IPARAM, "in");
        paccParam.setType("string");
        paccParam.setValue(getConnectionData().getPackageCombination());

        Parameter updateParam = new Parameter(UPDT_OPARAM, "out");
        updateParam.setType("i8");

        Parameter pathParam = new Parameter(PATH_OPARAM, "out");
        pathParam.setType("string");
        pathParam.setStringLength(255);

        // Create the DLL call
        BaanDLLCall call = new BaanDLLCall();
        call.attachConnection(a_connection);
        call.setDLL(REPORT_DLL);
        call.setFunction(GET_DESIGN_STATUS);
        call.setReturnType("i8");
        call.setParameters(new Parameter[] { paccParam, designParam, updateParam, pathParam });
        try
        {
            call.execute();
        }
        catch (BaanDLLCallException e)
        {
            ReportStatusException ex = wrapBaanDllException(call, e);
            LOG.error(ex.getMessage(), e);
            throw ex;
        }
        long status = call.getReturnLongValue();
        // Handle the ERP LN backend function status code
        // (any code other than STATUS_OK indicates an error)
        if (status != ReportStatusException.STATUS_OK)
        {
            ReportStatusException ex = new ReportStatusException((int) status);
            LOG.error(ex.getMessage());
            throw ex;
        }
        // Get result strings
        String path = pathParam.getStringValue();
        // An empty path is kept as returned; a ${BSE} path is resolved against the BSE folder.
        if (StringUtil.notEmpty(path))
            path = getActualPath(path);
        // Note: last modified date is in seconds, new Date expects
        // milliseconds
        m_info = new Info(a_designName, path, new Date(updateParam.getLongValue() * 1000));
    }

    /**
     * A missing local file means a copy is needed. Otherwise a copy is needed only when the cached
     * time is strictly earlier: a cached time of 1000 s against a backend time of 1200 s triggers
     * a copy, while equal times do not.
     */
    private boolean newReportDesignRequired()
    {
        File reportDesignFile = getLocalFile(m_info);
        if (reportDesignFile.exists())
        {
            Date cachedDate = new Date(reportDesignFile.lastModified());
            return cachedDate.before(m_info.getLastModified());
        }
        return true;
    }

    /**
     * copyFile throws on failure before the timestamp below is set.
     */
    private void getNewDesign() throws ReportStatusException
    {
        String source = m_info.getRemotePath();
        File destinationFile = getLocalFile(m_info);
        copyFile(source, destinationFile);
        // Give the cached design the same last modified time as on the
        // server, so it can be compared with the server's date later.
        destinationFile.setLastModified(m_info.getLastModified().getTime());
    }
}
