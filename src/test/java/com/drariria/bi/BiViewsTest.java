/*
 * Checks the BI factories against rows the test writes itself into the platform database. start
 * creates a two-row sales table and its table metadata "bi-v-t". It also creates query biqb, which
 * reads the table as tab1, and query biq, which reads biqb as b and has one search parameter,
 * region. Every test deletes its own rows before inserting them, so runs can repeat on the same
 * database. lanbeza supplies a page context whose request and response are dynamic proxies
 * answering only the calls the BI code needs.
 */
package com.drariria.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.bi.datasources.connection.ISmartWorkConnection;
import com.drariria.bi.datasources.connection.SmartWorkConnectionFactory;
import com.drariria.bi.datasources.datasource.SmartWorkDatasource;
import com.drariria.database.MetaFactory;
import com.evdedex.KingleServletRequest;
import com.evdedex.KingleServletResponse;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The BI views on rows the test writes: a portlet's layout and tag counter, an OLAP definition with
 * its data source connection, the search fields of a query (from the table metadata) and a text
 * report filled by that query with the value of its search field.
 */
public class BiViewsTest {

	/**
	 * Runs once for the class; the tests below read what it writes.
	 */
	@BeforeClass
	public static void start() throws Exception {
		WebAppTestSupport.startPlatform();
		Connection con = con();
		// "if not exists" plus the delete keeps reruns at exactly two rows: east 12 and west 30.
		con.exec("create table if not exists $[plat].bi_v_sales (region varchar(20), amount int)", new String[0]);
		con.exec("delete from $[plat].bi_v_sales", new String[0]);
		con.exec("insert into $[plat].bi_v_sales values ('east',12),('west',30)", new String[0]);
		for (String t : new String[] { "app_query", "app_query_column", "app_query_import", "app_query_param" })
			con.exec("delete from $[plat]." + t + " where query_id in ('biqb','biq')", new String[0]);
		// biq reads the table through the query biqb, the way the query designer joins queries.
		con.exec("insert into $[plat].app_query (query_id,query_name,content,is_join) values (?,?,?,'0')",
				new String[][] { { "biqb", "Sales rows", "" }, { "biq", "Sales", "${region}" } });
		// Each inner array is one inserted row. order_id arrives as a string and is cast to int in
		// the SQL.
		con.exec("insert into $[plat].app_query_column (query_id,order_id,column_name,point) values (?,cast(? as int),?,?)",
				new String[][] { { "biqb", "0", "region", "tab1.region" }, { "biqb", "1", "amount", "tab1.amount" },
						{ "biq", "0", "region", "[b.region]" }, { "biq", "1", "amount", "[b.amount]" } });
		con.exec("insert into $[plat].app_query_import (query_id,alias,import_name) values (?,?,?)",
				new String[][] { { "biqb", "tab1", "$[plat].bi_v_sales" }, { "biq", "b", "[biqb]" } });
		// The doubled quotes in the SQL literal store the prefix as [b.region]=' and the suffix as
		// a single quote.
		con.exec("insert into $[plat].app_query_param (query_id,order_id,param_name,perfix,suffix,nullable,utype,default_value)"
				+ " values ('biq',0,'region','[b.region]=''','''','0','','')", new String[0]);
		con.exec("delete from $[plat].meta_column where object_id='bi-v-t'", new String[0]);
		con.exec("delete from $[plat].meta_table where object_id='bi-v-t'", new String[0]);
		con.exec("insert into $[plat].meta_table (object_id,lname,pname,type,dblink) values ('bi-v-t','Sales','bi_v_sales',2,'plat')",
				new String[0]);
		// Data types 12 and 4 are java.sql.Types VARCHAR and INTEGER; column id 1 is region.
		con.exec("insert into $[plat].meta_column (object_id,id,lname,pname,data_type,length) values"
				+ " ('bi-v-t',1,'Region','region',12,20),('bi-v-t',2,'Amount','amount',4,10)", new String[0]);
		// Loading the metadata lets search fields resolve through biq → biqb → the table.
		MetaFactory.loadMetaTable(con, "bi-v-t");
	}

