package com.zalvono;

import com.zalvono.maintenance.MaintenanceModeModules;
import com.zalvono.maintenance.servlet.MaintenanceModePrimeServletContextListener;

/**
 * The listener that web.xml registers: boots maintenance mode or the main application with the application's modules.
 */
public class ZalvonoServletContextListener extends MaintenanceModePrimeServletContextListener {
  @Override
  protected MaintenanceModeModules getMaintenanceModeModules() {
    return new ZalvonoMaintenanceModeModules();
  }
}
