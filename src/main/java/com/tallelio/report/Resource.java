/*
 * Builds a two-dimensional table of Comparable values from an XML element that describes columns,
 * named queries, raw SQL statements and an optional BeanShell filter. The constructor reads each
 * col element once, gathering the distinct field names the columns use into columnNames and
 * recording each column either as one field index or as a template of literal text and field
 * indexes. getData fetches string rows from every query and sql element and joins them. It
 * converts plain columns with their DataType, evaluates template columns through Eval, then runs
 * the filter script over the rows.
 */
package com.tallelio.report;

import bsh.Interpreter;

import com.drariria.Connection;
import com.drariria.KingleException;
import com.drariria.util.Arr;
import com.drariria.util.Factory;
import com.drariria.util.Numbers;
import com.drariria.util.Search;
import com.drariria.util.Strings;
import com.tallelio.query.Query;
import com.tallelio.query.QueryFactory;
import com.tallelio.util.Eval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 广义的Resource资源,即符合条件的二维表,不局限为数据库资源
 */
public final class Resource
{
	/**
	 * One String[] per col element: a single entry is an index into columnNames; a longer one
	 * alternates literal text (even slots) with columnNames indexes (odd slots).
	 */
	private final Object[] columns;

	private final DataType[] types;

	/**
	 * Distinct field names in first-seen order; every fetched row must have its values in this
	 * order.
	 */
	private final String[] columnNames;

	private final Element conf;

	/**
	 * Holds the values of the constructor's map in that map's iteration order, which getParam
	 * relies on.
	 */
	private final String[] params;

	/**
	 * @param conf 配置资源的节点
	 * @param styles 数据类型与样式
	 * @param params 参数
	 */
	public Resource(final Element conf, final Styles styles,
			final Map params)
	{
		final Collection c = params.values();
		this.params = new String[c.size()];
		c.toArray(this.params);
		final NodeList list = conf.getElementsByTagName("col");
		final int width = list.getLength();
		this.types = new DataType[width];
		this.columns = new Object[width];
		final ArrayList nameList = new ArrayList();
		for (int i = 0; i < width; i++)
		{
			final Element element = (Element) list.item(i);
			this.types[i] = styles.getType(Numbers.toInt(element
					.getAttribute("type"), -1));
			final String src = element.getAttribute("src").trim();
			// A src containing '[' is a template such as "[price]*[qty]"; with a plain src "price"
			// on an earlier column, both map price to index 0 and qty gets index 1.
			if (src.indexOf("[") != -1)
			{
				/* 字段是一个合成数据 */
				// 奇数位为字段名,替换为其在columnNames中的下标
				final String[] blocks = Search.splitKey(src, '[', ']');

				for (int j = 0; j < blocks.length; j++)
				{
					if (j % 2 == 1)
					{
						int index = nameList.indexOf(blocks[j]);
						if (index == -1)
						{
							index = nameList.size();
							nameList.add(blocks[j]);
						}
						blocks[j] = String.valueOf(index);
					}
				}
				this.columns[i] = blocks;
			}
			else
			{
				int index = nameList.indexOf(src);
				if (index == -1)
				{
					index = nameList.size();
					nameList.add(src);
				}
				this.columns[i] = new String[] { String.valueOf(index) };
			}
		}
		this.columnNames = new String[nameList.size()];
		nameList.toArray(this.columnNames);

		this.conf = conf;
	}

