/*
 * Redirects every request to a maintenance-mode page while the maintenance workflow reports a
 * current stage, otherwise handing it to the normal Prime filter. init reads the comma-separated
 * allowed prefixes once, then doFilter asks filterRequest per request, which exempts those
 * prefixes and maintenance URIs before consulting the workflow obtained from the Guice injector in
 * the servlet context.
 */
package com.zalvono.maintenance.servlet;

import com.google.inject.Injector;
import com.zalvono.maintenance.MaintenanceModeWorkflow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.primeframework.mvc.servlet.PrimeFilter;

public class MaintenanceModePrimeFilter extends PrimeFilter {
  /**
   * Stays empty when the allowedRequestPrefixes init parameter is absent, so no prefix is exempt.
   */
  private List<String> allowedPrefixes = Collections.emptyList();

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException {
    if (filterRequest(request)) {
      try {
        Boolean silentConfigurationFailed = (Boolean) request.getServletContext().getAttribute("silentConfigurationFailed");
        // The attribute may be unset, so null counts as not failed.
        if (silentConfigurationFailed != null && silentConfigurationFailed) {
          ((HttpServletResponse) response).sendRedirect(((HttpServletRequest) request).getContextPath() + "/maintenance-mode-silent-configuration-failed");
        } else {
          ((HttpServletResponse) response).sendRedirect(((HttpServletRequest) request).getContextPath() + "/maintenance-mode-workflow");
        }
      } catch (IOException e) {
        // Wrapped because doFilter declares only ServletException.
        throw new ServletException(e);
      }
    } else {
      super.doFilter(request, response, chain);
    }
  }

  @Override
  public void init(FilterConfig filterConfig) {
    super.init(filterConfig);

    String value = filterConfig.getInitParameter("allowedRequestPrefixes");
    if (value != null) {
      StringTokenizer tokenizer = new StringTokenizer(value, ",");
      // Tokens are trimmed, so "/css, /js" yields "/css" and "/js".
      allowedPrefixes = new ArrayList<>(tokenizer.countTokens());
      while (tokenizer.hasMoreTokens()) {
        allowedPrefixes.add(tokenizer.nextToken().trim());
      }
    }
  }

  private boolean filterRequest(ServletRequest request) {
    String uri = ((HttpServletRequest) request).getRequestURI();
    String contextPath = ((HttpServletRequest) request).getContextPath();

    // Prefixes are relative to the context path: with context "/app", prefix "/css" exempts
    // "/app/css/site.css".
    if (allowedPrefixes.stream().anyMatch(prefix -> uri.startsWith(contextPath + prefix))) {
      return false;
    }

    // Allow any maintenance mode code
    if (uri.startsWith(contextPath + "/maintenance-mode")) {
      return false;
    }

    // A fresh workflow instance is fetched on each non-exempt request, so the stage is re-read
    // every time.
    Injector injector = (Injector) request.getServletContext().getAttribute("guiceInjector");
    MaintenanceModeWorkflow workflow = injector.getInstance(MaintenanceModeWorkflow.class);

    // A null stage means no maintenance step is pending and the request proceeds normally.
    String stage = workflow.getCurrentStage();

    // The configuration stage is in operation
    // Keep forcing the user towards the maintenance mode screens,
    //  as it's unsafe for the rest of the app to work
    return stage != null;
  }
}
