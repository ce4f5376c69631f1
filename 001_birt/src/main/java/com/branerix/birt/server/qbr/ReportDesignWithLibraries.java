package com.branerix.birt.server.qbr;

import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.filter.Filter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Fetches a report design and the libraries, resources and images it depends on from the ERP LN
 * system into a local cache tree, and rewrites image paths in the cached XML so they resolve
 * locally.
 */
public class ReportDesignWithLibraries extends AbstractReportDesign implements IReportDesign {

    /**
     * The BIRT design namespace; child lookups under image elements only match elements in this
     * namespace.
     */
    private static final String NAMESPACE_URI = "http://www.eclipse.org/birt/2005/design";
    private static final Category LOG = Logger.getLogger(ReportDesignWithLibraries.class);

    private static final String TAG_IMAGES = "images";
    private static final String TAG_RESOURCES = "resources";
    private static final String TAG_LIBRARIES = "libraries";
    private static final String TAG_REPORT_DESIGN = "reportDesign";

    /**
     * DLL and function called on the ERP LN system to get the report design data with its
     * dependencies.
     */
    private static final String REPORT_DLL = "ottdllrpt.com"; // report dll

    private static final String GET_DESIGN_DATA_FUNCTION = "ttdllrpt.com.get.report.data.full";

    private static final String DESIGN_IPARAM = "i.rpt.design"; // input parameter name
    private static final String PACC_IPARAM = "i.pacc"; // input parameter name
    private static final String LOCALE_IPARAM = "i.loca"; // input parameter name
    private static final String MULTILEVEL_IPARAM = "multi.level"; // input parameter name
    private static final String REPORTDATA_OPARAM = "o.rpt.data";

    /**
     * Sent as the "multi.level" input, 1 when true and 0 when false.
     */
    private static final boolean MULTILEVEL_LIBS = true;

    /**
     * Used only for the XML returned by the ERP LN call; cached design and library files go
     * through getSAXBuilder.
     */
    private SAXBuilder m_builder = createSAXBuilder();
    private final List<Info> m_infos = new ArrayList<Info>();
    private Info m_designInfo;

    private final String m_locale;
    /**
     * The cache folder of the backend, under which each call places the design's remote folder.
     */
    private final File m_cacheRoot;

    /**
     * Matches any element named "image", whatever its namespace.
     */
    private Filter m_imageFilter = new Filter() {
        @Override
        public boolean matches(Object a_object) {
            return (a_object instanceof Element) && "image".equals(((Element) a_object).getName());
        }

    };
    /**
     * Matches "list-property" elements whose name attribute is "libraries".
     */
    private Filter m_librariesFilter = new Filter() {
        @Override
        public boolean matches(Object a_object) {
            return (a_object instanceof Element)
                    && "list-property".equals(((Element) a_object).getName())
                    && "libraries".equals(((Element) a_object).getAttributeValue("name"));
        }

    };
    /**
     * Matches "property" elements whose name attribute is "fileName", which hold the library file
     * names.
     */
    private Filter m_libraryFileNameFilter = new Filter() {
        @Override
        public boolean matches(Object a_object) {
            return (a_object instanceof Element)
                    && "property".equals(((Element) a_object).getName())
                    && "fileName".equals(((Element) a_object).getAttributeValue("name"));
        }

    };

    private XMLOutputter m_outputter;
    private SAXBuilder m_saxBuilder;

    /**
     * C'tor.
     *
     * @param a_designName the ERP LN report design name, XML-ed
     * @param a_locale the report design locale
     * @param a_connection the connection with the ERP LN system
     * @param a_conData the connection data
     */
    public ReportDesignWithLibraries(
            String a_designName,
            String a_locale,
            ConnectionImpl a_connection,
            ConnectionData a_conData) {

        // The cache root is the web application's real root directory.
        this(a_designName, a_locale, a_connection, a_conData, ServerUtil.getFullHTMLDirectory());
    }

    private ReportDesignWithLibraries(
            String a_designName,
            String a_locale,
            ConnectionImpl a_connection,
            ConnectionData a_conData,
            String a_cacheRoot) {

        // An empty cache root gives a null cache directory.
        super(a_designName, a_connection, a_conData, StringUtil.notEmpty(a_cacheRoot) ? new File(a_cacheRoot) : null);
        m_locale = a_locale;
        m_cacheRoot = getCache();
    }

