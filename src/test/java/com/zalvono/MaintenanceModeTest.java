/*
 * Starts the web application in Jetty with a fresh configuration file for each run and drives it
 * over HTTP. It checks both database types through the interactive screens, silent configuration
 * that first fails on missing search and then completes through the poller, and direct boot once
 * everything is ready. It also checks that maintenance-mode finalizers keep running after one of
 * them fails. Each test instance uses its own name for the database, the ordinary user and the
 * configuration file, so runs don't collide.
 */
package com.zalvono;

import com.sun.net.httpserver.HttpServer;
import com.zalvono.maintenance.MaintenanceModeFinalizer;
import com.zalvono.maintenance.MaintenanceModeModules;
import com.zalvono.maintenance.MaintenanceModeService;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.multibindings.Multibinder;
import elasticsearch.ElasticsearchStandIn;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.primeframework.mvc.servlet.ServletObjectsHolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives the web application as web.xml joins it, in Jetty, against the PostgreSQL and MariaDB servers that .ci/run
 * starts (superusers postgres/postgres and admin/admin).
 */
public class MaintenanceModeTest {
  private final HttpClient client = HttpClient.newHttpClient();

  /**
   * System.nanoTime makes the name unique per instance. The z prefix keeps it starting with a
   * letter, as a database identifier.
   */
  private final String name = "z" + System.nanoTime();

  private Server server;

  @AfterEach
  public void stop() throws Exception {
    if (server != null) {
      server.stop();
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {"postgresql", "mysql"})
  public void interactive(String type) throws Exception {
    // With no superuser credentials, silent configuration leaves the database to the screen.
    start(url(type), "");
    if (type.equals("postgresql")) {
      // A database and an ordinary user without privileges, left by an earlier run
      Injector injector = (Injector) ((WebAppContext) server.getHandler()).getServletContext().getAttribute("guiceInjector");
      injector.getInstance(MaintenanceModeDatabaseService.class).createDatabase(root(type), root(type));
      injector.getInstance(MaintenanceModeDatabaseService.class).createOrdinaryUser(root(type), root(type));
    }
    // A missing database redirects the root page into the workflow.
    assertEquals("/maintenance-mode-workflow", send("/", null));
    assertEquals("/maintenance-mode-database-configuration", send("/maintenance-mode-workflow", null));
    String form = send("/maintenance-mode-database-configuration", null);
    // The form must be prefilled with the configured names and the real path of the configuration
    // file. toRealPath also fails if start did not write the file.
    assertTrue(form.contains("value=\"" + name + "\"") && form.contains(Path.of("target", name).toRealPath().toString()), form);

    String values = "database.dbType=" + type + "&database.database=" + name + "&database.username=" + name + "&database.password=p'1";
    // Host is left out, so validation answers Required.
    assertTrue(send("/maintenance-mode-database-configuration", values + "&database.port=" + port(type)).contains("Required"));
    // Port 1 is expected to refuse the connection.
    assertTrue(send("/maintenance-mode-database-configuration", values + "&database.host=localhost&database.port=1").contains("can not be reached"));
    String good = values + "&database.host=localhost&database.port=" + port(type) + "&rootUsername=" + root(type);
    // A wrong superuser password must be rejected before anything is created.
    assertTrue(send("/maintenance-mode-database-configuration", good + "&rootPassword=wrong").contains("superuser credentials"));
    assertEquals("/maintenance-mode-workflow", send("/maintenance-mode-database-configuration", good + "&rootPassword=" + root(type)));
    assertEquals("/maintenance-mode-done", send("/maintenance-mode-workflow", null));
    // The done page shows Waiting until maintenance mode ends. It then redirects to /, which means
    // the main module has booted.
    assertEquals("/", poll("/maintenance-mode-done", "Waiting"));
    assertTrue(send("/", null).contains("The application is running"));
  }

  @Test
  public void silentThenPollerWithSearch() throws Exception {
    int searchPort = 19200;
    // Nothing listens on searchPort yet, so silent configuration fails on the search task.
    start(url("postgresql"), "database.root.username=postgres\ndatabase.root.password=postgres\nsearch.type=elasticsearch\nsearch.url=http://127.0.0.1:" + searchPort);
    assertEquals("/maintenance-mode-silent-configuration-failed", send("/", null));
    assertTrue(send("/maintenance-mode-silent-configuration-failed", null).contains("Silent configuration failed"));

    HttpServer search = ElasticsearchStandIn.start(searchPort);
    try {
      // send returns a redirect's path, so polling continues while / still redirects into a
      // /maintenance-mode page, that is, until the poller has left maintenance mode.
      assertTrue(poll("/", "/maintenance-mode").contains("The application is running"));
      // A 200 shows that the index was created during configuration.
      assertEquals(200, client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + searchPort + "/zalvono")).build(), HttpResponse.BodyHandlers.discarding()).statusCode());

