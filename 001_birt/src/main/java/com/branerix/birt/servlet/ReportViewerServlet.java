/*
 * A servlet that renders BIRT report designs for GET and POST requests. If the request has no
 * usable __report parameter, it reads a host and port from __reportURI and opens an ERP
 * connection, using an SSO proxy ticket when ssouser is given. Through that connection it asks for
 * the ISO language and the local paths of the design and data file, closes it, and then either
 * forwards to /frameset with rewritten parameters or renders the report itself. A __report path
 * that is given must lie inside the web application's HTML folder. To render, it copies request
 * parameters into a map, turns dateTime values into Date objects, resizes a leading chart, and
 * runs the shared engine service.
 */
package com.branerix.birt.servlet;

import com.branerix.birt.server.qbr.AbstractReportDesign;
import com.branerix.birt.server.qbr.ConnectionData;
import com.branerix.birt.server.qbr.IReportDesign;
import com.branerix.birt.server.qbr.ReportDesign;
import com.branerix.birt.server.qbr.ReportDesignWithLibraries;
import com.branerix.birt.server.qbr.ReportStatusException;
import com.branerix.birt.server.qbr.ServerProperties;
import com.branerix.birt.server.qbr.ServerUtil;
import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.jca.bdeclient.JcaBdeManager;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.util.TargetService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.impl.BoundsImpl;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.exception.ViewerException;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ScalarParameterHandle;
import org.eclipse.birt.report.service.ReportEngineService;
import org.eclipse.birt.report.service.api.InputOptions;
import org.eclipse.birt.report.session.ViewingSessionUtil;

public class ReportViewerServlet extends HttpServlet
{
    private static final long         serialVersionUID               = -2297511110922622554L;

    /**
     * Names of the in and out parameters for the DLL call in getISOLocale; the in parameter is
     * sent empty and the out parameter receives the ISO code.
     */
    private static final String       PARAM_ERP_LANGUAGE_CODE        = "i.clan";
    private static final String       PARAM_ISO_LANGUAGE_CODE        = "o.ilan";

    private static final String       RPT_DLL_NAME                   = "ottdllrpt.com";
    private static final String       FUNCTION_ISO_LANGUAGE_CODE     = "ttdllrpt.com.get.iso.language.code";

    /**
     * Collects stream output in memory so renderReport can edit chart-only HTML before it is sent.
     */
    public static class StringOutputStream extends OutputStream
    {
    	StringBuffer buffer;
    	
    	public StringOutputStream()
    	{
    		buffer = new StringBuffer(2048);
    	}

    	public StringOutputStream(int size)
    	{
    		buffer = new StringBuffer(size);
    	}

    	/**
    	 * A null buffer falls back to a new one of capacity 2048; otherwise the caller's buffer is
    	 * shared and receives every write.
    	 */
    	public StringOutputStream(StringBuffer buf)
    	{
    		if (buf != null)
    			buffer = buf;
    		else
    			buffer = new StringBuffer(2048);
    	}
    	
    	/**
    	 * The int is cast straight to char with no charset decoding, so a byte value of 0xC3
    	 * becomes the single char U+00C3.
    	 */
    	public void write(int b)
    	{
    		this.buffer.append((char)b);
    	}
    	
    	public String toString()
    	{
    		return buffer.toString();
    	}

    	public int length()
    	{
    		return buffer.length();
    	}

    	public void setLength(int l)
    	{
    		buffer.setLength(l);
    	}
	}

