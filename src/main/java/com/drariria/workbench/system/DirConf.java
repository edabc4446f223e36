package com.drariria.workbench.system;

import com.drariria.util.OneWayChain;

/**
 * 目录组件配置,用单向链表结构形式。
 */
public interface DirConf extends OneWayChain {
	
	/**
	 * 销毁该目录信息
	 */
	public void destroy();

}
