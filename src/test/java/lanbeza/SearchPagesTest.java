/*
 * Creates the srp_docs table and a query over it in app_query, app_query_column and
 * app_query_import, then a search category srpcat and its search_base and ctrl_searchindex rows.
 * It then runs SearchEngine once and queries /search/search.jcp, whose JSON answers are checked.
 * The order matters: the rows must exist before the task indexes them, and the index is refreshed
 * before any search.
 */
package lanbeza;

import static org.junit.Assert.assertEquals;

import com.drariria.task.SearchEngine;
import com.drariria.workbench.search.SearchFactory;
import com.evdedex.WebAppTestSupport;
import com.evdedex.task.TaskSchedule;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Two rows indexed by the search task: a word of one finds that one, a missing word finds none, and
 * the tags of a phrase are the names that hold it.
 */
public class SearchPagesTest {

	@Test
	public void searchFindsTheIndexedRowOfTheWord() throws Exception {
		WebAppTestSupport.base();
		// Each config row is deleted before it is inserted, and the table is dropped and made
		// again, so a rerun starts from the same two rows. Column tab1 aliases the imported
		// srp_docs table. search_base takes name as the index column, title as the name column,
		// cnt as the count, rs and re as start and end, and note as exp_item.
		PageSupport.sql("drop table if exists srp_docs", "create table srp_docs (name varchar(100), title varchar(100), cnt int, rs varchar(10), re varchar(10), note varchar(10))",
				"insert into srp_docs values ('harbour freight 2024','Freight',3,'1','3','a'),('city parcels 2024','Parcels',5,'1','5','b')",
				"delete from app_query where query_id='srpq'", "delete from app_query_column where query_id='srpq'",
				"delete from app_query_import where query_id='srpq'",
				"insert into app_query (query_id,query_name,content,is_join) values ('srpq','Docs','','0')",
				"insert into app_query_column (query_id,order_id,column_name,point) values ('srpq',0,'name','tab1.name'),('srpq',1,'title','tab1.title'),"
						+ "('srpq',2,'cnt','tab1.cnt'),('srpq',3,'rs','tab1.rs'),('srpq',4,'re','tab1.re'),('srpq',5,'note','tab1.note')",
				"insert into app_query_import (query_id,alias,import_name) values ('srpq','tab1','$[plat].srp_docs')",
				"delete from object_base where object_id in ('srpcat','srpsb')", "delete from search_category where object_id='srpcat'",
				"delete from search_base where object_id='srpsb'", "delete from ctrl_searchindex where ctrl_id='srpt'",
				"insert into object_base (object_id,parent_id,object_type,object_name) values ('srpcat','0',0,'Docs'),('srpsb','srpcat',0,'Docs')",
				"insert into search_category (object_id,logic_name,search_type) values ('srpcat','Docs','1')",
				"insert into search_base (object_id,logicname,name,sub_category,query_id,index_column,name_column,count_column,start_column,"
						+ "end_column,exp_item,export_table,export_item,start_name,end_name,data_source,sub_category_seq)"
						+ " values ('srpsb','Docs','docs','post','srpq','name','title','cnt','rs','re','note','','','','','',1)",
				"insert into ctrl_searchindex (ctrl_id,search_id,seq) values ('srpt','srpsb',0)");
		SearchEngine task = new SearchEngine();
		// The runner name begins with the ctrl_id srpt of the ctrl_searchindex row inserted above.
		task.setRunnerName("srpt_s1");
		task.service(new TaskSchedule.TaskParameter(new HashMap<String, String>()));
		// An Elasticsearch refresh on the srpcat index makes the newly indexed rows searchable at
		// once; without it the searches below could find nothing.
		SearchFactory.getInstance().getNode().client().admin().indices().prepareRefresh("srpcat").get();

		// The word freight occurs only in the name 'harbour freight 2024'.
		JSONObject found = new JSONObject(PageSupport.page("/search/search.jcp?searchType=srpcat&key=freight"));
		assertEquals(1, found.getInt("total"));
		// The returned name is the title column, Freight, because search_base sets name_column to
		// title.
		assertEquals("Freight", found.getJSONArray("data").getJSONObject(0).getString("name"));
		assertEquals(0, new JSONObject(PageSupport.page("/search/search.jcp?searchType=srpcat&key=zebra")).getInt("total"));
		// With type=tag, the phrase "city parcels" (%20 is the space) gives the index-column
		// values that hold it. The raw page text is compared with the compact JSON form of that
		// one-name array.
		assertEquals(new JSONArray("[\"city parcels 2024\"]").toString(),
				PageSupport.page("/search/search.jcp?type=tag&searchType=srpcat&key=city%20parcels"));
	}
}
