/*
 * Holds one menu entry's id, name and a table of program rows, and turns that table into a JSON
 * frame for the page. getJSON passes the rows to getTabJSON, which builds one tab object per row,
 * either from the row's own columns or, for rows of type "20", from a program read from the
 * platform database. getJSON then adds a PanelType string built from the first row.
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

/**
 * 存放单个二级菜单的信息，包括菜单ID，菜单名称，以及右边风格数组
 */
public final class MenuNode implements Serializable{
	
	/** 菜单ID */
	private final String menuId;
	/** 菜单名称 */
	private final String menuName;
	/** 风格数组 */
	private final String[][] ProgramArray;
	
	/**
	 * @param menuId - 表示菜单ID
	 * @param menuName - 表示菜单名称
	 * @param ProgramArray - 表示右边风格数组
	 */
	public MenuNode(String menuId,String menuName,String[][] ProgramArray){
		this.menuId = menuId;
		this.menuName = menuName;
		// The array is kept by reference, so changes the caller makes to it later show up in
		// getProgram and getJSON.
		this.ProgramArray = ProgramArray;
	}
	/**
	 * 得到菜单ID
	 * @return menuId - 返回菜单ID
	 */
	public String getMenuId(){
		return this.menuId;
	}
	/**
	 * 得到菜单名称
	 * @return menuName - 返回菜单名称
	 */
	public String getMenuName(){
		return this.menuName;
	}
	/**
	 * 得到右边风格数组
	 * @return ProgramArray - 返回右边风格数组
	 */
	public String[][] getProgram(){
		// Returns the stored array itself, so callers can change the rows that getJSON reads
		// later.
		return this.ProgramArray;
	}		
	
	/**
	 * 获得标签栏的信息,是在右边风格的基础上重新组合而成
	 * @param tabArray 各个功能内存数据
	 * @return JSONArray 标签栏的信息
	 */
	private JSONArray getTabJSON (String[][] tabArray){
		JSONArray tabJSONArray = new JSONArray();
		try {			
			// Each row gives exactly one tab, in row order, and every tab gets the fixed values
			// layout "fit" and border "false".
			for (int i=0;i<tabArray.length;i++){
				JSONObject itemJSON = new JSONObject("{}");
				
				// 类型为"20"时从平台库读取程序信息
				if (tabArray[i][0].equals("20")){
					// A platform connection is taken for every row of type "20" and closed once the
					// program is read.
					EasyConnection econ = ConnectionManager.currentManager().getConnection("plat");
					Program prg;
					try {
						// For type "20" rows, column 6 holds the program id, and the program is
						// fully read before the finally block closes the connection.
						prg = ProgramFactory.getInstance().getProgram(new Connection(econ), tabArray[i][6]);
					} finally {
						econ.close();
					}
					
					// Type, id and the other values come from the loaded program, not from the
					// row; type and id are turned into text by string concatenation.
					itemJSON.put("programType", ProgramType.parseProgramType(prg.getType()+""));
					itemJSON.put("objectId", prg.getId()+"");
					itemJSON.put("title", prg.getTitle());
					itemJSON.put("layout", "fit");
					itemJSON.put("border", "false");
					itemJSON.put("pageType",prg.getStartType());
					itemJSON.put("url",prg.getUrl());					
				}else{
									
					// Other rows supply type, id, title, page type and url from columns 0 to 4, in
					// that order.
					itemJSON.put("programType", ProgramType.parseProgramType(tabArray[i][0]));
					itemJSON.put("objectId", tabArray[i][1]);
					itemJSON.put("title", tabArray[i][2]);
					itemJSON.put("layout", "fit");
					itemJSON.put("border", "false");
					itemJSON.put("pageType",tabArray[i][3]);
					itemJSON.put("url",tabArray[i][4]);					
				}
				
				tabJSONArray.put(itemJSON);
			}			
			return tabJSONArray;
		} catch (Exception e) {			
			// Any exception, including a failed program read, is printed, and the tabs built so
			// far are returned.
			e.printStackTrace();
		}
		return tabJSONArray;
	}	

	/**
	 * 将右边风格转化成js数据存储到页面中
	 * @return JSONObject 将右边风格数据转化成json对象
	 */
	public JSONObject getJSON(){
		JSONObject frameJSON = null;
		try {   
		    // PanelType joins the first row's type and id; for example, a first row
		    // {"10","55",...} gives "10?parent_id=55".
		    frameJSON = new JSONObject("{}");
			//得到标签栏信息
			JSONArray tabJSONArray = getTabJSON(this.ProgramArray);
			//以第一项的类型和ID组成面板类型，并与标签栏一起放入frameJSON里面
			
			frameJSON.put("PanelType", this.ProgramArray[0][0]+"?parent_id="+this.ProgramArray[0][1]);
			frameJSON.put("items", tabJSONArray);
		}catch (Exception e) {			
			// An empty ProgramArray fails at index 0 before items is added, so the result is an
			// empty object; null comes back only if the object itself cannot be created.
			e.printStackTrace();
		}
		return frameJSON;
	}
}
