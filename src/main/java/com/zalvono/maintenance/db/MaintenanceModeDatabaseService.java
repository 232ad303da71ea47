/*
 * Reads the JDBC URL, user names and passwords from ZalvonoConfiguration on every call, so a newly
 * saved configuration takes effect without a new instance. determineDatabaseStatus reports the
 * first missing step it finds, in the order NO_DATABASE, ORDINARY_USER_MISSING,
 * ORDINARY_USER_CANNOT_CONNECT, NO_SCHEMA. A caller fixes that step with the matching create or
 * grant method and then asks again. Superuser work connects to the server rather than to the
 * configured database, since that database may not exist yet. Ordinary-user work uses the
 * configured URL unchanged.
 */
package com.zalvono.maintenance.db;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the state of the configured database (PostgreSQL or MySQL) and creates what is missing: the database, the
 * ordinary user, its grants and the schema. The create methods return null, or the error message.
 */
public class MaintenanceModeDatabaseService {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeDatabaseService.class);

  private final ZalvonoConfiguration configuration;

  @Inject
  public MaintenanceModeDatabaseService(ZalvonoConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * Checks as the superuser, where credentials are given, that the database and the ordinary user exist, then as the
   * ordinary user that it connects and the schema exists.
   *
   * @param checkPrivileges true also checks, where the schema is missing, that the ordinary user may create it, and
   *                        answers ORDINARY_USER_CANNOT_CONNECT where it may not; false answers NO_SCHEMA at once.
   */
  public DatabaseStatusResult determineDatabaseStatus(String rootUsername, String rootPassword, boolean checkPrivileges) {
    JDBCURL jdbcURL = jdbcURL();
    if (jdbcURL == null || jdbcURL.database == null) {
      return new DatabaseStatusResult("Unable to read the database URL [" + configuration.databaseURL() + "]", DatabaseStatus.BAD_CONNECTION);
    }

    // Only MySQL loads its driver by name here, so a missing driver class gets its own status
    // before any connection is tried.
    if ("mysql".equals(jdbcURL.dbType)) {
      try {
        Class.forName("com.mysql.cj.jdbc.Driver");
      } catch (ClassNotFoundException e) {
        return new DatabaseStatusResult(e.getMessage(), DatabaseStatus.MYSQL_DRIVER_MISSING);
      }
    }

    boolean postgres = postgres();
    // With no superuser name, as the enabled checker and the interactive task call it, the
    // existence checks are skipped and the status rests on the ordinary user alone.
    if (rootUsername != null) {
      try (Connection connection = rootConnection(rootUsername, rootPassword)) {
        // MySQL lists its databases as schemata in information_schema. Either query returns a row
        // only when the name matches, so null means missing.
        if (queryFirst(connection, postgres ? "SELECT 1 FROM pg_database WHERE datname = ?" : "SELECT 1 FROM information_schema.schemata WHERE schema_name = ?", jdbcURL.database) == null) {
          return new DatabaseStatusResult(null, DatabaseStatus.NO_DATABASE);
        }
        if (queryFirst(connection, postgres ? "SELECT 1 FROM pg_roles WHERE rolname = ?" : "SELECT 1 FROM mysql.user WHERE user = ?", configuration.databaseUsername()) == null) {
          return new DatabaseStatusResult(null, DatabaseStatus.ORDINARY_USER_MISSING);
        }
      } catch (SQLException e) {
        return failure(e, DatabaseStatus.BAD_CONNECTION);
      }
    }

    Connection connection;
    try {
      // Opening the connection outside the try-with-resources below lets a login failure map to
      // ORDINARY_USER_CANNOT_CONNECT, while later failures map to BAD_CONNECTION.
      connection = ordinaryConnection();
    } catch (SQLException e) {
      return failure(e, DatabaseStatus.ORDINARY_USER_CANNOT_CONNECT);
    }

    // Naming the already open connection in the resource list closes it on every return path.
    try (connection; Statement statement = connection.createStatement()) {
      try {
        // Any failure of this query, not only a missing table, falls through to the schema checks
        // below.
        statement.executeQuery("SELECT version FROM version").close();
        return new DatabaseStatusResult(null, DatabaseStatus.ACTIVE);
      } catch (SQLException e) {
        logger.debug("No schema: " + e.getMessage());
      }

      // The query returns a row only when the current schema grants CREATE. The check runs only on
      // PostgreSQL, so MySQL goes straight to NO_SCHEMA.
      if (checkPrivileges && postgres && queryFirst(connection, "SELECT 1 WHERE has_schema_privilege(current_schema(), 'CREATE')") == null) {
        return new DatabaseStatusResult("The ordinary user may not create the schema.", DatabaseStatus.ORDINARY_USER_CANNOT_CONNECT);
      }
      return new DatabaseStatusResult(null, DatabaseStatus.NO_SCHEMA);
    } catch (SQLException e) {
      return failure(e, DatabaseStatus.BAD_CONNECTION);
    }
  }

  /**
   * Any SQLException, whether a wrong password or an unreachable server, gives false.
   */
  public boolean testRootConnection(String rootUsername, String rootPassword) {
    try (Connection ignored = rootConnection(rootUsername, rootPassword)) {
      return true;
    } catch (SQLException e) {
      logger.info("Superuser connection failed: " + e.getMessage());
      return false;
    }
  }

  public String createDatabase(String rootUsername, String rootPassword) {
    // The database name comes from the URL's path and is quoted as an identifier, since DDL can't
    // take it as a parameter.
    return executeAsRoot(rootUsername, rootPassword, "CREATE DATABASE " + quote(jdbcURL().database));
  }

  public String createOrdinaryUser(String rootUsername, String rootPassword) {
    String user = quote(configuration.databaseUsername());
    // The password is the one bound value: on PostgreSQL executeAsRoot writes it in as a literal,
    // on MySQL it is a prepared parameter. MySQL users are created for any host, '%'.
    return executeAsRoot(rootUsername, rootPassword, postgres() ? "CREATE ROLE " + user + " LOGIN PASSWORD ?" : "CREATE USER " + user + "@'%' IDENTIFIED BY ?", configuration.databasePassword());
  }

  /**
   * PostgreSQL makes the ordinary user the database's owner, so that it may create the schema; MySQL grants it all.
   */
  public String grantOrdinaryUser(String rootUsername, String rootPassword) {
    String database = quote(jdbcURL().database);
    String user = quote(configuration.databaseUsername());
    return executeAsRoot(rootUsername, rootPassword, postgres() ? "ALTER DATABASE " + database + " OWNER TO " + user : "GRANT ALL PRIVILEGES ON " + database + ".* TO " + user + "@'%'");
  }

  /**
   * Runs the schema file of the database type as the ordinary user.
   */
  public String createSchema() {
    // The resource name resolves relative to this class's package, so postgresql.sql or mysql.sql
    // must sit beside it. A missing resource throws NullPointerException, which the catch below
    // does not take.
    String resource = jdbcURL().dbType + ".sql";
    try (InputStream stream = Objects.requireNonNull(getClass().getResourceAsStream(resource), resource);
         Connection connection = ordinaryConnection();
         Statement statement = connection.createStatement()) {
      // The file is split at every semicolon, and blank pieces, such as the one after the last
      // statement, are skipped. Statements run one by one, so a failure leaves the earlier ones
      // applied.
      for (String sql : new String(stream.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
        if (!sql.isBlank()) {
          statement.execute(sql);
        }
      }
      return null;
    } catch (IOException | SQLException e) {
      logger.error("Unable to create the schema.", e);
      return e.getMessage();
    }
  }

  private String executeAsRoot(String rootUsername, String rootPassword, String sql, String... values) {
    try (Connection connection = rootConnection(rootUsername, rootPassword)) {
      if (postgres() && values.length > 0) {
        // PostgreSQL takes no parameters in DDL: its format() quotes the values into the statement
        String[] formatValues = Stream.concat(Stream.of(sql.replace("?", "%L")), Arrays.stream(values)).toArray(String[]::new);
        try (Statement statement = connection.createStatement()) {
          statement.execute(queryFirst(connection, "SELECT format(?" + ", ?".repeat(values.length) + ")", formatValues));
        }
      } else {
        // MySQL statements, and PostgreSQL statements without values, run as prepared statements.
        // With no values, prepare binds nothing.
        try (PreparedStatement statement = prepare(connection, sql, values)) {
          statement.execute();
        }
      }
      return null;
    } catch (SQLException e) {
      logger.error("Unable to execute [" + sql + "]", e);
      return e.getMessage();
    }
  }

  private PreparedStatement prepare(Connection connection, String sql, String... values) throws SQLException {
    PreparedStatement statement = connection.prepareStatement(sql);
    for (int i = 0; i < values.length; i++) {
      // JDBC parameter indexes start at 1.
      statement.setString(i + 1, values[i]);
    }
    return statement;
  }

  private String queryFirst(Connection connection, String sql, String... values) throws SQLException {
    try (PreparedStatement statement = prepare(connection, sql, values);
         ResultSet resultSet = statement.executeQuery()) {
      // Only the first column of the first row is read. Null means no row, and would also come
      // from a row whose value is SQL NULL.
      return resultSet.next() ? resultSet.getString(1) : null;
    }
  }

  private DatabaseStatusResult failure(SQLException e, DatabaseStatus status) {
    // SQL states of class 08 are connection exceptions: the server can't be reached
    DatabaseStatus result = e.getSQLState() != null && e.getSQLState().startsWith("08") ? DatabaseStatus.DOWN : status;
    logger.debug("Database status [" + result + "]: " + e.getMessage());
    return new DatabaseStatusResult(e.getMessage(), result);
  }

  private JDBCURL jdbcURL() {
    return JDBCURL.create(configuration.databaseURL());
  }

  private boolean postgres() {
    // Every type other than postgresql, MySQL included, takes the MySQL forms of the SQL in this
    // class.
    return "postgresql".equals(jdbcURL().dbType);
  }

  private String quote(String identifier) {
    // Embedded quote characters are doubled: a"b becomes "a""b" on PostgreSQL, and a`b becomes
    // `a``b` on MySQL.
    return postgres() ? '"' + identifier.replace("\"", "\"\"") + '"' : '`' + identifier.replace("`", "``") + '`';
  }

  private Connection ordinaryConnection() throws SQLException {
    return DriverManager.getConnection(configuration.databaseURL(), configuration.databaseUsername(), configuration.databasePassword());
  }

  /**
   * The superuser connects to the server: to PostgreSQL's maintenance database postgres, to no database on MySQL.
   */
  private Connection rootConnection(String rootUsername, String rootPassword) throws SQLException {
    String url = configuration.databaseURL().replaceFirst("/" + Pattern.quote(jdbcURL().database) + "(?=\\?|$)", postgres() ? "/postgres" : "/");
    // A null superuser password is sent as an empty string.
    return DriverManager.getConnection(url, rootUsername, Objects.toString(rootPassword, ""));
  }

  /**
   * This class never builds a result with a null status. errorMessage is null for ACTIVE,
   * NO_DATABASE, ORDINARY_USER_MISSING and NO_SCHEMA when they come without a failure.
   */
  public static class DatabaseStatusResult {
    public final String errorMessage;

    public final DatabaseStatus status;

    public DatabaseStatusResult(String errorMessage, DatabaseStatus status) {
      this.errorMessage = errorMessage;
      this.status = status;
    }
  }
}
