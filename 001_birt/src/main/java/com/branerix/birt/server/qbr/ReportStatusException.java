package com.branerix.birt.server.qbr;

import java.util.HashMap;
import java.util.Map;

/**
 * The exception thrown if a report is unavailable on the BaaN LN system
 * or an error occurs.
 */
public class ReportStatusException extends Exception {

    /*
     * Codes returned by ottdllrpt.com.
     */

    /**
     * The report is available, and the operation succeeds.
     */
    public static int STATUS_OK = 1;

    /**
     * The report design is not present on the remote system.
     */
    public static int STATUS_DESIGN_NOT_PRESENT = -1;

    /**
     * The report design is not present on the remote system (but present in
     * the XML list of files to be fetched).
     */
    public static int STATUS_DESIGN_FILE_MISSING = -2;

    /**
     * A defined library is not present on the remote system (but present in
     * the XML list of files to be fetched).
     */
    public static int STATUS_LIBRARY_FILE_MISSING = -3;

    /**
     * A defined resource file is not present on the remote system (but present in
     * the XML list of files to be fetched).
     */
    public static int STATUS_RESOURCE_FILE_MISSING = -4;

    /**
     * Report design functionality not supported on remote system.
     */
    public static int STATUS_NOT_SUPPORTED = 0;

    /**
     * A designated status.
     */
    public static int STATUS_PARSE_ERROR = -11;

    /**
     * A designated status.
     */
    public static int STATUS_IO_ERROR = -12;

    /**
     * A designated status.
     */
    public static int STATUS_NOT_CONNECTED = -13;

    /**
     * A designated status.
     */
    public static int STATUS_DATA_NOT_COPIED = -14;

    /**
     * A designated status.
     */
    public static int STATUS_ERP_FUNCTION_EXECUTION_ERROR = -15;

    /**
     * some messages (not default)
     */
    private static Map<Integer, String> s_statusMap = new HashMap<Integer, String>();
    static {
        // Only these codes get a text prefix; STATUS_OK and unknown codes get the plain message.
        s_statusMap.put(STATUS_DESIGN_NOT_PRESENT, "Report design is unavailable on the Infor ES system");
        s_statusMap.put(STATUS_DESIGN_FILE_MISSING, "Report design is unavailable on the Infor ES system (but header is present)");
        s_statusMap.put(STATUS_LIBRARY_FILE_MISSING, "Report library is unavailable on the Infor ES system");
        s_statusMap.put(STATUS_RESOURCE_FILE_MISSING, "Report resource file is unavailable on the Infor ES system");
        s_statusMap.put(STATUS_NOT_SUPPORTED, "Report design functionality is unavailable on the Infor ES system");
        s_statusMap.put(STATUS_PARSE_ERROR, "The XML returned from the Infor ES system cannot be parsed");
        s_statusMap.put(STATUS_IO_ERROR, "Some I/O error occurred");
        s_statusMap.put(STATUS_NOT_CONNECTED, "Connection with Infor ES system not established or broken");
        s_statusMap.put(STATUS_DATA_NOT_COPIED, "File could not be copied from Infor ES system");
        s_statusMap.put(STATUS_ERP_FUNCTION_EXECUTION_ERROR, "Function execution failure on Infor ES system");
    }

    /**
     * Codes from the ERP LN DLL are 1 down to -4; the codes from -11 to -15 are set on this side.
     */
    private final int m_status;

    /**
     * C'tor. Just saves the status.
     *
     * @param a_status the status details - one of above
     */
    public ReportStatusException(int a_status) {
        m_status = a_status;
    }

    /**
     * The C'tor. Calls super and saves the status.
     *
     * @param a_message the exception message
     * @param a_cause throwable cause that can be used with 'getCause()'
     * @param a_status the status details - one of above
     */
    public ReportStatusException(String a_message, Throwable a_cause, int a_status) {
        super(a_message, a_cause);
        m_status = a_status;
    }

    /**
     * The C'tor. Calls super and saves the status.
     *
     * @param a_message the exception message
     * @param a_status the status details - one of above
     */
    public ReportStatusException(String a_message, int a_status) {
        super(a_message);
        m_status = a_status;
    }

    /**
     * The C'tor. Calls super and saves the status.
     *
     * @param a_cause throwable cause that can be used with 'getCause()'
     * @param a_status the status details - one of above
     */
    public ReportStatusException(Throwable a_cause, int a_status) {
        super(a_cause);
        m_status = a_status;
    }

    /**
     * Getter.
     *
     * @return status - not a HTTP status code
     */
    public final int getStatus() {
        return m_status;
    }

    /**
     * Getter overriden.
     */
    @Override
    public String getMessage() {

        // Gives "<status text> --- <cause message>". When the exception is built from the status
        // alone, the super message is null, so the text ends with " --- null".
        return (s_statusMap.get(m_status) != null) ? s_statusMap.get(m_status) + " --- " + super.getMessage() : super.getMessage();
    }



}
