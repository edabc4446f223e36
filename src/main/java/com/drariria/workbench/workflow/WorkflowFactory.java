/*
 * Keeps one shared cache of Workflow objects, keyed by workflow id, behind a lazily created
 * singleton. init fills the cache from the workflow_base/workflow_instance join, but only while
 * the cache is empty. getWorkflow builds a missing entry on demand. The two reload methods either
 * replace one entry or add the ids not yet cached. The getWorkflowInstanceArray methods scan every
 * cached workflow to collect the instances a user, role or department can use. Every write to the
 * cache happens under the private lock; the lookups in getWorkflow and the array methods read
 * without it.
 */
package com.drariria.workbench.workflow;

import com.drariria.Connection;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.WorkflowNode;
import com.torletor.api.core.model.Dept;
import com.torletor.api.core.model.Role;
import com.torletor.api.core.model.User;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 工作流工厂类，它通过对数据库对应的表来生成工作流对象<br>
 * 工作流对象是系统中比较复杂的一个对象,它的所有操作全部在
 * 
 * @see com.drariria.workbench.workflow.Workflow
 *      类内部实现,它承担了工作流的基本处理过程等工作
 */
    
public class WorkflowFactory {
	
	/**
	 * Stays null until the first getInstance call; the method is synchronized, so concurrent first
	 * calls still construct a single factory.
	 */
	private static WorkflowFactory instance = null;
	/**
	 * Cache name passed to the platform cache provider when the singleton is built.
	 */
	public static final String WFCache = "WorkflowCache";
	private Cache<String, Workflow> workflowCache;
	/**
	 * Guards every add, remove and clear on workflowCache, so the check-then-add steps in
	 * getWorkflow and reload(Connection) are not interleaved.
	 */
	private final Object lock;
	
	/**
	 * 当前类的一个静态对象，为了实现单态模式<br>
	 */
	public synchronized static WorkflowFactory getInstance() {

		if (instance == null) {
			instance = new WorkflowFactory();
		}
		return instance;
	}
	
	
	/**
	 * 
	 * 私有的构造函数,目的是为了实现单态模式
	 */
	private WorkflowFactory() {

		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		workflowCache = cacheProvider.createCache(WFCache);		
		lock = new Object();

	}


