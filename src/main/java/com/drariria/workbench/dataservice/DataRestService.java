/*
 * Defines the JAX-RS contract for data service calls. Most operations come in pairs: a GET on a
 * xxxParam path describes a service's input parameters, and the matching call runs it, with GET
 * for query, POST for handle and insert, DELETE for delete and PUT for update. Every method takes
 * a serviceId and a sessionId, responses are returned as strings under the class-level @Produces,
 * and repeated params values in the single-record calls are collected into a String array.
 */
package com.drariria.workbench.dataservice;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.cxf.jaxrs.ext.multipart.Multipart;
import org.apache.cxf.jaxrs.ext.multipart.MultipartBody;

/**
 * 用于REST服务接口
 * 
 * 
 */
@Produces("*/*;charset=utf-8")
public interface DataRestService {

	/**
	 * 按照服务Id获得归档服务的输入参数
	 * 
	 * @param serviceId
	 * @return
	 */
	@GET
	@Path("/handleParam/{type}")
	public String getHandleParam(@QueryParam("serviceId") String serviceId,
			@QueryParam("sessionId") String sessionId,
			@PathParam("type") String type);

	/**
	 * 归档某个单据
	 * 
	 * @param serviceId
	 *            服务标识
	 * @param sessionId
	 *            会话标识
	 * @param params
	 *            服务参数名称,序号 ,参数值的数组
	 * @return
	 */
	@POST
	@Path("/handle")
	public String handle(@FormParam("serviceId") String serviceId,
			@FormParam("sessionId") String sessionId,
			@FormParam("params") String[] params, @FormParam("data") String data);

	/**
	 * 按照服务Id获得检索服务的输入参数
	 * 
	 * @param serviceId
	 * @return
	 */
	@GET
	@Path("/queryParam/{type}")
	public String getQueryParam(@QueryParam("serviceId") String serviceId,
			@QueryParam("sessionId") String sessionId,
			@PathParam("type") String type);

	/**
	 * 应用某个检索服务,获得检索服务的输出参数。
	 * 
	 * @param serviceId
	 *            服务标识
	 * @param sessionId
	 *            会话标识
	 * @param params
	 *            服务参数名称 ,参数值的数组
	 * @return 检索数据
	 */
	@GET
	@Path("/query")
	public String query(@QueryParam("serviceId") String serviceId,
			@QueryParam("sessionId") String sessionId,
			@QueryParam("params") String[] params);

	/**
	 * 按照服务Id获得插入服务的输入参数
	 * 
	 * @param serviceId
	 * @return
	 */
	@GET
	@Path("/insertParam/{type}")
	public String getInsertParam(@QueryParam("serviceId") String serviceId,
			@QueryParam("sessionId") String sessionId,
			@PathParam("type") String type);

	/**
	 * 应用某个插入服务.
	 * 
	 * @param serviceId
	 *            服务标识
	 * @param params
	 *            服务参数 ,参数值
	 */
	@POST
	@Path("/insert/{type}")
	public String insert(@FormParam("serviceId") String serviceId,
			@FormParam("sessionId") String sessionId,
			@FormParam("params") String[] params,
			@PathParam("type") String type);

	/**
	 * 插入
	 * 
	 * @param body
	 * @return
	 */
	@POST
	@Path("/insertblob/{type}")
	@Consumes({ "multipart/form-data", "multipart/mixed" })
	public String insertWithFile(@Multipart("serviceId") String serviceId,
			@Multipart("sessionId") String sessionId,
			@Multipart("params") String params,
			@PathParam("type") String type,
			@Multipart(value = "body", type = "application/octet-stream") MultipartBody body);

	/**
	 * 按照服务Id获得删除服务的输入参数
	 * 
	 * @param serviceId
	 * @return
	 */

	@GET
	@Path("/deleteParam/{type}")
	public String getDeleteParam(@QueryParam("serviceId") String serviceId,
			@QueryParam("sessionId") String sessionId,
			@PathParam("type") String type);

	/**
	 * 应用某个删除服务.
	 * 
	 * @param serviceId
	 *            服务标识
	 * @param sessionId
	 *            会话标识
	 * @param params
	 *            服务参数名称,序号 ,参数值的数组
	 */
	@DELETE
	@Path("/delete/{type}")
	public String delete(@QueryParam("serviceId") String serviceId,
			@QueryParam("sessionId") String sessionId,
			@QueryParam("params") String[] params,
			@PathParam("type") String type);

	/**
	 * 按照服务Id获得修改服务的输入参数
	 * 
	 * @param serviceId
	 * @return
	 */
	@GET
	@Path("/updateParam/{type}")
	public String getUpdateParam(@QueryParam("serviceId") String serviceId,
			@QueryParam("sessionId") String sessionId,
			@PathParam("type") String type);

	/**
	 * 应用某个修改服务
	 * 
	 * @param serviceId
	 *            服务标识
	 * @param sessionId
	 *            会话标识
	 * @param params
	 *            服务参数名称,序号 ,参数值的数组
	 */
	@PUT
	@Path("/update/{type}")
	public String update(@FormParam("serviceId") String serviceId,
			@FormParam("sessionId") String sessionId,
			@FormParam("params") String[] params,
			@PathParam("type") String type);

	@PUT
	@Path("/updateblob/{type}")
	@Consumes({ "multipart/form-data", "multipart/mixed" })
	public String updateWithFile(@FormParam("serviceId") String serviceId,
			@FormParam("sessionId") String sessionId,
			@FormParam("params") String[] params,
			@PathParam("type") String type,
			@Multipart("body") MultipartBody body);

	/**
	 * Sent as POST, not DELETE, with params as one string rather than the repeated values that
	 * delete takes.
	 */
	@POST
	@Path("/batchDelete/{type}")
	public String batchDelete(@FormParam("serviceId") String serviceId,
			@FormParam("sessionId") String sessionId,
			@FormParam("params") String params,
			@PathParam("type") String type);

	/**
	 * Like batchDelete, it takes params as a single form string instead of the array used by
	 * insert.
	 */
	@POST
	@Path("/batchInsert/{type}")
	public String batchInsert(@FormParam("serviceId") String serviceId,
			@FormParam("sessionId") String sessionId,
			@FormParam("params") String params,
			@PathParam("type") String type);

	/**
	 * Uses PUT like update but takes params as one form string.
	 */
	@PUT
	@Path("/batchUpdate/{type}")
	public String batchUpdate(@FormParam("serviceId") String serviceId,
			@FormParam("sessionId") String sessionId,
			@FormParam("params") String params,
			@PathParam("type") String type);

	/**
	 * Takes no params field; besides serviceId, sessionId and type, its input is the multipart
	 * part named body.
	 */
	@POST
	@Path("/extractSave/{type}")
	public String extractSave(@FormParam("serviceId") String serviceId,
			@FormParam("sessionId") String sessionId,
			@PathParam("type") String type,
			@Multipart("body") MultipartBody body);

}
