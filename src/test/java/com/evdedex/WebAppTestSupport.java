package com.evdedex;

import com.drariria.util.Password;
import com.evdedex.core.KingleSystem;
import com.evdedex.sql.GenericDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web application of src/main/webapp once per test JVM in Jetty on 127.0.0.1, with the
 * platform's own web.xml and config file, and reads pages from it.
 */
public final class WebAppTestSupport {
    private static String base;

    /** Starts the platform (once per JVM) with the shipped config unless a test named another. */
    public static void startPlatform() {
        if (System.getProperty("yacus_config") == null) {
            System.setProperty("yacus_config", new File("src/main/webapp/WEB-INF/kingle.xml").getAbsolutePath());
        }
        KingleSystem.SERVER_START();
    }

    /**
     * A data source on the kingle database built the way the config's easy-connection builds one,
     * without starting the platform; nameMapped is its eNameMapped value, e.g. "plat=pg_temp".
     */
    public static GenericDataSource dataSource(String name, String nameMapped) throws Exception {
        Reference ref = new Reference("javax.sql.DataSource");
        ref.add(new StringRefAddr("eSimpleType", "postgresql"));
        ref.add(new StringRefAddr("driverClassName", "org.postgresql.Driver"));
        ref.add(new StringRefAddr("url", "jdbc:postgresql://127.0.0.1:5432/kingle"));
        ref.add(new StringRefAddr("username", "postgres"));
        ref.add(new StringRefAddr("password", ""));
        ref.add(new StringRefAddr("eNameMapped", nameMapped));
        return (GenericDataSource) new com.evdedex.sql.DataSourceFactory().getObjectInstance(ref, new CompositeName(name), null, null);
    }

    public static synchronized String base() throws Exception {
        if (base == null) {
            startPlatform();
            Server server = new Server();
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("127.0.0.1");
            server.addConnector(connector);
            WebAppContext app = new WebAppContext("src/main/webapp", "/");
            app.setParentLoaderPriority(true);
            server.setHandler(app);
            server.start();
            base = "http://127.0.0.1:" + connector.getLocalPort();
        }
        return base;
    }

    /** Opens a request to the web application; cookie may be null. */
    public static HttpURLConnection open(String path, String cookie) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(base() + path).openConnection();
        con.setInstanceFollowRedirects(false);
        if (cookie != null) {
            con.setRequestProperty("Cookie", cookie);
        }
        return con;
    }

    /** The body of an answered request, error bodies included. */
    public static String body(HttpURLConnection con) throws IOException {
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }

    /** Signs the seed user demo/demo of schema-core.sql in through the web application; returns its session id. */
    public static String signIn() throws Exception {
        return body(login("demo", Password.createPassword("demo"))).trim();
    }

    /** Posts a user name and password digest to the auth service as a form, as login.js does; the answer holds the session id. */
    public static HttpURLConnection login(String user, String passWd) throws Exception {
        HttpURLConnection con = open("/services/rauth/user", null);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        con.getOutputStream().write(("userName=" + URLEncoder.encode(user, "UTF-8") + "&passWd=" + URLEncoder.encode(passWd, "UTF-8"))
                .getBytes("UTF-8"));
        return con;
    }

    /** The parameters as a URL-encoded form (UTF-8). */
    public static String form(Map<String, String> params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return form.toString();
    }

    /**
     * What the program page /ui/program.jcp answers to a request of the session with these parameters: a GET with them
     * in the query, another method with them as a form.
     */
    public static String program(String session, Map<String, String> params, String method) throws Exception {
        String form = form(params);
        HttpURLConnection con = open("/ui/program.jcp" + (method.equals("GET") ? "?" + form : ""), "KSESSIONID=" + session);
        if (!method.equals("GET")) {
            con.setRequestMethod(method);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            con.getOutputStream().write(form.getBytes("UTF-8"));
        }
        return body(con);
    }

    private WebAppTestSupport() {
    }
}
