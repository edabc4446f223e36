/*
 * Checks the KML answer a map program returns for the features of a layer, built entirely from
 * platform rows. The class setup creates a shop table with three rows, its table metadata, a
 * windowed query over it, and the program, map, POI layer, point layer and style rows that point
 * at each other by id. Each test sends one program request with a longitude/latitude window and
 * parses the body as XML. The two tests read the same shared rows, and clean runs both before
 * setup and after the class so leftover rows cannot clash.
 */
package com.drariria.gis;

import static org.junit.Assert.assertEquals;

import com.drariria.Connection;
import com.drariria.database.MetaFactory;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * KML of a map program's POI layer built from platform rows: the program names the map, the map's
 * POI layer names a query over a table with longitude/latitude columns (known by their metadata),
 * and its style row gives the icon and label of the rows whose kind matches.
 */
public class FeatureRendererTest {
	/**
	 * Ids bound to the two placeholders of clean's "in (?,?)" deletes, so the array must stay
	 * exactly two long.
	 */
	private static final String[] OBJECTS = { "gis-k-prg", "gis-k-poi" };
	private static String session;

	@BeforeClass
	public static void start() throws Exception {
		// Signs in once for the class, and both tests reuse the session for their program
		// requests.
		session = WebAppTestSupport.signIn();
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		// Clears leftovers of an aborted earlier run first, because the inserts below would
		// otherwise duplicate rows.
		clean(con);
		con.exec("create table if not exists $[plat].gis_k_shop (id int, name varchar(40), kind varchar(10),"
				+ " lon double precision, lat double precision)", new String[0]);
		// Rows 1 and 2 lie inside the window both tests ask for, and row 3 at (10,10) lies outside
		// it; row 1's name holds angle brackets to check that names are escaped in the KML.
		con.exec("insert into $[plat].gis_k_shop values (1,'Shop <1>','shop',116.39,39.9),(2,'Depot','shop',116.41,39.95),"
				+ "(3,'Far away','shop',10,10)", new String[0]);
		con.exec("insert into $[plat].meta_table (object_id,lname,pname,type,dblink) values ('gis-k-t','Shops','gis_k_shop',2,'plat')",
				new String[0]);
		// The lon and lat rows differ from the other three only in their nonzero special_set,
		// which is the metadata the class comment says marks the coordinate columns.
		con.exec("insert into $[plat].meta_column (object_id,id,lname,pname,data_type,length,special_set,column_index) values"
				+ " ('gis-k-t',1,'Id','id',4,10,0,1),('gis-k-t',2,'Name','name',12,40,0,2),('gis-k-t',3,'Kind','kind',12,10,0,3),"
				+ " ('gis-k-t',4,'Lon','lon',2,20,41,4),('gis-k-t',5,'Lat','lat',2,20,42,5)", new String[0]);
		// Loads the new table's metadata after its rows exist, so the layer can find the table and
		// its coordinate columns.
		MetaFactory.loadMetaTable(con, "gis-k-t");
		// the layer's query keeps the rows inside the requested window
		con.exec("insert into $[plat].app_query (query_id,query_name,content,is_join) values"
				+ " ('gis-k-q','Shops','${leftX}${rightX}${leftY}${rightY} order by tab1.id','0')", new String[0]);
		// Each row binds one query column to its alias-qualified expression, and order_id is cast
		// because every bound value is passed as a string.
		con.exec("insert into $[plat].app_query_column (query_id,order_id,column_name,point) values (?,cast(? as int),?,?)",
				new String[][] { { "gis-k-q", "0", "id", "tab1.id" }, { "gis-k-q", "1", "name", "tab1.name" },
						{ "gis-k-q", "2", "kind", "tab1.kind" }, { "gis-k-q", "3", "lon", "tab1.lon" },
						{ "gis-k-q", "4", "lat", "tab1.lat" } });
		con.exec("insert into $[plat].app_query_import (query_id,alias,import_name) values ('gis-k-q','tab1','$[plat].gis_k_shop')",
				new String[0]);
		// Each window parameter expands its ${...} slot into its prefix plus the request value.
		// With leftX=116, rightX=117, leftY=39.5 and rightY=40.5, the query keeps lon 116.39 and
		// 116.41 but drops the row at lon 10.
		con.exec("insert into $[plat].app_query_param (query_id,order_id,param_name,perfix,suffix,nullable,utype,default_value)"
				+ " values ('gis-k-q',cast(? as int),?,?,'','0','','')", new String[][] { { "0", "leftX", " and tab1.lon>=" },
						{ "1", "rightX", " and tab1.lon<=" }, { "2", "leftY", " and tab1.lat>=" }, { "3", "rightY", " and tab1.lat<=" } });
		// The POI object's parent is the map id, not the program id, which is how the layer hangs
		// under the map that prg_base names.
		con.exec("insert into $[plat].object_base (object_id,parent_id,object_type,object_name) values"
				+ " ('gis-k-prg','0',7,'Shop map'),('gis-k-poi','gis-k-map',14,'Shops')", new String[0]);
		con.exec("insert into $[plat].prg_base (object_id,prglogic_name,prgtype,map_id,event_name,default_show,label_width)"
				+ " values ('gis-k-prg','Shop map','15','gis-k-map','','0','0')", new String[0]);
		con.exec("insert into $[plat].map_base (object_id,title,database_link,centralx,centraly,map_size,map_type,bound_type)"
				+ " values ('gis-k-map','Shops','plat',116.4,39.9,10,'1','1')", new String[0]);
		// name_column picks the placemark name, exp_item names the export column in the
		// description, and style_column 'kind' is matched against map_style.value.
		con.exec("insert into $[plat].map_poi (object_id,name,logicname,layer_type,query_id,data_column,name_column,exp_item,"
				+ "style_column,row_num,is_default,spatial_store_type,search_id,layer_method,active) values"
				+ " ('gis-k-poi','shops','Shops','1','gis-k-q','','name','id','kind',1,'false','1','','Query','true')", new String[0]);
		con.exec("insert into $[plat].map_layergroup (object_id,parent_id,group_name,type) values ('gis-k-g','gis-k-map','Shops',0)",
				new String[0]);
		// A second layer, reached through the layer group, runs the same query for the getKmlLayer
		// request.
		con.exec("insert into $[plat].map_layerbase (object_id,group_id,name,logicname,layer_type,query_id,data_column,name_column,"
				+ "style_column,exp_item,spatial_store_type,seq,on_default) values"
				+ " ('gis-k-lay','gis-k-g','shopLayer','Shop layer','1','gis-k-q','','name','kind','id','1',1,'false')", new String[0]);
		// Keyed by the POI id with value 'shop', so rows whose kind is 'shop' get this icon and
		// label. Its fontcolor '#112233' comes out as the KML color 'ff332211'.
		con.exec("insert into $[plat].map_style (object_id,seq,value,icon,icontype,weight,label_font,font_size,fontcolor,min_pixel)"
				+ " values ('gis-k-poi',1,'shop','shop.png','icon','12','SimSun','12','#112233','')", new String[0]);
		con.close();
	}

