/*
 * Serves a configured web map to the client: it builds the map's model JSON, renders KML documents
 * of styled placemarks for one layer inside a bounding box, looks up the menu or edit panel of a
 * map layer, computes the center or bounds of selected records, turns index search hits into a
 * two-level menu, and deletes or updates geometry rows through ExtractSave. The map is picked by
 * the mapId field, which is not assigned in this class and must hold a valid map id before
 * getModel, getKmlFeature, getFrame or getKmlLayer run. Each request method takes its connections
 * from the Param; getModel, getKmlFeature, getFrame and getFeatureSearch close the platform
 * connection before returning, and deleteFeature and updateFeature close all of the Param's
 * connections after their ExtractSave call. getModel and getKmlFeature also store the loaded
 * WebMap in the shared webMap field.
 */
package com.drariria.ui.core.map;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.Lanbeza;
import com.drariria.bi.ExtractSave;
import com.drariria.bi.QueryExtend;
import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.gis.EDITNode;
import com.drariria.gis.FeatureRenderer;
import com.drariria.gis.GroupNode;
import com.drariria.gis.LayerNode;
import com.drariria.gis.LayerRenderer;
import com.drariria.gis.MenuNode;
import com.drariria.gis.POINode;
import com.drariria.gis.PlaceMarkerSet;
import com.drariria.gis.WebMap;
import com.drariria.gis.WebMapFactory;
import com.drariria.gis.kml.Document;
import com.drariria.gis.kml.IconStyle;
import com.drariria.gis.kml.Kml;
import com.drariria.gis.kml.LabelStyle;
import com.drariria.gis.kml.LineStyle;
import com.drariria.gis.kml.Placemark;
import com.drariria.gis.kml.PolyStyle;
import com.drariria.gis.kml.Style;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.ButtonFactory;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.CtrlEvent;
import com.drariria.ui.core.utils.HelpTemplateGeneration;
import com.drariria.ui.core.utils.HelpTemplateGenerator;
import com.drariria.ui.core.utils.JSExtend;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.RandomStr;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.util.json.JSONValue;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.ObjectType;
import com.drariria.workbench.search.IndexSearch;
import com.drariria.workbench.search.SearchFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Of the instance fields, only objectId is set in this class, at construction; webMap is replaced
 * on every getModel or getKmlFeature call, while getFrame and getKmlLayer leave it untouched.
 */
public abstract class AbstractMap implements GisMap, HelpTemplateGeneration {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the WebMap most recently loaded by getModel or getKmlFeature; getFrame loads its own
	 * local copy instead.
	 */
	protected WebMap webMap; 
	protected String objectId ;
	protected String mapId ;
	protected String lname ;
	protected String title ;
	protected String[] DataParam=null;  //从URL中传来的参数数组
    protected String defaultSortColumn=null;   //缺省排序字段名
    protected String defaultSortType=null;   //缺省排序类型 asc desc
    protected String delDataSql=null; //删除数据的SQL语句
    protected String updateDataSql=null; //更新数据的SQL语句
    /**
     * Returned as is by getFixModel; it stays null unless something outside this class assigns it.
     */
    protected JSONPart fixedModel = null;
    protected String linkTableArr;

    protected int dataColumnCount = 0;
    protected String sqlFinal=null;
    protected String tableLastAlias="b";  //参系列/工程等起始表的默认别名
    protected String[] validateCondition=null; //添加、更新数据时的校验条件
    
    /**
     * Only objectId is set here; everything that reads mapId expects it to be assigned separately
     * before use.
     */
    protected AbstractMap(String objectId) {
    	this.objectId = objectId;
    }
    public String getObjectId() {
        return objectId ;
    }

    /**
     * Does nothing at this level, so a subclass that needs setup before requests overrides it.
     */
    public synchronized void initialize(Param param) throws Err {	
    }
    /**
     * Loads the WebMap for mapId, turns it into JSON for the given Lanbeza, adds form events when
     * JSExtend has definitions for this object, adds the buttons under "buttonArray" when
     * ButtonFactory returns any, and finally wraps the whole text under the key "model".
     */
    public JSONPart getModel(Param param) throws Err {

    	Connection conPlat = null;
        Lanbeza lanbeza = (Lanbeza)param.get("lanbeza");
        conPlat = param.getConnection("plat");
        // The string form of objectId is the key JSExtend uses to check for defined events.
        String oid = String.valueOf(objectId);
        webMap = WebMapFactory.getInstance().getWebMap(conPlat,mapId);

        JSONPart jpart = new JSONPart(webMap.getJSON(lanbeza));
        
        if (JSExtend.getInstance().hasDefined(oid)){
			 appendModelEvents(param,conPlat,jpart);		
		}

        JSONValue jval = ButtonFactory.getJson(conPlat,objectId,param.getString("userId"));
        if(jval!=null)
        	jpart.join("buttonArray",jval);
        
        // Both appendModelEvents and ButtonFactory query conPlat, so the close has to stay after
        // them.
        conPlat.close();
        JSONPart model = new JSONPart("model",jpart.toString());
       
        return model;
    }
    

