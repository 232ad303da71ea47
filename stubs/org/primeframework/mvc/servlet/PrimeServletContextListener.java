package org.primeframework.mvc.servlet;

import com.google.inject.Module;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.primeframework.mvc.guice.GuiceBootstrap;

/**
 * Stand-in for Prime MVC (not served by any registry here): boots the main module and stores its injector in the
 * servlet context as "guiceInjector".
 */
public abstract class PrimeServletContextListener implements ServletContextListener {
  @Override
  public void contextInitialized(ServletContextEvent event) {
    ServletObjectsHolder.setServletContext(event.getServletContext());
    event.getServletContext().setAttribute("guiceInjector", GuiceBootstrap.initialize(mainModule()));
  }

  protected abstract Module mainModule();
}
