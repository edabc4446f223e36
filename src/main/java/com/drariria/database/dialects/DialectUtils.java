package com.drariria.database.dialects;

import com.drariria.database.sql.TableColumnInfo;
import com.drariria.database.sql.TableInfo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * DDL pieces that the dialects share.
 */
public final class DialectUtils {

	private DialectUtils() {
	}

	/**
	 * CREATE [UNIQUE] INDEX name ON table (col, ...); the table is the first column's table.
	 */
	public static String getAddIndexSQL(String indexName, boolean unique, TableColumnInfo[] columns) {
		StringBuilder sb = new StringBuilder("CREATE ");
		if (unique) {
			sb.append("UNIQUE ");
		}
		// columns needs at least one entry, because the table name comes from columns[0]; an empty
		// array throws ArrayIndexOutOfBoundsException.
		sb.append("INDEX ").append(indexName).append(" ON ").append(columns[0].getSimpleName()).append(" (");
		appendColumnNames(sb, columns);
		return sb.append(")").toString();
	}

	/**
	 * The dialect's type name for the column, e.g. varchar(200) or numeric(10, 2).
	 */
	public static String getTypeName(HibernateDialect dialect, TableColumnInfo info) {
		// The column size is passed as both length and precision, so a $l or a $p pattern takes
		// it; decimalDigits becomes the scale. E.g. size 10 and digits 2 under Phoenix's
		// "decimal($p,$s)" give decimal(10,2).
		return dialect.getTypeName(info.getDataType(), info.getColumnSize(), info.getColumnSize(),
				info.getDecimalDigits());
	}

	/**
	 * The default value as an SQL literal: numbers as they are, other values quoted unless they
	 * already are; null when the column has no default.
	 */
	static String getDefaultLiteral(TableColumnInfo info) {
		String value = info.getDefaultValue();
		// An empty default counts as no default, so callers write no DEFAULT clause or drop the
		// existing one.
		if (value == null || value.length() == 0) {
			return null;
		}
		switch (info.getDataType()) {
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.SMALLINT:
			case Types.TINYINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.REAL:
				// Numeric types take the default text unquoted, e.g. 0 stays 0.
				return value;
			default:
				// Text starting with a quote is taken as a finished literal. Other text is quoted
				// with inner quotes doubled, e.g. it's becomes 'it''s'.
				if (value.startsWith("'")) {
					return value;
				}
				return "'" + value.replace("'", "''") + "'";
		}
	}

	/**
	 * ALTER TABLE t ADD[ COLUMN] c type[ DEFAULT v][ NOT NULL].
	 *
	 * @param addClause " ADD " or " ADD COLUMN "
	 */
	static String getColumnAddSQL(HibernateDialect dialect, TableColumnInfo info, String addClause) {
		StringBuilder sb = new StringBuilder("ALTER TABLE ").append(info.getSimpleName()).append(addClause)
				.append(info.getColumnName()).append(" ").append(getTypeName(dialect, info));
		String def = getDefaultLiteral(info);
		if (def != null) {
			sb.append(" DEFAULT ").append(def);
		}
		// Only a case-insensitive "NO" adds NOT NULL; "YES", null or any other text leaves the
		// column nullable.
		if ("NO".equalsIgnoreCase(info.isNullable())) {
			sb.append(" NOT NULL");
		}
		return sb.toString();
	}

	static String getColumnDropSQL(String tableName, String columnName) {
		return "ALTER TABLE " + tableName + " DROP COLUMN " + columnName;
	}

	static String getColumnRenameSQL(TableColumnInfo from, TableColumnInfo to) {
		return "ALTER TABLE " + from.getSimpleName() + " RENAME COLUMN " + from.getColumnName() + " TO "
				+ to.getColumnName();
	}

	static String getDropConstraintSQL(String constraintName, String tableName) {
		return "ALTER TABLE " + tableName + " DROP CONSTRAINT " + constraintName;
	}

	static String getAddPrimaryKeySQL(String pkName, TableColumnInfo[] columns, TableInfo ti) {
		StringBuilder sb = new StringBuilder("ALTER TABLE ").append(ti.getSimpleName()).append(" ADD CONSTRAINT ")
				.append(pkName).append(" PRIMARY KEY (");
		appendColumnNames(sb, columns);
		return sb.append(")").toString();
	}

	/**
	 * DROP [MATERIALIZED VIEW|TABLE] name[cascadeClause]; the clause is added only when
	 * cascadeConstraints is set.
	 */
	static List<String> getTableDropSQL(TableInfo ti, boolean cascadeConstraints, boolean isMaterializedView,
			String cascadeClause) {
		List<String> list = new ArrayList<String>(1);
		StringBuilder sb = new StringBuilder("DROP ").append(isMaterializedView ? "MATERIALIZED VIEW " : "TABLE ")
				.append(ti.getSimpleName());
		// A null cascadeClause means the dialect has no cascade form, so cascadeConstraints is
		// then ignored.
		if (cascadeConstraints && cascadeClause != null) {
			sb.append(cascadeClause);
		}
		list.add(sb.toString());
		return list;
	}

	private static void appendColumnNames(StringBuilder sb, TableColumnInfo[] columns) {
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(columns[i].getColumnName());
		}
	}
}
