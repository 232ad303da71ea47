package com.zalvono.maintenance.search;

import com.google.inject.Inject;
import com.zalvono.maintenance.InteractiveWorkflowTask;

/**
 * Keeps maintenance mode waiting at the done screen until search is active, creating the index once the server
 * answers.
 */
public class ElasticsearchInteractiveWorkflowTask extends ElasticsearchSilentModeWorkflowTask implements InteractiveWorkflowTask {
  @Inject
  public ElasticsearchInteractiveWorkflowTask(MaintenanceModeSearchService searchService) {
    super(searchService);
  }

  @Override
  public boolean isComplete() {
    return perform();
  }

  @Override
  public String stage() {
    return "/maintenance-mode-done";
  }
}
