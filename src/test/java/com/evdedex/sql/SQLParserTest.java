/*
 * Runs macro SQL through a PostgreSQL GenericDataSource whose link plat maps to the schema
 * kingle_plat, and compares the exact SQL text that parseSQL returns.
 */
package com.evdedex.sql;

import static org.junit.Assert.assertEquals;

import com.evdedex.EasyConnection;

import java.util.HashMap;

import org.junit.Test;

/**
 * The $name(...) macros and $[link] names as a PostgreSQL data source translates them, through
 * GenericDataSource.parseSQL and the postgresql.xml dialect.
 */
public class SQLParserTest {

	private static GenericDataSource postgres() {
		HashMap<String, String> names = new HashMap<String, String>();
		names.put("plat", "kingle_plat");
		return new GenericDataSource("t", EasyConnection.POSTGRESQL, null, new FactoryPOSTGRESQL(), names);
	}

	@Test
	public void translatesDateMacrosAndLinkNames() {
		// $[plat] becomes kingle_plat, the format codes 111 and 15 become the patterns shown, and
		// $getdate() becomes localtimestamp.
		assertEquals("select to_char(a.dt,'YYYY/MM/DD') from kingle_plat.t a where a.d=cast(to_timestamp(?,'YYYY/MM/DD HH24:MI:SS') as timestamp) and a.u=localtimestamp",
				postgres().parseSQL("select $date_str(a.dt,111) from $[plat].t a where a.d=$str_date(?,15) and a.u=$getdate()"));
	}

	@Test
	public void quotedTextAndUnknownFunctionsStay() {
		// Text inside quotes is left alone, and unknown macros only lose their $.
		assertEquals("select '$getdate()', coalesce(a,upper(b)) from t",
				postgres().parseSQL("select '$getdate()', $coalesce(a,$upper(b)) from t"));
	}

	@Test
	public void unlinkedNameIsKept() {
		// A link with no mapping keeps its bare name.
		assertEquals("select 1 from other.t", postgres().parseSQL("select 1 from $[other].t"));
	}
}
