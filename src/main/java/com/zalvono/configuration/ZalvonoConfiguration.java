package com.zalvono.configuration;

import com.google.inject.Singleton;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configuration file (Java properties), read once for each injector. Its location is the zalvono.configuration
 * system property, else the ZALVONO_CONFIGURATION environment variable, else config/zalvono.properties.
 */
@Singleton
public class ZalvonoConfiguration {
  private static final Logger logger = LoggerFactory.getLogger(ZalvonoConfiguration.class);

  private final Path configurationFile;

  private final Properties properties = new Properties();

  public ZalvonoConfiguration() {
    String location = System.getProperty("zalvono.configuration", System.getenv("ZALVONO_CONFIGURATION"));
    configurationFile = Paths.get(location != null ? location : "config/zalvono.properties");
    try (Reader reader = Files.newBufferedReader(configurationFile)) {
      properties.load(reader);
    } catch (IOException e) {
      throw new UncheckedIOException("Unable to read the configuration file [" + configurationFile.toAbsolutePath() + "]", e);
    }
  }

  public Path configurationFile() {
    return configurationFile;
  }

  public Properties properties() {
    return properties;
  }

  public boolean delete(String key) {
    properties.remove(key);
    return save();
  }

  /**
   * Sets the values and saves the file.
   *
   * @return false when the file can't be saved.
   */
  public boolean update(Map<String, Object> values) {
    values.forEach((key, value) -> properties.setProperty(key, String.valueOf(value)));
    return save();
  }

  public String databaseURL() {
    return properties.getProperty("database.url");
  }

  /**
   * The ordinary user, under the deprecated key database.user where database.username is not set.
   */
  public String databaseUsername() {
    return properties.getProperty("database.username", properties.getProperty("database.user"));
  }

  public String databasePassword() {
    return properties.getProperty("database.password");
  }

  /**
   * Superuser credentials for silent configuration; null when not set.
   */
  public String databaseRootUsername() {
    String username = properties.getProperty("database.root.username", "");
    return username.isBlank() ? null : username;
  }

  public String databaseRootPassword() {
    return properties.getProperty("database.root.password");
  }

  public String searchType() {
    return properties.getProperty("search.type");
  }

  public String searchURL() {
    return properties.getProperty("search.url");
  }

  private boolean save() {
    try (Writer writer = Files.newBufferedWriter(configurationFile)) {
      properties.store(writer, null);
      return true;
    } catch (IOException e) {
      logger.error("Unable to save the configuration file [" + configurationFile.toAbsolutePath() + "]", e);
      return false;
    }
  }
}
