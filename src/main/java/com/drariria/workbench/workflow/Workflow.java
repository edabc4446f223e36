/*
 * Holds a workflow definition loaded from the platform tables: its base settings, one WorkflowAct
 * per child node of the workflow object, its instances keyed by instance id, and a map from
 * department, role or fixed keys to the instance each may use. Both constructors fill the act,
 * instance and authorization maps with the same queries. The first also reads the base row itself,
 * while the second takes those values as arguments. After construction, callers look up acts and
 * instances by id and resolve a key to its instance with getInstanceId. They keep the
 * authorization map in step through instanceAuthClear and instanceAuthInit.
 */
package com.drariria.workbench.workflow;

import com.drariria.Connection;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Dept;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * ⼯作流对象
 */
public class Workflow implements Serializable {
	private static final long serialVersionUID = 1L;
	private String logicName = "";
	private String physicsName = "";
	private boolean saveRecord = false;
	private String initType = "";
	private String note = "";
	private String Id = "";
	private String firstInstanceId = "";
	private String difinationBody = "";
	private String workflowType = "1";
	private String titlePattern = "";
	/**
	 * Keyed by the id string of each child node of the workflow object.
	 */
	private HashMap<String, WorkflowAct> actMap = new HashMap<String, WorkflowAct>();
	private HashMap<String, WorkflowInstance> instanceMap = new HashMap<String, WorkflowInstance>();
	/**
	 * Maps a department id, a role id, or the fixed keys "0" and "1" to an instance id; each put
	 * replaces any earlier instance for the same key, so the last matching authorization row wins.
	 */
	private HashMap<String, String> instanceUser = new HashMap<String, String>();

