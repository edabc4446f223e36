package com.drariria.workbench.search;

import static org.junit.Assert.assertEquals;

import com.evdedex.core.KingleSystem;

import java.io.File;
import java.util.ArrayList;

import org.elasticsearch.client.Client;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Search indexing and search: the "search" service (a local Elasticsearch node in the JVM, settings
 * from WEB-INF/search.yml) starts on the platform's shared config, a row is indexed with the fields
 * SearchEngine writes, and SearchFactory finds it by the prefix of its name.
 */
public class SearchServiceTest {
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
		client.prepareIndex("wbtest", "s1").setId("s1-wbtest-sales-42").setRefresh(true)
				.setSource("name", "harbour freight 2024", "title", "Freight", "row_count", 3,
						"row_start", "1", "row_end", "3", "export_data", "a::b", "search_name", "Freight report",
						"sub_category", "sales", "search_id", "s1", "search_date", "2024-03-05", "sub_category_seq", 1)
				.execute().actionGet();
		ArrayList<String[]> hits = sf.getIndexSearch("wbtest", "harbour fre", 0, 10);
		assertEquals(1, hits.size());
		assertEquals("Freight", hits.get(0)[0]);
		assertEquals("s1", hits.get(0)[8]);
		assertEquals(0, sf.getIndexSearch("wbtest", "unknown words", 0, 10).size());
	}
}
