/*
 * Implements IWebServiceAuth by delegating to an AuthEngine, adding the caller's address for
 * getIPSession.
 */
package com.drariria.workbench.dataservice;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

public class WebServiceAuthImpl implements IWebServiceAuth {
	/**
	 * Injected by the JAX-WS container; getMessageContext gives the context of the request being
	 * served.
	 */
	@Resource
	private WebServiceContext context;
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
	public String getIPSession(String serviceId, String token) {
		String IP = getClientIpCxf();
		return authEngine.getIPSession(serviceId, IP, token);
	}

	@Override
	public String getServiceList(String sessionId) {
		return authEngine.getServiceList(sessionId);
	}
 	/**
 	 * Looks up the servlet request under the HTTP.REQUEST key that CXF sets. Any failure prints a
 	 * trace and returns null, which getIPSession passes on as the IP.
 	 */
 	private String getClientIpCxf() {
        try{
	        MessageContext ctx = context.getMessageContext();
	        HttpServletRequest request = (HttpServletRequest) ctx.get("HTTP.REQUEST");
	        return request.getRemoteAddr();
        }
        catch (Exception e){
        	e.printStackTrace();
        	return null;
        }
    }
}