    /**
     * Makes it possible to add new or change existing parameters
     * before the request is forwarded.
     */
    public class HttpRequestWithModifiableParameters
    		extends HttpServletRequestWrapper
    {
	     // maps String names to String[] values
        private Map<String,String[]> parameters;

        /**
         * The container's parameter map is copied into a HashMap, so setParameter never changes
         * it; the String[] values themselves are not cloned by the copy.
         */
        public HttpRequestWithModifiableParameters(HttpServletRequest request)
        {
	    	super(request);
	     	parameters = new HashMap<String,String[]>(request.getParameterMap());
        }

        /**
         * Goes through getParameterValues so values set by setParameter are seen; returns null for
         * an absent name or an empty array, otherwise only the first value.
         */
        public String getParameter(String name)
        {
	    	String returnValue = null;
	    	String[] paramArray = getParameterValues(name);
	    	if (paramArray != null  &&  paramArray.length > 0)
	        	returnValue = paramArray[0];
	    	return returnValue;
        }

        /**
         * Read-only view of the live map, so later setParameter calls still show through it.
         */
        public Map<String,String[]> getParameterMap()
        {
	     	return Collections.unmodifiableMap(parameters);
        }

        public Enumeration<String> getParameterNames()
        {
	    	return Collections.enumeration(parameters.keySet());
        }

        /**
         * Returns a fresh copy of the stored array, so callers cannot change the stored values.
         */
        public String[] getParameterValues(String name)
        {
	     	String[] result = null;
	     	String[] temp = parameters.get(name);
	     	if (temp != null)
	     	{
	        	result = new String[temp.length];
	        	System.arraycopy(temp, 0, result, 0, temp.length);
	     	}
	     	return result;
        }

        /**
         * Replaces any existing values for the name with a one-element array.
         */
        public void setParameter(String name, String value)
        {
        	String[] oneParam = { value };
			setParameter(name, oneParam);
        }

        public void setParameter(String name, String[] values)
        {
        	parameters.put(name, values);
        }
    }

    
    private static Category       LOG                       = Logger
                                                                .getLogger( ReportViewerServlet.class );

    /**
     * Created on the first renderReport call and then shared by all later requests.
     */
    private static ReportEngineService	s_engineService = null;

    /**
     * Both formats are created on first use inside a block synchronized on the class, and are only
     * used under that lock.
     */
    private static SimpleDateFormat		s_dateTimeFormat	= null;
    private static SimpleDateFormat		s_dateFormat		= null;

    @Override
	public void init(ServletConfig aServletConfig) throws ServletException
	{
		super.init(aServletConfig);

		// The config is handed to ServerUtil before ServerProperties is touched; the getInstance
		// result is discarded, and the call is made only for its effect during init.
		ServerUtil.setServletConfig(aServletConfig);

		ServerProperties.getInstance();
	}

    public void doGet(HttpServletRequest a_request, HttpServletResponse a_response) throws IOException
    {
    	handleRequest(a_request, a_response, true);
    }

    public void doPost(HttpServletRequest a_request, HttpServletResponse a_response) throws IOException
    {
    	handleRequest(a_request, a_response, false);
    }

    /**
     * Walks every request parameter and feeds either or both optional outputs. a_query receives
     * "&name=value" with both parts passed through encode, so name "a b" and value "x=1" give
     * "&a%20b=x%3D1". a_parameters receives the decoded value. Only the first value of a repeated
     * name is used.
     */
    private void handleParameters(HttpServletRequest a_request,
    								StringBuffer a_query, HashMap<String, Object> a_parameters,
    								String a_ssoUser, String a_pgt)
    {
		Enumeration<?> e = a_request.getParameterNames();

		while (e.hasMoreElements())
		{
			String name = (String)e.nextElement();
			// the container has decoded the value already
			String value = a_request.getParameter(name);

			// For SSO requests, the first "PGT_TBD" in __connParams becomes "PGT:" plus the
			// session's ticket; a value without the marker is left unchanged.
			if (a_ssoUser != null && name.equals("__connParams"))
				value = value.replaceFirst("PGT_TBD", "PGT:" + a_pgt);

			if (a_query != null)
				a_query.append("&").append(encode(name)).append("=").append(encode(value));

			if (a_parameters != null)
				a_parameters.put(name, value);
		}
    }