    /**
     * Each call runs the ERP LN call again and appends its entries to the file list, then fetches
     * only the files that are missing or outdated locally.
     */
    @Override
    public String getReportDesignPath() throws ReportStatusException {

        // Sets m_designInfo and the cache directory, so it must run before any local path is
        // worked out.
        initDesign();

    /*
     * It is checked if there are files to be fetched, i.e. if they are missing or
     * outdated on the local system.
     */
        List<Info> filesToFetch = getFilesToFetch();

        for (Info info : filesToFetch) {

        /*
         * 1. Files are placed on our OS in dir tree equal to the path on the ERP LN
         *    system, under a root cache dir.
         */
            File localFile = getLocalFile(info);
            // Recreates the remote directory structure under the cache, so relative references
            // between files keep working.
            File localFileParent = localFile.getParentFile();
            if (!localFileParent.exists()) {
                localFileParent.mkdirs();
            }

            /*
             * 2. Data is copied from the ERP LN system.
             */
            copyFile(info.getRemotePath(), localFile);

            /*
             * 3. The last-modified value is set so it can be decided to copy it again.
             */
            if (info.getLastModified() != null) {
                // The remote time becomes the local time, so infoNeedsFetch skips this file until
                // the remote copy is newer.
                localFile.setLastModified(info.getLastModified().getTime());
            }

            /*
             * 4. The special treatment of the images in report designs and libraries.
             */
            if (localFile.getName().endsWith(".rptdesign") ||
                    localFile.getName().endsWith(".rptlibrary")) {
                // Runs after setLastModified; saveXMLToLocalFile keeps the modification time, so
                // the rewrite does not trigger a new fetch.
                treatImagesSpecial(localFile);
            }
        }

        // Checked after fetching: no "reportDesign" node in the ERP LN data means there is no
        // design to return.
        if (m_designInfo == null) {
            ReportStatusException ex = new ReportStatusException(ReportStatusException.STATUS_DESIGN_NOT_PRESENT);
            LOG.error(ex.getMessage());
            throw ex;
        }

        return getLocalFile(m_designInfo).getPath();
    }

    /**
     * Go all "fileName" properties of the "libraries" list properties and treat their path.
     *
     * @param a_localFile the report design or the library
     * @throws ReportStatusException on error
     */
    private void treatLibrariesSpecial(File a_localFile) throws ReportStatusException {
        try {
            Map<Element, String> propertyFileMap = Collections.emptyMap();

            /*
             * Get the document.
             */
            Document document = getSAXBuilder().build(a_localFile);
            /*
             * Get all "list-property" of name "libraries".
             */
            @SuppressWarnings("unchecked")
            Iterator<Element> iter = document.getDescendants(m_librariesFilter);
            while (iter.hasNext()) {
                Element librariesElement = iter.next();
                /*
                 * In each there are property elements with name "fileName".
                 */
                @SuppressWarnings("unchecked")
                Iterator<Element> iterator = librariesElement.getDescendants(m_libraryFileNameFilter);
                while (iterator.hasNext()) {
                    Element propertyElement = iterator.next();

                    /*
                     * The text of the element contains the file name of the library.
                     */
                    String fileName = propertyElement.getTextTrim();

                    // The empty map is immutable, so a real map is created only when the first
                    // file name is found.
                    if (propertyFileMap.isEmpty()) {
                        propertyFileMap = new HashMap<Element, String>();
                    }

                    propertyFileMap.put(propertyElement, fileName);
                }

            }

            File parentFile = a_localFile.getParentFile();
            /*
             * Each file name is replaced by the path of the library file in the local cache.
             */
            for (Map.Entry<Element, String> entry : propertyFileMap.entrySet()) {
                Element propertyElement = entry.getKey();
                String fileName = entry.getValue();

                /*
                 * Changes to the document.
                 */
                File libraryFile = new File(parentFile, fileName);
                // The file name becomes a path relative to the folder of the file being rewritten,
                // written as a URI path.
                propertyElement.setText(libraryFile.toURI().getPath());
            }

            /*
             * The document is changed so it is saved to file.
             */
            saveXMLToLocalFile(a_localFile, document);

        } catch (JDOMException e) {
            ReportStatusException ex = new ReportStatusException(e, ReportStatusException.STATUS_PARSE_ERROR);
            LOG.error(ex.getMessage(), e);
            throw ex;
        } catch (IOException e) {
            ReportStatusException ex = new ReportStatusException(e, ReportStatusException.STATUS_IO_ERROR);
            LOG.error(ex.getMessage(), e);
            throw ex;
        }

    }

