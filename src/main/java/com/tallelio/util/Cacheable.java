package com.tallelio.util;

import java.io.Serializable;

/**
 * <p>
 * Title: 可缓存对象
 * </p>
 * <p>
 * Description: 一个可缓存的对象是一个能被定时刷新的对象
 * </p>
 */
public interface Cacheable extends Serializable {

	/**
	 * Refresh time of this cacheable object; implementations must also stay serializable.
	 */
	public long getRefreshTime();


}
