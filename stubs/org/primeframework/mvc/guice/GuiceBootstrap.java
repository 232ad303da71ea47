package org.primeframework.mvc.guice;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

/**
 * Stand-in for Prime MVC (not served by any registry here): creates the Guice injector of a module.
 */
public class GuiceBootstrap {
  public static Injector initialize(Module module) {
    return Guice.createInjector(module);
  }
}
