/*
 * Builds a report's lookup tables from a configuration element: datatype ids to Num or UDate
 * handlers, CSS ids to their text with a Point per text, and an optional page rule. Lookups for an
 * unconfigured id return the DEF defaults, and toString renders the CSS entries and page rule as
 * stylesheet text.
 */
package com.tallelio.report;

import com.drariria.KingleException;
import com.drariria.util.Documents;
import com.drariria.util.Factory;
import com.drariria.util.LongHashMap;
import com.drariria.util.Numbers;
import com.tallelio.report.datatype.Num;
import com.tallelio.report.datatype.UDate;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 报表的数据类型与css样式配置
 */
public final class Styles
{
	private final LongHashMap types = new LongHashMap();

	private final LongHashMap cssKey = new LongHashMap();

	/**
	 * Keyed by CSS text, so entries sharing the same text share one slot and the later id's Point
	 * replaces the earlier one; getCss reaches it through cssKey.
	 */
	private final Map css = Factory.newHashMap();

	private String page = null;

	public Styles(Element conf)
	{
		if (conf == null)
		{
			// A null configuration leaves every map empty, so every lookup returns the defaults.
			return;
		}
		Element element = Documents.getElement(conf, "datatype");
		if (element != null)
		{
			final NodeList datatypes = element.getChildNodes();
			final int datatypelen = datatypes.getLength();
			DataType type;
			int id;
			String typename;
			for (int i = 0; i < datatypelen; i++)
			{
				element = (Element) datatypes.item(i);
				id = Numbers.toInt(element.getAttribute("id"), -1);
				if (id == -1)
				{
					throw new KingleException(
							"datatype 初始化错误,请指定int型id "
									+ element);
				}
				typename = element.getTagName();
				// Only number and date tags are accepted; any other tag aborts construction.
				if (typename.equals("number"))
				{
					type = new Num(element);
				}
				else if (typename.equals("date"))
				{
					type = new UDate(element);
				}
				else
				{
					throw new KingleException(
							"datatype 初始化错误,尚未支持此类型数据 "
									+ element);
				}
				this.types.put(id, type);
			}

		}

		NodeList csslist = conf.getElementsByTagName("css");
		int cssid;
		String text;
		int csslen = csslist.getLength();
		for (int i = 0; i < csslen; i++)
		{
			element = (Element) csslist.item(i);
			cssid = Numbers.toInt(element.getAttribute("id"),
							-1);
			if (cssid < 0)
			{
				throw new KingleException(
						"xml 配置文件中 css 的id属性必须为正整数");
			}
			text = element.getAttribute("text");
			this.css.put(text, new Point(cssid));
			this.cssKey.put(cssid, text);
		}
		element = Documents.getElement(conf, "page");
		if (element != null)
		{
			this.page = element.getAttribute("text");
		}
	}

	public final DataType getType(int id)
	{
		DataType type = (DataType) this.types.get(id);
		return type == null ? DataType.DEF : type;
	}

	public final Point getCss(int id)
	{
		final Object key = this.cssKey.get(id);
		if (key == null)
		{
			return Point.DEF;
		}
		return (Point) this.css.get(key);
	}

	public final String toString()
	{
		final long[] keys = this.cssKey.keys();
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < keys.length; i++)
		{
			// Each entry becomes a class selector: id 3 with text color:red gives .x3, a newline
			// and tab, then {color:red} and a newline.
			sb.append(".x").append(keys[i]).append("\n\t{").append(
					this.cssKey.get(keys[i])).append("}\n");
		}
		if (this.page != null)
		{
			sb.append("@page \n\t{").append(this.page).append("}");
		}
		return sb.toString();
	}
}
