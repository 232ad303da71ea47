package com.zalvono.maintenance;

import com.google.inject.AbstractModule;

/**
 * Base module that binds the checker used to determine if maintenance mode is enabled. This won't provide interactive
 * actions.
 */
public abstract class BaseMaintenanceModeInitialModule extends AbstractModule {
  @Override
  protected void configure() {
    bind(MaintenanceModeEnabledChecker.class).to(maintenanceModeEnabledChecker());
  }

  protected abstract Class<? extends MaintenanceModeEnabledChecker> maintenanceModeEnabledChecker();
}
