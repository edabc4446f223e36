/*
 * Checks that GitRelease.main stops before any git step when the registration server refuses.
 * After each run, the new repository still has no HEAD even though it holds an uncommitted file.
 * The first test also captures the request body to see what was sent for registration. The second
 * test reuses GitArtchiveTest.answer for a 200 reply whose success is "false".
 */
package com.tallelio.maintenance.git;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The release starts behind the vendor's registration check: its stand-in here always refuses. */
public class GitReleaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refusedRegistrationStopsBeforeAnyGitStep() throws Exception {
        // Holds the request body the handler reads, because a captured local must be effectively
        // final.
        String[] request = new String[1];
        File work = release(ex -> {
            // The body is read before the response is sent, while the exchange is still open.
            request[0] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            ex.sendResponseHeaders(403, -1);
            ex.close();
        });
        // Only containment is checked, so the field order and any other form fields are free.
        assertTrue(request[0].contains("type=getVersion") && request[0].contains("registerCode=R1"));
        try (Repository repo = Git.open(work).getRepository()) {
            // resolve("HEAD") is null in a repository with no commit, so no commit was made.
            assertNull(repo.resolve("HEAD"));
        }
    }

    @Test
    public void registrationAnsweredWithoutSuccessStopsBeforeAnyGitStep() throws Exception {
        File work = release(ex -> GitArtchiveTest.answer(ex, "{\"success\":\"false\",\"message\":\"not registered\"}"));
        try (Repository repo = Git.open(work).getRepository()) {
            assertNull(repo.resolve("HEAD"));
        }
    }

    /** Runs the release of a new repository holding one file against a registration stand-in that answers with register. */
    private File release(HttpHandler register) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/register", register);
        server.start();
        File work = tmp.newFolder("work");
        Git.init().setDirectory(work).call().close();
        // With a file present there is something to commit, so a null HEAD means the release
        // stopped, not that it found nothing.
        Files.write(new File(work, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        File conf = tmp.newFile("release.properties");
        // This config has no uploadUrl; only the registration keys are given.
        Files.write(conf.toPath(), ("url=http://127.0.0.1:" + server.getAddress().getPort()
                + "/register\nregisterCode=R1\nactiveCode=A1\n").getBytes(StandardCharsets.UTF_8));
        try {
            GitRelease.main(new String[] { "-u", "dev", "-p", "pw", "-d", work.getPath(), "-n", "Dev",
                    "--email", "dev@mail.example", "-c", conf.getPath() });
        } finally {
            // The server stops even if main throws; the work folder is returned for inspection.
            server.stop(0);
        }
        return work;
    }
}
