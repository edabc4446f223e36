/*
 * Describes a minimal text column that carries only a physical name. Every other property is
 * fixed: VARCHAR of length 500, index, id and decimal digits 0, nullable, no primary or foreign
 * key. It has no attributes, so hasAttribute is false and getAttribute returns null, like the
 * other object-valued getters.
 */
package com.drariria.i18n.develop.dict;

import com.drariria.database.Attribute;
import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.database.SpecialSet;

public class LanguageTableColumn implements Column
{
	private static final long serialVersionUID = 1L;
	String pname;
	
	/**
	 * The name is stored as given, null included, and is the only value that differs between
	 * instances.
	 */
	public LanguageTableColumn(String pname) {
		this.pname = pname;
	}

	@Override
	public Attribute getAttribute(String attributeName) {
		return null;
	}

	@Override
	public int getColumnIndex() {
		return 0;
	}

	@Override
	public DataType getDataType() {
		return DataType.VARCHAR;
	}

	@Override
	public int getDecimalDigits() {
		return 0;
	}

	@Override
	public String getDefaultValue() {
		return null;
	}

	@Override
	public int getId() {
		return 0;
	}

	@Override
	public int getLength() {
		// Every instance reports 500, whatever its name; nothing here checks text against this
		// length.
		return 500;
	}

	@Override
	public String getLname() {
		return null;
	}

	@Override
	public String getObjectId() {
		return null;
	}

	@Override
	public String getPname() {
		return pname;
	}

	@Override
	public SpecialSet getSpecialSet() {
		return null;
	}

	@Override
	public String getUnit() {
		return null;
	}

	@Override
	public boolean hasAttribute(String attributeName) {
		return false;
	}

	@Override
	public boolean hasForeignKey() {
		return false;
	}

	@Override
	public boolean isNotNull() {
		return false;
	}

	@Override
	public boolean isPrimaryKey() {
		return false;
	}

}
