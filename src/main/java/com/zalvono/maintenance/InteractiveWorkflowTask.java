package com.zalvono.maintenance;

/**
 * A task of the interactive workflow: its stage (the URI of its screen) is current until it is complete.
 */
public interface InteractiveWorkflowTask {
  boolean isComplete();

  String stage();
}
