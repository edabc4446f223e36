/*
 * Builds an in-memory model of one web map from platform tables keyed by a map id, and turns it
 * into JSON for a client. The short constructor runs thirteen queries, each bound to the map id,
 * and passes the row arrays to the full constructor. The full constructor parses the base row and
 * then calls loadLayer, loadEditLayer and loadPOILayer, which attach child rows to their parents
 * by comparing id strings in nested loops. Each reload method re-queries and rebuilds only one of
 * the three node arrays. getJSON reads those arrays and the base fields, and for every layer and
 * POI it looks up a search facet through the query-extension factory on the "plat" connection.
 */
package com.drariria.gis;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.bi.QuerySearch;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.workbench.ObjectManager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Plain holder of parsed map settings plus three node arrays (groups with their layers, edit
 * layers, POIs), each rebuilt as a whole by its loader.
 */
public class WebMap implements Serializable {

	/**
	 * Column order is positional: the full constructor reads index 0 as title through index 17 as
	 * save_state, so adding or reordering columns means shifting those indices too.
	 */
	private static final String SQL_BASE = "select a.title,a.database_link,a.centralx,a.centraly,a.map_size,a.mapurl,a.saturl,a.sattransurl,map_type,bound_type,minx,miny,maxx,maxy,default_3d,terrain_url,center_mode,save_state from $[plat].map_base a where a.object_id=?";
	/**
	 * Only type=0 groups directly under the map; column 0 (group id) is what layers are matched
	 * against, and ordering by object_id fixes the order of groupNodeArray.
	 */
	private static final String SQL_GROUP = "select object_id,group_name from $[plat].map_layergroup where parent_id=? and type=0 order by object_id";
	/**
	 * Active layers of any group under the map, ordered by seq; column 0 is the group id used to
	 * attach a layer, and columns 1 to 28 are read by position in loadLayer.
	 */
	private static final String SQL_LAYER = "select a.group_id,a.object_id,a.name,a.logicname,a.layer_type,a.query_id,a.hasattribute,a.chart_type,a.data_column,a.id_column,a.name_column,a.attr_column,a.style_column,a.nbucket,a.basecolor,a.strockcolor,a.initradius,a.increradius,a.chartheigth,a.chartwidth,a.min_scale,a.max_scale,dblink,exp_item,search_id,spatial_store_type,seq,opacity,on_default from $[plat].map_layerbase a,$[plat].map_layergroup b where a.group_id=b.object_id  and a.active='true' and b.parent_id=? order by a.seq\t";
	/**
	 * Chart rows whose layer sits two levels below the map in object_base; column 0 is matched
	 * against the layer id, and column 1 is parsed as an int.
	 */
	private static final String SQL_CHART = "select a.layer_id,a.index_id,a.title,a.color,a.opacity from $[plat].map_chart a,$[plat].object_base b,$[plat].object_base c where a.layer_id=b.object_id and b.parent_id=c.object_id and c.parent_id=?";
	/**
	 * POIs with LAYER_METHOD 'Query' that are direct children of the map; 16 columns, where column
	 * 12 (row_num) is parsed as an int and column 15 is search_id.
	 */
	private static final String SQL_POI = "select a.object_id,a.name,a.logicname,a.layer_type,a.query_id,a.data_column,a.name_column,a.exp_item,a.style_column,a.min_scale,a.max_scale,a.dblink,a.row_num,is_default,spatial_store_type,search_id  from $[plat].map_poi a,$[plat].object_base b where a.object_id=b.object_id and a.active='true'  and LAYER_METHOD='Query' and b.parent_id=? order by row_num";
	/**
	 * Menus (type=1 groups) two levels below the map; column 1 is compared with a POI object id to
	 * attach the menu, and column 0 with program parent ids.
	 */
	private static final String SQL_POI_MENU = "select a.object_id,a.parent_id,a.group_name from $[plat].map_layergroup a,$[plat].object_base b,$[plat].object_base c where a.object_id=b.object_id and b.parent_id=c.object_id and c.parent_id=? and type=1 order by object_id";
	/**
	 * Same column layout as SQL_POI up to index 14, but for 'Edit' layers and without search_id.
	 */
	private static final String SQL_EDIT = "select a.object_id,a.name,a.logicname,a.layer_type,a.query_id,a.data_column,a.name_column,a.exp_item,a.style_column,a.min_scale,a.max_scale,a.dblink,a.row_num,is_default,spatial_store_type  from $[plat].map_poi a,$[plat].object_base b where a.object_id=b.object_id and a.active='true' and a.LAYER_METHOD='Edit' and b.parent_id=? order by row_num";
	/**
	 * Styles of objects directly under the map; column 0 is compared with POI and edit-layer ids,
	 * and both loaders share this one result.
	 */
	private static final String SQL_POI_STYLE = "select a.object_id,a.seq,a.value,a.basecolor,a.strockcolor,a.weight,a.opacity,a.icon,a.height,a.label_font,a.font_size,a.fontcolor,icontype,forcolor, filltype,fillimage,startvalue,endvalue,model,min_pixel from $[plat].map_style a,$[plat].object_base b where a.object_id=b.object_id and  b.parent_id=?";
	/**
	 * Programs two levels below the map; column 5 (parent_id) is compared directly with the
	 * edit-layer id.
	 */
	private static final String SQL_EDIT_QUERY = "Select a.prgtype,a.object_id,a.prglogic_name,a.start_type,a.url,b.parent_id,a.link_id from $[plat].prg_base a,$[plat].object_base b,$[plat].object_base c where a.object_id=b.object_id  and b.parent_id=c.object_id and c.parent_id=? and a.BE_LINKED='n' and a.is_active='true' order by a.seq asc";
	/**
	 * Programs three levels below the map; column 5 is compared with a POI menu id, so each
	 * program lands under its menu.
	 */
	private static final String SQL_POI_QUERY = "Select a.prgtype,a.object_id,a.prglogic_name,a.start_type,a.url,b.parent_id,a.link_id from $[plat].prg_base a,$[plat].object_base b,$[plat].object_base c,$[plat].object_base d where a.object_id=b.object_id  and b.parent_id=c.object_id and c.parent_id=d.object_id and d.parent_id=? and a.BE_LINKED='n' and a.is_active='true'  order by a.seq asc";
	/**
	 * One level deeper than SQL_POI_MENU because layers sit under groups; column 1 is compared
	 * with the layer id.
	 */
	private static final String SQL_LAYER_MENU = "select a.object_id,a.parent_id,a.group_name from $[plat].map_layergroup a,$[plat].object_base b,$[plat].object_base c,$[plat].object_base d where a.object_id=b.object_id and b.parent_id=c.object_id and c.parent_id=d.object_id and d.parent_id=? and type=1 order by object_id";
	/**
	 * Four levels below the map; column 5 is compared with a layer menu id.
	 */
	private static final String SQL_LAYER_QUERY = "Select a.prgtype,a.object_id,a.prglogic_name,a.start_type,a.url,b.parent_id,a.link_id from $[plat].prg_base a,$[plat].object_base b,$[plat].object_base c,$[plat].object_base d,$[plat].object_base e where a.object_id=b.object_id  and b.parent_id=c.object_id and c.parent_id=d.object_id and d.parent_id=e.object_id and e.parent_id=? and a.BE_LINKED='n' and a.is_active='true'  order by a.seq asc";
	/**
	 * Layer styles two levels below the map; column 0 is compared with the layer id.
	 */
	private static final String SQL_LAYER_STYLE = "select a.object_id,a.seq,a.value,a.basecolor,a.strockcolor,a.weight,a.opacity,a.icon,a.height,a.label_font,a.font_size,a.fontcolor,icontype,forcolor, filltype,fillimage,startvalue,endvalue,model,min_pixel from $[plat].map_style a,$[plat].object_base b,$[plat].object_base c where a.object_id=b.object_id and  b.parent_id=c.object_id and c.parent_id=?";

