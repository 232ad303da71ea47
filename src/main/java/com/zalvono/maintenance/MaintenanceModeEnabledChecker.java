package com.zalvono.maintenance;

/**
 * Decides at start whether maintenance mode is enabled or the main module boots directly.
 */
public interface MaintenanceModeEnabledChecker {
  boolean isEnabled();
}
