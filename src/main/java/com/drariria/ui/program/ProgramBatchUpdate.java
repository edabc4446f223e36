/*
 * Builds the batch-edit form for a program. The constructor loads the program definition, its
 * title, table id and event list. getModel, getData, getDefault and update each run the base step
 * between optional before and after event hooks. A hook fires only when the request's programType
 * is "ProgramBatchUpdate" and its name appears in eventName. Data loading returns an empty data
 * object, and defaults can be prefilled from an import query. Saving applies the visible columns
 * once and then executes for every id in the comma-separated "data" parameter.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.Column;
import com.drariria.ui.core.input.AbstractGet;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.ImportQueryValue;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.input.InputSave;
import com.drariria.ui.core.utils.CtrlType;
import com.drariria.ui.core.utils.Param;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;

import java.util.HashMap;

/**
 * 批量修改模块的模型类
 */
public class ProgramBatchUpdate extends AbstractInput
{
	private static final long serialVersionUID = 1L;
	protected ProgramBatchUpdate subInput = null;
    /**
     * Set from eventName and checked before every hook; createInputModel can also switch it on
     * later.
     */
    public boolean responseToEvents = false;		// 是否响应事件
    /**
     * Event names the hooks look for with contains(",name,"); here it is taken as loaded, without
     * commas added around it.
     */
    public String eventName;
    
	public ProgramBatchUpdate(Connection conPlat, String objectId) throws Err
	{
		super(objectId);
		this.title = "模块";
		// A missing program definition stops construction with a defined error rather than leaving
		// the model half built.
		Program program = ProgramFactory.getInstance().getProgram(conPlat, objectId);
		if(program == null){
    		throw new Err(Err.DEFINED_ERROR, 
            		"当前模块定制信息丢失", "如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象");
    	}
		this.lname = program.getTitle();
		this.eventName = ProgramEvent.loadProgramEvent(conPlat, this.objectId, program.getEventName().trim());
		// Hooks are enabled only when at least one event was loaded, so an empty string leaves
		// them off.
		this.responseToEvents = (this.eventName.length() > 0);
		setTableId(program.getTabId());
		
	}
	
	@Override
	public JSONPart getModel(Param param) throws Err {
		JSONPart model = null;
		String programType = param.getStr("programType");
		// A request for another program type skips the hooks, even on this object.
		if(programType.equals("ProgramBatchUpdate") && responseToEvents && eventName.contains(",beforegetmodel,")){
    		boolean mark = ProgramEvent.fire(new com.drariria.util.event.Event("beforegetmodel", this, model, param));
    		if(!mark){
    			// The model has not been built yet, so a false from the before handler makes this
    			// method return null.
    			return model;
    		}
		}
		model = super.getModel(param);
		if(programType.equals("ProgramBatchUpdate") && responseToEvents && eventName.contains(",getmodel,")){
    		boolean mark = ProgramEvent.fire(new com.drariria.util.event.Event("getmodel", this, model, param));
    		if(!mark){
    			return model;
    		}
		}
		return model;
	}
	
	@Override
	public JSONPart getData(Param param) throws Err
	{
		JSONPart jp = null;
        String programType = param.getStr("programType");
		if(programType.equals("ProgramBatchUpdate") && responseToEvents && eventName.contains(",beforegetdata,")){
    		boolean mark = ProgramEvent.fire(new com.drariria.util.event.Event("beforegetdata", this, jp, param));
    		if(!mark){
    			return jp;
    		}
		}
		ProgramBatchUpdateGet ag = new ProgramBatchUpdateGet(this);
		// Each call starts with a fresh result object, replacing any left in param.
		param.put("result", new JSONObject());
		jp = ag.getData(param);
		if(programType.equals("ProgramBatchUpdate") && responseToEvents && eventName.contains(",getdata,")){
    		boolean mark = ProgramEvent.fire(new com.drariria.util.event.Event("getdata", this, jp, param));
    		if(!mark){
    			return jp;
    		}
		}
		return jp;
	}

	public JSONPart getDefault(Param param) throws Err
	{
		JSONPart jp = null;
		
		String programType = param.getStr("programType");
		if(programType.equals("ProgramBatchUpdate") && responseToEvents && eventName.contains(",beforegetdefault,")){
    		boolean mark = ProgramEvent.fire(new com.drariria.util.event.Event("beforegetdefault", this, jp, param));
    		if(!mark){
    			return jp;
    		}
		}
		
		ProgramBatchUpdateGet ag = new ProgramBatchUpdateGet(this);
		// An existing result is kept so values already placed in it survive; the import step below
		// writes into the same object.
		if (! param.containsKey("result"))
		{
			param.put("result", new JSONObject());
		}
		jp = ag.getDefault(param, getColumns());
		if(programType.equals("ProgramBatchUpdate") && responseToEvents && eventName.contains(",getdefault,")){
    		boolean mark = ProgramEvent.fire(new com.drariria.util.event.Event("getdefault", this, jp, param));
    		if(!mark){
    			return jp;
    		}
		}
		return jp;
	}
	
