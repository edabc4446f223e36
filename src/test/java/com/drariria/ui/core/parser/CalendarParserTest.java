/*
 * Checks how CalendarParser shows stored calendar values: parseTable rewrites one column of a
 * table in place into JSON cells that hold a display text and the stored value, and parseText
 * renders one value in a chosen format.
 */
package com.drariria.ui.core.parser;

import static org.junit.Assert.assertEquals;

import com.drariria.database.DataType;
import com.drariria.database.SpecialSet;
import org.json.JSONObject;
import org.junit.Test;

public class CalendarParserTest {

	@Test
	public void listCellsBecomeTextValuePairs() throws Exception {
		String[][] table = { { "k1", "202403" }, { "k2", "" } };
		CalendarParser.parseTable(table, 1, SpecialSet.YYYYMM, DataType.VARCHAR);
		JSONObject cell = new JSONObject(table[0][1]);
		assertEquals("2024年03月", cell.getString("text"));
		assertEquals("202403", cell.getString("value"));
		assertEquals("", new JSONObject(table[1][1]).getString("text"));
		assertEquals("k1", table[0][0]);
	}

	@Test
	public void dateValuesShowQuarterAndTime() {
		// May is month 5, within months 4 to 6, so it falls in the second quarter.
		assertEquals("2024年第2季度", CalendarParser.parseText("2024/05/06 00:00:00", SpecialSet.YYYYS, DataType.DATE));
		// As VARCHAR, YYYYS holds the year then one quarter digit, so 20243 is quarter 3 of 2024.
		assertEquals("2024年第3季度", CalendarParser.parseText("20243", SpecialSet.YYYYS, DataType.VARCHAR));
		assertEquals("2024/05/06 07:08", CalendarParser.parseText("2024-05-06 07:08:09", SpecialSet.YYYYMMDDHHMM, DataType.DATE));
		// too short for the format: shown as stored
		assertEquals("2024", CalendarParser.parseText("2024", SpecialSet.YYYYMMDD, DataType.VARCHAR));
	}
}
