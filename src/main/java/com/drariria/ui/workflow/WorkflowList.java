/*
 * Serves a list program tied to a workflow entry: getModel builds the list's UI model (user sort
 * and unit settings, buttons filtered by workflow actions), and getData returns its rows. Rows
 * come either from a local table filtered by the entry's workflow token, or from JSON rows in the
 * data_store table keyed by instance id, token and table id. authIt runs the %audit step, which
 * chains mkWorkFlow, the title update, entry activation and afterSave through values stored in the
 * Param, or otherwise loads flow data. delete removes data_store rows in one transaction. Most
 * entry points find the token in the entry's PropertySet under "workflowToken", falling back to
 * RandomStore under "instanceId::userId", and fire before/after events only when programType is
 * WorkflowList and eventName lists the event.
 */
package com.drariria.ui.workflow;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.Lanbeza;
import com.drariria.database.Column;
import com.drariria.database.Constraint;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.opensymphony.module.propertyset.PropertySet;
import com.drariria.ui.core.ButtonFactory;
import com.drariria.ui.core.list.DataParser;
import com.drariria.ui.core.parser.UnitParser;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.ICombineValueColumn;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.program.ProgramEvent;
import com.drariria.ui.program.ProgramList;
import com.drariria.util.UserData;
import com.drariria.util.event.Event;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.ObjectType;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;
import com.opensymphony.workflow.InvalidActionException;
import com.drariria.workflow.InvalidEntryStateException;
import com.opensymphony.workflow.InvalidInputException;
import com.drariria.workflow.InvalidRoleException;
import com.drariria.workflow.Workflow;
import com.opensymphony.workflow.WorkflowException;
import com.drariria.workflow.basic.BasicWorkflow;
import com.drariria.workflow.spi.WorkflowEntry;
import com.evdedex.sql.ConnectionManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Reads the columns, tableId, sqlFinal, DataParam, isTree, default sort settings and event
 * settings inherited from ProgramList.
 */
public class WorkflowList extends ProgramList {
    private static final long serialVersionUID = 1L;

    public WorkflowList(Connection conPlat, String objectId) throws Err {
        super(conPlat, objectId);
    }