    /**
     * Builds one KML Document for a feature layer. With mapType "1" (the first map load) the layer
     * is replaced by the default POI and the renderer computes its own bounds; otherwise the
     * bounds come from the two corner points in the request. The layer type picks which placemark
     * list is rendered.
     */
    public Kml getKmlFeature(Param param) throws Err {
    	   	
        Lanbeza lanbeza = (Lanbeza)param.get("lanbeza");
        Connection conPlat = param.getConnection("plat");  
        webMap = WebMapFactory.getInstance().getWebMap(conPlat,mapId);
        
        String mapType = param.getStr("mapType");
        String layerMethod = param.getStr("layerMethod");
        
        String leftX = param.getStr("leftX");
        String leftY = param.getStr("leftY");
    	String rightX = param.getStr("rightX");
    	String rightY = param.getStr("rightY");
    	String layer = param.getStr("layer");
    	
    	//如果是初始化地图时，将默认的POI图层取出，并将layer赋值为POI的objectId
    	if(mapType.equals("1")){
    		POINode[] poiNodeArray = webMap.getPoiNode();
    		// The first POI flagged as default wins; if none is flagged, layer keeps the value
    		// sent in the request.
    		for(int i=0;i<poiNodeArray.length;i++){
    			if(poiNodeArray[i].isDefault()){
    				layer = "" + poiNodeArray[i].getObjectId();
    				break;
    			}
    		}  		
    	}
        
        Kml kml = new Kml();
        Document document = new Document();
        
        FeatureRenderer featureRenderer = new FeatureRenderer(lanbeza,conPlat,mapId,layer,layerMethod);

        featureRenderer.resetMinMax();
	    
    	if(mapType.equals("1")){
    		featureRenderer.setMinMax(lanbeza,conPlat);
    	}else{
    		// The two corners are passed one after another; each coordinate must parse as a float,
    		// otherwise Float.parseFloat throws and the request fails before any KML is built.
    		featureRenderer.setMinMax(Float.parseFloat(leftX),Float.parseFloat(leftY));
    		featureRenderer.setMinMax(Float.parseFloat(rightX),Float.parseFloat(rightY));
    	}
        
       	document.setDescription(featureRenderer.getPOITitle());
       	document.setName(featureRenderer.getPOIName());        
        
        // Only "1", "2" and "3" are handled; any other layer type returns a Document with its name
        // and description but no styles or features.
        String layerType = featureRenderer.getLayerType();
    	if(layerType.equals("1")){     //特征图层是POI
    		PlaceMarkerSet markerPlaceMarker = featureRenderer.getPolyMarkerList(lanbeza,conPlat);
    		if(!(markerPlaceMarker.isNull())){
    			IconStyle iconStyle = null;
    			LabelStyle labelStyle = null;
    			// Each key of the style map becomes the id of one Style, which combines the icon
    			// style with the label style stored under the same key in the third map.
    			Iterator ite = markerPlaceMarker.getStyleMap().keySet().iterator(); 
    			while(ite.hasNext()){
    			    Style style = new Style();
    				Object key = ite.next();				
    	        	iconStyle = (IconStyle)markerPlaceMarker.getStyleMap().get(key);
    	        	style.setId(key.toString());
    			    style.setIconStyle(iconStyle);
    			    labelStyle = (LabelStyle)markerPlaceMarker.getThirdStyleMap().get(key);
    			    style.setLabelStyle(labelStyle);
    			    document.addStyleSelector(style);
        		}
    			// The placemarks are added only after all of their styles have been registered on
    			// the Document.
    			ite = markerPlaceMarker.getPlaceMarkerList().iterator();
    			while(ite.hasNext()){
    				document.addFeature((Placemark)ite.next());
    			}
    		}
    	}else if(layerType.equals("2")){   //特征图层是LINEAR_STRING
    		// Line layers pair the line style from the style map with the label style from the
    		// third map under the same key.
    		PlaceMarkerSet linearStringPlaceMarker = featureRenderer.getLinearStringList(lanbeza,conPlat);
    		if(!(linearStringPlaceMarker.isNull())){
    			LineStyle lineStyle = null;
    			LabelStyle labelStyle = null;
    			Iterator ite = linearStringPlaceMarker.getStyleMap().keySet().iterator();
    			while(ite.hasNext()){
    			    Style style = new Style();
    				Object key = ite.next();				
    				lineStyle = (LineStyle)linearStringPlaceMarker.getStyleMap().get(key);	        	
    	        	style.setId(key.toString());
    			    style.setLineStyle(lineStyle);
    			    labelStyle = (LabelStyle)linearStringPlaceMarker.getThirdStyleMap().get(key);
    			    style.setLabelStyle(labelStyle);
    			    document.addStyleSelector(style);
        		}
        		ite = linearStringPlaceMarker.getPlaceMarkerList().iterator();
        		while(ite.hasNext()){
        			document.addFeature((Placemark)ite.next());
        		}
    		}
    	}else if(layerType.equals("3")){   //特征图层是POLYGON
    		// Polygon layers merge three maps by key: the polygon style from the style map, the
    		// outline line style from the second map and the label style from the third map.
    		PlaceMarkerSet polygonPlaceMarker = featureRenderer.getPolygonList(lanbeza,conPlat);
    		if(!(polygonPlaceMarker.isNull())){
        		PolyStyle polyStyle = null;
        		LineStyle lineStyle = null;
        		LabelStyle labelStyle = null;
        		Iterator ite = polygonPlaceMarker.getStyleMap().keySet().iterator();
        		while(ite.hasNext()){
        		    Style style = new Style();
        			Object key = ite.next();				
	        		polyStyle = (PolyStyle)polygonPlaceMarker.getStyleMap().get(key);	        	
	        	    style.setId(key.toString());  	    
	        	    style.setPolyStyle(polyStyle);
	        	    lineStyle = (LineStyle)polygonPlaceMarker.getSecondStyleMap().get(key);
	        	    style.setLineStyle(lineStyle);
	        	    labelStyle = (LabelStyle)polygonPlaceMarker.getThirdStyleMap().get(key);
	        	    style.setLabelStyle(labelStyle);
	        	    document.addStyleSelector(style);
        		}
        		ite = polygonPlaceMarker.getPlaceMarkerList().iterator();
        		while(ite.hasNext()){
        			document.addFeature((Placemark)ite.next());
        		}
    		} 		
    	} 	    

		kml.setFeature(document);		
		
		// The renderer queried conPlat while building the lists, so the connection is closed only
		// once the Document is complete.
		conPlat.close();	//close connection
	    
		return(kml);
    }
    
