/*
 * Keeps an uploaded file in memory: write appends to a byte buffer and counts bytes,
 * getInputStream gives a fresh stream over a copy of everything written so far, and finish closes
 * the buffer.
 */
package com.drariria.core.upload;

import com.drariria.UploadFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BufferFile extends UploadFile
{
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private int size = 0;
	public BufferFile(String[] option, String ctype)
	{
		super(option, ctype);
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

	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(out.toByteArray());
	}

	public void finish() throws IOException
	{
		out.close();
	}
}