      // The database and search are ready: the main module boots directly
      server.stop();
      // With no superuser credentials, the database and the index must already be active for the
      // checker to skip maintenance mode.
      start(url("postgresql"), "search.type=elasticsearch\nsearch.url=http://127.0.0.1:" + searchPort);
      assertTrue(send("/", null).contains("The application is running"));
    } finally {
      search.stop(0);
    }
  }

  @Test
  public void finalizers() throws Exception {
    ServletContext context = new ContextHandler().getServletContext();
    ServletObjectsHolder.setServletContext(context);
    List<String> ran = new ArrayList<>();
    // A plain injector is used here without Jetty. It binds two finalizers, the first of which
    // throws.
    MaintenanceModeService service = Guice.createInjector(binder -> {
      binder.bind(MaintenanceModeModules.class).toInstance(new ZalvonoMaintenanceModeModules());
      binder.bind(ServletContext.class).toInstance(context);
      Multibinder<MaintenanceModeFinalizer> finalizers = Multibinder.newSetBinder(binder, MaintenanceModeFinalizer.class);
      finalizers.addBinding().toInstance(() -> {
        throw new IllegalStateException("fails");
      });
      finalizers.addBinding().toInstance(() -> ran.add("ran"));
    }).getInstance(MaintenanceModeService.class);
    service.done();
    // The test expects the failure of the first finalizer not to stop the second, and done to
    // still publish an injector.
    assertEquals(List.of("ran"), ran);
    assertTrue(context.getAttribute("guiceInjector") != null);
  }

  private String url(String type) {
    return "jdbc:" + type + "://localhost:" + port(type) + "/" + name;
  }

  private int port(String type) {
    return type.equals("mysql") ? 3306 : 5432;
  }

  private String root(String type) {
    return type.equals("mysql") ? "admin" : "postgres";
  }

  private void start(String url, String more) throws Exception {
    Path file = Path.of("target", name);
    Files.writeString(file, "database.url=" + url + "\ndatabase.username=" + name + "\ndatabase.password=p'1\n" + more);
    // The system property is read before the environment variable, so it decides which
    // configuration file the application reads.
    System.setProperty("zalvono.configuration", file.toString());
    MaintenanceModeService.resetForTestsOnly();
    // Port 0 lets Jetty pick a free port. server.getURI later gives the one it chose.
    server = new Server(0);
    server.setHandler(new WebAppContext("src/main/webapp", "/z"));
    server.start();
  }

  /**
   * GETs the path until its answer no longer contains the waiting text, 20 seconds at most.
   */
  private String poll(String path, String waiting) throws Exception {
    String page = send(path, null);
    // The sleep sits in the update clause, so the first retry comes at once and each later one
    // follows a 500 ms pause.
    for (int i = 0; i < 40 && page.contains(waiting); i++, Thread.sleep(500)) {
      page = send(path, null);
    }
    return page;
  }

  /**
   * GET, or POST of the form values, under the context path /z: the redirect's path without it, or the page.
   */
  private String send(String path, String form) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(server.getURI().resolve("/z" + path));
    if (form != null) {
      request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
    }
    HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    // HttpClient doesn't follow redirects by default, so the Location header is visible here. Its
    // path loses the /z context: /z/maintenance-mode-done gives /maintenance-mode-done.
    return response.headers().firstValue("Location").map(location -> URI.create(location).getPath().substring(2)).orElse(response.body());
  }
}
