/*
 * Checks that JSONPart.remove cuts a top-level member together with its comma, even when a string
 * contains ",}", and that join keeps backslashes.
 */
package com.drariria.util.json;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JSONPartTest {

	@Test
	public void removeDropsATopLevelMemberWithItsComma() {
		JSONPart jp = new JSONPart("{\"a\":\"x,}\",\"b\":{\"c\":[1,2]},\"d\":1}");
		jp.remove("b");
		assertEquals("{\"a\":\"x,}\",\"d\":1}", jp.toString());
		jp.remove("a");
		assertEquals("{\"d\":1}", jp.toString());
		jp.remove("d");
		assertEquals("{}", jp.toString());
	}

	@Test
	public void joinedTextKeepsItsBackslashes() throws Exception {
		assertEquals("C:\\temp\\", new JSONPart().join("path", "C:\\temp\\").toJSONObject().getString("path"));
	}
}
