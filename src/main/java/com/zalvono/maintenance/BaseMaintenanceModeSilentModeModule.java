package com.zalvono.maintenance;

import com.zalvono.maintenance.db.DatabaseSilentModeWorkflowTask;
import com.zalvono.maintenance.search.ElasticsearchSilentModeWorkflowTask;

/**
 * Base module that is used when the database and Elasticsearch configuration needs to be run automatically, without
 * interaction.
 */
public abstract class BaseMaintenanceModeSilentModeModule extends BaseMaintenanceModeModule {
  @Override
  protected void bindTasks() {
    silentTasks.addBinding().to(DatabaseSilentModeWorkflowTask.class);
    silentTasks.addBinding().to(ElasticsearchSilentModeWorkflowTask.class);
  }

  @Override
  protected boolean isInteractive() {
    return false;
  }
}
