/*
 * Maps column types to java.sql.Types codes and short lowercase names, with UNSUPPORT (-999) as
 * the result of every failed lookup instead of null or an exception. Lookups go by name, by
 * numeric code given as an int or a string, or from a raw JDBC type; parseJDBCType folds many JDBC
 * codes into one representative code and then resolves it through parseByValue(int).
 */
package com.drariria.database;

import java.sql.Types;

/**
 * 字段数据类型，类型值按JDBC协议java.sql.Types定义，不支持的类型值为-999。<br>
 * 
 * 
 */
public enum DataType {

	/**
	 * 通常使用JDBC的定义，这里是JDBC的定义，VARCHAR
	 */
	VARCHAR(java.sql.Types.VARCHAR, "varchar"),

	/**
	 * 与JDBC定义相同
	 */
	INT(java.sql.Types.INTEGER, "int"),

	/**
	 * 浮点数，使用JDBC的NUMERIC定义
	 */
	FLOAT(java.sql.Types.NUMERIC, "float"),

	/**
	 * 与JDBC定义相同
	 */
	DATE(java.sql.Types.DATE, "date"),

	/**
	 * 大文字本类型，与JDBC定义相同
	 */
	CLOB(java.sql.Types.CLOB, "clob"),

	/**
	 * 二进制流，较少使用，一般存储图像，与JDBC定义相同
	 */
	BLOB(java.sql.Types.BLOB, "blob"),
	
	/**
	 * 几何类型，一般存储空间几何类数据，使用JDBC的OTHER定义
	 */
	GEOMETRY(java.sql.Types.OTHER,"geometry"),
	
	/**
	 * 不支持的类型
	 */
	UNSUPPORT(-999,"UnSupport");

	int value;
	
	String name;

	/**
	 * @return The type representation value
	 */
	public int getValue() {
		return value;
	}

	private DataType(int sqlType, String title) {
		value = sqlType;
		name = title;
	}

	/**
	 * 输出字符串类型
	 */
	public String toString() {
		return name;
	}

	/**
	 * Exact, case-sensitive match on the lowercase name, so "VARCHAR" yields UNSUPPORT while
	 * "varchar" yields VARCHAR.
	 */
	public static DataType parseByName(String value) {
		for (DataType sp : values()) {
			if (sp.name.equals(value))
				return sp;
		}
		return DataType.UNSUPPORT;
	}

	/**
	 * 通过字符串类型解析该类型
	 * 
	 * @param value
	 *            字符串类型
	 * @return 返回字符串参数所表示的数据类型
	 */
	public static DataType parseDataType(String value) {
		return parseByValue(value);
	}

	public static DataType parseByValue(String value) {
		if(value.equals("") || value.equals("0"))
			return DataType.UNSUPPORT;
		
		// Non-numeric text such as "abc" throws NumberFormatException from parseInt rather than
		// returning UNSUPPORT; a null value fails earlier at equals.
		int val = Integer.parseInt(value);
		for (DataType sp : values()) {
			if (sp.value == val)
				return sp;
		}
		return DataType.UNSUPPORT;
	}

	/**
	 * 通过类型值解析该类型
	 * 
	 * @param type
	 *            类型值
	 * @return 返回类型值所表示的数据类型
	 */
	public static DataType parseDataType(int type) {
		return parseByValue(type);
	}

	public static DataType parseByValue(int type) {
		// Zero maps to UNSUPPORT directly; other unknown codes fall through the loop to the same
		// result.
		if(type == 0)
			return DataType.UNSUPPORT;
		for (DataType sp : values()) {
			if (sp.value == type)
				return sp;
		}
		return DataType.UNSUPPORT;
	}

	/**
     * 从 JDBC的类型 <code>JDBCType</code> 到 kinglib的类型 <code>DataType</code>的转近函数
     *
     * @param type 传入的JDBC类型
     * @return 返回KINGLIB类型
     */
	public static DataType parseJDBCType(int type){
		int virtualType = 0;
        // Convert to internal Types
        switch (type) {
          case Types.NCHAR:
          case Types.ROWID:
          case Types.BIT:
          case Types.CHAR:
          case Types.VARCHAR:
          // BIT and BOOLEAN columns are treated as text, e.g. Types.BOOLEAN yields VARCHAR.
          case Types.BOOLEAN:
              virtualType = VARCHAR.getValue();
              break;

          case Types.INTEGER:
          // BIGINT narrows to INT here, so its wider range is not reflected in the result type.
          case Types.BIGINT:
          case Types.SMALLINT:
              virtualType = INT.getValue();
              break;

          case Types.LONGVARCHAR:
          case Types.CLOB:
          case Types.SQLXML:
          case Types.NCLOB:
              virtualType = CLOB.getValue();
              break;

          case Types.BINARY:
          case Types.VARBINARY:
          case Types.BLOB:
              virtualType = BLOB.getValue();
              break;

          case Types.NUMERIC:
          case Types.DECIMAL:
          case Types.FLOAT:
          case Types.REAL:
          case Types.DOUBLE:
              virtualType = FLOAT.getValue();
              break;

          case Types.DATE:
          case Types.TIME:
          case Types.TIMESTAMP:
              virtualType = DATE.getValue();
              break;

          // OTHER and STRUCT both map to GEOMETRY, whose code is Types.OTHER, so a STRUCT column
          // resolves to GEOMETRY.
          case Types.OTHER:
          case Types.STRUCT:
              virtualType = GEOMETRY.getValue();
              break;

          default:
              virtualType = UNSUPPORT.getValue();
              break;
        }
		// Resolving through parseByValue keeps the enum lookup in one place; UNSUPPORT's -999
		// matches UNSUPPORT itself.
		return parseByValue(virtualType);
	}
	
}
