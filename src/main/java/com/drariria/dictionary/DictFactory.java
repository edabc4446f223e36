/*
 * Keeps one shared instance that loads dictionaries by ID and caches them as SingleDict objects.
 * On a cache miss, getDict reads the header row (name, type code, value length, owning application
 * ID) from the platform schema. It then reads the enabled options in index_id order, from either
 * the platform schema or the owning application's database link, and caches the result. reload
 * evicts one entry and re-reads it; reset and remove only evict, and the next getDict rebuilds.
 */
package com.drariria.dictionary;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.application.Application;
import com.drariria.workbench.application.ApplicationFactory;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

public class DictFactory {
	public static final String DictCache = "DictCache";
	/**
	 * 单例实例
	 */
	private static DictFactory instance = new DictFactory();	
    /**
     * 获取静态实例
     * @return DictFactory实例
     */
    public static DictFactory getInstance() {
        return instance;
    } 
	private final Cache<String, Dict> cache;

	/**
	 * Field initializers run before the constructor body, so this provider is already set when the
	 * private constructor creates the cache.
	 */
	CacheProvider cacheProvider = KingleSystem.getCacheProvider();

	
	private DictFactory() {
		cache = cacheProvider.createCache(DictCache);
	}
	
	public Dict getDict(Connection conPlat, long id) {
		// Converts to the decimal string so both overloads share cache keys, e.g. 42 and "42"
		// reach the same entry.
		return getDict(conPlat,String.valueOf(id));
	}
	
	public Dict getDict(Connection conPlat, String id) {
		String sid = id;
		Dict dc = cache.getElement(sid);
		if (dc == null) {
			try {
				// 得到字典的属性信息
				String[] desc = conPlat.getRow(
						"select a.option_name,a.dict_type,a.value_length,b.application_obj_id " +
						" from $[plat].first_dict  a,$[plat].dict_kind b " +
						" where a.kind_id=b.kind_id and option_id=?", 
						new String[] { id + "" });
				// No header row means no dictionary; null returns before anything is cached, so a
				// later call queries the database again.
				if (desc == null)
					return null;
		
				// Column 3 is application_obj_id: "0" marks a platform dictionary whose options
				// are in $[plat], and any other value names the application that holds them.
				if (desc[3].equals("0")) { // 平台字典
					// 得到字典的字典项信息
					String[][] optionsArray = conPlat.get(
							"select option_code,option_value,IS_DEFAULT from " +
							"$[plat].second_dict where option_id=? and allow_used='true' " +
							"order by index_id", new String[] { id + "" });
					// 检测是否有字典项
					if (optionsArray.length == 0) {
						throw new Err(Err.DEFINED_ERROR,"字典{0}(id:{1})未设可选项，请重新定义", 
								new String[]{desc[0], id},
								"<ol><li>" +
										"1、返回应用管理->模块设计，查到引用的表。</li>" +
										"<li>2、找到列上绑定的字典</li>" +
										"<li>3、在字典管理中找到字典[{0}]，给字典添加选项</li></ol>");
					}

					// 建立字典对象,并加入缓存
					dc = new SingleDict(sid,desc[0], DictType
							.parseDictType(desc[1]), desc[2], optionsArray);
					cache.addElement(sid, dc);
					return dc;
				} else {
					// 获取应用对象
					ApplicationFactory appFactory = ApplicationFactory.getInstance();
					Application app = appFactory.getApplication(conPlat, desc[3]);
					// 得到数据库链接名称
					String dbLink = app.getDatabaseLink();
					// The same link name opens the application connection and fills the $[...]
					// schema placeholder in the option query.
					Connection conApp = ObjectManager.getConnection(dbLink);
					// 得到字典的字典项信息
					String[][] optionsArray = conApp.get(					
							"select option_code,option_value,is_default from "+
							"$["+dbLink+"].second_dict where option_id=? and " +
							"allow_used='true'  order by index_id",	
							new String[] { id + "" });
					// 检测是否有字典项
					if (optionsArray.length == 0) {
						throw new Err(Err.DEFINED_ERROR,"用户自定义的字典{0}(id:{1})没有可选项，请重新定义。",
								new String[]{desc[0], id},
								"<ol><li>在字典管理中至少添加一个选项</li></ol>");
					}
					// 建立字典对象,并加入缓存
					dc = new SingleDict(sid,desc[0], DictType.parseDictType(desc[1]),
							desc[2], optionsArray);
					cache.addElement(sid, dc);
					return dc;
				}
			} catch(Exception e){
				// Every exception, including the Err thrown above for an empty option list, is
				// passed through Err.parse and its result is thrown; nothing is cached in that
				// case.
				throw Err.parse(e);
			}
		} else {
			return dc;
		}
	}
	public void reload(Connection conPlat, long id) {
		reload(conPlat,String.valueOf(id));
	}
	public void reload(Connection conPlat, String id) {
		// Evicting first makes the following getDict miss and query the database again, so a fresh
		// object replaces the cached one.
		cache.removeElement(id);
		getDict(conPlat,id);
	}
	
	public void reset() {
		cache.clear();
	}

	public void remove(String id) {
		cache.removeElement(id);
	}
	
	public void remove(long id) {
		cache.removeElement(String.valueOf(id));
	}
}
