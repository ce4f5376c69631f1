/*
 * Provides one shared, lazily created instance, and gives the path of the log.properties file in
 * the web application's root directory as reported by ServerUtil.
 */
package com.branerix.birt.server.qbr;

import java.io.File;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public class ServerProperties {
  private static ServerProperties s_serverProperties = null;
  private static Category LOG;

  private ServerProperties() {}

  public String getLogConfigFile () {
    return ServerUtil.getFullHTMLDirectory () +
            File.separator + "log.properties";
  }

  /**
   * The class lock makes only the first caller build the instance, load the default log
   * configuration and then fetch the logger.
   */
  public static synchronized ServerProperties getInstance () {
    if (s_serverProperties == null) {
      s_serverProperties = new ServerProperties();
      // must initialize default log config before any LOG (Logger) usage
      Log4jProperties.initialize();
      LOG = Logger.getLogger (ServerProperties.class);
    }
    return s_serverProperties;
  }
}