    /**
     * Returns the JSON of a panel for the object id sent as "layer". With operateType "Edit" it
     * joins the edit node whose id matches; otherwise it resolves the object's type and returns
     * the menu named by menuId from the matching POI node or from the matching layer node inside
     * the map's groups.
     */
    public JSONPart getFrame(Param param) throws Err {
	    // This local objectId shadows the field for the whole method; ids are compared as strings,
	    // so "12" matches a node whose id is 12.
	    String objectId = param.getStr("layer");   
	    String operateType = param.getStr("operateType");
	    Connection conPlat = param.getConnection("plat");	    
        // A local WebMap is used here, so the webMap field keeps whatever getModel or
        // getKmlFeature stored last.
        WebMap webMap = WebMapFactory.getInstance().getWebMap(conPlat,mapId);
	    JSONPart jp = new JSONPart();    
		if(operateType.equals("Edit")){
			// This reads the local webMap loaded just above.
			EDITNode  [] editNode = webMap.getPoiEditNode();
			// No break here: every edit node with the requested id is joined into the result.
			for(int i=0;i<editNode.length;i++){
				if(objectId.equals(""+editNode[i].getObjectId())){
			    	jp.join(new JSONPart(editNode[i].getJSON()));
				}
			}		 
		}else{			
			ObjectNode mapChildNode = ObjectManager.getObject(objectId);
			String menuId = param.getStr("menuId");				
			// Objects of type MAPPOI are searched among the POI nodes; any other type is searched
			// among the layers of every group.
			if(mapChildNode.getType() == ObjectType.MAPPOI){
				POINode[] poiNode = webMap.getPoiNode();
				for(int i=0;i<poiNode.length;i++){
					if(objectId.equals(""+poiNode[i].getObjectId())){
						MenuNode  MN = poiNode[i].getMenuNodeById(menuId);
	                    jp.join(new JSONPart(MN.getJSON()));       	
					}								
				}
			}else{
				GroupNode[] groupNode = webMap.getGroupNode();
				for(int i=0;i<groupNode.length;i++){
					LayerNode[] layerNode = groupNode[i].getLayerNode();
					// The break only leaves the inner loop, so the search continues through the
					// remaining groups, and a layer id found in two groups adds two menus.
					for(int j=0;j<layerNode.length;j++){
						if(objectId.equals(""+layerNode[j].getObjectId())){
							MenuNode  MN = layerNode[j].getMenuNodeById(menuId);
	                        jp.join(new JSONPart(MN.getJSON()));
	                        break;
						}				
					}
				}
			}			
		}	
		
		conPlat.close();
		
		return(jp);	 
	}
    
