/*
 * Checks that a GitArtchive packaging run writes nothing to the export folder and never calls the
 * upload URL when the registration server refuses. The two tests differ only in how the refusal
 * comes back: a 403 with no body, or a 200 whose JSON carries success "false". The shared helper
 * starts a local HTTP server, writes the properties file that points at it, and feeds the three
 * console answers through System.in. It then runs main, restores System.in, stops the server, and
 * only then makes its assertions.
 */
package com.tallelio.maintenance.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The update package is made behind the vendor's registration check: its stand-in here always refuses. */
public class GitArtchiveTest {

    /**
     * A fresh folder for each test, deleted afterwards, so the fixed names "repo", "export" and
     * "patch.properties" never clash between runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refusedRegistrationWritesAndUploadsNothing() throws Exception {
        packageWritesAndUploadsNothing(ex -> {
            // A length of -1 tells HttpExchange that no response body follows.
            ex.sendResponseHeaders(403, -1);
            ex.close();
        });
    }

    @Test
    public void registrationAnsweredWithoutSuccessWritesAndUploadsNothing() throws Exception {
        packageWritesAndUploadsNothing(ex -> answer(ex, "{\"success\":\"false\",\"message\":\"not registered\"}"));
    }

    /**
     * The length sent is the UTF-8 byte count rather than the character count, so non-ASCII JSON
     * still matches its header. GitReleaseTest uses this helper too.
     */
    static void answer(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /**
     * Makes the update package of a new repository, with the console's three answers given, against a registration
     * stand-in that answers with register: no package is written and nothing is uploaded.
     */
    private void packageWritesAndUploadsNothing(HttpHandler register) throws Exception {
        File dir = tmp.newFolder("repo");
        Git.init().setDirectory(dir).call().close();
        // A one-element array lets the handler lambda record that it was called, because a local
        // captured by a lambda must be effectively final.
        String[] upload = new String[1];
        // Port 0 makes the system pick a free port, which is read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/register", register);
        server.createContext("/upload", ex -> {
            upload[0] = "called";
            answer(ex, "{\"success\":\"true\"}");
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        File conf = tmp.newFile("patch.properties");
        // Both the registration and the upload URL point at this one server.
        Files.write(conf.toPath(), ("url=" + base + "/register\nregisterCode=R1\nactiveCode=A1\nuploadUrl=" + base
                + "/upload\n").getBytes(StandardCharsets.UTF_8));
        File export = tmp.newFolder("export");
        InputStream in = System.in;
        // Three lines of console input, one for each answer that main reads.
        System.setIn(new ByteArrayInputStream("Unit\nFixes\n1\n".getBytes(StandardCharsets.UTF_8)));
        try {
            GitArtchive.main(new String[] { "--dir", dir.getPath(), "-c", conf.getPath(), "--export", export.getPath() });
        } finally {
            // Restored in finally even if main throws, so later tests see the real System.in;
            // stop(0) releases the port without waiting.
            System.setIn(in);
            server.stop(0);
        }
        // An empty export folder plus a null upload[0] shows that neither the package nor the
        // upload call happened.
        assertEquals(0, export.list().length);
        assertNull(upload[0]);
    }
}
