/*
 * Answers the startup question of whether maintenance mode must run by asking the database
 * service, and, where search is configured as Elasticsearch, the search service, for their current
 * status. It only reads status and never creates anything.
 */
package com.zalvono;

import com.google.inject.Inject;
import com.zalvono.maintenance.MaintenanceModeEnabledChecker;
import com.zalvono.maintenance.db.DatabaseStatus;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;
import com.zalvono.maintenance.search.SearchStatus;

/**
 * Maintenance mode is enabled while the database, or search where it is on, is not active.
 */
public class ZalvonoMaintenanceModeEnabledChecker implements MaintenanceModeEnabledChecker {
  private final MaintenanceModeDatabaseService databaseService;

  private final MaintenanceModeSearchService searchService;

  @Inject
  public ZalvonoMaintenanceModeEnabledChecker(MaintenanceModeDatabaseService databaseService,
                                              MaintenanceModeSearchService searchService) {
    this.databaseService = databaseService;
    this.searchService = searchService;
  }

  @Override
  public boolean isEnabled() {
    // The database is checked with no superuser credentials and no privilege check, so only the
    // ordinary user's connection and the version table count. Search is asked only when the
    // database is already ACTIVE, and with false, so a missing index is reported, not created.
    return databaseService.determineDatabaseStatus(null, null, false).status != DatabaseStatus.ACTIVE ||
        (searchService.isEnabled() && searchService.determineSearchStatus(false).status != SearchStatus.ACTIVE);
  }
}
