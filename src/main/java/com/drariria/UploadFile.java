/*
 * An abstract uploaded file: the name, client path, file name and extension come from a
 * four-element option array, and the content type is passed separately. Subclasses supply the
 * size, the writing of byte chunks, reading back through a stream, and completion through finish.
 */
package com.drariria;

import java.io.IOException;
import java.io.InputStream;

public abstract class UploadFile {
    private final String name;
    private final String path;
    private final String fileName;
    private final String extName;
    private final String contentType;

    /**
     * option must hold at least four elements in the order name, client path, file name,
     * extension; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public UploadFile(String[] option, String ctype) {
        this.name = option[0];
        this.path = option[1];
        this.fileName = option[2];
        this.extName = option[3];
        this.contentType = ctype;
    }

    public String getMIME() {
        return this.contentType;
    }

    public String getName() {
        return this.name;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getExtName() {
        return this.extName;
    }

    /**
     * This returns null in this class; only a subclass override can supply a URI.
     */
    public String getURI() {
        return null;
    }

    public String getClientPath() {
        return this.path;
    }

    public abstract int size();

    /**
     * Receives length bytes of buffer starting at offset.
     */
    public abstract void write(byte[] buffer, int offset, int length) throws IOException;

    public abstract InputStream getInputStream() throws IOException;

    public abstract void finish() throws IOException;
}
