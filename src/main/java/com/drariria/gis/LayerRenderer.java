/*
 * Turns the rows of one map layer's query into KML placemarks with matching styles, drawn as
 * polygons, line strings or points. The constructor finds the layer node in the web map by id and
 * copies its column names, style and store type. It also loads the query and puts its import and
 * search conditions into a shared parameter map. Callers set the bounding box with resetMinMax and
 * setMinMax before asking for placemarks, because each list method writes those four values into
 * the parameter map as leftX, leftY, rightX and rightY before it builds the SQL. Each list method
 * turns the layer style into KML style objects keyed "styleN", runs the query on the connection
 * named by the query's connect string, picks a style for each row from its style column, and packs
 * label and export details into the placemark description as escaped tags.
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
 * One instance serves one layer of one map. The style maps returned by the list methods are
 * rebuilt on every call, while indexHash and paramMap keep their state between calls.
 */
public class LayerRenderer {

	private CoordinateSystem zgfCS;

	private CoordinateSystem mapCS;

	private CoordinateTransformation trans = null;

	private ArrayList polygonList = new ArrayList();

	private ArrayList polylineList = new ArrayList();

	private ArrayList textList = new ArrayList();

	private ArrayList markerList = new ArrayList();

	/**
	 * Bounding box of the requested area, in whatever units callers pass to setMinMax. It is sent
	 * to the query as leftX, leftY, rightX and rightY.
	 */
	private float gpXMin;

	private float gpYMin;

	private float gpXMax;

	private float gpYMax;

	private WebMap webMap;

	private MapStyle layerStyle = null;

	/**
	 * Maps a style-column value, or the key "any", to a style index held as a String. Each list
	 * method replaces it from the layer style. It stays empty when the layer has no style, and an
	 * empty map selects the default label tags.
	 */
	private HashMap indexHash = new HashMap();

	/**
	 * Label font, size and colour for each style index, keyed by the boxed int index so that
	 * lookups with an int styleId match. All three maps are filled once in the constructor. A
	 * missing index returns null, which StringBuilder appends as the text "null".
	 */
	private HashMap labelFontHash = new HashMap();

	private HashMap labelFontSizeHash = new HashMap();

	private HashMap labelFontColorHash = new HashMap();

	private String queryId = "0";

	private String dataCol = "";

	private String exportCol = "";

	private String nameCol = "";

	private String styleCol = "";

	private String layerType = "";

	private String LayerName = "";

	private String LayerTitle = "";

	private Query query;

	/**
	 * Query parameters: the import conditions first, then the search conditions, then the bounding
	 * box added by each list method. The map is shared across calls, so the box keys are
	 * overwritten each time.
	 */
	private Map paramMap;

	private boolean defaultLayer = false;

	private String searchId = "";
	
	/**
	 * In getPolyMarkerList, the value "1" means the points come from separate longitude and
	 * latitude columns. Any other value means the point is the centroid of a geometry column,
	 * computed in SQL.
	 */
	private String storeType = "";
	
	/**
	 * Connect string of the query's data source, which every list method passes to
	 * lanbeza.getConnection.
	 */
	private String conString = "";
	
	private QueryExtend QE;
	
	private String mapId = "";
	
	private String layer = "";

	/**
	 * Requires that layer equals the object id of some layer node in the map. The break only
	 * leaves the inner loop, so when several groups hold a match, the node from the last such
	 * group is used.
	 */
	public LayerRenderer(Lanbeza lanbeza, Connection conPlat, String mapId, String layer) {
		webMap = WebMapFactory.getInstance().getWebMap(conPlat, mapId);
		this.mapId = mapId;
		this.layer = layer;
		GroupNode[] groupNode = webMap.getGroupNode();
		LayerNode currentLayerNode = null;
		for (int i = 0; i < groupNode.length; i++) {
			LayerNode[] layerNode = groupNode[i].getLayerNode();
			for (int j = 0; j < layerNode.length; j++) {
				if (layerNode[j].getObjectId().equals(layer)) {
					currentLayerNode = layerNode[j];
					break;
				}
			}
		}
		// Every setting below comes from the chosen layer node, so a node must have been found
		// above.
		queryId = currentLayerNode.getQueryId();
		dataCol = currentLayerNode.getDataColumn();
		exportCol = currentLayerNode.getExpItem();
		nameCol = currentLayerNode.getNameColumn();
		styleCol = currentLayerNode.getStyleColumn();
		layerType = currentLayerNode.getLayerType();
		LayerName = currentLayerNode.getName();
		LayerTitle = currentLayerNode.getLogicName();
		layerStyle = currentLayerNode.getMapStyle();
		defaultLayer = currentLayerNode.isDefault();
		searchId = currentLayerNode.getSearchId();
		storeType = currentLayerNode.getStoreType();
		// The label arrays are read at the same position i as the index array, so each must be at
		// least as long as the index array.
		if (layerStyle != null) {
			int[] indexArray = layerStyle.getIndex();
			String[] fontArray = layerStyle.getLabelFont();
			String[] fontSizeArray = layerStyle.getLabelFontSize();
			String[] fontColorArray = layerStyle.getLabelFontColor();
			if (indexArray.length > 0) {
				for (int i = 0; i < indexArray.length; i++) {
					labelFontHash.put(indexArray[i], fontArray[i]);
					labelFontSizeHash.put(indexArray[i], fontSizeArray[i]);
					labelFontColorHash.put(indexArray[i], fontColorArray[i]);
				}
			}
		}
		
		// The query, its import conditions and its connect string all come from the query
		// extension for queryId.
		QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
		QE = queryEF.getQueryExtend(conPlat, queryId);
		query = QE.getQuery();
		paramMap = QE.getQueryImportCondition(lanbeza,conPlat,queryId + "");
		conString = QE.getConnectString();
		// The request's "query" parameter holds a JSON object of search values, and an empty value
		// becomes "{}". If reading or parsing fails, the exception is dropped and paramMap keeps
		// only the import conditions.
		try {
			String retQuery = lanbeza.getStr("query");
			if (retQuery.equals(""))
				retQuery = "{}";
			JSONObject searchJson = new JSONObject(retQuery);
			paramMap = QueryExtend.getQuerySearchCondition(lanbeza, conPlat,
					query, paramMap, searchJson);
		} catch (Exception e) {

		}
	}

	public String getLayerName() {
		return LayerName;
	}

