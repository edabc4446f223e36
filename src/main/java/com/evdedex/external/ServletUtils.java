/*
 * Holds the request attribute name under which StaticCacheFilter passes a gzip cache path.
 */
package com.evdedex.external;

public final class ServletUtils {

    public static final String GIZP_CACHE_ATTR = "kingle.cache";

    private ServletUtils() {
    }

}
