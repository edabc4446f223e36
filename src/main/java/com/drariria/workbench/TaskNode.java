/*
 * Describes a scheduled task through xmlCompile passes over object_base and sys_task, then one
 * branch of method-specific tables picked by the TASK_TASK_METHOD value in itemHash. In "delete"
 * mode the schedule, parameter and log tables are added as well. drop first reads this task's
 * schedule ids, runs the delete passes, and then stops each matching running task through the
 * service registered as "任务服务". getXML runs the same chain in "xml" mode with empty system and
 * user ids.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;
import com.drariria.workbench.dataservice.DataServiceFactory;
import com.evdedex.core.KingleSystem;
import com.evdedex.server.KingleTaskService;

import java.util.Hashtable;

/**
 * 任务对象
 * 
 */
public class TaskNode extends ObjectNode {

	private static final long serialVersionUID = 1L;

	public TaskNode(final String objectId, final String object_name, final int object_type) {
		this.id = objectId;
		this.name = object_name;
		this.type = object_type;
	}
	
	@Override
	public Hashtable<String, String> drop(final Connection conPlat, Hashtable<String, String> itemHash,
			final JSONArray installArray, final String systemId, final String userId) {
		// Schedule ids are read before processObject because the delete pass then handles
		// SYS_TASK_SCHEDULE for the same task.
		String[][] rs = conPlat.get("select schedule_id from $[plat].sys_task_schedule a where a.task_id=?",
				new String[]{id+""});
		itemHash = processObject(conPlat, "delete", itemHash, installArray, systemId, userId);
		// One stop request is sent per schedule row; with no rows, no service is touched.
		for(int j = 0; j < rs.length; j++){
			String[] serviceArray = KingleSystem.getServiceNames();
			for (int i = 0; i < serviceArray.length; i++) {
				// The service list is searched by name for every schedule row; if no service has
				// this name, nothing is stopped.
				if ("任务服务".equals(serviceArray[i])) {
					KingleTaskService taskService = (KingleTaskService) KingleSystem
							.getService(serviceArray[i]);
					// Running tasks are addressed as taskId_scheduleId, e.g. id "42" with schedule
					// "7" gives "42_7".
					taskService.stopTask(id + "_" + rs[j][0]);
				}
			}
		}
		return itemHash;
	}

	@Override
	public Hashtable<String, String> getXML(final Connection conPlat, Hashtable<String, String> itemHash,
			final JSONArray installArray) {
		// Export sends empty system and user ids, and because the mode is not "delete" the
		// schedule, parameter and log tables are left out.
		itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");
		return itemHash;
	}

	private Hashtable<String, String> processObject(final Connection conPlat, final String type,
			Hashtable<String, String> itemHash, final JSONArray installArray, final String systemId, final String userId) {
		String comment = "任务对象定义";
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "TASK_OBJ", this.id, type, comment, itemHash,
				installArray, systemId, userId);

		// 基础定义
		comment = "任务基础定义";
		itemHash = xmlCompile(conPlat, "sys_task", "task_id", "TASK", this.id, type, comment, itemHash,
				installArray, systemId, userId);

		// TASK_TASK_METHOD is read only after the sys_task pass, so any value that pass returned
		// in itemHash selects the branch; without the key, no method-specific table is handled.
		if (itemHash.containsKey("TASK_TASK_METHOD")) {
			// Methods 2, 1, 4, 3, 6 and 7 each select their own tables; any other value, e.g. "5",
			// adds nothing here.
			if (itemHash.get("TASK_TASK_METHOD").toString().equals("2")) {
				//APP脚本定义
				comment = "BeanShell脚本定义";
				itemHash = xmlCompile(conPlat, "app_script", "module_id", "TASK_APP_SCRIPT", this.id, type, comment, itemHash,
						installArray, systemId, userId);
			} else if (itemHash.get("TASK_TASK_METHOD").toString().equals("1")) {
				//程序定义
				comment = "存储过程及函数定义";
				itemHash = xmlCompile(conPlat, "ctrl_logic", "ctrl_id", "TASK_CTRL_LOGIC", this.id, type, comment, itemHash,
						installArray, systemId, userId);
			} else if (itemHash.get("TASK_TASK_METHOD").toString().equals("4")) {
				//数据服务
				comment = "数据服务";
				// Runs for method 4 in both modes, clearing the cached data service for this id
				// before its three tables are handled.
				DataServiceFactory.getInstance().remove(String.valueOf(this.id));
				itemHash = xmlCompile(conPlat, "data_service", "object_id", "TASK_DATA_SERVICE", this.id, type, comment, itemHash,
						installArray, systemId, userId);
				itemHash = xmlCompile(conPlat, "dataservice_map", "object_id", "TASK_DATASERVICE_MAP", this.id, type, comment, itemHash,
						installArray, systemId, userId);
				itemHash = xmlCompile(conPlat, "dataservice_map_detail", "object_id", "TASK_DATASERVICE_MAP_DETAIL", this.id, type, comment, itemHash,
						installArray, systemId, userId);
				
			} else if (itemHash.get("TASK_TASK_METHOD").toString().equals("3")) {
				//查询映射
				comment = "查询映射定义";
				itemHash = xmlCompile(conPlat, "ctrl_tabquery", "object_id", "TASK_CTRL_TABQUERY", this.id, type, comment, itemHash,
						installArray, systemId, userId);
				// Transfer rows are keyed by module_id, while the query rows above use object_id;
				// both take this task's id.
				itemHash = xmlCompile(conPlat, "ctrl_transfer", "module_id", "TASK_CTRL_TRANSFER", this.id, type, comment, itemHash,
						installArray, systemId, userId);
			} else if (itemHash.get("TASK_TASK_METHOD").toString().equals("6")) {
				//消息通知
				comment = "消息通知";
				itemHash = xmlCompile(conPlat, "ctrl_notify", "object_id", "TASK_CTRL_NOTIFY", this.id, type, comment, itemHash,
						installArray, systemId, userId);
			} else if (itemHash.get("TASK_TASK_METHOD").toString().equals("7")) {
				//搜索引擎
				comment = "搜索引擎";
				itemHash = xmlCompile(conPlat, "ctrl_searchindex", "ctrl_id", "TASK_CTRL_SEARCHINDEX", this.id, type, comment, itemHash,
						installArray, systemId, userId);
			}
		}
		// The schedule, parameter and log tables are included only when deleting, using upper-case
		// table and key names.
		if(type.equals("delete")){
			//SCHEDULE
			comment = "任务执行";
			itemHash = xmlCompile(conPlat, "SYS_TASK_SCHEDULE", "TASK_ID", "SYS_TASK_SCHEDULE", this.id, type, comment, itemHash,
					installArray, systemId, userId);
			
			//参数
			comment = "执行参数";
			itemHash = xmlCompile(conPlat, "SYS_TASK_PARAM", "TASK_ID", "SYS_TASK_PARAM", this.id, type, comment, itemHash,
					installArray, systemId, userId);
			
			//日志
			comment = "任务日志";
			itemHash = xmlCompile(conPlat, "SYS_TASK_LOGGER", "TASK_ID", "SYS_TASK_LOGGER", this.id, type, comment, itemHash,
					installArray, systemId, userId);
		}	
		return itemHash;
	}

}
