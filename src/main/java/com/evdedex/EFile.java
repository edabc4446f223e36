/*
 * Wraps one file path, usually a new file in a temp directory, and opens streams on it, reports
 * its length, and renames or deletes it, with an optional map of string attributes on the side.
 * Given a directory, the constructors build a name inside it from CacheTimer.getTimerId(2) and an
 * optional extension; given anything else, they use the path as is. When the object is finalized
 * the file is deleted if it still exists, so the file may vanish once nothing refers to the
 * object.
 */
package com.evdedex;

import com.evdedex.core.KingleSystem;
import com.evdedex.util.CacheTimer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * 所有临时文件都必须由此产生。
 *
 */
public class EFile implements Serializable {

    /**
     * 1024 * 256 = 262144 bytes.
     */
    public static final int CACHE_SIZE = 1024 * 256;

    /**
     * Created on the first setAttribute call; until then getAttribute answers null for every key.
     */
    private HashMap<String, String> info;

    /**
     * Fixed at construction; rename moves the file on disk but leaves this path unchanged.
     */
    private final File file;

    public EFile() {
        // Type "" still adds the dot, so the name ends in "<id>." inside the temp directory.
        this(KingleSystem.getTempDirectory(), "");
    }

    public EFile(String type) {
        this(KingleSystem.getTempDirectory(), type);
    }

    public EFile(String path, String type) {
        this(new File(path), type);
    }

    /**
     * For a directory such as /tmp with type "xls" the file becomes /tmp/<id>.xls; for a
     * non-directory the type is ignored.
     */
    public EFile(File path, String type) {
        if (path.isDirectory()) {
            String startPath = path.getAbsolutePath() + File.separator
                    + CacheTimer.getTimerId(2);
            file = new File(startPath + "." + type);
        } else {
            file = path;
        }
    }

    public EFile(File path) {
        if (path.isDirectory()) {
            String startPath = path.getAbsolutePath() + File.separator
                    + CacheTimer.getTimerId(2);
            file = new File(startPath);
        } else {
            file = path;
        }
    }

    public void setAttribute(final String name, final String value) {
        if (info == null) {
            info = new HashMap<String, String>();
        }
        info.put(name, value);
    }

    public String getAttribute(final String key) {
        if (info == null) {
            return null;
        }
        return info.get(key);
    }

    /**
     * Each call opens a new stream, which truncates an existing file; the caller must close it.
     */
    public synchronized FileOutputStream getOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    public synchronized FileInputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public synchronized boolean rename(final File to) {
        return file.renameTo(to);
    }

    public synchronized File getFile() {
        return file;
    }

    public synchronized boolean delete() {
        return file.delete();
    }

    public synchronized long length() {
        return file.length();
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("{ EFile == \n").append(info);
        sb.append("temp - name : ").append(file).append("\n");
        return sb.toString();
    }

    /**
     * Removes the file on disk when the object is collected, so a file kept after use must be
     * renamed or copied first.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (file.exists()) {
            file.delete();
        }
    }
}
