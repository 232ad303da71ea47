/*
 * Shared base for maintenance-mode actions: it holds the configuration, message and
 * servlet-context dependencies and adds localized errors to request scope. It also runs background
 * work on the single shared MaintenanceModeService.EXECUTOR_SERVICE at most once per action class.
 * Futures live in a map stored in the servlet context under
 * MaintenanceModeService.MaintenanceModeFutures, so repeated requests to one action find the
 * existing submission instead of queuing another. MaintenanceModeService.done() removes that map
 * when maintenance mode ends.
 */
package com.zalvono.maintenance.action;

import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.servlet.ServletContext;

import org.primeframework.mvc.action.result.annotation.Redirect;
import org.primeframework.mvc.action.result.annotation.Status;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.MessageType;
import org.primeframework.mvc.message.SimpleFieldMessage;
import org.primeframework.mvc.message.SimpleMessage;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.primeframework.mvc.message.scope.MessageScope;

/**
 * Base action for Maintenance Mode.
 * <p>
 * Note that since Maintenance Mode runs with a shared Executor Service and uses the ServletContext to store Futures, the
 * derived actions should all perform work asynchronously in a non-blocking fashion. See the behavior of the
 * execute() method below.
 */
@Redirect(uri = "/maintenance-mode-workflow")
@Status.List(
    {
        // Subclasses that return these result codes get these HTTP statuses rather than the
        // class-level redirect to /maintenance-mode-workflow.
        @Status(code = "not-allowed", status = 405),
        @Status(code = "not-implemented", status = 501),
    })
public abstract class BaseMaintenanceModeAction {
  protected final ZalvonoConfiguration configuration;

  protected final MessageProvider messageProvider;

  protected final MessageStore messageStore;

  protected final ServletContext servletContext;

  public boolean failure;

  protected BaseMaintenanceModeAction(ZalvonoConfiguration configuration, MessageProvider messageProvider,
                                      MessageStore messageStore, ServletContext servletContext) {
    this.configuration = configuration;
    this.messageProvider = messageProvider;
    this.messageStore = messageStore;
    this.servletContext = servletContext;
  }

  // The message is keyed to the form field, and its text is looked up from the code with no
  // arguments.
  protected void addFieldError(String field, String code) {
    messageStore.add(MessageScope.REQUEST, new SimpleFieldMessage(MessageType.ERROR, field, code, messageProvider.getMessage(code)));
  }

  // The values fill placeholders in the localized text; the database action, for example, passes
  // the service's error message here.
  protected void addGeneralError(String code, Object... values) {
    messageStore.add(MessageScope.REQUEST, new SimpleMessage(MessageType.ERROR, code, messageProvider.getMessage(code, values)));
  }

  // Submits only when no future is stored for this class; once one exists, later calls do nothing,
  // even after it has completed, until the futures map is removed. The single-threaded executor
  // runs submissions one at a time in order.
  protected void execute(Callable<?> callable) {
    // Do nothing if the executor service is shutdown, nobody cares anymore.
    if (MaintenanceModeService.EXECUTOR_SERVICE.isShutdown()) {
      return;
    }

    Future<?> future = getFuture();
    if (future == null) {
      setFuture(MaintenanceModeService.EXECUTOR_SERVICE.submit(callable));
    }
  }

  @SuppressWarnings("unchecked")
  protected <T> Future<T> getFuture() {
    Map<String, Future<?>> futures = getMaintenanceModeFutures();
    // The key is the simple class name plus "Future"; for example, MaintenanceModeDoneAction uses
    // "MaintenanceModeDoneActionFuture".
    String name = getClass().getSimpleName() + "Future";
    return (Future<T>) futures.get(name);
  }

  private void setFuture(Future<?> future) {
    Map<String, Future<?>> futures = getMaintenanceModeFutures();
    String name = getClass().getSimpleName() + "Future";
    futures.put(name, future);
  }

  // The map is created lazily on first use and stored in the context, so every later lookup sees
  // the same instance.
  private Map<String, Future<?>> getMaintenanceModeFutures() {
    Map<String, Future<?>> futures = (Map<String, Future<?>>) servletContext.getAttribute(MaintenanceModeService.MaintenanceModeFutures);
    if (futures == null) {
      futures = new HashMap<>();
      servletContext.setAttribute(MaintenanceModeService.MaintenanceModeFutures, futures);
    }

    return futures;
  }
}
