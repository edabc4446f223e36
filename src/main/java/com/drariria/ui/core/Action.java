/*
 * Routes one UI request to the actor that handles its customize type. doAction first parses a
 * multipart body into the parameters under "upload". getCustomizeType then resolves the type from
 * the programType parameter or from the object tree node. CustomizeFactory maps that type to an
 * actor key, and the actor found in the static table is played with the output writer. A "_method"
 * parameter overrides the method argument before the call, and one shared instance is created in
 * the static block.
 */
package com.drariria.ui.core;

import com.drariria.Err;
import com.drariria.ui.core.calendar.CalendarActor;
import com.drariria.ui.core.chart.ChartActor;
import com.drariria.ui.core.crossinput.CrossInputActor;
import com.drariria.ui.core.fileview.FileViewActor;
import com.drariria.ui.core.input.InputActor;
import com.drariria.ui.core.list.ListActor;
import com.drariria.ui.core.listinput.ListInputActor;
import com.drariria.ui.core.map.GisMapActor;
import com.drariria.ui.core.report.ReportActor;
import com.drariria.ui.core.selectinput.SelectInputActor;
import com.drariria.ui.core.utils.Actor;
import com.drariria.ui.core.utils.GetModelActor;
import com.drariria.ui.core.utils.GetModelDataActor;
import com.drariria.ui.core.utils.Param;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.ProgramNode;
import com.drariria.workbench.WidgetNode;
import com.evdedex.upload.FileExtend;
import com.evdedex.upload.FileUpload;

import java.io.PrintWriter;
import java.util.HashMap;

public class Action {

	/**
	 * Keyed by the actor type strings returned by CustomizeFactory.getActorType, and every actor
	 * type its creators name has an entry here. "Input" and "LinkInput" hold two separate
	 * InputActor instances.
	 */
	private static HashMap<String, Actor> actors = new HashMap<String, Actor>();

	private static Action instance;
	static {
		actors.put("GetModel", new GetModelActor());
		actors.put("GetModelData", new GetModelDataActor());
		actors.put("Input", new InputActor());
		actors.put("List", new ListActor());
		actors.put("ListInput", new ListInputActor());
		actors.put("FileView", new FileViewActor());
		actors.put("LinkInput", new InputActor());
		actors.put("CrossInput", new CrossInputActor());
		actors.put("SelectInput", new SelectInputActor());
		actors.put("Calendar", new CalendarActor());
		actors.put("IChart", new ChartActor());
		actors.put("IReport", new ReportActor());
		actors.put("Map", new GisMapActor());

		instance = new Action();
	}

	private Action() {

	}

	public static Action getInstance() {
		return instance;
	}

	/**
	 * 调用Customize处理操作 此方法为外部调用入口，包括所有Program
	 * 
	 * @param out
	 * @param param
	 * @param method
	 * @throws Err
	 */
	public void doAction(PrintWriter out, Param param, String method) throws Err {

		// A failed upload parse is only printed, and the request then goes on without an "upload"
		// entry.
		if (FileUpload.isMultipartContent(param.getRequest().getContentType())) {
			try {
				FileUpload upload = FileExtend.getFileUpload(param);
				param.put("upload", upload);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		String CustomizeType = getCustomizeType(param);
		String objectId = param.getString("objectId");

		// 根据CustomizeType查找Actor类型
		String actorType = CustomizeFactory.getActorType(CustomizeType);
		if (actorType == null)
			throw new Err(Err.CODE_ERROR, "未在Factory中注册CustomizeType参数指定的类");

		// 根据actorType查找具体的actor
		Actor actor = actors.get(actorType);
		if (actor == null)
			throw new Err(Err.CODE_ERROR, "未在Action中注册当前Actor");

		if (param.get("_method") != null)
			method = param.getString("_method");

		actor.play(out, param, method, CustomizeType, objectId);
	}

	/**
	 * The program type of the request's objectId: the request's programType, else the type of its node in the object tree.
	 */
	public String getCustomizeType(Param param) throws Err {
		// The "-1" default marks a missing objectId, so an explicit "-1" is rejected the same way.
		String objectId = param.getString("objectId", "-1");
		if (objectId.equals("-1"))
			throw new Err(Err.DEFINED_ERROR, "未传objectId或objectId不是数字" + param.get("objectId"));

		String CustomizeType = param.getString("programType");
		// Without programType, a type 7 node gives its program type and a type 8 node its widget
		// type name. Any other type, or an objectId with no node, leaves the value null and ends
		// in the Err below.
		if (CustomizeType == null) {
			ObjectNode node = ObjectManager.getObject(objectId);
			if (node != null) {
				int type = node.getType();
				if (type == 7)
					CustomizeType = ((ProgramNode) node).getProgramType().toString();
				else if (type == 8)
					CustomizeType = ((WidgetNode) node).getWidgetType().getName();
			}
		}
		if (CustomizeType == null)
			throw new Err(Err.DEFINED_ERROR, "未传programType参数");
		return CustomizeType;
	}

}