	@AfterClass
	public static void close() throws Exception {
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		clean(con);
		con.close();
	}

	/**
	 * Does not close the connection it is given; the caller owns it.
	 */
	private static void clean(Connection con) {
		// Drops the shop table before the metadata rows that describe it are deleted.
		con.exec("drop table if exists $[plat].gis_k_shop", new String[0]);
		for (String t : new String[] { "app_query", "app_query_column", "app_query_import", "app_query_param" })
			con.exec("delete from $[plat]." + t + " where query_id='gis-k-q'", new String[0]);
		con.exec("delete from $[plat].meta_column where object_id='gis-k-t'", new String[0]);
		con.exec("delete from $[plat].meta_table where object_id='gis-k-t'", new String[0]);
		// map_style rows are keyed by the POI id, so the OBJECTS list also removes them.
		for (String t : new String[] { "object_base", "prg_base", "map_poi", "map_style" })
			con.exec("delete from $[plat]." + t + " where object_id in (?,?)", OBJECTS);
		con.exec("delete from $[plat].map_base where object_id='gis-k-map'", new String[0]);
		con.exec("delete from $[plat].map_layergroup where object_id='gis-k-g'", new String[0]);
		con.exec("delete from $[plat].map_layerbase where object_id='gis-k-lay'", new String[0]);
	}