    /**
     * Go all "image" properties and treat their path.
     *
     * @param a_localFile the report design or the library
     * @throws ReportStatusException on error
     */
    private void treatImagesSpecial(File a_localFile) throws ReportStatusException {
        try {

            /*
             * Get the document.
             */
            Document document = getSAXBuilder().build(a_localFile);
            Namespace namespace = Namespace.getNamespace(NAMESPACE_URI);
            /*
             * Get all "image" descendants.
             */
            @SuppressWarnings("unchecked")
            Iterator<Element> iter = document.getDescendants(m_imageFilter);
            while (iter.hasNext()) {
                Element imageElement = iter.next();

                /*
                 * 1. In each there is a property element with name "source" and content equal to "file".
                 */
                Element propertyElement = imageElement.getChild("property", namespace);
                // Images without a "property" child are skipped; getChild returns only the first
                // "property".
                if (propertyElement == null) {
                    continue;
                }

                String nameAtt = propertyElement.getAttributeValue("name");
                if ("source".equals(nameAtt)) {

                    String propertyText = propertyElement.getTextTrim();

                    if ("file".equals(propertyText)) {
                        /*
                         * 2. In each there is an 'expression' element of 'name' 'uri' which contains the
                         * image file name.
                         */
                        Element expressionElement = imageElement.getChild("expression", namespace);
                        if (expressionElement == null) {
                            continue;
                        }
                        nameAtt = expressionElement.getAttributeValue("name");
                        if ("uri".equals(nameAtt)) {
                            /*
                             * The text of the element is changed so the correct URI is pointed.
                             */
                            String imageName = expressionElement.getTextTrim();

                            /*
                             * Changes to the document. The 'uri' property value is saved as an absolute
                             * URI of the local image file, quoted as an expression.
                             */
                            File imageFile = new File(a_localFile.getParentFile(), trimDoubleQuotes(imageName));
                            // Quotes are removed from the old value first; the new absolute file
                            // URI is written back in double quotes so it is read as a string
                            // expression.
                            expressionElement.setText("\"" + imageFile.toURI() + "\"");
                        }
                    }
                }
            }
            /*
             * The document is changed so it is saved to file.
             */
            saveXMLToLocalFile(a_localFile, document);

        } catch (JDOMException e) {
            ReportStatusException ex = new ReportStatusException(e, ReportStatusException.STATUS_PARSE_ERROR);
            LOG.error(ex.getMessage(), e);
            throw ex;
        } catch (IOException e) {
            ReportStatusException ex = new ReportStatusException(e, ReportStatusException.STATUS_IO_ERROR);
            LOG.error(ex.getMessage(), e);
            throw ex;
        }

    }

    /**
     * Changes saved file with the changed a JDOM Document.
     *
     * @param a_localFile local cache file
     * @param a_document JDOM document
     * @throws IOException on error
     */
    private void saveXMLToLocalFile(File a_localFile, Document a_document) throws IOException {
        // Read before the write, since writing the file updates its modification time.
        long savedLastModified = a_localFile.lastModified();
        FileOutputStream fos = new FileOutputStream(a_localFile);
        // Writes UTF-8 with the raw format, so the whitespace of the source XML is kept.
        OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF8");
        try (BufferedWriter writer = new BufferedWriter(osw)) {
            getXMLOutPutter().output(a_document, writer);
        }

        /*
         * The previous last-modified value is restored so the changed file is not
         * copied again.
         */
        a_localFile.setLastModified(savedLastModified);
    }

    /**
     * Gets the files to be fetched.
     *
     * @return files to the fetched
     */
    private List<Info> getFilesToFetch() {
        // Stays the shared empty list when nothing needs fetching; a real list is created only for
        // the first entry.
        List<Info> fetchList = Collections.emptyList();

        // The design comes first, so it is fetched before its libraries, resources and images.
        if (m_designInfo != null && infoNeedsFetch(m_designInfo)) {
            fetchList = new ArrayList<Info>();
            fetchList.add(m_designInfo);
        }

        for (Info info : m_infos) {
            if (infoNeedsFetch(info)) {
                if (fetchList.isEmpty()) {
                    fetchList = new ArrayList<Info>();
                }
                fetchList.add(info);
            }
        }

        return fetchList;
    }