    private void handleRequest(HttpServletRequest a_request, HttpServletResponse a_response, boolean a_getRequest) throws IOException
    {
		// A failure to create the BIRT viewing session is only logged, and the request is still
		// processed.
		if(ViewingSessionUtil.getSession(a_request) == null)
		{
			try
			{
				ViewingSessionUtil.createSession(a_request);
			}
			catch(ViewerException e1)
			{
				LOG.error("Error creating viewing session",e1);
			}
			catch(IllegalStateException e2)
			{
				LOG.error("Error creating viewing session",e2);
			}
		}

		String reportPath = a_request.getParameter("__report");
		String locale = a_request.getParameter("__locale");

		String pt = a_request.getParameter("pt");
		String ssoUser = a_request.getParameter("ssouser");
		String casServer = a_request.getParameter("cas");

		String dataPath = null;
		String pgt = null;
		String httpsPort = a_request.getParameter("https_port");

		// The session is created if absent because the SSO proxy-granting ticket is cached in it.
		HttpSession session = a_request.getSession(true);

		if (ssoUser != null)
		{
			if (session.getAttribute("sso.pgt") == null)
			{
				// A false return means SSOServlet has already handled the response, so processing
				// stops here.
				if (!SSOServlet.sendPGTRequest(a_request, a_response, pt, session, casServer, httpsPort))
					return;
			}
			pgt = (String)session.getAttribute("sso.pgt");
		}

		HashMap<String, Object> decodedParameters = new HashMap<String, Object>();

		// A missing report path, or the literal text "null", means the design must be found
		// through the ERP connection.
		if (reportPath == null || "null".equalsIgnoreCase(reportPath))
		{
			String frameString = a_request.getParameter("__frame");
			// Boolean.valueOf gives true only for "true" in any case; a missing __frame gives
			// false.
			boolean frame = Boolean.valueOf(frameString).booleanValue();

			String reportURIString = a_request.getParameter("__reportURI");
			String reportName = a_request.getParameter("__reportName");
			String datafileName = a_request.getParameter("__dataFileName");
			String bse = a_request.getParameter("__bse");
			String packComb = a_request.getParameter("__packComb");

			// Select the report that should be shown

			if ("null".equalsIgnoreCase(datafileName))
				datafileName = null;

	    	if (reportURIString == null)
	    	{
	    		logError(a_response, new Exception("Report parameters not on url.\n" +
	    				"If you used \"Right mouse click->Export to excel\" please use toolbar buttons at top of page."));
	    		return;
	    	}

    		int lastColon = reportURIString.lastIndexOf(":");
    		String port = reportURIString.substring(lastColon + 1);
    		int portNumber = Integer.parseInt(port);
    		String host = reportURIString.substring(6, lastColon);

    		ConnectionData conData = new ConnectionData(host, bse, packComb);
    		ConnectionImpl connection = null;
	    	try
	    	{
	    		String authAlias = "";
	    		String userName = "";
	    		String userPassword = "";
	    		String activationType = "socket";
	    		int timeOut = -1;

	    		// Plain socket activation with empty credentials and a timeout of -1; the SSO
	    		// branch below overrides the type, user and password.
	    		ConnectionSpecImpl spec = new ConnectionSpecImpl(host, activationType, portNumber,
													    			authAlias, userName, userPassword, "", timeOut);

	    		if (ssoUser != null)
	    		{
	    			String serviceName = TargetService.getTargetService(host, bse);

	    			pt = SSOServlet.sendPTRequest(session, serviceName, casServer);

		    		spec.setActivationType("socket_sso");
		    		spec.setUser(ssoUser);
		    		spec.setPassword(pt);
	    		}


	    		ConnectionFactoryImpl factory = new ConnectionFactoryImpl();
	    		connection = (ConnectionImpl)factory.getConnection(spec);
	    		JcaBdeManager bdeManager = new JcaBdeManager();
	    		bdeManager.attachConnection(connection);
	    		
	    		// The ERP-supplied ISO code replaces any __locale from the request, and it is null
	    		// when the DLL call fails.
	    		locale = getISOLocale(reportURIString, bdeManager);

   				// The design with libraries is tried first; getPathOfReport may fall back to a
   				// plain ReportDesign.
   				IReportDesign reportDesign = new ReportDesignWithLibraries(reportName, locale, connection, conData);

   				reportPath = getPathOfReport(reportName, reportDesign, connection, conData);
   				dataPath = getPathOfData(reportDesign, datafileName);
   				// DS is stored even when null, that is, when no data file was named.
   				decodedParameters.put("DS", dataPath);
	    		// Closed once the paths are known, before forwarding or rendering; on an exception
	    		// the catch below closes it instead.
	    		connection.close();

		    	// In frame mode the viewer frameset gets __report and either DS or __locale, never
		    	// both, plus a millisecond timestamp as __id. A ServletException from forward
		    	// reaches the Throwable catch.
		    	if (frame)
		    	{
					HttpRequestWithModifiableParameters newRequest = new HttpRequestWithModifiableParameters(a_request);
					newRequest.setParameter("__report",  reportPath);
					if (dataPath != null)
						newRequest.setParameter("DS", dataPath);
					else
						newRequest.setParameter("__locale", locale);
					newRequest.setParameter("__id", "" + System.currentTimeMillis());
					try
					{
						getServletContext().getRequestDispatcher("/frameset").forward(newRequest, a_response);
					}
					catch(IOException e)
					{
						LOG.fatal("Forward to ViewerServlet failed " + e.getMessage());
					}
					return;
		    	}
	    	}
	    	catch (Throwable t)
	    	{
	    		// Any failure, including unknown reports, becomes an HTML error page; the
	    		// connection is closed quietly.
	    		logError(a_response, t);
	        	if (connection != null)
	        	{
	        		try
	        		{
	        			connection.close();
	        		}
	        		catch (Exception e) { }
	        	}
	        	return;
			}
		}
		else if (!AbstractReportDesign.isInsideFolder(new File(ServerUtil.getFullHTMLDirectory()),
													 new File(reportPath)))
		{
			// a design that the request names must lie in the web application's folder
			logError(a_response, new Exception("Report design is not in the folder of the web application."));
			return;
		}
		// Runs after DS was stored, so a request parameter named DS replaces the data path found
		// above.
		handleParameters(a_request, null, decodedParameters, ssoUser, pgt);

		renderReport(reportPath, locale, a_request, a_response, decodedParameters);
    }

