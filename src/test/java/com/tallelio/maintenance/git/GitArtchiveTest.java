package com.tallelio.maintenance.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitArtchiveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File dir, String path, String text) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void commitAndTag(Git git, String tag) throws Exception {
        PersonIdent me = new PersonIdent("Dev", "dev@mail.example");
        git.add().addFilepattern(".").call();
        git.commit().setAll(true).setMessage(tag).setAuthor(me).setCommitter(me).call();
        git.tag().setName(tag).setTagger(me).setMessage(tag).call();
    }

    /** The update package holds the SQL added and an Ant script with the files changed between the two tags. */
    @Test
    public void writesThePatchBetweenTwoTagsAndUploadsIt() throws Exception {
        File dir = tmp.newFolder("repo");
        try (Git git = Git.init().setDirectory(dir).call()) {
            write(dir, "keep.txt", "one");
            write(dir, "old.txt", "gone soon");
            commitAndTag(git, "v1");
            write(dir, "keep.txt", "two");
            new File(dir, "old.txt").delete();
            write(dir, "sql/001.sql", "create table t(id int);");
            write(dir, "web/new.jsp", "<p/>");
            commitAndTag(git, "v2");
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] upload = new String[1];
        server.createContext("/register", ex -> {
            byte[] b = "{\"success\":\"true\",\"version\":\"v1\",\"newVersion\":\"v2\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.createContext("/upload", ex -> {
            upload[0] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            byte[] b = "{\"success\":\"true\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        File conf = tmp.newFile("patch.properties");
        Files.write(conf.toPath(), ("url=" + base + "/register\nregisterCode=R1\nactiveCode=A1\nuploadUrl=" + base
                + "/upload\n").getBytes(StandardCharsets.UTF_8));
        File export = tmp.newFolder("export");

        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream("Lab\nfixes\n1\n".getBytes("GBK")));
        try {
            GitArtchive.main(new String[] { "--dir", dir.getPath(), "-c", conf.getPath(), "--export", export.getPath() });
        } finally {
            System.setIn(in);
            server.stop(0);
        }

        DateTime now = new DateTime();
        File zip = new File(export, "patch" + now.getYear() + now.getMonthOfYear() + now.getDayOfMonth() + ".zip");
        Map<String, String> entries = new HashMap<String, String>();
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null;) {
                entries.put(e.getName(), new String(z.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals("create table t(id int);", entries.get("sql/001.sql"));
        assertEquals("two", entries.get("ANT/keep.txt"));
        assertEquals("<p/>", entries.get("ANT/web/new.jsp"));
        assertFalse(entries.containsKey("ANT/old.txt"));
        String build = entries.get("ANT/BUILD.XML");
        assertTrue(build.contains("<delete file=\"${base.dir}/old.txt\"/>"));
        assertTrue(build.contains("<copy file=\"${temp.dir}/ANT/web/new.jsp\" tofile=\"${base.dir}/web/new.jsp\"/>"));
        assertFalse(build.contains("001.sql"));
        assertTrue(upload[0].contains("name=\"updateFile\"") && upload[0].contains("platUpdate"));
    }
}
