/*
 * Writes Apache Phoenix DDL on top of Hibernate's base Dialect, with the column types registered
 * in the constructor. Adding or dropping a column and dropping a table keep the interface
 * defaults; every other change method throws UnsupportedOperationException instead of returning
 * SQL.
 */
package com.drariria.database.dialects;

import com.drariria.database.sql.TableColumnInfo;
import com.drariria.database.sql.TableInfo;

import java.sql.Types;
import java.util.List;

/**
 * Apache Phoenix DDL for the table designer. Phoenix fixes the primary key when the table is
 * created and cannot rename a column or change its type, nullability or default.
 */
public class PhoenixDialect extends org.hibernate.dialect.Dialect implements HibernateDialect {

	public PhoenixDialect() {
		// Hibernate replaces $l with the length and $p, $s with precision and scale; getTypeName
		// passes the column size as both, so VARCHAR size 200 gives varchar(200) and NUMERIC 10
		// with 2 digits gives decimal(10,2).
		registerColumnType(Types.VARCHAR, "varchar($l)");
		registerColumnType(Types.INTEGER, "integer");
		registerColumnType(Types.NUMERIC, "decimal($p,$s)");
		registerColumnType(Types.DATE, "date");
		// CLOB, BLOB and OTHER map to unbounded varchar and varbinary.
		registerColumnType(Types.CLOB, "varchar");
		registerColumnType(Types.BLOB, "varbinary");
		registerColumnType(Types.OTHER, "varbinary");
	}

	@Override
	public String getColumnNameAlterSQL(TableColumnInfo from, TableColumnInfo to) {
		// A caller that applies a rename or any column alteration must catch this exception for
		// Phoenix.
		throw new UnsupportedOperationException("Phoenix cannot rename a column");
	}

	@Override
	public String getColumnNullableAlterSQL(TableColumnInfo info) {
		throw new UnsupportedOperationException("Phoenix cannot change a column's nullability");
	}

	@Override
	public String getColumnDefaultAlterSQL(TableColumnInfo info) {
		throw new UnsupportedOperationException("Phoenix cannot change a column's default");
	}

	@Override
	public List<String> getColumnTypeAlterSQL(TableColumnInfo from, TableColumnInfo to) {
		throw new UnsupportedOperationException("Phoenix cannot change a column's type");
	}

	@Override
	public String[] getAddPrimaryKeySQL(String pkName, TableColumnInfo[] columns, TableInfo ti) {
		// The key exists only from CREATE TABLE, so adding or dropping it throws, as does dropping
		// a foreign key.
		throw new UnsupportedOperationException("Phoenix sets the primary key in CREATE TABLE");
	}

	@Override
	public String getDropPrimaryKeySQL(String pkName, String tableName) {
		throw new UnsupportedOperationException("Phoenix cannot drop a primary key");
	}

	@Override
	public String getDropForeignKeySQL(String fkName, String tableName) {
		throw new UnsupportedOperationException("Phoenix has no foreign keys");
	}
}
