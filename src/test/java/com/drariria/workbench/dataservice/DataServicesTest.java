package com.drariria.workbench.dataservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.drariria.workbench.ObjectManager;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The services the web application publishes under /services (CXFNonSpringServletImpl): the REST
 * auth service and the SOAP auth service answer from a data service defined in data_service under
 * its group in the object tree.
 */
public class DataServicesTest {

	@BeforeClass
	public static void start() throws Exception {
		WebAppTestSupport.base();
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		clean(con);
		con.exec("insert into $[plat].object_base (object_id,parent_id,object_type,object_name) values (?,?,cast(? as int),?)",
				new String[][] { { "wbt-dsg", "0", "41", "Feeds" }, { "wbt-ds", "wbt-dsg", "34", "Orders feed" } });
		con.exec("insert into $[plat].dataservice_group (object_id,logic_name,auther_mode) values ('wbt-dsg','Feeds','0')", new String[0]);
		con.exec("insert into $[plat].data_service (object_id,logic_name,physical_name,service_type,interface_type,data_pattern,"
				+ "is_client,server_address,source_type,source_object,service_method,event_name) values"
				+ " ('wbt-ds','Orders feed','orders','1','0','0','false','','1','','','')", new String[0]);
		ObjectManager.destroy();
		ObjectManager.connectionName = "plat";
		ObjectManager.createInstance();
	}

	private static void clean(Connection con) {
		con.exec("delete from $[plat].data_service where object_id like 'wbt-%'", new String[0]);
		con.exec("delete from $[plat].dataservice_group where object_id like 'wbt-%'", new String[0]);
		con.exec("delete from $[plat].object_base where object_id like 'wbt-%'", new String[0]);
	}

	@AfterClass
	public static void close() throws Exception {
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		clean(con);
		con.close();
	}

	@Test
	public void restAndSoapServicesAnswer() throws Exception {
		HttpURLConnection rest = WebAppTestSupport.open("/services/rauth/type?serviceId=wbt-ds", null);
		assertEquals(200, rest.getResponseCode());
		assertEquals("0", WebAppTestSupport.body(rest));
		String list = WebAppTestSupport.body(WebAppTestSupport.open("/services/rauth/serviceList?sessionId=s", null));
		assertTrue(list, list.contains("{\"name\":\"Orders feed\",\"id\":\"wbt-ds\"}") || list.contains("{\"id\":\"wbt-ds\",\"name\":\"Orders feed\"}"));

		HttpURLConnection soap = WebAppTestSupport.open("/services/auth", null);
		soap.setDoOutput(true);
		soap.setRequestMethod("POST");
		soap.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		try (OutputStream out = soap.getOutputStream()) {
			out.write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
					+ "<a:getServiceList xmlns:a=\"http://dataservice.workbench.drariria.com/\"><a:sessionId>s</a:sessionId></a:getServiceList>"
					+ "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
		}
		String answer = WebAppTestSupport.body(soap);
		assertEquals(answer, 200, soap.getResponseCode());
		assertTrue(answer, answer.contains("getServiceListResponse") && answer.contains("Orders feed"));
	}
}
