/*
 * Declares a JAX-RS interface for JSON authentication endpoints: auth type per service, sessions
 * from user credentials or from a service id and token, and a service list for a session.
 */
package com.drariria.workbench.dataservice;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Produces("application/json")
public interface IRestfulAuth {
	@GET
	@Path("/type")
	public int getAuthType(@QueryParam("serviceId") String serviceId);
	/**
	 * Credentials arrive as form fields in the POST body, not as query parameters.
	 */
	@POST
	@Path("/user")
	public String getUserSession(@FormParam("userName") String userName,@FormParam("passWd") String passWd);
	@GET
	@Path("/ip")
	public String getIPSession(@QueryParam("serviceId") String serviceId,@QueryParam("token") String token);
	@GET
	@Path("/serviceList")
	public String getServiceList(@QueryParam("sessionId") String sessionId);
}
