package com.zalvono.maintenance;

/**
 * A task that silent configuration performs at start, without a screen.
 */
public interface SilentModeWorkflowTask {
  /**
   * @return false when the task failed.
   */
  boolean perform();
}
