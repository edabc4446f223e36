/*
 * Loads one workflow activity: its configuration row, its child frame nodes, and for each frame
 * the active, unlinked programs placed under it, sorted by seq. Programs are grouped into a region
 * map (center, north, south) by frame type, and those flagged as main are also gathered into
 * mainProgram. getJSON and getModel turn the configuration and region map into a JSON layout of
 * panels and tab items, with getModel caching the string after its first call.
 */
package com.drariria.workbench.workflow;

import com.drariria.Connection;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.ObjectType;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 工作流活动
 */
public class WorkflowAct implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Replaced in the constructor by the query row, whose columns are act name, frame type, main,
	 * upper and lower frame, upper and lower height, physical name and note, in that order.
	 */
	private String[] workflowActConfig = new String[11];
	private String model = null;
	/**
	 * Region name to the programs of the frame placed there; a later frame of the same region
	 * replaces the earlier array.
	 */
	private HashMap<String, Program[]> tabMap = new HashMap<String, Program[]>();
	private ObjectNode[] frameNode;
	private Program[] mainProgram;
	private String upperFrame = null;
	private String lowerFrame = null;
	private String title = null;

	/**
	 * 构建⼯作流活动
	 * 
	 * @param conPlat
	 *            :数据连接
	 * @param objectID
	 *            :对象Id
	 */
	public WorkflowAct(Connection conPlat, String objectID) {
		ArrayList<Program> mainProgramList = new ArrayList<Program>();
		try {
			// The config row is read before the frames so that upperFrame, lowerFrame and title
			// can be copied from columns 3, 4 and 0.
			this.workflowActConfig = conPlat
					.getRow(
							"select a.act_name,a.frame_type,main_frame,upper_frame,lower_frame,up_height,down_height,a.act_pname,a.note from $[plat].workflowact a where  a.object_id=?",
							new String[]{objectID});
			ObjectNode workflowActNode = ObjectManager.getObject(objectID);
			this.frameNode = workflowActNode.getChilds();
			this.upperFrame = this.workflowActConfig[3];
			this.lowerFrame = this.workflowActConfig[4];
			this.title = this.workflowActConfig[0];
			for (int i = 0; i < this.frameNode.length; i++) {
				int frameType = this.frameNode[i].getType();
				String frameId = this.frameNode[i].getId();
				// Column 39 of each row is the program's object_id, used below to fetch its
				// sub-input rows and properties.
				String[][] TabArray = conPlat
						.get(
								"Select a.prglogic_name,a.prgphy_name,a.prgtype,a.tab_id,a.tab1_id,a.frame_loc,a.main_prg,a.default_export,a.have_search,a.be_linked,a.import_item,a.export_item,a.data_auth,a.authlink_tab,a.icon_url,a.column_num,a.tab_type,a.button_type,a.condition_tab,a.condition_item,a.condition_value,a.frame_type,a.task_type,a.query_id,a.drawout_type,a.valid_check,a.order_column,a.order_type,a.start_type,a.report_id,a.query_id2, a.seq,a.sql_extend,a.map_id,a.textreport_id,a.propertyset,a.url,a.chart_id,a.is_iframe,a.object_id,a.default_show,a.integrate_id,a.portlet_iD,a.search_type,a.link_id,my_query,have_favorite,prg_folder,extra_tables,TO_CREATE_WITHOUT_DATA,event_name,log_name,label_width,ENABLE_CHART_MENU,quality_type,upper_height  from $[plat].prg_base a,$[plat].object_base b where a.object_id=b.object_id and b.parent_id=? and a.be_linked='n' and a.prgtype!='8' and a.is_active='true'  order by a.seq asc",
								new String[]{frameId + ""}, 0);
				Program[] prgArray = new Program[TabArray.length];
				for (int j = 0; j < TabArray.length; j++) {
					String[][] linkProgramArray = conPlat
							.get(
									"SELECT a.index_id, a.title,a.tab_id,a.same_level,a.render_type,a.not_null,a.collapsible,a.collapsed,a.height,a.ctrl_id FROM $[plat].ctrl_subinput a where a.object_id=? order by a.index_id",
									new String[]{TabArray[j][39]});
					String[][] properties = conPlat
							.get(
									"select  property_name, property_value from $[plat].prg_property where object_id=?",
									new String[]{TabArray[j][39]});
					// Each program is built from its prg_base row plus its sub-input and property
					// rows; programs reporting isMain() are also kept for mainProgram.
					prgArray[j] = new Program(TabArray[j], linkProgramArray,
											  properties);
					if (TabArray.length == 0) {
						mainProgramList.add(prgArray[j]);
					} else if (prgArray[j].isMain()) {
						mainProgramList.add(prgArray[j]);
					}
				}
				// MAINFRAME and RIGHTFRAME both fill "center", so whichever comes later in the
				// child order wins; frames of other types are loaded but not placed in any region.
				switch (frameType) {
					case ObjectType.MAINFRAME:
						this.tabMap.put("center", prgArray);
						break;
					case ObjectType.RIGHTFRAME:
						this.tabMap.put("center", prgArray);
						break;
					case ObjectType.UPPERFRAME:
						this.tabMap.put("north", prgArray);
						break;
					case ObjectType.LOWERFRAME:
						this.tabMap.put("south", prgArray);
						break;
					default:
						break;
				}
			}
			this.mainProgram = new Program[mainProgramList.size()];
			mainProgramList.toArray(this.mainProgram);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取各区域的程序
	 * 
	 * @return
	 */
	public HashMap<String, Program[]> getTabSet() {
		return this.tabMap;
	}

	/**
	 * 获取子框架
	 * 
	 * @return
	 */
	public ObjectNode[] getFrameNode() {
		return this.frameNode;
	}

	/**
	 * 获取主程序
	 * 
	 * @return
	 */
	public Program[] getMainProgram() {
		return this.mainProgram;
	}

	/**
	 * 获取配置
	 * 
	 * @return
	 */
	public String[] getConfig() {
		return this.workflowActConfig;
	}

	/**
	 * If prgArray is null, for example for a region the act never filled, the exception is caught
	 * and an empty array is returned; a failure midway returns the items built so far.
	 */
	private JSONArray getTabJSON(Program[] prgArray) {
		JSONArray tabJSONArray = new JSONArray();
		try {
			for (int i = 0; i < prgArray.length; i++) {
				JSONObject itemJSON = new JSONObject("{}");
				String programType = "";
				ProgramType prgType = ProgramType.parseProgramType(prgArray[i]
						.getType()
						+ "");
				// Input and list types get workflow-specific component names; any other type is
				// sent as its enum name.
				switch (prgType) {
					case INPUT:
						programType = "WorkflowInput";
						break;
					case LIST:
						programType = "WorkflowList";
						break;
					case LISTINPUT:
						programType = "WorkflowListInput";
						break;
					case LINKINPUT:
						programType = "WorkflowLinkInput";
						break;
					case CROSSINPUT:
						programType = "WorkflowCrossInput";
						break;
					default:
						programType = prgType.toString();
						break;
				}
				itemJSON.put("programType", programType);
				itemJSON.put("objectId", prgArray[i].getId());
				itemJSON.put("title", prgArray[i].getTitle());
				itemJSON.put("pageType", prgArray[i].getStartType());
				itemJSON.put("layout", "fit");
				// border is the string "false", not a JSON boolean.
				itemJSON.put("border", "false");
				tabJSONArray.put(itemJSON);
			}
			return tabJSONArray;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tabJSONArray;
	}

	/**
	 * 获得json格式的框架数据
	 * 
	 * @return json字串
	 */
	public String getModel() {
		// Built once and cached, so later calls skip the JSON build and return the same string.
		if (this.model == null) {
			this.model = this.getJSON().toString();
		}
		return this.model;
	}

	public String getModType() {
		return this.workflowActConfig[1];
	}

	/**
	 * 获得json格式的框架数据
	 * 
	 * @return json对象
	 */
	public JSONObject getJSON() {
		JSONObject frameJSON = null;
		int height = 0;
		try {
			frameJSON = new JSONObject();
			frameJSON.put("modName", this.workflowActConfig[0]);
			frameJSON.put("modType", this.workflowActConfig[1]);
			JSONArray panels = new JSONArray();
			JSONObject panel = null;
			// modType "1" gives one center panel; "3" gives a north panel and a center panel fed
			// from the south programs; any other number gives an empty panels array. A non-numeric
			// modType throws here and is caught, so the result has modName and modType but no
			// panels key.
			switch (Integer.parseInt(this.workflowActConfig[1])) {
				case 1:
					panel = new JSONObject();
					panel.put("PanelType", this.workflowActConfig[2]);
					panel.put("region", "center");
					panel.put("items", getTabJSON(this.tabMap.get("center")));
					panels.put(panel);
					break;
				case 3:
					panel = new JSONObject();
					panel.put("region", "north");
					try {
						// A missing or non-numeric upper height falls back to 0; for example "abc"
						// leaves height 0 while "120" gives 120.
						height = Integer
								.parseInt(this.workflowActConfig[5]);
					} catch (Exception e) {
					}
					panel.put("height", height);
					panel.put("PanelType", this.workflowActConfig[3]);
					panel.put("items", getTabJSON(this.tabMap.get("north")));
					panels.put(panel);
					panel = new JSONObject();
					panel.put("region", "center");
					panel.put("PanelType", this.workflowActConfig[4]);
					panel.put("items", getTabJSON(this.tabMap.get("south")));
					panels.put(panel);
					break;
				default:
					break;
			}
			frameJSON.put("panels", panels);
		} catch (Exception e) {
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
}
