package com.zalvono.maintenance;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stages of maintenance mode: the silent tasks run once at start, the interactive tasks each keep their screen
 * current until they are complete. An injector with no interactive task (the main module's) has no stage.
 */
@Singleton
public class MaintenanceModeWorkflow {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeWorkflow.class);

  private final Set<InteractiveWorkflowTask> completed = ConcurrentHashMap.newKeySet();

  private Set<InteractiveWorkflowTask> interactiveTasks = Collections.emptySet();

  private Set<SilentModeWorkflowTask> silentTasks = Collections.emptySet();

  public String getCurrentStage() {
    return getCurrentStage(false);
  }

  /**
   * @param recheck true checks every task again; false, as every request and the poller ask, trusts a task once it was
   *                found complete.
   * @return the stage of the first task that is not complete, /maintenance-mode-done once all are, or null where no
   *     interactive task is bound.
   */
  public String getCurrentStage(boolean recheck) {
    if (interactiveTasks.isEmpty()) {
      return null;
    }

    for (InteractiveWorkflowTask task : interactiveTasks) {
      if ((recheck || !completed.contains(task)) && !task.isComplete()) {
        completed.remove(task);
        return task.stage();
      }
      completed.add(task);
    }

    return "/maintenance-mode-done";
  }

  /**
   * @return false when a silent task failed.
   */
  public boolean performSilentConfiguration() {
    for (SilentModeWorkflowTask task : silentTasks) {
      if (!task.perform()) {
        logger.error("Silent configuration task [" + task.getClass().getSimpleName() + "] failed.");
        return false;
      }
    }

    return true;
  }

  @Inject(optional = true)
  public void setInteractiveTasks(Set<InteractiveWorkflowTask> interactiveTasks) {
    this.interactiveTasks = interactiveTasks;
  }

  @Inject(optional = true)
  public void setSilentTasks(Set<SilentModeWorkflowTask> silentTasks) {
    this.silentTasks = silentTasks;
  }
}
