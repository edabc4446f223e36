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
	default String[] getColumnAddSQL(TableColumnInfo info) {
		// Standard ADD without COLUMN. MySQL and PostgreSQL override this with ADD COLUMN.
		return new String[] { DialectUtils.getColumnAddSQL(this, info, " ADD ") };
	}

	default String getColumnDropSQL(String tableName, String columnName) {
		return DialectUtils.getColumnDropSQL(tableName, columnName);
	}

	/** Renames from's column to to's column name. */
	default String getColumnNameAlterSQL(TableColumnInfo from, TableColumnInfo to) {
		// The table name is taken from from only.
		return DialectUtils.getColumnRenameSQL(from, to);
	}

	/** Makes the column NOT NULL when info.isNullable() is "NO", nullable otherwise. */
	String getColumnNullableAlterSQL(TableColumnInfo info);

	/** Sets the column's default to info's default value, or drops it when that is empty. */
	String getColumnDefaultAlterSQL(TableColumnInfo info);

	/** Changes the column's type and size from from's to to's. */
	List<String> getColumnTypeAlterSQL(TableColumnInfo from, TableColumnInfo to);

	default String[] getAddPrimaryKeySQL(String pkName, TableColumnInfo[] columns, TableInfo ti) {
		return new String[] { DialectUtils.getAddPrimaryKeySQL(pkName, columns, ti) };
	}

	default String getDropPrimaryKeySQL(String pkName, String tableName) {
		// The key is dropped as a named constraint. MySQL overrides this with DROP PRIMARY KEY,
		// and Phoenix throws.
		return DialectUtils.getDropConstraintSQL(pkName, tableName);
	}

	default String getDropForeignKeySQL(String fkName, String tableName) {
		return DialectUtils.getDropConstraintSQL(fkName, tableName);
	}

	default List<String> getTableDropSQL(TableInfo ti, boolean cascadeConstraints, boolean isMaterializedView) {
		// " CASCADE" is appended only when cascadeConstraints is true. Oracle passes its own
		// clause and SQL Server none.
		return DialectUtils.getTableDropSQL(ti, cascadeConstraints, isMaterializedView, " CASCADE");
	}
}
