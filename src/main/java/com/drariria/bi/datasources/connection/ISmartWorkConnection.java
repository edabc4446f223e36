package com.drariria.bi.datasources.connection;

import java.util.Properties;

/**
 * 数据源连接接口.
 */
public interface ISmartWorkConnection {
	//数据源类型常量定义
	public final static String OLAP_DATASOURCE = "OLAP";
	//属性键值常量定义
	public final static String NAME_KEY			= "name";			//连接名称
	/**
	 * Each key is a property name read from the Properties handed to setProperties or connect;
	 * KEYS lists all five in this order.
	 */
	public final static String DRIVER_KEY		= "driver";			//驱动程序
	/**
	 * The connection URL is stored under "location", not "url"; callers must use this key.
	 */
	public final static String URL_KEY			= "location";		//连接地址
	public final static String USERNAME_KEY		= "username";		//用户ID
	public final static String PASSWORD_KEY		= "password";		//密码
	/** 所有属性键值常量数组定义 */
	public final static String[] KEYS = {
		NAME_KEY,
		DRIVER_KEY,
		URL_KEY,
		USERNAME_KEY,
		PASSWORD_KEY
	};
	/** 所有数据源类型常量数组定义 */
	public final static String[] DATASOURCES = {
		OLAP_DATASOURCE,
	};
	/**
	 * 设置属性
	 * @param properties 属性集
	 */
	public void setProperties(Properties properties) ;
	/**
	 * 连接数据库
	 * @param properties 以属性列表方式来连接数据库，properties为传递信息
	 * @return 是否连接成功
	 * @throws Exception
	 */
	public boolean connect(Properties properties) throws Exception ;
	/**
	 * 连接数据库
	 * @return 是否连接成功
	 * @throws Exception
	 */
	public boolean connect() throws Exception ;
	/**
	 * 返回所有属性是否初始化
	 * @return boolean
	 */
	public boolean initialized();
	/**
	 * 返回数据源类型
	 * @return String
	 */
	public String getDatasourceType();
	/**
	 * 返回数据库连接对象
	 * @return Object
	 */
	public Object getConnection();
	/**
	 * 返回数据库连接名称
	 * @return String
	 */
	public String getName();
}