	/**
	 * 构建⼯作流对象
	 * 
	 * @param conPlat
	 *            : 数据连接
	 * @param objectID
	 *            ：对象Id
	 */
	public Workflow(Connection conPlat, String objectID) {
		try {
			Object[] rs = conPlat
					.getLarge(
							"select a.workflowlogic_name,a.workflowphy_name,a.save_record,program_init,note,workflow_type,title_pattern,difination_body from $[plat].workflow_base a where  a.object_id=?",
							new String[]{objectID});
			// When no base row exists, the fields keep their defaults and Id stays empty, but
			// acts, instances and authorizations are still loaded for objectID.
			if (rs != null) {
				if (rs[0] != null) {
					this.logicName = rs[0].toString();
				}
				if (rs[1] != null) {
					this.physicsName = rs[1].toString();
				}
				if (rs[2] != null) {
					// Only the exact lowercase value "y" turns saving on; "Y", "yes" or any other
					// text leaves it false.
					this.saveRecord = rs[2].toString().equals("y");
				}
				if (rs[3] != null) {
					this.initType = rs[3].toString();
				}
				if (rs[4] != null) {
					this.note = rs[4].toString();
				}
				if (rs[5] != null) {
					this.workflowType = rs[5].toString();
				}
				if (rs[6] != null) {
					this.titlePattern = rs[6].toString();
				}
				if (rs[7] != null) {
					this.difinationBody = rs[7].toString();
				}
				this.Id = objectID;
			}
			ObjectNode workflowNode = ObjectManager.getObject(objectID);
			// Each child of the workflow object is taken as an act and loaded with its own
			// queries.
			ObjectNode[] actNodes = workflowNode.getChilds();
			for (int i = 0; i < actNodes.length; i++) {
				String actId = actNodes[i].getId();
				WorkflowAct wact = new WorkflowAct(conPlat, actId + "");
				this.actMap.put(actId + "", wact);
			}
			Object[][] instanceRows = conPlat
					.getLarges(
							"select instance_id,instance_name,difination_body,description from $[plat].workflow_instance where workflowId=?",
							new String[]{objectID + ""});
			for (int i = 0; i < instanceRows.length; i++) {
				// Every pass reads row 0, so firstInstanceId is the first row's id whenever that
				// id is non-null, and keys "0" and "1" both resolve to it.
				if (instanceRows[0][0] != null) {
					this.firstInstanceId = instanceRows[0][0].toString();
					this.instanceUser.put("0", this.firstInstanceId);
					this.instanceUser.put("1", this.firstInstanceId);
				}
				String instanceId = "";
				String instanceName = "";
				String description = "";
				String difineBody = "";
				if (instanceRows[i][0] != null) {
					instanceId = instanceRows[i][0].toString();
				}
				if (instanceRows[i][1] != null) {
					instanceName = instanceRows[i][1].toString();
				}
				if (instanceRows[i][2] != null) {
					difineBody = instanceRows[i][2].toString();
				}
				if (instanceRows[i][3] != null) {
					description = instanceRows[i][3].toString();
				}
				WorkflowInstance workflowInstance = new WorkflowInstance(
						objectID, instanceId, instanceName, difineBody,
						description);
				// A null instance_id becomes the empty string, so rows with null ids share the ""
				// key and the later one replaces the earlier.
				this.instanceMap.put(instanceId, workflowInstance);

			}
			String[][] authRows = conPlat
					.get("select a.instance_id,b.deptid,b.roleid from $[plat].workflow_instance a,$[plat].workflowauth b where  a.instance_id=b.instance_id and a.workflowId=?",
							new String[]{objectID + ""});
			for (int i = 0; i < authRows.length; i++) {
				// Role "-99" grants every department that getAllChilds collects, each keyed by its
				// own department id; "-9" grants just the row's department id; any other role
				// value is itself the key. For example, row (I1, D1, R7) puts R7 to I1, while row
				// (I2, D1, -9) puts D1 to I2.
				if (authRows[i][2].equals("-99")) {
					Dept dept = CertManager.getDept(authRows[i][1]);
					ArrayList<Dept> deptList = new ArrayList<Dept>();
					dept.getAllChilds(deptList);
					for (Dept d : deptList) {
						this.instanceUser.put(d.getDeptId(), authRows[i][0]);
					}
				} else if (authRows[i][2].equals("-9")) {
					this.instanceUser.put(authRows[i][1], authRows[i][0]);
				} else {
					this.instanceUser.put(authRows[i][2], authRows[i][0]);
				}
			}
		} catch (Exception e) {
			// Any exception from the queries or node lookups is printed and rethrown as a
			// RuntimeException, so the constructor never returns a partly filled object.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Takes the base settings from the caller instead of reading workflow_base, then builds the
	 * act, instance and authorization maps the same way as the other constructor; Id is always set
	 * here, even when no rows exist.
	 */
	public Workflow(Connection conPlat, String objectID, String logicName,
					String physicsName, boolean saveRecord, String initType,
					String note, String workflowType, String titlePattern,
					String difinationBody) {
		try {

			this.logicName = logicName;
			this.physicsName = physicsName;
			this.saveRecord = saveRecord;
			this.initType = initType;
			this.note = note;
			this.difinationBody = difinationBody;
			this.workflowType = workflowType;
			this.titlePattern = titlePattern;
			this.Id = objectID;
			ObjectNode workflowNode = ObjectManager.getObject(objectID);
			ObjectNode[] actNodes = workflowNode.getChilds();
			for (int i = 0; i < actNodes.length; i++) {
				String actId = actNodes[i].getId();
				WorkflowAct wact = new WorkflowAct(conPlat, actId);
				this.actMap.put(actId + "", wact);
			}
			Object[][] instanceRows = conPlat
					.getLarges(
							"select instance_id,instance_name,difination_body,description from $[plat].workflow_instance where WorkflowID=?",
							new String[]{objectID + ""});
			for (int i = 0; i < instanceRows.length; i++) {
				if (instanceRows[0][0] != null) {
					this.firstInstanceId = instanceRows[0][0].toString();
					this.instanceUser.put("0", this.firstInstanceId);
					this.instanceUser.put("1", this.firstInstanceId);
				}
				String instanceId = "";
				String instanceName = "";
				String description = "";
				String difineBody = "";
				if (instanceRows[i][0] != null) {
					instanceId = instanceRows[i][0].toString();
				}
				if (instanceRows[i][1] != null) {
					instanceName = instanceRows[i][1].toString();
				}
				if (instanceRows[i][2] != null) {
					difineBody = instanceRows[i][2].toString();
				}
				if (instanceRows[i][3] != null) {
					description = instanceRows[i][3].toString();
				}
				WorkflowInstance workflowInstance = new WorkflowInstance(
						objectID, instanceId, instanceName, difineBody,
						description);
				this.instanceMap.put(instanceId, workflowInstance);
			}
			String[][] authRows = conPlat
					.get("select a.instance_id,b.deptid,b.roleid from $[plat].workflow_instance a,$[plat].workflowauth b where a.instance_id=b.instance_id  and a.WorkflowID=?",
							new String[]{objectID + ""});
			for (int i = 0; i < authRows.length; i++) {
				if (authRows[i][2].equals("-99")) {
					Dept dept = CertManager.getDept(authRows[i][1]);
					ArrayList<Dept> deptList = new ArrayList<Dept>();
					dept.getAllChilds(deptList);
					for (Dept d : deptList) {
						this.instanceUser.put(d.getDeptId(), authRows[i][0]);
					}
				} else if (authRows[i][2].equals("-9")) {
					this.instanceUser.put(authRows[i][1], authRows[i][0]);
				} else {
					this.instanceUser.put(authRows[i][2], authRows[i][0]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * 获取⼯作流类型
	 * 
	 * @return ⼯作流类型
	 */
	public String getWorkflowType() {
		return this.workflowType;
	}

	/**
	 * 设置⼯作流类型
	 * 
	 * @param workflowType
	 *            ⼯作流类型
	 */
	public void setWorkflowType(String workflowType) {
		this.workflowType = workflowType;
	}

	/**
	 * 获取标题模板
	 * 
	 * @return
	 */
	public String getTitlePattern() {
		return this.titlePattern;
	}

	/**
	 * 设置标题模板
	 * 
	 * @param titlePattern
	 *            标题模板
	 */
	public void setTitlePattern(String titlePattern) {
		this.titlePattern = titlePattern;
	}

	/**
	 * Instances added here do not change firstInstanceId or the authorization map; call
	 * instanceAuthInit separately to grant access.
	 */
	public void addInstance(String instanceId,WorkflowInstance workflowInstance){
		this.instanceMap.put(instanceId, workflowInstance);
	}
	
	/**
	 * 移除实例
	 * 
	 * @param instanceId
	 *            实例Id
	 */
	public void removeInstance(String instanceId) {
		// Only the instance entry goes; authorization keys that point at this id stay until
		// instanceAuthClear is called.
		this.instanceMap.remove(instanceId);
	}

	/**
	 * 移除实例授权用户
	 * 
	 * @param instanceId
	 *            实例Id
	 */
	public void instanceAuthClear(String instanceId) {
		// Walks every key and drops those mapped to instanceId, including "0" and "1" when it is
		// the first instance; removal goes through the iterator so the loop can keep going over
		// the same map.
		Iterator<String> iterator = instanceUser.keySet().iterator();
		while (iterator.hasNext()) {
			String userId = iterator.next();
			String id = instanceUser.get(userId);
			if (id.equals(instanceId)) {
				iterator.remove();
				instanceUser.remove(userId);
			}
		}
	}

	/**
	 * 添加实例授权用户
	 * 
	 * @param instanceAuth
	 *            实例授权（实例Id, 部门Id, 角色Id）
	 */
	public void instanceAuthInit(String[][] instanceAuth) {
		// Each row is (instance id, department id, role id) and follows the same role rules as the
		// constructors, so it adds to or overwrites existing keys without clearing them first;
		// pair it with instanceAuthClear to replace an instance's grants.
		for (int i = 0; i < instanceAuth.length; i++) {
			if (instanceAuth[i][2].equals("-99")) {
				Dept dept = CertManager.getDept(instanceAuth[i][1]);
				ArrayList<Dept> deptList = new ArrayList<Dept>();
				dept.getAllChilds(deptList);
				for (Dept d : deptList) {
					this.instanceUser.put(d.getDeptId(), instanceAuth[i][0]);
				}
			} else if (instanceAuth[i][2].equals("-9")) {
				this.instanceUser.put(instanceAuth[i][1], instanceAuth[i][0]);
			} else {
				this.instanceUser.put(instanceAuth[i][2], instanceAuth[i][0]);
			}
		}
	}

	/**
	 * 获取指定实例
	 * 
	 * @param instanceId
	 *            实例Id
	 * @return
	 */
	public WorkflowInstance getWorkflowInstance(String instanceId) {
		return this.instanceMap.get(instanceId);
	}

	/**
	 * 获取实例列表
	 * 
	 * @return
	 */
	public String[][] getInstanceArray() {
		Set<String> instanceSet = this.instanceMap.keySet();
		// Each row is (instance id, instance name); row order follows HashMap iteration, not load
		// order.
		String[][] instanceArray = new String[instanceSet.size()][2];
		int i = 0;
		for (String instanceId : instanceSet) {
			instanceArray[i][0] = instanceId;
			instanceArray[i][1] = this.getWorkflowInstance(instanceId)
					.getInstanceName();
			i++;
		}
		return instanceArray;
	}

	/**
	 * 获取⽤户对应的实例
	 * 
	 * @param userId
	 *            : ⽤⼾ID
	 * @return ：所属实例
	 */
	public String getInstanceId(String userId) {
		// Returns null for a key with no grant, which callers must handle.
		if (this.instanceUser.containsKey(userId)) {
			return this.instanceUser.get(userId);
		} else {
			return null;
		}

	}

	/**
	 * 获取实例个数
	 * 
	 * @return
	 */
	public int getInstanceNumber() {
		return this.instanceMap.size();
	}

	/**
	 * 第一个流程实例
	 * 
	 * @return
	 */
	public String getFirstInstance() {
		// Empty string when no instance row with a non-null id was loaded at construction.
		return this.firstInstanceId;
	}

	public WorkflowAct getWorkflowAct(String actId) {
		// Null when actId is not a child of this workflow.
		return this.actMap.get(actId);
	}

	/**
	 * 返回逻辑名称
	 * 
	 * @return 逻辑名称
	 */
	public String getLogicName() {
		return this.logicName;
	}

	/**
	 * 返回物理名称
	 * 
	 * @return 物理名称
	 */
	public String getPhysicsName() {
		return this.physicsName;
	}

	/**
	 * 是否保存数据
	 * 
	 * @return 是否保存数据
	 */
	public boolean isSaveRecord() {
		return this.saveRecord;
	}

	/**
	 * 获得初始化内容
	 * 
	 * @return 初始化内容
	 */
	public String getInitType() {
		return this.initType;
	}

	/**
	 * ⼯作流定义对象body
	 * 
	 * @return
	 */
	public String getDifinationBody() {
		return this.difinationBody;
	}

	/**
	 * 设置⼯作流定义对象body
	 * 
	 * @param difinationBody
	 *            ：body
	 */
	public void setDifinationBody(String difinationBody) {
		this.difinationBody = difinationBody;
	}

	/**
	 * 更新⼯作流定义对象body
	 * 
	 * @param conPlat
	 *            : 数据连接
	 * @param difinationBody
	 *            ：body
	 */
	public void updateDifinationBody(Connection conPlat, String difinationBody,
									 String systemId, String userId) {
		// The base row is updated first; instance rows and in-memory instances change only when
		// firstInstanceId is non-empty, so a workflow with no instances loaded at construction
		// leaves workflow_instance untouched even if instances were later added with addInstance.
		conPlat
				.execLarge(
						"update $[plat].workflow_base set difination_body=? where object_id=?",
						new Object[]{difinationBody, this.Id}, conPlat,
						systemId, userId);
		this.difinationBody = difinationBody;
		if (!"".equals(this.firstInstanceId)) {
			conPlat
					.execLarge(
							"update $[plat].workflow_instance set difination_body=? where workflowid=?",
							new Object[]{difinationBody, this.Id}, conPlat,
							systemId, userId);
			for (WorkflowInstance workflowInstance : this.instanceMap.values()) {
				workflowInstance.setDifinationBody(difinationBody);
			}
		}
	}

	/**
	 * 获得⼯作流备注
	 * 
	 * @return 备注
	 */
	public String getNote() {
		return this.note;
	}

	/**
	 * 获得⼯作流定义对象Id
	 * 
	 * @return ⼯作流对象Id
	 */
	public String getId() {
		return this.Id;
	}
}