    /**
     * Checks if given resource is missing on the local system or older that the one on the
     * ERP LN system.
     *
     * @param a_info the file info
     * @return true if fetching the file is needed
     */
    private boolean infoNeedsFetch(Info a_info) {
        String remotePath = a_info.getRemotePath();
        // Entries without a remote path are never fetched.
        if (!StringUtil.notEmpty(remotePath)) {
            return false;
        }

        File localFile = getLocalFile(a_info);
        if (!localFile.exists()) {
            return true;
        }

        Date infoDate = a_info.getLastModified();

        // A missing remote time never triggers a new fetch once a local file exists; the file is
        // fetched again only when the remote time is strictly later.
        if ((infoDate != null) && infoDate.after(new Date(localFile.lastModified()))) {
            return true;
        }

        return false;
    }

    /**
     * Calls the ERP LN function to get the report design to the local Web server.
     *
     * @throws ReportStatusException on error
     */
    private void initDesign() throws ReportStatusException {

        ConnectionImpl connection = getConnection();

        Parameter paccParam = new Parameter(PACC_IPARAM, "in");
        paccParam.setType("string");
        paccParam.setValue(getConnectionData().getPackageCombination());

        Parameter designParam = new Parameter(DESIGN_IPARAM, "in");
        designParam.setType("string");
        designParam.setValue(getDesignName());

        Parameter localeParam = new Parameter(LOCALE_IPARAM, "in");
        localeParam.setType("string");
        // A null locale is sent as an empty string.
        localeParam.setValue(m_locale == null ? "" : m_locale);

        Parameter multilevelParam = new Parameter(MULTILEVEL_IPARAM, "in");
        multilevelParam.setType("i8");
        multilevelParam.setValue(MULTILEVEL_LIBS ? 1 : 0);

        Parameter reportDataParam = new Parameter(REPORTDATA_OPARAM, "out");
        reportDataParam.setType("node");

        BaanDLLCall call = new BaanDLLCall();
        call.attachConnection(connection);
        call.setDLL(REPORT_DLL);
        call.setFunction(GET_DESIGN_DATA_FUNCTION);
        call.setReturnType("i8");
        call.setParameters(new Parameter[] {paccParam, designParam, localeParam, multilevelParam, reportDataParam});

        try {
            call.execute();
        } catch (BaanDLLCallException e) {
            ReportStatusException ex = wrapBaanDllException(call, e);
            LOG.error(ex.getMessage(), e);
            throw ex;
        }

        // Status codes are defined in ReportStatusException; success is STATUS_OK, which is 1.
        long status = call.getReturnLongValue();
        /*
         * The status OK is the 1 (not 0)
         */
        if (status != ReportStatusException.STATUS_OK) {
            // The long status is cast to int to build the exception.
            ReportStatusException ex = new ReportStatusException((int) status);
            LOG.error(ex.getMessage());
            throw ex;
        }

        /*
         * Now the data object is a hierarchical XML containing the information about
         * the report dependencies on the ERP LN system, like libraries and resources.
         */
        String xml = reportDataParam.getXMLValueAsString();

        // An empty result leaves m_designInfo as it was, so getReportDesignPath then reports the
        // design as not present.
        if (StringUtil.notEmpty(xml)) {
            try {
                Element addFilesElement = m_builder.build(new StringReader(xml)).getRootElement();

                /*
                 * Obtain the TAG_REPORT_DESIGN XML node.
                 */
                Element reportDesignElement = addFilesElement.getChild(TAG_REPORT_DESIGN);
                if (reportDesignElement != null) {
                    /*
                     * Get the report design info.
                     */
                    m_designInfo = new Info(
                            getName(reportDesignElement),
                            getRemotePath(reportDesignElement),
                            getLastModified(reportDesignElement));

                    /*
                     * Create cache subtree that mimics that one on the ERP LN system.
                     */
                    File remoteFile = new File(removePhysicalPartFromPath(m_designInfo.getRemotePath()));

                    // The cache becomes a subfolder matching the design's remote parent path. For
                    // example, a remote path ending in "a/b/x.rptdesign" gives the cache
                    // "<cache root>/a/b", however often this runs.
                    setCache(new File(m_cacheRoot, remoteFile.getParent()));

                    /*
                     * Obtain the TAG_LIBRARIES XML node.
                     */
                    Element librariesElement = reportDesignElement.getChild(TAG_LIBRARIES);
                    // Libraries, resources and images are added in the same way; missing sections
                    // are skipped.
                    if (librariesElement != null) {
                        List<Element> libraryList = librariesElement.getChildren();
                        for (Element libraryElement : libraryList) {
                            if (libraryElement != null) {
                                m_infos.add(new Info(
                                        getName(libraryElement),
                                        getRemotePath(libraryElement),
                                        getLastModified(libraryElement)));
                            }
                        }
                    }

                    /*
                     * Obtain the TAG_RESOURCES XML node.
                     */
                    Element resourcesElement = reportDesignElement.getChild(TAG_RESOURCES);
                    if (resourcesElement != null) {
                        List<Element> resourceList = resourcesElement.getChildren();
                        for (Element resourceElement : resourceList) {
                            if (resourceElement != null) {
                                m_infos.add(new Info(
                                        getName(resourceElement),
                                        getRemotePath(resourceElement),
                                        getLastModified(resourceElement)));
                            }
                        }
                    }

                    /*
                     * Obtain the TAG_IMAGES XML node.
                     */
                    Element imagesElement = reportDesignElement.getChild(TAG_IMAGES);
                    if (imagesElement != null) {
                        List<Element> imageList = imagesElement.getChildren();
                        for (Element imageElement : imageList) {
                            if (imageElement != null) {
                                m_infos.add(new Info(
                                        getName(imageElement),
                                        getRemotePath(imageElement),
                                        getLastModified(imageElement)));
                            }
                        }
                    }

                } // if present "reportDesign" node
            } catch (JDOMException e) {
                ReportStatusException ex = new ReportStatusException(e, ReportStatusException.STATUS_PARSE_ERROR);
                LOG.error(ex.getMessage(), e);
                throw ex;
            } catch (IOException e) {
                ReportStatusException ex = new ReportStatusException(e, ReportStatusException.STATUS_IO_ERROR);
                LOG.error(ex.getMessage(), e);
                throw ex;
            }
        }

    }

