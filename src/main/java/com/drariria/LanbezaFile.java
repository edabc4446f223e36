/*
 * Request helper for multipart uploads: it wraps a FileUpload tied to the session uid, action
 * parses the request into it, and parameter and file lookups read from it. getString prefers
 * ordinary request parameters and falls back to upload fields.
 */
package com.drariria;

import com.evdedex.EFile;
import com.evdedex.upload.FileUpload;

public final class LanbezaFile extends Lanbeza
{
  private final FileUpload upload;

  public LanbezaFile(Lanbeza lanbeza)
  {
    // Reuses the given request and response, so the parent constructor repeats its locale setup.
    super(lanbeza.req, lanbeza.res);
    this.upload = new FileUpload(lanbeza.getSession().uid);
  }

  public long getSizeMax()
  {
    return this.upload.getSizeMax();
  }

  public void setSizeMax(long sizeMax)
  {
    this.upload.setSizeMax(sizeMax);
  }

  public void action()
  {
    try
    {
      this.upload.parseRequest(this.req);
    }
    catch (Exception e)
    {
      throw new KingleException(e.toString(), e);
    }
  }

  public String getString(String name)
  {
    String value = this.req.getParameter(name);
    if (value != null) {
      return value;
    }
    return this.upload.getParameter(name);
  }

  /**
   * Unlike getString, reads upload fields only.
   */
  public String[] getArray(String name)
  {
    return this.upload.getParameterValues(name);
  }

  public EFile getFile(String name)
  {
    return this.upload.getFile(name);
  }

  public EFile[] getFiles(String name)
  {
    return this.upload.getFiles(name);
  }

  public String[] getFileNames()
  {
    return this.upload.getFileNames();
  }
}
