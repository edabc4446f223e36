/*
 * Holds one report cell's value, data type, style and spans; the shared SPAN instance marks grid
 * positions covered by another cell's span.
 */
package com.tallelio.report;

/**
 * 独立的单元格对象
 */
public final class Cell {
	/**
	 * 用于合单行列单元格
	 */
	public final static Cell SPAN = new Cell(null);
	/**
	 * 	值
	 */
	public Object value;
	/**
	 * 数据类型
	 */
	public DataType type;
	/**
	 * CSS
	 */
	public Point css;
	/**
	 * ROW
	 */
	public int rowSpan = 1;
	/**
	 * COL
	 */
	public int colSpan = 1;
	/**
	 * 单元格
	 */
	public Cell(Object v){
		// A null value becomes a one-character placeholder, so a stored value is never null after
		// construction.
		value = v == null?"　":v;
	}
	/**
	 * 克隆单元格,包括值
	 * @return Cell
	 */
	public Cell cloneCell(){
		Cell c = new Cell(value);
		c.type = type;
		// The copy gets its own Point built from the same point value.
		c.css = css == null ? null : new Point(css.point);
		c.rowSpan = rowSpan;
		c.colSpan = colSpan;
		return c;
	}
	/**
	 * 克隆单元格,除了值,其余相同
	 * @return Cell
	 */
	public Cell cloneCell(Object value){
		Cell c = new Cell(value);
		c.type = type;
		c.css = css == null ? null : new Point(css.point);
		c.rowSpan = rowSpan;
		c.colSpan = colSpan;
		return c;
	}
}
