package com.zalvono.maintenance;

/**
 * Work that a module binds to run when maintenance mode ends, before the main module boots.
 */
public interface MaintenanceModeFinalizer {
  void run() throws Exception;
}
