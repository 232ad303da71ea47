/*
 * Makes the database configuration screen the workflow's stage for as long as the database service
 * does not report ACTIVE. It rechecks on each call and keeps no state of its own.
 */
package com.zalvono.maintenance.db;

import com.google.inject.Inject;
import com.zalvono.maintenance.InteractiveWorkflowTask;

/**
 * The database configuration screen stays the current stage until the database is active.
 */
public class DatabaseInteractiveWorkflowTask implements InteractiveWorkflowTask {
  private final MaintenanceModeDatabaseService databaseService;

  @Inject
  public DatabaseInteractiveWorkflowTask(MaintenanceModeDatabaseService databaseService) {
    this.databaseService = databaseService;
  }

  @Override
  public boolean isComplete() {
    // With null credentials the superuser checks are skipped, so a database that exists but lacks
    // the version table answers NO_SCHEMA and keeps this screen current.
    return databaseService.determineDatabaseStatus(null, null, false).status == DatabaseStatus.ACTIVE;
  }

  @Override
  public String stage() {
    return "/maintenance-mode-database-configuration";
  }
}