    /**
     * Opens the design with the shared engine, sizes a leading chart to the requested width and
     * height, converts dateTime parameters, maps the locale string and renders the report. Any
     * Throwable becomes the HTML error page.
     */
    private void renderReport(String a_reportPath, String a_locale,
    							HttpServletRequest a_request, HttpServletResponse a_response,
    							Map<String, Object> a_decodedParameters)
    {
		String format = a_request.getParameter("__format");
		IReportRunnable report = null;

		try
		{
		    if (s_engineService == null)
		    {
		    	ReportEngineService.initEngineInstance(getServletContext());
	    		s_engineService = ReportEngineService.getInstance();
		    }

	   		report = s_engineService.openReportDesign(a_reportPath, null);

			ReportDesignHandle handle = (ReportDesignHandle)report.getDesignHandle();

			boolean chartOnly = false;
			// An empty body, or a missing or non-numeric width or height, throws here and ends in
			// the error page.
			if (handle.getBody().getContents().get(0) instanceof ExtendedItemHandle)
			{
				ExtendedItemHandle chart = (ExtendedItemHandle)handle.getBody().getContents().get(0);

				int width = Integer.parseInt(a_request.getParameter("width"));
				int height = Integer.parseInt(a_request.getParameter("height"));
				final double ADJUST_FACTOR = 1.33333;
				// For width 800, w = 800 / 1.33333 - 24 ≈ 576.0; height 400 gives h ≈ 276.0. The
				// item gets the raw pixel size and the chart block gets w and h.
				double w = (width / ADJUST_FACTOR) - 24;
				double h = (height / ADJUST_FACTOR) - 24;
				chart.setWidth(width + "px");
				chart.setHeight(height + "px");
				Chart realChart = (Chart)chart.getReportItem().getProperty("chart.instance");
				// Only a chart with a live instance switches output to buffered chart-only mode.
				if (realChart != null)
				{
					chartOnly = true;
					realChart.getBlock().setBounds(BoundsImpl.create(0, 0, w, h));
				}
			}

			List<?> parameterList = handle.getParameters().getContents();

			for (int i = 0; i < parameterList.size(); i++)
			{
				if (parameterList.get(i) instanceof ScalarParameterHandle)
				{
					ScalarParameterHandle param = (ScalarParameterHandle)parameterList.get(i);
					if ("dateTime".equals(param.getDataType()))
					{
						// the formats are shared by all requests, and a format is not thread-safe
						synchronized (ReportViewerServlet.class)
						{
							if (s_dateFormat == null)
							{
								s_dateFormat	  = new SimpleDateFormat("M/d/yyyy");
								s_dateTimeFormat = new SimpleDateFormat("M/d/yyyy HH:mm:ss");
							}
							try
							{
								String date = (String)a_decodedParameters.get(param.getName());
								if (date != null)
								{
									Date dateObject;
									// Values under 12 characters, such as an 8-character M/d/yyyy
									// date, use the date format; longer ones use the date-time
									// format. A value that fails to parse stays a String.
									if (date.length() < 12)
										dateObject = s_dateFormat.parse(date);
									else
										dateObject = s_dateTimeFormat.parse(date);
									a_decodedParameters.put(param.getName(), dateObject);
								}
							}
							catch (ParseException e)
							{
							}
						}
					}
				}
			}

			if (format == null)
				format = "HTML";

			// Splits on "-" and accepts one to three parts only if each has two letters, so
			// "de-DE" gives Locale("de","DE"). Anything else, such as a four-letter part or four
			// parts, keeps English.
			Locale locale = Locale.ENGLISH;
			if (a_locale != null && !a_locale.equals(""))
			{
				String[] localeParts = a_locale.split("-");
				switch (localeParts.length)
				{
					case 1:
						if (localeParts[0].length() == 2)
							locale = new Locale(localeParts[0]);
						break;
					case 2:
						if (localeParts[0].length() == 2 && localeParts[1].length() == 2)
							locale = new Locale(localeParts[0], localeParts[1]);
						break;
					case 3:
						if (localeParts[0].length() == 2 && localeParts[1].length() == 2 &&
							localeParts[2].length() == 2)
							locale = new Locale(localeParts[0], localeParts[1], localeParts[2]);
						break;
				}
			}

			OutputStream os = null;
			// Chart-only output is buffered so its body tag can be edited; otherwise the engine
			// writes straight to the response.
			if (chartOnly)
				os = new StringOutputStream();
			else
				os = a_response.getOutputStream();
			a_response.setContentType("text/html; charset=utf-8");

			InputOptions inputOptions = new InputOptions();
			inputOptions.setOption("request", a_request);
			inputOptions.setOption("locale", locale);
			inputOptions.setOption("isMasterPageContent", Boolean.FALSE);
			inputOptions.setOption("svgFlag", Boolean.FALSE);
			inputOptions.setOption("rtl", Boolean.FALSE);
			inputOptions.setOption("format", format);

	    	s_engineService.runAndRenderReport(report, os, inputOptions, a_decodedParameters,
	    													null, null, null, null, null, null);

	    	if (chartOnly)
	    	{
	    		// Inserts scroll="auto" into the first "<body class=" match; without a match the
	    		// HTML is sent unchanged.
	    		String html = os.toString();
	    		html = html.replaceFirst("<body class=", "<body scroll=\"auto\" class=");
	    		a_response.getOutputStream().print(html);
				a_response.getOutputStream().flush();
	    	}
		}
		catch (Throwable e)
		{
			logError(a_response, e);
		}
   	}

