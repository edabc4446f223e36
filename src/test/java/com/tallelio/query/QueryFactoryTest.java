/*
 * Setup fills two small tables and stores three query definitions across the four app_query
 * tables, all with ids starting wbt-, so clean removes only these. wbt-top imports the table
 * wbt_goal as t and the query wbt-base as b, and passes its own min parameter on as wbt-base's
 * minAmount. One shared Connection wraps the platform's plat connection; the after-class step
 * deletes the definitions, drops the tables and closes it.
 */
package com.tallelio.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.drariria.Connection;
import com.drariria.KingleException;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries defined in app_query and its column, import and parameter tables: a query that imports
 * a table and another query by [id] is turned into one SQL statement with the parameters it was
 * given, and a required parameter left out is refused.
 */
public class QueryFactoryTest {
	private static Connection con;

	@BeforeClass
	public static void start() throws Exception {
		WebAppTestSupport.startPlatform();
		con = new Connection(KingleSystem.getConnection("plat"));
		// "if not exists" and the deletes below let setup run again over tables left by an earlier
		// run.
		con.exec("create table if not exists $[plat].wbt_sales (region varchar(20), amount int)", new String[0]);
		con.exec("create table if not exists $[plat].wbt_goal (region varchar(20), goal int)", new String[0]);
		con.exec("delete from $[plat].wbt_sales", new String[0]);
		con.exec("delete from $[plat].wbt_goal", new String[0]);
		con.exec("insert into $[plat].wbt_sales values ('east',5),('east',12),('west',30),('east',40)", new String[0]);
		con.exec("insert into $[plat].wbt_goal values ('east',100),('west',50)", new String[0]);
		// Removes definitions left by an earlier run before inserting them again.
		clean();
		// Content is the condition and order text of each query, with ${name} marking where a
		// parameter goes and [alias.column] naming a column of an import.
		con.exec("insert into $[plat].app_query (query_id,query_name,content,is_join) values (?,?,?,'0')", new String[][] {
				{ "wbt-base", "Sales", "${minAmount}" },
				{ "wbt-top", "Sales to goal", "[b.region]=t.region ${region} order by [b.amount]" },
				{ "wbt-plain", "Sales of a region", "${region} order by s.amount" } });
		con.exec("insert into $[plat].app_query_column (query_id,order_id,column_name,point) values (?,cast(? as int),?,?)",
				new String[][] { { "wbt-base", "0", "region", "s.region" }, { "wbt-base", "1", "amount", "s.amount" },
						{ "wbt-plain", "0", "amount", "s.amount" },
						{ "wbt-top", "0", "region", "[b.region]" }, { "wbt-top", "1", "amount", "[b.amount]" },
						{ "wbt-top", "2", "goal", "t.goal" } });
		// Row b of wbt-top imports the query [wbt-base] and sets its minAmount to wbt-top's own
		// ${min}; the other rows import plain tables.
		con.exec("insert into $[plat].app_query_import (query_id,alias,import_name,param_name,param_value) values (?,?,?,?,?)",
				new String[][] { { "wbt-base", "s", "$[plat].wbt_sales", null, null },
						{ "wbt-top", "t", "$[plat].wbt_goal", null, null },
						{ "wbt-plain", "s", "$[plat].wbt_sales", null, null },
						{ "wbt-top", "b", "[wbt-base]", "minAmount", "${min}" } });
		// A given value is wrapped in prefix and suffix; in wbt-top the region is quoted, in
		// wbt-plain it is not. As the missing-region case shows, a "1" in nullable marks a
		// parameter that must be given.
		con.exec("insert into $[plat].app_query_param (query_id,order_id,param_name,perfix,suffix,nullable,utype,default_value)"
				+ " values (?,cast(? as int),?,?,?,?,'','')", new String[][] {
						{ "wbt-base", "0", "minAmount", "s.amount>=", "", "0" },
						{ "wbt-top", "0", "region", "and t.region='", "'", "1" },
						{ "wbt-top", "1", "min", "", "", "0" },
						{ "wbt-plain", "0", "region", "s.region=", "", "1" } });
	}

	private static void clean() {
		// The pattern wbt-% matches all three definitions and their rows.
		for (String t : new String[] { "app_query", "app_query_column", "app_query_import", "app_query_param" })
			con.exec("delete from $[plat]." + t + " where query_id like 'wbt-%'", new String[0]);
	}

	@AfterClass
	public static void close() {
		// Null if start failed before the connection was made.
		if (con != null) {
			clean();
			con.exec("drop table if exists $[plat].wbt_sales", new String[0]);
			con.exec("drop table if exists $[plat].wbt_goal", new String[0]);
			con.close();
		}
	}

	@Test
	public void importedQueryIsJoinedWithItsParameters() {
		// Traced: min 10 becomes s.amount>=10 in wbt-base, keeping 12, 30 and 40; the join on
		// region with t.region='east' keeps 12 and 40, each with goal 100, ordered by amount.
		Query q = QueryFactory.getInstance().getQuery(con, "wbt-top");
		Map<String, String> params = new HashMap<>();
		params.put("region", "east");
		params.put("min", "10");
		String[][] rows = q.getData(con, params);
		assertEquals(2, rows.length);
		assertArrayEquals(new String[] { "east", "12", "100" }, rows[0]);
		assertArrayEquals(new String[] { "east", "40", "100" }, rows[1]);

		// Same query with no region, which is required, so getData throws.
		params.remove("region");
		try {
			q.getData(con, params);
			fail();
		} catch (KingleException e) {
			// region is a required parameter
		}
	}

	/** A parameter whose prefix and suffix put no quotes around it takes the caller's value as a value. */
	@Test
	public void unquotedParameterTakesTheValueAsAValue() {
		Map<String, String> params = new HashMap<>();
		params.put("region", "west");
		// The only west sale has amount 30.
		String[][] rows = QueryFactory.getInstance().getQuery(con, "wbt-plain").getData(con, params);
		assertEquals(1, rows.length);
		assertEquals("30", rows[0][0]);
	}
}
