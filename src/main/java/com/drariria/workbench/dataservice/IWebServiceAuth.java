/*
 * Declares the SOAP authentication calls: the auth type of a service, a session from user name and
 * password, a session from service id and token (the implementations add the caller's IP), and the
 * service list for a session.
 */
package com.drariria.workbench.dataservice;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(targetNamespace = "http://dataservice.workbench.drariria.com/")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)

public interface IWebServiceAuth {
	@WebMethod
	@WebResult
	public int getAuthType(@WebParam(name = "serviceId") String serviceId);
	@WebMethod
	@WebResult
	public String getUserSession(@WebParam(name = "userName") String userName,@WebParam(name = "passWd") String passWd);
	@WebMethod
	@WebResult
	public String getIPSession(@WebParam(name = "serviceId") String serviceId,@WebParam(name = "token") String token);
	@WebMethod
	@WebResult
	public String getServiceList(@WebParam(name = "sessionId") String sessionId);
}
