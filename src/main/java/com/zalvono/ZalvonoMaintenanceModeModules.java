package com.zalvono;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.util.Modules;
import com.zalvono.maintenance.BaseMaintenanceModeInitialModule;
import com.zalvono.maintenance.BaseMaintenanceModeInteractiveModule;
import com.zalvono.maintenance.BaseMaintenanceModeSilentModeModule;
import com.zalvono.maintenance.MaintenanceModeEnabledChecker;
import com.zalvono.maintenance.MaintenanceModeModules;

import org.primeframework.mvc.guice.MVCModule;

/**
 * The application's maintenance mode modules. The interactive and the main module both bind these modules, since the
 * done screen is reached from both.
 */
public class ZalvonoMaintenanceModeModules implements MaintenanceModeModules {
  @Override
  public Module initialModule() {
    return new BaseMaintenanceModeInitialModule() {
      @Override
      protected Class<? extends MaintenanceModeEnabledChecker> maintenanceModeEnabledChecker() {
        return ZalvonoMaintenanceModeEnabledChecker.class;
      }
    };
  }

  @Override
  public Module silentModeModule() {
    return new BaseMaintenanceModeSilentModeModule() {
    };
  }

  /**
   * The application has no index recovery mode of its own, so both forms are the same module.
   */
  @Override
  public Module interactiveModeModule(boolean indexRecoveryModeAvailable) {
    return Modules.combine(new BaseMaintenanceModeInteractiveModule() {
    }, this::bindModules);
  }

  @Override
  public Module mainModule() {
    return Modules.combine(new MVCModule(), this::bindModules);
  }

  private void bindModules(Binder binder) {
    binder.bind(MaintenanceModeModules.class).toInstance(this);
  }
}
