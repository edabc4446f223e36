package gogs;

// Stand-in for the Gogs git hosting server (its REST API v1), which no registry serves. It keeps
// users, tokens and repositories in memory and answers the calls that
// com.tallelio.maintenance.service.GogsServices and its services make. It listens on 127.0.0.1
// only; the port comes from the setting gogs.port (0 picks a free one), the first admin account
// from gogs.admin.user / gogs.admin.password.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GogsServer {

    private static final String API = "/api/v1/";

    private final HttpServer server;
    private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> passwords = new LinkedHashMap<String, String>();
    private final Map<String, JSONObject> tokens = new LinkedHashMap<String, JSONObject>(); // sha1 -> token
    private final Map<String, String> tokenOwners = new LinkedHashMap<String, String>();  // sha1 -> user
    private final Map<String, JSONObject> repos = new LinkedHashMap<String, JSONObject>(); // owner/name -> repo
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;

    public GogsServer(int port, String adminUser, String adminPassword) throws IOException {
        addUser(adminUser, adminUser + "@localhost", adminPassword, true);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Base url as GogsServices expects it. */
    public String getApiUrl() {
        return "http://127.0.0.1:" + getPort() + API;
    }

    public static void main(String[] args) throws IOException {
        GogsServer s = new GogsServer(Integer.getInteger("gogs.port", 3000),
                System.getProperty("gogs.admin.user", "admin"), System.getProperty("gogs.admin.password", "admin"));
        s.start();
        System.out.println("Gogs stand-in listening on " + s.getApiUrl());
    }

    private synchronized JSONObject addUser(String name, String email, String password, boolean admin) {
        JSONObject u = new JSONObject();
        u.put("id", nextId++);
        u.put("username", name);
        u.put("login", name);
        u.put("full_name", "");
        u.put("email", email);
        u.put("avatar_url", "");
        users.put(name, u);
        passwords.put(name, password);
        if (admin) {
            u.put("is_admin", true);
        }
        return u;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith(API)) {
                send(ex, 404, "{\"message\":\"Not Found\"}");
                return;
            }
            String[] p = path.substring(API.length()).split("/");
            String method = ex.getRequestMethod();
            synchronized (this) {
                route(ex, method, p);
            }
        } catch (Exception e) {
            send(ex, 500, new JSONObject().put("message", e.toString()).toString());
        }
    }

    private void route(HttpExchange ex, String method, String[] p) throws IOException {
        // users/{name}/tokens : basic authentication
        if (p.length == 3 && p[0].equals("users") && p[2].equals("tokens")) {
            String who = basicUser(ex);
            if (who == null || !who.equals(p[1])) {
                send(ex, 401, "{\"message\":\"Unauthorized\"}");
            } else if (method.equals("POST")) {
                JSONObject body = body(ex);
                byte[] b = new byte[20];
                random.nextBytes(b);
                StringBuilder sha1 = new StringBuilder();
                for (byte x : b) {
                    sha1.append(String.format("%02x", x));
                }
                JSONObject t = new JSONObject().put("name", body.optString("name")).put("sha1", sha1.toString());
                tokens.put(sha1.toString(), t);
                tokenOwners.put(sha1.toString(), who);
                send(ex, 201, t.toString());
            } else {
                JSONArray a = new JSONArray();
                for (Map.Entry<String, String> e : tokenOwners.entrySet()) {
                    if (e.getValue().equals(who)) {
                        a.put(tokens.get(e.getKey()));
                    }
                }
                send(ex, 200, a.toString());
            }
            return;
        }
        // every other call carries "Authorization: token <sha1>"
        String who = tokenUser(ex);
        if (who == null) {
            send(ex, 401, "{\"message\":\"Unauthorized\"}");
            return;
        }
        if (p.length == 3 && p[0].equals("admin") && p[1].equals("users") && p[2].equals("repos")) {
            JSONArray a = new JSONArray();
            for (JSONObject r : repos.values()) {
                if (r.getJSONObject("owner").getString("username").equals(who)) {
                    a.put(r);
                }
            }
            send(ex, 200, a.toString());
        } else if (p.length == 2 && p[0].equals("admin") && p[1].equals("users") && method.equals("POST")) {
            if (!users.get(who).optBoolean("is_admin")) {
                send(ex, 403, "{\"message\":\"Forbidden\"}");
                return;
            }
            JSONObject body = body(ex);
            String name = body.optString("username");
            if (name.isEmpty() || body.optString("email").isEmpty() || body.optString("password").isEmpty()) {
                send(ex, 422, "{\"message\":\"username, email and password are required\"}");
            } else if (users.containsKey(name)) {
                send(ex, 422, "{\"message\":\"user already exists\"}");
            } else {
                send(ex, 201, publicUser(addUser(name, body.getString("email"), body.getString("password"), false)));
            }
        } else if (p.length == 3 && p[0].equals("admin") && p[1].equals("users") && method.equals("GET")) {
            JSONObject u = users.get(p[2]);
            send(ex, u == null ? 404 : 200, u == null ? "{\"message\":\"Not Found\"}" : publicUser(u));
        } else if (p.length == 2 && p[0].equals("user") && p[1].equals("repos") && method.equals("POST")) {
            JSONObject body = body(ex);
            String name = body.optString("name");
            if (name.isEmpty()) {
                send(ex, 422, "{\"message\":\"name is required\"}");
            } else if (repos.containsKey(who + "/" + name)) {
                send(ex, 409, "{\"message\":\"repository already exists\"}");
            } else {
                String base = "http://127.0.0.1:" + getPort() + "/" + who + "/" + name;
                JSONObject r = new JSONObject();
                r.put("id", nextId++);
                r.put("owner", new JSONObject(publicUser(users.get(who))));
                r.put("name", name);
                r.put("full_name", who + "/" + name);
                r.put("description", body.optString("description"));
                r.put("private", body.optBoolean("private"));
                r.put("fork", false);
                r.put("empty", !body.optBoolean("auto_init"));
                r.put("mirror", false);
                r.put("size", 0);
                r.put("html_url", base);
                r.put("ssh_url", "git@127.0.0.1:" + who + "/" + name + ".git");
                r.put("clone_url", base + ".git");
                r.put("website", "");
                r.put("stars_count", 0);
                r.put("forks_count", 0);
                r.put("watchers_count", 0);
                r.put("open_issues_count", 0);
                r.put("default_branch", "master");
                r.put("permissions", new JSONObject().put("admin", true).put("push", true).put("pull", true));
                repos.put(who + "/" + name, r);
                send(ex, 201, r.toString());
            }
        } else if (p.length == 3 && p[0].equals("repos") && method.equals("GET")) {
            JSONObject r = repos.get(p[1] + "/" + p[2]);
            send(ex, r == null ? 404 : 200, r == null ? "{\"message\":\"Not Found\"}" : r.toString());
        } else {
            send(ex, 404, "{\"message\":\"Not Found\"}");
        }
    }

    private static String publicUser(JSONObject u) {
        JSONObject c = new JSONObject(u.toString());
        c.remove("is_admin");
        return c.toString();
    }

    private String basicUser(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Basic ")) {
            return null;
        }
        String up = new String(Base64.getMimeDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        int i = up.indexOf(':');
        if (i < 0) {
            return null;
        }
        String name = up.substring(0, i);
        String pw = passwords.get(name);
        return pw != null && pw.equals(up.substring(i + 1)) ? name : null;
    }

    private String tokenUser(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("token ")) {
            return null;
        }
        return tokenOwners.get(h.substring(6).trim());
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return s.trim().isEmpty() ? new JSONObject() : new JSONObject(s);
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }
}
