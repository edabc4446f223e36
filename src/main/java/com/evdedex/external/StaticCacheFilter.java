/*
 * A servlet filter that adds Expires and Cache-Control headers to HTTP responses. When gzip
 * caching is on and the client accepts gzip, it also keeps a compressed copy of the requested file
 * under /WEB-INF/kingle_cache. init reads the settings and builds a size-bounded map of Resource
 * entries. doFilter gets the Resource for the path, and its cache() rebuilds the copy through
 * dumpGZIP when it is stale. doFilter then stores the copy's path in a request attribute and sets
 * the gzip headers before passing the request on.
 */
package com.evdedex.external;

import com.evdedex.util.CacheTimer;
import com.drariria.util.Numbers;
import com.drariria.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StaticCacheFilter implements Filter {
    private static final long defaultExpiresDelay = 60000l; // 默认1分钟缓存。
    private static final int defaultCacheSize = 1024; // gzip 压缩缓存条目数的下限。

    private ServletContext context = null;
    private int gzipCacheSize = 0;
    private long expiresDelay = 0;
    private String cacheControl = "private";
    private LinkedHashMap<String, Resource> resources;

    @Override
    public void init(FilterConfig filterConfig) {
        context = filterConfig.getServletContext();
        expiresDelay = Numbers.toLong(filterConfig.getInitParameter("expiresDelay"), 0);
        // Any positive delay below one minute is raised to it, e.g. 5000 becomes 60000; a delay of
        // 0 leaves Expires unset.
        if (expiresDelay > 0 && expiresDelay < defaultExpiresDelay) {
            expiresDelay = defaultExpiresDelay;
        }
        gzipCacheSize = Numbers.toInt(filterConfig.getInitParameter("gzip"), 0);
        cacheControl = Strings.getString(filterConfig.getInitParameter("cacheControl"), "private");

        // Same floor for the cache size, e.g. gzip=10 becomes 1024; 0 disables gzip and leaves
        // resources null.
        if (gzipCacheSize > 0 && gzipCacheSize < defaultCacheSize) {
            gzipCacheSize = defaultCacheSize;
        }

        if (gzipCacheSize > 0) {
            // Insertion-ordered map: once a put pushes the size past gzipCacheSize, the oldest
            // inserted entry is dropped, so at most gzipCacheSize resources stay cached.
            resources = new LinkedHashMap<String, Resource>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry eldest) {
                    if (size() > gzipCacheSize) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        HttpServletRequest req = null;
        HttpServletResponse res = null;
        // Headers are set only for HTTP requests; for other requests req stays null, so the gzip
        // branch below is skipped.
        if (request instanceof HttpServletRequest) {
            req = (HttpServletRequest) request;
            res = (HttpServletResponse) response;
            if (expiresDelay > 0) {
                // Expires is computed from CacheTimer.currentTime rather than the system clock.
                res.addDateHeader("Expires", CacheTimer.currentTime + expiresDelay);
            }
            res.addHeader("Cache-Control", cacheControl);
        }
        boolean compression = false;
        if (gzipCacheSize > 0 && req != null) {
            // Every Accept-Encoding header value is scanned, and any value containing the
            // substring gzip turns compression on.
            Enumeration e = req.getHeaders("Accept-Encoding");
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                if (name.indexOf("gzip") != -1) {
                    compression = true;
                }
            }
        }
        if (compression) {
            // Falls back to the servlet path when the request has no path info.
            String path = req.getPathInfo();
            if (path == null) {
                path = req.getServletPath();
            }
            try {
                // A null result means the source file is unreadable, and an IOException is only
                // printed; in both cases the request goes on without gzip headers or the
                // attribute.
                String cache = getResource(path).cache();
                if (cache != null) {
                    request.setAttribute(ServletUtils.GIZP_CACHE_ATTR, cache);
                    // The content type comes from the original path, because the cached file name
                    // ends in .cache.
                    res.setContentType(context.getMimeType(path));
                    res.addHeader("Content-Encoding", "gzip");
                    res.addHeader("Vary", "Accept-Encoding");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        chain.doFilter(req, res);
    }

    /**
     * Returns the Resource for a URI, creating and registering it under the map's lock; resources
     * exists here because doFilter calls this only when gzipCacheSize > 0. Example: uri /js/a.js
     * gets the cache path /WEB-INF/kingle_cache/js/a.js.cache.
     */
    private Resource getResource(String uri) throws IOException {
        synchronized (resources) {
            Resource cached = resources.get(uri);
            if (cached != null) {
                return cached;
            }
            String path = new StringBuilder("/WEB-INF/kingle_cache").append(uri).append(".cache").toString();
            Resource resource = new Resource(new File(context.getRealPath(uri)), new File(context.getRealPath(path)), path);
            resources.put(uri, resource);
            return resource;
        }
    }

    /**
     * Pairs a source file with its compressed copy and the context-relative path that goes into
     * the request attribute.
     */
    private final static class Resource {
        private final File source;
        private final File cache;
        private final String path;
        private long update = 0;

        Resource(File source, File cache, String path) {
            this.source = source;
            this.cache = cache;
            this.path = path;
        }

        /**
         * Synchronized so two requests for the same file never write its copy at once. The copy is
         * rebuilt when it is missing, with its directories created first, or when it is not
         * strictly newer than the source.
         */
        private synchronized String cache() throws IOException {
            if (!source.canRead()) {
                return null;
            }
            boolean need = true;
            if (!cache.exists()) {
                cache.getParentFile().mkdirs();
            } else if (cache.lastModified() > source.lastModified()) {
                need = false;
            }
            if (need) {
                dumpGZIP(source, cache);
            }
            update = CacheTimer.currentTime;
            return path;
        }
    }

    private final static void dumpGZIP(File in, File out) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(in);
            // Both the gzip stream and the copy loop use 8096-byte buffers.
            output = new GZIPOutputStream(new FileOutputStream(out), 8096);
            byte[] buffer = new byte[8096];
            int len = 0;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
        } finally {
            // Closing the streams in finally releases them even when the copy fails; closing
            // output also writes the gzip trailer.
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }
}
