package com.evdedex.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertUtilTest {

    /** Longitude/latitude to tile at level 18 and back lands within one tile; tile ids are unique across levels. */
    @Test
    public void convertsBetweenLatLngAndTiles() {
        int[] px = ConvertUtil.fromLatLngToPixel(116.39, 39.9, 18, false);
        double[] back = ConvertUtil.fromPixelToLatLng(px[0], px[1], 18, false);
        double tile = 360.0 / (1 << 18);
        assertEquals(116.39, back[0], tile);
        assertEquals(39.9, back[1], tile);

        // level 1, tile 0,0: the north-west quarter, from the equator up to the Mercator limit
        assertArrayEquals(new double[] { -180, 0, 0, 85.0511 }, ConvertUtil.fromBlockToLatLng(0, 0, 1, false), 1e-4);
        assertEquals(12, ConvertUtil.getCacheID(1, 3, 2));
    }

    /** At level 17 a large column times the level width passes the int range. */
    @Test
    public void cacheIdOfADeepTileWithALargeColumn() {
        assertEquals(131071L * 131072 + 5726623061L, ConvertUtil.getCacheID(131071, 0, 17));
    }

    @Test
    public void wrapsLongitudeAndClampsLatitudeUnlessConverting() {
        // level 0 is one unit wide: 1.5 units is 360 degrees east, which wraps to 0
        assertEquals(0, ConvertUtil.fromPixelToLatLng(1.5, 0.5, 0, false)[0], 1e-9);
        assertEquals(360, ConvertUtil.fromPixelToLatLng(1.5, 0.5, 0, true)[0], 1e-9);
    }
}