	/**
	 * 根据数据库配置信息,与客户端提交的过来的请求参数,取得最终的数据库表数据
	 * 
	 * @param con 数据库连接
	 * @param params 用户请求参数
	 * @return 最终生成的二维表
	 */
	public Comparable[][] getData(final Connection con, final Map params,
			final int start, final int limit)
	{
		final int width = this.types.length;
		final ArrayList dataList = new ArrayList();

		int len, i;
		String id;
		NodeList list;
		Element element;
		int dataSize = 0;
		list = this.conf.getElementsByTagName("query");
		len = list.getLength();
		for (i = 0; i < len; i++)
		{
			element = (Element) list.item(i);
			id = element.getAttribute("id");
			final NodeList paramList = element.getChildNodes();

			// Built from the query element's child nodes, each cast to Element, so the query
			// element must contain only element children.
			final Map p = Factory.newHashMap();
			final int paramCount = paramList.getLength();
			for (int j = 0; j < paramCount; j++)
			{
				Element paramElement = (Element) paramList.item(j);

				String paramName = paramElement.getAttribute("name");
				String paramValue = paramElement.getAttribute("value");
				// 这里作参数的替换.
				ArrayList l = new ArrayList();
				if (paramValue.indexOf("${") != -1)
				{
					String[] parts = Search.splitKey(paramValue, "${", "}");
					for (int a = 0; a < parts.length; a++)
					{
						if (a % 2 == 0)
						{// 分隔出的内容无特征
							l.add(parts[a]);
							continue;
						}
						// A placeholder whose key is missing from the request adds nothing, so
						// "a${x}b" with no x yields "ab".
						Object o = params.get(parts[a]);
						if (o != null)
						{
							l.add(o.toString());
						}
					}
					parts = new String[l.size()];
					l.toArray(parts);
					paramValue = Strings.arrayJoin(parts, "");
				}
				p.put(paramName, paramValue);
			}
			// The query returns rows already projected onto columnNames, which is why
			// columnIndexes stays null when queries exist.
			final String[][] data = QueryFactory.getInstance().getQuery(con, id)
					.getData(con, this.columnNames, p, start, limit);

			dataList.add(data);
			dataSize += data.length;
		}

		// 没有query时,列名即为sql结果中的列下标
		final int[] columnIndexes;
		// With no query elements, each field name must be a decimal column index into the SQL
		// result, otherwise parseInt throws.
		if (len == 0)
		{
			columnIndexes = new int[this.columnNames.length];
			for (int a = 0; a < this.columnNames.length; a++)
			{
				columnIndexes[a] = Integer.parseInt(this.columnNames[a]);
			}
		}
		else
		{
			columnIndexes = null;
		}

		list = this.conf.getElementsByTagName("sql");
		len = list.getLength();
		for (i = 0; i < len; i++)
		{
			element = (Element) list.item(i);
			String sql = element.getAttribute("string");

			// 此处作参数: 参数值以 ? 绑定, 模板中包住它的一对引号随之去掉
			final ArrayList values = new ArrayList();
			if (sql.indexOf("${") != -1)
			{
				// Placeholders become bound parameters collected into values, passed to con.get in
				// the same order.
				sql = Query.bindParams(Search.splitKey(sql, "${", "}"), params::get, values);
			}

			String[][] data = con.get(sql, (String[]) values.toArray(new String[values.size()]));
			if (columnIndexes != null)
			{
				final String[][] tmp = new String[data.length][columnIndexes.length];
				for (int n = 0; n < data.length; n++)
				{
					for (int m = 0; m < columnIndexes.length; m++)
					{
						tmp[n][m] = data[n][columnIndexes[m]];
					}
				}
				data = tmp;
			}
			dataList.add(data);
			dataSize += data.length;
		}
		// The arraycopy below replaces these preallocated rows with references to the fetched
		// rows.
		final String[][] data = new String[dataSize][this.columnNames.length];
		{
			int point = 0;
			for (i = 0; i < dataList.size(); i++)
			{
				final String[][] datas = (String[][]) dataList.get(i);
				System.arraycopy(datas, 0, data, point, datas.length);
				point += datas.length;
			}
		}

		final Comparable[][] datas = new Comparable[data.length][width];
		final boolean [] ischecked = new boolean[width];
		// 无论是否还有过滤器,都需要初始化为数学逻辑值
		
		// 需要方程式解析整体
		Eval eval = Eval.getInstance();
		boolean hasEval = false;
		Map evalMap = Factory.newHashMap();
		for (int j = 0; j < width; j++)
		{
			String[] col = (String[]) this.columns[j];
			DataType type = this.types[j];
			// A single-entry column is a direct field; anything longer is a template.
			if (col.length == 1)
			{
				int index = Integer.parseInt(col[0]);
				for (i = 0; i < data.length; i++)
				{
					datas[i][j] = type.getMathValue(data[i][index]);
				}
			}
			else
			{
				ischecked[j] = true;
				hasEval = true;
				// A template of length 2k+1 yields k+1 literal pieces and k field indexes; for
				// ["", "0", "*", "1", ""] and row ["3","4"] the loop below builds "3*4".
				String[] strs = new String[col.length / 2 + 1];
				int[] points = new int[col.length / 2];
				for (int a = 0; a < col.length; a++)
				{
					if (a % 2 == 0)
					{
						strs[a / 2] = col[a];
					}
					else
					{
						points[a / 2] = Integer.parseInt(col[a]);
					}
				}
				for (int n = 0; n < data.length; n++)
				{
					StringBuffer sb = new StringBuffer();
					for (int m = 0; m < points.length; m++)
					{
						sb.append(strs[m]).append(data[n][points[m]]);
					}
					sb.append(strs[strs.length - 1]);
					datas[n][j] = sb.toString();
					// Keyed by expression text so identical expressions across rows are evaluated
					// once.
					evalMap.put(datas[n][j], datas[n][j]);
				}
			}
		}
		if(hasEval){
			String[] key = Arr.toStringArray(evalMap.keySet().toArray());
			// All distinct expressions go to Eval in one call; each template cell is then replaced
			// by its result converted through the column's type.
			eval.exec(key);
			for(int x=0;x<width;x++){
				if(!ischecked[x]){
					continue;
				}
				DataType type = this.types[x];
				for (int y = 0; y < datas.length; y++)
					datas[y][x] = type.getMathValue(eval.get(datas[y][x]));
			}
		}

		list = this.conf.getElementsByTagName("javafilter");
		final NodeList nodelist;
		if (list.getLength() > 0)
		{
			nodelist = list.item(0).getChildNodes();
		}
		else
		{
			// Reusing the empty NodeList makes the next check skip the filter when no javafilter
			// element exists.
			nodelist = list;
		}
		if (nodelist.getLength() > 0)
		{
			final String filter = nodelist.item(0).getNodeValue();
			final Interpreter inter = new Interpreter();
			try
			{
				inter.set("DATA", datas);
				// The script body runs once per row with rows and rowid bound; changes to rows
				// write straight into datas, which is returned.
				inter
						.eval(new StringBuilder(
								"Comparable[] rows;\nfor(int _I_=0;_I_<DATA.length;_I_++){rows = DATA[_I_];\n final int rowid = _I_;\n")
								.append(filter).append("\n}").toString());
			}
			catch (Exception e)
			{
				throw new KingleException("filter 过滤器错误", e, filter);
			}
		}
		return datas;
	}

	public int getWidth()
	{
		return this.types.length;
	}

	public DataType getType(int i)
	{
		return this.types[i];
	}

	public String getENV(int i)
	{
		return "";
	}

	public String getParam(int i)
	{
		// Single quotes are stripped from the stored value before returning it.
		return this.params[i].replaceAll("\'", "");
	}
}
