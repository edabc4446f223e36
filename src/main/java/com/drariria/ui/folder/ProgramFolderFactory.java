/*
 * Lazily creates one factory that keeps one ProgramFolder per id, in a cache taken from the
 * platform's cache provider under the name PFCache. getProgramFolder builds a missing folder under
 * a lock and stores it; remove and clear evict entries, so the next request rebuilds the folder
 * from the database.
 */
package com.drariria.ui.folder;

import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

public final class ProgramFolderFactory {

	public static  ProgramFolderFactory instance = null;
	public static final String PFCache = "ProgramFolderCache";
	private Cache<String, ProgramFolder> programFolderCache;
	private final Object lock;

	/**
	 * 获得程序目录的工厂
	 * @return
	 */
	public static synchronized ProgramFolderFactory getInstance(){
		if(instance ==null){
			instance = new ProgramFolderFactory();
		}
		return instance;
	}

	/**
	 * 本方法必须仅能够被getInstance()调用
	 */
	private ProgramFolderFactory(){
		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		programFolderCache = cacheProvider.createCache(PFCache);
		lock = new Object();
	}

	/**
	 * 获取指定目录的程序目录
	 * @param programFolderId
	 * @return
	 */
	public ProgramFolder getProgramFolder(String programFolderId){
		// The unlocked lookup serves hits; the repeat check under the lock keeps two callers that
		// both missed from building the same folder twice.
		ProgramFolder programFolder = programFolderCache.getElement(programFolderId);
		if(programFolder != null){
			return programFolder;
		}

		synchronized(lock){
			programFolder = programFolderCache.getElement(programFolderId);
			if(programFolder != null){
				return programFolder;
			}

			programFolder = new ProgramFolder(programFolderId);
			programFolderCache.addElement(programFolderId, programFolder);

			return programFolder;
		}			
	}

	/**
	 * 从cache里面删除指定目录的程序目录
	 * @param programFolderId
	 */
	public void remove(String programFolderId) {
		synchronized(lock){
			programFolderCache.removeElement(programFolderId);
		}
	}
	
	/**
	 * 清除cache中的所有内容
	 */
    public void clear() {        	
		synchronized(lock) {
		    if(programFolderCache.getSize() != 0){
			programFolderCache.clear();
		    }
		}
	}
}
