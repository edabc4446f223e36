/*
 * Describes how one database column appears in an input form: control type, size limits, width,
 * flags, title, lookup query, validation pattern, form default, field set and extension. Metadata
 * such as data type, length, keys and table is not stored. Each call fetches it from MetaFactory
 * by ColumnId, and only the physical name is cached after first use. The class also carries
 * combine state, set through setCombineState, and a target row index. By default the column is not
 * combined, the sign tab is "0" and the target row is -1.
 */
package com.drariria.ui.core.input;

import com.drariria.database.Attribute;
import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.ui.core.utils.CtrlType;
import com.drariria.ui.core.utils.ICombineValueColumn;


public class InputColumn implements ICombineValueColumn {
	private static final long serialVersionUID = 1L;
	private String ColumnId = null;
	private CtrlType CtrlType = null;
	private String MaxLength = "";
	private int Width = 0;
	private boolean WrapFlag = false;
	private String LinkWidget = "0";
	private boolean HideFlag = false;
	private boolean ReadonlyFlag = false;
	private String Plus = "";
	private String Title = "";
	private String Annotation = "";
	private String QueryId = "0";
	private String QueryColumn = null;
	private String MinLength = "";
	private String TextreportId = "0";
	private String Regex = "";
	private String Regextext = "";

	/**
	 * Cache for getPname; null means the name has not yet been read from metadata.
	 */
	private String pname = null;

	private boolean isCombined = false;
	private String signTab = "0";
	private String signConstraintName = null;
	/**
	 * Stays -1 until setTargetRow is called.
	 */
	private int targetRow = -1;

	private String defaultValue ="";
	
	private String optionId ="";
	private String fieldSet="";
	private String extension="";
	
	/**
	 * The parameter defaultvalue feeds defaultValue, which getInputDefaultValue returns;
	 * getDefaultValue reads the metadata default instead.
	 */
	public InputColumn(String columnId, CtrlType ctrlType, String maxLength, int width, boolean wrapFlag, String linkWidget, boolean hideFlag, boolean readonlyFlag, String plus, String title, String annotation, String queryId, String queryColumn,String minLength,String textreportId,String regex,String regextext,String defaultvalue,String optionId,String fieldSet,String extension) {
		this.ColumnId = columnId;
		this.CtrlType = ctrlType;
		this.MaxLength = maxLength;
		this.Width = width;
		this.WrapFlag = wrapFlag;
		this.LinkWidget = linkWidget;
		this.HideFlag = hideFlag;
		this.ReadonlyFlag = readonlyFlag;
		this.Plus = plus;
		this.Title = title;
		this.Annotation = annotation;
		this.QueryId = queryId;
		this.QueryColumn = queryColumn;
		this.MinLength=minLength;
		this.TextreportId=textreportId;
		this.Regex=regex;
		this.Regextext=regextext;
		defaultValue=defaultvalue;
		this.optionId=optionId;
		this.fieldSet=fieldSet;
		this.extension=extension;
	}
	/**
	 * Fields not passed keep their initializers. For example, MaxLength stays "", QueryId "0",
	 * ReadonlyFlag false and QueryColumn null.
	 */
	public InputColumn(String columnId,String title, CtrlType ctrlType, int width, String linkWidget, String defaultvalue,String extension){
		this.ColumnId = columnId;
		this.CtrlType = ctrlType;
		this.Width = width;
		this.Title=title;
		this.LinkWidget=linkWidget;
		this.defaultValue=defaultvalue;
		this.extension=extension;
	}
	
	public String getFieldSet() {
		return fieldSet;
	}
	public void setFieldSet(String fieldSet) {
		this.fieldSet = fieldSet;
	}
	public String getExtension() {
		return extension;
	}
	public void setExtension(String extension) {
		this.extension = extension;
	}
	/**
	 * Every metadata getter below calls this, so each of those calls repeats the MetaFactory
	 * lookup by ColumnId.
	 */
	public MetaColumn getMetaColumn() {
		return MetaFactory.getColumn(ColumnId);
	}