    /**
     * Returns null when there is no "name" child.
     */
    private String getName(Element a_element) {
        return a_element.getChildText("name");
    }

    /**
     * Returns null when there is no path, and infoNeedsFetch then never fetches the entry.
     */
    private String getRemotePath(Element a_element) {
        String remotePath = a_element.getChildText("path");
        if (StringUtil.notEmpty(remotePath)) {
            return getActualPath(remotePath);
        }
        return null;
    }

    private Date getLastModified(Element a_element) {
        /*
         * The time at which the resource was updated in Unix format (seconds).
         */
        String date = a_element.getChildText("lastUpdate");
        // Missing values and "0" mean no known time. For example, "1700000000" seconds becomes
        // 1700000000000 ms. A non-numeric value throws NumberFormatException.
        if (StringUtil.notEmpty(date) && !"0".equals(date)) {
            return new Date(Long.valueOf(date) * 1000);
        }
        return null;
    }

    /**
     * Replaces every double quote with a space and trims the result. For example, "\"img.png\""
     * becomes "img.png". Quotes inside the text turn into spaces.
     */
    private String trimDoubleQuotes(String a_string) {
        if (StringUtil.isEmpty(a_string)) {
            return a_string;
        }
        return a_string.replace("\"", " ").trim();
    }

    /**
     * Created on first use and reused after that; this is not thread-safe.
     */
    private XMLOutputter getXMLOutPutter() {
        if (m_outputter == null) {
            m_outputter = new XMLOutputter(Format.getRawFormat());
        }
        return m_outputter;
    }

    private SAXBuilder getSAXBuilder() {
        if (m_saxBuilder == null) {
            m_saxBuilder = createSAXBuilder();
        }
        return m_saxBuilder;
    }

    /**
     * Creates a SAX builder that does not resolve external entities or DTDs.
     *
     * @return the SAX builder
     */
    private static SAXBuilder createSAXBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

}
