package com.tallelio.maintenance.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitReleaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private int status;
    private String lastRequest;

    @Before
    public void startVersionServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/register", ex -> {
            lastRequest = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] b = "{\"success\":\"true\",\"version\":\"v1.2\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private File[] prepare() throws Exception {
        File remote = tmp.newFolder("remote.git");
        Git.init().setBare(true).setDirectory(remote).call().close();
        File work = tmp.newFolder("work");
        Git.cloneRepository().setURI(remote.toURI().toString()).setDirectory(work).call().close();
        Files.write(new File(work, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        File conf = tmp.newFile("release.properties");
        Files.write(conf.toPath(), ("url=http://127.0.0.1:" + server.getAddress().getPort()
                + "/register\nregisterCode=R1\nactiveCode=A1\n").getBytes(StandardCharsets.UTF_8));
        return new File[] { remote, work, conf };
    }

    private static void release(File work, File conf) throws Exception {
        GitRelease.main(new String[] { "-u", "dev", "-p", "pw", "-d", work.getPath(), "-n", "Dev",
                "--email", "dev@mail.example", "-c", conf.getPath() });
    }

    @Test
    public void commitsTagsAndPushesTheVersion() throws Exception {
        status = 200;
        File[] f = prepare();
        release(f[1], f[2]);

        assertTrue(lastRequest.contains("type=getVersion") && lastRequest.contains("registerCode=R1"));
        try (Repository remote = Git.open(f[0]).getRepository(); RevWalk walk = new RevWalk(remote)) {
            assertNotNull(remote.exactRef("refs/tags/v1.2"));
            RevCommit head = walk.parseCommit(remote.resolve("refs/heads/master"));
            assertEquals("Dev", head.getAuthorIdent().getName());
            assertEquals(head, walk.parseCommit(remote.resolve("refs/tags/v1.2")));
            assertNotNull(org.eclipse.jgit.treewalk.TreeWalk.forPath(remote, "a.txt", head.getTree()));
        }
    }

    @Test
    public void refusedVersionRequestStopsBeforeAnyGitStep() throws Exception {
        status = 500;
        File[] f = prepare();
        release(f[1], f[2]);

        try (Repository work = Git.open(f[1]).getRepository()) {
            assertNull(work.resolve("HEAD"));
        }
    }
}
