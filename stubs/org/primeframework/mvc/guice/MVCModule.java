package org.primeframework.mvc.guice;

import com.google.inject.AbstractModule;

import javax.servlet.ServletContext;

import org.primeframework.mvc.servlet.ServletObjectsHolder;

/**
 * Stand-in for Prime MVC (not served by any registry here): binds the ServletContext that the actions are given. The
 * MessageStore and MessageProvider are bound just in time.
 */
public class MVCModule extends AbstractModule {
  @Override
  protected void configure() {
    bind(ServletContext.class).toInstance(ServletObjectsHolder.getServletContext());
  }
}
