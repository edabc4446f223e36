/*
 * Serves a chart view of a program. The constructor loads the program's events and wraps them in
 * commas for contains(",name,") checks. getData, getModel and delete each run the base step
 * between optional before and after hooks. A hook fires only when programType is "ProgramChart"
 * and the event is listed. getModel also returns the user's saved list filters, and destroy
 * unregisters the events when hooks were enabled.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.ui.core.chart.AbstractChart;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.UserData;
import org.json.JSONArray;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;

public class ProgramChart extends AbstractChart
{
	private static final long serialVersionUID = 1L;
	protected boolean responseToEvents = false;		// 是否响应事件
	protected String eventName;
	
	public ProgramChart(Connection conPlat, String objectId) throws Err
	{
		super(objectId);
		Program prg = ProgramFactory.getInstance().getProgram(conPlat, objectId);
		if(prg == null){
			throw new Err(Err.DEFINED_ERROR, 
            		"当前模块（ID：{0}）定制信息丢失", new String[]{objectId}, "如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象");
		}
		
		this.eventName = ProgramEvent.loadProgramEvent(conPlat, this.objectId, prg.getEventName().trim());
		this.responseToEvents = (this.eventName.length() > 0);
		// For example, "getmodel" becomes ",getmodel," so every entry matches a comma-bounded
		// lookup.
		if(this.responseToEvents) this.eventName = "," + 	eventName + ",";
	}
	
	public JSONPart getData(Param param) throws Err
	{
		JSONPart jp = null;
        String programType = param.getStr("programType");
		if(programType.equals("ProgramChart") && responseToEvents && eventName.contains(",beforegetdata,")){
    		boolean mark = ProgramEvent.fire(new com.drariria.util.event.Event("beforegetdata", this, jp, param));
    		if(!mark){
    			// Returns null here, because no data has been produced yet.
    			return jp;
    		}
		}
		
		jp = super.getData(param);
		if(programType.equals("ProgramChart") && responseToEvents && eventName.contains(",getdata,")){
    		boolean mark = ProgramEvent.fire(new com.drariria.util.event.Event("getdata", this, jp, param));
    		if(!mark){
    			return jp;
    		}
		}
		return jp;
	}
	public JSONPart getModel(Param param) throws Err {
		JSONPart model = null;
		String programType = param.getStr("programType");
		if(programType.equals("ProgramChart") && responseToEvents && eventName.contains(",beforegetmodel,")){
    		boolean mark = ProgramEvent.fire(new com.drariria.util.event.Event("beforegetmodel", this, model, param));
    		if(!mark){
    			return model;
    		}
		}
		model = super.getModel(param);
		// The saved "ListSearch" filters for this user and object become an array of string
		// arrays; corrupt saved data is deleted.
		String userId = param.getString("userId");
		JSONArray jarr = new JSONArray();
		if(UserData.has(userId, "ListSearch", this.objectId)){
			try {
				Object[][] data = UserData.getList(userId, "ListSearch", this.objectId);
				for(int i=0;i<data.length;i++){
					JSONArray jcol = new JSONArray();
					for(int k=0;k<data[i].length;k++){
						jcol.put(data[i][k].toString());
					}
					jarr.put(jcol);
				}
			} catch (Exception e) {
				UserData.delete(userId, "ListSearch", this.objectId);
			}
		}
		
		// myFilters is always added, as "[]" when nothing is saved.
		model.append("myFilters", jarr.toString());
		
		if(programType.equals("ProgramChart") && responseToEvents && eventName.contains(",getmodel,")){
    		boolean mark = ProgramEvent.fire(new com.drariria.util.event.Event("getmodel", this, model, param));
    		if(!mark){
    			return model;
    		}
		}
		
		return model;
	}
	
	public void delete(Param param) throws Err
	{
		String programType = param.getStr("programType");
		// A false result from the beforedelete handler cancels the delete.
		if(programType.equals("ProgramChart") && responseToEvents && eventName.contains(",beforedelete,")){
    		boolean mark = ProgramEvent.fire(new com.drariria.util.event.Event("beforedelete", this, param));
    		if(!mark){
    			return;
    		}
		}
		// Deletion goes through the base deleteModel.
		super.deleteModel(param);
		if(programType.equals("ProgramChart") && responseToEvents && eventName.contains(",delete,")){
    		boolean mark = ProgramEvent.fire(new com.drariria.util.event.Event("delete", this, param));
    		if(!mark){
    			return;
    		}
		}
	}
	
	@Override
	public void destroy(Param param)
	{
		if(this.responseToEvents){
			// Unregisters the same comma-wrapped event string that the hooks matched against.
			ProgramEvent.unRegisterProgramEvent(this.objectId, this.eventName);
		}
		super.destroy(param);
	}
}
