package com.zalvono.maintenance.db;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The parts of a JDBC URL such as jdbc:postgresql://host:port/database or jdbc:mysql://host:port/database?options.
 * A part that can't be read is null.
 */
public class JDBCURL {
  public String database;

  public String dbType;

  public String host;

  public Integer port;

  /**
   * @return null when the URL is not a JDBC URL.
   */
  public static JDBCURL create(String url) {
    if (url == null || !url.startsWith("jdbc:")) {
      return null;
    }

    try {
      URI uri = new URI(url.substring(5));
      JDBCURL jdbcURL = new JDBCURL();
      jdbcURL.dbType = uri.getScheme();
      jdbcURL.host = uri.getHost();
      jdbcURL.port = uri.getPort() == -1 ? null : uri.getPort();
      String path = uri.getPath();
      jdbcURL.database = path == null || path.length() < 2 ? null : path.substring(1);
      return jdbcURL;
    } catch (URISyntaxException e) {
      return null;
    }
  }
}
