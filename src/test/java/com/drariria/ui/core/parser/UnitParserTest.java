/*
 * Starts the platform, then checks that UnitParser.parseText answers an unknown unit id as the id
 * itself. The connection is closed even when the check fails.
 */
package com.drariria.ui.core.parser;

import static org.junit.Assert.assertEquals;

import com.drariria.Connection;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;
import org.junit.Test;

public class UnitParserTest {

	@Test
	public void unknownUnitIsShownAsItsId() throws Exception {
		WebAppTestSupport.startPlatform();
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		try {
			assertEquals("905399", UnitParser.parseText(con, "905399"));
		} finally {
			con.close();
		}
	}
}
