package org.primeframework.mvc.servlet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for Prime MVC (not served by any registry here): holds the ServletContext and the request being handled.
 */
public class ServletObjectsHolder {
  private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();

  private static ServletContext servletContext;

  public static ServletContext getServletContext() {
    return servletContext;
  }

  public static void setServletContext(ServletContext context) {
    servletContext = context;
  }

  public static HttpServletRequest getServletRequest() {
    return request.get();
  }

  public static void setServletRequest(HttpServletRequest servletRequest) {
    request.set(servletRequest);
  }
}
