package com.drariria.database.dialects;

import java.util.HashMap;

/**
 * Gives the dialect for a database type name as PersistTable.getDBMSTypeName writes it.
 */
public final class DialectFactory {

	/**
	 * Filled lazily by getDialect, one instance per known name. Only getDialect touches it, and
	 * that method is synchronized, so a plain HashMap serves.
	 */
	private static final HashMap<String, HibernateDialect> dialects = new HashMap<String, HibernateDialect>();

	private DialectFactory() {
	}

	/**
	 * @param dbName "MS SQLServer", "Oracle", "MySQL", "PostgreSQL" or "Phoenix"
	 * @return the dialect (one shared instance per name), or null for any other name
	 */
	public static synchronized HibernateDialect getDialect(String dbName) {
		HibernateDialect d = dialects.get(dbName);
		if (d == null) {
			if ("PostgreSQL".equals(dbName)) {
				d = new PostgreSQLDialect();
			} else if ("Oracle".equals(dbName)) {
				d = new OracleDialect();
			} else if ("MS SQLServer".equals(dbName)) {
				d = new SQLServerDialect();
			} else if ("MySQL".equals(dbName)) {
				d = new MySQLDialect();
			} else if ("Phoenix".equals(dbName)) {
				d = new PhoenixDialect();
			} else {
				// Unknown names are never cached, so every call with one returns null again.
				return null;
			}
			dialects.put(dbName, d);
		}
		return d;
	}
}
