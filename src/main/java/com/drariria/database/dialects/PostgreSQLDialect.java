package com.drariria.database.dialects;

import com.drariria.database.sql.TableColumnInfo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * PostgreSQL DDL for the table designer.
 */
public class PostgreSQLDialect extends org.hibernate.dialect.PostgreSQL95Dialect implements HibernateDialect {

	public PostgreSQLDialect() {
		// DATE columns of the platform hold a time of day too; text and binary data are read as
		// strings and streams, so text and bytea rather than large objects.
		registerColumnType(Types.DATE, "timestamp");
		// Nullable-to-not-null and back are changed here without restating the type.
		registerColumnType(Types.CLOB, "text");
		registerColumnType(Types.BLOB, "bytea");
		// geometry is a type that comes from the PostGIS extension.
		registerColumnType(Types.OTHER, "geometry");
	}

	@Override
	public String[] getColumnAddSQL(TableColumnInfo info) {
		return new String[] { DialectUtils.getColumnAddSQL(this, info, " ADD COLUMN ") };
	}

	@Override
	public String getColumnNullableAlterSQL(TableColumnInfo info) {
		return "ALTER TABLE " + info.getSimpleName() + " ALTER COLUMN " + info.getColumnName()
				+ ("NO".equalsIgnoreCase(info.isNullable()) ? " SET NOT NULL" : " DROP NOT NULL");
	}

	@Override
	public String getColumnDefaultAlterSQL(TableColumnInfo info) {
		String def = DialectUtils.getDefaultLiteral(info);
		// An empty default drops the existing one rather than setting an empty string.
		return "ALTER TABLE " + info.getSimpleName() + " ALTER COLUMN " + info.getColumnName()
				+ (def == null ? " DROP DEFAULT" : " SET DEFAULT " + def);
	}

	@Override
	public List<String> getColumnTypeAlterSQL(TableColumnInfo from, TableColumnInfo to) {
		// The type is built once and used for both TYPE and the cast, e.g. ALTER TABLE t ALTER
		// COLUMN c TYPE varchar(200) USING c::varchar(200).
		String type = DialectUtils.getTypeName(this, to);
		List<String> list = new ArrayList<String>(1);
		// USING converts the existing values, which PostgreSQL does not do by itself between,
		// for example, varchar and integer.
		list.add("ALTER TABLE " + to.getSimpleName() + " ALTER COLUMN " + to.getColumnName() + " TYPE " + type
				+ " USING " + to.getColumnName() + "::" + type);
		return list;
	}
}
