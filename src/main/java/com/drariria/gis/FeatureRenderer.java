/*
 * Turns the rows of one web-map layer's query into KML placemarks with their styles: polygons,
 * line strings or point markers. The constructor finds the layer node by object id in the web map,
 * copies its column names, style and store type, and builds the query's condition map from the
 * import conditions plus the JSON search in the request's "query" value. The bounds fields are
 * filled by resetMinMax followed by either setMinMax overload. Each list method then writes the
 * bounds into the condition map as leftX, leftY, rightX and rightY before running the query on the
 * layer's named connection. Each list method returns a PlaceMarkerSet holding the placemarks plus
 * style maps keyed "style" followed by a style index, which the placemarks reference as
 * "#style<n>".
 */
package com.drariria.gis;

import com.esri.mo2.cs.geod.CoordinateSystem;
import com.esri.mo2.cs.geod.CoordinateTransformation;
import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.gis.kml.AltitudeModeEnum;
import com.drariria.gis.kml.ColorModeEnum;
import com.drariria.gis.kml.IconStyle;
import com.drariria.gis.kml.LabelStyle;
import com.drariria.gis.kml.LineString;
import com.drariria.gis.kml.LineStyle;
import com.drariria.gis.kml.LinearRing;
import com.drariria.gis.kml.Placemark;
import com.drariria.gis.kml.Point;
import com.drariria.gis.kml.PolyStyle;
import com.drariria.gis.kml.Polygon;
import org.json.JSONObject;
import com.tallelio.query.ColumnNode;
import com.tallelio.query.Query;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/**
 * One instance serves one layer of one map; the query, condition map and bounds are shared by the
 * list methods, and each of them adds the bounds to the same condition map.
 */
public class FeatureRenderer {

	private CoordinateSystem zgfCS;                              //zgf 地理坐标系
	private CoordinateSystem mapCS;                              //webmap 地理坐标系			
	private CoordinateTransformation trans = null;               //坐标转换

	private ArrayList polygonList = new ArrayList();             //区域图形数组
	private ArrayList polylineList = new ArrayList();            //多段线数组
	private ArrayList textList = new ArrayList();				 //名称标注
	private ArrayList markerList = new ArrayList();              //图标数组  

	//图层范围
	private float gpXMin;
	private float gpXMax;
	private float gpYMin;
	private float gpYMax;
	
	private WebMap webMap;                                       //网络地图
	private MapStyle poiStyle = null;	                         //专题图样式列表                
	/**
	 * Maps a style-column value, or the key "any", to a style index held as a string. Each list
	 * method replaces it with the layer style's hash when a style is set; otherwise it stays empty
	 * and every placemark gets style0.
	 */
	private HashMap indexHash = new HashMap();
	/**
	 * Replaced in the constructor by the node's query id; it also keys the lookups of each export
	 * column's table.column name.
	 */
	private String queryId = "0";                                //图层关联查询Id
	private String dataCol = "";                                 //空间数据列
	private String exportCol = "";                               //导出数据列
	private String nameCol = "";                                 //显示名称列
	private String styleCol = "";                                //样式列
	private String layerType = "";                               //图层类型
	private String POIName = "";                                 //图层名称
	private String POITitle = "";                                //图层别名
	private Query query;                                         //图层查询QueryEntity
	private Map paramMap;                                        //查询条件
	private boolean defaultLayer = false;                        //默认图层
	private String searchId = "";                                //searchId
	/**
	 * Only the value "1" is tested: getPolyMarkerList then reads points from latitude and
	 * longitude columns instead of computing centroids of a geometry column.
	 */
	private String storeType = "";                               //存储方式
	/**
	 * Name of the connection the layer query runs on, taken from the query extension and resolved
	 * through jt.getConnection in each query method.
	 */
	private String conString = "";                               //连接名称
	private QueryExtend QE;                                      //查询扩展
	
	private String mapId = "";
	private String layer = "";

	/**
	 * layerMethod "POI" selects among the map's POI nodes, and any other value selects among its
	 * edit nodes; the node's object id must equal layer.
	 */
	public FeatureRenderer(Lanbeza jt, Connection conPlat, String mapId,
			String layer, String layerMethod) {

		webMap = WebMapFactory.getInstance().getWebMap(conPlat, mapId);
		this.mapId = mapId;
		this.layer = layer;

		//图层属性
		if (layerMethod.equals("POI")) {		
			POINode[] poiNode = webMap.getPoiNode();
			POINode currentPOINode = null;
			for (int i = 0; i < poiNode.length; i++) {
				// No break here, so if several POI nodes share the id, the last one is used, while
				// the edit-node loop below stops at the first match.
				if(poiNode[i].getObjectId().equals(layer)){
					currentPOINode = poiNode[i];
				}
			}
			queryId = currentPOINode.getQueryId();
			dataCol = currentPOINode.getDataColumn();
			exportCol = currentPOINode.getExpItem();
			nameCol = currentPOINode.getNameColumn();
			styleCol = currentPOINode.getStyleColumn();
			layerType = currentPOINode.getLayerType();
			POIName = currentPOINode.getName();
			POITitle = currentPOINode.getLogicName();
			poiStyle = currentPOINode.getPOIStyle();
			defaultLayer = currentPOINode.isDefault();
			searchId = currentPOINode.getSearchId();
			storeType = currentPOINode.getStoreType();
		} else {
			EDITNode[] editNode = webMap.getPoiEditNode();
			EDITNode currentEDITNode = null;
			for (int i = 0; i < editNode.length; i++) {
				if(editNode[i].getObjectId().equals(layer)){
					currentEDITNode = editNode[i];
					break;
				}
			}
			queryId = currentEDITNode.getQueryId();
			dataCol = currentEDITNode.getDataColumn();
			exportCol = currentEDITNode.getExpItem();
			nameCol = currentEDITNode.getNameColumn();
			styleCol = currentEDITNode.getStyleColumn();
			layerType = currentEDITNode.getLayerType();
			POIName = currentEDITNode.getName();
			POITitle = currentEDITNode.getLogicName();
			poiStyle = currentEDITNode.getPOIStyle();
			defaultLayer = currentEDITNode.isDefault();
			// Edit nodes set no search id, so their placemarks carry the empty search_id the field
			// starts with.
			storeType = currentEDITNode.getStoreType();
		}

		//查询信息
		QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
		QE = queryEF.getQueryExtend(conPlat, queryId);
		query = QE.getQuery();
		// The import conditions come first; the search below is layered on top of this map, and if
		// anything in it throws, this map is kept as it is.
		paramMap = QE.getQueryImportCondition(jt, conPlat, queryId
				+ "");
		conString = QE.getConnectString();
		try {
			String retQuery = jt.getStr("query");
			// An empty request value becomes an empty JSON object, so the JSON parse does not fail
			// on it.
			if (retQuery.equals("")) {
				retQuery = "{}";
			}
			JSONObject searchJson = new JSONObject(retQuery);
			paramMap = QueryExtend.getQuerySearchCondition(jt, conPlat, query,
					paramMap, searchJson);
		} catch (Exception e) {

		}
	}

