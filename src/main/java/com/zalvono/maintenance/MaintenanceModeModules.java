package com.zalvono.maintenance;

import com.google.inject.Module;

/**
 * The Guice modules that maintenance mode boots: the initial module answers whether maintenance mode is enabled, the
 * silent mode module configures without a screen, the interactive module shows the screens and the main module is the
 * application itself.
 */
public interface MaintenanceModeModules {
  Module initialModule();

  Module silentModeModule();

  Module interactiveModeModule(boolean indexRecoveryModeAvailable);

  Module mainModule();
}
