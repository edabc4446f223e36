/*
 * Seeds a data service group and two services into the platform tables, then calls the services
 * the started web application publishes. The open service wbt-ds maps to a query over a small
 * orders table filtered by a min parameter, and its rows are read over REST and SOAP. wbt-dsf maps
 * to a query on a table that does not exist and is called straight through DataEngine. The address
 * lookup test builds a system and application chain of its own. Every seeded id starts with wbt-,
 * which is how clean finds the rows again before and after the class.
 */
package com.drariria.workbench.dataservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.drariria.workbench.ObjectManager;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The services the web application publishes under /services (CXFNonSpringServletImpl): a data
 * service defined in data_service, under an open group of the object tree and mapped to a query,
 * answers its rows over REST (/rdata) and SOAP (/data), and the REST auth service gives its mode.
 */
public class DataServicesTest {
	@BeforeClass
	public static void start() throws Exception {
		WebAppTestSupport.base();
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		// Clears rows a previous run may have left, so the inserts below do not meet existing
		// keys.
		clean(con);
		// Three rows: east 5, east 12 and west 30. With min 10 the filter keeps east 12 and west
		// 30.
		con.exec("create table if not exists $[plat].wbt_orders (region varchar(20), amount int)", new String[0]);
		con.exec("insert into $[plat].wbt_orders values ('east',5),('east',12),('west',30)", new String[0]);
		// Each inner array is one execution of the statement. The values all travel as strings,
		// hence the cast to int. The group (type 41) hangs under parent "0" and the service (type
		// 34) under the group.
		con.exec("insert into $[plat].object_base (object_id,parent_id,object_type,object_name) values (?,?,cast(? as int),?)",
				new String[][] { { "wbt-dsg", "0", "41", "Feeds" }, { "wbt-ds", "wbt-dsg", "34", "Orders feed" } });
		// auther_mode '0' is what the rauth/type call later reads back for wbt-ds.
		con.exec("insert into $[plat].dataservice_group (object_id,logic_name,auther_mode) values ('wbt-dsg','Feeds','0')", new String[0]);
		con.exec("insert into $[plat].data_service (object_id,logic_name,physical_name,service_type,interface_type,data_pattern,"
				+ "is_client,server_address,source_type,source_object,service_method,event_name) values"
				+ " ('wbt-ds','Orders feed','orders','1','0','0','false','','0','','','')", new String[0]);
		// Links the service to query wbt-dq; source_name orders becomes the key of the row array
		// in the REST answer.
		con.exec("insert into $[plat].dataservice_map (object_id,source_id,source_name,index_id) values ('wbt-ds','wbt-dq','orders',1)", new String[0]);
		// Maps the query columns region and amount to the names Region and Amount that both
		// answers carry.
		con.exec("insert into $[plat].dataservice_map_detail (object_id,index_id,data_column,map_name) values ('wbt-ds',1,?,?)",
				new String[][] { { "region", "Region" }, { "amount", "Amount" } });
		// ${min} is filled from parameter min as its prefix o.amount>= followed by the value, so
		// min 10 drops east 5. Rows come ordered by region, so east precedes west.
		con.exec("insert into $[plat].app_query (query_id,query_name,content,is_join) values ('wbt-dq','Orders','${min} order by o.region','0')", new String[0]);
		con.exec("insert into $[plat].app_query_column (query_id,order_id,column_name,point) values ('wbt-dq',cast(? as int),?,?)",
				new String[][] { { "0", "region", "o.region" }, { "1", "amount", "o.amount" } });
		// Alias o, used in the column points and the parameter prefix, stands for the orders
		// table.
		con.exec("insert into $[plat].app_query_import (query_id,alias,import_name) values ('wbt-dq','o','$[plat].wbt_orders')", new String[0]);
		con.exec("insert into $[plat].app_query_param (query_id,order_id,param_name,perfix,suffix,nullable,utype,default_value)"
				+ " values ('wbt-dq',0,'min','o.amount>=','','0','','')", new String[0]);
		// A second service under the same group, used only by the failure-event test.
		con.exec("insert into $[plat].object_base (object_id,parent_id,object_type,object_name) values ('wbt-dsf','wbt-dsg',34,'Lost feed')",
				new String[0]);
		con.exec("insert into $[plat].data_service (object_id,logic_name,physical_name,service_type,interface_type,data_pattern,"
				+ "is_client,server_address,source_type,source_object,service_method,event_name) values"
				+ " ('wbt-dsf','Lost feed','lost','1','0','0','false','','0','','','')", new String[0]);
		con.exec("insert into $[plat].dataservice_map (object_id,source_id,source_name,index_id) values ('wbt-dsf','wbt-dqf','lost',1)", new String[0]);
		con.exec("insert into $[plat].dataservice_map_detail (object_id,index_id,data_column,map_name) values ('wbt-dsf',1,'region','Region')",
				new String[0]);
		con.exec("insert into $[plat].app_query (query_id,query_name,content,is_join) values ('wbt-dqf','Lost','','0')", new String[0]);
		con.exec("insert into $[plat].app_query_column (query_id,order_id,column_name,point) values ('wbt-dqf',0,'region','o.region')",
				new String[0]);
		// The import names a table that is never created, so any query of wbt-dqf fails.
		con.exec("insert into $[plat].app_query_import (query_id,alias,import_name) values ('wbt-dqf','o','$[plat].wbt_no_such_table')",
				new String[0]);
		// The ObjectManager instance is dropped and built again on the plat connection, after
		// every row above is in place.
		ObjectManager.destroy();
		ObjectManager.connectionName = "plat";
		ObjectManager.createInstance();
	}

