/*
 * Builds the layout model for a workflow step screen: one panel per child frame, each holding tabs
 * for the programs placed under it. The constructor checks that the module exists and loads its
 * event names. initialize must run before getModel, because getModel returns the stored model,
 * which stays null until initialize sets it. getModel can fire beforegetmodel and getmodel events,
 * and destroy drops the object from the CustomizeFactory cache.
 */
package com.drariria.ui.workflow;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.program.ProgramEvent;
import com.drariria.util.event.Event;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.ObjectType;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;
import com.drariria.workbench.program.ProgramType;
import com.drariria.workbench.workflow.Workflow;
import com.drariria.workbench.workflow.WorkflowAct;
import com.drariria.workbench.workflow.WorkflowFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class WorkflowFrame implements CustomizeObject {

	private static final long serialVersionUID = 1L;

	/**
	 * 模块Id
	 */
	protected String objectId = "0";

	/**
	 * JSON layout built by initialize and reused by every later getModel call.
	 */
	JSONPart model = null;

    public boolean responseToEvents=false;
    public String eventName;

    /**
     * Throws Err when no program definition exists for objectId.
     */
    public WorkflowFrame( Connection conPlat, String objectId ) {
        Program program= ProgramFactory.getInstance().getProgram(conPlat, objectId);
        if( program==null ){
            throw new Err(Err.DEFINED_ERROR, "当前模块定制信息丢失","如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象");
        }
        this.eventName=ProgramEvent.loadProgramEvent(conPlat,objectId,program.getEventName().trim());
        this.responseToEvents=eventName.length()>0;
        this.objectId=objectId;
    }



	@Override
	public JSONPart getData(Param param) throws Err {
		return null;
	}

	@Override
	public String getLocalLink() {
		return null;
	}

	@Override
	public JSONPart getModel(Param param) throws Err {
        JSONPart jp = new JSONPart();
        // If beforegetmodel returns false, the stored model is returned as is and the getmodel
        // event is not fired.
        if ( responseToEvents && this.eventName.contains(",beforegetmodel,"))
            if( !ProgramEvent.fire(new com.drariria.util.event.Event("beforegetmodel", this, jp, param)) )
                return model;
		jp = model;
        if( responseToEvents && this.eventName.contains(",getmodel,"))
        {
            ProgramEvent.fire(new Event("getmodel", this, jp, param));
        }
		return jp;
	}

	@Override
	public String getObjectId() {
		return this.objectId;
	}

	@Override
	public void initialize(Param param) throws Err {
		Connection conPlat = param.getConnection("plat");
		JSONPart jp = new JSONPart();

        ProgramType type = null;

        // 获取模块的信息
        ObjectNode node = ObjectManager.getObject(this.objectId);
        Workflow wf = WorkflowFactory.getInstance().getWorkflow(conPlat,
                String.valueOf(node.upTo(16).getId()));
		// 取工作流中的步骤
		WorkflowAct workflowact = wf.getWorkflowAct(String.valueOf(node
				.upTo(17).getId()));

		ProgramFactory pf = ProgramFactory.getInstance();

		StringBuilder panels = new StringBuilder("[");
        // 为每个frame建立一个JSONPart
		for (ObjectNode frame : node.getChilds()) {
            JSONPart framePart = new JSONPart();
            // 类型为26的frame放在上方，其余放在中间
            if (frame.getType() == ObjectType.UPPERFRAME) {
                framePart.join("region", "north");
                // 添加其他属性
				framePart.join("height", 50);
				framePart.join("PanelType", workflowact.getUpperFrame());

			} else {
                framePart.join("region", "center");
				framePart.join("PanelType", workflowact.getLowerFrame());
			}

			StringBuilder items = new StringBuilder("[");

			int activeTab = 0;
			int point = 0;

            // 将所有节点存放到list中进行排序
			ArrayList<Program> al = new ArrayList<Program>();
			for (ObjectNode n : frame.getChilds(7)) {
				al.add(pf.getProgram(conPlat, n.getId()));
			}
			Program[] prgs = al.toArray(new Program[al.size()]);
			// Sorts programs by seq ascending so the tab order follows the configured sequence;
			// for example seqs 3, 1, 2 give tabs in the order 1, 2, 3.
			Arrays.sort(prgs, new Comparator<Program>() {
				public int compare(Program o1, Program o2) {
					return o1.getSeq() - o2.getSeq();
				}
			});

            // 为每个iframe创建一个JSONPart
			for (Program p : prgs) {
				type = ProgramType.parseProgramType(p.getType());

				String typeString = type.toString();
				// Every "Program" in the type name is replaced with "Workflow", so programType
				// names the workflow variant of each screen.
				typeString = typeString.replaceAll("Program", "Workflow");

				// Logic programs and linked programs get no tab, and they are not counted toward
				// activeTab.
				if (type != ProgramType.LOGIC && !p.isLinked()) {
					JSONPart ppart = new JSONPart();
					ppart.join("pageType", p.getStartType());
					ppart.join("title", p.getTitle());
					ppart.join("objectId", p.getId());
					ppart.join("layout", "fit");
					ppart.join("border", "false");
					ppart.join("programType", typeString);

					if (items.length() > 1) {
						items.append(",");
					}

					items.append(ppart.toString());

					// point counts the tabs added before the main program, so activeTab ends up as
					// the main tab's index; for example a non-main tab followed by the main tab
					// gives activeTab 1.
					if (!p.isMain()) {
						point++;
					} else {
						activeTab = point;
					}
				} 


			}

           	// Index 0 is never written, so activeTab appears only when the main tab is not the
           	// first tab.
           	if (activeTab > 0) {
                framePart.join("activeTab", activeTab);
			}

            // 将items存入framePart中
            framePart.append("items", items.append("]").toString());

            // panels is JSON array text built by hand, with a comma placed between entries but not
            // before the first.
            if (panels.length() > 1)
                panels.append(",");
            panels.append(framePart.toString());
		}

		jp.append("panels", panels.append("]").toString());
		jp.join("modType", "3");
		jp.join("modName", workflowact.getTitle());

		// Stored so that getModel can return it without rebuilding the layout.
		this.model = jp;
	}

	@Override
	public JSONPart localize(Param param, Translator t, JSONPart json) {
		return CoreUtils.programLocalize(objectId, t, false, json);
	}

	@Override
	public void destroy(Param param) {
		// Removes this module's entry from the CustomizeFactory cache.
		CustomizeFactory.removeFromCache(this.objectId);
	}

}
