/*
 * Caches Program objects by id in a named cache and creates the single factory lazily on the first
 * getInstance call. getProgram checks the cache without locking, then checks again under the lock
 * before building, so two threads asking for the same uncached id build it only once. remove and
 * clear force a rebuild on the next getProgram.
 */
package com.drariria.workbench.program;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

import java.util.Collection;

public class ProgramFactory
{
  public static ProgramFactory instance = null;
  public static final String PRGCache = "ProgtamCache";
  private Cache<String, Program> programCache;
  private final Object lock;

  public static synchronized ProgramFactory getInstance()
  {
    if (instance == null)
      instance = new ProgramFactory();
    return instance;
  }

  private ProgramFactory()
  {
    CacheProvider cacheProvider = KingleSystem.getCacheProvider();
    this.programCache = cacheProvider.createCache("ProgtamCache");
    this.lock = new Object();
  }

  public Program getProgram(Connection con, String programId)
  {
    Program program = this.programCache.getElement(programId);
    if (program != null) {
      return program;
    }

    synchronized (this.lock) {
      program = this.programCache.getElement(programId);
      if (program != null) {
        return program;
      }

      // Program's constructor catches its own errors, so a failed load is still cached with
      // default fields until remove or clear is called.
      program = new Program(con, programId);

      this.programCache.addElement(programId, program);
    }

    return program;
  }

  public Collection<Program> getCachedPrograms()
  {
    return this.programCache.values();
  }

  public void remove(String programId)
  {
    synchronized (this.lock) {
      this.programCache.removeElement(programId);
    }
  }

  public void clear() {
    synchronized (this.lock) {
      if (this.programCache.getSize() != 0L)
        this.programCache.clear();
    }
  }
}
