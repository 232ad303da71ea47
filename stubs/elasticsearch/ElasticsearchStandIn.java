package elasticsearch;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for an Elasticsearch server (no registry here serves one): answers on a loopback port only the requests that
 * MaintenanceModeSearchService sends, GET /{index} (200 or 404) and PUT /{index} (creates it), and keeps its indexes in
 * memory. Start it with: java stubs/elasticsearch/ElasticsearchStandIn.java [port, 9200 by default]
 */
public class ElasticsearchStandIn {
  public static HttpServer start(int port) throws IOException {
    Set<String> indexes = ConcurrentHashMap.newKeySet();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      String index = exchange.getRequestURI().getPath().substring(1);
      String method = exchange.getRequestMethod();
      int status = method.equals("GET") ? (indexes.contains(index) ? 200 : 404) : method.equals("PUT") ? (indexes.add(index) ? 200 : 400) : 405;
      byte[] bytes = ("{\"index\":\"" + index + "\",\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
    start(port);
    System.out.println("Elasticsearch stand-in listening on 127.0.0.1:" + port);
  }
}