	/**
	 * Deletes by the wbt- prefix: object_id for the object and service tables, query_id for the
	 * query tables. system_base and application_base are not in these lists, so the lookup test
	 * removes its own rows there.
	 */
	private static void clean(Connection con) {
		con.exec("drop table if exists $[plat].wbt_orders", new String[0]);
		for (String t : new String[] { "data_service", "dataservice_group", "dataservice_map", "dataservice_map_detail", "object_base" })
			con.exec("delete from $[plat]." + t + " where object_id like 'wbt-%'", new String[0]);
		for (String t : new String[] { "app_query", "app_query_column", "app_query_import", "app_query_param" })
			con.exec("delete from $[plat]." + t + " where query_id like 'wbt-%'", new String[0]);
	}

	@AfterClass
	public static void close() throws Exception {
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		clean(con);
		con.close();
	}

	@Test
	public void dataServiceAnswersOverRestAndSoap() throws Exception {
		// params lists the parameter name min followed by its value 10.
		JSONObject rest = new JSONObject(WebAppTestSupport.body(
				WebAppTestSupport.open("/services/rdata/query?serviceId=wbt-ds&sessionId=s&params=min&params=10", null)));
		assertTrue(rest.getBoolean("success"));
		// data holds one entry per map, and that entry's array is keyed by the map's source_name.
		JSONArray rows = rest.getJSONArray("data").getJSONObject(0).getJSONArray("orders");
		// Two rows, because east 5 falls below min 10.
		assertEquals(2, rows.length());
		assertEquals("east", rows.getJSONObject(0).getString("Region"));
		assertEquals("12", rows.getJSONObject(0).getString("Amount"));
		assertEquals("30", rows.getJSONObject(1).getString("Amount"));
		// The auth mode comes back as the bare body "0", the group's auther_mode.
		assertEquals("0", WebAppTestSupport.body(WebAppTestSupport.open("/services/rauth/type?serviceId=wbt-ds", null)));

		// The same query as a SOAP call: a POST of a raw envelope whose query element carries the
		// same serviceId, sessionId and params.
		HttpURLConnection soap = WebAppTestSupport.open("/services/data", null);
		soap.setDoOutput(true);
		soap.setRequestMethod("POST");
		soap.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		try (OutputStream out = soap.getOutputStream()) {
			out.write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
					+ "<a:query xmlns:a=\"http://dataservice.workbench.drariria.com/\"><a:serviceId>wbt-ds</a:serviceId>"
					+ "<a:sessionId>s</a:sessionId><a:params>min</a:params><a:params>10</a:params></a:query>"
					+ "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
		}
		String answer = WebAppTestSupport.body(soap);
		// The answer body is the assertion message, so a failing status shows what the service
		// returned.
		assertEquals(answer, 200, soap.getResponseCode());
		// The SOAP response carries the rows as JSON text inside queryResponse. West 30 must be
		// present and east 5 absent.
		assertTrue(answer, answer.contains("queryResponse") && answer.contains("\"Region\":\"west\"")
				&& answer.contains("\"Amount\":\"30\"") && !answer.contains("\"Amount\":\"5\""));
	}

