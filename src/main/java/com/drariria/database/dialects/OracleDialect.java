/*
 * Writes Oracle DDL on top of Hibernate's Oracle 10g dialect, which supplies the type names.
 * Column changes use MODIFY; adding, dropping and renaming columns and keys keep the interface
 * defaults.
 */
package com.drariria.database.dialects;

import com.drariria.database.sql.TableColumnInfo;
import com.drariria.database.sql.TableInfo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Oracle DDL for the table designer.
 */
public class OracleDialect extends org.hibernate.dialect.Oracle10gDialect implements HibernateDialect {

	public OracleDialect() {
		// OTHER columns map to Oracle's spatial geometry type.
		registerColumnType(Types.OTHER, "MDSYS.SDO_GEOMETRY");
	}

	@Override
	public String getColumnNullableAlterSQL(TableColumnInfo info) {
		return "ALTER TABLE " + info.getSimpleName() + " MODIFY " + info.getColumnName()
				+ ("NO".equalsIgnoreCase(info.isNullable()) ? " NOT NULL" : " NULL");
	}

	@Override
	public String getColumnDefaultAlterSQL(TableColumnInfo info) {
		String def = DialectUtils.getDefaultLiteral(info);
		// An empty default is written as DEFAULT NULL rather than dropped.
		return "ALTER TABLE " + info.getSimpleName() + " MODIFY " + info.getColumnName() + " DEFAULT "
				+ (def == null ? "NULL" : def);
	}

	@Override
	public List<String> getColumnTypeAlterSQL(TableColumnInfo from, TableColumnInfo to) {
		List<String> list = new ArrayList<String>(1);
		list.add("ALTER TABLE " + to.getSimpleName() + " MODIFY " + to.getColumnName() + " "
				+ DialectUtils.getTypeName(this, to));
		return list;
	}

	@Override
	public List<String> getTableDropSQL(TableInfo ti, boolean cascadeConstraints, boolean isMaterializedView) {
		// CASCADE CONSTRAINTS also drops foreign keys in other tables that point at this one; it
		// is added only when cascadeConstraints is set.
		return DialectUtils.getTableDropSQL(ti, cascadeConstraints, isMaterializedView, " CASCADE CONSTRAINTS");
	}
}
