/*
 * Builds fixture rows once per class for one dictionary kind and two dictionaries, all with ids
 * starting "wbt-", then reads them through the DictFactory singleton. The same clean step runs
 * before the inserts and after the tests. "wbt-color" has two enabled options and one disabled
 * option. "wbt-empty" has only a disabled option.
 */
package com.drariria.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.drariria.Connection;
import com.drariria.Err;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Dictionaries: DictFactory reads a platform dictionary (dict_kind, first_dict, second_dict) once,
 * keeps only its enabled options in index order and caches it; a dictionary without enabled
 * options is a definition error.
 */
public class DictFactoryTest {
	private static Connection con;

	@BeforeClass
	public static void start() throws Exception {
		WebAppTestSupport.startPlatform();
		con = new Connection(KingleSystem.getConnection("plat"));
		// Clears leftovers of an earlier run before inserting, so the fixed ids do not collide.
		clean();
		con.exec("insert into $[plat].dict_kind (kind_id,name,application_obj_id) values ('wbt-kind','Test','0')", new String[0]);
		con.exec("insert into $[plat].first_dict (option_id,kind_id,option_name,dict_type,value_length) values (?,'wbt-kind',?,'1','2')",
				new String[][] { { "wbt-color", "Color" }, { "wbt-empty", "Empty" } });
		// Options are inserted out of index order, and Blue and Off have allow_used "false", so
		// reading must sort them and filter them out.
		con.exec("insert into $[plat].second_dict (index_id,option_id,option_code,option_value,allow_used,is_default) values (cast(? as int),?,?,?,?,?)",
				new String[][] { { "2", "wbt-color", "02", "Green", "true", "true" }, { "1", "wbt-color", "01", "Red", "true", "false" },
						{ "3", "wbt-color", "03", "Blue", "false", "false" }, { "1", "wbt-empty", "01", "Off", "false", "false" } });
	}

	private static void clean() {
		// Deletes options, then dictionaries, then the kind, the reverse of the insert order.
		con.exec("delete from $[plat].second_dict where option_id like 'wbt-%'", new String[0]);
		con.exec("delete from $[plat].first_dict where option_id like 'wbt-%'", new String[0]);
		con.exec("delete from $[plat].dict_kind where kind_id like 'wbt-%'", new String[0]);
	}

	@AfterClass
	public static void close() {
		if (con != null) {
			clean();
			con.close();
		}
	}

	@Test
	public void platformDictionaryIsReadAndCached() {
		DictFactory df = DictFactory.getInstance();
		// Drops any cached entry so getDict reads this run's rows from the database.
		df.remove("wbt-color");
		Dict dict = df.getDict(con, "wbt-color");
		assertEquals("Color", dict.getName());
		assertEquals(DictType.SINGLE_ORDINARY_DICT, dict.getType());
		assertEquals(2, dict.getOptionsArray().length);
		// Index order puts Red ("01") first although Green was inserted first; the disabled Blue
		// leaves 2 options.
		assertEquals("01", dict.getOptionsArray()[0][0]);
		assertEquals("Green", dict.getValue("02"));
		// A disabled option's code yields an empty string, not its value.
		assertEquals("", dict.getValue("03"));
		assertEquals("02", dict.getDefaultValue());
		// The second call returns the cached object itself.
		assertSame(dict, df.getDict(con, "wbt-color"));
		assertNull(df.getDict(con, "wbt-unknown"));
	}

	@Test
	public void dictionaryWithoutEnabledOptionsIsADefinitionError() {
		try {
			DictFactory.getInstance().getDict(con, "wbt-empty");
			fail();
		} catch (Err e) {
			// The failure is an Err typed DEFINED_ERROR, as a definition error.
			assertEquals(Err.DEFINED_ERROR, e.getType());
		}
	}
}
