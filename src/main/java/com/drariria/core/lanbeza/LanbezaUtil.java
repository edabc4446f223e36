/*
 * Derives, from a request URI, a generated class name and the paths of a page's .jcp source, .java
 * output and .class file. The first getJcpProperty picks the first host row whose URL prefix
 * matches and strips that prefix. The second splits what remains into folders and a base file name
 * and assembles the paths.
 */
package com.drariria.core.lanbeza;

import com.drariria.util.Strings;

import java.io.File;

public final class LanbezaUtil {

    private static final String separator = File.separator;

    public static String[] getJcpProperty(String uri, String[][] pathInfo, String classPath, String cache) {
        for (int i = 0; i < pathInfo.length; i++) {
            String url = pathInfo[i][0], path = pathInfo[i][1];
            if (uri.startsWith(url)) {
                // url.length() - 1 keeps the slash, so prefix "/app/" on "/app/a/b.jcp" leaves
                // "/a/b.jcp".
                return getJcpProperty(uri, uri.substring(url.length() - 1), path, classPath, cache);
            }
        }
        return null;
    }

    public static String[] getJcpProperty(String uri, String url, String path, String classPath, String cache) {
        // Needs a leading slash and a dot in the last segment. The name is cut at its first dot,
        // so "b.x.jcp" gives "b".
        String[] segments = url.substring(1).split("/");
        int len = segments.length - 1;
        String fileName = segments[len];
        fileName = fileName.substring(0, fileName.indexOf("."));
        Object[] forders = new Object[len];
        if (len > 0) {
            System.arraycopy(segments, 0, forders, 0, len);
        }
        String forderPath = Strings.arrayJoin(forders, separator);
        if (!forderPath.equals("")) {
            forderPath += separator;
        }
        // Package parts come from the full uri, not the stripped url, so the same file reached
        // under two hosts gets two class names.
        segments = uri.substring(1).split("/");
        len = segments.length - 1;
        forders = new Object[len];
        if (len > 0) {
            System.arraycopy(segments, 0, forders, 0, len);
        }
        String packageName = Strings.arrayJoin(forders, null);
        String className = new String(encodeRandom(new String(packageName + "o" + fileName).getBytes()));
        String jcpPath = path + separator + forderPath + fileName + ".jcp";
        String javaPath = cache + separator + "lanbeza" + separator + className + ".java";
        String cPath = classPath + separator + "lanbeza" + separator + className + ".class";
        if (path.equals("")) {
            jcpPath = null;
        }
        // Order is className, jcp path, java path, class path, package; LanbezaWrapper reads by
        // index.
        return new String[]{className, jcpPath, javaPath, cPath, "lanbeza"};
    }

    private LanbezaUtil() {
    }

    /**
     * Encodes bytes as letters, one per half byte ('a' + value), so the result is always a valid
     * Java class name and the same input gives the same name.
     */
    private static char[] encodeRandom(byte[] data) {
        // Masking with 0xf keeps negative bytes within a..p. Byte 0x4A gives 'e' then 'k'.
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = (char) ('a' + ((data[i] >> 4) & 0xf));
            out[2 * i + 1] = (char) ('a' + (data[i] & 0xf));
        }
        return out;
    }
}
