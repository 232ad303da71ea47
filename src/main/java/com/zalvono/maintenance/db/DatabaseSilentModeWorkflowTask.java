package com.zalvono.maintenance.db;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.SilentModeWorkflowTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With superuser credentials in the configuration file, creates the database, the ordinary user, its grants and the
 * schema as needed, as the database configuration screen does. With none, the database is left to the screen.
 */
public class DatabaseSilentModeWorkflowTask implements SilentModeWorkflowTask {
  private static final Logger logger = LoggerFactory.getLogger(DatabaseSilentModeWorkflowTask.class);

  private final ZalvonoConfiguration configuration;

  private final MaintenanceModeDatabaseService databaseService;

  @Inject
  public DatabaseSilentModeWorkflowTask(ZalvonoConfiguration configuration, MaintenanceModeDatabaseService databaseService) {
    this.configuration = configuration;
    this.databaseService = databaseService;
  }

  @Override
  public boolean perform() {
    String rootUsername = configuration.databaseRootUsername();
    String rootPassword = configuration.databaseRootPassword();
    if (rootUsername == null) {
      logger.info("No superuser credentials: the database is left to the screen.");
      return true;
    }

    // Each step moves the status on; a step that does not is caught by the limit
    MaintenanceModeDatabaseService.DatabaseStatusResult result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    for (int step = 0; step < 5 && result.status != DatabaseStatus.ACTIVE; step++) {
      String errorMessage = switch (result.status) {
        case NO_DATABASE -> databaseService.createDatabase(rootUsername, rootPassword);
        case ORDINARY_USER_MISSING -> databaseService.createOrdinaryUser(rootUsername, rootPassword);
        case ORDINARY_USER_CANNOT_CONNECT -> databaseService.grantOrdinaryUser(rootUsername, rootPassword);
        case NO_SCHEMA -> databaseService.createSchema();
        default -> "[" + result.status + "] " + result.errorMessage;
      };
      if (errorMessage != null) {
        logger.error("Silent database configuration failed: " + errorMessage);
        return false;
      }

      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    return result.status == DatabaseStatus.ACTIVE;
  }
}