	public String getPOIName() {
		return POIName;
	}

	public String getPOITitle() {
		return POITitle;
	}
	
	public String getLayerType() {
		return layerType;
	}

	public CoordinateSystem getZgfCS() {
		return zgfCS;
	}

	public CoordinateSystem getMapCS() {
		return mapCS;
	}
	
	/**
	 * The only place mapCS is set; getMapCS returns it unchanged.
	 */
	public void coordinateSystemChanged(CoordinateSystem coordinateSystem) {
		this.mapCS = coordinateSystem;
	}

	/**
	 * Seeds the bounds with inverted extremes so the first point or box compared replaces all
	 * four. The fields otherwise start at 0, which would keep 0 inside every box. Example: after a
	 * reset, setMinMax(3, 7) gives min and max X of 3 and min and max Y of 7.
	 */
	public void resetMinMax() {
		gpXMin = Float.MAX_VALUE;
		gpYMin = Float.MAX_VALUE;
		gpXMax = -Float.MAX_VALUE;
		gpYMax = -Float.MAX_VALUE;		
	}

	/**
	 * Widens the bounds to include one point; each axis is compared on its own, and a point
	 * already inside the box changes nothing.
	 */
	public void setMinMax(float x, float y) {
		if (x < gpXMin) {
			gpXMin = x;
		}
		if (x > gpXMax) {
			gpXMax = x;
		}
		if (y < gpYMin) {
			gpYMin = y;
		}
		if (y > gpYMax) {
			gpYMax = y;						
		}
	}

	public float getMinX() {
		return gpXMin;
	}

	public float getMaxX() {
		return gpXMax;
	}

	public float getMinY() {
		return gpYMin;
	}

	public float getMaxY() {
		return gpYMax;
	}

	//设置大图范围
	public void setMinMax(Lanbeza jt, Connection conPlat) {

		// Widens the current bounds by the minimum bounding rectangle of every row's geometry,
		// read from the full layer query with the current condition map; call resetMinMax first.
		// The geometry column is the last title equal to dataCol, or column 0 if none matches.
		String[] title = query.getCells();
		Connection conTemp = jt.getConnection(conString);
		String sql = query.parseSql(conPlat, query.getCells(), paramMap);
		Object[][] polyObject = conTemp.getLarges(sql, null);
		int dataIndex=0;
		for(int i=0;i<title.length;i++){
			if(title[i].equals(dataCol)){
				dataIndex = i;
			}
		}
		for (int i = 0; i < polyObject.length; i++) {
			try{
				STRUCT st = (STRUCT)polyObject[i][dataIndex];
				JGeometry lineGeom = JGeometry.load(st);
				// For two-dimensional geometry the MBR is minX, minY, maxX, maxY, hence indexes 0
				// and 2 for X and 1 and 3 for Y; the doubles are narrowed to float before
				// comparing.
				double[] boundary = lineGeom.getMBR();
				if((float)boundary[0]<gpXMin)
				{
					gpXMin=(float)boundary[0];
				}
				if((float)boundary[2]>gpXMax)
				{
					gpXMax=(float)boundary[2];
				}
				if((float)boundary[1]<gpYMin)
				{
					gpYMin=(float)boundary[1];				}
				if((float)boundary[3]>gpYMax)
				{
					gpYMax=(float)boundary[3];				}

			}catch(Exception e){
				// A row whose value is not a loadable STRUCT is printed and skipped, leaving the
				// bounds as they were.
				e.printStackTrace();
			}
		}
	}
	