	private String mapTitle;
	private String dataLink;
	/**
	 * Stays 0 when the centralx column is empty; centerY and scale follow the same rule.
	 */
	private float centerX = 0;
	private float centerY = 0;
	private String mapUrl;
	private String satUrl;
	private String satTransUrl;
	private int scale = 0;
	/**
	 * Set by both constructors; every query that reloads a layer set binds this id.
	 */
	private String mapId = "0";
	/**
	 * These three arrays are replaced, not updated, each time their loader runs.
	 */
	private GroupNode groupNodeArray[];
	private POINode poiNodeArray[];
	private EDITNode editNodeArray[];
	private String mapType;
	private String boundType;
	/**
	 * The four bounds are read only when boundType is "0" and mapType is "1"; in every other case
	 * they stay 0.
	 */
	private float minX;
	private float minY;
	private float maxX;
	private float maxY;
	private String terrainUrl;
	/**
	 * False unless the save_state column holds exactly "true".
	 */
	private boolean saveState;
	/**
	 * Stays null when default_3d is empty.
	 */
	private String default3d;
	private String centerMode;

	/**
	 * All queries are bound to the same map id, so every row array belongs to that one map.
	 */
	public WebMap(Connection con, String mapId) {
		this(
				con,
				mapId,
				con.getRow(SQL_BASE, new String[] { mapId + "" }),
				con.get(SQL_GROUP, new String[] { mapId + "" }, 0),
				con.get(SQL_LAYER, new String[] { mapId + "" }, 0),
				con.get(SQL_CHART, new String[] { mapId + "" }, 0),
				con.get(SQL_EDIT, new String[] { mapId + "" }, 0),
				con.get(SQL_POI, new String[] { mapId + "" }, 0),
				con.get(SQL_POI_STYLE, new String[] {mapId + "" }, 0),
				con.get(SQL_POI_QUERY,new String[] { mapId + "" }, 0),
				con.get(SQL_EDIT_QUERY,new String[] { mapId + "" }, 0),
				con.get(SQL_POI_MENU, new String[] { mapId + "" }, 0),
				con.get(SQL_LAYER_QUERY, new String[] { mapId + "" }, 0),
				con.get(SQL_LAYER_STYLE, new String[] { mapId + "" }),
				con.get(SQL_LAYER_MENU,new String[] { mapId + "" }, 0) );
					
	}