    /**
     * Writes the message and the full stack trace as preformatted HTML into the response, after
     * any output already written; an IOException from getOutputStream is ignored.
     */
    private void logError(HttpServletResponse a_response, Throwable a_throwable)
    {
		PrintStream ps = null;
		try
		{
			ps = new PrintStream(a_response.getOutputStream());
			ps.println("<html><body><pre>");
			ps.println("Can not generate the requested chart/report");
			ps.println("");
			ps.println("reason:");
			a_throwable.printStackTrace(ps);
			ps.println("</pre></body></html>");
		}
		catch (IOException e2)
		{
		}
    }

    
    /**
     * Calls the report DLL function with an empty ERP language code and an out string of up to 10
     * characters. A false return or a BaanDLLCallException yields null.
     */
    private String getISOLocale(String a_reportURI, JcaBdeManager bdeManager) throws ReportStatusException
    {
        Parameter erpLanguageCode = new Parameter(PARAM_ERP_LANGUAGE_CODE, "in");
        erpLanguageCode.setType("string");
        erpLanguageCode.setValue("");
        Parameter isoLanguageCode = new Parameter(PARAM_ISO_LANGUAGE_CODE, "out");
        isoLanguageCode.setType("string");
        isoLanguageCode.setStringLength(10);
        BaanDLLCall call = bdeManager.createDLLCall(RPT_DLL_NAME,
                FUNCTION_ISO_LANGUAGE_CODE, "boolean", 
                new Parameter[] { erpLanguageCode, isoLanguageCode });
        try {
            call.execute();

            if (!call.getReturnBooleanValue()) 		//Could not be found - end
            	return null;

            return isoLanguageCode.getStringValue();
        } 
        catch (BaanDLLCallException e) {
            LOG.error("ISOLANGUAGE - BaanDLLCallException " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the design path. If a ReportDesignWithLibraries reports STATUS_NOT_SUPPORTED, the
     * loop repeats with a plain ReportDesign; any other status is logged and rethrown. The
     * replacement design stays local, so handleRequest still passes its original design to
     * getPathOfData.
     */
    private String getPathOfReport(String a_reportName, IReportDesign reportDesign,
    								ConnectionImpl a_connection, ConnectionData a_conData)
    											throws ReportStatusException
    {
   		String path = null;
   		boolean retry = false;

		do
   		{
			retry = false;
	   		try
	   		{
	   			path = reportDesign.getReportDesignPath();
				LOG.info("Report design \"" + a_reportName + "\" successfully found - path = " + path);
	   		}
	   		catch (ReportStatusException r)
	   		{
	   			if (r.getStatus() == ReportStatusException.STATUS_NOT_SUPPORTED &&
	   				reportDesign instanceof ReportDesignWithLibraries)
	   			{
					LOG.info("Switched to old-style ReportDesign class");
					retry = true;
					reportDesign = new ReportDesign(a_reportName, a_connection, a_conData);
	   			}
	   			else
	   			{
					LOG.error("Report design \"" + a_reportName + "\" not found - status = " + r.getStatus());
					throw r;
	   			}
	   		}
   		} while (retry);

   		return path;
    }

    private String getPathOfData(IReportDesign reportDesign, String a_datafileName) throws ReportStatusException
    {
    	// With no data file name, returns null without asking the design.
    	if (a_datafileName != null)
    	{
    		LOG.info("Getting datafile \"" + a_datafileName + "\"");

    		String dataPath = reportDesign.getDataFile(a_datafileName);
    		LOG.info("Datafile\"" + a_datafileName + "\" copied");
    		LOG.info("Datapath - " + dataPath);

			return dataPath;
    	}
    	return null;
    }

    /**
     * Percent-escapes only space, '%', '&', '=' and '?'; every other char, including '+', '#' and
     * non-ASCII, passes unchanged. "a b&c" becomes "a%20b%26c", and null input returns null.
     */
    private String encode(String a_string)
    {
    	if (a_string == null)
    		return null;

    	StringBuffer encoded = new StringBuffer();
    	char[] characters = a_string.toCharArray();

    	for (int i = 0; i < characters.length; ++i)
    	{
    		char c = characters[i];
    		switch (c)
    		{
    			case ' ':
    				encoded.append("%20");
    				break;

    			case '%':
    				encoded.append("%25");
    				break;

    			case '&':
    				encoded.append("%26");
    				break;

    			case '=':
    				encoded.append("%3D");
    				break;

    			case '?':
    				encoded.append("%3F");
    				break;

    			default:
    				encoded.append(c);
    		}
    	}
    	return encoded.toString();
   }
}
