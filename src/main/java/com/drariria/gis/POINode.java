/*
 * Holds one POI layer's settings as passed to the constructor and returns them through getters.
 * The only logic is the default-layer test and the lookup of a menu node by its id. The menu array
 * and style object are stored and returned by reference.
 */
package com.drariria.gis;

import java.io.Serializable;

/**
 * 存放单个POI图层的信息，包括ID，图层名，以及菜单。这是属于面向对象的分析，即每个POI本身都有这些特性
 */
public final class POINode implements Serializable{
	/** POI图层ID */
	private final String objectId;
	/** 索引ID */
	private final String queryId;
	/** 图层名 */
	private final String name;
	/** 逻辑名 */
	private final String logicname;
	/** 数据存储类型 */
	private final String storeType;
	/** 外键 */
	private final String searchId;
	/** POI要素个数 */
	private final int seq;
	/** 图层属性 */
	private final String layerType;
	/** 显示级别 */
	private final String minScale;
	/** 关闭级别 */
	private final String maxScale;
	/** 主库或子库 */
	private final String dbLink;
	/** 界面显示的列名 */
	private final String dataColumn;
	/** 显示要素名的字段 */
	private final String nameColumn;
	/** 区分子图层的字段 */
	private final String expItem;
	/** POI风格字段 */
	private final String styleColumn;
	/** POI是否为默认打开的图层 */
	private final String isDefault;
	/**公共的图标风格*/
	private final MapStyle poiStyle;
	/** 菜单对象数组 */
	private final MenuNode[] menuNodeArray;
	
	/**
	 * The parameter order differs from the field order: rowsNum fills seq, is_default fills
	 * isDefault, and ps fills poiStyle.
	 */
	public POINode(String objectId,String name, String logicname,
			String layerType, String queryId, String dataColumn, String nameColumn,
			String expItem, String styleColumn, String minScale,
			String maxScale, String dbLink,int rowsNum,
			String is_default,String storeType,String searchId, MapStyle ps,
			MenuNode[] menuNodeArray){
		this.objectId = objectId;
		this.name = name;
		this.logicname = logicname;
		this.layerType = layerType;
		this.queryId=queryId;
		this.dataColumn = dataColumn;
		this.nameColumn=nameColumn;
		this.expItem = expItem;
		this.styleColumn=styleColumn;
		this.minScale = minScale;
		this.maxScale = maxScale;
		this.dbLink = dbLink;
		// The value passed as rowsNum is what getSequence returns.
		this.seq=rowsNum;
		this.isDefault=is_default;
		this.storeType=storeType;
		this.searchId=searchId;
		this.poiStyle = ps;
		this.menuNodeArray = menuNodeArray;
	}
	
	public String getObjectId(){
		return this.objectId;
	}
	
	public String getQueryId(){
		return this.queryId;
	}
	
	/**
	 * The comparison is case-sensitive, so only the exact text "true" marks the layer as open by
	 * default; "TRUE" gives false.
	 */
	public boolean isDefault(){
		if(this.isDefault.equals("true"))
				return true;
		else
				return false;	
	}	
	public String getSearchId(){
		return this.searchId;
	}
	
	public String getStoreType()
	{
		return this.storeType;
	}

	public String getName(){
		return this.name;
	}
	
	public String getLogicName(){
		return this.logicname;
	}	
	
	public String getLayerType(){
		return this.layerType;
	}
	
	public String getDataColumn(){
		return this.dataColumn;
	}
	
	public String getNameColumn(){
		return this.nameColumn;
	}

	public String getExpItem() {
		return this.expItem;
	}

	public String getStyleColumn() {
		return this.styleColumn;
	}

	public String getMaxScale() {
		return maxScale;
	}

	public String getMinScale() {
		return minScale;
	}

	public String getDbLink() {
		return dbLink;
	}
	
	public int getSequence(){
		return this.seq;
	}

	public MapStyle getPOIStyle() {
		return this.poiStyle;
	}
		
	/**
	 * Returns the stored array itself, not a copy of it.
	 */
	public MenuNode[] getMenuNode(){
		return menuNodeArray;
	}
	/**
	 * Scans the menus in array order and returns the first whose id equals menuId, or null if none
	 * matches.
	 */
	public MenuNode getMenuNodeById(String menuId){
		MenuNode MN = null;
		for(int i=0 ; i < menuNodeArray.length ; i++){
			if(menuId.equals(menuNodeArray[i].getMenuId())){
				MN = menuNodeArray[i];
				break;
			}
		}
		return MN;
	}
}
