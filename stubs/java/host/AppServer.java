/*
 * Stand-in for the app's server, on 127.0.0.1: the notification endpoints the app posts to. It
 * checks the Bearer token against the accounts it was given (401 if unknown), answers read, reply,
 * delivered and keys for a known chat (404 if unknown) and decline for any call, answers keys from
 * the chats and device public keys it was given, and records and logs every request.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AppServer {
  /** One request as the server saw it; uid is null for an unknown token. */
  public static final class Request {
    public final String path;
    public final String uid;
    public final JSONObject body;
    public final int status;

    Request(String path, String uid, JSONObject body, int status) {
      this.path = path;
      this.uid = uid;
      this.body = body;
      this.status = status;
    }
  }

  public final List<Request> requests = new CopyOnWriteArrayList<>();
  private final Map<String, String> accounts = new ConcurrentHashMap<>();
  private final Map<String, JSONObject> chats = new ConcurrentHashMap<>();
  private final Map<String, JSONArray> devices = new ConcurrentHashMap<>();
  private final Consumer<String> log;
  private final HttpServer http;

  public AppServer(Consumer<String> log) throws IOException {
    this.log = log;
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public String url() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  public void account(String token, String uid) {
    accounts.put(token, uid);
  }

  public void chat(String chatId, boolean lockable, boolean graceOver, List<String> members) {
    chats.put(chatId, new JSONObject(Map.of("lockable", lockable, "graceOver", graceOver, "members", new JSONArray(members))));
  }

  /** A device public key of a user: standard base64 of the 65-byte uncompressed point. */
  public void device(String uid, String id, String pub) {
    devices.computeIfAbsent(uid, k -> new JSONArray()).put(new JSONObject(Map.of("id", id, "pub", pub)));
  }

  public void stop() {
    http.stop(0);
  }

  private void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    String uid = auth != null && auth.startsWith("Bearer ") ? accounts.get(auth.substring(7)) : null;
    JSONObject body;
    try {
      body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    } catch (Exception e) {
      body = new JSONObject();
    }
    JSONObject chat = chats.get(body.optString("chatId"));
    int status;
    String answer = "{}";
    if (!"POST".equals(ex.getRequestMethod())) {
      status = 405;
    } else if (uid == null) {
      status = 401;
    } else if (path.equals("/api/notif/decline")) {
      status = body.optString("callId").isEmpty() ? 400 : 200;
    } else if (!List.of("/api/notif/read", "/api/notif/reply", "/api/notif/delivered", "/api/notif/keys").contains(path)
        || chat == null) {
      status = 404;
    } else {
      status = 200;
      if (path.equals("/api/notif/keys")) answer = keys(chat).toString();
    }
    requests.add(new Request(path, uid, body, status));
    log.accept("server: " + ex.getRequestMethod() + " " + path + " as " + uid + " " + body + " -> " + status);
    byte[] out = answer.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, out.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
  }

  private JSONObject keys(JSONObject chat) {
    JSONObject users = new JSONObject();
    JSONArray members = chat.optJSONArray("members");
    for (int i = 0; i < members.length(); i++) {
      String m = members.optString(i);
      try {
        users.put(m, devices.getOrDefault(m, new JSONArray()));
      } catch (Exception ignored) {
      }
    }
    try {
      return new JSONObject().put("lockable", chat.optBoolean("lockable")).put("graceOver", chat.optBoolean("graceOver")).put("users", users);
    } catch (Exception e) {
      return new JSONObject();
    }
  }
}
