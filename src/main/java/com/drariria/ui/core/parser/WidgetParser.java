/*
 * Dispatches table, editor and text parsing for a widget to a Parser chosen by the widget's type.
 * The parser class is located by reflection from a fixed package prefix, the type name and the
 * suffix "Parser", then instantiated once and kept in a cache, so all three entry points share one
 * instance per type.
 */
package com.drariria.ui.core.parser;

import com.drariria.Err;
import com.drariria.database.Column;
import com.drariria.ui.core.utils.Param;
import org.json.JSONObject;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetType;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WidgetParser {

	/**
	 * The trailing dot is needed because the class's simple name is appended directly to this
	 * prefix.
	 */
	private static  final String WIDGET_PACKAGE_NAME  = "com.drariria.ui.widget.parser.";
 
	private static volatile ConcurrentHashMap<WidgetType,Parser> cache 
			= new ConcurrentHashMap<WidgetType,Parser>(5);

	public static String[][] parseTable(Param param,String[][] table, int colIndex, Column c,com.drariria.workbench.widget.Widget widget)throws Err {
		return getParser(widget).parseTable(param,table, colIndex,c,widget);
	}

	public static JSONObject parseEditor(Param param,Set<String> libs,String id,String name,com.drariria.workbench.widget.Widget widget)throws Err{
		return  getParser(widget).parseEditor(libs,param,id,name,widget);
	}

	public static String parseText(Param param,com.drariria.workbench.widget.Widget widget,String tableId, String value)throws Err{
		return  getParser(widget).parseText(param,widget,tableId,value);
	}

	/**
	 * Loads the parser class named after the widget type, falling back to the
	 * unsupported-type parser, and caches the instance per type.
	 */
	private static Parser getParser(com.drariria.workbench.widget.Widget widget)throws Err{
		WidgetType type = widget.getWidgetType();
		Parser p = cache.get(type);
		if(p == null){
			try {
				Class parserClass = null;
				try {
					parserClass = Class.forName(WIDGET_PACKAGE_NAME + type.getName()  +"Parser");
				} catch (ClassNotFoundException e) {
					// Types without their own class get the unsupported-type parser, which is then
					// cached under the requested type, so the lookup is not retried for that type.
					parserClass = Class.forName(WIDGET_PACKAGE_NAME + WidgetType.UNSupportType +"Parser");
				} 
				p = (Parser)parserClass.newInstance();
				cache.put(type, p);
			} catch (ClassNotFoundException e) {
				throw new Err(Err.CODE_ERROR,"控件解析器初始化错误，相关类未编写或不在classpath中。控件{0}Parser未能找到",
						new String[]{type.getName()});
			} catch (InstantiationException e) {
				throw new Err(Err.CODE_ERROR,"控件解析器初始化错误，相关类未编写或不在classpath中。控件{0}Parser未能初始化",
						new String[]{type.getName()});
			} catch (IllegalAccessException e) {
				throw new Err(Err.CODE_ERROR,"控件解析器初始化错误，相关类未编写或不在classpath中。控件{0}Parser未能初始化",
						new String[]{type.getName()});
			}
		}
		return p;
	}
}