	public void update(Param param) throws Err
	{	
		String programType = param.getStr("programType");
		// The fire result is not checked, so a beforeupdate handler cannot stop the save.
		if(programType.equals("ProgramBatchUpdate") && responseToEvents && eventName.contains(",beforeupdate,")){
    		ProgramEvent.fire(new com.drariria.util.event.Event("beforeupdate", this, param));
		}
		BatchUpdateSave ps = new BatchUpdateSave(this, param);
		ps.update(param);
		if(programType.equals("ProgramBatchUpdate") && responseToEvents && eventName.contains(",update,")){
    		ProgramEvent.fire(new com.drariria.util.event.Event("update", this, param));
		}
	}
	
	@Override
	protected void createInputModel(Param param, Connection conPlat) throws Err
	{
		Program program = ProgramFactory.getInstance().getProgram(conPlat,this.objectId);
		// Events logged for this request are appended, and a non-empty result turns the hooks on
		// even if the constructor left them off.
		eventName += ProgramEvent.logEvents(param, this.objectId);
		if(eventName.length() > 0){
			responseToEvents = true;
		}
		super.createInputModel(param, conPlat);
		model.join("title", this.lname);
		
		// labelWidth is sent only when it differs from 140.
		if(program.getLabelWidth() != 140){
			model.join("labelWidth", program.getLabelWidth());
		}
	}
	
	/**
	 * public 类 BatchUpdateSave，用来对多条数据批量保存
	 */
	public class BatchUpdateSave extends InputSave
	{
		public BatchUpdateSave(AbstractInput inp, Param param){
			super(inp, param);
		}
		
		/**
		 * Runs execute once per id. For example, "12,15" runs it with dataId "12" and then with
		 * "15".
		 */
		protected void batchExecute(Param param) throws Err
		{
			String data = param.getStr("data");
			String[] datas = data.split(",");
			for(int i = 0; i < datas.length; i++){
				// tempParam is the same object as param, not a copy, so dataId is overwritten on
				// each pass and the last id stays in param afterwards.
				Param tempParam = param;
				tempParam.set("dataId", datas[i]);
				this.execute(tempParam);
			}
		}
		
		public void update(Param param) throws Err
		{
			// Hidden columns are skipped, and every other column is processed once before any row
			// is written, so all ids receive the same values.
			for (Column c : columns)
			{
				try
				{
					if(!((InputColumn)c).isHideFlag()){
						deal(param, c);
					}
				}
				catch (Exception e)
				{
					// Any failure from deal is converted to Err, and no row is executed.
					throw Err.parse(e);
				}
			}
			batchExecute(param);
		}
	}
	
	
	public class ProgramBatchUpdateGet extends AbstractGet
	{
		
		public ProgramBatchUpdateGet(AbstractInput ai)
		{
			super(ai);
		}

		public JSONPart getData(Param param) throws Err
		{
			// Batch editing loads no existing record, so the data part is always an empty object.
			return new JSONPart("data", "{}");
		}

		@Override
		public JSONPart getDefault(Param param, InputColumn[] columns) throws Err {
			JSONObject result = (JSONObject)param.get("result");
			Connection conPlat = param.getConnection("plat");
			Program program = ProgramFactory.getInstance().getProgram(conPlat,ai.getObjectId());
			String queryId = program.getQueryId();
			// A queryId of "0" skips the import step entirely.
			if(!queryId.equals("0")){
				HashMap<String,String> map = ImportQueryValue.getImportQueryValue(param, conPlat, queryId, param.getString("exportData"), param.getString("exportItem"));
				InputColumn[] ics = ai.getColumns();
				for(InputColumn c : ics){
					// Only ImportQuery columns are filled, and the value is stored under the
					// column's pname, taken from the map by its query column name.
					if(c.getCtrlType() == CtrlType.ImportQuery){
						if(map.containsKey(c.getQueryColumn())){
							try {
								result.put(c.getPname(), map.get(c.getQueryColumn()));
							} catch (JSONException e) {
							}
						}
					}
				}
			}
			return super.getDefault(param, columns);
		}
	}
}
