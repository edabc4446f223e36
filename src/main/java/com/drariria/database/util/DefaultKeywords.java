package com.drariria.database.util;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Tells whether a column name is a reserved word, which a CREATE TABLE cannot use unquoted.
 */
public final class DefaultKeywords {

	/**
	 * Words reserved by standard SQL that the databases the platform runs on refuse as plain
	 * column names.
	 */
	private static final HashSet<String> KEYWORDS = new HashSet<String>(Arrays.asList("ALL", "ALTER", "AND", "ANY",
			"AS", "ASC", "BETWEEN", "BY", "CASE", "CHECK", "COLUMN", "CONSTRAINT", "CREATE", "CROSS",
			"CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURRENT_USER", "DEFAULT", "DELETE", "DESC",
			"DISTINCT", "DROP", "ELSE", "EXISTS", "FOR", "FOREIGN", "FROM", "GRANT", "GROUP", "HAVING", "IN",
			"INNER", "INSERT", "INTERSECT", "INTO", "IS", "JOIN", "LEFT", "LIKE", "NOT", "NULL", "ON", "OR", "ORDER",
			"PRIMARY", "REFERENCES", "RIGHT", "SELECT", "SET", "TABLE", "THEN", "TO", "UNION", "UNIQUE", "UPDATE",
			"USER", "VALUES", "WHEN", "WHERE", "WITH"));

	private DefaultKeywords() {
	}

	/**
	 * True when the name is one of the common reserved words, or a word the target database
	 * reserves. PostgreSQL's driver lists unreserved keywords too (comment, password, text, ...),
	 * so there the server is asked which words are reserved; other databases' drivers list their
	 * reserved words (DatabaseMetaData.getSQLKeywords).
	 *
	 * @param dm metadata of the target database, or null to check the common words only
	 * @param dialectName a name PersistTable.getDBMSTypeName gives, e.g. "PostgreSQL"
	 */
	public static boolean isKeyWord(DatabaseMetaData dm, String dialectName, String name) {
		// Trimmed and upper-cased so " select " matches the fixed list. The PostgreSQL query
		// lowers it again, since pg_get_keywords lists lower-case words.
		String word = name.trim().toUpperCase();
		if (KEYWORDS.contains(word)) {
			return true;
		}
		// Without metadata only the fixed list decides.
		if (dm == null) {
			return false;
		}
		try {
			// This branch always returns, so PostgreSQL never reaches getSQLKeywords.
			if ("PostgreSQL".equals(dialectName)) {
				// Reserved (R) and type or function name (T) keywords cannot name a column.
				PreparedStatement ps = dm.getConnection().prepareStatement(
						"select 1 from pg_catalog.pg_get_keywords() where catcode in ('R','T') and word=?");
				try {
					ps.setString(1, word.toLowerCase());
					ResultSet rs = ps.executeQuery();
					return rs.next();
				} finally {
					ps.close();
				}
			}
			// getSQLKeywords gives one comma-separated string; each entry is trimmed and compared
			// ignoring case.
			for (String k : dm.getSQLKeywords().split(",")) {
				if (k.trim().equalsIgnoreCase(word)) {
					return true;
				}
			}
		} catch (Exception e) {
			// Without the database's list the common words decide.
		}
		return false;
	}
}
