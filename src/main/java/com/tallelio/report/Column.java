/*
 * Reads report column definitions from col and group elements and turns a display template into
 * parsed pieces. getColumns checks each child's attributes, unless isHidden is set, and builds one
 * Column per child. The constructor stores the result of parseString, which CellTable.parseValue
 * also uses. parseString splits text into literal strings with $[n] indexes (Integer) and
 * $name(args) calls (Method) between them.
 */
package com.tallelio.report;

import com.drariria.KingleException;
import com.drariria.util.Numbers;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 报表列对象
 */
public class Column {
	/** 列属性ID*/
	public final int id;
	/**  是否为分组*/
	public final boolean isGroup;
	/** 是否合计为本组的子*/
	public final boolean isSpan;
	/** 组头类型*/
	public final DataType type;
	/** Style标识*/
	public final int css;
	/** 宽度*/
	public final int width;
	/**
	 * The parsed display template, or null when display was missing or empty.
	 */
	private final  Object[] strs;
	/**
	 * 从Element取得所有的Col列表
	 * @param e Element
	 * @param styles Styles
	 * @param isHidden boolean
	 * @return Column[]
	 */
	public final static Column[] getColumns(Element e,Styles styles,boolean isHidden){
		// A shown col needs exactly one of id and display, and a shown group needs an id; isHidden
		// skips these checks. Any other tag name throws even when hidden.
		ArrayList list = new ArrayList();
		NodeList son = e.getChildNodes();
		int len = son.getLength();
		for(int i=0;i < len;i++){
			Element node = (Element)son.item(i);
			int id = Numbers.toInt(node.getAttribute("id"),-1);
			String display = node.getAttribute("display");
			DataType type = styles.getType(Numbers.toInt(node.getAttribute("type"),-1));
			boolean isSpan = false,isGroup = false;
			String tagName = node.getTagName();
			if(tagName.equals("col")){
				if(!isHidden && id != -1 && display!=null && !display.equals("")){
					throw new KingleException("报表配置:[COLUMN] 格式错误","[COL] ID 与 DISPLAY 两个必需且只能存在一个;\n[COLUMN] 行:"+i);
				}
				if(!isHidden && id == -1 && (display==null || display.equals(""))){
					throw new KingleException("报表配置:[COLUMN] 格式错误","必须指定[COL] ID 或 DISPLAY 的值;\n[COLUMN] 行:"+i);
				}
			}else if(tagName.equals("group")){
				if(!isHidden && id == -1){
					throw new KingleException("报表配置:[COLUMN] 格式错误","[GROUP] 必须指定 ID;\n[COLUMN] 行:"+i);
				}
				String isSpanAttr = node.getAttribute("is_span");
				// Only the exact value "1" turns on isSpan.
				isSpan = isSpanAttr!=null && isSpanAttr.equals("1");
				isGroup = true;
			}else{
				throw new KingleException("报表配置:[COLUMN] 格式错误","未扩展此标记 : "+tagName+" ;\n[COLUMN] 行:"+i);
			}
			// css defaults to 0 and width to -1 when absent or not a number.
			int css = Numbers.toInt(node.getAttribute("css"),0);
			int width =Numbers.toInt(node.getAttribute("width"),-1);
			list.add(new Column(id,isSpan,display,type,isGroup,css,width));
		}
		Column[] column = new Column[len];
		list.toArray(column);
		return column;
	}
	
	/**
	 * 
	 * @param id 列属性ID
	 * @param isSpan 是否合计为本组的子
	 * @param display 配置值
	 * @param type 组头类型
	 * @param isGroup 是否为分组
	 * @param css Style标识
	 * @param width 宽度
	 */
	public Column(int id,boolean isSpan,String display,DataType type,boolean isGroup,int css,int width){
		this.id = id;
		this.isSpan = isSpan;
		strs = parseString(display);
		this.type = type;
		this.isGroup = isGroup;
		this.css = css;
		this.width = width;
	}
	/**
	 * 取得解析后的数组
	 * @return Object[]
	 */
	public Object[] getArr() {
		return strs;
	}
	/**
	 * 转换
	 * @param src String 
	 * @return Object[]
	 */
	public static Object[] parseString(String src){
		// Every token has a literal string on each side, possibly empty; e.g. "a$[2]b$sum(x)"
		// gives ["a", 2, "b", Method("sum","x"), ""].
		if(src == null || src.equals(""))return null;
		char[] arr = src.toCharArray();
		ArrayList list = new ArrayList();
		StringBuffer sb = new StringBuffer();
		int len = arr.length;
		for(int i=0;i < len;i++){
			char c = arr[i];
			if(c == '$'){
				i++;
				// A trailing '$' throws.
				if(i == len)throw new KingleException("错误格式 : "+src);
				list.add(sb.toString());
				sb = new StringBuffer();
				if(arr[i]=='['){//数字
					try{
						// A missing ']' or a non-numeric index throws from substring or Integer
						// and is rethrown as a format error.
						int index = src.indexOf("]",i);
						list.add(new Integer(src.substring(i+1,index)));
						i = index;
					}catch(Exception ex){
						throw new KingleException("错误格式 : "+src);
					}
				}else{//函数
					int index = src.indexOf("(",i);
					if(index == -1)throw new KingleException("错误格式 : "+src);
					String method = src.substring(i,index);
					// Parsing continues after ')'; the method name is trimmed and lowercased, and
					// the args are kept raw.
					i = src.indexOf(")",index);
					if(i == -1)throw new KingleException("错误格式 : "+src);
					String args = src.substring(index+1,i);
					list.add(new Method(method.trim().toLowerCase(),args));
				}
			}else{
				sb.append(c);
			}
		}
		list.add(sb.toString());
		return list.toArray();
	}

}