    /**
     * Builds the list model from the fixed model, the user's stored column settings and the
     * buttons the current workflow entry allows; entryId defaults to -1 when the request has none.
     */
    @SuppressWarnings("unchecked")
	@Override
    public JSONPart getModel(Param param) throws Err {
        JSONPart jpart = new JSONPart();
        String userId = param.getString("userId");
    	Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
        String instanceId = lanbeza.getStr("instanceId");
        String flowType = lanbeza.getStr("flowType");
 	   	long entryId = lanbeza.getLong("entryId", -1);

 	   String programType =  param.getStr("programType");
 	   if(programType.equals("WorkflowList")&&this.responseToEvents&&this.eventName.contains(",beforegetmodel,")){
 		    // A vetoing beforegetmodel listener gets back the fresh empty JSONPart it was handed,
 		    // not the fixed model.
 		    if(!ProgramEvent.fire(new Event("beforegetmodel",this,jpart,param))) return jpart;
 	   }
		
        // 准备应答数据
        Connection conPlat = param.getConnection("plat");
		// Reassigning jpart here means anything a beforegetmodel listener joined into the earlier
		// JSONPart is not carried into the result.
		jpart = super.getFixModel().copy();
		
	 	// 获取用户定制信息
		if (UserData.has(userId, "WorkflowList", objectId)) {
			try {
				String data = UserData.get(userId,
						"WorkflowList", objectId);
				// Element i of the stored array is paired with columns[i], so the array's order
				// must follow the list's column order.
				JSONArray jarr = new JSONArray(data);

				StringBuilder unit = new StringBuilder();
				for (int i = 0; i < jarr.length(); i++) {
					JSONObject jo = jarr.getJSONObject(i);
					if(jo.has("sort")){
						JSONPart sort = new JSONPart();
						sort.join("field", columns[i].getPname());
						sort.join("direction", jo.getString("sort"));
						jpart.join("sortInfo", sort);
					}
					// Builds ":name:unit" pairs; for example weight=kg on column 0 and len=m on
					// column 2 gives ":weight:kg:len:m", and substring(1) below turns it into
					// "weight:kg:len:m", which getData splits on ":" into name/unit pairs.
					if (jo.has("unit")) {
						unit.append(":").append(columns[i].getPname()).append(
								":").append(jo.getString("unit"));
					}
				}
				if (unit.length() > 0) {
					String unt = unit.substring(1).toString();
					// Stored in param for later code reading this request and in the model for the
					// client.
					param.put("unit_tz_plugin", unt);
					jpart.join("unit_tz_plugin", unt);
				}
				jpart.join("modelPatch", jarr);
			} catch (Exception e) {
				// Any failure, such as unparsable JSON or more entries than columns, discards the
				// stored settings, so the next request falls back to the fixed model.
				UserData.delete(userId, "WorkflowList", objectId);
			}
		}
		
	 	   
		

 	   
 	   // 列表按钮处理
   		// 1.根据objectId将可用按钮设置到JSONPart中
        String[] buttonArray = ButtonFactory.getButtons(conPlat, objectId);
        // 2.获取可用操作按钮
        Workflow wf = new BasicWorkflow(userId);	//!根据用户角色获取可用的操作
        int[] actions = null;

        // The allowed action ids are handed to WorkflowUtils.haveAction for each button that
        // depends on the workflow.
        actions = wf.getAvailableActions(entryId, null);
        ArrayList<String> buttonList = new ArrayList();
        for (int i = 0; i < buttonArray.length; i++) {
           try {
		   JSONObject btnJSON = new JSONObject(buttonArray[i]);
		   String seq=(String)btnJSON.get("sequence");
		   String constraintType = (String)btnJSON.get("constraint_type");
		   	// constraint_type "0" is always kept, "2" only when flowType is "0", and any other
		   	// type only when flowType is "2" or "0" and the workflow allows the button's sequence;
		   	// for example a type "1" button with flowType "3" is dropped.
		   	if(constraintType.equals("0")){
		      buttonList.add(buttonArray[i]);
		   	}else if (constraintType.equals("2")){
		   		if(flowType.equals("0")){
			   	  buttonList.add(buttonArray[i]);
		   		}
		   	}else if(flowType.equals("2")||flowType.equals("0")){ 
		      if(WorkflowUtils.haveAction(seq,actions,wf,entryId,instanceId)){
		         buttonList.add(buttonArray[i]);
		      }
		   	}
           } catch (Exception e) {
           }
        }
        String[] btnArray = new String[buttonList.size()];
        buttonList.toArray(btnArray);
        // 3.将可用按钮加入模型
        ObjectNode frameNode = ObjectManager.getObject(this.getObjectId()).getParent();
        int frameLocation = frameNode.getType();
        // In a main or upper frame the flow buttons come first; with 2 flow buttons and 3 list
        // buttons the result has the flow buttons at 0–1 and the list buttons at 2–4.
        if(frameLocation == ObjectType.MAINFRAME || frameLocation == ObjectType.UPPERFRAME){
           Connection conWork = lanbeza.getConnection("work");
           Program prg = ProgramFactory.getInstance().getProgram(conPlat, objectId);
           String[] flowButtons = WorklflowButtons.getButtons(conWork,entryId,flowType,prg.isMain());
           String[] allButtons = new String[flowButtons.length+btnArray.length];
           System.arraycopy(flowButtons, 0, allButtons, 0, flowButtons.length);
           System.arraycopy(btnArray, 0, allButtons, flowButtons.length, btnArray.length);
           jpart.join("buttonArray", ButtonFactory.array2JSONValue(allButtons));
        }else{
           jpart.join("buttonArray", ButtonFactory.array2JSONValue(btnArray));    
        }
        
 	   
        // 触发getmodel事件
        if(programType.equals("WorkflowList")&&this.responseToEvents&&this.eventName.contains(",getmodel,")){
       	  // Fired after the model is complete; unlike beforegetmodel, its outcome does not change
       	  // what is returned.
       	  ProgramEvent.fire(new Event("getmodel",this,jpart,param));
       }
        return jpart;
    }
    
    
    /**
     * Must run before afterSave: it puts the entry's PropertySet, the Workflow and the entry id
     * into param, where afterSave takes them back out; a missing PropertySet becomes an Err.
     */
    private void mkWorkFlow(Param param,long entryID)throws Err{
    	PropertySet ps = null;
    	Workflow wf = new BasicWorkflow(param.getString("userId"));	//!根据用户角色获取可用的操作
    	try{
    	   ps = wf.getPropertySet(entryID);
    	}catch(Exception e){
    	    e.printStackTrace();
    	    throw new Err(Err.CODE_ERROR,"找不到工作流对应的PropertySet");
    	}
    	param.set("PropertySet",ps);
    	param.set("Workflow",wf);
    	param.set("entryId",entryID);
    }
    
