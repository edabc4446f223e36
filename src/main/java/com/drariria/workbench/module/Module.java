/*
 * Builds the page layout of one module. The constructor reads the module row from mod_base. For
 * each child frame node under the module in ObjectManager, it also reads the active, non-linked
 * programs, and files each list in tabMap under a region name. getModel then turns this stored
 * state into JSON for a given user. getJSON picks the regions from modtype, getTabJSON turns each
 * program row into a tab item and filters it by the user's role, and addActiveTab chooses which
 * tab opens first. Failures in the constructor are printed and can leave the fields only partly
 * set.
 */
package com.drariria.workbench.module;

import com.drariria.Connection;
import com.drariria.Err;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.ObjectType;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;
import com.drariria.workbench.program.ProgramType;
import com.drariria.workbench.usertype.UserType;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Strategy;
import com.torletor.api.core.model.User;
import com.evdedex.EasyConnection;
import com.evdedex.sql.ConnectionManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

public class Module implements Serializable{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the mod_base row in select order: 0 modlogic_name, 1 modtype, 2 main_frame, 3 upper, 4
	 * lower, 5 left and 6 right frame, 7 left_width, 8 right_width, 9 up_height, 10 down_height.
	 * The constructor replaces it with the row that getRow returns.
	 */
	private String[] moduleConfig=new String[11];
	private String upperFrame=null;
	private String lowerFrame=null;
	private String leftFrame=null;
	private String rightFrame=null;
	private String title=null;
	/**
	 * Maps a region name (center, west, north or south) to program rows. Indexes 0 to 6 of each
	 * row are prgtype, object_id, prglogic_name, start_type, url, main_prg and link_id.
	 */
	private HashMap<String,String[][]> tabMap=new HashMap<String,String[][]>();
	private static CertManager ca=CertManager.getInstance();
	
