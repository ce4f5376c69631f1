package com.branerix.birt.server.qbr;

/**
 * Fetches report files from the ERP LN backend into the local file system and returns their local
 * paths.
 */
public interface IReportDesign
{

    /**
     * Copies the datafile, specified by "datafileName"
     * from the backend to the local report design directory.
     * Returns the name of the data file on the local filesystem
     *
     * @param datafileName
     * @return path to the local data file
     * @throws ReportStatusException
     */
    public abstract String getDataFile(String datafileName) throws ReportStatusException;

    /**
     * Copies the report design from the ERP-LN server to a local directory for
     * a given backend. Returns the absolute path to the design as a string.
     *
     * @throws ReportStatusException
     */
    public abstract String getReportDesignPath() throws ReportStatusException;

}
