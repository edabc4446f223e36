package com.evdedex.sql;

import com.evdedex.util.CacheTimer;

/**
 * 查询缓存，使用 查询次数+最后一次查询时间
 *   作为排序关键字
 */
public class QueryCache implements Comparable {
	/**
	 * Time values come from the shared CacheTimer clock rather than the system clock.
	 */
	private final long creationTime = CacheTimer.currentTime;

	final String key;
	final String code;
	final int[] type;

	// 最后访问时间使用创建时间作为初始值
	private long lastAccessedTime = creationTime;
	private int count = 0;

	/**
	 * 构建查询缓存对象
	 * @param key 缓存键值
	 * @param code 处理后的 sql 语句
	 * @param type 类型列表
	 */
	public QueryCache(String key, String code, int[] type) {
		this.key = key;
		this.code = code;
		this.type = type;
	}

	/**
	 * 使用指定缓存
	 */
	final void access() {
		lastAccessedTime = CacheTimer.currentTime;
		++count;
	}

	/**
	 * 获取使用次数
	 * @return 缓存的使用次数
	 */
	final int count() {
		return count;
	}

	public int compareTo(Object o) {
		QueryCache t = (QueryCache)o;
		// Sort order is by count, then by last access, with higher values first; one use counts as
		// 60000 ms, e.g. one more use beats 59 more seconds of recency. The difference is
		// computed as a long and reduced to its sign.
		long diff = (long)(t.count - count) * 60000L + (t.lastAccessedTime - lastAccessedTime);
		return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
	}

	public String toString() {
		// Shows the same score that compareTo uses for ordering.
		return key + ": " + (count * 60000 + lastAccessedTime);
	}
}
