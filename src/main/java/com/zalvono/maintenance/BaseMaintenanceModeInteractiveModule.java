package com.zalvono.maintenance;

import com.zalvono.maintenance.db.DatabaseInteractiveWorkflowTask;
import com.zalvono.maintenance.search.ElasticsearchInteractiveWorkflowTask;

import org.primeframework.mvc.guice.MVCModule;

/**
 * Base module that is used when the maintenance mode workflow needs to be run interactively.
 */
public abstract class BaseMaintenanceModeInteractiveModule extends BaseMaintenanceModeModule {
  @Override
  protected void bindTasks() {
    interactiveTasks.addBinding().to(DatabaseInteractiveWorkflowTask.class);
    interactiveTasks.addBinding().to(ElasticsearchInteractiveWorkflowTask.class);
  }

  @Override
  protected void configure() {
    super.configure();
    install(new MVCModule());
  }

  @Override
  protected boolean isInteractive() {
    return true;
  }
}