    /**
     * Works like getKmlFeature but with a LayerRenderer, always takes its bounds from the two
     * corner points in the request, and builds styles without a label style. Non-numeric corner
     * values make Float.parseFloat throw.
     */
    public Kml getKmlLayer(Param param) throws Err {
		
        Lanbeza lanbeza = (Lanbeza)param.get("lanbeza");		
		String leftX = param.getStr("leftX");
		String leftY = param.getStr("leftY");
	    String rightX = param.getStr("rightX");
	    String rightY = param.getStr("rightY");
	    String layer = param.getStr("layer");
	    Connection conPlat = param.getConnection("plat");
	    
	    Kml kml = new Kml();
	    Document document = new Document();
	   
	    LayerRenderer layerRenderer = new LayerRenderer(lanbeza,conPlat,mapId,layer);
	    
	    layerRenderer.resetMinMax();
	    layerRenderer.setMinMax(Float.parseFloat(leftX),Float.parseFloat(leftY));
	    layerRenderer.setMinMax(Float.parseFloat(rightX),Float.parseFloat(rightY));
	    document.setDescription(layerRenderer.getLayerTitle());
	    document.setName(layerRenderer.getLayerName());
	    
	    // As in getKmlFeature, "1" is a POI layer, "2" a line layer, "3" a polygon layer, and any
	    // other value yields a Document with no features.
	    String layerType = layerRenderer.getLayerType();
	    if(layerType.equals("1")){     //特征图层是POI
	    	PlaceMarkerSet markerPlaceMarker = layerRenderer.getPolyMarkerList(lanbeza,conPlat);
    		if(!(markerPlaceMarker.isNull())){
    			IconStyle iconStyle = null;
    			Iterator ite = markerPlaceMarker.getStyleMap().keySet().iterator(); 	    		
    			while(ite.hasNext()){
    				Style style = new Style();
    				Object key = ite.next();
    	        	iconStyle = (IconStyle)markerPlaceMarker.getStyleMap().get(key);
    	        	style.setId(key.toString());
    			    style.setIconStyle(iconStyle);
    			    document.addStyleSelector(style);
        		} 
    			ite = markerPlaceMarker.getPlaceMarkerList().iterator();
        		while(ite.hasNext()){
        			document.addFeature((Placemark)ite.next());
        		}    		
    		}
	    }else if(layerType.equals("2")){   //特征图层是LINEAR_STRING
	    	PlaceMarkerSet linearStringPlaceMarker = layerRenderer.getLinearStringList(lanbeza,conPlat);
    		if(!(linearStringPlaceMarker.isNull())){
    			LineStyle lineStyle = null;
        		Iterator ite = linearStringPlaceMarker.getStyleMap().keySet().iterator();
        		while(ite.hasNext()){
        			Style style = new Style();
        			Object key = ite.next();
        			lineStyle = (LineStyle)linearStringPlaceMarker.getStyleMap().get(key);	        	
        	    	style.setId(key.toString());
        		    style.setLineStyle(lineStyle);
        		    document.addStyleSelector(style);
        		}
        		ite = linearStringPlaceMarker.getPlaceMarkerList().iterator();
        		while(ite.hasNext()){
        			document.addFeature((Placemark)ite.next());
        		}
    		}
	    }else if(layerType.equals("3")){   //特征图层是POLYGON
	    	PlaceMarkerSet polygonPlaceMarker = layerRenderer.getPolygonList(lanbeza,conPlat);
    		if(!(polygonPlaceMarker.isNull())){
        		PolyStyle polyStyle = null;
        		LineStyle lineStyle = null;
        		Iterator ite = polygonPlaceMarker.getStyleMap().keySet().iterator();
        		while(ite.hasNext()){    			
        			Style style = new Style();
        			Object key = ite.next();
        			// Each polygon Style takes its fill style from the style map and its outline
        			// from the second map under the same key.
        			polyStyle = (PolyStyle)polygonPlaceMarker.getStyleMap().get(key);	        	
        	    	style.setId(key.toString());  	    
        	    	style.setPolyStyle(polyStyle);
        	    	lineStyle = (LineStyle)polygonPlaceMarker.getSecondStyleMap().get(key);
        	    	style.setLineStyle(lineStyle);
        	    	document.addStyleSelector(style);	    		
        		}
        		ite = polygonPlaceMarker.getPlaceMarkerList().iterator();
        		while(ite.hasNext()){
        			document.addFeature((Placemark)ite.next());
        		}    		
    		} 		
	    } 
	    
	    kml.setFeature(document);
		
		return(kml);
    }
    