	private static Connection con() throws Exception {
		// Each call wraps a fresh platform connection.
		return new Connection(KingleSystem.getConnection("plat"));
	}

	/** A page context whose request carries the given parameters. */
	static Lanbeza lanbeza(Map<String, String> params) {
		Object response = Proxy.newProxyInstance(BiViewsTest.class.getClassLoader(), new Class[] { HttpServletResponse.class },
				(p, m, a) -> m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null);
		Object request = Proxy.newProxyInstance(BiViewsTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getParameter") ? params.get(a[0])
						: m.getName().equals("getServletPath") ? "/bi/view.jcp"
								: m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null);
		HttpServletResponse res = (HttpServletResponse) response;
		return new Lanbeza(new KingleServletRequest((HttpServletRequest) request, res), new KingleServletResponse(res));
	}

	@Test
	public void portletLayoutAndTagCount() throws Exception {
		Connection con = con();
		con.exec("delete from $[plat].portlet_base where portalet_id='bi-v-p'", new String[0]);
		con.exec("delete from $[plat].portalet_count where tag_id='bi-v-tag'", new String[0]);
		con.exec("insert into $[plat].portlet_base (portalet_id,layout) values ('bi-v-p','{\"columns\":2}')", new String[0]);
		// The layout is returned exactly as the stored text.
		assertEquals("{\"columns\":2}", PortaletFactory.getInstance().getPortalet(con, "bi-v-p").getLayOut());
		// The delete above makes the count start at 0; two addCount calls give 2, and the stored
		// row holds "2" as well.
		assertEquals(0, tagFactory.getInstance().getCount(con, "bi-v-tag"));
		tagFactory.getInstance().addCount(con, "bi-v-tag");
		tagFactory.getInstance().addCount(con, "bi-v-tag");
		assertEquals(2, tagFactory.getInstance().getCount(con, "bi-v-tag"));
		assertEquals("2", con.getRow("select count from $[plat].portalet_count where tag_id=?", new String[] { "bi-v-tag" })[0]);
	}

	@Test
	public void olapDefinitionAndDataSource() throws Exception {
		Connection con = con();
		con.exec("delete from $[plat].app_olap where object_id='bi-v-o'", new String[0]);
		con.exec("insert into $[plat].app_olap (object_id,schema_name,source) values ('bi-v-o','Sales cube','<Schema name=\"Sales\"/>')",
				new String[0]);
		OLAP olap = OLAPFactory.getInstance().getOLAP(con, "bi-v-o");
		assertEquals("Sales cube", olap.getName());
		assertEquals("<Schema name=\"Sales\"/>", olap.getContent());

		Properties props = new Properties();
		props.setProperty(ISmartWorkConnection.DRIVER_KEY, "org.postgresql.Driver");
		props.setProperty(ISmartWorkConnection.URL_KEY, "jdbc:postgresql://127.0.0.1:5432/kingle");
		props.setProperty(ISmartWorkConnection.USERNAME_KEY, "postgres");
		props.setProperty(ISmartWorkConnection.PASSWORD_KEY, "");
		ISmartWorkConnection source = SmartWorkConnectionFactory
				.getConnection(new SmartWorkDatasource("sales", SmartWorkDatasource.Type.OLAP, props));
		try (java.sql.Connection jdbc = (java.sql.Connection) source.getConnection()) {
			// isValid takes its timeout in seconds, here 2.
			assertTrue(jdbc.isValid(2));
		}
	}

	@Test
	public void querySearchFieldsComeFromTheTableMetadata() throws Exception {
		QuerySearch search = QuerySearchFactory.getInstance().getQuerySearch(con(), "biq", false);
		JSONArray fields = search.getSearchJSON();
		assertEquals(1, fields.length());
		// The id "1" is the metadata column id of region, reached through biq's import of biqb.
		assertEquals("1", fields.getJSONObject(0).getString("id"));
		assertEquals("region", fields.getJSONObject(0).getString("title"));
		assertEquals("n", fields.getJSONObject(0).getString("not_null"));
		// Map.of() gives a request with no parameters.
		assertTrue(search.getSearchEditor(lanbeza(Map.of()), con()).getJSONArray("editors").toString().contains("region:"));
	}

