/*
 * Implements IRestfulAuth by delegating each call to an AuthEngine; only getIPSession adds data,
 * the client address taken from the current CXF message.
 */
package com.drariria.workbench.dataservice;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.PhaseInterceptorChain;

public class RestfulAuthImpl implements IRestfulAuth {
	@Resource
	private AuthEngine authEngine = new AuthEngine();

	@Override
	public int getAuthType(String serviceId) {
		return authEngine.getAuthType(serviceId);
	}
	@Override
	public String getUserSession(String userName, String passWd) {	
		return authEngine.getUserSession(userName, passWd);
	}
	@Override
	public String getIPSession(String serviceId,String token) {
		String IP = getClientIpCxf();
		return authEngine.getIPSession(serviceId, IP, token);
	}
	 /**
	  * Reads the servlet request that CXF stores under HTTP.REQUEST. Outside a CXF call, or on a
	  * non-HTTP transport, the lookup throws; the trace is printed and null is returned, so the
	  * engine gets a null IP.
	  */
	 private String getClientIpCxf() {
		 //利用拦截器方式获取客户端IP
		 try{
			 Message message = PhaseInterceptorChain.getCurrentMessage();
	        HttpServletRequest request = (HttpServletRequest) message.get("HTTP.REQUEST");
	        return request.getRemoteAddr();
		 }
		 catch(Exception e){
			 e.printStackTrace();
			 return null;
		 }
    } 
	@Override
	public String getServiceList(String sessionId) {
		
		return authEngine.getServiceList(sessionId);
	}
}
