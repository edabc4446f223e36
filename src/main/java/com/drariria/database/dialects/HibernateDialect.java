package com.drariria.database.dialects;

import com.drariria.database.sql.TableColumnInfo;
import com.drariria.database.sql.TableInfo;

import java.util.List;

/**
 * The DDL a database type needs for the table designer. Every implementation is also an
 * org.hibernate.dialect.Dialect, which supplies the type names, the null clause and the foreign
 * key clause. Table names are used in the SQL as they are given.
 */
public interface HibernateDialect {

	/** From org.hibernate.dialect.Dialect: the clause written after a nullable column's type. */
	String getNullColumnString();

	/** From org.hibernate.dialect.Dialect: the type name for a java.sql.Types code and size. */
	String getTypeName(int code, long length, int precision, int scale);

	/** ALTER TABLE statements that add the column, with its default and NOT NULL clause. */
	String[] getColumnAddSQL(TableColumnInfo info);

	String getColumnDropSQL(String tableName, String columnName);

	/** Renames from's column to to's column name. */
	String getColumnNameAlterSQL(TableColumnInfo from, TableColumnInfo to);

	/** Makes the column NOT NULL when info.isNullable() is "NO", nullable otherwise. */
	String getColumnNullableAlterSQL(TableColumnInfo info);

	/** Sets the column's default to info's default value, or drops it when that is empty. */
	String getColumnDefaultAlterSQL(TableColumnInfo info);

	/** Changes the column's type and size from from's to to's. */
	List<String> getColumnTypeAlterSQL(TableColumnInfo from, TableColumnInfo to);

	String[] getAddPrimaryKeySQL(String pkName, TableColumnInfo[] columns, TableInfo ti);

	String getDropPrimaryKeySQL(String pkName, String tableName);

	String getDropForeignKeySQL(String fkName, String tableName);

	List<String> getTableDropSQL(TableInfo ti, boolean cascadeConstraints, boolean isMaterializedView);
}