    /**
     * 后续处理
     */
    @SuppressWarnings("unchecked")
	private void afterSave(Param param){
    	 // shift takes the values out of param, so afterSave consumes what mkWorkFlow stored and a
    	 // second call would find them gone.
    	 PropertySet ps = (PropertySet)param.shift("PropertySet"); 
    	 Workflow wf = (Workflow)param.shift("Workflow");
    	 Lanbeza lanbeza = (Lanbeza)param.get("lanbeza");
    	 String comment = lanbeza.getStr("comment");	//用于保存的注释
		 long entryID = param.getLong("entryId",-1);
    	 int actionId = param.getInt("actionId",0);
    	 String userId  = param.getString("userId");	
    	 String instanceId = lanbeza.getStr("instanceId");
    	 try{
    	   Connection conWork = lanbeza.getConnection("work");
    	   RandomStore RS =RandomStore.getInstance();
    	   String key = instanceId + "::" + userId; 
    	   if(param.getString("exportItem") != null ){
    	        ps.setString("exportItem",param.getString("exportItem"));
    	   }
    	   
    	   // A non-empty dataId wins; newDataId is used only when dataId is null or empty.
    	   if(param.getString("dataId")!= null && !param.getString("dataId").equals("")){
    		   ps.setString("dataId",param.getString("dataId"));
    	   }else if(param.getString("newDataId")!=null){
    		   ps.setString("dataId", param.getString("newDataId"));
    	   }
    	   
    	   if(param.getString("exportTab") != null ){
    	        ps.setString("exportTab",param.getString("exportTab"));
    	   }
    	   if(param.getString("exportData") != null ){
    	        ps.setString("exportData",param.getString("exportData"));
   	       }
    	   ps.setString("tab_id",String.valueOf(this.tableId));
          // actionId 0 means no transition; an empty comment selects the doAction overload without
          // a comment.
          if ( actionId != 0) {
			if (comment.equals(""))
				wf.doAction(entryID, actionId, null);
			else
				wf.doAction(entryID, actionId, null, comment);
		}
    	   // Runs only after doAction succeeded, because any workflow exception leaves the try
    	   // first and keeps the token under instanceId::userId.
    	   RS.remove(conWork,key);
		
       } catch (InvalidActionException e) {
			throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
       } catch (InvalidRoleException e) {
			throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
       } catch (InvalidInputException e) {
			throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
       } catch (InvalidEntryStateException e) {
			throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
       } catch (WorkflowException e) {
	       throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
       } 
    }
    
