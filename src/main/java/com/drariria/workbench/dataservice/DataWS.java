/*
 * Declares the SOAP contract of a generic data service. Most operations come in pairs: a get…Param
 * method named after the operation, which takes serviceId, sessionId and type, and the operation
 * itself. The operation takes the same serviceId and sessionId plus its inputs, usually as a
 * string array. Binary content travels as DataHandler attachments, both inbound (insert, update,
 * extractSave) and outbound (download). Every other result is a string.
 */
package com.drariria.workbench.dataservice;

import javax.activation.DataHandler;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.ws.rs.QueryParam;

@WebService(targetNamespace = "http://dataservice.workbench.drariria.com/")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)

public interface DataWS {
	/*------------------------------方法说明-----------------------------*/
    //(1)对于方法名接参数（例如getQueryParam，getDeleteParam）：
    //     传递的参数为serviceId:方法对应的接口ID，type:类型，sessionId:会话ID
    //（2）对于非参数获取的方法名接参数（例如query，batchDelete）：
    //     首先传递参数serviceId，sessionId和对应的方法名的入参；对于list，或数组类型的参数，使用XML2Array方法的结果
    //（3）对于出参为DataHandler的方法（如download）：
    //     使用方法同普通方法参数。
    /*------------------------------方法说明-----------------------------*/
	@WebMethod
	@WebResult
	public String getHandleParam(@WebParam(name = "serviceId") String serviceId,
			@WebParam(name = "sessionId") String sessionId,
			@WebParam(name = "type") String type);//handle参数获取
	/**
	 * Unlike the other operations it takes no type, but a free-form data string alongside the
	 * params array.
	 */
	@WebMethod
	@WebResult
	public String handle(@WebParam(name = "serviceId") String serviceId, 
			@WebParam(name = "sessionId") String sessionId,
			@WebParam(name = "params")String[] params, 
			@WebParam(name = "data") String data);//自定义接口操作
	@WebMethod
	@WebResult
	public String getQueryParam(@WebParam(name = "serviceId") String serviceId, 
			@WebParam(name = "sessionId") String sessionId,
			@WebParam(name = "type") String type);//查询参数获取
	/**
	 * The only operation with no type argument and no payload: just serviceId, sessionId and
	 * params.
	 */
	@WebMethod
	@WebResult
	public String query(@WebParam(name = "serviceId") String serviceId, 
			@WebParam(name = "sessionId") String sessionId,
			@WebParam(name = "params") String[] params);//查询
	@WebMethod
	@WebResult
	public String getInsertParam(@WebParam(name = "serviceId") String serviceId,
			@WebParam(name = "sessionId") String sessionId, 
			@WebParam(name = "type") String type);//增加参数获取
	/**
	 * The dataHandler may be null; the implementation then passes an empty temporary file on, so
	 * an insert without an attachment is accepted.
	 */
	@WebMethod
	@WebResult
	public String insert(@WebParam(name = "serviceId") String serviceId,
			@WebParam(name = "sessionId") String sessionId, 
			@WebParam(name = "params") String[] params, 
			@WebParam(name = "dataHandler") DataHandler dataHandler, 
			@WebParam(name = "type") String type);//新增
	@WebMethod
	@WebResult
	public String getDeleteParam(@WebParam(name = "serviceId") String serviceId,
			@WebParam(name = "sessionId") String sessionId,
			@WebParam(name = "type") String type);//删除参数获取
	@WebMethod
	@WebResult
	public String delete(@WebParam(name = "serviceId") String serviceId, 
			@WebParam(name = "sessionId") String sessionId,
			@WebParam(name = "params") String[] params, 
			@WebParam(name = "type") String type);//删除
	@WebMethod
	@WebResult
	public String getUpdateParam(@WebParam(name = "serviceId") String serviceId,
			@WebParam(name = "sessionId") String sessionId, 
			@WebParam(name = "type") String type);//更新参数获取
	@WebMethod
	@WebResult
	public String update(@WebParam(name = "serviceId") String serviceId,
			@WebParam(name = "sessionId") String sessionId, 
			@WebParam(name = "params") String[] params, 
			@WebParam(name = "dataHandler") DataHandler dataHandler, 
			@WebParam(name = "type") String type);//更新
	/**
	 * Rows go in data as a two-dimensional array next to a one-dimensional param array; the
	 * element is named param here, not params as in the other batch operations.
	 */
	@WebMethod
	@WebResult
	public String batchDelete(@WebParam(name = "serviceId") String serviceId,
			@WebParam(name = "sessionId") String sessionId, 
			@WebParam(name = "param") String[] param,
			@WebParam(name = "data") String[][] data, 
			@WebParam(name = "type") String type);//批量删除
	@WebMethod
	@WebResult
	public String batchInsert(@WebParam(name = "serviceId") String serviceId,
			@WebParam(name = "sessionId") String sessionId,
			@QueryParam("params")String[] params,
			@QueryParam("data") String[][] data, 
			@WebParam(name = "type") String type);//批量新增
	@WebMethod
	@WebResult
	public String batchUpdate(@WebParam(name = "serviceId") String serviceId,
			@WebParam(name = "sessionId") String sessionId,
			@QueryParam("params") String[] params, 
			@QueryParam("data") String[][] data, 
			@WebParam(name = "type")String type);//批量更新
	@WebMethod
	@WebResult
	public String extractSave(@WebParam(name = "serviceId") String serviceId, 
			@WebParam(name = "sessionId") String sessionId,
			@WebParam(name = "dataHandler") DataHandler dataHandler, 
			@WebParam(name = "fileName") String fileName, 
			@WebParam(name = "type") String type);//解析文件保存临时地址
	@WebMethod
	@WebResult
	public String getDownloadParam(@WebParam(name = "serviceId") String serviceId, 
			@WebParam(name = "sessionId") String sessionId, 
			@WebParam(name = "type") String type);//下载参数获取
	/**
	 * The result is binary content rather than a string.
	 */
	@WebMethod
	@WebResult
	public DataHandler download(@WebParam(name = "serviceId") String serviceId, 
			@WebParam(name = "sessionId") String sessionId, 
			@WebParam(name = "params") String[] params, 
			@WebParam(name = "type") String type);//下载
}
