/*
 * Converts configured numeric strings to rounded Double values and renders them as text. The
 * constructor turns the point and dispoint attributes into powers of ten and center into a
 * rounding offset; getMathValue rounds to the point precision, while getString rounds to the
 * display precision and then applies a DecimalFormat pattern or builds a fixed-point string
 * itself.
 */
package com.tallelio.report.datatype;

import com.drariria.util.Numbers;
import com.drariria.util.Strings;
import com.tallelio.report.DataType;

import java.text.DecimalFormat;

import org.w3c.dom.Element;

/**
 * 数字型数据处理<br>
 * 按配置的精度用Math.round()进行四舍五入
 */
public final class Num implements DataType
{

	/**
	 * Offset added before Math.round: center 4, the default, gives 0 and plain half-up, so 1.25 at
	 * one decimal becomes 12.5, then 13, then 1.3; center 5 gives -0.1, so 12.4 rounds to 12,
	 * giving 1.2.
	 */
	private final float round;

	private final double point;

	private final double displayPoint;

	private final String NaN;

	private final int display;

	private final DecimalFormat format;

	public Num(final Element element)
	{
		this.round = (4 - Numbers.toInt(element
				.getAttribute("center"), 4)) / 10f;
		int len = Numbers.toInt(element.getAttribute("point"),
				-1);
		if (len != -1)
		{
			this.point = Math.pow(10, len);
		}
		else
		{
			this.point = -1;
		}
		// Display precision defaults to the point precision when dispoint is absent.
		this.display = (Numbers.toInt(element.getAttribute("dispoint"),
				len));
		if (this.display != -1)
		{
			this.displayPoint = Math.pow(10, this.display);
		}
		else
		{
			this.displayPoint = this.point;
		}
		this.NaN = Strings.getString(element.getAttribute("nan"),
				"NaN");
		final String pattern = element.getAttribute("format");
		if (pattern == null || pattern.equals(""))
		{
			this.format = null;
		}
		else
		{
			this.format = new DecimalFormat(pattern);
		}
	}

	/**
	 * 按point配置的精度用Math.round()进行四舍五入
	 */
	public Comparable getMathValue(String s)
	{
		double d = Numbers.toDouble(s, Double.NaN);
		if (this.point == -1)
		{
			return new Double(d);
		}
		if (Double.isNaN(d))
		{
			return new Double(d);
		}
		d = Math.round(d * this.point + this.round) / this.point;
		return new Double(d);
	}

	public String getString(Comparable comp)
	{
		if (comp == null)
		{
			return this.NaN;
		}
		double d;
		if (comp instanceof Number)
		{
			d = ((Number) comp).doubleValue();
		}
		else
		{
			try
			{
				d = Double.parseDouble(comp.toString());
			}
			catch (Exception e)
			{
				return comp.toString();
			}
		}
		if (Double.isNaN(d))
		{
			return this.NaN;
		}
		if (this.format != null)
		{
			// 在format前先按显示精度四舍五入
			if (this.displayPoint != -1)
			{
				d = Math.round(d * this.displayPoint + this.round)
						/ this.displayPoint;
			}
			return this.format.format(d);
		}

		if (this.displayPoint == -1)
		{
			return Double.toString(d);
		}
		// 使用Long进行显示,和getMathValue()四舍五入策略一致
		long l = Math.round(d * this.displayPoint + this.round);
		if (this.display == 0)
		{
			return Long.toString(l);
		}

		// Below one in magnitude the integer has too few digits, so adding displayPoint and
		// dropping its leading 1 pads zeros: l = -5 at display 2 gives 105, then 05, then -0.05.
		if (Math.abs(l) < this.displayPoint)
		{
			// 绝对值小于1时补足小数点后的前导0
			if (l < 0)
			{
				return new StringBuilder("-0.").append(
						Long.toString(Math.abs(l) + new Double(
								this.displayPoint).longValue()).substring(1))
						.toString();
			}
			else
			{
				return new StringBuilder("0.").append(
						Long.toString(l + new Double(this.displayPoint)
								.longValue()).substring(1)).toString();
			}
		}
		final String s = Long.toString(l);
		return new StringBuilder(s
				.substring(0, s.length() - this.display)).append('.').append(
				s.substring(s.length() - this.display)).toString();
	}
}
