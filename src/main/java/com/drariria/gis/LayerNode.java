/*
 * Mutable map layer description: the ID, name and logical name are set by the constructor, and
 * every other property is filled by setters afterwards. Until then, numeric settings read 0 and
 * opacity reads 50. getMenuNodeById searches the menu array set by setMenuNode.
 */
package com.drariria.gis;

import java.io.Serializable;

public final class LayerNode implements Serializable {
	/**
	 * The "-1" initializer is replaced by the constructor argument, so getObjectId returns
	 * whatever was passed, null included.
	 */
	private String objectId="-1";
	private final String name;
	private final String logicName;
	/**
	 * Reads "-1" until setQueryId is called.
	 */
	private String queryId="-1";
	private boolean hasAttribute=false;
	private String chartType;
	private String dataColumn;
	private String idColumn;
	private String nameColumn;
	private String attrColumn;
	private String styleColumn;
	private int nbucket=0;
	private String baseColor;
	private String strockColor;
	private int initRadius=0;
	private int increRadius=0;
	private int chartHeight=0;
	private int chartWidth=0;
	/**
	 * Scale limits are ints here; EDITNode keeps them as strings.
	 */
	private int minScale=0;
	private int maxScale=0;
	private String dbLink;
	private String expItem;
	private String storeType;
	private String searchId;
	private MapStyle poiStyle;
	private MenuNode[] menuNodeArray;
	private String layerType;
	private ChartNode[] chartNode;
	private int seq=0; //图层顺序号
	/**
	 * Reads 50 unless setOpacity changes it.
	 */
	private int opacity=50;
	private boolean onDefault=false;

	public LayerNode(String objectId, String name, String logicName) {
		super();
		this.objectId = objectId;	
		this.logicName = logicName;
		this.name = name;		
	}

	public void setLayerType(String layerType) {
		this.layerType = layerType;
	}
	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}
	/**
	 * Setter overloaded on the boolean argument; the no-argument hasAttribute reads the value
	 * back.
	 */
	public void hasAttribute(boolean hasAttribute) {
		this.hasAttribute = hasAttribute;
	}
	public void setChartType(String chartType) {
		this.chartType = chartType;
	}
	public void setDataColumn(String dataColumn) {
		this.dataColumn = dataColumn;
	}
	public void setIdColumn(String idColumn) {
		this.idColumn = idColumn;
	}
	public void setNameColumn(String nameColumn) {
		this.nameColumn = nameColumn;
	}
	public void setAttrColumn(String attrColumn) {
		this.attrColumn = attrColumn;
	}
	public void setStyleColumn(String style) {
		this.styleColumn = style;
	}
	public void setNbucket(int nbucket) {
		this.nbucket = nbucket;
	}
	public void setSeq(int seq) {
		this.seq = seq;
	}
	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}
	public String getLayerType() {
		return layerType;
	}
	public void setDefault(boolean onDefault) {
		this.onDefault = onDefault;
	}
	public boolean isDefault() {
		return onDefault;
	}
    public String getSearchId() {
		return searchId;
	}
    public String getStoreType() {
		return storeType;
	}
    public String getDbLink() {
		return dbLink;
	}
    public String getExpItem() {
		return expItem;
	}
    public void setSearchId(String searchId) {
		this.searchId = searchId;
	}
    public void setStoreType(String storeType) {
		this.storeType = storeType;
	}
    public void setDbLink(String dbLink) {
		this.dbLink = dbLink;
	}
    public void setExpItem(String expItem) {
		this.expItem = expItem;
	}
	public void setBaseColor(String baseColor) {
		this.baseColor = baseColor;
	}
	public void setStrockColor(String strockColor) {
		this.strockColor = strockColor;
	}
	public void setInitRadius(int initRadius) {
		this.initRadius = initRadius;
	}
	public void setIncreRadius(int increRadius) {
		this.increRadius = increRadius;
	}
	public void setChartHeight(int chartHeight) {
		this.chartHeight = chartHeight;
	}
	public void setChartWidth(int chartWidth) {
		this.chartWidth = chartWidth;
	}
	public void setMinScale(int minScale) {
		this.minScale = minScale;
	}
	public void setMaxScale(int maxScale) {
		this.maxScale = maxScale;
	}
	public void setChartNode(ChartNode[] chartNode) {
		this.chartNode = chartNode;
	}

	public int getSeq() {
		return seq;
	}
	
	public int getOpacity() {
		return opacity;
	}

	public String getObjectId() {
		return objectId;
	}

	public String getLogicName() {
		return logicName;
	}

	public String getName() {
		return name;
	}	

	public String getQueryId() {
		return queryId;
	}

	public boolean hasAttribute() {
		return hasAttribute;
	}
	public String getChartType() {
		return chartType;
	}	
	public String getDataColumn() {
		return dataColumn;
	}
	public String getIdColumn() {
		return idColumn;
	}
	public String getNameColumn() {
		return nameColumn;
	}
	public String getAttrColumn() {
		return attrColumn;
	}
	public String getStyleColumn() {
		return styleColumn;
	}
	public int getNbucket() {
		return nbucket;
	}
	public String getBaseColor() {
		return baseColor;
	}
	public String getStrockColor() {
		return strockColor;
	}
	public int getInitRadius() {
		return initRadius;
	}
	public int getIncreRadius() {
		return increRadius;
	}
	public int getChartHeight() {
		return chartHeight;
	}
	public int getChartWidth() {
		return chartWidth;
	}
	public int getMinScale() {
		return minScale;
	}
	public int getMaxScale() {
		return maxScale;
	}
	public ChartNode[] getChartNode(){
		return chartNode;
	}
    public MapStyle getMapStyle() {
		return poiStyle;
	}   
	/**
	 * Stores into the same field that getMapStyle returns.
	 */
	public void setMapStyle(MapStyle ps) {
		this.poiStyle = ps;
	}   
	public void setMenuNode(MenuNode[] menuNodeArray) {
		this.menuNodeArray = menuNodeArray;	
	}
	public MenuNode[] getMenuNode() {
		return menuNodeArray;	
	}
	
	/**
	 * Returns the first node in array order whose ID matches, or null when none does. setMenuNode
	 * must have supplied an array, and menuId must be non-null because equals is called on it.
	 */
	public MenuNode getMenuNodeById(String menuId) {
		MenuNode MN = null;
		for(int i=0; i<menuNodeArray.length; i++) {
			if(menuId.equals(menuNodeArray[i].getMenuId())) {
				MN = menuNodeArray[i];
				break;
			}
		}
		return MN;
	} 
	
}
