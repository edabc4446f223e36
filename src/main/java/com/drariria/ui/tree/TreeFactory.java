/*
 * Keeps a lazily created singleton that caches Tree objects by id in a cache named TreeCache from
 * the system cache provider. getTree first reads the cache without locking and, on a miss, checks
 * again under the lock before building, so concurrent misses for one id build a single Tree;
 * remove and clear take the same lock.
 */
package com.drariria.ui.tree;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

public final class TreeFactory
{
	private static TreeFactory instance = null;
	
	public static final String TCache="TreeCache";
	private Cache<String, Tree> treeCache;
	private final Object lock;

	public static synchronized TreeFactory getInstance()
	{
		if (instance == null)
		{
			instance = new TreeFactory();
		}
		return instance;
	}

	private TreeFactory()
	{
		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		treeCache = cacheProvider.createCache(TCache);
		lock = new Object();
	}

	public Tree getTree(Connection con,String treeId)
	{
		// The connection is used only to build a missing tree; a cached tree is returned whatever
		// con is passed.
		Tree tree = treeCache.getElement(treeId);
		if (tree != null) {
			return tree;
		}

		synchronized (lock)
		{
			tree = treeCache.getElement(treeId);
			if (tree != null) {
				return tree;
			}

			tree = new Tree(con,treeId);
			treeCache.addElement(treeId, tree);

			return tree;
		}
	}

	public void remove(String treeId)
	{
		synchronized (lock) {
			treeCache.removeElement(treeId);
		}
	}

	public void clear()
	{
		synchronized (lock)
		{
			if (treeCache.getSize() != 0L)
				treeCache.clear();
		}
	}
}
