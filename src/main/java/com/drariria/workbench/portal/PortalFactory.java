/*
 * Loads every portal_base row from the plat connection into a named cache when the class is
 * initialised, then serves portals from it by id or by terminal type. The single instance is
 * created eagerly, so that first load runs before getInstance can return. A failed load prints the
 * stack trace and leaves whatever rows were added so far. getPortal, reLoad and clear share one
 * lock, so a lookup waits while reLoad empties and refills the cache.
 */
package com.drariria.workbench.portal;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;
import com.evdedex.sql.ConnectionManager;

import java.util.ArrayList;
import java.util.Iterator;

public final class PortalFactory
{
  private static PortalFactory instance = new PortalFactory();

  /**
   * The column order fixes the indexes used in loadAllPortal: portal_id at 0 through note at 8,
   * with is_valid at 6.
   */
  private static final String SQL_BASE = "select portal_id, portal_title, portal_name, terminal_type, default_app, portal_type, is_valid, auth_string, note from portal_base ";

  public static final String ECCache = "portalCache";
  private Cache<String, Portal> portalCache;
  private final Object lock;

  public static PortalFactory getInstance()
  {
    return instance;
  }

  private PortalFactory()
  {
    CacheProvider cacheProvider = KingleSystem.getCacheProvider();
    this.portalCache = cacheProvider.createCache("portalCache");
    this.lock = new Object();

    loadAllPortal();
  }

  public void loadAllPortal()
  {
    try {
      Connection con = new Connection(ConnectionManager.currentManager().getConnection("plat"));

      String[][] rs = con.get("select portal_id, portal_title, portal_name, terminal_type, default_app, portal_type, is_valid, auth_string, note from portal_base ", new String[0]);

      for (int i = 0; i < rs.length; i++) {
        // Index 6 (is_valid) is passed over, so indexes 7 and 8 become authString and note; each
        // row is keyed by its portal_id.
        Portal portal = new Portal(
          rs[i][0], 
          rs[i][1], 
          rs[i][2], 
          rs[i][3], 
          rs[i][4], 
          rs[i][5], 
          rs[i][7], 
          rs[i][8]);

        this.portalCache.addElement(rs[i][0], portal);
      }
      con.close();
    } catch (Exception e) {
      e.printStackTrace();
	}
  }

  /**
   * Returns portals whose terminal type is "0". Both filters skip a cached portal whose
   * terminal type or portal type is null.
   */
  public Portal[] getPCPoratl()
  {
    Iterator<String> iter = this.portalCache.keySet().iterator();
    ArrayList<Portal> portalList = new ArrayList();
    while (iter.hasNext()) {
      String key = iter.next();
      Portal portal = this.portalCache.getElement(String.valueOf(key));
      if ((portal.getPortalType() != null) && ("0".equals(portal.getTerminalType())))
      {
        portalList.add(portal);
      }
    }
    Portal[] portalArray = new Portal[portalList.size()];
    portalList.toArray(portalArray);
    return portalArray;
  }

  public Portal[] getMobilePoratl()
  {
    Iterator<String> iter = this.portalCache.keySet().iterator();
    ArrayList<Portal> portalList = new ArrayList();
    while (iter.hasNext()) {
      String key = iter.next();
      Portal portal = this.portalCache.getElement(String.valueOf(key));
      // Terminal types "1" and "2" both count as mobile, so a portal whose terminal type is none
      // of "0", "1" or "2" appears in neither list.
      if ((portal.getPortalType() != null) && (
        ("1".equals(portal.getTerminalType())) || 
        ("2".equals(portal.getTerminalType()))))
      {
        portalList.add(portal);
      }
    }
    Portal[] portalArray = new Portal[portalList.size()];
    portalList.toArray(portalArray);
    return portalArray;
  }

  public Portal getPortal(String portalId)
  {
    Portal portal = null;
    synchronized (this.lock) {
      portal = this.portalCache.getElement(portalId);

      if (portal == null) {
        portal = this.portalCache.getElement(portalId);
      }
    }
    return portal;
  }

  public void reLoad()
  {
    synchronized (this.lock) {
      // Clearing and reloading inside the lock means getPortal never sees the emptied cache; it
      // blocks until loadAllPortal returns.
      this.portalCache.clear();
      loadAllPortal();
    }
  }

  public void clear()
  {
    synchronized (this.lock) {
      if (this.portalCache.getSize() != 0L)
        this.portalCache.clear();
    }
  }
}
