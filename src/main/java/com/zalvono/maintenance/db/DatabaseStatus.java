package com.zalvono.maintenance.db;

/**
 * The state of the configured database, in the order that the configuration walks them.
 */
public enum DatabaseStatus {
  ACTIVE,
  BAD_CONNECTION,
  DOWN,
  MYSQL_DRIVER_MISSING,
  NO_DATABASE,
  ORDINARY_USER_MISSING,
  ORDINARY_USER_CANNOT_CONNECT,
  NO_SCHEMA
}
