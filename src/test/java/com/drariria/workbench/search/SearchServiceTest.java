package com.drariria.workbench.search;

import static org.junit.Assert.assertEquals;

import com.drariria.Connection;
import com.evdedex.core.KingleSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.elasticsearch.client.Client;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Search indexing and search: the "search" service (a local Elasticsearch node in the JVM, settings
 * from WEB-INF/search.yml) starts on the platform's shared config, a row is indexed with the fields
 * SearchEngine writes, and SearchFactory finds it by the prefix of its name.
 */
public class SearchServiceTest {
	/**
	 * Like WebAppTestSupport.startPlatform, the config path is only set when none was given.
	 */
	@BeforeClass
	public static void start() {
		if (System.getProperty("yacus_config") == null)
			System.setProperty("yacus_config", new File("src/main/webapp/WEB-INF/kingle.xml").getAbsolutePath());
		KingleSystem.SERVER_START();
	}

	@Test
	public void indexedRowIsFoundByNamePrefix() throws Exception {
		SearchFactory sf = SearchFactory.getInstance();
		Client client = sf.getNode().client();
		// setRefresh(true) makes the document searchable at once; without it the search below can
		// miss it.
		client.prepareIndex("wbtest", "s1").setId("s1-wbtest-sales-42").setRefresh(true)
				.setSource("name", "harbour freight 2024", "title", "Freight", "row_count", 3,
						"row_start", "1", "row_end", "3", "export_data", "a::b", "search_name", "Freight report",
						"sub_category", "sales", "search_id", "s1", "search_date", "2024-03-05", "sub_category_seq", 1)
				.execute().actionGet();
		// "fre" is a prefix of the second word of the indexed name.
		ArrayList<String[]> hits = sf.getIndexSearch("wbtest", "harbour fre", 0, 10);
		assertEquals(1, hits.size());
		assertEquals("Freight", hits.get(0)[0]);
		// In a hit, index 0 holds the title and index 8 the search_id.
		assertEquals("s1", hits.get(0)[8]);
		// Words that match nothing give an empty list.
		assertEquals(0, sf.getIndexSearch("wbtest", "unknown words", 0, 10).size());
	}

	/** Each search string keeps its first ten links by priority, whatever string comes before or after it. */
	@Test
	public void linkMapKeepsTheFirstTenLinksOfEachString() throws Exception {
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		try {
			con.exec("delete from $[plat].search_link where search_id='wb-sl'", new String[0]);
			// Twelve alpha links and eleven beta links, so each string passes the cap of ten.
			for (int i = 1; i <= 12; i++)
				con.exec("insert into $[plat].search_link (search_id,search_string,link_string,priority) values ('wb-sl','alpha',?,?)",
						new String[] { "a" + i, "" + i });
			for (int i = 1; i <= 11; i++)
				con.exec("insert into $[plat].search_link (search_id,search_string,link_string,priority) values ('wb-sl','beta',?,?)",
						new String[] { "b" + i, "" + i });
			// Reloaded so that the map reflects the rows just inserted.
			SearchIndexFactory.getInstance().reLoad(con, "wb-sl");
			HashMap<String, ArrayList<String>> links = SearchIndexFactory.getInstance().getLinkMap(con, "wb-sl");
			assertEquals(Arrays.asList("a1", "a2", "a3", "a4", "a5", "a6", "a7", "a8", "a9", "a10"), links.get("alpha"));
			assertEquals(Arrays.asList("b1", "b2", "b3", "b4", "b5", "b6", "b7", "b8", "b9", "b10"), links.get("beta"));
			con.exec("delete from $[plat].search_link where search_id='wb-sl'", new String[0]);
		} finally {
			// The cached entry is dropped even when an assertion fails.
			SearchIndexFactory.getInstance().remove("wb-sl");
			con.close();
		}
	}

	/** The program marked main_prg = 'y' becomes the search frame's main panel. */
	@Test
	public void mainProgramOfTheSearchIsItsPanel() throws Exception {
		String[] base = { "Find", "find", "0", "1", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "1", "", "", "", "", "" };
		// Only wb-p2 has "y" in its last column.
		String[][] programs = { { "1", "wb-p1", "First", "", "", "wb-s", "", "n" }, { "1", "wb-p2", "Second", "", "", "wb-s", "", "y" } };
		// PanelType is the main program's first column, then "?parent_id=", then its id.
		assertEquals("1?parent_id=wb-p2", new IndexSearch("wb-s", base, programs).getJSON().getString("PanelType"));
	}
}
