/*
 * Routes a request for one customized module to a handler chosen by HTTP method and writes a
 * JSON-style reply to the PrintWriter. play resolves the module through CustomizeFactory and calls
 * a do* wrapper. When the module has a local link, the wrapper opens that connection and stores it
 * in param under "local" before calling the subclass hook. POST and PUT run their hook inside a
 * manual transaction. Exceptions caught here are written out through a report2Client overload and
 * are not rethrown.
 */
package com.drariria.ui.core.utils;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.KingleException;
import com.drariria.i18n.I18n;
import com.drariria.i18n.Local;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.CustomizeObject;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;

import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * 基础de操作员
 */
public abstract class Actor{

	/**
	 * 操作
	 * @param outprint
	 * @param param
	 * @param requestMethod
	 * @param moduleType
	 * @param moduleId
	 */
	public void play(PrintWriter outprint, Param param, String requestMethod, String moduleType, String moduleId){
		//* 获取模块
		CustomizeObject custmizeObject=null;
		// A lookup exception is reported to the client and stops the request before any dispatch
		// or resource release.
		try{
			custmizeObject = CustomizeFactory.getCustomizeObject(param, moduleType, moduleId);
		}catch(Exception ex){
			report2Client(param, outprint, ex);
			return;
		}
		// A null module produces a failure message naming the requested id instead of an
		// exception.
		if(custmizeObject == null){
			report2Client(outprint, false, "系统中找不到模块" + moduleId + "!");
			return;
		}
		// HEAD matches this first test, so a HEAD request is served by doGet. OPTIONS and any
		// unrecognised method write nothing.
		if (requestMethod.equals("GET") || requestMethod.equals("HEAD")) {
			doGet(outprint, param, custmizeObject);
		} else if (requestMethod.equals("POST")) {
			doPost(outprint, param, custmizeObject);
		} else if (requestMethod.equals("PUT")) {
			doPut(outprint, param, custmizeObject);
		}else if(requestMethod.equals("DELETE")){
			doDelete(outprint, param, custmizeObject);
		}else if(requestMethod.equals("HEAD")){
			doHead(outprint, param, custmizeObject);
		}else if(requestMethod.equals("OPTIONS")){
		}else{
		}
		//* 释放参数资源
		param.releaseResources();
	}
	
	/**
	 * Commits only after post returns normally. Any exception from the hook or the commit leads to
	 * a rollback and an error report.
	 */
	public void doPost(PrintWriter outprint, Param param, CustomizeObject custmizeObject) {
		Connection conLocal = null;
		try {
			if (custmizeObject.getLocalLink() != null) {
				conLocal = param.getConnection(custmizeObject.getLocalLink());
				// Auto-commit is turned off so that all writes the hook makes through the "local"
				// connection form one transaction.
				conLocal.setAutoCommit(false);
				param.put("local", conLocal);
				post(outprint, param, custmizeObject);
				conLocal.commit();
			}else{
				post(outprint, param, custmizeObject);
			}
		} catch (Exception ex) {
			// The rollback is wrapped so that its own failure, including a null conLocal when no
			// link was opened, cannot replace the original error being reported.
			try{conLocal.rollback();}catch(Exception e){}
			report2Client(param, outprint, ex);
		}finally{
			// Auto-commit is restored on every path so the connection goes back to param in its
			// default mode.
			try{conLocal.setAutoCommit(true);}catch(Exception e){}
		}
	}
	
	/**
	 * Same transaction pattern as doPost, but it calls the put hook.
	 */
	public void doPut(PrintWriter outprint, Param param, CustomizeObject custmizeObject) {
		Connection conLocal = null;
		try {
			if (custmizeObject.getLocalLink() != null) {
				conLocal = param.getConnection(custmizeObject.getLocalLink());
				conLocal.setAutoCommit(false);
				param.put("local", conLocal);
				put(outprint, param, custmizeObject);
				conLocal.commit();
			}else{
				put(outprint, param, custmizeObject);
			}
		} catch (Exception ex) {
			try{conLocal.rollback();}catch(Exception e){}
			report2Client(param, outprint, ex);
		}finally{
			try{conLocal.setAutoCommit(true);}catch(Exception e){}
		}
	}

	/**
	 * Reads need no transaction, so the local connection is only exposed through param and get is
	 * called whether or not a link exists.
	 */
	public void doGet(PrintWriter outprint, Param param, CustomizeObject custmizeObject) {
		Connection conLocal = null;
		try{
			if (custmizeObject.getLocalLink() != null) {
				conLocal = param.getConnection(custmizeObject.getLocalLink());
				param.put("local", conLocal);
			}
			get(outprint, param, custmizeObject);
		}catch(Exception ex){
			report2Client(param, outprint, ex);
		}
	}
	
