/*
 * Immutable description of an editable map layer: data and style columns, scale range, storage
 * settings, a MapStyle and a table of program rows. getJSON turns the program rows into a panel
 * description with a PanelType string and an items array. getTabJSON fills items row by row; rows
 * of type "20" are resolved through ProgramFactory on a platform connection, and other rows are
 * copied from their own columns.
 */
package com.drariria.gis;

import com.drariria.Connection;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;
import com.drariria.workbench.program.ProgramType;
import com.evdedex.EasyConnection;
import com.evdedex.sql.ConnectionManager;

import java.io.Serializable;

public final class EDITNode implements Serializable {
	private final String objectId;
	private final String name;
	private final String logicname;
	private final String layerType;
	private final String queryId;
	private final String dataColumn;
	private final String nameColumn;
	private final String expItem;
	private final String styleColumn;
	private final String dbLink;
	private final int seq;
	private final String isDefault;
	private final String storeType;
	private final String minScale;
	private final String maxScale;
	private final MapStyle poiStyle; 
	/**
	 * Row columns read by getTabJSON: 0 type, 1 object ID, 2 title, 3 page type, 4 URL, 6 program
	 * ID for type "20"; getJSON also reads columns 0 and 1 of the first row.
	 */
	private final String[][] ProgramArray;

	public EDITNode(String objectId, String name, String logicname,String layerType,
			String queryId, String dataColumn, String nameColumn, String expItem,
			String styleColumn,String minScale, String maxScale, String dbLink, int seq,
			String isDefault, String storeType, MapStyle ps, String[][] ProgramArray){
		super();
		this.objectId = objectId;
		this.name = name;
		this.logicname = logicname;
		this.layerType = layerType;
		this.queryId = queryId;
		this.dataColumn = dataColumn;
		this.nameColumn = nameColumn;
		this.expItem = expItem;
		this.styleColumn = styleColumn;
		this.minScale = minScale;
		this.maxScale = maxScale;
		this.dbLink = dbLink;
		this.seq = seq;
		this.isDefault = isDefault;
		this.storeType = storeType;
		this.poiStyle = ps;
		this.ProgramArray = ProgramArray;	
	}
	public String getObjectId() {
		return objectId;
	}
	public String getName() {
		return name;
	}
	public String getLogicName() {
		return logicname;
	}
	public String getLayerType() {
		return layerType;
	}
    public String getQueryId() {
		return queryId;
	}
	public String getDataColumn() {
		return dataColumn;
	}
	public String getNameColumn() {
		return nameColumn;
	}
	public String getExpItem() {
		return expItem;
	}
	public String getStyleColumn() {
		return styleColumn;
	}
	public String getMaxScale(){
		return maxScale;
	}
	public String getMinScale(){
		return minScale;
	}
	public boolean isDefault(){
		// Exact, case-sensitive comparison, so "TRUE" or "1" reads as false.
		return isDefault.equals("true");
	}
	public int getSequence(){
		return seq;
	}
	public String getStoreType(){
		return storeType;
	}
	public String getDbLink() {
		return dbLink;
	}
    public MapStyle getPOIStyle() {
		return poiStyle;
	}  
	private JSONArray getTabJSON(String[][] tabArray) {

		JSONArray tabJSONArray = new JSONArray();

		try {
			for (int i = 0; i < tabArray.length; i++) {
				JSONObject itemJSON = new JSONObject("{}");
				if (tabArray[i][0].equals("20")) {// 类型为20时从平台读取程序定义
					// A platform connection is opened for each type "20" row and closed in the
					// finally block, even when the program lookup throws.
					EasyConnection econ = ConnectionManager.currentManager()
							.getConnection("plat");
					try {
					Connection conPlat = new Connection(econ);
					Program prg = ProgramFactory.getInstance().getProgram(
							conPlat, tabArray[i][6]);
					// Type, ID, title, start type and URL come from the stored program definition,
					// not from the row's own columns.
					itemJSON.put(
							"programType",
							ProgramType.parseProgramType(prg.getType()
									+ ""));
					itemJSON.put("objectId", prg.getId() + "");
					itemJSON.put("title", prg.getTitle());
					// Layout and border are fixed values for every item; border is the string
					// "false", not a boolean.
					itemJSON.put("layout", "fit");
					itemJSON.put("border", "false");
					itemJSON.put("pageType", prg.getStartType());
					itemJSON.put("url", prg.getUrl());
					} finally {
						econ.close();
					}
				} else {
					itemJSON.put("programType", ProgramType
							.parseProgramType(tabArray[i][0]));
					itemJSON.put("objectId", tabArray[i][1]);
					itemJSON.put("title", tabArray[i][2]);
					itemJSON.put("layout", "fit");
					itemJSON.put("border", "false");
					itemJSON.put("pageType", tabArray[i][3]);
					itemJSON.put("url", tabArray[i][4]);
				}
				tabJSONArray.put(itemJSON);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tabJSONArray;
	}

	public JSONObject getJSON() {
		JSONObject frameJSON = null;
		try {
			frameJSON = new JSONObject("{}");

			JSONArray tabJSONArray = getTabJSON(ProgramArray);
			// Built from the first row only, e.g. a first row "20","15" gives "20?parent_id=15";
			// an empty table throws here and is caught below, so the object is returned without
			// PanelType or items.
			frameJSON.put("PanelType", ProgramArray[0][0]+"?parent_id="+ProgramArray[0][1]);
			frameJSON.put("items", tabJSONArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return frameJSON;
	}
}