	/**
	 * mapBaseArray must hold at least 18 non-null strings in SQL_BASE column order; numeric
	 * columns that are non-empty but not numeric throw NumberFormatException from the parse calls.
	 */
	public WebMap(Connection con, String mapId, String[] mapBaseArray,
			String[][] mapGroupArray, String[][] mapLayerArray,
			String[][] mapLayerChart, String[][] mapEDITArray,String[][] mapPOIArray,
			String[][] mapStyleArray,String[][] poiPragramArray,
			String[][] editPragramArray,String[][] mapMenuArray,
			String[][] layerPragramArray,String[][] layerStyleArray,
			String[][] layerMenuArray) {
		this.mapId = mapId;
		mapTitle = mapBaseArray[0];
		dataLink = mapBaseArray[1];
		// An empty string skips the parse, which keeps the field default of 0 instead of throwing
		// on Float.parseFloat("").
		if (!mapBaseArray[2].equals(""))
			centerX = Float.parseFloat(mapBaseArray[2]);
		if (!mapBaseArray[3].equals(""))
			centerY = Float.parseFloat(mapBaseArray[3]);
		if (!mapBaseArray[4].equals(""))
			scale = Integer.parseInt(mapBaseArray[4]);
		mapUrl = mapBaseArray[5];
		satUrl = mapBaseArray[6];
		satTransUrl = mapBaseArray[7];
		mapType = mapBaseArray[8];
		boundType = mapBaseArray[9];
		// For example, boundType "1" with mapType "1" leaves all four bounds at 0, so getMinX and
		// the other bound getters then return 0.
		if (boundType.equals("0") && mapType.equals("1")) {
			if (!mapBaseArray[10].equals(""))
				minX = Float.parseFloat(mapBaseArray[10]);
			if (!mapBaseArray[11].equals(""))
				minY = Float.parseFloat(mapBaseArray[11]);
			if (!mapBaseArray[12].equals(""))
				maxX = Float.parseFloat(mapBaseArray[12]);
			if (!mapBaseArray[13].equals(""))
				maxY = Float.parseFloat(mapBaseArray[13]);
		}
		// An empty value leaves default3d null; getJSON passes that null on as is.
		if(!mapBaseArray[14].equals(""))
			default3d = mapBaseArray[14];
		terrainUrl = mapBaseArray[15];
		centerMode = mapBaseArray[16];
		// "true" gives true, any other non-empty value gives false, and empty keeps the default
		// false.
		if(!mapBaseArray[17].equals(""))
			saveState = mapBaseArray[17].equals("true");
		// The loaders read only their own arrays and not the base fields; mapStyleArray is shared
		// by the edit and POI loaders.
		loadLayer(mapGroupArray, mapLayerArray, mapLayerChart,layerPragramArray,layerStyleArray ,layerMenuArray);
		loadEditLayer(mapEDITArray,editPragramArray,mapStyleArray);
		loadPOILayer(mapPOIArray,poiPragramArray,mapStyleArray,mapMenuArray);

	}

	/**
	 * Only groupNodeArray is rebuilt; base settings, edit layers and POIs keep their current
	 * values.
	 */
	public void reloadLayer(Connection con) {
		loadLayer(
				con.get(SQL_GROUP, new String[] { mapId + "" }, 0),
				con.get(SQL_LAYER, new String[] { mapId + "" }, 0),
				con.get(SQL_CHART, new String[] { mapId + "" }, 0),
				con.get(SQL_LAYER_QUERY, new String[] { mapId + "" }, 0),
				con.get(SQL_LAYER_STYLE, new String[] { mapId + "" }, 0),
				con.get(SQL_LAYER_MENU,new String[] { mapId + "" }, 0));
	}
	/**
	 * Styles come from SQL_POI_STYLE, the same source the constructors use for edit layers.
	 */
	public void reloadEditLayer(Connection con){
		loadEditLayer(con.get(SQL_EDIT, new String[] { mapId + "" }, 0),con.get(SQL_EDIT_QUERY,new String[] { mapId + "" }, 0)
				,con.get(SQL_POI_STYLE, new String[] {mapId + "" }, 0));
		
	}
	/**
	 * Rebuilds poiNodeArray only, with the same four queries the short constructor uses for POIs.
	 */
	public void reloadPOILayer(Connection con){
		loadPOILayer(con.get(SQL_POI, new String[] { mapId + "" }, 0),con.get(SQL_POI_QUERY,new String[] { mapId + "" }, 0)
				,con.get(SQL_POI_STYLE, new String[] {mapId + "" }, 0)
				,con.get(SQL_POI_MENU, new String[] { mapId + "" }, 0));		
	}