	/**
	 * Writes the module's model as text instead of calling a subclass hook.
	 */
	public void doHead(PrintWriter outprint, Param param, CustomizeObject custmizeObject) {
		Connection conLocal = null;
		try {
			if (custmizeObject.getLocalLink() != null) {
				conLocal = param.getConnection(custmizeObject.getLocalLink());
				param.put("local", conLocal);
			}
			outprint.print(custmizeObject.getModel(param).toString());
		} catch (Exception ex) {
			report2Client(param, outprint, ex);
		}
	}
	
	/**
	 * DELETE的响应
	 * @param outprint
	 * @param param
	 * @param custmizeObject
	 */
	public void doDelete(PrintWriter outprint, Param param, CustomizeObject custmizeObject) {
		// * 如果在app中, 要使用本地数据库
		boolean success = true;
		String message = "";
		Connection conLocal = null;
		try {
			// Both branches call delete, with no transaction.
			if (custmizeObject.getLocalLink() != null) {
				conLocal = param.getConnection(custmizeObject.getLocalLink());
				param.put("local", conLocal);
				delete(outprint, param, custmizeObject);
			}else{
				delete(outprint, param, custmizeObject);
			}
		} catch (Exception e) {
			// Unlike the other wrappers, this one does not send Err to its JSON form. Every
			// exception goes through parseException into the plain success/message reply.
			e.printStackTrace();
			success = false;
			message = parseException(e);
			report2Client(outprint, success, message);
		} 
	}
	
	/**
	 * 输出一个错误信息
	 * @param out 输出对象
	 * @param success 是否成功
	 * @param message 错误信息
	 */
	protected void report2Client(PrintWriter out, boolean success, String message){
		// A null message, which parseException can return, is printed as the placeholder text
		// instead of failing on length().
		if(message == null) message = "无";
		StringBuilder report = new StringBuilder(message.length() + 40);
		// * 做返回处理
		report.append("{\"success\":").append(success);
		report.append((",\"message\":\""));
		// Newlines become HTML breaks, so a message "a\nb" is sent as "a<br>b" before the quote
		// handling in CoreUtils.appendTrans.
		message = message.replaceAll("\\n","<br>");
		CoreUtils.appendTrans(report,'\"',message);
		report.append("\"}");
		out.print(report);
	}

	/**
	 * Err carries its own JSON rendering, localised by the caller's userId. Any other exception is
	 * logged and reduced to its message.
	 */
	protected void report2Client(Param param, PrintWriter out, Exception ex){
		if(ex instanceof Err){
			Err err = (Err)ex;
			out.print(err.toJSON(param.getString("userId")));
		}else{
			ex.printStackTrace();
			report2Client(out, false, parseException(ex));
		}
	}
	
	protected void report2Client(PrintWriter out, JSONObject js){
		out.print(js);
	}
	
	protected void report2Client(PrintWriter out, JSONPart js){
		out.print(js);
	}
	
	/**
	 * For a KingleException that wraps an SQLException, the database message is returned instead
	 * of the wrapper's. Otherwise the exception's own message is used, which may be null.
	 */
	protected String parseException(Exception ex){
		String str;
		if(ex instanceof KingleException && ex.getCause() instanceof SQLException){
			str = ex.getCause().getMessage();
		}else{
			str = ex.getMessage();
		}
		return str;
	}
	
	/**
	 * [子类实现]删除操作
	 * @param outprint 输出对象
	 * @param param 页面传参
	 * @param custmizeObject 被操作的模块
	 */
	public void delete(PrintWriter outprint, Param param, CustomizeObject custmizeObject)throws Err{
		
	}
	
	/**
	 * [子类实现]获取数据
	 * @param outprint 输出对象
	 * @param param 页面传参
	 * @param custmizeObject 被查询的模块
	 */
	public void get(PrintWriter outprint, Param param, CustomizeObject custmizeObject) throws Err{
		
	}
	
	/**
	 * [子类实现]post提交数据
	 * @param outprint 输出对象
	 * @param param 页面传参
	 * @param custmizeObject 被操作的模块
	 */
	public void post(PrintWriter outprint, Param param, CustomizeObject custmizeObject) throws Err{
		
	}
	
	/**
	 * [子类实现]put提交数据
	 * @param outprint 输出对象
	 * @param param 页面传参
	 * @param custmizeObject 被操作的模块
	 */
	public void put(PrintWriter outprint, Param param, CustomizeObject custmizeObject)throws Err {
		
	}
	
	/**
	 * Appends the language dictionary for the current user's locale, looked up by the "userId"
	 * parameter, to the JSON being built for the module.
	 */
	protected void afterGet(PrintWriter out, Param param, CustomizeObject custmizeObject, JSONPart json) throws Err{
		Local i18n = I18n.getLocal(param.getString("userId"));
		i18n.appendLanguageDict(param, custmizeObject, json);
	}
}