	public String getLayerTitle() {
		return LayerTitle;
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

	public void coordinateSystemChanged(CoordinateSystem coordinateSystem) {
		this.mapCS = coordinateSystem;
	}

	/**
	 * Sets the box to inverted extremes so that the first setMinMax call sets all four bounds.
	 * Call it before feeding points. Without it the fields start at 0, so the box would always
	 * include the origin.
	 */
	public void resetMinMax() {
		gpXMin = Float.MAX_VALUE;
		gpYMin = Float.MAX_VALUE;
		gpXMax = -Float.MAX_VALUE;
		gpYMax = -Float.MAX_VALUE;
	}

	/**
	 * Widens the box to include (x, y). Example after a reset: the points (3, 5) and (1, 8) give
	 * xMin 1, xMax 3, yMin 5 and yMax 8.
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

	/**
	 * Builds polygon placemarks from the geometry column. It returns a PlaceMarkerSet holding the
	 * placemarks, polygon styles, line styles and label styles, all keyed "styleN" where N is the
	 * style index. Each placemark points at its style through a "#styleN" URL.
	 */
	public PlaceMarkerSet getPolygonList(Lanbeza lanbeza, Connection conPlat) {
		String expTab = "";
		String expItem = "";
		String[] title = query.getCells();
		ColumnNode[] columnNode = query.getColumnNode();
		String[] exportItem = exportCol.split(",");
		// The current box goes into the parameters here, before parseSql runs below, so the parsed
		// statement sees these values.
		paramMap.put("leftX", gpXMin);
		paramMap.put("leftY", gpYMin);
		paramMap.put("rightX", gpXMax);
		paramMap.put("rightY", gpYMax);
		// Rows are read from the query's own data source, while table and column metadata lookups
		// use conPlat.
		Connection conTemp = lanbeza.getConnection(conString);
		
		ArrayList<Placemark> placeMarkerList = new ArrayList<Placemark>();
		HashMap<String, PolyStyle> polyStyleMap = new HashMap<String, PolyStyle>();
		HashMap<String, LineStyle> lineStyleMap = new HashMap<String, LineStyle>();
		HashMap<String, LabelStyle> labelStyleMap = new HashMap<String, LabelStyle>();
		if (layerStyle != null) {
			int[] indexArray = layerStyle.getIndex();
			indexHash = layerStyle.getIndexHash();
			String[] baseColorArray = layerStyle.getBaseColor();
			String[] strokeColorArray = layerStyle.getStrockColor();
			String[] weightArray = layerStyle.getWeight();
			String[] opacityArray = layerStyle.getOpacity();
			String[] foreColorArray = layerStyle.getForeColor();
			String[] fillTypeArray = layerStyle.getFillType();
			String[] fillImageArray = layerStyle.getFillImage();
			String[] fontArray = layerStyle.getLabelFont();
			String[] fontSizeArray = layerStyle.getLabelFontSize();
			String[] fontColorArray = layerStyle.getLabelFontColor();
			if (indexArray.length > 0) {
				for (int i = 0; i < indexArray.length; i++) {
					// Opacity is a transparency percentage, and alpha = (100 - opacity) / 100 *
					// 255, truncated. Example: "20" gives 204, hex "cc"; "100" gives 0, hex "0",
					// which is padded below to "00". An empty opacity keeps the alpha "55".
					String opacityString = "55";
					if (!opacityArray[i].equals("")) {
						float opacity = Float.parseFloat(opacityArray[i]);
						int alpha = (int) (((((float) 100.0) - opacity) / ((float) 100.0)) * 255);
						opacityString = new StringBuilder()
								.append(Integer.toHexString(alpha)).toString();
					}
					opacityString = (opacityString.length() < 2) ? (new StringBuilder()
							.append('0').append(opacityString).toString())
							: opacityString;
					String styleString = new StringBuilder()
							.append("style").append(indexArray[i]).toString();
					// Colours arrive as "#RRGGBB". After the '#' is removed, the three byte pairs
					// are reversed and the alpha is put in front, which gives the KML order
					// aabbggrr. Example: "#FF8000" with alpha "cc" becomes "cc0080FF". At least
					// six characters must remain after the '#' is removed, or substring throws.
					String strokeColor = strokeColorArray[i];
					strokeColor = strokeColor.replaceAll("#", "");
					strokeColor = new StringBuilder()
							.append(strokeColor.substring(4,6)).append(strokeColor.substring(2,4)).append(strokeColor.substring(0,2)).toString();
					strokeColor = new StringBuilder()
					.append(opacityString).append(strokeColor).toString();
					LineStyle lineStyle = new LineStyle();
					lineStyle.setColor(strokeColor);
					// An empty weight gives a line width of 2.
					if (weightArray[i].equals("")) {
						lineStyle.setWidth(2);
					} else {
						lineStyle.setWidth(Double.parseDouble(weightArray[i]));
					}
					lineStyle.setColorMode(ColorModeEnum.normal);
					lineStyleMap.put(styleString, lineStyle);
					PolyStyle polyStyle = new PolyStyle();
					polyStyle.setFill(true);
					// The fill uses the base colour with the same alpha as the outline.
					String baseColor = baseColorArray[i];
					baseColor = baseColor.replaceAll("#", "");
					baseColor = new StringBuilder()
					.append(baseColor.substring(4,6)).append(baseColor.substring(2,4)).append(baseColor.substring(0,2)).toString();
					baseColor = new StringBuilder()
					.append(opacityString).append(baseColor).toString();
					polyStyle.setColor(baseColor);
					// Fill type "color" means a plain colour fill. Any other value keeps the
					// colour but also sets a fill image and a fore colour.
					if (fillTypeArray[i].equals("color")) {
						polyStyle.setColorMode(ColorModeEnum.normal);
					} else {
						polyStyle.setImageUrl(fillImageArray[i]);
						polyStyle.setForeColor(foreColorArray[i]);
					}
					polyStyleMap.put(styleString, polyStyle);
					// A label style is made only when a font colour is set. Its alpha is always
					// ff, and the font size must parse as an int.
					if (!fontColorArray[i].equals("")) {
						String fontColor = fontColorArray[i].replaceAll("#", "");
						fontColor = new StringBuilder()
						.append(fontColor.substring(4,6)).append(fontColor.substring(2,4)).append(fontColor.substring(0,2)).toString();
						fontColor = new StringBuilder()
						.append("ff").append(fontColor).toString();
						LabelStyle labelStyle = new LabelStyle(fontColor, ColorModeEnum.normal,1.0,fontArray[i], Integer.parseInt(fontSizeArray[i]),"normal");
						labelStyleMap.put(styleString, labelStyle);					
					}
				}
			}
		} else {
			// With no layer style, a single fallback "style0" is made with fixed outline and fill
			// colours. Every row then uses style0, because indexHash stays empty.
			String styleString = new StringBuilder()
					.append("style").append("0").toString();
			LineStyle lineStyle = new LineStyle();
			lineStyle.setColor("7f0000ff");
			lineStyle.setWidth(2);
			lineStyle.setColorMode(ColorModeEnum.normal);
			lineStyleMap.put(styleString, lineStyle);
			PolyStyle polyStyle = new PolyStyle();
			polyStyle.setColor("ff0000cc");
			polyStyle.setFill(true);
			polyStyle.setFill(true);
			polyStyle.setColorMode(ColorModeEnum.normal);
			polyStyleMap.put(styleString, polyStyle);
		}

		// The statement is built from the query's cells and the parameters, including the box.
		String sql = query.parseSql(conPlat, query.getCells(), paramMap);
		Object[][] polyObject = conTemp.getLarges(sql, null);
		// Null cells become empty strings so that toString works on any cell. The inner bound uses
		// the first row's width, so every row is assumed to have the same number of columns.
		for (int i = 0; i < polyObject.length; i++) {
			for (int j = 0; j < polyObject[0].length; j++) {
				if (polyObject[i][j] == null)
					polyObject[i][j] = "";
			}
		}
		// Each column position defaults to 0 when the configured column name is not among the
		// query's cells.
		int dataIndex = 0;
		int nameIndex = 0;
		int exportIndex = 0;
		int styleIndex = 0;
		ArrayList dataList = new ArrayList();
		for (int i = 0; i < title.length; i++) {
			if (title[i].equals(dataCol))
				dataIndex = i;
			if (title[i].equals(nameCol))
				nameIndex = i;
			if (title[i].equals(styleCol))
				styleIndex = i;
			// Each export column is resolved to its qualified name. The text before the last dot
			// names the table, whose object id becomes expTab (the last match wins). The text
			// after the dot is added to the comma list expItem. Example: a resolved name "s.t.c"
			// gives table "s.t" and column "c". dataList keeps the cell positions of the export
			// columns in query order.
			for (int j = 0; j < exportItem.length; j++) {
				if (title[i].equals(exportItem[j])) {
					String finalItem = QueryExtend.getFinalItem(conPlat, queryId, exportItem[j]);
					int lastDot = finalItem.lastIndexOf(".");
					String tabName = finalItem.substring(0, lastDot);
					MetaTable mt = MetaFactory.getObjectWithFullName(tabName);
					expTab = new StringBuilder().append(mt.getObjectId())
							.toString();
					String tabItem = finalItem.substring(lastDot + 1);
					expItem = new StringBuilder().append(expItem)
							.append(",").append(tabItem).toString();
					dataList.add(new StringBuilder().append(i).toString());
				}
			}
		}
		String[] exportDataArray = new String[dataList.size()];
		dataList.toArray(exportDataArray);
		// Drops the comma added before the first item.
		if (expItem.length() > 0)
			expItem = expItem.substring(1);
		for (int i = 0; i < polyObject.length; i++) {
			String styleType = "style0";
			String labelStyle = "";
			// Each row's style is chosen this way: if the style cell's text is a key of indexHash,
			// that index is used; otherwise the "any" key; otherwise index 0. Example: with
			// indexHash {"A"->"2", "any"->"1"}, a cell "A" gives style2 and a cell "B" gives
			// style1.
			if (indexHash.size() > 0) {
				int styleId = 0;
				if (indexHash.containsKey(polyObject[i][styleIndex].toString()))
					styleId = Integer.parseInt((String) indexHash
							.get(polyObject[i][styleIndex].toString()));
				else if (indexHash.containsKey("any"))
					styleId = Integer.parseInt((String) indexHash.get("any"));
				styleType = new StringBuilder().append("style").append(styleId)
						.toString();
				// The label settings go into the description as escaped angle-bracket tags, so
				// they stay as literal text and are not read as markup.
				labelStyle = new StringBuilder().append(labelStyle).append(
						"&lt;font&gt;").append(labelFontHash.get(styleId))
						.append("&lt;/font&gt;").toString();
				labelStyle = new StringBuilder().append(labelStyle).append(
						"&lt;fontSize&gt;").append(
						labelFontSizeHash.get(styleId)).append(
						"&lt;/fontSize&gt;").toString();
				labelStyle = new StringBuilder().append(labelStyle).append(
						"&lt;fontColor&gt;").append(
						labelFontColorHash.get(styleId)).append(
						"&lt;/fontColor&gt;").toString();
			} else {
				labelStyle = new StringBuilder().append(labelStyle).append(
						"&lt;font&gt;SimSun&lt;/font&gt;").toString();
				labelStyle = new StringBuilder().append(labelStyle).append(
						"&lt;fontSize&gt;11&lt;/fontSize&gt;").toString();
				labelStyle = new StringBuilder().append(labelStyle).append(
						"&lt;fontColor&gt;#FF0000&lt;/fontColor&gt;")
						.toString();
			}

			// Each row is converted inside its own try. A row that fails is printed and skipped,
			// and the remaining rows continue.
			try {
				String exportData = "";
				// The row's export values are joined with "::" in dataList order. The same string
				// is sent as both export_data and data_id.
				for (int j = 0; j < exportDataArray.length; j++) {
					int n = Integer.parseInt(exportDataArray[j]);
					if (j == 0) {
						exportData = polyObject[i][n].toString();
					} else {
						exportData = new StringBuilder().append(exportData)
								.append("::").append(
										polyObject[i][n].toString()).toString();
					}
				}
				// The geometry cell must hold a database STRUCT that JGeometry.load can read. An
				// empty string left by the null fix-up above fails this cast, and the row is
				// skipped.
				STRUCT st = (STRUCT) polyObject[i][dataIndex];
				JGeometry lineGeom = JGeometry.load(st);
				// getOrdinatesOfElements gives one ordinate array for each element. Element 0
				// becomes the outer boundary and each later element becomes an inner boundary.
				Object[] elementArray = lineGeom.getOrdinatesOfElements();
				LinearRing linearRing = new LinearRing();
				ArrayList<LinearRing> innerList = new ArrayList<LinearRing>();
				Boolean dataOk = true;
				for (int k = 0; k < elementArray.length; k++) {
					if (k == 0) {
						double[] dataArray = (double[]) elementArray[k];
						double[] cordArray = new double[2];
						ArrayList<Point> pointList = new ArrayList<Point>();
						// Ordinates are read as x,y pairs, with a point added after each odd
						// index. So [1,2,3,4,5,6] gives (1,2), (3,4) and (5,6), and a trailing
						// unpaired value is ignored.
						for (int j = 0; j < dataArray.length; j++) {
							if (j % 2 == 0) {
								cordArray[0] = dataArray[j];
							} else if (j % 2 == 1) {
								cordArray[1] = dataArray[j];
							}
							if (j % 2 == 1) {
								pointList.add(new Point(cordArray[0],
										cordArray[1]));
							}
						}
						// An outer ring with fewer than three points marks the row as unusable.
						// The polygon is still built but is not added at the end.
						if (pointList.size() < 3)
							dataOk = false;
						linearRing.setTessellate(false);
						linearRing.setExtrude(false);
						linearRing.setCoordinates(pointList);
					} else {
						LinearRing innerRing = new LinearRing();
						double[] dataArray = (double[]) elementArray[k];
						double[] cordArray = new double[2];
						ArrayList<Point> pointList = new ArrayList<Point>();
						for (int j = 0; j < dataArray.length; j++) {
							if (j % 2 == 0) {
								cordArray[0] = dataArray[j];
							} else if (j % 2 == 1) {
								cordArray[1] = dataArray[j];
							}
							if (j % 2 == 1) {
								pointList.add(new Point(cordArray[0],
										cordArray[1]));
							}
						}
						// Inner rings with fewer than three points are left out, and the polygon
						// is still kept.
						if (pointList.size() > 2) {
							innerRing.setCoordinates(pointList);
							innerList.add(innerRing);
						}
					}
				}
				Polygon polygon = new Polygon();
				polygon.setTessellate(false);
				polygon.setExtrude(false);
				// Polygons are clamped to the ground, with no extrusion or tessellation.
				polygon.setAltitudeMode(AltitudeModeEnum.clampToGround);
				polygon.setOuterBoundary(linearRing);
				polygon.setInnerBoundaries(innerList);
				Placemark placemark = new Placemark();
				placemark.setGeometry(polygon);
				placemark.setStyleUrl(new StringBuilder().append("#").append(
						styleType).toString());
				placemark.setName(polyObject[i][nameIndex].toString());
				// The description carries the label tags, then the layer, table id, export item
				// names, export data, data id, map id and search id, each in its own escaped tag.
				String desc = new StringBuilder().append(labelStyle).append(
						"&lt;layer&gt;").append(layer).append(
						"&lt;/layer&gt;&lt;tab_id&gt;").append(expTab).append(
						"&lt;/tab_id&gt;&lt;export_item&gt;").append(expItem)
						.append("&lt;/export_item&gt;&lt;export_data&gt;")
						.append(exportData).append(
								"&lt;/export_data&gt;&lt;data_id&gt;").append(
								exportData).append("&lt;/data_id&gt;&lt;map_id&gt;")
						.append(mapId).append("&lt;/map_id&gt;&lt;search_id&gt;")
						.append(searchId).append("&lt;/search_id&gt;")
						.toString();
				placemark.setDescription(desc);
				// Only rows whose outer ring passed the point-count check are kept.
				if (dataOk)
					placeMarkerList.add(placemark);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new PlaceMarkerSet(placeMarkerList,
				polyStyleMap, lineStyleMap, labelStyleMap);
	}

	/**
	 * Builds line-string placemarks from the geometry column. Unlike the polygon method, the line
	 * colour comes from the base colour and not the stroke colour. The returned set holds the line
	 * styles in its second slot and null in its third. No minimum point count is applied.
	 */
	public PlaceMarkerSet getLinearStringList(Lanbeza lanbeza, Connection conPlat) {
		String expTab = "";
		String expItem = "";
		String[] title = query.getCells();
		ColumnNode[] columnNode = query.getColumnNode();
		String[] exportItem = exportCol.split(",");
		paramMap.put("leftX", gpXMin);
		paramMap.put("leftY", gpYMin);
		paramMap.put("rightX", gpXMax);
		paramMap.put("rightY", gpYMax);
		String sql = query.parseSql(conPlat, query.getCells(), paramMap);
		Connection conTemp = lanbeza.getConnection(conString);
		ArrayList<Placemark> placeMarkerList = new ArrayList<Placemark>();
		HashMap<String, LineStyle> lineStyleMap = new HashMap<String, LineStyle>();
		HashMap<String, LabelStyle> labelStyleMap = new HashMap<String, LabelStyle>();
		if (layerStyle != null) {
			int[] indexArray = layerStyle.getIndex();
			indexHash = layerStyle.getIndexHash();
			String[] baseColorArray = layerStyle.getBaseColor();
			String[] weightArray = layerStyle.getWeight();
			String[] opacityArray = layerStyle.getOpacity();
			String[] fontArray = layerStyle.getLabelFont();
			String[] fontSizeArray = layerStyle.getLabelFontSize();
			String[] fontColorArray = layerStyle.getLabelFontColor();
			if (indexArray.length > 0) {
				for (int i = 0; i < indexArray.length; i++) {
					String baseColor = baseColorArray[i];
					baseColor = baseColor.replaceAll("#", "");
					baseColor = new StringBuilder()
					.append(baseColor.substring(4,6)).append(baseColor.substring(2,4)).append(baseColor.substring(0,2)).toString();
					String opacityString = "55";
					if (!opacityArray[i].equals("")) {
						float opacity = Float.parseFloat(opacityArray[i]);
						int alpha = (int) (((((float) 100.0) - opacity) / ((float) 100.0)) * 255);
						opacityString = new StringBuilder()
								.append(Integer.toHexString(alpha)).toString();
					}
					opacityString = (opacityString.length() < 2) ? (new StringBuilder()
							.append('0').append(opacityString).toString())
							: opacityString;
					baseColor = new StringBuilder()
					.append(opacityString).append(baseColor).toString();
					String styleString = new StringBuilder()
							.append("style").append(indexArray[i]).toString();
					LineStyle lineStyle = new LineStyle();
					lineStyle.setColor(baseColor);
					if (weightArray[i].equals("")) {
						lineStyle.setWidth(2);
					} else {
						lineStyle.setWidth(Double.parseDouble(weightArray[i]));
					}
					lineStyle.setColorMode(ColorModeEnum.normal);
					lineStyleMap.put(styleString, lineStyle);
					if (!fontColorArray[i].equals("")) {
						String fontColor = fontColorArray[i].replaceAll("#", "");
						fontColor = new StringBuilder()
						.append(fontColor.substring(4,6)).append(fontColor.substring(2,4)).append(fontColor.substring(0,2)).toString();
						fontColor = new StringBuilder()
						.append("ff").append(fontColor).toString();
						LabelStyle labelStyle = new LabelStyle(fontColor, ColorModeEnum.normal,1.0,fontArray[i], Integer.parseInt(fontSizeArray[i]),"normal");
						labelStyleMap.put(styleString, labelStyle);					
					}
				}
			}
		} else {
			// The fallback style0 also gets an explicit id, unlike the polygon fallback.
			String styleString = new StringBuilder()
					.append("style").append("0").toString();
			LineStyle lineStyle = new LineStyle();
			lineStyle.setId(styleString);
			lineStyle.setColor("7f0000ff");
			lineStyle.setWidth(2);
			lineStyle.setColorMode(ColorModeEnum.normal);
			lineStyleMap.put(styleString, lineStyle);
		}
		// The statement is parsed again after the styles are built, with the same parameters.
		sql = query.parseSql(conPlat, query.getCells(), paramMap);
		Object[][] lineObject = conTemp.getLarges(sql, null);
		for (int i = 0; i < lineObject.length; i++) {
			for (int j = 0; j < lineObject[0].length; j++) {
				if (lineObject[i][j] == null)
					lineObject[i][j] = "";
			}
		}
		int dataIndex = 0;
		int nameIndex = 0;
		int exportIndex = 0;
		int styleIndex = 0;
		ArrayList dataList = new ArrayList();
		for (int i = 0; i < title.length; i++) {
			if (title[i].equals(dataCol))
				dataIndex = i;
			if (title[i].equals(nameCol))
				nameIndex = i;
			if (title[i].equals(styleCol))
				styleIndex = i;
			for (int j = 0; j < exportItem.length; j++) {
				if (title[i].equals(exportItem[j])) {
					String finalItem = QueryExtend.getFinalItem(conPlat, queryId, exportItem[j]);
					int lastDot = finalItem.lastIndexOf(".");
					String tabName = finalItem.substring(0, lastDot);
					MetaTable mt = MetaFactory.getObjectWithFullName(tabName);
					expTab = new StringBuilder().append(mt.getObjectId())
							.toString();
					String tabItem = finalItem.substring(lastDot + 1);
					expItem = new StringBuilder().append(expItem)
							.append(",").append(tabItem).toString();
					dataList.add(new StringBuilder().append(i).toString());
				}
			}
		}
		String[] exportDataArray = new String[dataList.size()];
		dataList.toArray(exportDataArray);
		if (expItem.length() > 0)
			expItem = expItem.substring(1);
		for (int i = 0; i < lineObject.length; i++) {
			String styleType = "style0";
			String labelStyle = "";
			if (indexHash.size() > 0) {
				int styleId = 0;
				if (indexHash.containsKey(lineObject[i][styleIndex].toString()))
					styleId = Integer.parseInt((String) indexHash
							.get(lineObject[i][styleIndex].toString()));
				else if (indexHash.containsKey("any"))
					styleId = Integer.parseInt((String) indexHash.get("any"));
				styleType = new StringBuilder().append("style").append(styleId)
						.toString();
				labelStyle = new StringBuilder().append(labelStyle).append(
						"&lt;font&gt;").append(labelFontHash.get(styleId))
						.append("&lt;/font&gt;").toString();
				labelStyle = new StringBuilder().append(labelStyle).append(
						"&lt;fontSize&gt;").append(
						labelFontSizeHash.get(styleId)).append(
						"&lt;/fontSize&gt;").toString();
				labelStyle = new StringBuilder().append(labelStyle).append(
						"&lt;fontColor&gt;").append(
						labelFontColorHash.get(styleId)).append(
						"&lt;/fontColor&gt;").toString();
			} else {
				labelStyle = new StringBuilder().append(labelStyle).append(
						"&lt;font&gt;SimSun&lt;/font&gt;").toString();
				labelStyle = new StringBuilder().append(labelStyle).append(
						"&lt;fontSize&gt;11&lt;/fontSize&gt;").toString();
				labelStyle = new StringBuilder().append(labelStyle).append(
						"&lt;fontColor&gt;#FF0000&lt;/fontColor&gt;")
						.toString();
			}
			try {
				String exportData = "";
				for (int j = 0; j < exportDataArray.length; j++) {
					int n = Integer.parseInt(exportDataArray[j]);
					if (j == 0) {
						exportData = lineObject[i][n].toString();
					} else {
						exportData = new StringBuilder().append(exportData)
								.append("::").append(
										lineObject[i][n].toString()).toString();
					}
				}
				STRUCT st = (STRUCT) lineObject[i][dataIndex];
				JGeometry lineGeom = JGeometry.load(st);
				// getOrdinatesArray returns the ordinates of every element in one array, so they
				// are all read into a single point list.
				double[] dataArray = lineGeom.getOrdinatesArray();
				double[] cordArray = new double[2];
				ArrayList<Point> pointList = new ArrayList<Point>();
				for (int j = 0; j < dataArray.length; j++) {
					if (j % 2 == 0) {
						cordArray[0] = dataArray[j];
					} else if (j % 2 == 1) {
						cordArray[1] = dataArray[j];
					}
					if (j % 2 == 1) {
						pointList.add(new Point(cordArray[0],
								cordArray[1]));
					}
				}
				LineString lineString = new LineString();
				lineString.setTessellate(false);
				lineString.setExtrude(false);
				lineString.setCoordinates(pointList);
				Placemark placemark = new Placemark();
				placemark.setStyleUrl(new StringBuilder().append("#").append(
						styleType).toString());

				placemark.setGeometry(lineString);
				placemark.setName(lineObject[i][nameIndex].toString());
				String desc = new StringBuilder().append(labelStyle).append(
						"&lt;layer&gt;").append(layer).append(
						"&lt;/layer&gt;&lt;tab_id&gt;").append(expTab).append(
						"&lt;/tab_id&gt;&lt;export_item&gt;").append(expItem)
						.append("&lt;/export_item&gt;&lt;export_data&gt;")
						.append(exportData).append(
								"&lt;/export_data&gt;&lt;data_id&gt;").append(
								exportData).append("&lt;/data_id&gt;&lt;map_id&gt;")
						.append(mapId).append("&lt;/map_id&gt;&lt;search_id&gt;")
						.append(searchId).append("&lt;/search_id&gt;")
						.toString();
				placemark.setDescription(desc);
				// Every row that converts without an exception is kept.
				placeMarkerList.add(placemark);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new PlaceMarkerSet(placeMarkerList,
				lineStyleMap, null, labelStyleMap);

	}

	/**
	 * Builds point placemarks with icon styles. For a geometry layer each point is a centroid
	 * computed in SQL; when storeType is "1", the point is read from longitude and latitude
	 * columns. The returned set holds the icon styles in its second slot.
	 */
	public PlaceMarkerSet getPolyMarkerList(Lanbeza lanbeza, Connection conPlat) {
		String expTab = "";
		String expItem = "";
		String[] title = query.getCells();
		ColumnNode[] columnNode = query.getColumnNode();
		String[] exportItem = exportCol.split(",");
		paramMap.put("leftX", gpXMin);
		paramMap.put("leftY", gpYMin);
		paramMap.put("rightX", gpXMax);
		paramMap.put("rightY", gpYMax);
		String sql = query.parseSql(conPlat, query.getCells(), paramMap);
		Connection conTemp = lanbeza.getConnection(conString);
		HashMap<String, IconStyle> iconStyleMap = new HashMap<String, IconStyle>();
		ArrayList<Placemark> placeMarkerList = new ArrayList<Placemark>();
		HashMap<String, LabelStyle> labelStyleMap = new HashMap<String, LabelStyle>();
		if (layerStyle != null) {
			indexHash = layerStyle.getIndexHash();
			int[] indexArray = layerStyle.getIndex();
			String[] iconArray = layerStyle.getIcon();
			String[] markerTypeArray = layerStyle.getMarkerType();
			String[] baseColorArray = layerStyle.getBaseColor();
			String[] opacityArray = layerStyle.getOpacity();
			String[] widthArray = layerStyle.getWeight();
			String[] heightArray = layerStyle.getHeight();
			String[] modelArray = layerStyle.getModel();
			String[] fontArray = layerStyle.getLabelFont();
			String[] fontSizeArray = layerStyle.getLabelFontSize();
			String[] fontColorArray = layerStyle.getLabelFontColor();
			int[] pixelArray = layerStyle.getMinPixel();
			if (indexArray.length > 0) {
				for (int i = 0; i < indexArray.length; i++) {
					String styleString = new StringBuilder()
							.append("style").append(indexArray[i]).toString();
					IconStyle iconStyle = new IconStyle();
					// For marker type "icon", the href points at the picture download path with
					// the URL-encoded icon name, and an empty icon name sets no href. Any other
					// type is stored as the icon type, with an aabbggrr colour built the same way
					// as in getPolygonList.
					if (markerTypeArray[i].equals("icon")) {
						if (!iconArray[i].equals("")){
							iconStyle.setIconHref(new StringBuilder().append("/pub/picdownload.jcp?meta_name=").append(encodeUrl(iconArray[i])).toString());
						}
						
					} else {
						String baseColor = baseColorArray[i];
						baseColor = baseColor.replaceAll("#", "");
						baseColor = new StringBuilder()
						.append(baseColor.substring(4,6)).append(baseColor.substring(2,4)).append(baseColor.substring(0,2)).toString();
						String opacityString = "55";
						if (!opacityArray[i].equals("")) {
							float opacity = Float.parseFloat(opacityArray[i]);
							int alpha = (int) (((((float) 100.0) - opacity) / ((float) 100.0)) * 255);
							opacityString = new StringBuilder()
									.append(Integer.toHexString(alpha))
									.toString();
						}
						opacityString = (opacityString.length() < 2) ? (new StringBuilder()
								.append('0').append(opacityString).toString())
								: opacityString;
						baseColor = new StringBuilder()
						.append(opacityString).append(baseColor).toString();
						iconStyle.setType(markerTypeArray[i]);
						iconStyle.setColor(baseColor);
					}
					// A model reference, a non-zero minimum pixel size, and an explicit width or
					// height are copied only when given. Scale is always 1.
					if (!modelArray[i].equals("")) {
						iconStyle.setModelHref(modelArray[i]);
					}
					if (pixelArray[i] != 0) {
						iconStyle.setMinPixel(pixelArray[i]);
					}
					iconStyle.setScale(1);
					// When a width is given but no height, the icon offset is set to 0,0.
					if (!widthArray[i].equals("")&&heightArray[i].equals("")){
						iconStyle.setX(0);
						iconStyle.setY(0);
					}
					if (!widthArray[i].equals(""))
						iconStyle.setW(Double.parseDouble(widthArray[i]));
					if (!heightArray[i].equals(""))
						iconStyle.setH(Double.parseDouble(heightArray[i]));
					iconStyle.setColorMode(ColorModeEnum.normal);
					iconStyleMap.put(styleString, iconStyle);
					if (!fontColorArray[i].equals("")) {
						String fontColor = fontColorArray[i].replaceAll("#", "");
						fontColor = new StringBuilder()
						.append(fontColor.substring(4,6)).append(fontColor.substring(2,4)).append(fontColor.substring(0,2)).toString();
						fontColor = new StringBuilder()
						.append("ff").append(fontColor).toString();
						LabelStyle labelStyle = new LabelStyle(fontColor, ColorModeEnum.normal,1.0,fontArray[i], Integer.parseInt(fontSizeArray[i]),"normal");
						labelStyleMap.put(styleString, labelStyle);					
					}
				}
			}
		} else {
			// The fallback style0 uses a fixed icon path, a 12 by 12 size and offset 0,0.
			IconStyle iconStyle = new IconStyle();
			String styleString = new StringBuilder().append("style").append(0)
					.toString();
			iconStyle.setColor("#00ff0000");
			iconStyle.setIconHref("/themes/icon/pal2/icon13.png");
			iconStyle.setColorMode(ColorModeEnum.normal);
			iconStyle.setScale(1);
			iconStyle.setX(0);
			iconStyle.setY(0);
			iconStyle.setW(12);
			iconStyle.setH(12);
			iconStyleMap.put(styleString, iconStyle);
		}
		// Geometry layers: the query is wrapped so that the database returns the centroid of each
		// geometry as x and y.
		if (!storeType.equals("1")) {
			// The parts are SQL fragments that refer to the wrapped query's columns as a.C
			// followed by the column's order. All but the first start with a comma so they can be
			// appended to the select list. The first goes inside the centroid call.
			String[] orderArray = {"","","",""};// dataCol,nameCol,exportCol,styleCol
			int n = 0;
			for (int i = 0; i < title.length; i++) {
				if (title[i].equals(dataCol))
					orderArray[0] = new StringBuilder().append("a.C").append(
							columnNode[i].getOrder()).toString();
				if (title[i].equals(nameCol))
					orderArray[1] = new StringBuilder().append(",a.C").append(
							columnNode[i].getOrder()).toString();
				if (title[i].equals(styleCol))
					orderArray[3] = new StringBuilder().append(",a.C").append(
							columnNode[i].getOrder()).toString();
				for (int j = 0; j < exportItem.length; j++) {
					// n counts the matched export columns, so later ones are joined into
					// orderArray[2].
					if (title[i].equals(exportItem[j])) {
						String finalItem = QueryExtend.getFinalItem(conPlat, queryId, exportItem[j]);
						int lastDot = finalItem.lastIndexOf(".");
						String tabName = finalItem.substring(0, lastDot);
						MetaTable mt = MetaFactory.getObjectWithFullName(tabName);
						expTab = new StringBuilder().append(mt.getObjectId())
						.toString();
						String tabItem = finalItem.substring(lastDot + 1);
						expItem = new StringBuilder().append(expItem).append(",").append(tabItem).toString();
						if (n == 0) {
							orderArray[2] = new StringBuilder().append(",a.C")
									.append(columnNode[i].getOrder()).toString();
						} else {
							// Example: export columns of order 3 and 5 give the fragment
							// ",a.C3||','||a.C5", which is read back as one comma-joined value.
							orderArray[2] = new StringBuilder().append(orderArray[2])
									.append("||','||a.C").append(
											columnNode[i].getOrder()).toString();
						}
						n++;
					}
				}
			}
			if (expItem.length() > 1)
				expItem = expItem.substring(1);
			// Line breaks are removed from the inner SQL before it is placed inside the outer
			// statement as a subquery.
			sql = sql.replaceAll("\n", "");
			// sdo_geom.sdo_centroid with tolerance 0.0005 gives the centroid point.
			// table(sdo_util.getvertices(...)) turns that point into a row with x and y columns,
			// one for each source row.
			String centerSql = new StringBuilder().append(
					"select  t.x, t.y ").append(orderArray[1]).append(
					orderArray[2]).append(orderArray[3]).append(" from (")
					.append(sql).append(") a,table(sdo_util.getvertices(sdo_geom.sdo_centroid(").append(orderArray[0]).append(",0.0005))) t")
					.toString();
			centerSql = centerSql.replaceAll("49155", "4326");
			String[][] objectCenter = conTemp.get(centerSql);
			// The result columns are x and y, then the name, export value and style in that order,
			// each only if it was selected, so later positions shift. Example: with both a name
			// and an export column, the export value is column 3 and the style is column 4. With
			// no name, the export value is column 2 and the style is column 3.
			int exportColumnIndex = orderArray[1].equals("") ? 2 : 3;
			int styleColumnIndex = orderArray[2].equals("") ? exportColumnIndex : exportColumnIndex + 1;
			if (objectCenter.length > 0) {
				for (int i = 0; i < objectCenter.length; i++) {
					String styleType = "style0";
					String labelStyle = "";
					if (indexHash.size() > 0) {
						int styleIndex = 0;
						// The style column follows whichever name and export columns were selected.
						String styleValue = orderArray[3].equals("") ? "" : objectCenter[i][styleColumnIndex];
						if (indexHash.containsKey(styleValue))
							styleIndex = Integer.parseInt((String) indexHash
									.get(styleValue));
						else if (indexHash.containsKey("any"))
							styleIndex = Integer.parseInt((String) indexHash
									.get("any"));
						styleType = new StringBuilder().append("style").append(
								styleIndex).toString();
						labelStyle = new StringBuilder().append(labelStyle)
								.append("&lt;font&gt;").append(
										labelFontHash.get(styleIndex)).append(
										"&lt;/font&gt;").toString();
						labelStyle = new StringBuilder().append(labelStyle).append(
								"&lt;fontSize&gt;").append(
								labelFontSizeHash.get(styleIndex)).append(
								"&lt;/fontSize&gt;").toString();
						labelStyle = new StringBuilder().append(labelStyle).append(
								"&lt;fontColor&gt;").append(
								labelFontColorHash.get(styleIndex)).append(
								"&lt;/fontColor&gt;").toString();
					} else {
						labelStyle = new StringBuilder().append(labelStyle)
								.append("&lt;font&gt;SimSun&lt;/font&gt;")
								.toString();
						labelStyle = new StringBuilder().append(labelStyle)
								.append("&lt;fontSize&gt;11&lt;/fontSize&gt;")
								.toString();
						labelStyle = new StringBuilder().append(labelStyle)
								.append("&lt;fontColor&gt;#FF0000&lt;/fontColor&gt;")
								.toString();
					}
					// Rows with an empty x or y are skipped. The name and export value read as
					// empty when those columns were not selected.
					if (!objectCenter[i][0].equals("") && !objectCenter[i][1].equals("")){
						double x = Double.parseDouble(objectCenter[i][0]);
						double y = Double.parseDouble(objectCenter[i][1]);
						Point localPoint = new Point(x,y);
						localPoint.setAltitudeMode(AltitudeModeEnum.clampToGround);
						Placemark placemark = new Placemark();
						placemark.setName(orderArray[1].equals("") ? "" : objectCenter[i][2]);
						String exportValue = orderArray[2].equals("") ? "" : objectCenter[i][exportColumnIndex];
						placemark.setGeometry(localPoint);
						placemark.setStyleUrl(new StringBuilder().append("#")
								.append(styleType).toString());
						String desc = new StringBuilder().append(labelStyle)
								.append("&lt;layer&gt;").append(layer).append(
										"&lt;/layer&gt;&lt;tab_id&gt;")
								.append(expTab).append(
										"&lt;/tab_id&gt;&lt;export_item&gt;")
								.append(expItem).append(
										"&lt;/export_item&gt;&lt;export_data&gt;")
								.append(exportValue).append(
										"&lt;/export_data&gt;&lt;data_id&gt;")
								.append(exportValue).append("&lt;/data_id&gt;&lt;map_id&gt;")
								.append(mapId).append(
										"&lt;/map_id&gt;&lt;search_id&gt;")
								.append(searchId).append("&lt;/search_id&gt;")
								.toString();
						placemark.setDescription(desc);
						placeMarkerList.add(placemark);						
					}
			

				}
				
			}
			else{
				// When the centroid query returns no rows, the list gets a single placemark with
				// no geometry.
				Placemark placemark = new Placemark();
				placeMarkerList.add(placemark);					
			}
		} else {
			// Point layers with stored coordinates: columns are found by resolving every query
			// cell to its table and column metadata.
			int titleOrder = 0;
			int latitudeOrder = 0;
			int longtitudeOrder = 0;
			int styleOrder = 0;
			String[] expOrder = new String[0];
			ArrayList<String> expList = new ArrayList<String>();
			for (int i = 0; i < title.length; i++) {
				String tableItem = QueryExtend.getFinalItem(conPlat, queryId, title[i]);
				int lstDot = tableItem.lastIndexOf(".");
				String tabName = tableItem.substring(0, lstDot);
				String colItem = tableItem.substring(lstDot + 1);
				MetaTable mt = MetaFactory.getObjectWithFullName(tabName);
				MetaColumn col = mt.getColumnByName(colItem);
				// A column counts as longitude or latitude either by its cell name or by the
				// column's special set. Each position defaults to 0 when nothing matches, and a
				// later match overrides an earlier one.
				if (title[i].equals("Longitude") || col.getSpecialSet().getValue() == SpecialSet.Longitude.getValue())
					longtitudeOrder = i;
				if (title[i].equals("Latitude") || col.getSpecialSet().getValue() == SpecialSet.Latitude.getValue())
					latitudeOrder = i;
				if (title[i].equals(nameCol))
					titleOrder = i;
				if (title[i].equals(styleCol))
					styleOrder = i;
				for (int j = 0; j < exportItem.length; j++) {
					if (title[i].equals(exportItem[j])) {
						expTab = new StringBuilder().append(mt.getObjectId())
								.toString();
						// Export items use the bare column name, and expTab comes from the table
						// of the last export column.
						expItem = new StringBuilder().append(expItem)
								.append(",").append(colItem).toString();
						expList.add(new StringBuilder().append(i).toString());
					}
				}
			}
			expOrder = new String[expList.size()];
			expList.toArray(expOrder);
			if (expItem.length() > 1)
				expItem = expItem.substring(1);
			sql = sql.replaceAll("\n", "");
			// The query runs unwrapped and returns strings, so the cell positions are the query's
			// own.
			String[][] objectCenter = conTemp.get(sql);
			for (int i = 0; i < objectCenter.length; i++) {
				String styleType = "style0";
				String labelStyle = "";
				if (indexHash.size() > 0) {
					int styleIndex = 0;
					if (indexHash.containsKey(objectCenter[i][styleOrder]))
						styleIndex = Integer.parseInt((String) indexHash
								.get(objectCenter[i][styleOrder]));
					else if (indexHash.containsKey("any"))
						styleIndex = Integer
								.parseInt((String) indexHash.get("any"));
					styleType = new StringBuilder().append("style").append(
							styleIndex).toString();
					labelStyle = new StringBuilder().append(labelStyle).append(
							"&lt;font&gt;").append(labelFontHash.get(styleIndex))
							.append("&lt;/font&gt;").toString();
					labelStyle = new StringBuilder().append(labelStyle).append(
							"&lt;fontSize&gt;").append(
							labelFontSizeHash.get(styleIndex)).append(
							"&lt;/fontSize&gt;").toString();
					labelStyle = new StringBuilder().append(labelStyle).append(
							"&lt;fontColor&gt;").append(
							labelFontColorHash.get(styleIndex)).append(
							"&lt;/fontColor&gt;").toString();
				} else {
					labelStyle = new StringBuilder().append(labelStyle).append(
							"&lt;font&gt;SimSun&lt;/font&gt;").toString();
					labelStyle = new StringBuilder().append(labelStyle).append(
							"&lt;fontSize&gt;11&lt;/fontSize&gt;").toString();
					labelStyle = new StringBuilder().append(labelStyle).append(
							"&lt;fontColor&gt;#FF0000&lt;/fontColor&gt;")
							.toString();
				}
				// Export values are joined with "," here, not "::" as in the geometry methods. The
				// result serves as both export_data and data_id.
				String dataId = "";
				for (int k = 0; k < expOrder.length; k++) {
					if (k != 0) {
						dataId = new StringBuilder().append(dataId).append(",")
								.append(
										objectCenter[i][Integer
												.parseInt(expOrder[k])])
								.toString();
					} else {
						dataId = new StringBuilder().append(dataId).append(
								objectCenter[i][Integer.parseInt(expOrder[k])])
								.toString();
					}
				}
				// Rows missing either coordinate are skipped.
				if (!objectCenter[i][latitudeOrder].equals("")&&!objectCenter[i][longtitudeOrder].equals("")){
					// The point is built as (longitude, latitude), the same x,y order used by the
					// centroid branch.
					double x = Double.parseDouble(objectCenter[i][longtitudeOrder
					]);
				
					double y = Double.parseDouble(objectCenter[i][latitudeOrder
					]);
					Point localPoint = new Point(x,y);
					localPoint.setAltitudeMode(AltitudeModeEnum.clampToGround);
					Placemark placemark = new Placemark();
					placemark.setName(objectCenter[i][titleOrder]);
					placemark.setGeometry(localPoint);
					placemark.setStyleUrl(new StringBuilder().append("#").append(
							styleType).toString());
					String desc = new StringBuilder().append(labelStyle).append(
							"&lt;layer&gt;").append(layer)
							.append("&lt;/layer&gt;&lt;tab_id&gt;").append(expTab)
							.append("&lt;/tab_id&gt;&lt;export_item&gt;").append(
									expItem).append(
									"&lt;/export_item&gt;&lt;export_data&gt;")
							.append(dataId).append(
									"&lt;/export_data&gt;&lt;data_id&gt;").append(
									dataId).append("&lt;/data_id&gt;&lt;map_id&gt;")
							.append(mapId).append(
									"&lt;/map_id&gt;&lt;search_id&gt;").append(
									searchId).append("&lt;/search_id&gt;").toString();
					placemark.setDescription(desc);
					placeMarkerList.add(placemark);					
				}

			}
		}
		return new PlaceMarkerSet(placeMarkerList,
				iconStyleMap, null, labelStyleMap);
	}

	/**
	 * Form-encodes the text as UTF-8, so "a b.png" becomes "a+b.png". Returns an empty string if
	 * encoding throws.
	 */
	public String encodeUrl(String url){
		String urlString = "";
		try{
			urlString =  URLEncoder.encode(url, "UTF-8");
		}catch(Exception e){
			e.printStackTrace();
		}
		return urlString;
	}

}