	/**
	 * Makes one POINode per POI row, in query order (row_num). For each POI it filters the styles
	 * by object id and the menus by parent id, and under each menu it filters the programs whose
	 * column 5 equals the menu id. Every match is a linear scan, so cost grows with rows times
	 * candidates.
	 */
	private void loadPOILayer(String[][] mapPOIArray,String[][] poiPragramArray, String[][] mapStyleArray,String[][] mapMenuArray) {

		int len = mapPOIArray.length;

		poiNodeArray = new POINode[len];
		for (int i = 0; i < mapPOIArray.length; i++) {
			// "-1" is used when the id or query id column is empty; later matching still uses the
			// raw column 0 value, not this fallback.
			String objectId = "-1";
			String queryId = "-1";
			if (!mapPOIArray[i][0].equals("")) {
				objectId = mapPOIArray[i][0];
			}

			if (!mapPOIArray[i][4].equals("")) {
				queryId =  mapPOIArray[i][4];
			}

			MapStyle ps = null;
			// With no style rows at all ps stays null; if rows exist but none match, ps wraps a
			// zero-row array. For example, 3 style rows with 1 matching give a 1-row styleArray.
			if (mapStyleArray.length > 0) {
				ArrayList<String[]> mapPOIStyleList = new ArrayList<String[]>();
				for (int j = 0; j < mapStyleArray.length; j++) {
					if (mapPOIArray[i][0].equals(mapStyleArray[j][0])) {
						mapPOIStyleList.add(mapStyleArray[j]);
					}
				}
				// Because the array is presized, toArray fills it in place, and the inner arrays
				// allocated here are replaced by the matched rows.
				String[][] styleArray = new String[mapPOIStyleList.size()][mapStyleArray[0].length];
				mapPOIStyleList.toArray(styleArray);
				ps = new MapStyle(objectId, styleArray);
			}
			
			MenuNode[] menuArray = null;
			// menuArray is null when there are no menu rows and empty when none match this POI;
			// getJSON handles both as an empty menu list.
			if (mapMenuArray.length > 0) {
				ArrayList<MenuNode> mapMenuList = new ArrayList<MenuNode>();
				for (int j = 0; j < mapMenuArray.length; j++) {
					if (mapPOIArray[i][0].equals(mapMenuArray[j][1])) {
						String[][] programArray = null;
						// programArray follows the same rule: null when there are no program rows,
						// zero-length when none match this menu.
						if (poiPragramArray.length > 0) {
							ArrayList<String[]> mapPOIQueryList = new ArrayList<String[]>();
							for (int k = 0; k < poiPragramArray.length; k++) {
								if (mapMenuArray[j][0].equals(poiPragramArray[k][5])){
									mapPOIQueryList.add(poiPragramArray[k]);
								}
							}
							programArray = new String[mapPOIQueryList.size()][poiPragramArray[0].length];
							mapPOIQueryList.toArray(programArray);
						}
						mapMenuList.add(new MenuNode(mapMenuArray[j][0],mapMenuArray[j][2], programArray));
					}
				}
				menuArray = new MenuNode[mapMenuList.size()];
				mapMenuList.toArray(menuArray);
			}
			
			
			// row_num defaults to 0 when empty; otherwise it must parse as an int.
			int rowsNum = 0;
			if (!mapPOIArray[i][12].equals("")) {
				rowsNum = Integer.parseInt(mapPOIArray[i][12]);
			}
			
			// Column 15 (search_id) is passed here; the edit query has no such column.
			poiNodeArray[i] = new POINode(objectId, mapPOIArray[i][1],mapPOIArray[i][2], mapPOIArray[i][3], queryId,
					mapPOIArray[i][5], mapPOIArray[i][6], mapPOIArray[i][7],
					mapPOIArray[i][8], mapPOIArray[i][9], mapPOIArray[i][10], mapPOIArray[i][11], rowsNum,
					mapPOIArray[i][13], mapPOIArray[i][14], mapPOIArray[i][15], ps,menuArray);
			
		}
		
	}

