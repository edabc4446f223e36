/*
 * Tests a dynamic map servlet, a feature map servlet and a satellite tile cache servlet by running
 * each under an embedded Jetty on a loopback port and fetching from it over HTTP. A test calls
 * serve at most once; serve keeps the server in the jetty field so that the After method can stop
 * it. The satellite tests place tiles in a temporary cache folder, in a group subfolder, and set
 * tile-host to a loopback address, which in one test is a JDK HttpServer that answers as the tile
 * host. The bucket style test calls addRangedBucketStyle on a FoiRequest directly, with no server.
 */
package com.evdedex.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;

import oracle.lbs.foi.FoiRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapServersTest {

    /**
     * Each test gets fresh files and folders, removed after it, so cached tiles and page files
     * never carry over to another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test, so this stays null in a test that never calls
     * serve.
     */
    private Server jetty;

    /** Runs the servlet under /map on a Jetty bound to 127.0.0.1 and returns its base url. */
    private String serve(HttpServlet servlet, Map<String, String> init) throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back from the first
        // connector once Jetty has started.
        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler ctx = new ServletContextHandler();
        ServletHolder holder = new ServletHolder(servlet);
        holder.setInitParameters(init);
        ctx.addServlet(holder, "/map");
        jetty.setHandler(ctx);
        // Must come before getLocalPort below, since the connector has no bound port until the
        // server starts.
        jetty.start();
        return "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/map";
    }

    @After
    public void stop() throws Exception {
        if (jetty != null) {
            jetty.stop();
        }
    }

    private static HttpURLConnection get(String url) throws Exception {
        // Opening sends nothing yet: the request goes out on the first getResponseCode or
        // getInputStream, so headers such as If-Modified-Since can still be set on the returned
        // connection.
        return (HttpURLConnection) new URL(url).openConnection();
    }

    @Test
    public void dynamicMapRendersAPngTile() throws Exception {
        String base = serve(new DynamicMapServer(), Map.of("data-source", "maps"));
        HttpURLConnection c = get(base + "?x=1&y=2&zoom=15&v=roads&layer=roads");
        assertEquals(200, c.getResponseCode());
        assertEquals("image/png", c.getContentType());
        BufferedImage img = ImageIO.read(c.getInputStream());
        assertEquals(256, img.getWidth());
        assertEquals(256, img.getHeight());
    }

    @Test
    public void dynamicMapRefusesAMapNameWithAPath() throws Exception {
        String base = serve(new DynamicMapServer(), Map.of());
        // A map name of ".." is answered with status 500.
        assertEquals(500, get(base + "?x=1&y=2&zoom=15&v=..").getResponseCode());
    }

    @Test
    public void foiMapServerAnswersAnImageForEachLayer() throws Exception {
        String base = serve(new FOIMapServer(), Map.of("data-source", "maps"));
        for (String layer : new String[] { "plat.poi", "plat.roads" }) {
            HttpURLConnection c = get(base + "?layer=" + layer + "&mapId=1&zoom=3");
            assertEquals(200, c.getResponseCode());
            assertEquals("image/png", c.getContentType());
            assertEquals(256, ImageIO.read(c.getInputStream()).getWidth());
        }
        // The same layer without a zoom parameter is answered with status 500.
        assertEquals(500, get(base + "?layer=plat.poi&mapId=1").getResponseCode());
    }

    @Test
    public void foiRangedBucketStyleIsEscapedXml() {
        FoiRequest request = new FoiRequest();
        // The arrays run in parallel, index i giving the label, low, high and style of bucket i;
        // as the expected XML shows, a null low or high leaves that attribute out, and the labels
        // hold < and & to test escaping.
        new FOIMapServer().addRangedBucketStyle(request, "pop", new String[] { "<10", "10&up" },
                new String[] { null, "10" }, new String[] { "10", null }, new String[] { "s1", "s2" }, "s0");
        Hashtable styles = request.getDynamicStyles();
        String xml = (String) styles.get("pop");
        assertTrue(xml.contains("<Buckets default_style=\"s0\" >"));
        assertTrue(xml.contains("<RangedBucket seq=\"0\" label=\"&lt;10\" high=\"10\" style=\"s1\" />"));
        assertTrue(xml.contains("<RangedBucket seq=\"1\" label=\"10&amp;up\" low=\"10\" style=\"s2\" />"));
    }

    /**
     * Each call takes a new temporary file for page-file, so no two servlets share one.
     */
    private Map<String, String> satelliteInit(File cache, String tileHost) throws Exception {
        return Map.of("file-path", cache.getPath(), "page-file", tmp.newFile().getPath(), "page-size", "1048576",
                "tile-host", tileHost);
    }

    @Test
    public void satelliteServesACachedTileAndThenNotModified() throws Exception {
        File cache = tmp.newFolder("tiles");
        // The bytes open with FF D8 and close with FF D9, the JPEG start and end markers, with a
        // few bytes between.
        byte[] tile = { (byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9 };
        // zoom 15 is level 2: tile 1,2 lies in group 0 as "2-1-2"
        new File(cache, "0").mkdir();
        // Cache layout is group folder, then level-x-y.jpg.
        Files.write(new File(cache, "0/2-1-2.jpg").toPath(), tile);
        String base = serve(new SatelliteCacheServer(), satelliteInit(cache, "127.0.0.1:9"));

        HttpURLConnection c = get(base + "?x=1&y=2&zoom=15");
        assertEquals(200, c.getResponseCode());
        assertEquals("image/jpeg", c.getContentType());
        assertArrayEquals(tile, c.getInputStream().readAllBytes());

        // A new connection for the second request; an If-Modified-Since of now is later than the
        // file's write time, so the servlet answers 304 with no body.
        c = get(base + "?x=1&y=2&zoom=15");
        c.setIfModifiedSince(System.currentTimeMillis());
        assertEquals(304, c.getResponseCode());
    }

    /** A forced refresh of a tile already on disk serves that tile. */
    @Test
    public void satelliteSyncServesATileAlreadyOnDisk() throws Exception {
        File cache = tmp.newFolder("tiles");
        byte[] tile = { (byte) 0xff, (byte) 0xd8, 4, 5, 6, (byte) 0xff, (byte) 0xd9 };
        new File(cache, "0").mkdir();
        Files.write(new File(cache, "0/2-1-2.jpg").toPath(), tile);
        String base = serve(new SatelliteCacheServer(), satelliteInit(cache, "127.0.0.1:9"));

        // Sent with SYNC=1 while the tile host is at port 9 on the loopback address, so the tile
        // that comes back is the one on disk.
        HttpURLConnection c = get(base + "?x=1&y=2&zoom=15&SYNC=1");
        assertEquals(200, c.getResponseCode());
        assertArrayEquals(tile, c.getInputStream().readAllBytes());
    }

    /** At zoom 0 (level 17) tile 131071,0 lies in group (131071*131072+5726623061)/100000+1000 = 230063. */
    @Test
    public void satelliteFindsADeepTileWithALargeColumnInItsGroup() throws Exception {
        File cache = tmp.newFolder("tiles");
        byte[] tile = { (byte) 0xff, (byte) 0xd8, 7, (byte) 0xff, (byte) 0xd9 };
        // 131071 times 131072 is 17179738112, beyond the int range; adding 5726623061 gives
        // 22906361173, which integer division by 100000 cuts to 229063.
        new File(cache, "230063").mkdir();
        Files.write(new File(cache, "230063/17-131071-0.jpg").toPath(), tile);
        String base = serve(new SatelliteCacheServer(), satelliteInit(cache, "127.0.0.1:9"));

        // As zoom 15 gave level 2 above, zoom 0 gives level 17.
        HttpURLConnection c = get(base + "?x=131071&y=0&zoom=0");
        assertEquals(200, c.getResponseCode());
        assertArrayEquals(tile, c.getInputStream().readAllBytes());
    }

    @Test
    public void satelliteDownloadsAMissingTileFromTheTileHost() throws Exception {
        byte[] tile = { (byte) 0xff, (byte) 0xd8, 9, 8, 7, (byte) 0xff, (byte) 0xd9 };
        // A one-element array, because the lambda can capture only an effectively final local, yet
        // must hand back the query it received.
        String[] asked = new String[1];
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/kh", ex -> {
            asked[0] = ex.getRequestURI().getQuery();
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            // The body length is known up front, so it is sent as a fixed-length body.
            ex.sendResponseHeaders(200, tile.length);
            ex.getResponseBody().write(tile);
            ex.close();
        });
        host.start();
        try {
            File cache = tmp.newFolder("tiles");
            String base = serve(new SatelliteCacheServer(),
                    satelliteInit(cache, "127.0.0.1:" + host.getAddress().getPort()));
            HttpURLConnection c = get(base + "?x=1&y=2&zoom=15");
            assertEquals(200, c.getResponseCode());
            assertArrayEquals(tile, c.getInputStream().readAllBytes());
            // The query the servlet sent to the tile host ends with t=ttr.
            assertTrue(asked[0].endsWith("t=ttr"));
            // The downloaded tile is also stored in the cache, at the same group 0 path the
            // cached-tile tests write by hand.
            assertArrayEquals(tile, Files.readAllBytes(new File(cache, "0/2-1-2.jpg").toPath()));
        } finally {
            // In finally so the tile host is released even when an assertion fails; a delay of 0
            // stops it at once.
            host.stop(0);
        }
    }
}
