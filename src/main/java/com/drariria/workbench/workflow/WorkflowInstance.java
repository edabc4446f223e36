package com.drariria.workbench.workflow;

import com.drariria.Connection;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 工作流实例类<br>
 * 工作流实例类的存在价值在于用户权限的控制，过程的控制全部在
 * 
 * @see com.drariria.workbench.workflow.Workflow 类中,在这里只
 *      是工作流的一个简单的体现方式
 */
public class WorkflowInstance implements Serializable {

	/**
	 * The class is Serializable, so renaming or removing these fields changes the serialized form.
	 */
	private static final long serialVersionUID = 1L;
	private String workflowId = null;
	private String instanceId = null;
	private String instanceName = null;
	private String definationBody = null;
	private String description = null;

	/**
	 * 类的构造函数<br>
	 * 
	 * @param workflowId
	 *            工作流的编号
	 * @param instanceId
	 *            实例的编号
	 * @param instanceName
	 *            实例的逻辑名称
	 * @param definationBody
	 *            工作流的定义内容
	 * @param description
	 *            工作流的介绍
	 */
	public WorkflowInstance(String workflowId, String instanceId,
			String instanceName, String definationBody, String description) {

		// Plain field assignments cannot throw here, so this catch is never reached.
		try {

			this.workflowId = workflowId;
			this.instanceId = instanceId;
			this.instanceName = instanceName;
			this.definationBody = definationBody;
			this.description = description;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 得的对象的JSON对象<br>
	 * 
	 * @return 返回JSON对象
	 */

	public JSONObject getJSON() {

		JSONObject instanceJSON = null;
		try {
			instanceJSON = new JSONObject();

			// workflowId is not written to the JSON; only these four fields are.
			instanceJSON.put("instanceId", instanceId);
			instanceJSON.put("instanceName", instanceName);
			instanceJSON.put("definationBody", definationBody);
			instanceJSON.put("description", description);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null only if building the JSON object threw; in that case the trace is printed
		// and the caller gets no exception.
		return instanceJSON;

	}

	public String getDifinationBody() {
		return definationBody;
	}

	public void setDifinationBody(String body) {
		definationBody = body;

	}

	/**
	 * 更新存储的工作流(保存到数据库中)<br>
	 * 
	 * @param conPlat
	 *            数据库连接
	 * @param body
	 *            工作流的配置内容
	 * @param systemId
	 *            所属系统的编号
	 * @param userId
	 *            用户的编号
	 */
	public void updateDifinationBody(Connection conPlat, String body,
			String systemId, String userId) {

		// The database is written first. The field is updated only if execLarge returns without an
		// exception, so a failed update leaves the in-memory body unchanged.
		conPlat
				.execLarge(
						"update $[plat].workflow_instance set difination_body=? where instance_id=?",
						new Object[] { body, instanceId }, conPlat, systemId,
						userId);
		this.definationBody = body;
	}

	/**
	 * 取得实例ID<br>
	 * 
	 * @return the instanceId
	 */
	public String getInstanceId() {
		return instanceId;
	}

	/**
	 * 得到实例的逻辑名称<br>
	 * 
	 * @return the instanceName
	 */
	public String getInstanceName() {
		return instanceName;
	}

	/**
	 * get 得到简短的描述信息<br>
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * 得到工作流编号<br>
	 * 
	 * @return the workflowId
	 */
	public String getWorkflowId() {
		return workflowId;
	}

}