    /**
     * Finds where the selected records of the exportTab table lie. If the table has a geometry
     * column it returns west, north, east, south and a center taken from the bounding rectangle of
     * all matched geometries; otherwise it returns the longitude and latitude of the first matched
     * row as centerX and centerY.
     */
    public JSONPart getMapCenter(Param param) throws Err {
    	String imptab,import_data,data_id;
		JSONPart jp = new JSONPart();
		
		imptab = param.getStr("exportTab");
		import_data = param.getStr("exportData");
		data_id = param.getStr("dataId");
		
    	MetaTable mt = MetaFactory.getObject(imptab);
		String tabPname = mt.getPname();//表的pname(tableName);
    	String dbLink = mt.getDblink();
    	
    	MetaColumn[] columns = mt.getColumnArray();
    	MetaColumn []pmks = mt.getPrimaryKeys();
    	String [][]pmkArray;
    	// For each key column, slot 0 holds its column name, slot 1 its data type value and slot 2
    	// its special set value; the values are kept as strings and parsed back below.
    	pmkArray = new String[pmks.length][4];
    	for(int n =0;n<pmks.length;n++){
    		pmkArray[n][0]=pmks[n].getPname();
    		pmkArray[n][1]=String.valueOf(pmks[n].getDataType().getValue());
    		pmkArray[n][2]=String.valueOf(pmks[n].getSpecialSet().getValue());
    	}
		String spatialColumn = "";
		String longtitudeColumn = "";
		String latitudeColumn = "";
		//数据对象表有点字段,取出的是所有坐标点中距离原点最近的点,与最远的点经度维度.
		for(int i=0;i<columns.length;i++){
			// The first GEOMETRY column found is the one used; any later geometry columns are
			// ignored.
			if(columns[i].getDataType().getValue()==DataType.GEOMETRY.getValue()){
				spatialColumn= columns[i].getPname();
				break;
			}
		}
		//没有点字段采用直接取经度和纬度.
		if(spatialColumn.equals("")){
			// There is no break, so if several columns carry the longitude or latitude marker, the
			// last one of each wins.
			for(int i=0;i<columns.length;i++){
				if(columns[i].getSpecialSet().getValue()==SpecialSet.Longitude.getValue()){//经度
					longtitudeColumn = columns[i].getPname();
				}
				if(columns[i].getSpecialSet().getValue()==SpecialSet.Latitude.getValue()){//纬度
					latitudeColumn = columns[i].getPname();
				}
			}
		}
		
        String PkString = "";
        //主键值作为绑定参数传入
        ArrayList<String> pkValues = new ArrayList<String>();
        String[] pkData = null;
        if(data_id.equals(""))
        	pkData = import_data.split(",");//根据所选择的数据取得主键值.
        else{
        	pkData = data_id.split("::");
        }
        // Primary-key values come from dataId split on "::" when it is set, otherwise from
        // exportData split on ",". Each run of as many values as there are key columns is one
        // record, and the records are or-ed, so several selected records are all matched; with no
        // whole record PkString stays empty and the later substring(4) throws.
        for(int r = 0; pmkArray.length > 0 && r + pmkArray.length <= pkData.length; r += pmkArray.length){
        	// Example with two key columns K1, K2 and dataId "7::A::8::B": PkString becomes " or
        	// (1=1 and K1=? and K2=?) or (1=1 and K1=? and K2=?)", substring(4) strips the leading
        	// " or ", and the binds are 7, A, 8, B. A third stray value such as "7::A::8" is
        	// ignored, because 2 + 2 > 3 ends the loop.
        	PkString += " or (1=1";
	    	for(int k =0;k<pmkArray.length;k++){
	        	//类型为Date
	        	if(Integer.parseInt(pmkArray[k][1])==DataType.DATE.getValue())
	        	{
	        		// Date keys are compared as strings through $date_str, using format 120 when
	        		// the special set value is 8 or 9 and format 111 otherwise, so the key value
	        		// sent must be written in that same format.
	        		if(pmkArray[k][2].equals("9") || pmkArray[k][2].equals("8"))
	        			PkString +=" and $date_str("+pmkArray[k][0]+",120)=?";
	        		else
	        			PkString +=" and $date_str("+pmkArray[k][0]+",111)=?";
	        		 
	        	}
	        	else if(Integer.parseInt(pmkArray[k][1])==5){
	        			 PkString +=" and "+pmkArray[k][0] + "=?";
	        		 }
	        	else{
	               	 PkString +=" and "+pmkArray[k][0] + "=?";
	        		 }
	        	// Values are added in key-column order, so the k-th "?" of a record binds to
	        	// pkData[r + k].
	        	pkValues.add(pkData[r + k]);
	        }
	        PkString += ")";
        }
		String tempStr = "";
		// The table lives behind its own dbLink, so the query runs on that connection rather than
		// on the platform one.
		Connection conLocal = param.getConnection(dbLink);
		if(!spatialColumn.equals("")){
			// Uses Oracle Spatial: each geometry is transformed to SRID 4326, sdo_aggr_mbr takes
			// the bounding rectangle over all matched rows, and sdo_util.getvertices turns that
			// rectangle into rows of id, X and Y, of which the first two are read below.
			tempStr = "select  t.id,t.X,t.Y "+
					"FROM TABLE(select sdo_util.getvertices(sdo_aggr_mbr(sdo_cs.transform("+spatialColumn+",4326"+"))) "+
					"from $["+dbLink+"]."+tabPname+" where " +  PkString.substring(4, PkString.length())+") t";
			String[][] gisData = conLocal.get(tempStr,pkValues.toArray(new String[0]),0);
			try{
				JSONObject boundsJSON = new JSONObject("{}");
				boundsJSON.put("west", gisData[0][1]);
				boundsJSON.put("north", gisData[0][2]);
				boundsJSON.put("east", gisData[1][1]);
				boundsJSON.put("south", gisData[1][2]);
				// The center is the midpoint of the two vertices, e.g. X values 116 and 118 give
				// centerX 117. If fewer than two vertex rows come back, the index error is caught
				// and printed, and jp is returned empty.
				Double CenterX = (Double.parseDouble(gisData[0][1])+Double.parseDouble(gisData[1][1]))/2;
				Double CenterY = (Double.parseDouble(gisData[0][2])+Double.parseDouble(gisData[1][2]))/2;
				boundsJSON.put("centerX", CenterX);
				boundsJSON.put("centerY", CenterY);
				jp.join(new JSONPart(boundsJSON));
			}catch(Exception e){
				e.printStackTrace();
			}
			conLocal.close();
			
		}else{
		 // Only the first row of the result is read, so with several matched records the center is
		 // simply that row's coordinates and no bounds are returned.
		 tempStr = "select  " +longtitudeColumn+ "," +latitudeColumn + " from $["+dbLink+"]."+tabPname+" where " +  PkString.substring(4, PkString.length());
		 String[][] gisData = conLocal.get(tempStr,pkValues.toArray(new String[0]),0);
		 try{
			 JSONObject boundsJSON = new JSONObject("{}");
			 // Column 0 holds longitude and column 1 latitude, so centerX is read from column 0
			 // and centerY from column 1, as X and Y are in the spatial branch.
			 boundsJSON.put("centerX", gisData[0][0]);
			 boundsJSON.put("centerY", gisData[0][1]);
			 jp.join(new JSONPart(boundsJSON));
		 }catch(Exception e){
				e.printStackTrace();
			}
		 conLocal.close();
		}
    	return(jp);
	}
    
