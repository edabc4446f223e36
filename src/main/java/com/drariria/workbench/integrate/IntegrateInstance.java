/*
 * Holds the connection settings of one instance (id, name, host, port, user name, password,
 * program, arguments and a note) together with the Integrate it belongs to. The constructor only
 * stores its arguments. getJSON builds a JSONObject from them and takes its sound and bpp values
 * from the shared Integrate, so those two values are the same for every instance built with the
 * same Integrate.
 */
package com.drariria.workbench.integrate;

import org.json.JSONObject;

import java.io.Serializable;

public class IntegrateInstance implements Serializable {
	
	private String instanceId=null;
	private String instanceName=null;
	private String host=null;
	private String hostPort=null;
	private String userName=null;
	private String password=null;
	private String program=null;
	private String args=null;
	private String note=null;
	/**
	 * getJSON dereferences this. If it is null, getJSON prints the exception and returns an object
	 * holding only instanceId and instanceName.
	 */
	private Integrate integrate=null;
	
	public IntegrateInstance(Integrate integrate,String instanceId,String instanceName,String host,String hostPort,
			String userName,String password,String program,String args,String note) {
		try{
			this.integrate=integrate;
			this.instanceId=instanceId;
			this.instanceName=instanceName;
			this.host=host;
			this.hostPort=hostPort;
			this.userName=userName;
			this.password=password;
			this.program=program;
			this.args=args;
			this.note=note;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * The note is not put into the JSON; only getNote exposes it.
	 */
	public JSONObject getJSON() {
		JSONObject instanceJSON=null;
		try{
			instanceJSON=new JSONObject();
			instanceJSON.put("instanceId",this.instanceId);
			instanceJSON.put("instanceName",this.instanceName);
			// These two values come from the owning Integrate, not from this instance's own
			// fields.
			instanceJSON.put("enableSound", this.integrate.getEnableSound());
			instanceJSON.put("bpp", this.integrate.getColorDepth());
			instanceJSON.put("host", this.host);
			instanceJSON.put("hostPort", this.hostPort);
			instanceJSON.put("userName", this.userName);
			instanceJSON.put("password", this.password);
			instanceJSON.put("program", this.program);
			instanceJSON.put("args", this.args);
		}catch(Exception e){
			e.printStackTrace();
		}
		return instanceJSON;
	}
	public String getInstanceId() {
		return instanceId;
	}
	public String getInstanceName() {
		return instanceName;
	}	
	public String getHost() {
		return host;
	}
	public String getHostPort() {
		return hostPort;
	}
	public String getUserName() {
		return userName;
	}
	public String getPassword() {
		return password;
	}
	public String getProgram() {
		return program;
	}
	public String getArgs() {
		return args;
	}
	public String getNote() {
		return note;
	}
	public Integrate getIntegrate() {
		return integrate;
	}

}
