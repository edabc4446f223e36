/*
 * Caches, for each search type, a map from each search string to its link strings, read from the
 * search_link table in priority order. getLinkMap fills an entry lazily with double-checked
 * locking. reLoad re-reads an entry and replaces it, or drops it when the table has no rows for
 * that type. Both loaders group rows by comparing each row's string with those already seen, which
 * depends on the SQL ordering by search_string so that equal strings arrive next to each other.
 * remove and clear drop entries under the same lock.
 */
package com.drariria.workbench.search;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class SearchIndexFactory
{
	private static SearchIndexFactory instance = new SearchIndexFactory();

	public static final String SLCache = "SearchLinkCache";
	private Cache<String, HashMap<String, ArrayList<String>>> linkCache;
	private final Object lock;

	public static SearchIndexFactory getInstance()
	{
		return instance;
	}

	private SearchIndexFactory()
	{
		super();
		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		linkCache = cacheProvider.createCache(SLCache);
		lock = new Object();
	}

	/**
	 * Returns null when the table has no rows for the type. Nothing is cached then, so the next
	 * call queries again.
	 */
	public HashMap<String, ArrayList<String>> getLinkMap(Connection con, String searchType)
	{
		HashMap<String, ArrayList<String>> linkMaps = linkCache.getElement(searchType);
		if (linkMaps == null)
		{
			synchronized (lock)
			{
				linkMaps = linkCache.getElement(searchType);
				if (linkMaps == null)
				{
					String sql = "select search_string,link_string from $[plat].search_link " + " where search_id=? order by search_string,priority";
					String[][] linkResults = con.get(sql, new String[]
					{ searchType });
					HashMap<String, ArrayList<String>> linkMap = new HashMap<String, ArrayList<String>>();
					HashSet<String> stringSet = new HashSet<String>();
					ArrayList<String> linkList = new ArrayList<String>();
					if (linkResults != null && linkResults.length > 0)
					{
						// Grouping trace: rows (a,l1),(a,l2),(b,l3) put l1 and l2 in a's list. The
						// new string b then stores a→[l1,l2] and starts [l3], and the final put
						// after the loop stores b→[l3]. A new group starts with count 1, so each
						// string keeps at most 10 links.
						String searchString = linkResults[0][0];
						stringSet.add(searchString);
						int count = 0;
						for (int k = 0; k < linkResults.length; k++)// 遍历，找到每个搜索项
						{
							// A row joins the current list while its string has been seen; only
							// the first 10 links of each string are kept and later ones are
							// skipped.
							if (stringSet.contains(linkResults[k][0]))
							{
								if (count < 10)
								{
									linkList.add(linkResults[k][1]);
									count++;
								}
							}
							else
							{// 如果遍历到不同的搜索项字串或者超过智能索引链接个数
								count = 1;
								linkMap.put(searchString, linkList);
								linkList = new ArrayList<String>();
								stringSet.add(linkResults[k][0]);
								linkList.add(linkResults[k][1]);
							}
							searchString = linkResults[k][0];
						}
						linkMap.put(searchString, linkList);
						// Cached only when rows exist, so an empty result is never stored.
						linkCache.addElement(searchType, linkMap);
						linkMaps = linkMap;
					}
				}
			}
		}
		return linkMaps;
	}

	// 移除SearchIndex
	public void remove(String searchId)
	{
		synchronized (lock)
		{
			linkCache.removeElement(searchId);
		}
	}

	// 重新加载搜索链接
	public void reLoad(Connection con, String searchType)
	{
		// The query runs while the lock is held, so a getLinkMap miss for any type waits until the
		// reload finishes. With no rows, the entry is removed, and the next getLinkMap queries
		// again and returns null.
		synchronized (lock)
		{
			String sql = "select search_string,link_string from $[plat].search_link " + " where search_id=? order by search_string,priority";
			String[][] linkResults = con.get(sql, new String[]
			{ searchType });
			HashMap<String, ArrayList<String>> linkMap = new HashMap<String, ArrayList<String>>();
			HashSet<String> stringSet = new HashSet<String>();
			ArrayList<String> linkList = new ArrayList<String>();
			if (linkResults == null || linkResults.length == 0)
			{
				linkCache.removeElement(searchType);
				return;
			}
			String searchString = linkResults[0][0];
			stringSet.add(searchString);
			int count = 0;
			for (int k = 0; k < linkResults.length; k++)// 遍历，找到每个搜索项
			{
				if (stringSet.contains(linkResults[k][0]))
				{
					if (count < 10)
					{
						linkList.add(linkResults[k][1]);
						count++;
					}
				}
				else
				{// 如果遍历到不同的搜索项字串或者超过智能索引链接个数
					count = 1;
					linkMap.put(searchString, linkList);
					linkList = new ArrayList<String>();
					stringSet.add(linkResults[k][0]);
					linkList.add(linkResults[k][1]);
				}
				searchString = linkResults[k][0];
			}
			linkMap.put(searchString, linkList);
			linkCache.addElement(searchType, linkMap);
		}
	}

	// 清除所有的搜索链接缓存
	public void clear()
	{
		synchronized (lock)
		{
			// Clears only when the cache holds entries.
			if (linkCache.getSize() != 0)
			{
				linkCache.clear();
			}
		}
	}
}
