package com.zalvono.maintenance.search;

import com.google.inject.Inject;
import com.zalvono.maintenance.SilentModeWorkflowTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the search index where search is Elasticsearch; fails while the server is down. Search that is off counts
 * as done.
 */
public class ElasticsearchSilentModeWorkflowTask implements SilentModeWorkflowTask {
  private static final Logger logger = LoggerFactory.getLogger(ElasticsearchSilentModeWorkflowTask.class);

  private final MaintenanceModeSearchService searchService;

  @Inject
  public ElasticsearchSilentModeWorkflowTask(MaintenanceModeSearchService searchService) {
    this.searchService = searchService;
  }

  @Override
  public boolean perform() {
    if (!searchService.isEnabled()) {
      return true;
    }

    MaintenanceModeSearchService.SearchStatusResult result = searchService.determineSearchStatus(true);
    if (result.status != SearchStatus.ACTIVE) {
      logger.info("Search status [" + result.status + "]: " + result.errorMessage);
    }
    return result.status == SearchStatus.ACTIVE;
  }
}
