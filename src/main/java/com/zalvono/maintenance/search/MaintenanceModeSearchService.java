/*
 * Checks the index over HTTP with the JDK HttpClient: a GET on the search URL plus the index name,
 * and, when asked to, a PUT that creates a missing index. The result reduces the answer to ACTIVE,
 * INDEX_MISSING or DOWN. Only whether search is enabled comes from the configuration's
 * search.type; the URL is read fresh on each status call.
 */
package com.zalvono.maintenance.search;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the configured Elasticsearch server whether the index exists, and creates it.
 */
public class MaintenanceModeSearchService {
  /**
   * The index name is appended to search.url, so that URL must have no trailing slash.
   */
  public static final String INDEX = "zalvono";

  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeSearchService.class);

  private final HttpClient client = HttpClient.newHttpClient();

  private final ZalvonoConfiguration configuration;

  @Inject
  public MaintenanceModeSearchService(ZalvonoConfiguration configuration) {
    this.configuration = configuration;
  }

  public boolean isEnabled() {
    return "elasticsearch".equals(configuration.searchType());
  }

  /**
   * @param createIndex true creates the index where it is missing; false only reports INDEX_MISSING.
   */
  public SearchStatusResult determineSearchStatus(boolean createIndex) {
    URI index = URI.create(configuration.searchURL() + "/" + INDEX);
    try {
      int status = client.send(HttpRequest.newBuilder(index).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
      // Only a 404 leads to creation. Another error code is reported as it stands.
      if (status == 404 && createIndex) {
        logger.info("Create the search index [" + index + "]");
        status = client.send(HttpRequest.newBuilder(index).PUT(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
      }

      // Any status but 200, including a failed PUT, counts as INDEX_MISSING. For example, a 500
      // from the GET gives INDEX_MISSING with that code in the message.
      return status == 200 ? new SearchStatusResult(null, SearchStatus.ACTIVE) :
          new SearchStatusResult("The index [" + index + "] answered [" + status + "]", SearchStatus.INDEX_MISSING);
    } catch (IOException | InterruptedException e) {
      // A refused connection or an interrupted send counts as DOWN.
      logger.debug("Search is down: " + e);
      return new SearchStatusResult(e.toString(), SearchStatus.DOWN);
    }
  }

  public static class SearchStatusResult {
    public final String errorMessage;

    public final SearchStatus status;

    public SearchStatusResult(String errorMessage, SearchStatus status) {
      this.errorMessage = errorMessage;
      this.status = status;
    }
  }
}
