package com.drariria.core.lanbeza;

/**
 * Serves only already defined lanbeza.* classes itself and delegates everything else to the parent.
 */
public class JcpLoader extends ClassLoader {

    private final ClassLoader parent;

    public JcpLoader(ClassLoader parent) {
        super(parent);
        this.parent = parent;
    }

    @Override
    public Class loadClass(String className) throws ClassNotFoundException {
        return loadClass(className, false);
    }

    @Override
    public Class loadClass(String className, boolean resolve) throws ClassNotFoundException {
        Class clas = null;
        // A lanbeza class not yet defined here falls through to the parent, which may hold an older
        // compiled version.
        if (className.startsWith("lanbeza.")) {
            clas = findLoadedClass(className);
            if (clas != null) {
                if (resolve) {
                    resolveClass(clas);
                }
                return clas;
            }
        }
        clas = parent.loadClass(className);
        if (resolve) {
            resolveClass(clas);
        }
        return clas;
    }

    /**
     * Exposes defineClass so the wrapper can load freshly compiled bytes under this loader.
     */
    public Class defineClass(String name, byte[] data) {
        return super.defineClass(name, data, 0, data.length);
    }
}