	/**
	 * 从mod_base表查询模块定义信息，
	 * 再按模块下各框架的类型，从prg_base表查询框架中的程序，
	 * 存入tabMap（center、west、north、south）
	 * **/
	public Module(Connection conPlat,String objectID) {
		try{
			moduleConfig=conPlat.getRow("select modlogic_name,modtype,main_frame,upper_frame,lower_frame,left_frame,right_frame,left_width,right_width,up_height,down_height" +
					" FROM $[plat].mod_base  WHERE object_id=?", new String[] { objectID });
			ObjectNode moduleNode=ObjectManager.getObject(objectID);
			// Each child is a frame, and its node type decides which region its programs go to.
			ObjectNode[] frameNode=moduleNode.getChilds();
			this.upperFrame=moduleConfig[3];
			this.lowerFrame=moduleConfig[4];
			this.leftFrame=moduleConfig[5];
			this.rightFrame=moduleConfig[6];
			this.title=moduleConfig[0];
			
			for(int i=0;i<frameNode.length;i++){
				int frameType=frameNode[i].getType();
				String frameId=frameNode[i].getId();
				// Rows come back in seq order, so tabs follow seq. Linked programs, prgtype 8 and
				// inactive programs are left out.
				String[][] TabArray=conPlat.get("Select a.prgtype," +
						"a.object_id," +
						"a.prglogic_name," +
						"a.start_type," +
						"a.url," +
						"a.main_prg," +
						"a.link_id from $[plat].prg_base a,$[plat].object_base b " +
						"where a.object_id=b.object_id and b.parent_id=? and a.be_linked='n' and a.prgtype!='8' and a.is_active='true'  order by a.seq asc",
						new String[]{frameId+""}, 0);
				switch(frameType){
				case ObjectType.MAINFRAME:
					tabMap.put("center", TabArray);
					break;
				case ObjectType.LEFTFRAME:
					tabMap.put("west", TabArray);
					break;
				case ObjectType.RIGHTFRAME:
					// A right frame also writes center, so whichever of the main and right frames
					// comes later in frameNode owns center.
					tabMap.put("center", TabArray);
					break;
				case ObjectType.UPPERFRAME:
					tabMap.put("north", TabArray);
					break;
				case ObjectType.LOWERFRAME:
					tabMap.put("south", TabArray);
					break;
				default:
					break;
				}			
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Comment for <code>getTabSet</code>
	 * @return
	 * 返回tap页面信息
	 */
	public HashMap<String,String[][]> getTabSet(){
		return tabMap;
	}

	/**
	 * Comment for <code>getConfig</code>
	 * 返回当前模块的信息
	 * @return
	 */
	public String[] getConfig(){
		return moduleConfig;
	}
	/**
	 * 功能描述：设置activeTab属性
	 * @param panel
	 * @param tabArray
	 * @throws JSONException
	 */
	private void addActiveTab(JSONObject panel, String[][] tabArray) throws JSONException{
		// With zero or one row, no activeTab is set. Otherwise the first row whose main_prg is y
		// wins, and 0 is used if no row is y; for example, rows n, y, y give 1. A null tabArray
		// throws here, and getJSON then returns its object without panels.
		if(tabArray.length>1){
			int activeTab=0;
			for(int i=0;i<tabArray.length;i++){
				if(tabArray[i][5].equals("y")){
					activeTab=i;
					break;
				}
			}
			panel.put("activeTab", activeTab);
		}
	}
	
	/**
	 * Turns program rows into tab items. Users whose type value is 100 keep only the rows whose
	 * object_id their role's strategies grant; every other user keeps all rows. A row of prgtype
	 * 20 is resolved through its link_id to a Program, and that Program's type, id, title and
	 * start type replace the row's own values.
	 */
	private JSONArray getTabJSON(String[][] tabArray,String userId){
		JSONArray tabJSONArray=new JSONArray();
		try{
			User u=CertManager.getUser(userId);
			UserType userType=u.getUserType();
			if(userType.getValue()==100){
				HashSet<String> set=new HashSet<>();
				Strategy strategies[]=u.getRole().getStrategys();
				// Each strategy's auth string is joined with commas and then split again, so "a,b"
				// and "c" give the set {a, b, c}. Null strategies and a null array are skipped.
				// With no strategies the set stays empty and no tab is kept.
				StringBuilder sb=new StringBuilder(1024);
				if (strategies!=null)
				for(Strategy s:strategies){
					if (s!=null){
					if (sb.length()>0)
						sb.append(",");
					sb.append(ca.getStrategyProgramAuth(s));
					}
				}
				if (sb.length()>0)
				for(String prgId:sb.toString().split(",")){
					set.add(prgId);
				}
				for(int i=0;i<tabArray.length;i++){
					if(set.contains(tabArray[i][1])){
						JSONObject itemJSON=new JSONObject();
						if(tabArray[i][0].equals("20")){
							// Each type-20 row gets its own plat connection to load the linked
							// program by link_id (index 6).
							EasyConnection econ=ConnectionManager.currentManager().getConnection("plat");
							Connection conPlat=new Connection(econ);
							Program prg=ProgramFactory.getInstance().getProgram(conPlat, tabArray[i][6]);
							itemJSON.put("programType", ProgramType.parseProgramType(prg.getType()+""));
							itemJSON.put("objectId", prg.getId()+"");
							itemJSON.put("title", prg.getTitle());
							itemJSON.put("layout","fit");
							itemJSON.put("border","false");
							itemJSON.put("pageType", prg.getStartType());
						}else{
						itemJSON.put("programType", ProgramType.parseProgramType(tabArray[i][0]).toString());
						itemJSON.put("objectId", tabArray[i][1]);
						itemJSON.put("title", tabArray[i][2]);
						itemJSON.put("pageType", tabArray[i][3]);
						itemJSON.put("layout","fit");
						itemJSON.put("border","false");
						}
						tabJSONArray.put(itemJSON);
					}
				}
				return tabJSONArray;				
			}
			// Other user types get every row, mapped the same way as above.
			for(int i=0;i<tabArray.length;i++){
				JSONObject itemJSON=new JSONObject();
				if(tabArray[i][0].equals("20")){
					EasyConnection econ=ConnectionManager.currentManager().getConnection("plat");
					Connection conPlat=new Connection(econ);
					Program prg=ProgramFactory.getInstance().getProgram(conPlat, tabArray[i][6]);
					itemJSON.put("programType", ProgramType.parseProgramType(prg.getType()+""));
					itemJSON.put("objectId", prg.getId()+"");
					itemJSON.put("title", prg.getTitle());
					itemJSON.put("layout","fit");
					itemJSON.put("border","false");
					itemJSON.put("pageType", prg.getStartType());
				}else{
				itemJSON.put("programType", ProgramType.parseProgramType(tabArray[i][0]).toString());
				itemJSON.put("objectId", tabArray[i][1]);
				itemJSON.put("title", tabArray[i][2]);
				itemJSON.put("pageType", tabArray[i][3]);
				itemJSON.put("layout","fit");
				itemJSON.put("border","false");
				}
				tabJSONArray.put(itemJSON);
			}
			return tabJSONArray;
		}catch(Exception e){
			e.printStackTrace();
		}
		return tabJSONArray;
	}
	
	/**
	 * An Err thrown by getJSON for a missing module row reaches the caller.
	 */
	public String getModel(String userId){
		return (getJSON(userId)).toString();
	}

	public String getModType() {		
		return moduleConfig[1];
	}
	/**
	 * 获得模块对应的Json对象
	 * @return
	 */
	private JSONObject getJSON(String userId) {
		
		JSONObject frameJSON=null;
		int width=0;
		int height=0;
		// This check sits before the try, so the Err reaches the caller instead of being printed.
		// If the constructor failed before setting the title, the title in the message is null.
		if (this.moduleConfig==null||this.moduleConfig.length==0){
			throw new Err(Err.DEFINED_ERROR, "模块{0}中未定制程序", new String[] { title }, "<ul><li>1、点击开始菜单进入应用管理-模块设计,从导航树或搜索找到当前的模块</li><li>2、点击模块左侧的加号展开模块，点击出现的框架，填写右侧的表单后点保存创建程序。每个框架可以创建多个程序</li><li>3、在当前模块的每一个框架中都要创建程序，并且每个框架中要有一个主程序</li><li>4、创建完成后刷新页面，重新打开目标模块</li></ul>");
		}
		try{
			frameJSON=new JSONObject();
			frameJSON.put("modName",this.moduleConfig[0]);
			frameJSON.put("modType", this.moduleConfig[1]);
			JSONArray panels=new JSONArray();
			JSONObject panel=null;
			
			// modtype picks the layout: 1 gives center only, 2 gives west plus center, 3 gives
			// north plus center, and 4 gives west, north and center. Any other number yields an
			// empty panels array. A non-numeric value makes parseInt throw, and panels is then
			// left out.
			switch(Integer.parseInt(this.moduleConfig[1])){
			//主面板不设大小
			case 1:
				panel=new JSONObject();
				panel.put("PanelType",this.moduleConfig[2]);
				panel.put("region", "center");
				panel.put("items",getTabJSON(tabMap.get("center"),userId));
				addActiveTab(panel,tabMap.get("center"));
				panels.put(panel);
				break;
				//左右布局
			case 2:
				panel=new JSONObject();
				panel.put("region", "west");
				try{
					// Uses left_width, or 20 when it is null or not a number.
					width=Integer.parseInt(this.moduleConfig[7]);
				}catch(Exception e){
					width=20;
				}
				panel.put("width",width);
				panel.put("PanelType", this.moduleConfig[5]);
				panel.put("items",getTabJSON(tabMap.get("west"),userId));
				addActiveTab(panel,tabMap.get("west"));
				panels.put(panel);
				
				panel=new JSONObject();
				panel.put("region", "center");
	     		panel.put("PanelType", this.moduleConfig[6]);
				// PanelType comes from right_frame (index 6), but the items come from center,
				// which the main or right frame filled.
				panel.put("items",getTabJSON(tabMap.get("center"),userId));
				addActiveTab(panel,tabMap.get("center"));
				panels.put(panel);
				break;
				//上下布局
			case 3:
				panel=new JSONObject();
				panel.put("region", "north");
				try{
					// Uses up_height, or 50 when it is null or not a number.
					height=Integer.parseInt(this.moduleConfig[9]);
				}catch(Exception e){
					height=50;
				}
				panel.put("height",height);
				panel.put("PanelType", this.moduleConfig[3]);
				panel.put("items",getTabJSON(tabMap.get("north"),userId));
				addActiveTab(panel,tabMap.get("north"));
				panels.put(panel);
				
				panel=new JSONObject();
				panel.put("region", "center");
				panel.put("PanelType", this.moduleConfig[4]);
				// Layouts 3 and 4 put the lower frame's (south) programs in the center region,
				// with PanelType taken from lower_frame.
				panel.put("items",getTabJSON(tabMap.get("south"),userId));
				addActiveTab(panel,tabMap.get("south"));
				panels.put(panel);
				break;
				//左侧加上下布局
			case 4:
				panel=new JSONObject();
				panel.put("region","west");
				try{
					width=Integer.parseInt(this.moduleConfig[7]);
				}catch(Exception e){
					width=20;
				}
				panel.put("width",width);
				panel.put("PanelType", this.moduleConfig[5]);
				panel.put("items",getTabJSON(tabMap.get("west"),userId));
				addActiveTab(panel,tabMap.get("west"));
				panels.put(panel);
				
				panel=new JSONObject();
				panel.put("region","north");
				try{
					height=Integer.parseInt(this.moduleConfig[9]);
				}catch(Exception e){
					height=50;
				}
				panel.put("height",height);
				panel.put("PanelType", this.moduleConfig[3]);
				panel.put("items",getTabJSON(tabMap.get("north"),userId));
				addActiveTab(panel,tabMap.get("north"));
				panels.put(panel);
				
				panel=new JSONObject();
				panel.put("region","center");
				panel.put("PanelType", this.moduleConfig[4]);
				panel.put("items",getTabJSON(tabMap.get("south"),userId));
				addActiveTab(panel,tabMap.get("south"));
				panels.put(panel);
				break;
			}
			frameJSON.put("panels", panels);
		}catch(Exception e){
			e.printStackTrace();
		}
		return frameJSON;
	}
	public String getLowerFrame() {
		return lowerFrame;
	}
	public String getUpperFrame() {
		return upperFrame;
	}
	public String getTitle() {
		return title;
	}

	public String getLeftFrame() {
		return leftFrame;
	}
	public String getRightFrame() {
		return rightFrame;
	}

	
}
