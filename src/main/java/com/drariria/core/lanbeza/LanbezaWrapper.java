/*
 * Owns the one live servlet instance for a page URI and decides on each request whether to reuse
 * it, rebuild it from its .jcp source, or load a prebuilt class. When there is a source path, a
 * source modified after the last build, or Files.isUpdated on the class file, triggers
 * translation, javac and definition through a fresh JcpLoader. Otherwise the class comes from this
 * class's own loader. getServlet is synchronized, so a page builds only once at a time.
 */
package com.drariria.core.lanbeza;

import com.drariria.KingleException;
import com.drariria.KingleServlet;
import com.drariria.Logger;
import com.drariria.util.Files;

import java.io.File;

public final class LanbezaWrapper {

    private final String className;
    private final File jcpFile;
    private final File javaFile;
    private final File classFile;
    private final String packName;
    private final String uri;
    private final JavaCompiler javac;
    private KingleServlet instance = null;
    /**
     * Time of the last successful instantiation, compared with the source's modification time.
     */
    private long update = 0;

    public LanbezaWrapper(String uri, String[] args, JavaCompiler javac) {
        this.uri = uri;
        this.className = args[0];
        this.jcpFile = args[1] == null ? null : new File(args[1]);
        this.javaFile = new File(args[2]);
        this.classFile = new File(args[3]);
        this.packName = args[4];
        this.javac = javac;
    }

    public synchronized KingleServlet getServlet() {
        boolean needCompile = false;
        // With no source path, the first instance loaded is kept from then on.
        if (jcpFile == null) {
            if (instance != null) {
                return instance;
            }
        } else {
            // A missing source is an error even when an instance is already loaded.
            if (!jcpFile.exists()) {
                throw new KingleException("您要访问的页面不存在 : " + uri, jcpFile.toString());
            } else if (instance != null) {
                if (!(needCompile = jcpFile.lastModified() > update)) {
                    return instance;
                }
            }
            // Reached only when no instance exists yet, so a fresh start reuses a class file
            // already on disk when the file check allows.
            if (!needCompile) {
                needCompile = Files.isUpdated(jcpFile, classFile);
            }
        }
        Class<?> clazz = null;
        if (needCompile) {
            new LanbezaCompiler().compileServlet(jcpFile, javaFile, className, packName);
            javac.compile(javaFile.toString());
            // A new loader per build is needed because one loader cannot define the same class
            // name twice.
            clazz = new JcpLoader(getClass().getClassLoader()).defineClass(packName + "." + className, Files.readByte(classFile));
        } else {
            System.out.println(packName + "." + className);
            try {
                // The class must already be reachable through the normal loader chain.
                clazz = getClass().getClassLoader().loadClass(packName + "." + className);
            } catch (Exception e) {
                throw new KingleException("您要访问的页面不存在 : " + uri, e, packName + "." + className);
            }
        }
        // The old instance is destroyed before the new one is created; it is cleared so that a
        // failed instantiation leaves no destroyed object behind.
        if (instance != null) {
            try {
                instance.destroy();
            } catch (Exception e) {
                Logger.log("页面" + uri + "在析构时发生错误", e);
            }
            instance = null;
        }
        try {
            // Needs a public no-argument constructor. init runs before the instance is stored, so
            // a failing init leaves instance null and update unchanged.
            KingleServlet inst = (KingleServlet) clazz.newInstance();
            inst.init();
            instance = inst;
            update = System.currentTimeMillis();
        } catch (Exception e) {
            throw new KingleException("实例化错误!", e);
        }
        return instance;
    }

    /**
     * Errors are logged, not thrown, so LanbezaContext.destroy can go on to the remaining pages.
     */
    public void destroy() {
        if (instance != null) {
            try {
                instance.destroy();
            } catch (Exception e) {
                Logger.log("页面" + uri + "在析构时发生错误", e);
            }
        }
    }
}