	/** A server service is found by its system/application/service path, and its path by its id. */
	@Test
	public void addressLookupFindsAServerServiceByItsPath() throws Exception {
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		try {
			// The path is built from the system's system_pname, the application's appphy_name and
			// the service's physical_name, giving wbs/wba/feed.
			con.exec("insert into $[plat].system_base (system_id,system_name,system_pname) values ('wbt-sys','Shop','wbs')", new String[0]);
			// wbt-c sits two levels under the system (wbt-sys, then wbt-d, then wbt-c). The
			// application names wbt-c as its system_id, and the service hangs under the
			// application.
			con.exec("insert into $[plat].object_base (object_id,parent_id,object_type,object_name) values (?,?,cast(? as int),?)",
					new String[][] { { "wbt-d", "wbt-sys", "10", "Sales" }, { "wbt-c", "wbt-d", "10", "Orders" }, { "wbt-dsu", "wbt-app", "34", "Url feed" } });
			con.exec("insert into $[plat].application_base (object_id,applogic_name,appphy_name,system_id) values ('wbt-app','Orders','wba','wbt-c')",
					new String[0]);
			con.exec("insert into $[plat].data_service (object_id,logic_name,physical_name,is_client) values ('wbt-dsu','Url feed','feed','false')",
					new String[0]);
			// getURI answers both ways: a path gives the service id, and an id gives the path.
			assertEquals("wbt-dsu", DataServiceFactory.getInstance().getURI(con, "wbs/wba/feed"));
			assertEquals("wbs/wba/feed", DataServiceFactory.getInstance().getURI(con, "wbt-dsu"));
		} finally {
			// These two tables are outside clean's lists, so their rows are removed here even when
			// an assertion fails. The object_base and data_service rows go with clean.
			con.exec("delete from $[plat].application_base where object_id='wbt-app'", new String[0]);
			con.exec("delete from $[plat].system_base where system_id='wbt-sys'", new String[0]);
			con.close();
		}
	}

	/** A query that fails answers success false and runs the service's QUERY_FAILURE handlers. */
	@Test
	public void failedQueryFiresTheFailureEvent() throws Exception {
		// A one-element array, because the handler lambda can only capture effectively final
		// locals.
		boolean[] fired = new boolean[1];
		// on returns a handler id, which un needs to remove this handler again.
		int id = ServiceEvent.on("wbt-dsf", "QUERY_FAILURE", e -> fired[0] = true);
		try {
			// Called on DataEngine directly, not over HTTP; wbt-dsf's query reads a missing table.
			JSONObject answer = new JSONObject(new DataEngine().query("wbt-dsf", "s", new String[0]));
			assertFalse(answer.getBoolean("success"));
			assertTrue(fired[0]);
		} finally {
			// Unregisters in finally so the handler does not stay attached for later tests.
			ServiceEvent.un("wbt-dsf", "QUERY_FAILURE", id);
		}
	}
}
