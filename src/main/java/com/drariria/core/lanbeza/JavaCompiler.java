/*
 * Builds a javac argument list and runs the in-process compiler from com.sun.tools.javac.Main on
 * the given source files. The args slots hold the option values, and each setter changes one slot
 * and rebuilds param through resetParam. compile puts the file names first and appends param after
 * them. The String constructor seeds the classpath from the class loader chain and sets the output
 * dir. The no-argument constructor leaves param empty.
 */
package com.drariria.core.lanbeza;

import com.drariria.KingleException;
import com.sun.tools.javac.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

public final class JavaCompiler {

    /**
     * Slots by index: 0 classpath, 1 sourcepath, 2 output dir, 3 encoding, 4 suffix after -g, 5
     * extra flag such as -nowarn. resetParam omits any slot that is null.
     */
    private final String[] args = new String[6];
    private String[] param = new String[0];

    public JavaCompiler() {
    }

    public JavaCompiler(String outDir) {
        StringBuffer tmpPath = new StringBuffer();
        ClassLoader loader = getClass().getClassLoader();
        // Builds the classpath from every URLClassLoader up the parent chain so generated pages
        // compile against the host's classes; the JDK's application loader gives the class path.
        while (loader != null) {
            if (loader instanceof URLClassLoader) {
                URL[] urls = ((URLClassLoader) loader).getURLs();
                for (int i = 0; i < urls.length; i++) {
                    tmpPath.append(urls[i].getFile());
                    tmpPath.append(File.pathSeparator);
                }
            } else if (loader == ClassLoader.getSystemClassLoader()) {
                tmpPath.append(System.getProperty("java.class.path")).append(File.pathSeparator);
            }
            loader = loader.getParent();
        }
        args[0] = tmpPath.toString();
        args[2] = outDir;
        // An empty suffix would make resetParam emit a plain -g. param is assigned directly on the
        // next line, so no -g option appears until a setter calls resetParam.
        args[4] = "";
        param = new String[]{"-d", outDir, "-classpath", args[0]};
    }

    private void resetParam() {
        ArrayList arr = new ArrayList(6);
        if (args[0] != null) {
            arr.add("-classpath");
            arr.add(args[0]);
        }
        if (args[1] != null) {
            arr.add("-sourcepath");
            arr.add(args[1]);
        }
        if (args[2] != null) {
            arr.add("-d");
            arr.add(args[2]);
        }
        if (args[3] != null) {
            arr.add("-encoding");
            arr.add(args[3]);
        }
        // A null level gives -g:none. A level of ":lines" gives -g:lines.
        if (args[4] != null) {
            arr.add("-g" + args[4]);
        } else {
            arr.add("-g:none");
        }
        if (args[5] != null) {
            arr.add(args[5]);
        }
        param = new String[arr.size()];
        arr.toArray(param);
    }

    public void appendPath(String path) {
        // The path is concatenated straight onto the classpath, so the caller must supply any
        // File.pathSeparator.
        args[0] += path;
        resetParam();
    }

    public void setEncoding(String encoding) {
        args[3] = encoding;
        resetParam();
    }

    public void setDebug(String level) {
        args[4] = level;
        resetParam();
    }

    public void setWarn(boolean warn) {
        if (warn) {
            args[5] = null;
        } else {
            args[5] = "-nowarn";
        }
        resetParam();
    }

    public void compile(String javaFile) {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintWriter out = new PrintWriter(err);
        // Compiler messages go to the in-memory buffer. They reach the exception text only when
        // javac returns a non-zero status.
        int status = compile(new String[]{javaFile}, out);
        try {
            // Closing the writer flushes its buffered text into err before err.toString() reads
            // it.
            out.close();
        } catch (Exception e) {
        }
        if (status != 0) {
            throw new KingleException("Java 编译错误", "Java 编译错误 : " + status + "\n" + err.toString());
        }
    }

    public int compile(String[] fileNames, PrintWriter p) {
        int len = fileNames.length;
        // File names come first, then the options. For example, {"A.java"} with param {"-d","out"}
        // gives {"A.java","-d","out"}.
        String[] newArgs = new String[len + param.length];
        System.arraycopy(fileNames, 0, newArgs, 0, len);
        System.arraycopy(param, 0, newArgs, len, param.length);
        int status = 0;
        try {
            status = Main.compile(newArgs, p);
        } catch (Throwable t) {
            status = -1;
            t.printStackTrace(p);
        }
        return status;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < param.length; i++) {
            sb.append(param[i]);
        }
        return sb.toString();
    }

    public String toString(String[] fileNames) {
        int len = fileNames.length;
        String[] newArgs = new String[len + param.length];
        System.arraycopy(fileNames, 0, newArgs, 0, len);
        System.arraycopy(param, 0, newArgs, len, param.length);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < newArgs.length; i++) {
            sb.append(newArgs[i]);
        }
        return sb.toString();
    }
}
