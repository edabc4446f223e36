/*
 * Wraps one list column, identified by a column id, and adds display data (target row, widget id,
 * width, title) plus combine state. Most metadata getters look the column up again through
 * MetaFactory.getColumn on every call and read the value from it. Only the physical name is
 * cached. The combine fields keep their defaults until setCombineState writes them.
 */
package com.drariria.ui.core.list;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.Attribute;
import com.drariria.database.Column;
import com.drariria.database.Constraint;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.ICombineValueColumn;

public class ListColumn implements ICombineValueColumn{

	private static final long serialVersionUID = 1L;
	/**
	 * Key passed to MetaFactory.getColumn on every metadata lookup, and also returned as the
	 * combine id.
	 */
	private String ColumnId = null;
	private boolean combine = false; // 是否Combine状态
	private String linkedSignFkName = null; // 外键约束名称
	/**
	 * Defaults to "-1" and stays that way until setCombineState supplies a table name.
	 */
	private String linkedSignTab = "-1"; // 主表的表名
	private String pname = null; // 物理名
	private String title = null; // 标题

	private int targetRow = 0;
	private String widgetId = "0";
	private int width = 0;

	public String getWidgetId() {
		return widgetId;
	}

	/*
	 * @param columnId 列ID
	 * 
	 * @param targetRow 对应前台的行信息，(0,1,2....)
	 */
	public ListColumn(String columnId, int targetRow, String widgetId,
			int width, String title) {
		this.ColumnId = columnId;
		this.targetRow = targetRow;
		this.widgetId = widgetId;
		this.width = width;
		this.title = title;
	}

	/**
	 * Resolves the column first, then asks MetaFactory for the attribute by object id, column id
	 * and the given name.
	 */
	public Attribute getAttribute(String kingleName) {
		Column mc = getMetaColumn();
		return MetaFactory.getAttribute(mc.getObjectId(), mc.getId(), kingleName);
	}

	public String getCombineId() {
		return ColumnId;
	}

	public int getWidth() {
		return width;
	}

	public String getTitle() {
		return title;
	}

	public int getColumnIndex() {
		return getMetaColumn().getColumnIndex();
	}

	public DataType getDataType() {
		return getMetaColumn().getDataType();
	}

	public int getDecimalDigits() {
		return getMetaColumn().getDecimalDigits();
	}

	public String getDefaultValue() {
		return getMetaColumn().getDefaultValue();
	}

	public int getId() {
		return getMetaColumn().getId();
	}

	public int getLength() {
		return getMetaColumn().getLength();
	}

	public String getLname() {
		return getMetaColumn().getLname();
	}

	/**
	 * Performs a fresh factory lookup on each call and is not memoised, so callers that need
	 * several properties may want to hold the result.
	 */
	public MetaColumn getMetaColumn() {
		return MetaFactory.getColumn(ColumnId);
	}

	public String getObjectId() {
		return getMetaColumn().getObjectId();
	}

	public String getPname() {
		// Fetched once and reused. A later change to the metadata's physical name is not seen
		// here, and a null result is fetched again on the next call.
		if (pname == null) {
			pname = getMetaColumn().getPname();
		}
		return pname;
	}

	public String getSignConstraintName() {
		return linkedSignFkName;
	}

	public String getSignTab() {
		return linkedSignTab;
	}

	public SpecialSet getSpecialSet() {
		return getMetaColumn().getSpecialSet();
	}

	public MetaTable getTable() {
		return getMetaColumn().getTable();
	}

	public int getTargetRow() {
		return targetRow;
	}

	public String getUnit() {
		return getMetaColumn().getUnit();
	}

	/**
	 * True exactly when getAttribute returns a non-null value, which costs the same two lookups.
	 */
	public boolean hasAttribute(String kingleName) {
		if (getAttribute(kingleName) == null) {
			return false;
		} else
			return true;
	}

	public boolean hasForeignKey() {
		return getMetaColumn().hasForeignKey();
	}

	public boolean isCombine() {
		return combine;
	}

	public void setCombine(boolean b) {
		combine = b;
	}

	public boolean isNotNull() {
		return getMetaColumn().isNotNull();
	}

	public boolean isPrimaryKey() {
		return getMetaColumn().isPrimaryKey();
	}

	/**
	 * Passes this column and the given foreign-key constraints to CoreUtils.isCombinedData and
	 * lets any Err propagate.
	 */
	public void checkCombine(Connection conPlat,
			Constraint[] fks) throws Err {
		CoreUtils.isCombinedData(conPlat, this, fks);

	}

	/**
	 * Writes all three combine fields together, so the table name, constraint name and flag stay
	 * consistent with each other.
	 */
	public void setCombineState(String linkedSignTab,
			String linkedSignFkName2, boolean combine) {
		this.linkedSignTab = linkedSignTab;
		this.linkedSignFkName = linkedSignFkName2;
		this.combine = combine;

	}

	public void setTargetRow(int targetRow) {
		this.targetRow = targetRow;
	}

}
