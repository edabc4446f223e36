/*
 * Parses strings into Timestamp values and renders them with an optional SimpleDateFormat pattern
 * from the format attribute.
 */
package com.tallelio.report.datatype;

import com.tallelio.report.DataType;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.w3c.dom.Element;

/**
 * 日期数据,使用 format 进行格式化
 */
public final class UDate implements DataType
{

	private final SimpleDateFormat format;

	public UDate(final Element element)
	{
		final String pattern = element.getAttribute("format");
		if (pattern == null || pattern.equals(""))
		{
			this.format = null;
		}
		else
		{
			this.format = new SimpleDateFormat(pattern);
		}
	}

	/**
	 * 把传入的字符串转换为 java.sql.Timestamp 日期型数据类
	 */
	public Comparable getMathValue(String s)
	{
		// Timestamp.valueOf accepts only the JDBC timestamp escape form and throws
		// IllegalArgumentException otherwise.
		return Timestamp.valueOf(s);
	}

	public String getString(Comparable comp)
	{
		// 未配置format时直接输出
		if (this.format == null)
		{
			return String.valueOf(comp);
		}
		// comp must be a Timestamp here; the cast rejects other types.
		return this.format.format((Timestamp) comp);
	}
}