	/** A search field on a column the table metadata lacks is left out; the query's other fields are still built. */
	@Test
	public void querySearchLeavesOutAFieldWithoutMetadata() throws Exception {
		Connection con = con();
		for (String t : new String[] { "app_query", "app_query_column", "app_query_import", "app_query_param" })
			con.exec("delete from $[plat]." + t + " where query_id in ('biqn','biqm')", new String[0]);
		// biqm searches on note and region. The table metadata has no note column.
		con.exec("insert into $[plat].app_query (query_id,query_name,content,is_join) values (?,?,?,'0')",
				new String[][] { { "biqn", "Sales notes", "" }, { "biqm", "Notes", "${note} ${region}" } });
		con.exec("insert into $[plat].app_query_column (query_id,order_id,column_name,point) values (?,cast(? as int),?,?)",
				new String[][] { { "biqn", "0", "note", "tab1.note" }, { "biqn", "1", "region", "tab1.region" } });
		con.exec("insert into $[plat].app_query_import (query_id,alias,import_name) values (?,?,?)",
				new String[][] { { "biqn", "tab1", "$[plat].bi_v_sales" }, { "biqm", "b", "[biqn]" } });
		con.exec("insert into $[plat].app_query_param (query_id,order_id,param_name,perfix,suffix,nullable,utype,default_value) values"
				+ " ('biqm',0,'note','[b.note]=''','''','0','',''),('biqm',1,'region','[b.region]=''','''','0','','')", new String[0]);
		JSONArray fields = QuerySearchFactory.getInstance().getQuerySearch(con, "biqm", false).getSearchJSON();
		// The note field is dropped and region remains.
		assertEquals(1, fields.length());
		assertEquals("region", fields.getJSONObject(0).getString("title"));
	}

	/** A search field of a query that reads the table itself (not through another query) comes from the table metadata. */
	@Test
	public void querySearchOnATableImport() throws Exception {
		Connection con = con();
		for (String t : new String[] { "app_query", "app_query_column", "app_query_import", "app_query_param" })
			con.exec("delete from $[plat]." + t + " where query_id='biqt'", new String[0]);
		// biqt imports the table directly as tab1, and its prefix names tab1 rather than another
		// query's alias.
		con.exec("insert into $[plat].app_query (query_id,query_name,content,is_join) values ('biqt','Sales','${region}','0')", new String[0]);
		con.exec("insert into $[plat].app_query_column (query_id,order_id,column_name,point) values ('biqt',0,'region','tab1.region')",
				new String[0]);
		con.exec("insert into $[plat].app_query_import (query_id,alias,import_name) values ('biqt','tab1','$[plat].bi_v_sales')", new String[0]);
		con.exec("insert into $[plat].app_query_param (query_id,order_id,param_name,perfix,suffix,nullable,utype,default_value)"
				+ " values ('biqt',0,'region','[tab1.region]=''','''','0','','')", new String[0]);
		JSONArray fields = QuerySearchFactory.getInstance().getQuerySearch(con, "biqt", false).getSearchJSON();
		assertEquals(1, fields.length());
		// The same column id 1 comes out as through the nested query.
		assertEquals("1", fields.getJSONObject(0).getString("id"));
	}

	@Test
	public void textReportIsFilledByItsQuery() throws Exception {
		Connection con = con();
		con.exec("delete from $[plat].app_text_report where object_id='bi-v-r'", new String[0]);
		con.exec("insert into $[plat].app_text_report (object_id,source) values (?,?)",
				new String[] { "bi-v-r", "<p>Region ${Query_biq.region} sold ${Query_biq.amount}</p>" });
		TextReport report = TextReportFactory.getInstance().getTextReport(con, "bi-v-r");
		// The request names region as the search parameter and gives it the value east, filling
		// the report from the east row only.
		report.init(lanbeza(Map.of("param", "region", "searchfield0", "east")), con());
		assertNotNull(report);
		// Only the east row (amount 12) appears, so west's 30 is filtered out.
		assertEquals("<p>Region east sold 12</p>", report.getContent());
	}
}
