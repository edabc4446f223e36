/*
 * Caches SearchCategory objects by category id in a named cache owned by an eagerly built
 * singleton. getSearchCategory reads without locking, and on a miss it re-checks and builds the
 * category under the lock, so concurrent misses add a single object. remove and clear take the
 * same lock.
 */
package com.drariria.workbench.search;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

/**
 * <strong> 索引搜索分类工厂类</strong>
 * 
 */
public final class SearchCategoryFactory
{
  /**
   * Built when the class loads, so getInstance needs no synchronization.
   */
  private static SearchCategoryFactory instance = new SearchCategoryFactory();

  public static final String SCCache = "SearchCategoryFactory";

  /**
   * Cache for SearchCategory objects
   */
  private Cache<String, SearchCategory> searchCategoryCache = null;

  private final Object lock;

  public static SearchCategoryFactory getInstance()
  {
    return instance;
  }

  private SearchCategoryFactory()
  {
    // Make sure cache exists
    CacheProvider cacheProvider = KingleSystem.getCacheProvider();
    searchCategoryCache = cacheProvider.createCache(SCCache);
    lock = new Object();
  }

  public SearchCategory getSearchCategory(Connection con, String searchCategoryId)
  {
    SearchCategory searchCategory = searchCategoryCache
        .getElement(searchCategoryId);
    // On a hit, the cached object is returned and is shared by all callers.
    if (searchCategory == null)
    {
      synchronized (lock)
      {
        // Make sure someone didn't already create the
        // search category while we were obtaining the lock
        // try again (double-check pattern)
        searchCategory = searchCategoryCache
            .getElement(searchCategoryId);
        if (searchCategory == null)
        {
          // The category is loaded from the database with the caller's connection only on this
          // path.
          searchCategory = new SearchCategory(con, searchCategoryId);
          searchCategoryCache.addElement(searchCategoryId, searchCategory);
        }
      }
    }
    return searchCategory;
  }

  public void remove(String searchCategoryId)
  {
    synchronized (lock)
    {
      searchCategoryCache.removeElement(searchCategoryId);
    }
  }

  public void clear()
  {
    synchronized (lock)
    {
      // The size check only avoids calling clear on an empty cache.
      if (searchCategoryCache.getSize() != 0L)
      {
        searchCategoryCache.clear();
      }
    }
  }
}