	/**
	 * Like loadPOILayer, but programs attach directly to each edit layer (column 5 equal to the
	 * layer id) and there are no menus.
	 */
	private void loadEditLayer(String[][] mapEDITArray,String[][] editPragramArray, String[][] mapStyleArray) {
		
		int len = mapEDITArray.length;

		editNodeArray = new EDITNode[len];
		for (int i = 0; i < mapEDITArray.length; i++) {
			String objectId = "-1";
			String queryId = "-1";
			if (!mapEDITArray[i][0].equals("")) {
				objectId = mapEDITArray[i][0];
			}

			if (!mapEDITArray[i][4].equals("")) {
				queryId =  mapEDITArray[i][4];
			}

			// ps is null only when there are no style rows at all; a row set with no match still
			// gives a MapStyle.
			MapStyle ps = null;
			if (mapStyleArray.length > 0) {
				ArrayList<String[]> mapEDITStyleList = new ArrayList<String[]>();
				for (int j = 0; j < mapStyleArray.length; j++) {
					if (mapEDITArray[i][0].equals(mapStyleArray[j][0])) {
						mapEDITStyleList.add(mapStyleArray[j]);
					}
				}
				String[][] styleArray = new String[mapEDITStyleList.size()][mapStyleArray[0].length];
				mapEDITStyleList.toArray(styleArray);
				ps = new MapStyle(objectId, styleArray);
			}

			String [][] programArray = null;
			if (editPragramArray.length > 0) {
				ArrayList<String[]> mapEDITProgramList = new ArrayList<String[]>();
				for (int j = 0; j < editPragramArray.length; j++) {
					if (mapEDITArray[i][0].equals(editPragramArray[j][5])) {
						mapEDITProgramList.add(editPragramArray[j]);
					}
				}
				programArray = new String[mapEDITProgramList.size()][editPragramArray[0].length];
				mapEDITProgramList.toArray(programArray);
				
			}

			
			// Column 12 (row_num) defaults to 0 when empty.
			int rowsNum = 0;
			if (!mapEDITArray[i][12].equals("")) {
				rowsNum = Integer.parseInt(mapEDITArray[i][12]);
			}
			
			editNodeArray[i] = new EDITNode(objectId, mapEDITArray[i][1],mapEDITArray[i][2], mapEDITArray[i][3], queryId,
					mapEDITArray[i][5], mapEDITArray[i][6], mapEDITArray[i][7],
					mapEDITArray[i][8], mapEDITArray[i][9], mapEDITArray[i][10], mapEDITArray[i][11], rowsNum,
					mapEDITArray[i][13], mapEDITArray[i][14], ps,programArray);
			
		}
	}


