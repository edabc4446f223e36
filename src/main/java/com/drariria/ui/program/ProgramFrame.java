/*
 * Builds a layout description for a frame object whose child frames hold tabbed programs.
 * initialize must run before getModel. It takes panel types and the title from the owning module
 * (upTo(5)), or else from the owning index search (upTo(35)). For each child frame it then builds
 * a region panel whose items are that frame's programs sorted by sequence, and it stores the
 * result in model. getModel returns the stored model, wrapped in before/after hooks when event
 * names were loaded, and destroy drops the object from the customization cache.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.event.Event;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.ObjectType;
import com.drariria.workbench.module.Module;
import com.drariria.workbench.module.ModuleFactory;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;
import com.drariria.workbench.program.ProgramType;
import com.drariria.workbench.search.IndexSearch;
import com.drariria.workbench.search.SearchFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ProgramFrame implements CustomizeObject {
	private static final long serialVersionUID = 1L;
	protected String objectId = "0";
	JSONPart model = null;
	//事件
	public boolean responseToEvents = false;  //是否响应事件
	public String eventName;                  //响应的事件
	public ProgramFrame(Connection conPlat, String objectId) {
		Program program = ProgramFactory.getInstance().getProgram(conPlat, objectId);
		// Construction fails rather than creating a frame without a program definition.
		if(program == null) {
			throw new Err(Err.DEFINED_ERROR, 
				"当前模块定制信息丢失",
				"如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象"
			);
		}
				
		eventName = ProgramEvent.loadProgramEvent(conPlat, objectId, program.getEventName().trim());
		this.responseToEvents = eventName.length() > 0;
		// The constructor reads events through its parameter, so objectId is assigned only
		// afterwards.
		this.objectId = objectId;
	}
	
	public JSONPart getData(Param param) throws Err {
		// A frame supplies no data of its own.
		return null;
	}
	
	public String getLocalLink() {
		return null;
	}

	public JSONPart getModel(Param param) throws Err {
		JSONPart jp = new JSONPart();
		if(responseToEvents) {
			if(eventName.contains(",beforegetmodel,")) {
				// A false result returns the stored model, which is null if initialize has not
				// run. The empty part passed to the hook is discarded.
				if(!ProgramEvent.fire(new Event("beforegetmodel", this, jp, param))) {
					return model;
				}
			}
		}

		jp = this.model;

		if(responseToEvents) {
			if(eventName.contains(",getmodel,")) {
				ProgramEvent.fire(new Event("getmodel", this, jp, param));
			}
		}
		
		return jp;
	}
	
	public String getObjectId() {
		return objectId;
	}
	
	public void initialize(Param param) throws Err  {
		Connection conPlat = param.getConnection("plat");
		JSONPart jp = new JSONPart();
		ProgramType type = null;
		ObjectNode node = ObjectManager.getObject(objectId);
		String upperFrame = null, lowerFrame = null, leftFrame = null, rightFrame = null, title = null;
		
		// 所属模块，没有时取所属索引查询
		ObjectNode mainNode = node.upTo(5);
		// With no owning module, the frame layout comes from the owning index search.
		if(mainNode != null) {
			Module module = ModuleFactory.getInstance().getModule(conPlat, mainNode.getId());
			upperFrame = module.getUpperFrame();
			lowerFrame = module.getLowerFrame();
			leftFrame = module.getLeftFrame();
			rightFrame = module.getRightFrame();
			title = module.getTitle();
		} else {
			mainNode = node.upTo(35);
			IndexSearch search = 
				SearchFactory.getInstance().getIndexSearch(conPlat, mainNode.getId());
			upperFrame = search.getUpperFrame();
			lowerFrame = search.getLowerFrame();
			leftFrame = search.getLeftFrame();
			rightFrame = search.getRightFrame();
			title = search.getLogicName();
		}
		
		JSONPart fpart;
		StringBuilder items;
		int activeTab;
		
		ObjectNode[] childs = node.getChilds();
		ProgramFactory pf = ProgramFactory.getInstance();
		StringBuilder panels = new StringBuilder("[");
		for(ObjectNode frame : childs) {
			fpart = new JSONPart();
			// 按框架类型确定所在区域
			switch(frame.getType()) {
				case ObjectType.LEFTFRAME :
					fpart.join("region", "west");
					fpart.join("width", 20);
					fpart.join("PanelType", leftFrame);
					break;
				case ObjectType.UPPERFRAME :
					fpart.join("region", "north");
					fpart.join("height", 50);
					fpart.join("PanelType", upperFrame);
					break;
				default:
					fpart.join("region", "center");
					fpart.join("PanelType", frame.getType() == ObjectType.LOWERFRAME ?
							lowerFrame : rightFrame);
					break;
			}
			items = new StringBuilder("[");
			activeTab = 0;
			
			Program prg;
			int point = 0;
			
			ArrayList<Program> al = new ArrayList<Program>();
			for(ObjectNode n : frame.getChilds(7)) {
				al.add(pf.getProgram(conPlat, n.getId()));
			}

			Program[] prgs = al.toArray(new Program[al.size()]);
			
			// Sorted ascending by sequence, so tab order follows getSeq.
			Arrays.sort(prgs, new Comparator<Program>() {
				public int compare(Program o1, Program o2) {
					return o1.getSeq() - o2.getSeq();
				}
			});

			for(Program program : prgs) {
				prg = program;
				type = ProgramType.parseProgramType(prg.getType());
				// Logic programs and linked programs get no tab and are not counted toward
				// activeTab.
				if(type == ProgramType.LOGIC || prg.isLinked()) {
					continue;
				}
				JSONPart ppart = new JSONPart();
								
				//功能链接程序加载目标存储模块
				if(type.toString().equals("ProgramLink")) {
					// A link program's tab describes its target program, using the target's title,
					// id, start type and program type.
					Program prog = ProgramFactory.getInstance().getProgram(conPlat, prg.getLinkId());
					ppart.join("pageType", prog.getStartType());
					ppart.join("title", prog.getTitle());
					ppart.join("objectId", prog.getId());
					ppart.join("layout", "fit");
					ppart.join("border", "false");
					ppart.join("programType", ProgramType.parseProgramType("" + prog.getType()));
				} else {
					ppart.join("pageType", prg.getStartType());
					ppart.join("title", prg.getTitle());
					ppart.join("objectId", prg.getId());
					ppart.join("layout", "fit");
					ppart.join("border", "false");
					ppart.join("programType", type.toString());
				}
				
				if(items.length() > 1) {
					items.append(",");
				}
					
				items.append(ppart.toString());
				// point counts the non-main tabs written so far, so a main tab gets its own index:
				// with tabs A and B before main C, activeTab is 2. A later main tab overrides an
				// earlier one.
				if(!prg.isMain()) {
					point++;
				} else {
					activeTab = point;
				}
			}
			
			// Index 0 is never written, so a main first tab or no main tab leaves activeTab out.
			if(activeTab > 0) {
				fpart.join("activeTab", activeTab);
			}
			fpart.append("items", items.append("]").toString());

			if(panels.length() > 1) {
				panels.append(",");
			}
			panels.append(fpart.toString());
		}
		jp.append("panels", panels.append("]").toString());
		
		// modType is fixed at "3", and modName comes from the module or index search title.
		jp.join("modType", "3");
		jp.join("modName", title);
		this.model = jp;
	}

	public JSONPart localize(Param param, Translator t, JSONPart json) {
		return CoreUtils.programLocalize(objectId, t, false, json);
	}
	
	public void destroy(Param param) {
		// Removes this frame from the customization cache.
		CustomizeFactory.removeFromCache(this.objectId);
	}
}