	/** The request the map page sends for a layer's features, answered on the program page by the program's actor. */
	@Test
	public void poiLayerRowsInTheWindowBecomeStyledPlacemarks() throws Exception {
		// Map.of takes at most ten pairs, so the twelve parameters are split over two calls into a
		// mutable HashMap.
		Map<String, String> params = new HashMap<>(Map.of("objectId", "gis-k-prg", "DataPartMode", "puredata", "type", "getFeature",
				"dataFormat", "kml", "mapType", "0", "layerMethod", "POI", "layer", "gis-k-poi"));
		params.putAll(Map.of("leftX", "116", "leftY", "39.5", "rightX", "117", "rightY", "40.5"));
		String body = WebAppTestSupport.program(session, params, "GET");

		// Parses the body as UTF-8 bytes, so escaped names such as "Shop <1>" come back decoded.
		Element kml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		// The document's first name and description are the POI's name and logicname, not the
		// program's.
		assertEquals("shops", text(kml, "name", 0));
		assertEquals("Shops", text(kml, "description", 0));
		Element style = (Element) kml.getElementsByTagName("Style").item(0);
		assertEquals("style1", style.getAttribute("id"));
		assertEquals("/pub/picdownload.jcp?meta_name=shop.png", text(style, "href", 0));
		// KML orders colour bytes alpha, blue, green, red: #112233 becomes ff plus 33, 22, 11.
		assertEquals("ff332211", text(style, "color", 0));
		assertEquals("SimSun", text(style, "font", 0));
		NodeList placemarks = kml.getElementsByTagName("Placemark");
		// Only the two rows inside the window remain, and "order by tab1.id" puts Shop <1> before
		// Depot.
		assertEquals(2, placemarks.getLength());
		Element shop = (Element) placemarks.item(0);
		assertEquals("Shop <1>", text(shop, "name", 0));
		assertEquals("#style1", text(shop, "styleUrl", 0));
		assertEquals("116.39,39.9", text(shop, "coordinates", 0));
		assertEquals("clampToGround", text(shop, "altitudeMode", 0));
		// Each tag is filled from the layer id, the metadata table id, exp_item, that column's
		// value for row 1, the row id, the map id and an empty search id.
		assertEquals("<layer>gis-k-poi</layer><tab_id>gis-k-t</tab_id><export_item>id</export_item>"
				+ "<export_data>1</export_data><data_id>1</data_id><map_id>gis-k-map</map_id><search_id></search_id>",
				text(shop, "description", 0));
		assertEquals("Depot", text((Element) placemarks.item(1), "name", 0));
	}

	/** A point layer of the same rows asked for as a whole layer: its markers stand at longitude, latitude too. */
	@Test
	public void pointLayerPlacesMarkersAtLongitudeLatitude() throws Exception {
		Map<String, String> params = new HashMap<>(Map.of("objectId", "gis-k-prg", "DataPartMode", "puredata", "type", "getKmlLayer",
				"dataFormat", "kml", "mapType", "0", "layer", "gis-k-lay"));
		params.putAll(Map.of("leftX", "116", "leftY", "39.5", "rightX", "117", "rightY", "40.5"));
		String body = WebAppTestSupport.program(session, params, "GET");

		Element kml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		// Only the first placemark is checked here; its coordinates show the point layer also
		// writes longitude first.
		Element shop = (Element) kml.getElementsByTagName("Placemark").item(0);
		assertEquals("Shop <1>", text(shop, "name", 0));
		assertEquals("116.39,39.9", text(shop, "coordinates", 0));
	}

	private static String text(Element e, String tag, int i) {
		// NodeList.item returns null past the end, so a missing tag fails here with a
		// NullPointerException.
		return e.getElementsByTagName(tag).item(i).getTextContent();
	}
}
