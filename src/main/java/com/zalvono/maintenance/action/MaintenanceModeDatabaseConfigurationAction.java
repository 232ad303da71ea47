/*
 * Serves the database configuration stage of maintenance mode. GET fills the form with the current
 * connection settings and a freshly generated password. POST validates the form, writes
 * database.url, database.username and database.password into the configuration, and then brings
 * the database up step by step with the root credentials. Both handlers first ask
 * MaintenanceModeThreadSafeHelper for the current stage and return "success" with no work unless
 * it is "/maintenance-mode-database-configuration". "input" redisplays the form with request-scope
 * errors.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;
import com.zalvono.maintenance.db.DatabaseStatus;
import com.zalvono.maintenance.db.JDBCURL;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.control.form.annotation.FormPrepareMethod;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Action(overridable = true)
public class MaintenanceModeDatabaseConfigurationAction extends BaseMaintenanceModeAction {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeDatabaseConfigurationAction.class);

  private final MaintenanceModeDatabaseService databaseService;

  public DatabaseConfiguration database = new DatabaseConfiguration();

  /**
   * The root credentials are optional for validation; the root connection test in
   * validateAndUpdate runs only when a root username was submitted.
   */
  public String rootPassword;

  public String rootUsername;

  @Inject
  public MaintenanceModeDatabaseConfigurationAction(ZalvonoConfiguration configuration,
                                                    MessageProvider messageProvider,
                                                    MessageStore messageStore,
                                                    MaintenanceModeDatabaseService databaseService,
                                                    ServletContext servletContext) {
    super(configuration, messageProvider, messageStore, servletContext);
    this.databaseService = databaseService;
  }

  public String get() {
    String stage = MaintenanceModeThreadSafeHelper.getStage(servletContext);
    if (!"/maintenance-mode-database-configuration".equals(stage)) {
      return "success";
    }

    // A new random password is generated on every render, so reloading the page suggests a
    // different one.
    buildDatabaseConfiguration();
    return "input";
  }

  public String post() {
    String stage = MaintenanceModeThreadSafeHelper.getStage(servletContext);
    if (!"/maintenance-mode-database-configuration".equals(stage)) {
      return "success";
    }

    // To save the database properties
    if (!validateAndUpdate()) {
      // Nothing is tested against the database until the form is valid and the configuration has
      // been written.
      return "input";
    }

    // Test database connectivity once saved. Connection failures stop here; otherwise create the database, create the
    // ordinary user, grant it privileges and create the schema as needed, updating the status after each step.
    MaintenanceModeDatabaseService.DatabaseStatusResult result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    // These statuses stop processing because every later step needs a working connection.
    if (result.status == DatabaseStatus.BAD_CONNECTION ||
        result.status == DatabaseStatus.DOWN ||
        result.status == DatabaseStatus.MYSQL_DRIVER_MISSING) {
      addGeneralError("[" + result.status + "]", result.errorMessage);
      return "input";
    }

    // Each step runs only when the current status matches and re-reads the status on success, so
    // several steps can complete in one request. For example, NO_DATABASE leads to creating the
    // database, and a recheck reporting ORDINARY_USER_MISSING lets the next block run immediately.
    if (result.status == DatabaseStatus.NO_DATABASE) {
      String errorMessage = databaseService.createDatabase(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[CREATE_DATABASE_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[1] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    if (result.status == DatabaseStatus.ORDINARY_USER_MISSING) {
      String errorMessage = databaseService.createOrdinaryUser(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[CREATE_USER_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[2] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    if (result.status == DatabaseStatus.ORDINARY_USER_CANNOT_CONNECT) {
      String errorMessage = databaseService.grantOrdinaryUser(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[GRANT_USER_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[3] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    if (result.status == DatabaseStatus.NO_SCHEMA) {
      // Unlike the earlier steps, schema creation is called without the root credentials.
      String errorMessage = databaseService.createSchema();
      if (errorMessage != null) {
        addGeneralError("[CREATE_SCHEMA_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[4] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    // ACTIVE is the only status that leaves the stage with "success".
    if (result.status == DatabaseStatus.ACTIVE) {
      return "success";
    }

    // Any status still left, including one a step did not change, is reported with the status
    // itself as the message code.
    logger.error("Unexpected error is " + result.status);
    addGeneralError("[" + result.status + "]", result.errorMessage);
    return "input";
  }

  /**
   * Fills in the configuration file path shown on the form; toRealPath resolves links and throws
   * if the file cannot be resolved, and in that case the absolute path is used instead.
   */
  @FormPrepareMethod
  public void prepareForm() {
    try {
      database.configurationFile = configuration.configurationFile().toRealPath().toString();
    } catch (IOException e) {
      database.configurationFile = configuration.configurationFile().toAbsolutePath().toString();
    }
  }

  /**
   * All required fields are checked before returning, so each missing one gets its own error in
   * one pass; port is only checked for null. Returns true only after the configuration is saved
   * and any root check passes.
   */
  public boolean validateAndUpdate() {
    boolean error = false;
    if (database.host == null || database.host.isBlank()) {
      addFieldError("database.host", "[missing]database.host");
      error = true;
    }
    if (database.port == null) {
      addFieldError("database.port", "[missing]database.port");
      error = true;
    }
    if (database.database == null || database.database.isBlank()) {
      addFieldError("database.database", "[missing]database.database");
      error = true;
    }
    if (database.username == null || database.username.isBlank()) {
      addFieldError("database.username", "[missing]database.username");
      error = true;
    }
    if (database.password == null || database.password.isBlank()) {
      addFieldError("database.password", "[missing]database.password");
      error = true;
    }

    if (error) {
      return false;
    }

    String url = "jdbc:" + database.dbType + "://" + database.host + ":" + database.port + "/" + database.database;

    // MySQL gets additional URL parameters, including the SSL settings.
    if (database.dbType.equals("mysql")) {
      // For mysql without SSL the URL then ends in
      // "/app?serverTimezone=UTC&useSSL=false&allowPublicKeyRetrieval=true".
      url += "?serverTimezone=UTC";
      if (database.ssl) {
        url += "&useSSL=true&verifyServerCertificate=true&allowPublicKeyRetrieval=true";
      } else {
        url += "&useSSL=false&allowPublicKeyRetrieval=true";
      }
    }

    // Remove configuration value for database.user if it exists.
    String deprecatedKey = "database.user";
    // The old key is deleted before the update is attempted, so it is gone even when the update
    // below fails.
    if (configuration.properties().containsKey(deprecatedKey)) {
      configuration.delete(deprecatedKey);
    }

    Map<String, Object> properties = new HashMap<>();
    properties.put("database.url", url);
    properties.put("database.username", database.username);
    properties.put("database.password", database.password);

    // A false result from the configuration update is reported as a general error and the form is
    // redisplayed.
    if (!configuration.update(properties)) {
      addGeneralError("[configuration-error]");
      return false;
    }

    // Root credentials are tested only after the new settings are saved, so a failed root test
    // still leaves the updated configuration in place.
    if (rootUsername != null && !databaseService.testRootConnection(rootUsername, rootPassword)) {
      addGeneralError("[connection-failed-superuser-credentials]");
      return false;
    }

    return true;
  }

  /**
   * Thirty-two random bytes encode to 43 URL-safe Base64 characters without padding.
   */
  private void buildDatabaseConfiguration() {
    SecureRandom random = new SecureRandom();
    byte[] buf = new byte[32];
    random.nextBytes(buf);
    database.password = Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
    database.username = configuration.databaseUsername();

    // When the configured URL cannot be parsed, host, port, type and database stay unset and the
    // user must enter them.
    JDBCURL jdbcUrl = JDBCURL.create(configuration.databaseURL());
    if (jdbcUrl != null) {
      database.port = jdbcUrl.port;
      database.host = jdbcUrl.host;
      database.dbType = jdbcUrl.dbType;
      database.database = jdbcUrl.database;
    }
  }

  /**
   * Form-bound values; ssl defaults to false, which selects the non-SSL MySQL parameters.
   */
  public static class DatabaseConfiguration {
    public String configurationFile;

    public String database;

    public String dbType;

    public String host;

    public String password;

    public Integer port;

    public boolean ssl;

    public String username;
  }
}
