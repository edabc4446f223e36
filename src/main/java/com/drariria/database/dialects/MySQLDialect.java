/*
 * Writes MySQL DDL on top of Hibernate's MySQL 5.7 dialect, which supplies the type names. Renames
 * and nullability changes use CHANGE and MODIFY, which restate the column definition, so these
 * methods rebuild the type from the column info.
 */
package com.drariria.database.dialects;

import com.drariria.database.sql.TableColumnInfo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * MySQL DDL for the table designer.
 */
public class MySQLDialect extends org.hibernate.dialect.MySQL57Dialect implements HibernateDialect {

	public MySQLDialect() {
		// DATE columns are created as datetime, so they keep a time of day.
		registerColumnType(Types.DATE, "datetime");
		registerColumnType(Types.OTHER, "geometry");
	}

	@Override
	public String[] getColumnAddSQL(TableColumnInfo info) {
		return new String[] { DialectUtils.getColumnAddSQL(this, info, " ADD COLUMN ") };
	}

	@Override
	public String getColumnNameAlterSQL(TableColumnInfo from, TableColumnInfo to) {
		String def = DialectUtils.getDefaultLiteral(from);
		// CHANGE renames and redefines at once, so from's type, NOT NULL and default are written
		// again; renaming a varchar(20) NOT NULL column a with default x to b gives ALTER TABLE t
		// CHANGE a b varchar(20) NOT NULL DEFAULT 'x'.
		return "ALTER TABLE " + from.getSimpleName() + " CHANGE " + from.getColumnName() + " " + to.getColumnName()
				+ " " + DialectUtils.getTypeName(this, from)
				+ ("NO".equalsIgnoreCase(from.isNullable()) ? " NOT NULL" : "")
				+ (def == null ? "" : " DEFAULT " + def);
	}

	@Override
	public String getColumnNullableAlterSQL(TableColumnInfo info) {
		// MODIFY needs the type, and NULL is written whenever isNullable is not NO.
		return "ALTER TABLE " + info.getSimpleName() + " MODIFY " + info.getColumnName() + " "
				+ DialectUtils.getTypeName(this, info) + ("NO".equalsIgnoreCase(info.isNullable()) ? " NOT NULL" : " NULL");
	}

	@Override
	public String getColumnDefaultAlterSQL(TableColumnInfo info) {
		String def = DialectUtils.getDefaultLiteral(info);
		return "ALTER TABLE " + info.getSimpleName() + " ALTER " + info.getColumnName()
				+ (def == null ? " DROP DEFAULT" : " SET DEFAULT " + def);
	}

	@Override
	public List<String> getColumnTypeAlterSQL(TableColumnInfo from, TableColumnInfo to) {
		List<String> list = new ArrayList<String>(1);
		list.add("ALTER TABLE " + to.getSimpleName() + " MODIFY " + to.getColumnName() + " "
				+ DialectUtils.getTypeName(this, to) + ("NO".equalsIgnoreCase(to.isNullable()) ? " NOT NULL" : ""));
		return list;
	}

	@Override
	public String getDropPrimaryKeySQL(String pkName, String tableName) {
		// MySQL drops the primary key without naming it, so pkName is not used.
		return "ALTER TABLE " + tableName + " DROP PRIMARY KEY";
	}

	@Override
	public String getDropForeignKeySQL(String fkName, String tableName) {
		return "ALTER TABLE " + tableName + " DROP FOREIGN KEY " + fkName;
	}
}
