/*
 * Tracks byte progress and error state for one upload, and keeps it in a static registry keyed by
 * id so that other requests can look it up. FileUpload sets the total, adds each block's byte
 * count and records errors, and uploading() reports whether the transfer is still running.
 */
package com.evdedex.upload;

import java.util.HashMap;

public final class UploadProcessor {

	/**
	 * Shared static registry keyed by id, guarded by the class lock.
	 */
	private static HashMap<String, UploadProcessor> map = new HashMap<String, UploadProcessor>();

	protected static synchronized UploadProcessor createProcessor(String id) {
		if (!map.containsKey(id))
			map.put(id, new UploadProcessor(id));
		return map.get(id);
	}

	public static synchronized UploadProcessor getProcessor(String id) {
		return map.get(id);
	}

	public static synchronized void removeProcessor(String id) {
		map.remove(id);
	}

	String id = "0";

	long size = 0;

	long total = -1;

	String errorMessage = null;

	boolean uploading = true;

	protected UploadProcessor(final String id) {
		this.id = id;
	}

	public void add(long size) {
		this.size += size;
	}

	public String getId() {
		return id;
	}

	public long getSize() {
		return size;
	}

	public long getTotal() {
		return total;
	}

	protected void setTotal(long total) {
		this.total = total;
	}

	protected void setError(String errorMsg) {
		this.errorMessage = errorMsg;
		uploading = false;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * The &= latches false: once size reaches total or an error is set, it stays false even if
	 * size later changes; before setTotal, total is -1, so this reports false.
	 */
	public boolean uploading() {
		return uploading &= (size < total);
	}

}
