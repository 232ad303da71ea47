package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;

import javax.servlet.ServletContext;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.action.result.annotation.Redirect;

/**
 * Sends the browser on to the screen of the workflow's current stage, or to / when no stage is pending.
 */
@Action
@Redirect(uri = "${stage}")
public class MaintenanceModeWorkflowAction {
  private final ServletContext servletContext;

  public String stage;

  @Inject
  public MaintenanceModeWorkflowAction(ServletContext servletContext) {
    this.servletContext = servletContext;
  }

  public String get() {
    stage = MaintenanceModeThreadSafeHelper.getStage(servletContext);
    if (stage == null) {
      stage = "/";
    }
    return "success";
  }
}
