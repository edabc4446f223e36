/*
 * Builds the JSON metadata for an editor's action menus, working from a program node in a tree of
 * ObjectNodes. A single eagerly created instance holds two lookup tables filled in its
 * constructor: operation codes such as "%save" mapped to Operation records, and page-state names
 * mapped to ordered lists of those codes. getOperationMeta collects the frames found in the tree
 * and assembles four submenus (doCommand, popupWidget, loadTarget, callServer). It relies on
 * getOperationArray to turn each of a program's states into operation entries through the two
 * tables. Nothing in the class changes the tables after construction.
 */
package com.drariria.ui.core.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.ProgramNode;
import com.drariria.workbench.program.ProgramType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class OperationManager {
	/**
	 * Created when the class loads, so the private constructor runs once and getInstance never
	 * returns null.
	 */
	private static OperationManager instance =new OperationManager();
	/**
	 * getOperationArray uses the looked-up value without a null check, so each code listed in
	 * operationGroupMap needs an entry here; every code in the groups below has one.
	 */
	private HashMap<String,Operation> operationMap = new HashMap<String, Operation>();
	/**
	 * Keys are matched against the state names from ProgramType.getStates(), and array order
	 * becomes menu item order.
	 */
	private HashMap<String,String[]> operationGroupMap = new HashMap<String, String[]>();
	
	public static OperationManager getInstance(){
		return instance;
	}

	
	/**
	 * Each Operation receives a display title, its own code (the same as the map key), a one-row
	 * array literal naming the doCommand call, and an icon path.
	 */
	private OperationManager(){
		operationMap.put("%save", new Operation("保存", "%save", "[['doCommand %save','调用操作-保存','','%self','0']]","/themes/icon/common/save.gif"));
		operationMap.put("%clear", new Operation("清空", "%clear", "[['doCommand %clear','调用操作-清空','','%self','0']]","/themes/icon/common/clear.gif"));
		operationMap.put("%return", new Operation("返回", "%return", "[['doCommand %return','调用操作-返回','','%self','0']]","/themes/icon/common/redo.gif"));
		operationMap.put("%audit",new Operation("审核","%audit","[['doCommand %audit','调用操作-审核','','%self','0']]","/themes/icon/all/table_edit.gif"));
		operationMap.put("%map", new Operation("地图", "%map","[['doCommand %map','调用操作-地图','','%self','0']]","/themes/icon/all/map.gif"));
		operationMap.put("%action",new Operation("审批动作","%action","[['doCommand %action','调用操作-审批动作','','%self','0']]","/themes/icon/all/plugin_edit.gif"));
		operationMap.put("%close",new Operation("关闭","%close","[['doCommand %close','调用操作-关闭','','%self','0']]","/themes/icon/all/cancel.gif"));
		operationMap.put("%refresh",new Operation("刷新","%refresh","[['doCommand %refresh','调用操作-刷新','','%self','0']]","/themes/icon/common/refresh.gif"));
		operationMap.put("%delete",new Operation("删除","%delete","[['doCommand %delete','调用操作-删除','','%self','0']]","/themes/icon/common/delete.gif"));
		operationMap.put("%copy",new Operation("复制","%copy","[['doCommand %copy','调用操作-复制','','%self','0']]","/themes/icon/common/copy.gif"));
		operationMap.put("%auth",new Operation("权限","%auth","[['doCommand %auth','调用操作-权限','','%self','0']]","/themes/icon/common/key.gif"));
		operationMap.put("%print",new Operation("打印","%print","[['doCommand %print','调用操作-打印','','%self','0']]","/themes/icon/all/printer.gif"));
		operationMap.put("%download",new Operation("下载","%download","[['doCommand %download','调用操作-下载','','%self','0']]","/themes/icon/xp/download.gif"));
		operationMap.put("%upload",new Operation("上传","%upload","[['doCommand %upload','调用操作-上传','','%self','0']]","/themes/icon/xp/upload.gif"));
		operationMap.put("%excel",new Operation("导出Excel","%excel","[['doCommand %excel','调用操作-导出Excel','','%self','0']]","/themes/icon/all/page_excel.gif"));
		operationMap.put("%chart",new Operation("绘图","%chart","[['doCommand %chart','调用操作-绘图','','%self','0']]","/themes/icon/all/paintbrush.gif"));
		operationMap.put("%stat",new Operation("统计","%stat","[['doCommand %stat','调用操作-统计','','%self','0']]","/themes/icon/all/calculator.gif"));
		operationMap.put("%selfNode",new Operation("刷新当前节点","%selfNode","[['doCommand %selfNode','调用操作-刷新当前节点','','%self','0']]","/themes/icon/all/selfNode.gif"));
		operationMap.put("%parentNode",new Operation("刷新父节点","%parentNode","[['doCommand %parentNode','调用操作-刷新父节点','','%self','0']]","/themes/icon/all/parentNode.gif"));
		operationMap.put("%subNode",new Operation("刷新子节点","%subNode","[['doCommand %subNode','调用操作-刷新子节点','','%self','0']]","/themes/icon/all/subNode.gif"));

		operationGroupMap.put("new", new String[]{"%save","%clear","%return","%audit","%map","%action","%close","%refresh"});
		operationGroupMap.put("view", new String[]{"%delete","%return","%copy","%audit","%auth","%print","%action","%close","%refresh"});
		operationGroupMap.put("edit", new String[]{"%save","%delete","%return","%audit","%print","%auth","%map","%action","%close","%refresh"});
		operationGroupMap.put("list", new String[]{"%save","%delete","%copy","%audit","%download","%upload","%print","%excel","%chart","%stat","%map","%action","%close","%refresh"});
		operationGroupMap.put("report", new String[]{"%excel","%print","%audit","%action","%close"});
		operationGroupMap.put("listquery", new String[]{"%excel","%delete","%copy","%print","%stat","%map","%close"});
		operationGroupMap.put("selectinput", new String[]{"%save","%close"});
		operationGroupMap.put("crossinput", new String[]{"%save","%excel","%print","%close"});
		operationGroupMap.put("navigator", new String[]{"%selfNode","%parentNode","%subNode"});
	}
	
	/**
	 * The result holds "target", an array of ["%" + frame id, frame name] pairs, and
	 * "subMenuDefine", an object keyed by the four submenu names.
	 */
	public JSONObject getOperationMeta(ProgramNode node) throws JSONException {
		HashMap<String,ObjectNode> frameMap = new HashMap<String,ObjectNode>();
		// The search starts with no name prefix, so frames found first get bare names such as
		// "主框架".
		findAllFrames(frameMap,node.upTo(5),null);
		JSONObject meta = new JSONObject();
		JSONArray frameBuf = new JSONArray();
		// frameMap is a HashMap, so the order of targets, and of the loadTarget menus built from
		// the same map, is not fixed.
		for(Map.Entry<String, ObjectNode> e:frameMap.entrySet()){
			JSONArray menu = new JSONArray();
			menu.put("%"+e.getValue().getId());
			menu.put(e.getKey());
			frameBuf.put(menu);
		}
		meta.put("target", frameBuf);
		JSONObject subMenu = new JSONObject();

		//构造doCommand子菜单
		JSONArray options = new JSONArray();
		// With distinct false, a code shared by two states appears once per state, and every entry
		// runs doCommand.
		getOperationArray(node, options, false);
		// A fixed close entry of type "%window" always ends the list, after the generated entries.
		JSONObject close = new JSONObject();
		close.put("value", "%close");
		close.put("icon", "/themes/icon/all/cancel.gif");
		close.put("text", "关闭");
		close.put("action_text", "调用操作-关闭");
		close.put("action", "doCommand close");
		close.put("type", "%window");
		options.put(close);
		subMenu.put("doCommand",options);
		
		//构造popupWidget子菜单
		JSONArray widgetBuf = new JSONArray();
		// Each type-8 descendant becomes one popupWidget entry that carries its id.
		ObjectNode[] widgets = node.upTo(0).findAllChildsByType(8);
		for(ObjectNode widget:widgets){
			JSONObject menu = new JSONObject();
			menu.put("text", widget.getName());
			menu.put("action_text", "弹出控件-"+widget.getName());
			menu.put("action", "popupWidget "+widget.getId());
			widgetBuf.put(menu);
		}
		subMenu.put("popupWidget",widgetBuf);
		
		//构建loadTarget子菜单
		JSONArray targetMenu = new JSONArray();
		
		ProgramNode program = null;
		String[] states = null;
		// One first-level item is built for each type-7 child of each frame; its "type" carries
		// the frame id with a "%" prefix.
		for(ObjectNode k:frameMap.values()){
			for(ObjectNode prg:k.getChilds(7)){
				program = (ProgramNode)prg;
				//获取一级menu
				JSONObject menu = new JSONObject();
				menu.put("icon", program.getProgramType().getIcon());
				menu.put("text", prg.getName());
				menu.put("type", "%"+k.getId());
				//获取二级多状态menu
				JSONObject smenu = new JSONObject();
				smenu.put("ignoreParentClicks", true);
				JSONArray sitems = new JSONArray();
				JSONObject load = new JSONObject();
				load.put("value","state");
				load.put("text","载入");
				states = program.getProgramType().getStates();
				// With several states, "载入" opens a nested menu: an HTML header plus one item per
				// state. For states {"new","edit"} of program 12, these are "loadTarget 12 new"
				// and "loadTarget 12 edit". With one state or none, "载入" runs "loadTarget <id>"
				// directly.
				if(states.length>1){
					JSONObject loadMenu = new JSONObject();
					loadMenu.put("ignoreParentClicks", true);
					JSONArray litems = new JSONArray();
					litems.put("<div style='display:block;float:right'><b>请选择状态</b></div>");
					for(String state:states){
						JSONObject stateJson = new JSONObject();
						stateJson.put("text", state);
						stateJson.put("action_text", "调用程序-"+program.getName()+"(载入状态:"+state+")");
						stateJson.put("action", "loadTarget "+program.getId()+" "+state);
						litems.put(stateJson);
					}
					loadMenu.put("items", litems);
					load.put("menu",loadMenu);
				}else{
					load.put("action_text", "调用操作-"+program.getName()+"(载入)");
					load.put("action", "loadTarget "+program.getId());
				}
				sitems.put(load);
				// With distinct true, a code shared by several states is listed only under the
				// first state; for states new then edit, edit's %save is skipped.
				getOperationArray(program, sitems, true);
				smenu.put("items", sitems);
				menu.put("menu", smenu);
				targetMenu.put(menu);
			}
		}
		subMenu.put("loadTarget",targetMenu);
		
		//构建callServer子菜单
		JSONArray serverMenu = new JSONArray();
		// Only LOGIC programs are offered here; the cast assumes every type-7 node is a
		// ProgramNode.
		ObjectNode[] prgs = node.upTo(0).findAllChildsByType(7);
		for(ObjectNode prg : prgs){
			program = (ProgramNode)prg;
			if(!(program.getProgramType()==ProgramType.LOGIC))continue;
			//获取一级menu
			JSONObject menu = new JSONObject();
			menu.put("text", prg.getName());
			menu.put("action_text", "调用后台程序-"+prg.getName());
			menu.put("action", "callServer "+prg.getId());
			menu.put("icon", program.getProgramType().getIcon());
			serverMenu.put(menu);
		}
		subMenu.put("callServer",serverMenu);
		
		meta.put("subMenuDefine", subMenu);
		return meta;
	}
	
	/**
	 * Appends one JSON entry to items for each code in the groups of the node's states, in state
	 * order and then group order.
	 */
	private void getOperationArray(ProgramNode node,JSONArray items,boolean distinct) throws JSONException{
		String[] states = node.getProgramType().getStates();
		Operation operation = null;
		String[] actions = null;
		HashSet<String> seen = null;
		if(distinct)seen=new HashSet<String>();
		for(String pageType:states){
			actions = operationGroupMap.get(pageType);
			// States with no group contribute nothing.
			if(actions==null)continue;
			for(String action:actions){
				if(distinct){
					if(seen.contains(action)){
						continue;
					}else{
						seen.add(action);
					}
				}
				
				JSONObject menu = new JSONObject();
				operation = operationMap.get(action);
				menu.put("text", operation.getTitle());
				menu.put("type", pageType);
				menu.put("icon", operation.getIcon());
				// Deduplicated entries load the program in the state named by the code, e.g.
				// "loadTarget 12 %save"; the others issue "doCommand %save".
				if(distinct){
					menu.put("action", "loadTarget "+node.getId()+" "+action);
					menu.put("action_text", "调用操作-"+node.getName()+"-"+operation.getTitle());
				}else{
					menu.put("action_text", "调用操作-"+operation.getTitle());
					menu.put("action", "doCommand "+action);
				}
				items.put(menu);
			}
		}
	}

	/**
	 * Records each frame node (types 23 to 27) under a name built from the frame chain above it. A
	 * left frame inside a main frame becomes "主-左框架". A later node with the same name replaces an
	 * earlier one in the map.
	 */
	private void findAllFrames(HashMap<String,ObjectNode> frames,ObjectNode node,String prefix){
		String namePrefix = null;
		// node types 23-27 are the main, left, right, upper and lower frames
		if(node.getType()>=23&&node.getType()<=27){
			switch (node.getType()) {
			case 23:namePrefix="主";break;		
			case 24:namePrefix="左";break;
			case 25:namePrefix="右";break;
			case 26:namePrefix="上";break;
			case 27:namePrefix="下";break;
			}
			// namePrefix now holds the full chain and is handed down so nested frames extend it.
			namePrefix=prefix==null?namePrefix:(prefix+"-"+namePrefix);
			frames.put(namePrefix+"框架", node);
		}
		if(node.haveChild()){
			for(ObjectNode child : node.getChilds()){
				// Non-frame nodes pass their incoming prefix through unchanged, so intermediate
				// nodes do not break the chain.
				findAllFrames(frames,child,namePrefix==null?prefix:namePrefix);
			}
		}
	}
	
	/**
	 * Returns null for an unknown code.
	 */
	public Operation getOperation(String action) {
		return operationMap.get(action);
	}
	
	/**
	 * Returns null for an unknown group; otherwise it returns the stored array itself.
	 */
	public String[] getOperationGroup(String groupName) {
		return operationGroupMap.get(groupName);
	}
}
