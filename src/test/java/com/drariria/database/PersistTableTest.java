/*
 * Checks the column DDL PersistTable generates for PostgreSQL by running it over a plain JDBC
 * connection on a temporary one-row table and reading the result back from information_schema.
 * PersistTable only returns statement text, and exec runs each statement. A last test checks
 * DefaultKeywords against the driver's metadata.
 */
package com.drariria.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdedex.EasyConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The column DDL that PersistTable writes for PostgreSQL, run against the kingle database on
 * 127.0.0.1 (a temporary table).
 */
public class PersistTableTest {
	private static Connection con;

	@BeforeClass
	public static void connect() throws Exception {
		// The temporary table lives only in this session, so every test must use this connection.
		con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/kingle", "postgres", "");
		exec("create temp table core_db_pt (id int primary key)");
		// With a row present, PostgreSQL adds a NOT NULL column only if it has a default, which
		// the "code" column supplies.
		exec("insert into core_db_pt (id) values (1)");
	}

	@AfterClass
	public static void close() throws Exception {
		con.close();
	}

	private static void exec(String sql) throws Exception {
		Statement st = con.createStatement();
		try {
			st.execute(sql);
		} finally {
			st.close();
		}
	}

	private static MetaColumn column(String pname, DataType type, int length, boolean notNull, String def) {
		// Table name "t", id 1 and no special set are fixed; only name, type, length, nullability
		// and default vary.
		return new MetaColumn(null, "t", 1, pname, pname, type, length, notNull, def, SpecialSet.NoSpecialSet, "", 0, 1);
	}

	/** data type, length and nullability of the column, or null when it does not exist */
	private static String describe(String column) throws Exception {
		// Joins type, length, nullability and default with commas; a null default appears as
		// "null" through string concatenation.
		PreparedStatement st = con.prepareStatement("select data_type, character_maximum_length, is_nullable, column_default from information_schema.columns where table_name='core_db_pt' and column_name=?");
		try {
			st.setString(1, column);
			ResultSet rs = st.executeQuery();
			return rs.next() ? rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3) + "," + rs.getString(4) : null;
		} finally {
			st.close();
		}
	}

	@Test
	public void addsAltersAndDropsAColumn() throws Exception {
		PersistTable pt = new PersistTable(EasyConnection.POSTGRESQL);
		MetaColumn code = column("code", DataType.VARCHAR, 20, true, "n/a");
		// addColumn returns a statement array that must run in order.
		for (String sql : pt.addColumn("", "", "core_db_pt", code)) {
			exec(sql);
		}
		// PostgreSQL reports the default with its cast, as 'n/a'::character varying.
		assertEquals("character varying,20,NO,'n/a'::character varying", describe("code"));

		MetaColumn title = column("title", DataType.VARCHAR, 40, false, "");
		// The old and new columns differ in name, length, nullability and default, and the
		// generated change has four statements.
		String[] alter = pt.alterColumn("", "", "core_db_pt", code, title);
		assertEquals(4, alter.length);
		for (String sql : alter) {
			exec(sql);
		}
		assertEquals("character varying,40,YES,null", describe("title"));

		exec(pt.dropColumn("core_db_pt", "title"));
		assertEquals(null, describe("title"));
	}

	@Test
	public void renamesAColumnThatHasNoDefault() throws Exception {
		PersistTable pt = new PersistTable(EasyConnection.POSTGRESQL);
		MetaColumn note = column("note", DataType.VARCHAR, 10, false, null);
		for (String sql : pt.addColumn("", "", "core_db_pt", note)) {
			exec(sql);
		}
		// Only the name differs, and neither column has a default, so a single statement results.
		String[] alter = pt.alterColumn("", "", "core_db_pt", note, column("remark", DataType.VARCHAR, 10, false, null));
		assertEquals(1, alter.length);
		exec(alter[0]);
		assertEquals("character varying,10,YES,null", describe("remark"));
		exec(pt.dropColumn("core_db_pt", "remark"));
	}

	@Test
	public void reservedWordsAreRefusedAndOthersKept() throws Exception {
		// "user" and "left" count as reserved words for PostgreSQL, while "comment" and "password"
		// do not.
		assertTrue(com.drariria.database.util.DefaultKeywords.isKeyWord(con.getMetaData(), "PostgreSQL", "user"));
		assertTrue(com.drariria.database.util.DefaultKeywords.isKeyWord(con.getMetaData(), "PostgreSQL", "left"));
		assertFalse(com.drariria.database.util.DefaultKeywords.isKeyWord(con.getMetaData(), "PostgreSQL", "comment"));
		assertFalse(com.drariria.database.util.DefaultKeywords.isKeyWord(con.getMetaData(), "PostgreSQL", "password"));
	}
}
