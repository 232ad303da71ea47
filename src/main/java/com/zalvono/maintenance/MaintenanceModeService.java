package com.zalvono.maintenance;

import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.primeframework.mvc.guice.GuiceBootstrap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application service specific to maintenance mode. When maintenance mode completes, this loads the main Guice module.
 */
public class MaintenanceModeService {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeService.class);

  public static ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "Maintenance Mode Executor Thread");
    t.setDaemon(true);
    return t;
  });

  public static String MaintenanceModeFutures = "MaintenanceModeFutures";

  private final MaintenanceModeModules maintenanceModeModules;

  private final ServletContext servletContext;

  private Set<MaintenanceModeFinalizer> finalizers;

  @Inject
  public MaintenanceModeService(MaintenanceModeModules maintenanceModeModules,
                                ServletContext servletContext) {
    this.maintenanceModeModules = maintenanceModeModules;
    this.servletContext = servletContext;
  }

  /**
   * This should only be used for tests. Should not be used in production.
   */
  public static void resetForTestsOnly() throws InterruptedException {
    EXECUTOR_SERVICE.shutdown();
    EXECUTOR_SERVICE.awaitTermination(5, TimeUnit.SECONDS);
    EXECUTOR_SERVICE = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "Maintenance Mode Executor Thread");
      t.setDaemon(true);
      return t;
    });
  }

  /**
   * Invoked by the MaintenanceModeThreadSafeHelper once the database and search are both active.
   */
  public void done() {
    // Run the finalizers
    if (finalizers != null) {
      finalizers.forEach(this::runFinalizer);
    }

    logger.debug("Load the main Guice module, this should only occur once when exiting maintenance mode.");
    Injector injector = GuiceBootstrap.initialize(maintenanceModeModules.mainModule());
    servletContext.setAttribute("guiceInjector", injector);

    logger.debug("Clear any remaining Maintenance Mode futures from the servlet context.");
    servletContext.removeAttribute(MaintenanceModeFutures);

    // Clear the resource bundle cache so that messages are loaded again.
    ResourceBundle.clearCache();

    logger.debug("Done and done.");
  }

  @Inject(optional = true)
  public void setFinalizers(Set<MaintenanceModeFinalizer> finalizers) {
    this.finalizers = finalizers;
  }

  private void runFinalizer(MaintenanceModeFinalizer finalizer) {
    try {
      finalizer.run();
    } catch (Exception e) {
      logger.error("Finalizer [" + finalizer.getClass().getName() + "] failed.", e);
    }
  }
}
