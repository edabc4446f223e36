package com.drariria.i18n.runtime.dict;

import com.drariria.ui.core.utils.Param;

import java.util.Map;

/**
 * 国际化字典类的接口
 * @see com.drariria.i18n.runtime.dict.Dictionary
 */
public interface I18nDict {

	/**
	 * Locale the entries are written in; it also selects the file or column read.
	 */
	public String getLocale() ; 
	/**
	 * 返回字典类型
	 */
	public String getType();
	
	/**
	 * 返回字典名称
	 */
	public String getName();
	
	/**
	 * 返回字典有效信息（key,value）量
	 */
	public int size();
	
	/**
	 * 字典是否加载完毕。
	 */
	public boolean isLoaded();
	
	/**
	 * 将字典里的数据赋值到一个map里
	 * @param map
	 */
	public void copyTo( Map<String,String> map );
	
	/**
	 * 清空字典里的数据
	 */
	public void clear();
	
	/**
	 * 判断当前字典名称指定的字典资源是否存在
	 * @return 字典是否存在
	 */
	public boolean exists( Param param ) ;
	
	/**
	 * 加载字典
	 * @param param 加载参数
	 */
	public void load( Param param );
	
	/**
	 * 重新加载，并且重新刷新Translator
	 */
	public void reload( Param param );
	
	/**
	 * 获得该字典的参考值表
	 */
	public String[][] getReferenceTable();
}