	//区域数据点阵
	public PlaceMarkerSet getPolygonList(Lanbeza jt, Connection conPlat) {
		
		// expTab ends as the object id of the table of the last export column matched; expItem
		// collects the bare column names of all matched export columns, comma-joined.
		String expTab = "";
		String expItem = "";

		//查询项
		String[] title = query.getCells();                          //查询字段
		query.getColumnNode();                                      //字段属性 
		// Split on commas only; each item is matched exactly against the query titles below, so
		// spaces around a comma stop a match.
		String[] exportItem = exportCol.split(",");						                //导出字段	

		// The bounds go into the condition map before parseSql, so the box must already be set by
		// resetMinMax and setMinMax.
		paramMap.put("leftX", gpXMin);   
		paramMap.put("leftY", gpYMin);   
		paramMap.put("rightX", gpXMax);  
		paramMap.put("rightY", gpYMax);  

		Connection conTemp = jt.getConnection(conString);			

		ArrayList<Placemark> placeMarkerList = new ArrayList<Placemark>();
		HashMap<String,PolyStyle> polyStyleMap = new HashMap<String,PolyStyle>(); 
		HashMap<String,LabelStyle> labelStyleMap = new HashMap<String,LabelStyle>(); 
		HashMap<String,LineStyle> lineStyleMap = new HashMap<String,LineStyle>(); 

		if(poiStyle!=null){
			// Every style array is read at the same position i as the index array, so each must be
			// at least as long as it.
			int[] indexArray = poiStyle.getIndex();
			indexHash = poiStyle.getIndexHash();
			String[] baseColorArray = poiStyle.getBaseColor();
			String[] strokeColorArray = poiStyle.getStrockColor();
			String[] weightArray = poiStyle.getWeight();
			String[] opacityArray = poiStyle.getOpacity();
			String[] foreColorArray = poiStyle.getForeColor();
			String[] fillTypeArray = poiStyle.getFillType();
			String[] fillImageArray = poiStyle.getFillImage();
			String[] fontArray = poiStyle.getLabelFont();
			String[] fontSizeArray = poiStyle.getLabelFontSize();
			String[] fontColorArray = poiStyle.getLabelFontColor();

			if(indexArray.length>0){
				for(int i=0;i<indexArray.length;i++){
					// Without an opacity value the alpha is "55". Otherwise alpha is (100 -
					// opacity) / 100 of 255, truncated and written in hex: 30 gives 0.7 * 255 =
					// 178.5, truncated to 178, which is "b2"; 100 gives 0, written "0".
					String opacityString = "55";
					if(!opacityArray[i].equals("")){
						float opacity = Float.parseFloat(opacityArray[i]);
						int alpha = (int)(((100-opacity)/100)*255);
						opacityString = Integer.toHexString(alpha)+"";
					}

					// Pads a one-digit hex alpha to two digits so the colour keeps eight digits,
					// e.g. "0" becomes "00".
					opacityString=(opacityString.length()<2)? ('0'+opacityString):opacityString;

					String styleString = "style"+indexArray[i];

					//样式
					String strokeColor = strokeColorArray[i];
					strokeColor = strokeColor.replaceAll("#", "");
					// KML colours are aabbggrr, so the #RRGGBB value has its byte pairs reversed
					// and the alpha put in front. For example, "#336699" becomes "996633" and,
					// with alpha "b2", "b2996633". At least six characters must remain after the
					// hash is removed, or substring throws.
					strokeColor = strokeColor.substring(4, 6)+strokeColor.substring(2, 4)+strokeColor.substring(0, 2);
					strokeColor = opacityString+strokeColor;
					LineStyle lineStyle = new LineStyle();
					lineStyle.setColor(strokeColor);


					// An empty weight gives a line width of 2.
					if(!weightArray[i].equals("")){
						lineStyle.setWidth(Double.parseDouble(weightArray[i]));
					}else{
						lineStyle.setWidth(2);
					}
					lineStyle.setColorMode(ColorModeEnum.normal);
					lineStyleMap.put(styleString, lineStyle);

					PolyStyle polyStyle = new PolyStyle();
					polyStyle.setFill(true);
					String baseColor = baseColorArray[i];
					baseColor = baseColor.replaceAll("#", "");
					baseColor = baseColor.substring(4, 6)+baseColor.substring(2, 4)+baseColor.substring(0, 2);
					baseColor = opacityString+baseColor;
					polyStyle.setColor(baseColor);
					// Only the fill type "color" sets the colour mode; any other type takes this
					// entry's fill image and fore colour instead, while the base colour stays set.
					if(fillTypeArray[i].equals("color")){
						polyStyle.setColorMode(ColorModeEnum.normal);
					}else{
						polyStyle.setImageUrl(fillImageArray[i]);
						polyStyle.setForeColor(foreColorArray[i]);
					}
					polyStyleMap.put(styleString, polyStyle);

					// A label style is made only when a font colour is given; its alpha is always
					// ff, and the font size must then parse as an integer.
					if(!fontColorArray[i].equals("")){
						String fontColor = fontColorArray[i].replaceAll("#", "");
						fontColor = fontColor.substring(4, 6)+fontColor.substring(2, 4)+fontColor.substring(0, 2);
						fontColor = "ff"+fontColor;
						LabelStyle labelStyle = new LabelStyle(fontColor,ColorModeEnum.normal,1.0,fontArray[i],Integer.parseInt(fontSizeArray[i]),"normal");
						labelStyleMap.put(styleString, labelStyle);
					}
				}
			}	
		}else{
			// Without a layer style only the fallback style0 is built; indexHash is never replaced
			// in that case, so it stays empty and every row uses style0.
			String styleString = "style0";
			LineStyle lineStyle = new LineStyle();
			lineStyle.setColor("7f0000ff");
			lineStyle.setWidth(2);
			lineStyle.setColorMode(ColorModeEnum.normal);
			lineStyleMap.put(styleString,lineStyle);

			PolyStyle polyStyle = new PolyStyle();
			polyStyle.setColor("ff0000cc");
			polyStyle.setFill(true);
			polyStyle.setFill(true);
			polyStyle.setColorMode(ColorModeEnum.normal);
			polyStyleMap.put(styleString,polyStyle);
		}

		String sql = query.parseSql(conPlat, query.getCells(), paramMap);   
		System.out.println(conTemp.getName()+"@@@@@@@@@@@@@@@@@@@@@@@@");
		System.out.println(sql);
		
		// Every null cell becomes an empty string so the toString calls below do not meet a null;
		// the width of row 0 is used for every row.
		Object[][] polyObject = conTemp.getLarges(sql,null);

		for(int i=0;i<polyObject.length;i++){
			for(int j=0;j<polyObject[0].length;j++){
				if(polyObject[i][j]==null){
					polyObject[i][j]="";
				}
			}
		}

		// Each index is the last title equal to its column name; a column that is not found leaves
		// index 0, so that role reads the first column.
		int dataIndex=0;
		int nameIndex=0;
		int exportIndex=0;
		int styleIndex=0;
		ArrayList dataList = new ArrayList();
		
		for(int i=0;i<title.length;i++){
			if(title[i].equals(dataCol)){
				dataIndex = i;
			}
			if(title[i].equals(nameCol)){
				nameIndex = i;
			}
			
			if(title[i].equals(styleCol)){
				styleIndex = i;
			}			
			
			for(int j=0;j<exportItem.length;j++){
				if(title[i].equals(exportItem[j])){    
					// The export title is resolved to a dotted name. The part before the last dot
					// names the metadata table, whose object id becomes expTab, and the part after
					// it is the column added to expItem. The name must contain a dot for these
					// substrings.
					String finalItem = QueryExtend.getFinalItem(conPlat, queryId, exportItem[j]);
					int lastDot = finalItem.lastIndexOf(".");
					String tabName = finalItem.substring(0,lastDot);
					MetaTable mt = MetaFactory.getObjectWithFullName(tabName);
					expTab = mt.getObjectId()+"";
					String tabItem = finalItem.substring(lastDot+1);
					expItem+=","+tabItem;
					// The title position is kept as a string so each row's export values are read
					// from the same columns.
					dataList.add(i+"");
				}				
			}		
		}

		String[] exportDataArray = new String[dataList.size()];
		dataList.toArray(exportDataArray);
		
		// Drops the leading comma left by the joining above.
		if(expItem.length()>0){
			expItem = expItem.substring(1);					
		}

		for (int i = 0; i < polyObject.length; i++) {			
			
			String styleType = "style0";
			// The row's style value picks a style index from indexHash, else the "any" entry, else
			// 0; e.g. a value mapped to "2" makes the placemark use "#style2". If no style of that
			// name was built, the returned maps hold none for it.
			if(indexHash.size()>0){
				int styleId = 0;
				if(indexHash.containsKey(polyObject[i][styleIndex].toString())){
					styleId = Integer.parseInt((String)indexHash.get(polyObject[i][styleIndex].toString()));
				}else if(indexHash.containsKey("any")){
					styleId = Integer.parseInt((String)indexHash.get("any"));
				}
				styleType = "style"+styleId;
			}			
			
			try{				
				String exportData = "";
				// Export values are joined with "::" in column order, e.g. "12::A"; with no export
				// columns the string stays empty.
				for(int j=0;j<exportDataArray.length;j++){
					int columnIndex = Integer.parseInt(exportDataArray[j]);
					if(j==0){
						exportData = polyObject[i][columnIndex].toString();
					}else{
						exportData = exportData+"::"+polyObject[i][columnIndex].toString();
					}
				}
				
					STRUCT st = (STRUCT)polyObject[i][dataIndex];
					JGeometry lineGeom = JGeometry.load(st);
					// Each element's ordinates come back as one flat double array; element 0
					// becomes the outer boundary and every later element an inner ring.
					Object[] elementArray = lineGeom.getOrdinatesOfElements();
					LinearRing linearRing = new LinearRing();
					ArrayList<LinearRing> innerList = new ArrayList<LinearRing>();

					for(int k=0; k<elementArray.length;k++){
						if(k==0){
							double[] dataArray = (double[])elementArray[k];
							double[] cordArray = new double[2];
							ArrayList<Point> pointList = new ArrayList<Point>();
							for(int j=0;j<dataArray.length;j++){
								// Ordinates are read as x, y pairs: an even index holds x, and
								// each odd index completes a point, so [1, 2, 3, 4] gives (1, 2)
								// and (3, 4); a trailing unpaired value is dropped.
								if(j%2==0){
									cordArray[0]=dataArray[j];
								}else if(j%2==1){
									cordArray[1]=dataArray[j];
								}							

								if(j%2==1){
									pointList.add(new Point(cordArray[0],cordArray[1]));
								}
							}
							linearRing.setTessellate(false);
							linearRing.setExtrude(false);
							linearRing.setCoordinates(pointList);
						}else{
							LinearRing innerRing = new LinearRing();
							double[] dataArray = (double[])elementArray[k];
							double[] cordArray = new double[2];
							ArrayList<Point> pointList = new ArrayList<Point>();
							for(int j=0;j<dataArray.length;j++){
								if(j%2==0){
									cordArray[0]=dataArray[j];
								}else if(j%2==1){
									cordArray[1]=dataArray[j];
								}							

								if(j%2==1){
									pointList.add(new Point(cordArray[0],cordArray[1]));
								}
							}
							innerRing.setTessellate(false);
							innerRing.setExtrude(false);
							innerRing.setCoordinates(pointList);
							innerList.add(innerRing);
						}
					}

					Polygon polygon = new Polygon();
					polygon.setTessellate(false);
					polygon.setExtrude(false);
					polygon.setAltitudeMode(AltitudeModeEnum.clampToGround);
					polygon.setOuterBoundary(linearRing);
					polygon.setInnerBoundaries(innerList);
					
					Placemark placemark = new Placemark();
					placemark.setGeometry(polygon);
					placemark.setStyleUrl("#"+styleType);
					placemark.setName(polyObject[i][nameIndex].toString());
					
					// The attribute tags are written with escaped angle brackets, so they arrive
					// as text in the description; the export values appear twice, as export_data
					// and data_id.
					String desc = "&lt;layer&gt;"+layer+"&lt;/layer&gt;"+
					"&lt;tab_id&gt;"+expTab+"&lt;/tab_id&gt;"+
					"&lt;export_item&gt;"+expItem+"&lt;/export_item&gt;"+
					"&lt;export_data&gt;"+exportData+"&lt;/export_data&gt;"+	
					"&lt;data_id&gt;"+exportData+"&lt;/data_id&gt;"+	
					"&lt;map_id&gt;"+mapId+"&lt;/map_id&gt;"+	
					"&lt;search_id&gt;"+searchId+"&lt;/search_id&gt;";
					
					placemark.setDescription(desc);
					placeMarkerList.add(placemark);
				
			}catch(Exception e){
				// A row whose geometry or values fail is printed and left out, and the other rows
				// are still returned.
				e.printStackTrace();
			}
		}
		return new PlaceMarkerSet(placeMarkerList, polyStyleMap, lineStyleMap, labelStyleMap);
	}
	
