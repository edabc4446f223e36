/*
 * Process-wide cache of EFile objects, keyed by program id and then by file id, held in a lazily
 * created singleton. putEFile and clear serialize on a private lock, while getEFile reads the
 * concurrent maps without locking.
 */
package com.drariria.ui.core.utils;

import com.evdedex.EFile;

import java.util.concurrent.ConcurrentHashMap;

public final class EFileStore {
	public static EFileStore instance = null;
	// 本地存储名称
	public final static String PFCache = "ProgramFolderCache";
	private ConcurrentHashMap<String, ConcurrentHashMap<String, EFile>> eFileStore = new ConcurrentHashMap<String, ConcurrentHashMap<String, EFile>>();

	/**
	 * Makes the check-then-create in putEFile atomic, so two threads adding the first file of a
	 * program cannot each build an inner map and lose one entry.
	 */
	private final Object lock = new Object();

	public synchronized static EFileStore getInstance() {
		if (null == instance)
			instance = new EFileStore();

		return instance;
	}

	private EFileStore() {
	}

	/**
	 * Null ids or a null file throw NullPointerException, since ConcurrentHashMap rejects null
	 * keys and values.
	 */
	public void putEFile(String prgId, String fileId, EFile tempFile) {
		synchronized (lock) {
			if (eFileStore.containsKey(prgId)) {
				ConcurrentHashMap<String, EFile> FileHash = eFileStore
						.get(prgId);
				FileHash.put(fileId, tempFile);
			} else {
				ConcurrentHashMap<String, EFile> FileHash = new ConcurrentHashMap<String, EFile>();
				FileHash.put(fileId, tempFile);
				eFileStore.put(prgId, FileHash);
			}
		}
	}

	public EFile getEFile(String prgId, String fileId) {
		ConcurrentHashMap<String, EFile> FileHash = eFileStore.get(prgId);
		// An unknown program id and an unknown file id both give null.
		if (FileHash != null)
			return FileHash.get(fileId);
		else
			return null;

	}

	public void clear() {
		synchronized (lock) {
			if (eFileStore.size() != 0) {
				eFileStore.clear();
			}
		}

	}
}
