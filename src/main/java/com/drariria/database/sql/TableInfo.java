package com.drariria.database.sql;

import java.sql.DatabaseMetaData;

/**
 * A table as the dialects see it when they write DDL. The name is used as given, so it may carry
 * its schema ("$[plat].t").
 */
public class TableInfo {
	private final String simpleName;

	/**
	 * Catalog, schema, table type, remarks and metadata are taken for the callers' sake; the DDL
	 * uses the name as it is given.
	 */
	public TableInfo(String catalog, String schema, String simpleName, String tableType, String remarks,
			DatabaseMetaData md) {
		// Only the name is stored; the other arguments are not kept.
		this.simpleName = simpleName;
	}

	public String getSimpleName() {
		return simpleName;
	}
}