	//线数据点阵
	public PlaceMarkerSet getLinearStringList(Lanbeza jt, Connection conPlat) {
	
		// Follows the same steps as getPolygonList, but builds only line and label styles and
		// emits one LineString per row.
		String expTab = "";
		String expItem = "";

		//查询项
		String[] title = query.getCells();                          //查询字段
		query.getColumnNode();                                      //字段属性 
		String[] exportItem = exportCol.split(",");						                //导出字段	

		paramMap.put("leftX", gpXMin);   
		paramMap.put("leftY", gpYMin);   
		paramMap.put("rightX", gpXMax);  
		paramMap.put("rightY", gpYMax);  

		Connection conTemp = jt.getConnection(conString);			

		ArrayList<Placemark> placeMarkerList = new ArrayList<Placemark>();
		HashMap<String,LineStyle> lineStyleMap = new HashMap<String,LineStyle>(); 
		HashMap<String,LabelStyle> labelStyleMap = new HashMap<String,LabelStyle>(); 

		if(poiStyle!=null){
			int[] indexArray = poiStyle.getIndex();
			indexHash = poiStyle.getIndexHash();
			String[] baseColorArray = poiStyle.getBaseColor();
			String[] weightArray = poiStyle.getWeight();
			String[] opacityArray = poiStyle.getOpacity();
			String[] fontArray = poiStyle.getLabelFont();
			String[] fontSizeArray = poiStyle.getLabelFontSize();
			String[] fontColorArray = poiStyle.getLabelFontColor();

			if(indexArray.length>0){
				for(int i=0;i<indexArray.length;i++){
					String baseColor = baseColorArray[i];
					baseColor = baseColor.replaceAll("#", "");
					// Here the base colour sets the line colour; it is reversed to bbggrr first,
					// and the alpha is put in front once it is known.
					baseColor = baseColor.substring(4, 6)+baseColor.substring(2, 4)+baseColor.substring(0, 2);

					String opacityString = "55";
					if(!opacityArray[i].equals("")){
						float opacity = Float.parseFloat(opacityArray[i]);
						int alpha = (int)(((100-opacity)/100)*255);
						opacityString = Integer.toHexString(alpha)+"";
					}

					opacityString=(opacityString.length()<2)? ('0'+opacityString):opacityString;

					baseColor = opacityString+baseColor;

					String styleString = "style"+indexArray[i];
					LineStyle lineStyle = new LineStyle();
					lineStyle.setColor(baseColor);

					// An empty weight gives width 2, as in the polygon styles.
					if(weightArray[i].equals("")){
						lineStyle.setWidth(2);
					}else{
						lineStyle.setWidth(Double.parseDouble(weightArray[i]));
					}
					lineStyle.setColorMode(ColorModeEnum.normal);

					lineStyleMap.put(styleString, lineStyle);

					if(!fontColorArray[i].equals("")){
						String fontColor = fontColorArray[i].replaceAll("#", "");
						fontColor = fontColor.substring(4, 6)+fontColor.substring(2, 4)+fontColor.substring(0, 2);
						fontColor = "ff"+fontColor;
						LabelStyle labelStyle = new LabelStyle(fontColor,ColorModeEnum.normal,1.0,fontArray[i],Integer.parseInt(fontSizeArray[i]),"normal");
						labelStyleMap.put(styleString, labelStyle);
					}
				}
			}
		}else{
			String styleString = "style0";
			LineStyle lineStyle = new LineStyle();
			// This fallback style is the only one in the file given an id.
			lineStyle.setId(styleString);
			lineStyle.setColor("7f0000ff");
			lineStyle.setWidth(2);
			lineStyle.setColorMode(ColorModeEnum.normal);
			lineStyleMap.put(styleString,lineStyle);
		}
		
		String sql = query.parseSql(conPlat, query.getCells(), paramMap);   
		Object[][] lineObject = conTemp.getLarges(sql,null);
		
		// Nulls become empty strings, as in getPolygonList, so the name and style lookups can call
		// toString.
		for(int i=0;i<lineObject.length;i++){
			for(int j=0;j<lineObject[0].length;j++){
				if(lineObject[i][j]==null){
					lineObject[i][j]="";
				}
			}
		}

		int dataIndex=0;
		int nameIndex=0;
		int exportIndex=0;
		int styleIndex=0;
		ArrayList dataList = new ArrayList();
		for(int i=0;i<title.length;i++){
			if(title[i].equals(dataCol)){
				dataIndex = i;
			}
			if(title[i].equals(nameCol)){
				nameIndex = i;
			}
			
			if(title[i].equals(styleCol)){
				styleIndex = i;
			}

			for(int j=0;j<exportItem.length;j++){
				if(title[i].equals(exportItem[j])){    
					String finalItem = QueryExtend.getFinalItem(conPlat, queryId, exportItem[j]);
					int lastDot = finalItem.lastIndexOf(".");
					String tabName = finalItem.substring(0,lastDot);
					MetaTable mt = MetaFactory.getObjectWithFullName(tabName);
					expTab = mt.getObjectId()+"";
					String tabItem = finalItem.substring(lastDot+1);
					expItem+=","+tabItem;
					dataList.add(i+"");
				}				
			}		
		}

		String[] exportDataArray = new String[dataList.size()];
		dataList.toArray(exportDataArray);
		
		if(expItem.length()>0){
			expItem = expItem.substring(1);					
		}

		for (int i = 0; i < lineObject.length; i++) {
			
			String styleType = "style0";
			if(indexHash.size()>0){
				int styleId = 0;
				if(indexHash.containsKey(lineObject[i][styleIndex].toString())){
					styleId = Integer.parseInt((String)indexHash.get(lineObject[i][styleIndex].toString()));
				}else if(indexHash.containsKey("any")){
					styleId = Integer.parseInt((String)indexHash.get("any"));
				}
				styleType = "style"+styleId;
			}						
			
			try{
				
				String exportData = "";
				for(int j=0;j<exportDataArray.length;j++){
					int columnIndex = Integer.parseInt(exportDataArray[j]);
					if(j==0){
						exportData = lineObject[i][columnIndex].toString();
					}else{
						exportData = exportData+"::"+lineObject[i][columnIndex].toString();
					}
				}
				
					STRUCT st = (STRUCT)lineObject[i][dataIndex];
					JGeometry lineGeom = JGeometry.load(st);
					// getOrdinatesArray returns the ordinates of all elements in one array, so a
					// geometry with several elements becomes one continuous point list.
					double[] dataArray = lineGeom.getOrdinatesArray();
					double[] cordArray = new double[2];
					ArrayList<Point> pointList = new ArrayList<Point>();
					for(int j=0;j<dataArray.length;j++){
						if(j%2==0){
							cordArray[0]=dataArray[j];
						}else if(j%2==1){
							cordArray[1]=dataArray[j];
						}							

						if(j%2==1){
							pointList.add(new Point(cordArray[0],cordArray[1]));
						}
					}

					LineString lineString = new LineString();
					lineString.setTessellate(false);
					lineString.setExtrude(false);
					lineString.setCoordinates(pointList);

					Placemark placemark = new Placemark();
					placemark.setStyleUrl("#"+styleType);
					placemark.setGeometry(lineString);
					placemark.setName(lineObject[i][nameIndex].toString());					

					String desc =  "&lt;layer&gt;"+layer+"&lt;/layer&gt;"+
					"&lt;tab_id&gt;"+expTab+"&lt;/tab_id&gt;"+
					"&lt;export_item&gt;"+expItem+"&lt;/export_item&gt;"+
					"&lt;export_data&gt;"+exportData+"&lt;/export_data&gt;"+	
					"&lt;data_id&gt;"+exportData+"&lt;/data_id&gt;"+	
					"&lt;map_id&gt;"+mapId+"&lt;/map_id&gt;"+	
					"&lt;search_id&gt;"+searchId+"&lt;/search_id&gt;";
					
					placemark.setDescription(desc);
					placeMarkerList.add(placemark);

			}catch(Exception e){
				e.printStackTrace();
			}
		}

		// The line style map takes the place the polygon map had in getPolygonList, and the third
		// argument is null.
		return new PlaceMarkerSet(placeMarkerList, lineStyleMap, null, labelStyleMap);
	}
	
