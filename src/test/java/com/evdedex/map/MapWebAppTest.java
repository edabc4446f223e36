package com.evdedex.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The map servlets as web.xml joins them to the web application: /map/dynamic and /map/foi answer,
 * /map/satellite serves a tile from its cache folder, the config's temp-dir.
 */
public class MapWebAppTest {

    @Test
    public void mapServletsAnswerInTheWebApplication() throws Exception {
        // Starts the platform before any request, as the other tests here do.
        WebAppTestSupport.base();
        HttpURLConnection c = WebAppTestSupport.open("/map/dynamic?x=1&y=2&zoom=15&v=roads", null);
        assertEquals(200, c.getResponseCode());
        assertEquals("image/png", c.getContentType());
        // Only the status is checked for /map/foi; its body is not read.
        assertEquals(200, WebAppTestSupport.open("/map/foi?layer=plat.poi&mapId=1&zoom=3", null).getResponseCode());

        // zoom 15 is level 2: tile 1,2 lies in group 0 as "2-1-2"
        byte[] tile = { (byte) 0xff, (byte) 0xd8, 4, 5, 6, (byte) 0xff, (byte) 0xd9 };
        // Group "0" sits under the temp directory and must exist before the tile is written; mkdir
        // does nothing if it is already there.
        File group = new File(KingleSystem.getTempDirectory(), "0");
        group.mkdir();
        Files.write(new File(group, "2-1-2.jpg").toPath(), tile);
        c = WebAppTestSupport.open("/map/satellite?x=1&y=2&zoom=15", null);
        assertEquals(200, c.getResponseCode());
        // The body must match byte for byte, so the tile is served as stored.
        assertArrayEquals(tile, c.getInputStream().readAllBytes());
    }
}