	public void init(Connection con) {

		// Does nothing once any entry exists, even one added by getWorkflow, so a partly filled
		// cache is not topped up here; reload(Connection) adds the missing ids instead.
		if (workflowCache.getSize() == 0) {

			//获得当前工作流及工作流可以见到的实例表中的所有符合条件的记录
			Object[][] rs = con
					.getLarges(
							"select a.object_id,a.workflowlogic_name,a.workflowphy_name,a.save_record,a.program_init,a.note,workflow_type,title_pattern,a.difination_body from $[plat].workflow_base a,$[plat].workflow_instance b where a.object_id=b.workflowid",
							new String[] {});
			synchronized (lock) {
				// 依次把实例放到内存中
				for (int i = 0; i < rs.length; i++) {
					// These defaults stand in when a column is null; workflowType falls back to
					// "1".
					String logicName = "";
					String physicsName = "";
					boolean saveRecord = false;
					String initType = "";
					String note = "";
					String Id = "";
					String difinationBody = "";
					String workflowType = "1";
					String titlePattern = "";

					// Columns follow the select order: 0 object_id, 1 logic name, 2 physical name,
					// 3 save_record, 4 program_init, 5 note, 6 workflow_type, 7 title_pattern, 8
					// difination_body.
					if (rs[i][0] != null)
						Id = rs[i][0].toString();
					if (rs[i][1] != null)
						logicName = rs[i][1].toString();
					if (rs[i][2] != null)
						physicsName = rs[i][2].toString();
					// Only the exact string "y" enables record saving, so "Y" or "yes" give false.
					if (rs[i][3] != null)
						saveRecord = rs[i][3].toString().equals("y");
					if (rs[i][4] != null)
						initType = rs[i][4].toString();
					if (rs[i][5] != null)
						note = rs[i][5].toString();
					if (rs[i][6] != null)
						workflowType = rs[i][6].toString();
					if (rs[i][7] != null)
						titlePattern = rs[i][7].toString();
					if (rs[i][8] != null)
						difinationBody = rs[i][8].toString();

					// One Workflow is built per joined row, so a workflow with several instance
					// rows is constructed once per row under the same id.
					Workflow workflow = new Workflow(con, Id, logicName,
							physicsName, saveRecord, initType, note,
							workflowType, titlePattern, difinationBody);
					workflowCache.addElement(Id, workflow);
				}
			}

		}

	}

   
	/**
	 * 
	 * 利用用户的ID,获得这个用户能够操作的工作流实例<br>
	 * 
	 * @param workflowType
	 *            工作流所属的分类
	 * @param userId
	 *            用户的编号
	 * @return 返回可以操作的工作流的实体
	 */
	public Object[] getWorkflowInstanceArray(String workflowType,String userId) {
		// 获得系统的权限类型
		String authType = (String) KingleSystem.getProperty("auth_type");
		// User and department are resolved from the original userId, before it may be swapped for
		// a role id below.
		User	u = User.getUser(userId);
		Dept d = u.getDept();
		String deptId = d.getDeptId();
	

		HashSet<String> set = new HashSet<String>();// 为了避免放入到集合中的内容重复
		ArrayList<WorkflowInstance> list = new ArrayList<WorkflowInstance>();// 最后放入到集合中去了
		// With auth_type "1", any user other than "0" or "1" is matched by role, e.g. user "25"
		// with role "R3" is looked up as "R3", while the department match still uses the user's
		// own dept.
		if (authType.equals("1") && !userId.equals("0") && !userId.equals("1")) {
			Role r = u.getRole();
			userId = r.getRoleId();
		}

		for (Iterator<String> iterator = workflowCache.keySet().iterator(); iterator
				.hasNext();) {
			String workflowId = iterator.next();
			Workflow workflow = workflowCache.getElement(workflowId);
			// The workflow's parent node id, turned into a string, must equal workflowType; only
			// workflows in that group are considered.
			WorkflowNode node = (WorkflowNode) ObjectManager.getObject(workflowId);
			ObjectNode groupNode = node.getParent();
			if(workflowType.equals(groupNode.getId()+"")){
				// The user or role match is tried first, and the set then stops the department
				// match from adding the same workflow, so each workflow contributes at most one
				// instance.
				if (workflow.getInstanceId(userId) != null
						&& !set.contains(workflowId)) {
					set.add(workflowId);
					list.add(workflow.getWorkflowInstance(workflow
							.getInstanceId(userId)));
				}
				if (workflow.getInstanceId(deptId) != null
						&& !set.contains(workflowId)) {
					set.add(workflowId);
					list.add(workflow.getWorkflowInstance(workflow
							.getInstanceId(deptId)));
				}
			}
		}

		// Holds WorkflowInstance objects; an empty array when nothing matches.
		return list.toArray();
	}

	/**
	 * 
	 * 利用用户的ID,获得这个用户能够操作的工作流实例<br>
	 * 
	 * @param userId
	 *            用户的编号
	 * @return 返回可以操作的工作流的实体
	 */
	public Object[] getWorkflowInstanceArray(String userId) {
		// 获得系统的权限类型
		String authType = (String) KingleSystem.getProperty("auth_type");
		User	u = User.getUser(userId);
		Dept d = u.getDept();
		 String deptId = d.getDeptId();
		

		HashSet<String> set = new HashSet<String>();// 为了避免放入到集合中的内容重复
		ArrayList<WorkflowInstance> list = new ArrayList<WorkflowInstance>();// 最后放入到集合中去了
		// Same role substitution as the grouped variant, but every cached workflow is scanned
		// without a group filter.
		if (authType.equals("1") && !userId.equals("0") && !userId.equals("1")) {
			Role r = u.getRole();
			userId = r.getRoleId();
		}

		for (Iterator<String> iterator = workflowCache.keySet().iterator(); iterator
				.hasNext();) {
			String workflowId = iterator.next();
			Workflow workflow = workflowCache.getElement(workflowId);
			if (workflow.getInstanceId(userId) != null
					&& !set.contains(workflowId)) {
				set.add(workflowId);
				list.add(workflow.getWorkflowInstance(workflow
						.getInstanceId(userId)));
			}
			if (workflow.getInstanceId(deptId) != null
					&& !set.contains(workflowId)) {
				set.add(workflowId);
				list.add(workflow.getWorkflowInstance(workflow
						.getInstanceId(deptId)));
			}

		}

		return list.toArray();
	}