	//获取面要素中心点
	public PlaceMarkerSet getPolyMarkerList(Lanbeza jt, Connection conPlat) {

		// Builds one point placemark per row with icon and label styles. When storeType is not
		// "1", the point is the centroid of the geometry column computed in the database;
		// otherwise it is read from latitude and longitude columns.
		String expTab = "";
		String expItem = "";

		//查询项
		String[] title = query.getCells();                          //查询字段
		ColumnNode[] columnNode = query.getColumnNode();            //字段属性 
		String[] exportItem = exportCol.split(",");				    //导出字段	

		paramMap.put("leftX", gpXMin);   
		paramMap.put("leftY", gpYMin);   
		paramMap.put("rightX", gpXMax);  
		paramMap.put("rightY", gpYMax);  

		// The SQL is generated once here and used in both branches, with newlines removed before
		// it is nested or run.
		String sql = query.parseSql(conPlat, query.getCells(), paramMap);
		Connection conTemp = jt.getConnection(conString);			

		HashMap<String,IconStyle> iconStyleMap = new HashMap<String,IconStyle>(); 
		ArrayList<Placemark> placeMarkerList = new ArrayList<Placemark>();
		HashMap<String,LabelStyle> labelStyleMap = new HashMap<String,LabelStyle>();

		if(poiStyle!=null){
			indexHash = poiStyle.getIndexHash();
			int[] indexArray = poiStyle.getIndex();
			String[] iconArray = poiStyle.getIcon();
			String[] markerTypeArray = poiStyle.getMarkerType();
			String[] baseColorArray = poiStyle.getBaseColor();
			String[] opacityArray = poiStyle.getOpacity();
			String[] widthArray = poiStyle.getWeight();
			String[] heightArray = poiStyle.getHeight();			
			String[] fontArray = poiStyle.getLabelFont();
			String[] fontSizeArray = poiStyle.getLabelFontSize();
			String[] fontColorArray = poiStyle.getLabelFontColor();
			String[] modelArray = poiStyle.getModel();
			int[] pixelArray = poiStyle.getMinPixel();

			if(indexArray.length>0){
				for(int i=0;i<indexArray.length;i++){
					String styleString = "style"+indexArray[i];
					IconStyle iconStyle = new IconStyle();
					// The marker type "icon" uses an image fetched through the picture download
					// path with the encoded icon name, and only when a name is given. Any other
					// type sets that type and a colour converted as in the other styles.
					if(markerTypeArray[i].equals("icon")){
						if(!iconArray[i].equals("")){
							iconStyle.setIconHref("/pub/picdownload.jcp?meta_name="+encodeUrl(iconArray[i]));
						}				
					}else{
						String baseColor = baseColorArray[i];
						baseColor = baseColor.replaceAll("#", "");
						baseColor = baseColor.substring(4, 6)+baseColor.substring(2, 4)+baseColor.substring(0, 2);

						String opacityString = "55";
						if(!opacityArray[i].equals("")){
							float opacity = Float.parseFloat(opacityArray[i]);
							int alpha = (int)(((100-opacity)/100)*255);
							opacityString = Integer.toHexString(alpha)+"";
						}

						opacityString=(opacityString.length()<2)? ('0'+opacityString):opacityString;

						baseColor = opacityString+baseColor;

						iconStyle.setType(markerTypeArray[i]);
						iconStyle.setColor(baseColor);
					}
					
					if(!modelArray[i].equals("")){
						iconStyle.setModelHref(modelArray[i]);
					}
					// A minimum pixel size of 0 means none is set.
					if(pixelArray[i]!=0){
						iconStyle.setMinPixel(pixelArray[i]);
					}					

					iconStyle.setScale(1.0);
					// When only a width is given, the offsets X and Y are set to 0.0; width and
					// height are then each set if present.
					if(!widthArray[i].equals("")&&heightArray[i].equals("")){
						iconStyle.setX(0.0);
						iconStyle.setY(0.0);
					}

					if(!widthArray[i].equals("")){
						iconStyle.setW(Double.parseDouble(widthArray[i]));
					}
					if(!heightArray[i].equals("")){
						iconStyle.setH(Double.parseDouble(heightArray[i]));
					}
					iconStyle.setColorMode(ColorModeEnum.normal);
					iconStyleMap.put(styleString, iconStyle);

					if(!fontColorArray[i].equals("")){
						String fontColor = fontColorArray[i].replaceAll("#", "");
						fontColor = fontColor.substring(4, 6)+fontColor.substring(2, 4)+fontColor.substring(0, 2);
						fontColor = "ff"+fontColor;
						LabelStyle labelStyle = new LabelStyle(fontColor,ColorModeEnum.normal,1.0,fontArray[i],Integer.parseInt(fontSizeArray[i]),"normal");
						labelStyleMap.put(styleString, labelStyle);
					}
				}
			}
		}else{
			// Fallback style0 with a fixed icon and a 12 by 12 size; it is put in the map before
			// its offsets and size are set, and the map holds this same object.
			IconStyle iconStyle = new IconStyle();
			String styleString = "style0";
			iconStyle.setColor("#00ff0000");
			iconStyle.setIconHref("/themes/icon/pal2/icon13.png");
			iconStyle.setColorMode(ColorModeEnum.normal);
			iconStyle.setScale(1.0);
			iconStyleMap.put(styleString, iconStyle);
			iconStyle.setX(0.0);
			iconStyle.setY(0.0);
			iconStyle.setW(12.0);
			iconStyle.setH(12.0);
		}

		if(!storeType.equals("1")){

			// Holds SQL fragments: [0] the geometry column, [1] the name column, [2] the export
			// columns, [3] the style column. All but [0] start with a comma so they can be
			// appended to the select list.
			String[] orderArray = {"","","",""};	
			int orderIndex=0;

			for(int i=0;i<title.length;i++){
				if(title[i].equals(dataCol)){

					// Columns of the wrapped query are named "a.C" plus the column node's order,
					// so each title's order gives the outer query its column.
					orderArray[0]="a.C"+columnNode[i].getOrder();
				}
				if(title[i].equals(nameCol)){
					orderArray[1]=",a.C"+columnNode[i].getOrder();
				}
				if(title[i].equals(styleCol)){
					orderArray[3]=",a.C"+columnNode[i].getOrder();
				}
				for(int j=0;j<exportItem.length;j++){
					if(title[i].equals(exportItem[j])){					
						String finalItem = QueryExtend.getFinalItem(conPlat, queryId, exportItem[j]);
						int lastDot = finalItem.lastIndexOf(".");
						String tabName = finalItem.substring(0,lastDot);
						MetaTable mt = MetaFactory.getObjectWithFullName(tabName);
						expTab = mt.getObjectId()+"";
						String tabItem = finalItem.substring(lastDot+1);
						expItem = expItem+","+tabItem;
						if(orderIndex==0){
							// Several export columns are concatenated in SQL with a comma between
							// them, e.g. ",a.C3||','||a.C5", so they arrive as one result column.
							orderArray[2]=",a.C"+columnNode[i].getOrder();
						}else{
							orderArray[2]=orderArray[2]+"||','||a.C"+columnNode[i].getOrder();
						}
						orderIndex++;
					}				
				}		
			}

			if(expItem.length()>1){
				expItem = expItem.substring(1);
			}

			sql = sql.replaceAll("\n", "");

			// Result columns are x, y, then name, export and style, each only when it is found.
			String centerSql = "select  t.x, t.y "+
			orderArray[1]+orderArray[2]+orderArray[3]+		
			" from ("+sql+") a,table(sdo_util.getvertices(sdo_geom.sdo_centroid("+orderArray[0]+",0.0005))) t";		

			// Every occurrence of the text 49155 in the SQL is replaced with 4326, wherever it
			// appears in the statement.
			centerSql = centerSql.replaceAll("49155", "4326");

			String[][] objectCenter = conTemp.get(centerSql);			
			// With name, export and style all present, the export value is column 3 and the style
			// column 4; with no name, the export value is column 2 and the style column 3.
			int exportColumn = orderArray[1].equals("")?2:3;
			int styleColumn = orderArray[2].equals("")?exportColumn:exportColumn+1;

			if(objectCenter.length>0){
				for(int i=0;i<objectCenter.length;i++){

					String styleType = "style0";
					if(indexHash.size()>0){
						int styleIndex = 0;
						// The style value follows whichever name and export fragments are present.
						String styleValue = orderArray[3].equals("")?"":objectCenter[i][styleColumn];
						if(indexHash.containsKey(styleValue)){
							styleIndex = Integer.parseInt((String)indexHash.get(styleValue));
						}else if(indexHash.containsKey("any")){
							styleIndex = Integer.parseInt((String)indexHash.get("any"));
						}
						styleType = "style"+styleIndex;
					}				
					// Rows whose centroid has an empty x or y are skipped.
					if(!objectCenter[i][0].equals("")&&!objectCenter[i][1].equals("")){
						double centerX = Double.parseDouble(objectCenter[i][0]);
						double centerY = Double.parseDouble(objectCenter[i][1]);
						Point localPoint = new Point(centerX,centerY);
						localPoint.setAltitudeMode(AltitudeModeEnum.clampToGround);
						Placemark placemark = new Placemark();
						placemark.setName(orderArray[1].equals("")?"":objectCenter[i][2]);
						String exportValue = orderArray[2].equals("")?"":objectCenter[i][exportColumn];
						placemark.setGeometry(localPoint);
						placemark.setStyleUrl("#"+styleType);	

						String desc = "&lt;layer&gt;"+layer+"&lt;/layer&gt;"+
						"&lt;tab_id&gt;"+expTab+"&lt;/tab_id&gt;"+
						"&lt;export_item&gt;"+expItem+"&lt;/export_item&gt;"+
						"&lt;export_data&gt;"+exportValue+"&lt;/export_data&gt;"+	
						"&lt;data_id&gt;"+exportValue+"&lt;/data_id&gt;"+	
						"&lt;map_id&gt;"+mapId+"&lt;/map_id&gt;"+	
						"&lt;search_id&gt;"+searchId+"&lt;/search_id&gt;";						
						placemark.setDescription(desc);
						placeMarkerList.add(placemark);
					}
				}				
			}else{
				// When the centroid query returns no rows, one empty placemark is still added, so
				// this branch never returns an empty list.
				Placemark placemark = new Placemark();
				placeMarkerList.add(placemark);
			}
		}else{

			// Each index defaults to 0 and ends at the last matching title.
			int titleOrder = 0;
			int latitudeOrder = 0;
			int longtitudeOrder = 0;
			int styleOrder = 0;
			String[] expOrder = new String[0];
			ArrayList<String> expList = new ArrayList<String>();

			for(int i=0;i<title.length;i++){
				// Each title is resolved to its table and column so the column's metadata special
				// set can mark it as longitude or latitude even when the title is not "Longitude"
				// or "Latitude".
				String tableItem = QueryExtend.getFinalItem(conPlat, queryId, title[i]);
				int lstDot = tableItem.lastIndexOf(".");
				String tabName = tableItem.substring(0,lstDot);			
				String colItem = tableItem.substring(lstDot+1);
				MetaTable mt = MetaFactory.getObjectWithFullName(tabName);
				MetaColumn col = mt.getColumnByName(colItem);

				if(title[i].equals("Longitude")||col.getSpecialSet().getValue()==SpecialSet.Longitude.getValue()){
					longtitudeOrder = i;
				}

				if(title[i].equals("Latitude")||col.getSpecialSet().getValue()==SpecialSet.Latitude.getValue()){
					latitudeOrder = i;
				}

				if(title[i].equals(nameCol)){
					titleOrder = i;
				}
				if(title[i].equals(styleCol)){
					styleOrder = i;
				}
				for(int j=0;j<exportItem.length;j++){
					if(title[i].equals(exportItem[j])){
						expTab = mt.getObjectId()+"";
						expItem += ","+colItem;
						expList.add(i+"");
					}				
				}		
			}

			expOrder = new String[expList.size()];
			expList.toArray(expOrder);

			if(expItem.length()>1){
				expItem = expItem.substring(1);
			}

			sql = sql.replaceAll("\n", "");

			// The layer query itself is run here, so its result columns are read by the title
			// positions found above.
			String[][] objectCenter = conTemp.get(sql);		

			for(int i=0;i<objectCenter.length;i++){

				String styleType = "style0";
				if(indexHash.size()>0){
					int styleIndex = 0;
					if(indexHash.containsKey(objectCenter[i][styleOrder])){

						styleIndex = Integer.parseInt((String)indexHash.get(objectCenter[i][styleOrder]));
					}else if(indexHash.containsKey("any")){
						styleIndex = Integer.parseInt((String)indexHash.get("any"));
					}
					styleType = "style"+styleIndex;
				}	

				// Export values here are joined with a plain comma, not "::" as in the polygon and
				// line lists.
				String dataId = "";
				for(int k=0;k<expOrder.length;k++){					
					if(k!=0){												
						dataId = dataId+","+objectCenter[i][Integer.parseInt(expOrder[k])];
					}else{
						dataId = dataId+objectCenter[i][Integer.parseInt(expOrder[k])];
					}
				}

				// Both coordinates must be non-empty. The point is built as (longitude, latitude),
				// since centerX holds the latitude and centerY the longitude.
				if(!objectCenter[i][latitudeOrder].equals("")&&!objectCenter[i][longtitudeOrder].equals("")){
					double centerX = Double.parseDouble(objectCenter[i][latitudeOrder]);
					double centerY = Double.parseDouble(objectCenter[i][longtitudeOrder]);
					Point localPoint = new Point(centerY,centerX);
					localPoint.setAltitudeMode(AltitudeModeEnum.clampToGround);
					Placemark placemark = new Placemark();
					placemark.setName(objectCenter[i][titleOrder]);
					placemark.setGeometry(localPoint);
					placemark.setStyleUrl("#"+styleType);	
					String desc = "&lt;layer&gt;"+layer+"&lt;/layer&gt;"+
					"&lt;tab_id&gt;"+expTab+"&lt;/tab_id&gt;"+
					"&lt;export_item&gt;"+expItem+"&lt;/export_item&gt;"+
					"&lt;export_data&gt;"+dataId+"&lt;/export_data&gt;"+
					"&lt;data_id&gt;"+dataId+"&lt;/data_id&gt;"+
					"&lt;map_id&gt;"+mapId+"&lt;/map_id&gt;"+
					"&lt;search_id&gt;"+searchId+"&lt;/search_id&gt;";						
					placemark.setDescription(desc);
					placeMarkerList.add(placemark);
				}
			}
		}

		return new PlaceMarkerSet(placeMarkerList, iconStyleMap, null, labelStyleMap);
	}

	/**
	 * URL-encodes a value as UTF-8 form data, e.g. "a b/c" becomes "a+b%2Fc". If encoding throws,
	 * the trace is printed and an empty string is returned.
	 */
	public String encodeUrl(String url){

		String urlString="";
		try{
			urlString = URLEncoder.encode(url,"UTF-8");
		}catch(Exception e){
			e.printStackTrace();
		}

		return urlString;
	}
}
