/*
 * Writes SQL Server DDL on top of Hibernate's SQL Server 2008 dialect. Renames go through
 * sp_rename, column changes through ALTER COLUMN with the type restated, and table drops never get
 * a cascade clause because a null clause is skipped.
 */
package com.drariria.database.dialects;

import com.drariria.database.sql.TableColumnInfo;
import com.drariria.database.sql.TableInfo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * SQL Server DDL for the table designer.
 */
public class SQLServerDialect extends org.hibernate.dialect.SQLServer2008Dialect implements HibernateDialect {

	public SQLServerDialect() {
		registerColumnType(Types.DATE, "datetime");
		registerColumnType(Types.OTHER, "geometry");
	}

	@Override
	public String getColumnNameAlterSQL(TableColumnInfo from, TableColumnInfo to) {
		// sp_rename takes the old name as table.column and the new bare name: renaming a to b in t
		// gives EXEC sp_rename 't.a', 'b', 'COLUMN'.
		return "EXEC sp_rename '" + from.getSimpleName() + "." + from.getColumnName() + "', '" + to.getColumnName()
				+ "', 'COLUMN'";
	}

	@Override
	public String getColumnNullableAlterSQL(TableColumnInfo info) {
		// ALTER COLUMN needs the type even when only nullability changes.
		return "ALTER TABLE " + info.getSimpleName() + " ALTER COLUMN " + info.getColumnName() + " "
				+ DialectUtils.getTypeName(this, info) + ("NO".equalsIgnoreCase(info.isNullable()) ? " NOT NULL" : " NULL");
	}

	@Override
	public String getColumnDefaultAlterSQL(TableColumnInfo info) {
		String def = DialectUtils.getDefaultLiteral(info);
		// Adds an unnamed default constraint; an empty default gives ADD DEFAULT NULL FOR the
		// column.
		return "ALTER TABLE " + info.getSimpleName() + " ADD DEFAULT " + (def == null ? "NULL" : def) + " FOR "
				+ info.getColumnName();
	}

	@Override
	public List<String> getColumnTypeAlterSQL(TableColumnInfo from, TableColumnInfo to) {
		List<String> list = new ArrayList<String>(1);
		list.add("ALTER TABLE " + to.getSimpleName() + " ALTER COLUMN " + to.getColumnName() + " "
				+ DialectUtils.getTypeName(this, to));
		return list;
	}

	@Override
	public List<String> getTableDropSQL(TableInfo ti, boolean cascadeConstraints, boolean isMaterializedView) {
		return DialectUtils.getTableDropSQL(ti, cascadeConstraints, isMaterializedView, null);
	}
}