    /**
     * 处理工作流操作
     * 1.%audit：拼凑标题，改变流程状态并执行后续处理
     * 2.其他：加载流程数据
     */
    public void authIt(Param param) throws Err {
		Lanbeza lanbeza = (Lanbeza)param.get("lanbeza");
		String entryIdStr = param.getString("entryId");
		long entryId = Long.parseLong(entryIdStr);
		String userId = param.getString("userId");
		String instanceId =  param.getStr("instanceId");		
		Workflow wf = new BasicWorkflow(userId);	//!根据用户角色获取可用的操作
		String action = lanbeza.getStr("action");
		Connection conWork = lanbeza.getConnection("work");
		
		if(action.equals("%audit")){
		  try {
            //取出此表中所有与此实例绑定的记录,拼凑成标题
        	mkWorkFlow(param,entryId);
            RandomStore RS =RandomStore.getInstance();
            String key = instanceId + "::" + userId; 
            String workflowToken = RS.getRandom(conWork,key);
            conWork = lanbeza.getConnection("work");
            String[] params = new String[]{instanceId,workflowToken};
            // Titles of all rows saved under this instance and token are joined with commas, e.g.
            // "A" and "B" give "A,B"; with no rows the entry title becomes "".
            String[][] titles = conWork.get("select title from $[work].data_store where instance_id=? and random_string=? and title is not null",params);
            String title = "";
            for(int p=0;p<titles.length;p++){
            	if(p==0){
            		title = titles[p][0];
            	}else{
            		title = title + ","+ titles[p][0];
            	}
            }
			conWork.exec("update $[work].wfentry set title=? where id=?",new String[]{title,entryId+""});
			// afterSave sits in the same try, so if activation throws, the exception is only
			// printed and afterSave is skipped.
			wf.changeEntryState(entryId,WorkflowEntry.ACTIVATED);		
	    	afterSave(param);
		  } catch (InvalidEntryStateException e) {
			   e.printStackTrace();
		  } catch (WorkflowException e) {
			   e.printStackTrace();
		  } 
		}else{
			String workflowToken = "";
			// Non-audit actions only resolve the token and load the flow's stored data into param.
			PropertySet ps = wf.getPropertySet(entryId);
			if(ps.getString("workflowToken") != null){
				workflowToken = ps.getString("workflowToken");
			}else{
				 RandomStore RS =RandomStore.getInstance();
	             String key = instanceId + "::" + userId; 
	                 workflowToken = RS.getRandom(conWork,key);
			}
		    WorkflowUtils.loadData(conWork,param,instanceId,workflowToken);
		}
    }
    
    
    /**
     * 删除工作流记录
     * 1.删除关联内容
     * */
    public void delete(Param param) throws Err {
    	Connection conWork = param.getConnection("work");
    	String entryIdStr = param.getString("entryId");
    	String instanceId =  param.getStr("instanceId");
    	String userId = param.getString("userId");
        String[] dataArray = param.getStr("data").split(",");
    	long entryId = Long.parseLong(entryIdStr);
		Workflow wf = new BasicWorkflow(userId);
		String workflowToken = "";
   		String programType = param.getStr("programType");
		if(entryId!=-1){
			if(programType.equals("WorkflowList")&&this.responseToEvents&&this.eventName.contains(",beforedelete,")){
		 		  if(!ProgramEvent.fire(new Event("beforedelete",this,param))) return;
		 	}
			PropertySet ps = wf.getPropertySet(entryId);
			if(ps.getString("workflowToken") != null){
				workflowToken = ps.getString("workflowToken");
			}else{
				 RandomStore RS =RandomStore.getInstance();
             String key = instanceId + "::" + userId; 
                 workflowToken = RS.getRandom(conWork,key);
			}
			try{
	    		//清除与此表有关的数据项
				conWork.setAutoCommit(false);
				for(int i=0;i<dataArray.length;i++){
					String sql = "delete from $[work].data_store where instance_id=? and random_string=? and table_id=? and data_id=?";
					String[] params = new String[]{instanceId,workflowToken,String.valueOf(this.tableId),dataArray[i]}; 
					conWork.exec(sql,params);
				}
				// The delete event fires only when the transaction was committed.
				conWork.commit();				
			}catch(Exception e){
				try{
				   conWork.rollback();
				 }catch(Exception ee){}
				throw new Err(Err.CODE_ERROR, "删除工作流数据失败：" + e.getMessage());
			}finally{
				try{
				  // Restores auto-commit on the shared work connection whether the deletes
				  // committed or rolled back.
				  conWork.setAutoCommit(true);
				}catch(Exception ee){}
			}
			if(programType.equals("WorkflowList")&&this.responseToEvents&&this.eventName.contains(",delete,")){
		 		  ProgramEvent.fire(new Event("delete",this,param));
		 	}
		}
    }

	
    /**
     * 准备应答数据
     */
    public JSONPart getData(Param param) throws Err {
    	Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
    	String instanceId = lanbeza.getStr("instanceId");
        long entryId = lanbeza.getLong("entryId", -1);
        String userId = param.getString("userId");
        
    	Workflow wf = new BasicWorkflow(userId);
        Program prg = ProgramFactory.getInstance().getProgram(param.getConnection("plat"),objectId);
        // With default show off, an empty page is returned unless the navigator handler allows
        // showing the list.
        if(prg.getDefaultShow()==0){
        	if(!NavgatorHandler.dealListDefaultShow(param, this.tableId)){
        		boolean isPure = param.getStr("DataPartMode").equals("puredata");
        		return DataParser.getJSONPart(new String[][] {}, this.columns,0, "0",isPure,false);
        	}
        }
        
		String programType =  param.getStr("programType");
   	   JSONPart jp = new JSONPart();
   	   if(programType.equals("WorkflowList")&&this.responseToEvents&&this.eventName.contains(",beforegetdata,")){
   		   if(!ProgramEvent.fire(new Event("beforegetdata",this,jp,param)))return jp;
   	   }
   	   
   		boolean isPure = param.getStr("DataPartMode").equals("puredata");
        // 获取参数 
        String orderColumn = param.getString("sort");		// 排序字段
        // A sort name that is neither a list column nor a table column is ignored and the default
        // sort column used instead; dir is kept only if it is asc or desc.
        if(orderColumn != null && orderColumn.length() > 0 && !isSortableColumn(orderColumn)){
            orderColumn = null;
        }
        if(orderColumn == null && this.defaultSortColumn != null){
            orderColumn = this.defaultSortColumn;
        }
        String orderType = param.getString("dir");			// 排序方向
        if(orderType != null && !orderType.equalsIgnoreCase("asc") && !orderType.equalsIgnoreCase("desc")){
            orderType = null;
        }
        if(orderType == null && this.defaultSortType!=null){
            orderType = this.defaultSortType;
        }
        // Paging starts at row 1 with 50 rows per page unless the request says otherwise.
        int startRow = param.getInt("start", 1);			// 起始行
        int limit = param.getInt("limit", 50);				// 截取记录数
        
        String workflowToken = "";
        Connection conWork = param.getConnection("work");
        // Without an entry there is no PropertySet to read, so the token comes straight from
        // RandomStore.
        if(entryId != -1){
        	PropertySet ps = wf.getPropertySet(entryId);
        	if(ps.getString("workflowToken") != null){
        	    workflowToken = ps.getString("workflowToken");
        	}else{
        	    RandomStore RS =RandomStore.getInstance();
                String key = instanceId + "::" + userId; 
                workflowToken = RS.getRandom(conWork,key);
        	}
        }else{
	        RandomStore RS =RandomStore.getInstance();
            String key = instanceId + "::" + userId; 
            workflowToken = RS.getRandom(conWork,key);
        }
        MetaTable mt = MetaFactory.getObject(this.tableId);
        
        int totalRows = 0;
 	   int flowType = lanbeza.getInt("flowType", -1);
 	   int stepId = lanbeza.getInt("stepId", 0);
 	   String[][] dataset;
        // flowType 4 with stepId -1 reads the real table through sqlFinal instead of the JSON
        // copies in data_store.
        if(flowType == 4 && stepId == -1){
        	Connection conLocal =  param.getConnection("local");
        	StringBuilder rawSql = new StringBuilder(150);
        	rawSql.append(this.sqlFinal);

            // The last argument tells appendConditions whether sqlFinal already has a where
            // clause.
            appendConditions(param, rawSql, mt, sqlFinal.indexOf(" where ")!=-1);

            MetaColumn[] MCA = mt.getColumnArray();
			for (int i=0;i<MCA.length;i++) {
			    // Only the first column marked WorkflowSign limits rows to this token; later
			    // marked columns are not used.
			    if(MCA[i].getSpecialSet()==SpecialSet.WorkflowSign){
			    	if(rawSql.indexOf(" where ")!=-1){
			  	    	rawSql.append(" and a.").append(MCA[i].getPname()).append("='").append(workflowToken).append("'");
			    	}else{
			  	    	rawSql.append(" where a.").append(MCA[i].getPname()).append("='").append(workflowToken).append("'");
			    	}
				    break;
				}
			}
			String sql = rawSql.toString();
			if(!isPure)
			  totalRows = DataParser.getTotalCount(conLocal,sql, DataParam);
			if(orderColumn!=null&&!orderColumn.equals("")){
				sql = DataParser.appendOrder(sql, "a."+orderColumn, orderType);
			}
			dataset = conLocal.get(sql,DataParam,startRow,limit);
        }else{
        	String sql="select json_data,data_id from $[work].data_store where instance_id=? and random_string=? and table_id=?";
        	String[] params = new String[] {instanceId,workflowToken,String.valueOf(this.tableId)};
        	if(!isPure)
        	   totalRows = DataParser.getTotalCount(conWork,sql,params);
            Object[][] result = conWork.getLarges(sql,params,startRow,limit);
            ArrayList  datasetList = new ArrayList();
            int rowNum = 0;
            // Each row becomes [data_id, one value per list column, values from combined columns];
            // for columns a,b and JSON {"a":"1"} from data_id 42 that is ["42","1",""].
            for(int i=0;i<result.length;i++){
          	  try{
				JSONObject dataJson = new JSONObject(result[i][0].toString());
				ArrayList dataList = new ArrayList();
				dataList.add(result[i][1].toString());
				for(int k=0;k<this.columns.length;k++){
					if(!dataJson.isNull(this.columns[k].getPname())){
						dataList.add(dataJson.getString(this.columns[k].getPname()));
					}else{
						dataList.add("");
					}
				}
			    processCombineDataObj(dataList,dataJson);
			    rowNum = dataList.size();
			    String[]  rowValue = new String[rowNum];
			    dataList.toArray(rowValue);
			    datasetList.add(rowValue);
			  } catch (JSONException e) {
				// A row whose JSON does not parse is left out of datasetList.
				e.printStackTrace();
			 }

          }
            // data_store keeps each row as JSON, which SQL cannot order by a list column, so the
            // rows of this page are sorted here: int and float columns by value, others as text.
            for(int k=0;orderColumn!=null&&k<this.columns.length;k++){
            	if(orderColumn.equals(this.columns[k].getPname())){
            		// Cell 0 holds data_id, so list column k sits at k+1.
            		final int cell = k+1;
            		Comparator<String[]> byCell = this.columns[k].getDataType()==DataType.INT||this.columns[k].getDataType()==DataType.FLOAT
            			? Comparator.comparingDouble(r -> r[cell].equals("") ? Double.NEGATIVE_INFINITY : Double.parseDouble(r[cell]))
            			: Comparator.comparing(r -> r[cell]);
            		datasetList.sort("desc".equalsIgnoreCase(orderType) ? byCell.reversed() : byCell);
            		break;
            	}
            }
            dataset = new String[result.length][rowNum];
            datasetList.toArray(dataset);
        }

         //4. 解析数据
		HashSet<String> parentSet = new HashSet<String>();
         if (dataset == null || dataset.length == 0) {
        	 dataset = new String[0][0];
         } else {
        	    Connection conPlat = param.getConnection("plat");
		    // Tree rows carry id, parent id and leaf flag before the data columns, hence offset 3
		    // instead of 1.
		    int offset=1;
		    if(isTree)offset=3;
             dataset = DataParser.parseTable(conPlat, dataset, this.columns, offset);
             for (int i=0;i<dataset.length;i++){
            	 if(isTree){
            		 // Collects every non-empty parent id so the leaf pass below can tell which
            		 // rows have children.
            		 if(!dataset[i][1].equals("")){
            			 parentSet.add(dataset[i][1]);
            		 }
            	 }
             }
         }
         
         // 单位转换
         if (dataset.length > 0) {
            String unitPlugin = param.getString("unit_tz_plugin");
            if (unitPlugin != null && unitPlugin.length() > 0) {
                String[] units = unitPlugin.split(":");
                Connection conPlat = param.getConnection("plat");
                int colIndex = 0;
                // Units come in name/unit pairs; a column is converted only when its table unit
                // differs from the user's choice, and j+1 skips the leading id cell.
                for (int i = 0; i < units.length; i += 2) {
                    Column c = mt.getColumnByName(units[i]);
                    if (c != null && !c.getUnit().equals(units[i + 1])) {
                        for (int j = 0; j < this.columns.length; j++) {
                            if (this.columns[j].getMetaColumn() == c) {
                                colIndex = j + 1;
                                break;
                            }
                        }
                        UnitParser.parseTable(conPlat, dataset, colIndex, c .getUnit(), units[i + 1]);
                    }
                }
            }
         }
         
         //是否有子树标识
         if(isTree&&dataset.length>0){
 			for(int i=0;i<dataset.length;i++){
 			   // A row is a leaf when no row on this page names it as parent; with rows 1 (parent
 			   // "") and 2 (parent 1), row 1 gets "false" and row 2 "true".
 			   boolean isLeaf = !parentSet.contains(dataset[i][0]);
 			   dataset[i][2] = isLeaf+"";
 			 }
         }
         
         jp = DataParser.getJSONPart(dataset, this.columns,totalRows, "0",isPure,this.isTree);
		if(programType.equals("WorkflowList")&&this.responseToEvents&&this.eventName.contains(",getdata,")){
	   		  ProgramEvent.fire(new Event("getdata",this,jp,param));
	   	}

         return jp;
    }
    
