/*
 * Checks the editor JSON that DictParser builds from one dictionary: a checkbox group with one
 * item per option, and an editable combo whose store lists the options.
 */
package com.drariria.ui.core.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drariria.dictionary.DictType;
import com.drariria.dictionary.SingleDict;
import com.drariria.ui.core.utils.CtrlType;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DictParserTest {

	/**
	 * Two options; each row is a code, a label and a third flag cell, and the tests read only the
	 * code and the label.
	 */
	private final SingleDict dict = new SingleDict("7", "sex", DictType.SINGLE_ORDINARY_DICT, "1",
			new String[][] { { "1", "男", "false" }, { "2", "女", "true" } });

	@Test
	public void checkboxGroupEditorListsEveryOption() throws Exception {
		// Item 1 takes label 女 and inputValue 2 from the second option row, and its name from the
		// field name argument, sex.
		JSONObject js = DictParser.parseEditor("c1", "sex", dict, CtrlType.CheckboxGroup, true);
		assertEquals("checkboxgroup", js.getString("xtype"));
		JSONArray items = js.getJSONArray("items");
		assertEquals(2, items.length());
		assertEquals("女", items.getJSONObject(1).getString("boxLabel"));
		assertEquals("2", items.getJSONObject(1).getString("inputValue"));
		assertEquals("sex", items.getJSONObject(1).getString("name"));
	}

	@Test
	public void selectEditorIsLocalComboOverTheOptions() throws Exception {
		// The first argument is null here, and hiddenName still comes from the field name
		// argument.
		JSONObject js = DictParser.parseEditor(null, "sex", dict, CtrlType.Select, false);
		assertEquals("combo", js.getString("xtype"));
		assertEquals("sex", js.getString("hiddenName"));
		assertTrue(js.getBoolean("editable"));
		// the store is raw script: options with their pinyin initials
		assertTrue(js.get("store").toString().contains("\"data\":[['1','男','n'],['2','女','n']]"));
	}
}
