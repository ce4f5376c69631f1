/*
 * Keeps the servlet config given at startup and uses it to resolve the web application's root
 * directory on disk.
 */
package com.branerix.birt.server.qbr;

import java.io.File;

import javax.servlet.ServletConfig;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public class ServerUtil {
  private static Category LOG = Logger.getLogger (ServerUtil.class);
  private static ServerUtil m_instance = new ServerUtil();
  private static ServletConfig m_servletConfig = null;

  private ServerUtil() {}

  /**
   * Once a non-null config is stored, later calls leave it unchanged.
   */
  public static void setServletConfig (ServletConfig aServletConfig) {
    if (m_servletConfig == null) {
      m_servletConfig = aServletConfig;
    }
  }

  public static String getFullHTMLDirectory () {
    if (m_servletConfig == null) {
      LOG.fatal ("ServerUtil - servlet config not set");
    }
    // The real path of "/" gets a trailing separator if it lacks one, so "/srv/app" becomes
    // "/srv/app/" and callers can append file names directly.
    String dir = m_servletConfig.getServletContext ().getRealPath ("/");
    if (!dir.endsWith (File.separator))
      dir = dir + File.separator;

    return dir;
  }
}