	/**
	 * The lookup key is the column's object id, its numeric id and the attribute name.
	 */
	public Attribute getAttribute(String attributeName) {
		Column mc = getMetaColumn();
		return MetaFactory.getAttribute(mc.getObjectId(),mc.getId(), attributeName);
	}

	public DataType getDataType() {
		return getMetaColumn().getDataType();
	}

	public int getDecimalDigits() {
		return getMetaColumn().getDecimalDigits();
	}

	/**
	 * Returns the metadata default, not the form default given to the constructor.
	 */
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

	public String getObjectId() {
		return getMetaColumn().getObjectId();
	}

	/**
	 * Metadata is read only once. Later calls return the cached name, so a metadata change after
	 * the first call is not seen.
	 */
	public String getPname() {
		if(pname==null) pname = getMetaColumn().getPname();
		return pname;
	}

	public int getColumnIndex() {
		return getMetaColumn().getColumnIndex();
	}

	public SpecialSet getSpecialSet() {
		return getMetaColumn().getSpecialSet();
	}

	public MetaTable getTable() {
		return getMetaColumn().getTable();
	}

	public String getUnit() {
		return getMetaColumn().getUnit();
	}

	/**
	 * Returns false when the lookup gives null, that is, when the attribute is absent.
	 */
	public boolean hasAttribute(String attributeName) {
		if (getAttribute(attributeName) == null) return false;
		else return true;
	}

	public boolean isNotNull() {
		return getMetaColumn().isNotNull();
	}

	public boolean hasForeignKey() {
		return getMetaColumn().hasForeignKey();
	}

	public boolean isPrimaryKey() {
		return getMetaColumn().isPrimaryKey();
	}

	public String getAnnotation() {
        return Annotation;
    }
	public String getInputDefaultValue(){
		return defaultValue;
	}

	public String getQueryId() {
		return QueryId;
	}
	public CtrlType getCtrlType() {
		return CtrlType;
	}
	public boolean isReadonlyFlag() {
		return ReadonlyFlag;
	}
	public boolean isHideFlag() {
		return HideFlag;
	}
	public String getLinkWidget() {
		return LinkWidget;
	}
	public String getMaxLength() {
		return MaxLength;
	}

	public String getMinLength() {
		return MinLength;
	}

	public String getPlus() {
		return Plus;
	}
	public String getQueryColumn() {
		return QueryColumn;
	}
	public String getOptionId() {
		return optionId;
	}
	public String getRegex() {
		return Regex;
	}
	public String getRegextext() {
		return Regextext;
	}
	public String getTextreportId() {
		return TextreportId;
	}
	public String getTitle() {
		return Title;
	}
	public int getWidth() {
		return Width;
	}

	
	public boolean isWrapFlag() {
		return WrapFlag;
	}


	public String getSignConstraintName() {
		return signConstraintName;
	}
	public String getSignTab() {
		return signTab;
	}
	 /**
	  * Returns the same value as getLinkWidget.
	  */
	 public String getWidgetId(){
		 return LinkWidget; 
	 }
	public boolean isCombine() {
		return isCombined;
	}
	/**
	 * Sets all three combine values in one step; foreignKeyName is stored as signConstraintName.
	 */
	public void setCombineState(String signTab,String foreignKeyName,
			boolean isCombine) {

		this.signTab = signTab;
		this.signConstraintName = foreignKeyName;
		isCombined = isCombine;
	}
	public void setTargetRow(int rowIndex) {
		targetRow = rowIndex;
	}
	public int getTargetRow() {
		return targetRow;
	}

	/**
	 * Returns the raw ColumnId string, whereas getId returns the numeric id from metadata.
	 */
	public String getColumnCombinedId() {
		return ColumnId;
	}
}
