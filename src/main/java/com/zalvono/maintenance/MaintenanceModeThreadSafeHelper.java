/*
 * Decides whether maintenance mode can end by looking up the workflow, database service and search
 * service through the Guice injector stored under "guiceInjector" in the servlet context. When
 * both the database and search report ACTIVE, it calls MaintenanceModeService.done() and shuts
 * down the executor it was given. Both methods are static synchronized on the class, so the poller
 * and request-driven checks never run concurrently. getStage also cannot read the stage while
 * done() is replacing the context's injector.
 */
package com.zalvono.maintenance;

import com.google.inject.Injector;
import com.zalvono.maintenance.db.DatabaseStatus;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;
import com.zalvono.maintenance.search.SearchStatus;

import java.util.concurrent.ExecutorService;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The maintenance mode can consist of multiple threads. This helper synchronizes access to the database, search and
 * maintenance mode stages.
 */
public class MaintenanceModeThreadSafeHelper {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeThreadSafeHelper.class);

  /**
   * Determines if the MaintenanceModeService can finish and exit.
   *
   * @return true if the MaintenanceModeService has completed.
   */
  public static synchronized boolean areWeDoneYet(ExecutorService executorService, ServletContext servletContext) {
    Injector injector = (Injector) servletContext.getAttribute("guiceInjector");
    MaintenanceModeWorkflow workflow = injector.getInstance(MaintenanceModeWorkflow.class);
    String stage = workflow.getCurrentStage();
    // A null stage means the workflow has nothing left to do: the executor is stopped and true is
    // returned without checking the database or search.
    if (stage == null) {
      logger.debug("Workflow returned a null stage, shutdown the executor service and return.");
      executorService.shutdownNow();
      return true;
    }

    MaintenanceModeDatabaseService databaseService = injector.getInstance(MaintenanceModeDatabaseService.class);
    // The status is read without root credentials, unlike the configuration action, which passes
    // the root username and password.
    MaintenanceModeDatabaseService.DatabaseStatusResult dbResult = databaseService.determineDatabaseStatus(null, null, false);

    MaintenanceModeSearchService searchService = injector.getInstance(MaintenanceModeSearchService.class);
    // Search defaults to ACTIVE, so when search is disabled only the database decides; for
    // example, database ACTIVE with search disabled finishes maintenance mode.
    MaintenanceModeSearchService.SearchStatusResult searchResult = new MaintenanceModeSearchService.SearchStatusResult(null, SearchStatus.ACTIVE);
    if (searchService.isEnabled()) {
      searchResult = searchService.determineSearchStatus(false);
    }

    logger.debug("Database status [" + dbResult.status + "], Search status [" + searchResult.status + "]");
    if (dbResult.status == DatabaseStatus.ACTIVE && searchResult.status == SearchStatus.ACTIVE) {
      // The finally block stops the executor even if done() throws, so a scheduled poller makes no
      // further runs; the exception still propagates.
      try {
        logger.debug("Maintenance mode has completed.");
        MaintenanceModeService maintenanceModeService = injector.getInstance(MaintenanceModeService.class);
        maintenanceModeService.done();
      } finally {
        logger.debug("Shutdown the executor service.");
        executorService.shutdownNow();
      }

      return true;
    }

    // False leaves the executor running, so a periodic caller simply checks again on its next run.
    logger.debug("Maintenance mode has not yet completed.");
    return false;
  }

  public static synchronized String getStage(ServletContext servletContext) {
    Injector injector = (Injector) servletContext.getAttribute("guiceInjector");
    MaintenanceModeWorkflow workflow = injector.getInstance(MaintenanceModeWorkflow.class);
    return workflow.getCurrentStage();
  }
}
