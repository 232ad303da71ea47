package com.zalvono.maintenance.search;

/**
 * The state of the search server.
 */
public enum SearchStatus {
  ACTIVE,
  DOWN,
  INDEX_MISSING
}
