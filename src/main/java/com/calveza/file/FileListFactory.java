/*
 * Keeps one process-wide cache of FileList objects keyed by directory key. Missing lists are built
 * from the IFileManager chosen by the "file_store" system property. Lookups read the cache without
 * locking, while building, removing and clearing share one lock so a missing list is built once.
 * getFile searches every cached list and falls back to loading a single record.
 */
package com.calveza.file;

import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public final class FileListFactory {
	// 实例对象
	private static FileListFactory instance = null;
	// 域缓存
	public static final String STCache = "FileListCache";
	// 缓存对象
	private final Cache<java.lang.String, FileList> fileListCache;
	// 全局域使用的锁
	private final Object lock;
	// 文件操作类
	protected IFileManager fileManager;

	/**
	 * 文件列表的工厂类
	 * 
	 * @return FileListFactory
	 */
	public static synchronized FileListFactory getInstance() {
		if (instance == null) {
			instance = new FileListFactory();
		}
		return instance;
	}

	private FileListFactory() {

		String dataStore = (String) KingleSystem.getProperty("file_store");
		// Only "database" and "mongodb" choose a manager; any other value leaves fileManager null.
		if (dataStore.equals("database")) {
			fileManager = new DatabaseFileManager();
		} else if (dataStore.equals("mongodb")) {
			fileManager = new MongoFileManager();
		}
		// 取出自定义缓存
		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		fileListCache = cacheProvider.createCache(STCache);
		lock = new Object();
	}

	/**
	 * 获取一个域中的FileList ，如果再域中没有得到，则创建一个添加到域中并返回
	 * 
	 * @param dirId
	 * @return FileList
	 */
	public FileList getFileList(String dirId) {
		FileList fileList = null;
		fileList = fileListCache.getElement(dirId);
		if (fileList != null)// 如果缓存中有该list,直接返回
			return fileList;
		else {
			// 如缓存中没有,同步产生
			synchronized (lock) {
				// 进入同步区域后仍未空时产生新的
				fileList = fileListCache.getElement(dirId);
				if (fileList != null) {
					return fileList;
				}
				// The key may have up to three semicolon-separated parts. "12;7" calls the
				// two-argument overload, a key with more than three parts uses only the first
				// three, and split drops trailing empty parts, so "12;" counts as one part.
				String[] ids = dirId.split(";");
				Object[][] rs = null;
				if (ids.length == 1) {
					rs = fileManager.getFolderObject(ids[0]);
				} else if (ids.length == 2) {
					rs = fileManager.getFolderObject(ids[0], ids[1]);
				} else {
					rs = fileManager.getFolderObject(ids[0], ids[1], ids[2]);
				}

				fileList = new FileList(dirId, rs, fileManager);
				fileListCache.addElement(dirId, fileList);
			}
		}
		return fileList;
	}

	/**
	 * 获取管理器
	 * 
	 * @return FileManager
	 */
	public IFileManager getFileManager() {
		return fileManager;
	}

	/**
	 * 得到文件
	 * 
	 * @param fileId
	 * @return FileItem
	 */
	public FileItem getFile(String fileId) {
		FileItem fileItem = null;
		// 拿到所有的key值
		Set<String> fileKeys = fileListCache.keySet();
		// 取出所有的list
		ArrayList<FileList> allList = new ArrayList<FileList>();
		for (Iterator<String> i = fileKeys.iterator(); i.hasNext();) {
			// Goes through getFileList, so a key removed in the meantime is rebuilt rather than
			// giving null.
			allList.add(this.getFileList(i.next()));
		}
		// 从所有list中找file
		for (Iterator<FileList> i = allList.iterator(); i.hasNext();) {
			FileList d = i.next();
			if (d.getFile(fileId) != null) {
				fileItem = d.getFile(fileId);
				break;
			}
		}
		// 如果所有list中都没此文件,则重新load此file
		if (fileItem == null) {
			Object[] rs = fileManager.getFileObject(fileId);
			if (rs == null || rs.length == 0)
				return null;

			// A record found only in the store is returned without being added to any cached list.
			fileItem = new FileItem(rs, fileManager);
		}

		return fileItem;
	}

	public void remove(String fileListId) {
		synchronized (lock) {
			fileListCache.removeElement(fileListId);
		}
	}

	public void clear() {
		synchronized (lock) {
			if (fileListCache.getSize() != 0)
				fileListCache.clear();
		}
	}

}
