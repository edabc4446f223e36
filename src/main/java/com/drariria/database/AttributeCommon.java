/*
 * Holds one attribute's ids, name, value and parsed data type, all set once by the constructor,
 * plus a link to the next attribute that only setNext changes.
 */
package com.drariria.database;

public class AttributeCommon implements Attribute {
	private static final long serialVersionUID = 1L;

	protected String id;

	protected String name;

	protected Attribute next = null;

	protected DataType type;

	protected String value;

	protected String columnId;

	protected AttributeCommon(String id, String columnId, String type,
			String name, String value) {
		// An empty type string falls back to VARCHAR, and any other is handed to
		// DataType.parseDataType; a null type throws NullPointerException here, so callers must
		// pass a string.
		if (type.equals(""))
			this.type = DataType.VARCHAR;
		else
			this.type = DataType.parseDataType(type);
		this.name = name;
		this.columnId = columnId;
		this.id = id;
		this.value = value;
	}

	@Override
	public DataType getDataType() {
		return this.type;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public Attribute next() {
		return this.next;
	}

	@Override
	public String getCombinedId() {
		return id;
	}

	protected void setNext(Attribute attribute) {
		this.next = attribute;
	}

	@Override
	public String getColumnId() {
		return columnId;
	}

}