	/**
	 * Builds one GroupNode per group row. Each group receives the layers whose column 0 equals its
	 * id, kept in SQL_LAYER's seq order. A layer row whose group id matches no group row is not
	 * attached anywhere. Each layer then gets its style, menus with programs, and charts.
	 */
	private void loadLayer(String[][] mapGroupArray, String[][] mapLayerArray,
			String[][] mapLayerChart,String[][] layerPragramArray, String[][] layerStyleArray, String[][] mapMenuArray) {

		int len = mapGroupArray.length;

		groupNodeArray = new GroupNode[len];
		for (int i = 0; i < mapGroupArray.length; i++) {
			ArrayList<String[]> layerList = new ArrayList<String[]>();
			for (int j = 0; j < mapLayerArray.length; j++) {
				if (mapGroupArray[i][0].equals(mapLayerArray[j][0])) {
					layerList.add(mapLayerArray[j]);
				}
			}
			LayerNode[] layerNode = new LayerNode[layerList.size()];
			for (int j = 0; j < layerList.size(); j++) {
				String[] layerArray = layerList.get(j);
				// Unlike the POI loader, there is no "-1" fallback; the raw column value is used
				// as the id.
				String objectId = layerArray[1];
				layerNode[j] = new LayerNode(objectId, layerArray[2],
						layerArray[3]);

				layerNode[j].setLayerType(layerArray[4]);
				if (!layerArray[5].equals(""))
					layerNode[j].setQueryId(layerArray[5]);
				// Set only when the column is non-empty: "1" gives true, any other value gives
				// false.
				if (!layerArray[6].equals(""))
					layerNode[j].hasAttribute(layerArray[6].equals("1"));
				layerNode[j].setChartType(layerArray[7]);
				layerNode[j].setDataColumn(layerArray[8]);
				layerNode[j].setIdColumn(layerArray[9]);
				layerNode[j].setNameColumn(layerArray[10]);
				layerNode[j].setAttrColumn(layerArray[11]);
				layerNode[j].setStyleColumn(layerArray[12]);
				// Each numeric column below is parsed only when non-empty; an empty column skips
				// the setter and leaves whatever LayerNode already holds.
				if (!layerArray[13].equals(""))
					layerNode[j].setNbucket(Integer.parseInt(layerArray[13]));
				layerNode[j].setBaseColor(layerArray[14]);
				layerNode[j].setStrockColor(layerArray[15]);
				if (!layerArray[16].equals(""))
					layerNode[j]
							.setInitRadius(Integer.parseInt(layerArray[16]));
				if (!layerArray[17].equals(""))
					layerNode[j].setIncreRadius(Integer
							.parseInt(layerArray[17]));
				if (!layerArray[18].equals(""))
					layerNode[j]
							.setChartHeight(Integer.parseInt(layerArray[18]));
				if (!layerArray[19].equals(""))
					layerNode[j]
							.setChartWidth(Integer.parseInt(layerArray[19]));
				if (!layerArray[20].equals(""))
					layerNode[j].setMinScale(Integer.parseInt(layerArray[20]));
				if (!layerArray[21].equals(""))
					layerNode[j].setMaxScale(Integer.parseInt(layerArray[21]));
				layerNode[j].setDbLink(layerArray[22]);
				layerNode[j].setExpItem(layerArray[23]);
				layerNode[j].setSearchId(layerArray[24]);
				layerNode[j].setStoreType(layerArray[25]);
				if(!layerArray[26].equals(""))
					layerNode[j].setSeq(Integer.parseInt(layerArray[26]));
				if(!layerArray[27].equals(""))
					layerNode[j].setOpacity(Integer.parseInt(layerArray[27]));
				// Only the exact string "true" turns on_default on.
				layerNode[j].setDefault(layerArray[28].equals("true")?true:false);
				
				
				MapStyle ps = null;
				// The same rule as for POIs: null only when there are no layer style rows at all.
				if (layerStyleArray.length > 0) {
					ArrayList<String[]> mapPOIStyleList = new ArrayList<String[]>();
					for (int k = 0; k < layerStyleArray.length; k++) {
						if (layerArray[1].equals(layerStyleArray[k][0])) {
							mapPOIStyleList.add(layerStyleArray[k]);
						}
					}
					String[][] styleArray = new String[mapPOIStyleList.size()][layerStyleArray[0].length];
					mapPOIStyleList.toArray(styleArray);
					ps = new MapStyle(objectId, styleArray);
				}
				layerNode[j].setMapStyle(ps);
				
				MenuNode[] menuArray = null;
				if (mapMenuArray.length > 0) {
					ArrayList<MenuNode> mapMenuList = new ArrayList<MenuNode>();
					for (int n = 0; n < mapMenuArray.length; n++) {
						// The menu's parent id (column 1) must equal the layer id; each matching
						// menu then collects programs whose column 5 equals the menu id.
						if (layerArray[1].equals(mapMenuArray[n][1])){					
							String[][] programArray = null;
							if (layerPragramArray.length > 0) {
								ArrayList<String[]> mapPOIQueryList = new ArrayList<String[]>();
								for (int k = 0; k < layerPragramArray.length; k++) {
									if (mapMenuArray[n][0].equals(layerPragramArray[k][5])){
										mapPOIQueryList.add(layerPragramArray[k]);
									}
								}
								programArray = new String[mapPOIQueryList.size()][layerPragramArray[0].length];
								mapPOIQueryList.toArray(programArray);
							}
							mapMenuList.add(new MenuNode(mapMenuArray[n][0],mapMenuArray[n][2], programArray));
						}
					}
					menuArray = new MenuNode[mapMenuList.size()];
					mapMenuList.toArray(menuArray);
				}
				layerNode[j].setMenuNode(menuArray);
			
				
				
				// The chart array is never null; a layer with no charts gets a zero-length array.
				ArrayList<String[]> chartList = new ArrayList<String[]>();
				for (int k = 0; k < mapLayerChart.length; k++) {
					if (layerArray[1].equals(mapLayerChart[k][0])) {
						chartList.add(mapLayerChart[k]);
					}
				}
				ChartNode[] chartNode = new ChartNode[chartList.size()];
				for (int k = 0; k < chartList.size(); k++) {
					String[] chartArray = chartList.get(k);
					// index_id has no empty check, so it must be numeric here or
					// NumberFormatException ends the load.
					int indexId = Integer.parseInt(chartArray[1]);
					chartNode[k] = new ChartNode(indexId, chartArray[2],
							chartArray[3], chartArray[4]);
				}
				layerNode[j].setChartNode(chartNode);
			}
			// A group is created even when it has no layers.
			groupNodeArray[i] = new GroupNode(mapGroupArray[i][0],
					mapGroupArray[i][1], layerNode);
		}
	}