    /**
     * Accepts a name that matches a list column exactly or a table column ignoring case; only
     * accepted names reach appendOrder or the in-memory sort.
     */
    private boolean isSortableColumn(String name){
        for (ICombineValueColumn c : this.columns) {
            if (name.equals(c.getPname())) return true;
        }
        MetaTable mt = MetaFactory.getObject(this.tableId);
        if (mt != null) {
            for (MetaColumn mc : mt.getColumnArray()) {
                if (name.equalsIgnoreCase(mc.getPname())) return true;
            }
        }
        return false;
    }
    
    @SuppressWarnings("unchecked")
	private void processCombineDataObj(ArrayList dataList,JSONObject dataJson){
    	int maxColumnIndex = this.columns.length;
        
        //1.准备SQL
		MetaTable mt = MetaFactory.getObject(this.tableId);
		Constraint[] fks = mt.getForeignKeyAndReference();

		for (ICombineValueColumn lc:this.columns) {
		    if(lc.isCombine() && !lc.getSignTab().equals("-1")){
				String ltab = lc.getSignTab();
				MetaTable ftab = MetaFactory.getObject(ltab);
				MetaColumn s = ftab.getSignedColumn();
				// Thrown outside the try, so a referenced table without a signed column stops the
				// whole getData call instead of being printed.
				if(s == null) {
				    throw new Err(Err.DEFINED_ERROR, "引用的表（{0}）未设置标识列!", new String[]{ftab.getLname()}, 
				    	      "<ol><li>1、返回应用管理->数据库管理，找到当前表（{0}）。</li>" +
				    	      "<li>2、查找本表中能够描述每行数据意义的字段</li>" +
				    	      "<li>3、点击该列前的图标，在弹出菜单中选择修改，</li>" +
				    	      "<li>4、在弹出窗口中，勾选标识项。</li></ol>");
				}
		        try{
		          StringBuilder sqlSelect = new StringBuilder(); 
		          sqlSelect.append("select ");
		          CoreUtils.appendSelect(sqlSelect, s, tableLastAlias);
		          lc.setTargetRow(maxColumnIndex++);
		          sqlSelect.append("  from $[").append(ftab.getDblink()).append("].");
		          sqlSelect.append(ftab.getPname()).append(" ").append(tableLastAlias).append(" where ");
		          boolean appAnd = false;
		          //寻找条件中第一个相关的记录，使其约束名与第一个约束相同
		          String cname = "";
		          // The first foreign key from this column to the referenced table gives the
		          // constraint name; every part of that constraint then adds one equality, with
		          // single quotes in the value doubled.
		          for(Constraint inc: fks) {
		              if (inc.getLinkTable().equals(ltab) && inc.getColumnId()==lc.getId()) {
		                  cname = inc.getConstraintName();
		                  break;
		              }
		          }

		          for(Constraint cc: fks) {
		              if(cc.getConstraintName().equals(cname)) {
		                  if(appAnd) sqlSelect.append(" and ");
		                  else appAnd = true;
		                  sqlSelect.append(tableLastAlias).append(".").append(ftab.getColumn(cc.getLinkColumn()).getPname()).append("=");
		                  sqlSelect.append("'").append(dataJson.getString(lc.getPname()).replace("'", "''")).append("'");
		              }
		          }
		          String dbLink = ftab.getDblink();
		      	  // The connection is opened per combined column per row and closed after the
		      	  // query, whether or not the query succeeds.
		      	  Connection con = new Connection(ConnectionManager.currentManager().getConnection(dbLink));
		      	  try{
		      	  String[] foreignResult = con.getRow(sqlSelect.toString());
		      	  if (foreignResult != null) {
		      		dataList.add(foreignResult[0]);
		      	  }else{
		      	    dataList.add("");
		      	  }
		      	  }finally{
		      	  con.close();
		      	  }
		        }catch(Exception e){
		        	// A failed lookup is printed and nothing is appended for that column, so the
		        	// row has one cell fewer.
		        	e.printStackTrace();
		        }

		    }
		}
    }

}
