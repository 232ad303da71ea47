/*
 * Final page of maintenance mode. With no workflow stage left it returns "done", which redirects
 * to "/". On any other stage it returns "success". On "/maintenance-mode-done" it queues one
 * areWeDoneYet check on the shared executor and shows the page. Because that check receives the
 * shared executor itself, a successful check shuts it down, and later execute() calls return
 * without submitting.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeService;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;

import javax.servlet.ServletContext;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.action.result.annotation.Redirect;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Action(overridable = true)
@Redirect(code = "done", uri = "/")
public class MaintenanceModeDoneAction extends BaseMaintenanceModeAction {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeDoneAction.class);

  private final MaintenanceModeService maintenanceModeService;

  @Inject
  public MaintenanceModeDoneAction(ZalvonoConfiguration configuration, MessageProvider messageProvider,
                                   MessageStore messageStore, MaintenanceModeService maintenanceModeService,
                                   ServletContext servletContext) {
    super(configuration, messageProvider, messageStore, servletContext);
    this.maintenanceModeService = maintenanceModeService;
  }

  public String get() {
    String stage = MaintenanceModeThreadSafeHelper.getStage(servletContext);
    if (stage == null) {
      return "done";
    }

    if (!"/maintenance-mode-done".equals(stage)) {
      return "success";
    }

    // A little weird here, but this will exit Maintenance Mode once the database and search are active.
    execute(() -> MaintenanceModeThreadSafeHelper.areWeDoneYet(MaintenanceModeService.EXECUTOR_SERVICE, servletContext));
    // The queued check is not awaited, and while its future remains stored, repeated requests do
    // not queue another check.
    return "input";
  }
}
