package com.drariria.database.sql;

/**
 * A column as the dialects see it when they write DDL. The table name is used as given in the
 * SQL, so it may carry its schema ("$[plat].t").
 */
public class TableColumnInfo {
	private final String catalog;
	private final String schema;
	private final String tableName;
	private final String columnName;
	private final int dataType;
	private final String typeName;
	/**
	 * columnSize is both the length of character types and the precision of numeric ones (see
	 * DialectUtils.getTypeName); decimalDigits is the scale.
	 */
	private final int columnSize;
	private final int decimalDigits;
	private final int radix;
	/**
	 * The dialects go only by the isNullable text, never by this int code.
	 */
	private final int isNullAllowed;
	private final String remarks;
	/**
	 * Null or empty means no default. Text starting with a quote is written unchanged; other text
	 * is quoted unless the type is numeric.
	 */
	private final String defaultValue;
	private final int octetLength;
	private final int ordinalPosition;
	/**
	 * Compared case-insensitively with "NO"; any other value, null included, counts as nullable.
	 */
	private final String isNullable;

	/**
	 * @param dataType a java.sql.Types code
	 * @param isNullAllowed one of the DatabaseMetaData.columnNoNulls/columnNullable codes
	 * @param isNullable "NO" or "YES"
	 */
	public TableColumnInfo(String catalog, String schema, String tableName, String columnName, int dataType,
			String typeName, int columnSize, int decimalDigits, int radix, int isNullAllowed, String remarks,
			String defaultValue, int octetLength, int ordinalPosition, String isNullable) {
		this.catalog = catalog;
		this.schema = schema;
		this.tableName = tableName;
		this.columnName = columnName;
		this.dataType = dataType;
		this.typeName = typeName;
		this.columnSize = columnSize;
		this.decimalDigits = decimalDigits;
		this.radix = radix;
		this.isNullAllowed = isNullAllowed;
		this.remarks = remarks;
		this.defaultValue = defaultValue;
		this.octetLength = octetLength;
		this.ordinalPosition = ordinalPosition;
		this.isNullable = isNullable;
	}

	public String getCatalogName() {
		return catalog;
	}

	public String getSchemaName() {
		return schema;
	}

	/** The table's name; PersistTable rebuilds a renamed column from it. */
	public String getSimpleName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public int getDataType() {
		return dataType;
	}

	public String getTypeName() {
		return typeName;
	}

	public int getColumnSize() {
		return columnSize;
	}

	public int getDecimalDigits() {
		return decimalDigits;
	}

	public int getRadix() {
		return radix;
	}

	public int isNullAllowed() {
		return isNullAllowed;
	}

	public String getRemarks() {
		return remarks;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public int getOctetLength() {
		return octetLength;
	}

	public int getOrdinalPosition() {
		return ordinalPosition;
	}

	public String isNullable() {
		return isNullable;
	}
}