	/**
	 * Returns the map settings, a flat list of all layers (each tagged with its group id and
	 * name), the edit layers, and the POIs. Any exception is printed and swallowed. If it happens
	 * after webMapJSON is created, the caller gets the partly filled object; if it happens before,
	 * the caller gets null.
	 */
	public JSONObject getJSON(Lanbeza lanbeza) {

		JSONObject webMapJSON = null;
		try {
			String userId = lanbeza.getSession().uid;
			// Each search facet is resolved against this platform connection and not against the
			// one used to load the map.
			Connection conPlat = ObjectManager.getConnection("plat");
			QueryExtendFactory  queryEF = QueryExtendFactory.getInstance();
			webMapJSON = new JSONObject("{}");
			webMapJSON.put("mapTitle", mapTitle);
			webMapJSON.put("dataLink", dataLink);
			webMapJSON.put("centerX", centerX);
			webMapJSON.put("centerY", centerY);
			webMapJSON.put("scale", scale);
			webMapJSON.put("mapUrl", mapUrl);
			webMapJSON.put("satUrl", satUrl);
			webMapJSON.put("satTransUrl", satTransUrl);
			webMapJSON.put("terrainUrl", terrainUrl);
			webMapJSON.put("mapType", mapType);
			webMapJSON.put("boundType", boundType);
			webMapJSON.put("minX", minX);
			webMapJSON.put("minY", minY);
			webMapJSON.put("maxX", maxX);
			webMapJSON.put("maxY", maxY);
			webMapJSON.put("saveState", saveState);
			webMapJSON.put("default3d",default3d);
			webMapJSON.put("centerMode",centerMode);
			JSONObject groupJSON = new JSONObject("{}");
			int layerNum = 0;
			JSONArray groupJSONArray = new JSONArray();
			// Groups are flattened: every layer becomes one entry tagged with its group, so
			// totalCount equals the number of layer entries.
			for (int i = 0; i < groupNodeArray.length; i++) {
				LayerNode[] layerNode = groupNodeArray[i].getLayerNode();
				for (int j = 0; j < layerNode.length; j++) {
					// One query-extension lookup and one facet call per layer; the facet depends
					// on the caller's lanbeza, so the JSON can differ per user.
					QueryExtend QE = queryEF.getQueryExtend(conPlat, layerNode[j].getQueryId());
					QuerySearch qs = QE.getQuerySearch(conPlat);
					JSONObject searchFacet = qs.getSearchFacet(lanbeza,conPlat);
					
					JSONObject subItemJSON = new JSONObject("{}");
					subItemJSON.put("groupid", groupNodeArray[i].getGroupId());
					subItemJSON.put("groupname", groupNodeArray[i].getGroupName());
					subItemJSON.put("objectId",layerNode[j].getObjectId());
					subItemJSON.put("logicName", layerNode[j].getLogicName());
					subItemJSON.put("layerName", layerNode[j].getName());
					subItemJSON.put("layerType", layerNode[j].getLayerType());
					subItemJSON.put("queryId", layerNode[j].getQueryId());
					subItemJSON.put("minScale",layerNode[j].getMinScale());
					subItemJSON.put("maxScale", layerNode[j].getMaxScale());
					subItemJSON.put("hasAttribute",layerNode[j].hasAttribute());
					subItemJSON.put("chartType", layerNode[j].getChartType());
					subItemJSON.put("opacity", layerNode[j].getOpacity());
					subItemJSON.put("seq", layerNode[j].getSeq());					
					subItemJSON.put("searchId", layerNode[j].getSearchId());
					subItemJSON.put("onDefault",layerNode[j].isDefault());
					subItemJSON.put("searchFacet", searchFacet);
					
					MenuNode[] MNArray = layerNode[j].getMenuNode();
					JSONArray menuJSONArray = new JSONArray();
					// A null menu array still produces an empty "menu" array, so the key is
					// present on every layer.
					if(MNArray!=null){
						for(int k = 0;k < MNArray.length;k++){
							JSONObject mJSON = new JSONObject("{}");
							mJSON.put("menuId", MNArray[k].getMenuId());
							mJSON.put("menuName", MNArray[k].getMenuName());
							menuJSONArray.put(mJSON);
						}
					}
					subItemJSON.put("menu", menuJSONArray);
					groupJSONArray.put(subItemJSON);
					layerNum++;
				}
			}
			groupJSON.put("totalCount", layerNum);
			groupJSON.put("layers", groupJSONArray);
			webMapJSON.put("group", groupJSON);
			
			
			// Edit entries carry neither a search facet nor menus.
			JSONArray editJSONArray = new JSONArray();
			for (int i = 0; i < editNodeArray.length; i++) {
				JSONObject itemJSON = new JSONObject("{}");
				itemJSON.put("objectId", editNodeArray[i].getObjectId());
				itemJSON.put("name", editNodeArray[i].getName());
				itemJSON.put("logicName", editNodeArray[i].getLogicName());
				itemJSON.put("layerType", editNodeArray[i].getLayerType());				
				itemJSON.put("minScale", editNodeArray[i].getMinScale());
				itemJSON.put("maxScale", editNodeArray[i].getMaxScale());
				itemJSON.put("storeType", editNodeArray[i].getStoreType());
				itemJSON.put("isDefault", editNodeArray[i].isDefault());
				editJSONArray.put(itemJSON);
			}
			webMapJSON.put("EDIT", editJSONArray);

			JSONArray poiJSONArray = new JSONArray();
			// POIs repeat the layer flow: a facet per POI plus a menu list that is empty when
			// there are no menus.
			for (int i = 0; i < poiNodeArray.length; i++) {
				QueryExtend QE = queryEF.getQueryExtend(conPlat, poiNodeArray[i].getQueryId());
				QuerySearch qs = QE.getQuerySearch(conPlat);
				JSONObject searchFacet = qs.getSearchFacet(lanbeza,conPlat);
				JSONObject itemJSON = new JSONObject("{}");
				itemJSON.put("objectId", poiNodeArray[i].getObjectId());
				itemJSON.put("name", poiNodeArray[i].getName());
				itemJSON.put("logicName", poiNodeArray[i].getLogicName());
				itemJSON.put("layerType", poiNodeArray[i].getLayerType());
				itemJSON.put("minScale", poiNodeArray[i].getMinScale());
				itemJSON.put("maxScale", poiNodeArray[i].getMaxScale());
				itemJSON.put("isDefault", poiNodeArray[i].isDefault());
				itemJSON.put("searchId", poiNodeArray[i].getSearchId());
				itemJSON.put("storeType", poiNodeArray[i].getStoreType());
				itemJSON.put("searchFacet", searchFacet);
				
				
				MenuNode[] MNArray = poiNodeArray[i].getMenuNode();
				JSONArray menuJSONArray = new JSONArray();
				if(MNArray!=null){
					for(int k = 0;k < MNArray.length;k++){
						JSONObject mJSON = new JSONObject("{}");
						mJSON.put("menuId", MNArray[k].getMenuId());
						mJSON.put("menuName", MNArray[k].getMenuName());
						menuJSONArray.put(mJSON);
					}
				}
				itemJSON.put("menu", menuJSONArray);
				poiJSONArray.put(itemJSON);
			}
			webMapJSON.put("POI", poiJSONArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return webMapJSON;
	}

	public String getMapTitle() {
		return mapTitle;
	}

	public String getDataLink() {
		return dataLink;
	}

	public float getCenterX() {
		return centerX;
	}

	public float getCenterY() {
		return centerY;
	}

	public String getMapUrl() {
		return mapUrl;
	}

	public String getSatUrl() {
		return satUrl;
	}

	public String getSatTransUrl() {
		return satTransUrl;
	}

	public int getScale() {
		return scale;
	}

	// Bounds are widened by 10% on each side.
	public float getMinX() {
		// For example, minX -10 gives -11 and minX 100 gives 90; a bound of 0 stays 0, since the
		// margin is 10% of its absolute value.
		return minX - Math.abs(minX) * 0.1F;
	}

	public float getMinY() {
		return minY - Math.abs(minY) * 0.1F;
	}

	public float getMaxX() {
		return maxX + Math.abs(maxX) * 0.1F;
	}

	public float getMaxY() {
		return maxY + Math.abs(maxY) * 0.1F;
	}

	public String getMapType() {
		return mapType;
	}

	public String getBoundType() {
		return boundType;
	}

	/**
	 * Returns the live array; after a reload this field points to a new array, so callers holding
	 * the old one keep the old nodes.
	 */
	public GroupNode[] getGroupNode() {
		return groupNodeArray;

	}
	public POINode[] getPoiNode() {
		return poiNodeArray;
	
	}
	public EDITNode[] getPoiEditNode(){
		return editNodeArray;
	}

	public String getTerrainUrl() {
		return terrainUrl;
	}

	public void setTerrainUrl(String terrainUrl) {
		this.terrainUrl = terrainUrl;
	}

	public boolean isSaveState() {
		return saveState;
	}

	public void setSaveState(boolean saveState) {
		this.saveState = saveState;
	}

	/**
	 * Returns the raw default_3d string, which is null when that column was empty.
	 */
	public String isDefault3d() {
		return default3d;
	}

	public void setDefault3d(String default3d) {
		this.default3d = default3d;
	}

	public String getCenterMode() {
		return centerMode;
	}

	public void setCenterMode(String centerMode) {
		this.centerMode = centerMode;
	}

}
