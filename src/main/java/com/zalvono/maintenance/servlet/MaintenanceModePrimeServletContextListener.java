package com.zalvono.maintenance.servlet;

import com.google.inject.Injector;
import com.google.inject.Module;
import com.zalvono.maintenance.MaintenanceModeEnabledChecker;
import com.zalvono.maintenance.MaintenanceModeModules;
import com.zalvono.maintenance.MaintenanceModeWorkflow;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.primeframework.mvc.guice.GuiceBootstrap;
import org.primeframework.mvc.servlet.PrimeServletContextListener;
import org.primeframework.mvc.servlet.ServletObjectsHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks the Guice module Prime boots: the main module, interactive mode, or interactive mode after
 * a failed silent configuration.
 */
public abstract class MaintenanceModePrimeServletContextListener extends PrimeServletContextListener {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModePrimeServletContextListener.class);

  private Module module;

  @Override
  public void contextInitialized(ServletContextEvent event) {
    // Get the modules
    MaintenanceModeModules modules = getMaintenanceModeModules();

    ServletContext context = event.getServletContext();
    ServletObjectsHolder.setServletContext(context);

    // See if Maintenance Mode is enabled already
    Injector injector = GuiceBootstrap.initialize(modules.initialModule());
    // This injector comes from initialModule and only answers whether maintenance mode is enabled.
    // Prime never uses it.
    MaintenanceModeEnabledChecker maintenanceModeEnabledChecker = injector.getInstance(MaintenanceModeEnabledChecker.class);

    if (!maintenanceModeEnabledChecker.isEnabled()) {
      // Maintenance Mode is NOT enabled
      //  Just use the main module
      module = modules.mainModule();

      // mainModule() returns the module field, so the field is set before every
      // super.contextInitialized call.
      super.contextInitialized(event);
      return;
    }

    // Perform the silent steps
    injector = GuiceBootstrap.initialize(modules.silentModeModule());
    MaintenanceModeWorkflow workflow = injector.getInstance(MaintenanceModeWorkflow.class);

    boolean result = workflow.performSilentConfiguration();
    // On failure the context attribute makes the filter redirect to the
    // silent-configuration-failed screen.
    if (!result) {
      // Set a flag in the context
      context.setAttribute("silentConfigurationFailed", true);

      // It didn't work! Boot Maintenance Mode
      //  It'll display a screen explaining the problem
      module = modules.interactiveModeModule(false);

      super.contextInitialized(event);
      return;
    }

    // The silent steps worked
    //  Continue the workflow without enabling Index Recovery Mode
    Module interactiveModule = modules.interactiveModeModule(false);

    // Now see if the workflow is ready
    injector = GuiceBootstrap.initialize(interactiveModule);
    workflow = injector.getInstance(MaintenanceModeWorkflow.class);

    // This third injector, built from the interactive module, reports the stage.
    String stage = workflow.getCurrentStage(true);

    // Only "/maintenance-mode-done" boots the main module. Any other stage reboots interactive
    // mode with index recovery available (true), unlike the failure path, which passes false.
    if (stage.equals("/maintenance-mode-done")) {
      // It's done
      // Tell the Main module to initialize
      module = modules.mainModule();
    } else {
      // Configuration mode is still running
      //  Ask Maintenance Mode to boot it up
      //  with indexRecoveryModeAvailable = true
      module = modules.interactiveModeModule(true);
    }

    super.contextInitialized(event);
  }

  protected abstract MaintenanceModeModules getMaintenanceModeModules();

  /**
   * Returns null until contextInitialized has picked a module.
   */
  protected Module mainModule() {
    return module;
  }

  // Used for logging fatal issues
  private void fail(String message) {
    // Logs first because System.exit(1) stops the whole JVM, not just this web application.
    logger.error(message);

    // Unfortunately there's really nothing we can do in all cases.
    System.exit(1);
  }
}
