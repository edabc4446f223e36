/*
 * Caches Widget objects by id in one static named cache and loads each from the database on its
 * first request.
 */
package com.drariria.workbench.widget;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

public class WidgetFactory {
	public static final String WTCache = "WidgetCache";
	private static CacheProvider cacheProvider = KingleSystem
			.getCacheProvider();
	private static Cache<String, Widget> cache = cacheProvider.createCache(WTCache);
	
	/**
	 * The check is repeated under a lock on the cache, so concurrent first requests build only one
	 * Widget. If construction throws, nothing is added, and the final lookup returns whatever the
	 * cache holds for the id.
	 */
	public static Widget getWidget(Connection conPlat,String widgetId) {
		if(!cache.containsKey(widgetId)) {
			synchronized (cache) {
				if(!cache.containsKey(widgetId)) {
					try {
						
						cache.addElement(widgetId, new Widget(conPlat,widgetId));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return cache.getElement(widgetId);
	}
	
	/**
	 * Removes the entry so the next getWidget call reloads it from the database. This call does
	 * not take the cache lock.
	 */
	public static void remove(String widgetId) {
		cache.removeElement(widgetId);
	}

}
