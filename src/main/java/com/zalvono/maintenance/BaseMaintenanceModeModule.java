package com.zalvono.maintenance;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * Base module of the maintenance mode workflow: the subclasses bind its tasks. In interactive mode it starts the
 * poller that leaves maintenance mode once the database and search are active.
 */
public abstract class BaseMaintenanceModeModule extends AbstractModule {
  protected Multibinder<InteractiveWorkflowTask> interactiveTasks;

  protected Multibinder<SilentModeWorkflowTask> silentTasks;

  @Override
  protected void configure() {
    interactiveTasks = Multibinder.newSetBinder(binder(), InteractiveWorkflowTask.class);
    silentTasks = Multibinder.newSetBinder(binder(), SilentModeWorkflowTask.class);
    bindTasks();
    bind(MaintenanceModeWorkflow.class);
    if (isInteractive()) {
      bind(MaintenanceModePoller.class).asEagerSingleton();
    }
  }

  protected abstract void bindTasks();

  protected abstract boolean isInteractive();
}
