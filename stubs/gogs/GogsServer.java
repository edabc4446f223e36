/*
 * API calls go through handle, which runs route under the server's lock, so the maps and the id
 * counter change one call at a time. Git traffic skips that lock and goes to JGit's servlet, whose
 * resolver hands out the in-memory store filed under the same owner/name key as the repository's
 * JSON.
 */
package gogs;

// Stand-in for the Gogs git hosting server (its REST API v1 and its repositories over Git's smart
// HTTP protocol), which no registry serves. It keeps users, tokens and repositories in memory and
// answers the calls that com.tallelio.maintenance.service.GogsServices and its services make; a
// repository made with auto_init holds a first commit with its README.md, and JGit's HTTP server
// serves it at <owner>/<name>.git (a private one to its owner and admins only). It listens on
// 127.0.0.1 only, on Jetty; the port comes from the setting gogs.port (0 picks a free one), the
// first admin account from gogs.admin.user / gogs.admin.password.

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.internal.storage.dfs.DfsRepositoryDescription;
import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.TreeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class GogsServer {

    private static final String API = "/api/v1/";

    private final Server server;
    private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> passwords = new LinkedHashMap<String, String>();
    private final Map<String, JSONObject> tokens = new LinkedHashMap<String, JSONObject>(); // sha1 -> token
    private final Map<String, String> tokenOwners = new LinkedHashMap<String, String>();  // sha1 -> user
    private final Map<String, JSONObject> repos = new LinkedHashMap<String, JSONObject>(); // owner/name -> repo
    private final Map<String, InMemoryRepository> gits = new LinkedHashMap<String, InMemoryRepository>(); // owner/name -> git
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;

    public GogsServer(int port, String adminUser, String adminPassword) {
        addUser(adminUser, adminUser + "@localhost", adminPassword, true);
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.addServlet(new ServletHolder(new HttpServlet() {
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                handle(req, res);
            }
        }), API + "*");
        GitServlet git = new GitServlet() {
            protected void service(HttpServletRequest req, HttpServletResponse res) throws javax.servlet.ServletException, IOException {
                String[] p = req.getPathInfo().substring(1).split("/");
                JSONObject r = p.length < 2 ? null : repos.get(p[0] + "/" + p[1].replaceFirst("\\.git$", ""));
                String who = basicUser(req);
                if (r != null && r.getBoolean("private") && (who == null || !who.equals(p[0]) && !users.get(who).optBoolean("is_admin"))) {
                    res.setHeader("WWW-Authenticate", "Basic realm=\"Gogs\"");
                    res.sendError(401);
                } else {
                    super.service(req, res);
                }
            }
        };
        git.setRepositoryResolver((req, name) -> {
            InMemoryRepository db = gits.get(name.replaceFirst("\\.git$", ""));
            if (db == null) {
                throw new RepositoryNotFoundException(name);
            }
            db.incrementOpen();
            return db;
        });
        // Only fetches and clones work here. JGit's default receive-pack factory refuses a push
        // unless the servlet container has set a remote user, and this handler never sets one,
        // whereas Gogs takes pushes from users with write access.
        ctx.addServlet(new ServletHolder(git), "/*");
        server.setHandler(ctx);
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** Base url as GogsServices expects it. */
    public String getApiUrl() {
        return "http://127.0.0.1:" + getPort() + API;
    }

    public static void main(String[] args) throws Exception {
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

    private void handle(HttpServletRequest ex, HttpServletResponse res) throws IOException {
        try {
            String[] p = ex.getPathInfo().substring(1).split("/");
            String method = ex.getMethod();
            synchronized (this) {
                route(ex, res, method, p);
            }
        } catch (Exception e) {
            send(res, 500, new JSONObject().put("message", e.toString()).toString());
        }
    }

    private void route(HttpServletRequest ex, HttpServletResponse res, String method, String[] p) throws IOException {
        // users/{name}/tokens : basic authentication
        if (p.length == 3 && p[0].equals("users") && p[2].equals("tokens")) {
            String who = basicUser(ex);
            if (who == null || !who.equals(p[1])) {
                send(res, 401, "{\"message\":\"Unauthorized\"}");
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
                send(res, 201, t.toString());
            } else {
                JSONArray a = new JSONArray();
                for (Map.Entry<String, String> e : tokenOwners.entrySet()) {
                    if (e.getValue().equals(who)) {
                        a.put(tokens.get(e.getKey()));
                    }
                }
                send(res, 200, a.toString());
            }
            return;
        }
        // every other call carries "Authorization: token <sha1>"
        String who = tokenUser(ex);
        if (who == null) {
            send(res, 401, "{\"message\":\"Unauthorized\"}");
            return;
        }
        if (p.length == 3 && p[0].equals("admin") && p[1].equals("users") && p[2].equals("repos")) {
            JSONArray a = new JSONArray();
            for (JSONObject r : repos.values()) {
                if (r.getJSONObject("owner").getString("username").equals(who)) {
                    a.put(r);
                }
            }
            send(res, 200, a.toString());
        } else if (p.length == 2 && p[0].equals("admin") && p[1].equals("users") && method.equals("POST")) {
            if (!users.get(who).optBoolean("is_admin")) {
                send(res, 403, "{\"message\":\"Forbidden\"}");
                return;
            }
            JSONObject body = body(ex);
            String name = body.optString("username");
            if (name.isEmpty() || body.optString("email").isEmpty() || body.optString("password").isEmpty()) {
                send(res, 422, "{\"message\":\"username, email and password are required\"}");
            } else if (users.containsKey(name)) {
                send(res, 422, "{\"message\":\"user already exists\"}");
            } else {
                send(res, 201, publicUser(addUser(name, body.getString("email"), body.getString("password"), false)));
            }
        } else if (p.length == 3 && p[0].equals("admin") && p[1].equals("users") && method.equals("GET")) {
            JSONObject u = users.get(p[2]);
            send(res, u == null ? 404 : 200, u == null ? "{\"message\":\"Not Found\"}" : publicUser(u));
        } else if (p.length == 2 && p[0].equals("user") && p[1].equals("repos") && method.equals("POST")) {
            // Only name, description, private and auto_init are read from this body, whereas Gogs,
            // with auto_init, also applies the gitignores and license options it is given.
            JSONObject body = body(ex);
            String name = body.optString("name");
            if (name.isEmpty()) {
                send(res, 422, "{\"message\":\"name is required\"}");
            } else if (repos.containsKey(who + "/" + name)) {
                send(res, 409, "{\"message\":\"repository already exists\"}");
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
                // These permissions are fixed at creation and returned to every caller alike,
                // unlike Gogs, which works them out for the user asking.
                r.put("permissions", new JSONObject().put("admin", true).put("push", true).put("pull", true));
                repos.put(who + "/" + name, r);
                gits.put(who + "/" + name, git(who, name, body.optBoolean("auto_init"), body.optString("description")));
                send(res, 201, r.toString());
            }
        } else if (p.length == 3 && p[0].equals("repos") && method.equals("GET")) {
            // Any valid token reads any repository here, private ones included, whereas Gogs
            // answers 404 to a user who may not see it.
            JSONObject r = repos.get(p[1] + "/" + p[2]);
            send(res, r == null ? 404 : 200, r == null ? "{\"message\":\"Not Found\"}" : r.toString());
        } else {
            send(res, 404, "{\"message\":\"Not Found\"}");
        }
    }

    /** The repository's git store; with autoInit its first commit on master holds README.md, as Gogs writes it. */
    private InMemoryRepository git(String owner, String name, boolean autoInit, String description) throws IOException {
        InMemoryRepository db = new InMemoryRepository(new DfsRepositoryDescription(owner + "/" + name));
        db.updateRef(Constants.HEAD).link(Constants.R_HEADS + Constants.MASTER);
        if (autoInit) {
            try (ObjectInserter ins = db.newObjectInserter()) {
                TreeFormatter tree = new TreeFormatter();
                tree.append("README.md", FileMode.REGULAR_FILE, ins.insert(Constants.OBJ_BLOB,
                        ("# " + name + "\n\n" + description).getBytes(StandardCharsets.UTF_8)));
                CommitBuilder commit = new CommitBuilder();
                commit.setTreeId(ins.insert(tree));
                PersonIdent who = new PersonIdent(owner, users.get(owner).getString("email"));
                commit.setAuthor(who);
                commit.setCommitter(who);
                commit.setMessage("Initial commit");
                ObjectId id = ins.insert(commit);
                ins.flush();
                RefUpdate u = db.updateRef(Constants.R_HEADS + Constants.MASTER);
                u.setNewObjectId(id);
                u.update();
            }
        }
        return db;
    }

    private static String publicUser(JSONObject u) {
        JSONObject c = new JSONObject(u.toString());
        c.remove("is_admin");
        return c.toString();
    }

    private String basicUser(HttpServletRequest ex) {
        String h = ex.getHeader("Authorization");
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

    private String tokenUser(HttpServletRequest ex) {
        String h = ex.getHeader("Authorization");
        if (h == null || !h.startsWith("token ")) {
            return null;
        }
        return tokenOwners.get(h.substring(6).trim());
    }

    private static JSONObject body(HttpServletRequest ex) throws IOException {
        InputStream in = ex.getInputStream();
        String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return s.trim().isEmpty() ? new JSONObject() : new JSONObject(s);
    }

    private static void send(HttpServletResponse res, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        res.setContentType("application/json; charset=UTF-8");
        res.setStatus(status);
        res.setContentLength(b.length);
        OutputStream out = res.getOutputStream();
        out.write(b);
        out.close();
    }
}