	/**
	 * Runs one index search per "::"-separated value of exportData and keeps only hits whose field
	 * 9 equals that value exactly. Hits are grouped by field 2 into level-1 menu entries, each
	 * with the hits of that group below it as level-2 entries. The reply carries success true and
	 * the menuArray; any exception is printed and jp is returned without data.
	 */
	public JSONPart getFeatureSearch(Param param) throws Err{	
		JSONPart jp = new JSONPart();
		String exportData = param.getStr("exportData");
		String searchType = param.getStr("searchId");
		Connection conPlat = param.getConnection("plat");	
		try{
			JSONObject searchJSON = new JSONObject();
			searchJSON.put("success", true);
			String [] exportArray = exportData.split("::");
			SearchFactory SF = SearchFactory.getInstance();
			ArrayList<String[]> resultList = new ArrayList<String[]>();
			for(int k= 0;k<exportArray.length;k++){
			ArrayList<String[]> results = SF.getIndexSearch(searchType, exportArray[k]);
			for(int i =0;i<results.size();i++){
					String[] tmp  = results.get(i);
					if( tmp[9].equals(exportArray[k]))
						resultList.add(tmp);
				}
			}
			// The inner length 9 has no effect: toArray fills the array with the row arrays
			// themselves, and these keep their own length, which is at least 10 since field 9 was
			// read.
			String[][] searchResults = new String[resultList.size()][9];
			resultList.toArray(searchResults);
			JSONArray jarr = new JSONArray();
			if(searchResults.length>0){
				// A HashSet removes duplicate groups but gives no fixed order, so the groups may
				// reach the client in any order.
				HashSet<String> catSet = new HashSet<String>();
				for(int i=0;i<searchResults.length;i++){
					catSet.add(searchResults[i][2]);	
				}
				Iterator<String> it = catSet.iterator();
				while(it.hasNext()){
					String subCategory = it.next();
					JSONObject titleJSON = new JSONObject();
					// RandomStr is configured statically for 8 letters from A to Z;
					// generateRandomObject must run before getRandom to get a new value, which is
					// why it is called again for every item below.
					RandomStr.setCharset("A-Z");
					RandomStr.setLength("8");
					try {
						RandomStr.generateRandomObject();
					} catch (Exception e) {
						e.printStackTrace();
					}
					String catId = RandomStr.getRandom();
					titleJSON = new JSONObject();
					titleJSON.put("menuName", subCategory);
					titleJSON.put("menuId", catId);
					titleJSON.put("_parent", "");
					titleJSON.put("_level", 1);
					titleJSON.put("searchId", "");
					jarr.put(titleJSON);
					for(int i=0;i<searchResults.length;i++){
						if(searchResults[i][2].equals(subCategory)){
							try {
								RandomStr.generateRandomObject();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Field 8 of a hit is its search id, which loads the IndexSearch whose
							// query and exported items describe where the hit's data comes from.
							String searchId = searchResults[i][8];
							IndexSearch indexSearch =SearchFactory.getInstance().getIndexSearch(conPlat, searchId);
							String queryId = indexSearch.getQueryId();				
							String expTab = "";
							String expItem = "";
							String exportItemString = indexSearch.getExpItem();
							String exportItem[] = exportItemString.split(",");
							for(int j=0;j<exportItem.length;j++){
								String finalItem = QueryExtend.getFinalItem(conPlat, queryId, exportItem[j]);	//得到最终要列出的字段
								// Example: a final item "app.orders.amount" splits into table
								// "app.orders" and column "amount". expTab ends up as the object
								// id of the last item's table, and the columns are joined, e.g.
								// "amount,price".
								int lastDot = finalItem.lastIndexOf(".");	//最后一个点前面即为字段所属的表
								String tabName = finalItem.substring(0, lastDot);
								MetaTable mt = MetaFactory.getObjectWithFullName(tabName);
								expTab = ""+mt.getObjectId();
								String tabItem = finalItem.substring(lastDot+1);
									expItem += ","+tabItem;
							}
							expItem = expItem.substring(1);
							String itemId = RandomStr.getRandom();
							titleJSON = new JSONObject();
							titleJSON.put("menuName", searchResults[i][1]);
							titleJSON.put("menuId", itemId);
							// Level-2 entries point to their group through _parent, which is the
							// random id given to the group's level-1 entry above.
							titleJSON.put("_parent", catId);
							titleJSON.put("_level", 2);
							titleJSON.put("exportData",searchResults[i][3]);
							titleJSON.put("searchId",searchResults[i][8] );
							titleJSON.put("exportTab", expTab);
							titleJSON.put("exportItem",expItem );
							jarr.put(titleJSON);
						}
					}
				}
			}
			searchJSON.put("menuArray", jarr);
			jp.join(new JSONPart(searchJSON));
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			conPlat.close();	
		}
		return jp;
	}

	/**
	 * Deletes the record given by dataId from the exportTab table through ExtractSave and replies
	 * with success "true", or "false" with the error message.
	 */
	public JSONPart deleteFeature(Param param) throws Err{
		String imptab , data_id;	
		imptab = param.getStr("exportTab");
		data_id = param.getStr("dataId");
		JSONPart jp = new JSONPart();	
		try{				
			if(!imptab.equals("")){	
				MetaTable  mt = MetaFactory.getObject(imptab);
				String DbLink = mt.getDblink();	
				Connection conTmp1 = param.getConnection(DbLink);
				// These values go into the same Param before ExtractSave is created and
				// initialised from it, so this order has to be kept.
				param.set("local", conTmp1);
				param.set("tableId", imptab);
				param.set("dataId", data_id);
				ExtractSave extSave = new ExtractSave(param);			
				extSave.init(param);
				// Delete errors are passed to the outer handler, which reports failure. All of the
				// parameter's connections are closed afterward.
				try{
					(extSave).delete(param);	
				}catch(Exception e){
					throw e;
				}finally{
					param.closeAllConnection();
				}								
			}	
				// This is also reached when exportTab is empty, so the reply says success without
				// anything having been deleted.
				jp.append("success", "true");
			}catch(Exception e){
				e.printStackTrace();	
				jp.append("success", "false");	
				jp.join("message", e.getMessage());
			}
		return jp;	
	}

	/**
	 * Writes the geoData value into the first GEOMETRY column of the record given by dataId,
	 * through ExtractSave, and replies with success and, on failure, the error message.
	 */
	public JSONPart updateFeature(Param param) throws Err{	
		String imptab , data_id;	
		imptab = param.getStr("exportTab");
		data_id = param.getStr("dataId");
		JSONPart jp = new JSONPart();
		String geoData = param.getStr("geoData");
		try{				
			if(!imptab.equals("")){	
				MetaTable  mt = MetaFactory.getObject(imptab);
				String DbLink = mt.getDblink();		
				Connection conTmp1 = param.getConnection(DbLink);
				param.set("local", conTmp1);
				param.set("tableId", imptab);
				param.set("dataId", data_id);
				ExtractSave extSave = new ExtractSave(param);	
				extSave.init(param);	
				MetaColumn[] mc = mt.getColumnArray();
				// If the table has no GEOMETRY column, toColumn[0] stays null when it is passed to
				// update.
				String[] toColumn = new String[1];
				for(int i = 0;i<mc.length;i++){
					if(mc[i].getDataType()== DataType.GEOMETRY){
						toColumn[0] = mc[i].getPname();
						break;
					}
				}			
				Object[] dataFrom = {geoData};
				try{
					(extSave).update(param,toColumn,dataFrom);
				}catch(Exception e){
					throw e;
				}finally{
					param.closeAllConnection();
				}					
			}
			// As in deleteFeature, an empty exportTab skips the update and still reports success.
			jp.append("success", "true");
		}catch(Exception e){
			e.printStackTrace();
			jp.append("success", "false");
			jp.join("message", e.getMessage());
		}
		return jp;
	}

    /**
     * Does nothing at this level; subclasses that save features override it.
     */
    public void saveFeature(Param param) throws Err {		
	}
	
	protected JSONPart getFixModel(){
		return fixedModel;
	}
	
	/**
	 * Returns the SQL placeholder expression for binding a value of column c. For example, a DATE
	 * column marked YYYYMMDDHHMM gives "$str_date(?,115)", a geometry column gives
	 * "sdo_cs.transform(?,4326)", and any other column gives a plain "?".
	 */
	protected String transInterrogation(Column c){
		if(c.getDataType()==DataType.DATE){
			if(c.getSpecialSet()==SpecialSet.YYYYMMDDHHMMSS)
				return "$str_date(?,15)";
			else if(c.getSpecialSet()==SpecialSet.YYYYMMDDHHMM)
				return "$str_date(?,115)";
			else
				return "$str_date(?,111)";
		}else if(c.getDataType()==DataType.GEOMETRY){  //将sdo_geometry对象转换为4326
			return "sdo_cs.transform(?,4326)";
		}
		return "?";
	}
	
	 /**
	  * Returns null here; a subclass with a local link overrides it.
	  */
	 public String getLocalLink(){
		 return null;
	}
	
	/**
	 * Reads this object's rows from prg_jsext as field name, event name, event body and tab id.
	 * Only rows whose field name is "0" are parsed, as FormPanel events, into one JSON object,
	 * which is joined under "events" only when at least one was parsed. A JSON parse error becomes
	 * an Err that carries help text for the user.
	 */
	protected void appendModelEvents(Param param,Connection conPlat,JSONPart fixed) throws Err{		
		Object[][] enventBody = conPlat.getLarges("select field_name,event_name,event_body,tab_id from $[plat].prg_jsext where object_id=?",new String[]{String.valueOf(objectId)});
		int i =0;
		JSONObject formEvent = new JSONObject();
		try { 
			for(i=0;i<enventBody.length;i++){
				if(enventBody[i][0].toString().equals("0"))
					CtrlEvent.parseEventBody(enventBody[i], CtrlEvent.isUserDefine("FormPanel", (String)enventBody[i][1]), CtrlEvent.getEvent("FormPanel",(String)enventBody[i][1]), formEvent);			
			}
			if(formEvent.length() >0 ) fixed.join("events",formEvent);
		}catch (JSONException e) {
			throw new Err(Err.DEFINED_ERROR,"自定义事件解析错误", null,e,"<ol><li>1、返回应用管理->模块设计，点击js扩展。</li>" +
				"<li>2、查看语法</li></ol>");
		}
		
	}
	
	 /**
	  * Hands the whole model to CoreUtils for translation under this object's id.
	  */
	 public JSONPart localize(Param param,Translator t,JSONPart json) {
		 return CoreUtils.programLocalize(objectId,t,true,json);
	 }
	 
	 /**
	  * Builds the help template with two chapters, the buttons first and then the interface
	  * definition, both read through the platform connection.
	  */
	 public String generateHelpTemplate(Param param) {
	    	HelpTemplateGenerator htg = new HelpTemplateGenerator(objectId);
	    	Connection conPlat = param.getConnection("plat");
	    	htg.addChapter("功能按钮", htg.createButtonChapter(conPlat));
	    	htg.addChapter("界面定义", htg.createListChapter(conPlat));
			return htg.buildTemplate();
	    }
	 
	/**
	 * Removes this object's entry from the CustomizeFactory cache, keyed by objectId.
	 */
	public void destroy(Param param) {
		CustomizeFactory.removeFromCache(objectId);
	}
}
