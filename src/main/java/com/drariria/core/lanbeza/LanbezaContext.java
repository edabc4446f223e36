/*
 * Maps request URIs to compiled page servlets and keeps one LanbezaWrapper per URI. The Element
 * constructor reads the cache folder, class output path and host entries, which pair a URL prefix
 * with a source folder. On first use getServlet resolves a URI through LanbezaUtil and leaves
 * compiling or reloading to the wrapper.
 */
package com.drariria.core.lanbeza;

import com.drariria.KingleServlet;
import com.drariria.util.Factory;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class LanbezaContext {

    private final Object lock = new Object();
    private final Map context = Factory.newHashMap();
    private final String cache;
    private final String classPath;
    private final JavaCompiler javac;
    /**
     * Each row is {url prefix, source folder}, tried in order with the first match winning. The
     * row {"/", ""} is used when no host is configured.
     */
    private final String[][] pathInfo;

    public LanbezaContext(Element node) {
        cache = node.getAttribute("cache");
        classPath = node.getAttribute("classpath");
        javac = new JavaCompiler(classPath);
        javac.setEncoding("UTF-8");
        NodeList nodes = node.getElementsByTagName("host");
        int len = nodes.getLength();
        if (len != 0) {
            pathInfo = new String[len][2];
            for (int i = 0; i < len; i++) {
                node = (Element) nodes.item(i);
                pathInfo[i][0] = parseString(node.getAttribute("url"), "/");
                pathInfo[i][1] = parseString(node.getAttribute("path"), "");
            }
        } else {
            pathInfo = new String[][]{{"/", ""}};
        }
    }

    /**
     * With an empty source folder, every page gets a null jcp path, so wrappers load existing
     * classes and never use the compiler.
     */
    public LanbezaContext() {
        cache = "";
        classPath = "";
        javac = null;
        pathInfo = new String[][]{{"/", ""}};
    }

    public KingleServlet getServlet(String uri) {
        LanbezaWrapper wrapper;
        // The lock covers only lookup and insert. Compiling happens in the wrapper outside the
        // lock, so different pages can build at the same time while each wrapper serializes its
        // own page.
        synchronized (lock) {
            wrapper = (LanbezaWrapper) context.get(uri);
            if (wrapper == null) {
                String[] args = getClass(uri);
                wrapper = new LanbezaWrapper(uri, args, javac);
                context.put(uri, wrapper);
            }
        }
        return wrapper.getServlet();
    }

    public void destroy() {
        LanbezaWrapper[] array = new LanbezaWrapper[context.size()];
        context.values().toArray(array);
        for (int i = 0; i < array.length; i++) {
            array[i].destroy();
        }
        context.clear();
    }

    private String[] getClass(String uri) {
        return LanbezaUtil.getJcpProperty(uri, pathInfo, classPath, cache);
    }

    private static String parseString(String str, String def) {
        return (str == null || str.equals("")) ? def : str;
    }
}
