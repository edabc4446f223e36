/*
 * Holds one configured data service: its descriptive fields from a base-info array, who may call
 * it, and how its data is mapped and serialized. Callers are checked either by session through
 * verifyAuth, against a comma-delimited grant string built by setUserAuth, or by caller IP and
 * token through verifyIP, which opens an anonymous session. Both checks lazily fill a session
 * context shared by all instances, and getUserId and getUser then read it. Names are translated
 * through the maps built by setSourceMap and setDataMap, while format and unformat convert between
 * JSONObject and the JSON or XML text chosen by the data pattern.
 */
package com.drariria.workbench.dataservice;

import com.drariria.KingleException;
import com.drariria.util.event.Listener;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Dept;
import com.torletor.api.core.model.User;
import com.evdedex.core.KingleSession;
import com.evdedex.core.KingleSystem;
import com.evdedex.core.SessionContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DataService implements Serializable
{
	/**
	 * Static and filled lazily by verifyAuth or verifyIP; getUserId and getUser read it without a
	 * null check, so one of those must have run first.
	 */
	private static SessionContext context = null;

	private static final long serialVersionUID = 1L;
	private String LogicName = null;
	private String PhysicalName = null;
	private String ServiceType = null;
	private String InterfaceType = null;
	private String DataPattern = null;
	private String AuthMode = null;
	private String serviceMethod = null;

	private String sourceType = null;
	private String sourceObject = null;

	private String ObjectId = null;
	private String URI = null;
	private String authString = null;
	private String serverAddress = null;
	private String template = null;
	private String eventName = null;

	private boolean isClient = false;

	private ArrayList<String> dataSources = null;
	/**
	 * Two-way map in which each source name points to its partner and back, so transQuery resolves
	 * in either direction.
	 */
	private HashMap<String, String> sourceMap = null;

	private HashMap<String, HashMap> mapping = null;

	/**
	 * Caller IP to expected token, built by setIPAuth.
	 */
	private HashMap<String, String> ipHash = null;

	public boolean verifyAuth(String sessionId)
	{
		if (context == null)
		{
			context = KingleSystem.getSessionContext();
		}
		// Mode "0" admits any caller and mode "1" any live session; every other value checks
		// per-user grants. AuthMode must be set before this call.
		if (AuthMode.equals("0"))
			return true;
		
		if (AuthMode.equals("1"))
		{
			if(context.getSession(sessionId)!=null)
			{
				return true;
			}
			return false;
		}
		KingleSession session = context.getSession(sessionId);
		if (session == null)
		{
			return false;
		}
		String userId = session.getUserId();
		User user = CertManager.getUser(userId);
		// When auth_type is not "0", grants are matched against the user's role id instead of the
		// user id.
		if (!KingleSystem.getProperty("auth_type").toString().equals("0"))
		{
			userId = user.getRoleId();
		}
		
		Dept dept = user.getDept();
		String password = user.getPassword();
		String userName = user.getUserName();
		
		
		// Passes when authString holds ",dept_id," for the user's own department, or ",dept_-9,"
		// for that department. The surrounding commas keep an entry D1_U7 from matching a lookup
		// for D1_U70.
		boolean pass = authString.indexOf(","+dept.getDeptId() + "_" + userId + ",")!=-1||authString.indexOf(","+dept.getDeptId() + "_" + "-9"+",")!=-1;
		
		// otherwise any parent department granted with "-99" lets the user pass
		if(!pass)
		{
			// The climb starts at the parent, so a "-99" entry on the user's own department alone
			// does not admit them.
			dept = dept.getParent();
			while(dept!=null)
			{
				if(authString.indexOf(","+dept.getDeptId() + "_" + "-99"+",")!=-1)
				{
					pass = true;
					break;
				}
				dept = dept.getParent();
			}
		}
		
		return pass;
	}

	public String getUserId(String sessionId)
	{
		// Throws if the session no longer exists or lacks a user_id attribute.
		return context.getSession(sessionId).getAttribute("user_id").toString();
	}

	public User getUser(String sessionId)
	{
		String userId = context.getSession(sessionId).getAttribute("user_id").toString();
		return CertManager.getUser(userId);
	}

	public String verifyIP(String IP, String token) throws KingleException
	{
		String sessionId = "-1";
		// An unknown IP, or a token that differs, leaves the "-1" result.
		String expectedToken = ipHash.get(IP);
		if (expectedToken != null && expectedToken.equals(token))
		{
			try
			{
				if (context == null)
				{
					context = KingleSystem.getSessionContext();
				}
				// A failure while creating or filling the session is printed and also yields "-1".
				KingleSession session = context.createSession("-99999");
				session.setAttribute("user_name", "anonymous");
				session.setAttribute("password", "");
				sessionId = session.getId();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
		}
		return sessionId;
	}

	/**
	 * Fields come from fixed positions in baseInfo, which therefore needs at least 11 entries.
	 */
	public DataService(String objectId, String[] baseInfo)
	{
		isClient = baseInfo[6].equals("true");
		LogicName = baseInfo[0];
		PhysicalName = baseInfo[1];
		ServiceType = baseInfo[2];
		InterfaceType = baseInfo[3];
		DataPattern = baseInfo[4];
		serverAddress = baseInfo[6];
		sourceType = baseInfo[7];
		sourceObject = baseInfo[8];
		serviceMethod = baseInfo[9];
		eventName = baseInfo[10];
		ObjectId = objectId;
	}

	public void setIPAuth(String[][] auth)
	{
		ipHash = new HashMap<String, String>();
		for (int i = 0; i < auth.length; i++)
		{
			// Each row is {token, ip}; a repeated IP keeps the last token.
			ipHash.put(auth[i][1], auth[i][0]);
		}
	}

	public void setUserAuth(String[][] auth)
	{
		StringBuilder buf = new StringBuilder(50);
		for (int i = 0; i < auth.length; i++)
		{
			buf.append(",").append(auth[i][0]).append("_").append(auth[i][1]);
		}
		// Example: rows {D1,U7} and {D2,-9} give ",D1_U7,D2_-9,", so user U7 in D1 and anyone in
		// D2 pass verifyAuth.
		authString = buf.append(",").toString();
	}

	public void setSourceMap(String[][] dataMap)
	{
		sourceMap = new HashMap<String, String>();
		dataSources = new ArrayList<String>();
		for (String[] pair : dataMap)
		{
			// A name already present as a key, whether from an earlier pair or as an earlier
			// partner, is skipped. So [[a,x],[b,y],[a,z]] keeps a to x and b to y in both
			// directions and lists a, b.
			if (!sourceMap.containsKey(pair[0]))
			{
				dataSources.add(pair[0]);
				sourceMap.put(pair[0], pair[1]);
				sourceMap.put(pair[1], pair[0]);
			}
		}
	}

	public void setDataMap(HashMap<String, String[][]> dataMap)
	{
		mapping = new HashMap<String, HashMap>();
		Iterator iter = dataMap.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry) iter.next();
			String name = (String) entry.getKey();
			// Each row is {column, mapped name}; a repeated column keeps the last row.
			String[][] mapData = dataMap.get(name);
			HashMap<String, String> colMap = new HashMap<String, String>();
			for (int i = 0; i < mapData.length; i++)
			{
				colMap.put(mapData[i][0], mapData[i][1]);
			}
			mapping.put(name, colMap);
		}
	}

	public void setTemplate(String template)
	{
		this.template = template;
	}

	public ArrayList<String> getDataSouces()
	{
		return dataSources;
	}

	public String trans(String id, String col)
	{
		// Returns null when setDataMap never ran, the id is unknown, or the column has no mapping.
		if (mapping == null)
			return null;
		if (mapping.containsKey(id))
		{
			HashMap<String, String> colMap = mapping.get(id);
			return colMap.get(col);
		}
		else
		{
			return null;
		}
	}

	public String transQuery(String raw)
	{
		if (sourceMap == null)
			return null;
		return sourceMap.get(raw);
	}

	public String getLogicName()
	{
		return LogicName;
	}

	public String getPhysicalName()
	{
		return PhysicalName;
	}

	public String getServiceType()
	{
		return ServiceType;
	}

	public String getInterfaceType()
	{
		return InterfaceType;
	}

	public String getDataPattern()
	{
		return DataPattern;
	}

	public String getAuthMode()
	{
		return AuthMode;
	}

	public void setAuthMode(String authMode)
	{
		this.AuthMode = authMode;
	}

	public String getEventName()
	{
		return eventName;
	}

	public void setEventName(String eventName)
	{
		this.eventName = eventName;
	}

	public String getURI()
	{
		return URI;
	}

	public String getObjectId()
	{
		return ObjectId;
	}

	public static JSONObject unformat(String json, String messageType) throws KingleException
	{
		if (json == null)
			throw new KingleException("没有传入数据");

		JSONObject result = null;
		try
		{
			// "1" forces XML; any other pattern tries JSON first and falls back to XML, so XML
			// text is accepted there too.
			if (messageType.equals("1"))
			{
				result = XML.toJSONObject(json);
			}
			else
			{
				try
				{
					result = new JSONObject(json + "");

				}
				catch (JSONException ex)
				{
					result = XML.toJSONObject(json);
				}

			}
		}

		catch (JSONException e)
		{
			// Also reached when the XML fallback fails, so both kinds of parse error surface as
			// KingleException.
			throw new KingleException("传入数据格式错误。此服务需要传入的格式为:" + (messageType.equals("1") ? "xml" : "json"));
		}

		return result;
	}

	public static String format(JSONObject json, String messageType)
	{
		String result = null;
		try
		{
			// Unlike unformat, this also accepts "xml"; the XML body is wrapped in a root element
			// with a GBK declaration.
			if (messageType.equals("1") || messageType.equals("xml"))
			{
				result = "<?xml version=\"1.0\" encoding=\"GBK\"?>\n<root>\n" + XML.toString(json) + "</root>\n";
			}
			else
			{
				result = json.toString();
			}

		}
		catch (JSONException e)
		{
			// A conversion failure yields an empty string instead of an exception.
			result = "";
		}
		return result;
	}

	public JSONObject unformat(String json) throws KingleException
	{
		return unformat(json, this.DataPattern);
	}

	public String format(JSONObject json)
	{
		return format(json, this.DataPattern);
	}

	public boolean isClient()
	{

		return isClient;
	}

	public String getServiceMethod()
	{
		return serviceMethod;
	}

	public String getSourceType()
	{
		return sourceType;
	}

	public String getSourceObject()
	{
		return sourceObject;
	}

	public String getServerAddress()
	{
		return serverAddress;
	}

	public int on(String eventName, Listener listener)
	{
		// Listeners are registered under this service's ObjectId, and the returned id is what un
		// needs to remove one.
		return ServiceEvent.on(this.ObjectId, eventName, listener);
	}

	public void un(String eventName, int eventId)
	{
		ServiceEvent.un(this.ObjectId, eventName, eventId);
	}
}
