/*
 * Compiles Java source files by calling javac's in-process entry point, com.sun.tools.javac.Main,
 * with a class path gathered from the running program's class loaders. Option values sit in args
 * by slot; each setter updates a slot and rebuilds the flat option list param through resetParam.
 * Every compile call places the source files ahead of param. The single-file compile captures the
 * compiler's messages in memory and returns their lines only on failure.
 */
package com.evdedex.lanbeza;

import com.sun.tools.javac.Main;
import com.drariria.util.Strings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 编译java类的工具
 */
public final class JavaCompiler {
    private final static Logger log = Logger.getLogger("com.evdedex.service");

    // 0: -classpath, 1: -sourcepath, 2: -d, 3: -encoding, 4: -g, 5: -nowarn
    private final String[] args = new String[6];
    /**
     * Flat javac option list; the constructor sets only -d and -classpath, and the -g, -encoding
     * and -nowarn options appear only after a setter calls resetParam.
     */
    private String[] param = new String[0];

    public JavaCompiler(final String outDir) {
        final StringBuffer tmpPath = new StringBuffer();
        // Walks from this class's loader up through its parents so the compiled code sees the same
        // jars and directories the running program does; the JDK's application loader, no
        // URLClassLoader, gives the class path; other loaders that expose no URLs are only printed.
        for (ClassLoader cl = this.getClass().getClassLoader(); cl != null; cl = cl.getParent()) {
            if (cl instanceof URLClassLoader) {
                final URL[] urls = ((URLClassLoader) cl).getURLs();
                for (int i = 0; i < urls.length; i++) {
                    try {
                        // URL.getFile gives the path part of each entry; an entry whose canonical
                        // path cannot be resolved is skipped.
                        tmpPath.append((new File(urls[i].getFile())).getCanonicalPath());
                        tmpPath.append(File.pathSeparator);
                    } catch (final IOException e) {
                    }
                }
            } else if (cl == ClassLoader.getSystemClassLoader()) {
                tmpPath.append(System.getProperty("java.class.path")).append(File.pathSeparator);
            } else {
                System.out.println(cl);
            }
        }
        this.args[0] = tmpPath.toString();
        this.args[2] = outDir;
        // An empty debug level makes resetParam emit a bare "-g", meaning all debug information.
        this.args[4] = "";
        param = new String[] { "-d", outDir, "-classpath", this.args[0] };
    }

    /**
     * 编译一个java文件（全路径名）,
     * 若编译失败返回保存错误信息的buffer，否则返回null。
     */
    public String[] compile(final String javaFile) {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The two-argument compile closes the writer, which flushes the messages into buf before
        // they are read.
        final int status = this.compile(new String[] { javaFile }, new PrintWriter(buf));
        // 编译失败做处理
        if (status != 0) {
            final ArrayList arr = new ArrayList();
            final BufferedReader reader =
                new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buf.toByteArray())));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    arr.add(line);
                }
            } catch (final IOException e) {
            }
            final String[] re = new String[arr.size()];
            arr.toArray(re);
            return re;
        }
        return null;
    }

    /**
     * 编译一组java文件（全路径），参数说明请参照sun的javac
     */
    public int compile(final String[] sourceFile, final PrintWriter p) {
        final int len = sourceFile.length;
        // With sources {A.java, B.java} and four options this makes six entries, sources first.
        final String[] newArgs = new String[len + this.param.length];
        System.arraycopy(sourceFile, 0, newArgs, 0, len);
        System.arraycopy(this.param, 0, newArgs, len, this.param.length);

        int status = 0;
        // Checked at FINE but written at INFO, so the command line is logged only when FINE is
        // enabled.
        if (log.isLoggable(Level.FINE)) {
            log.info(Strings.arrayJoin(newArgs, " "));
        }
        status = Main.compile(newArgs, p);
        // The writer is closed here, so the caller cannot write to it after compiling.
        p.close();
        return status;
    }

    /**
     * Rebuilds param from args in fixed slot order, leaving out null slots except the debug one;
     * for example debug ":lines" gives "-g:lines", "" gives "-g", and null gives "-g:none".
     */
    private void resetParam() {
        final ArrayList arr = new ArrayList(6);
        if (this.args[0] != null) {
            arr.add("-classpath");
            arr.add(this.args[0]);
        }
        if (this.args[1] != null) {
            arr.add("-sourcepath");
            arr.add(this.args[1]);
        }
        if (this.args[2] != null) {
            arr.add("-d");
            arr.add(this.args[2]);
        }
        if (this.args[3] != null) {
            arr.add("-encoding");
            arr.add(this.args[3]);
        }
        if (this.args[4] != null) {
            arr.add("-g" + this.args[4]);
        } else {
            arr.add("-g:none");
        }
        if (this.args[5] != null) {
            // Slot 5 is either null or "-nowarn", as set by setWarn.
            arr.add(this.args[5]);
        }
        this.param = new String[arr.size()];
        arr.toArray(this.param);
    }

    /**
     * 设置编译文件所需要classpath
     * @param path
     */
    public void appendPath(String path) {
        path = path + File.pathSeparator;
        // The test is a plain substring match, so with "/a/b:" already present, "/a/b" is not
        // added again.
        if (this.args[0].indexOf(path) != -1) {
            return;
        }
        this.args[0] = this.args[0] + path;
        this.resetParam();
    }

    public void setEncoding(final String encoding) {
        this.args[3] = encoding;
        this.resetParam();
    }

    public void setDebug(final String level) {
        this.args[4] = level;
        this.resetParam();
    }

    public void setWarn(final boolean warn) {
        if (warn) {
            this.args[5] = null;
        } else {
            this.args[5] = "-nowarn";
        }
        this.resetParam();
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.param.length; i++) {
            sb.append(this.param[i]).append("\t");
        }
        return sb.toString();
    }

    /**
     * Joins the sources and current options with no separator between them.
     */
    public String toString(final String[] sourceFile) {
        final int len = sourceFile.length;
        final String[] newArgs = new String[len + this.param.length];
        System.arraycopy(sourceFile, 0, newArgs, 0, len);
        System.arraycopy(this.param, 0, newArgs, len, this.param.length);
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < newArgs.length; i++) {
            sb.append(newArgs[i]);
        }
        return sb.toString();
    }
}
