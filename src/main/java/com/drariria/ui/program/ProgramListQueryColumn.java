/*
 * Describes one column of a program list query, either bound to a metadata column by id or
 * standing alone with just a title. When the id is null, every metadata getter returns a fixed
 * neutral value such as 0, an empty string, VARCHAR, false or null. Otherwise each call looks the
 * column up again through MetaFactory and forwards the question. Combine state, SQL name and JSON
 * config are kept locally on the object.
 */
package com.drariria.ui.program;

import com.drariria.database.Attribute;
import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.ui.core.utils.ICombineValueColumn;
import org.json.JSONObject;

public class ProgramListQueryColumn implements ICombineValueColumn{

	private static final long serialVersionUID = 1L;

	/**
	 * Metadata column id set through setCombineId. Null marks an unbound column, and every
	 * metadata getter tests for it.
	 */
	private String ColumnId=null;
	private JSONObject cfg;
	private String title;
	private String sqlName=null;
	private boolean isCombine=false ;

	public JSONObject getConfig() {
		return cfg;
	}
	
	public String getTitle(){
		return title;
	}
	
	public void setCombineId(String columnId){
		this.ColumnId = columnId;
	}

	public void setConfig(JSONObject cfg) {
		this.cfg = cfg;
	}
	
	public ProgramListQueryColumn(String title){
		this.title = title;
	}

	@Override
	public int getColumnIndex() {
		if(ColumnId==null) {
			return 0;
		}
		return getMetaColumn().getColumnIndex();
	}

	@Override
	public DataType getDataType() {
		if(ColumnId==null) {
			return DataType.VARCHAR;
		}
		return getMetaColumn().getDataType();
	}

	@Override
	public int getDecimalDigits() {
		if(ColumnId==null) {
			return 0;
		}
		return getMetaColumn().getDecimalDigits();
	}

	@Override
	public String getDefaultValue() {
		if(ColumnId==null) {
			return "";
		}
		return getMetaColumn().getDefaultValue();
	}

	@Override
	public int getId() {
		if(ColumnId==null) {
			return 0;
		}
		return getMetaColumn().getId();
	}

	@Override
	public int getLength() {
		if(ColumnId==null) {
			return 0;
		}
		return getMetaColumn().getLength();
	}

	@Override
	public String getLname() {
		if(ColumnId==null) {
			return "";
		}
		return getMetaColumn().getLname();
	}

	/**
	 * Looks the column up afresh on every call and does not test for an unbound column. Callers
	 * therefore check haveMeta or ColumnId first, as the other getters here do.
	 */
	public MetaColumn getMetaColumn() {
		return MetaFactory.getColumn(ColumnId);
	}

	@Override
	public String getObjectId() {
		if(ColumnId==null) {
			return "";
		}
		return getMetaColumn().getObjectId();
	}

	@Override
	public String getPname() {
		if(ColumnId==null) {
			return "";
		}
		return getMetaColumn().getPname();
	}

	@Override
	public SpecialSet getSpecialSet() {
		if(ColumnId==null) {
			return SpecialSet.NoSpecialSet;
		}
		return getMetaColumn().getSpecialSet();
	}

	public MetaTable getTable(){
		if(ColumnId==null) {
			return null;
		}
		return getMetaColumn().getTable();
	}
	
	@Override
	public String getUnit() {
		if(ColumnId==null) {
			return "";
		}
		return getMetaColumn().getUnit();
	}

	@Override
	public boolean hasAttribute(String attributeName) {
		// Unbound columns have no attributes, so this yields false for them through getAttribute
		// returning null.
		if(getAttribute(attributeName)!=null) return true;
		return false;
	}

	@Override
	public boolean hasForeignKey() {
		if(ColumnId==null) {
			return false;
		}
		return getMetaColumn().hasForeignKey();
	}

	@Override
	public boolean isNotNull() {
		if(ColumnId==null) {
			return false;
		}
		return getMetaColumn().isNotNull();
	}

	@Override
	public boolean isPrimaryKey() {
		if(ColumnId==null) {
			return false;
		}
		return getMetaColumn().isPrimaryKey();
	}

	public boolean haveMeta() {
		if(ColumnId!=null) return true;
		return false;
	}

	@Override
	public Attribute getAttribute(String attributeName){
		if(ColumnId==null) {
			return null;
		}
		Column mc = getMetaColumn();
		// Attributes are looked up by the bound column's owning object id and numeric id, not by
		// ColumnId directly.
		return MetaFactory.getAttribute(mc.getObjectId(), mc.getId(), attributeName);
	}

	
	@Override
	public String getSignConstraintName() {
		return null;
	}

	/**
	 * These values are fixed whether or not the column is bound: no sign constraint name, sign
	 * table "-1" and widget "0".
	 */
	@Override
	public String getSignTab() {
		return "-1";
	}

	@Override
	public String getWidgetId() {
		return "0";
	}

	@Override
	public boolean isCombine() {
		return isCombine;
	}

	@Override
	public void setCombineState(String signTab, String foreignKeyName,
			boolean isCombine) {
		// Only the flag is kept; signTab and foreignKeyName are dropped, so getSignTab still
		// answers "-1".
		this.isCombine=isCombine;
	}

	@Override
	public void setTargetRow(int rowIndex) {}

	/**
	 * Kept independently of ColumnId, and stays null until setSqlName is called.
	 */
	public String getSqlName() {
		return sqlName;
	}

	public void setSqlName(String sqlName) {
		this.sqlName = sqlName;
	}

}
