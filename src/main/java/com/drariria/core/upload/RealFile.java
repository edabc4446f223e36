/*
 * Streams an uploaded file to disk: the constructor creates or truncates the named file, write
 * appends and counts bytes, finish closes the output, and getInputStream opens a new reader over
 * the file.
 */
package com.drariria.core.upload;

import com.drariria.UploadFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RealFile extends UploadFile
{

	private FileOutputStream out;
	private File file;
	private int size;

	public RealFile(String[] vals, String ctype, String filename) throws IOException
	{
		super(vals, ctype);
		file = new File(filename);
		// A path that cannot be opened fails construction with an IOException.
		out = new FileOutputStream(file);
		size = 0;
	}

	public int size()
	{
		return size;
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
		size += len;
	}

	public InputStream getInputStream() throws IOException
	{
		return new FileInputStream(file);
	}

	public void finish() throws IOException
	{
		out.close();
	}
}
