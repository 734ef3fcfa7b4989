// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.*;

/**
 * Docker Hub's search (/v1/search), token service (/token) and registry tag lists (/v2/NAME/tags/list) on 127.0.0.1,
 * answered from the local registry's catalog and tags (system property docker.hub.standin.registry, by default
 * http://localhost:5000). The tag lists need a token that /token gave out.
 */
public final class DockerHubStandIn {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final Set<String> TOKENS = Collections.synchronizedSet(new HashSet<>());

  /** Starts the service on a free port and returns its base URL. */
  public static String start() throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Gives a token to any request, ignoring the scope and credentials Docker Hub's token service
    // checks, and the token stays valid for the whole run despite the 300-second expiry it
    // reports.
    server.createContext("/token", exchange -> {
      String token = UUID.randomUUID().toString();
      TOKENS.add(token);
      reply(exchange, 200, Map.of("token", token, "access_token", token, "expires_in", 300, "issued_at", Instant.now().toString()));
    });
    server.createContext("/v1/search", exchange -> {
      String query = query(exchange.getRequestURI()).getOrDefault("q", "");
      List<Map<String, Object>> results = new ArrayList<>();
      for (Object name : (List<?>)registry("/v2/_catalog").getOrDefault("repositories", List.of())) {
        if (name.toString().contains(query)) {
          // Each hit gets an empty description, no stars and no automated flag, not the real
          // values Docker Hub reports; a name without a slash counts as official.
          results.add(Map.of("name", name, "description", "", "star_count", 0, "is_official", !name.toString().contains("/"), "is_automated", false));
        }
      }
      reply(exchange, 200, Map.of("num_results", results.size(), "query", query, "results", results));
    });
    server.createContext("/v2/", exchange -> {
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      if (auth == null || !TOKENS.contains(auth.replaceFirst("^Bearer ", ""))) {
        reply(exchange, 401, Map.of("errors", List.of(Map.of("code", "UNAUTHORIZED"))));
        return;
      }
      // the hub keeps official images under "library/", the local registry under their bare names
      String path = exchange.getRequestURI().getPath().replaceFirst("^/v2/library/", "/v2/");
      HttpURLConnection connection = (HttpURLConnection)new URL(registryBase() + path).openConnection();
      int code = connection.getResponseCode();
      try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
        byte[] body = in.readAllBytes();
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private static String registryBase() {
    return System.getProperty("docker.hub.standin.registry", "http://localhost:5000");
  }

  private static Map<String, Object> registry(String path) throws IOException {
    try (InputStream in = new URL(registryBase() + path).openStream()) {
      return JSON.readValue(in, new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() { });
    }
  }

  private static Map<String, String> query(URI uri) {
    Map<String, String> result = new HashMap<>();
    if (uri.getRawQuery() == null) return result;
    for (String pair : uri.getRawQuery().split("&")) {
      String[] kv = pair.split("=", 2);
      result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    return result;
  }

  private static void reply(HttpExchange exchange, int code, Object json) throws IOException {
    byte[] body = JSON.writeValueAsBytes(json);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }
}