	/**
	 * 
	 * 取得某个工作流实例的工作流对象<br>
	 * 
	 * @param workflowId
	 *            工作流实例的编号
	 * @return 返回工作流的对象
	 */
	public Workflow getWorkflow(Connection con, String workflowId) {
		// 首先在缓存中去取对应的工作流
		Workflow workflow = workflowCache.getElement(workflowId);
		// Fast path without locking for ids already cached.
		if (workflow != null)
			return workflow;
		// Checks again under the lock, so two threads missing the same id construct only one
		// Workflow.
		synchronized (lock) {
			// 同步是为了多线程
			workflow = workflowCache.getElement(workflowId);
			// 查找是否存在了
			if (workflow != null)
				return workflow;
			// This constructor loads the workflow by id alone through the given connection.
			workflow = new Workflow(con, workflowId);
			workflowCache.addElement(workflowId, workflow);
			return workflow;
		}

	}

	/**
	 * 
	 * 从缓存中去掉工作流的编号<br>
	 * 
	 * @param workflowId
	 *            工作流实例的编号
	 */
	public void remove(String workflowId) {
		synchronized (lock) {
			workflowCache.removeElement(workflowId);
		}

	}
	/**
	 * 重装<br>
	 * 
	 * @param con
	 * @param workflowId
	 */
	public void reload(Connection con, String workflowId) {

		// Removal and re-adding share one lock hold, so getWorkflow's locked path waits and then
		// finds the new object instead of building its own.
		synchronized (lock) {
			workflowCache.removeElement(workflowId);
			Workflow workflow = new Workflow(con, workflowId);
			workflowCache.addElement(workflowId, workflow);
		}
	}

	/**
	 * 重装整个的工作流,把缓存中还没有的工作流加载进来<br>
	 * 
	 * @param con
	 */
	public void reload(Connection con) {
		// Reads only the ids; the full row is fetched per id just for those not yet cached, and
		// cached entries are left as they are.
		String[][] rs = con
				.get(
				"select a.object_id from $[plat].workflow_base a,$[plat].workflow_instance b where a.object_id=b.workflowid",
				new String[] {});
		synchronized (lock) {
			for (int i = 0; i < rs.length; i++) {
				if (!workflowCache.containsKey(rs[i][0].toString())) {
					// Returns one row whose columns are in the same order as in init.
					Object[] rs1 = con
							.getLarge(
									"select a.object_id,a.workflowlogic_name,a.workflowphy_name,a.save_record,a.program_init,a.note,workflow_type,title_pattern,a.difination_body from $[plat].workflow_base a,$[plat].workflow_instance b where a.object_id=b.workflowid and a.object_id=?",
									new String[] { rs[i][0].toString() });
					String logicName = "";
					String physicsName = "";
					boolean saveRecord = false;
					String initType = "";
					String note = "";
					String Id = "";
					String difinationBody = "";
					String workflowType = "1";
					String titlePattern = "";
					if (rs1[0] != null)
						Id = rs1[0].toString();
					if (rs1[1] != null)
						logicName = rs1[1].toString();
					if (rs1[2] != null)
						physicsName = rs1[2].toString();
					if (rs1[3] != null)
						saveRecord = rs1[3].toString().equals("y");
					if (rs1[4] != null)
						initType = rs1[4].toString();
					if (rs1[5] != null)
						note = rs1[5].toString();
					if (rs1[6] != null)
						workflowType = rs1[6].toString();
					if (rs1[7] != null)
						titlePattern = rs1[7].toString();
					if (rs1[8] != null)
						difinationBody = rs1[8].toString();

					Workflow workflow = new Workflow(con, Id, logicName,
							physicsName, saveRecord, initType, note,
							workflowType, titlePattern, difinationBody);
					workflowCache.addElement(Id, workflow);
				}

			}
		}
	}
	/**
	 * 清空缓存中的数据，也就是从容器中把所有的数据全部删除
	 */
	public void clear() {
		synchronized (lock) {
			// Clears only when entries exist; an empty cache is left untouched.
			if (workflowCache.getSize() != 0)
				workflowCache.clear();
		}

	}
	

}
