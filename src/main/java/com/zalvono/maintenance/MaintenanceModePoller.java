package com.zalvono.maintenance;

import com.google.inject.Inject;

import java.io.Closeable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polling thread that wakes up periodically (every 10 seconds, after an initial 5 second delay) to see if maintenance
 * mode can be exited.
 * <p>
 * This class uses the MaintenanceModeThreadSafeHelper to perform the check in a thread safe manner.
 */
public class MaintenanceModePoller implements Closeable {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModePoller.class);

  private final ScheduledExecutorService executorService;

  private final MaintenanceModeService maintenanceModeService;

  private final ServletContext servletContext;

  @Inject
  public MaintenanceModePoller(MaintenanceModeService maintenanceModeService, ServletContext servletContext) {
    this.maintenanceModeService = maintenanceModeService;
    this.servletContext = servletContext;

    executorService = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "MaintenanceModeService State Poller");
      t.setDaemon(true);
      return t;
    });

    logger.info("Poller started to Wait for configuration to be completed.");
    executorService.scheduleAtFixedRate(() -> {
      logger.debug("Wake up and check status to see if maintenance mode can be exited.");
      MaintenanceModeThreadSafeHelper.areWeDoneYet(executorService, servletContext);
    }, 5, 10, TimeUnit.SECONDS);
  }

  @Override
  public void close() {
    executorService.shutdown();
  }
}
