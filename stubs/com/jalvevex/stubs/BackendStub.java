/*
 * STAND-IN for the app's backend server, which can't be had here: a small HTTP server on a loopback
 * port serving the two endpoints the app calls. POST /v1/push/reply {device, key, sid, to, text}
 * records the reply under its thread "to"; POST /v1/live/location {device, key, lid, lat, lng, acc,
 * ts} records the fix under its "lid". Both answer 200, or 400 with {"error":{"message":...}} when
 * device, key or the text / lid is missing. refuse() makes it answer 403 with a message, as the real
 * server does when it turns a request down.
 */
package com.jalvevex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendStub implements AutoCloseable {

  private final HttpServer server;
  private final Map<String, List<JSONObject>> replies = new ConcurrentHashMap<>();
  private final Map<String, List<JSONObject>> fixes = new ConcurrentHashMap<>();
  private volatile String refusal;

  public BackendStub() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/v1/push/reply", ex -> handle(ex, replies, "to", "text"));
    server.createContext("/v1/live/location", ex -> handle(ex, fixes, "lid", "lid"));
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** From now on every request is turned down with this message (null accepts again). */
  public void refuse(String message) {
    refusal = message;
  }

  public List<JSONObject> replies(String to) {
    return replies.getOrDefault(to, new ArrayList<>());
  }

  public List<JSONObject> fixes(String lid) {
    return fixes.getOrDefault(lid, new ArrayList<>());
  }

  /** All that was received: {"replies": {to: [...]}, "fixes": {lid: [...]}}. */
  public JSONObject received() throws Exception {
    return new JSONObject().put("replies", json(replies)).put("fixes", json(fixes));
  }

  private static JSONObject json(Map<String, List<JSONObject>> store) throws Exception {
    JSONObject all = new JSONObject();
    for (Map.Entry<String, List<JSONObject>> e : store.entrySet()) all.put(e.getKey(), new JSONArray(e.getValue()));
    return all;
  }

  private void handle(HttpExchange ex, Map<String, List<JSONObject>> store, String under, String needed)
      throws IOException {
    int code = 200;
    String answer = "{}";
    try {
      JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      if (body.optString("device").isEmpty() || body.optString("key").isEmpty()
          || body.optString(needed).isEmpty()) {
        code = 400;
        answer = error("device, key and " + needed + " are required");
      } else if (refusal != null) {
        code = 403;
        answer = error(refusal);
      } else {
        store.computeIfAbsent(body.getString(under), k -> new ArrayList<>()).add(body);
      }
    } catch (Exception e) {
      code = 400;
      answer = error("Body is not JSON");
    }
    byte[] out = answer.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, out.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
  }

  private static String error(String message) {
    return "{\"error\":{\"message\":" + JSONObject.quote(message) + "}}";
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
