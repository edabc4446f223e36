/*
 * Answers authentication requests for data services: it looks up a service's auth mode, lists
 * services, turns a user name and password into a session id, or asks a service to grant a session
 * for an IP and token. Results are strings or ints carrying status codes instead of exceptions,
 * and the platform connection comes from ObjectManager on each call.
 */
package com.drariria.workbench.dataservice;

import com.drariria.Connection;
import com.drariria.KingleException;
import com.drariria.sso.auth.AuthHandler;
import com.drariria.sso.auth.PasswordHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.workbench.ObjectManager;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.User;
import com.evdedex.core.KingleSession;
import com.evdedex.core.KingleSystem;
import com.evdedex.core.SessionContext;

import javax.annotation.Resource;
import javax.xml.ws.WebServiceContext;

/**
 * 认证服务内核
 * 
 * 
 */
public class AuthEngine {
	@Resource
	private WebServiceContext context;
	/**
	 * Fetched from KingleSystem on the first successful password check and then shared by every
	 * instance, since the field is static.
	 */
	private static SessionContext SessionContext = null;

	//获得服务的认证类型
	public int getAuthType(String serviceId) {
		int authType = -1;
		try {
			// 由链接标识获取数据库的连接信息，并生成连接
			Connection conPlat = ObjectManager.getConnection("plat");
			DataService ds = DataServiceFactory.getInstance()
					.getDataService(conPlat, serviceId);
			// A missing service or a non-numeric auth mode ends in the catch and yields -1.
			authType = Integer.parseInt(ds.getAuthMode());

		} catch (Exception e) {

			e.printStackTrace();
			authType = -1;
		}
		return authType;

	}

	/**
	 * 用户名称密码方式获得有效的会话标识，如果是0 表示用户不存在或用户名密码错误，
	 * 如果是-1表示处理异常，如果是-2表示不能获得有效认证处理器
	 */
	public String getUserSession(String userName, String passWd) {
		String sessionId = "-1";
		try {

			// Returns verifyUser's code unchanged; "-1" remains only when verifyUser throws.
			sessionId = this.verifyUser(userName, passWd);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return sessionId;

	}

	public String getServiceList(String sessionId) {
		JSONArray paramArray = new JSONArray();
		// 服务对象
		DataService[] svs = null;
		try {
			// 由链接标识获取数据库的连接信息，并生成连接
			Connection conPlat = ObjectManager.getConnection("plat");
			svs = DataServiceFactory.getInstance().getAllDataService(conPlat);

			// Each service becomes an object with "id" and "name"; if one throws, the services
			// added so far are still returned.
			for (int j = 0; j < svs.length; j++) {

				JSONObject item = new JSONObject();
				item.put("id", svs[j].getObjectId());
				item.put("name", svs[j].getLogicName());
				paramArray.put(item);
			}
			return paramArray.toString();

		} catch (Exception e) {
			return paramArray.toString();
		}

	}

	/**
	 * 校验用户与密码是否匹配
	 * 
	 * @param identify
	 * @param password
	 * @return
	 * @throws KingleException
	 */
	public String verifyUser(String identify, String password)
			throws KingleException {
		String sessionId = "";
		CertManager cc = CertManager.getInstance();
		String userId = null;
		// root maps to user id "1" and super to "0" without a lookup; any other name that is not
		// found returns "0" before a handler is built.
		if ("root".equals(identify)) {
			// root操作员
			userId = "1";
		} else if ("super".equals(identify)) {
			// 系统设置管理员
			userId = "0";
		} else {
			userId = cc.findUserIdByName(identify);
			if (userId == null) {
				sessionId = "0";
				return sessionId;
			}
		}
		try {
			String handlerName = KingleSystem.getAuthenticationHandler();
			// The handler class named in the system settings is created on every call; a failure
			// to load or instantiate it returns "-2".
			AuthHandler handler = (AuthHandler) Class.forName(handlerName)
					.newInstance();
			if ((handler instanceof PasswordHandler) && (identify != null)
					&& (password != null) && !password.equals("")) {
				if (((PasswordHandler) handler).authenticate(identify, password)) {
					if (SessionContext == null) {
						SessionContext = KingleSystem.getSessionContext();
					}
					User u = CertManager.getUser(userId);
					u.getDept();
					u.getPassword();
					u.getUserName();
					// 创建session
					KingleSession session = SessionContext.createSession(u
							.getUserId());
					session.setAttribute("user_name", identify);
					session.setAttribute("password", password);
					sessionId = session.getId();
					return sessionId;
				}
				return "0";
			}
			// Reached when the handler is not a PasswordHandler or the password is empty: a
			// non-empty name with an empty password returns "1", with a password it returns the
			// empty sessionId, and a missing name falls through to "0".
			if ((identify != null) && !identify.equals("")) {
				if ((password != null) && !password.equals("")) {
					return sessionId;
				}
				sessionId = 1 + "";
				return sessionId;
			}
		} catch (InstantiationException ex) {
			return "-2";
		} catch (ClassNotFoundException ex) {
			return "-2";
		} catch (IllegalAccessException ex) {
			return "-2";
		}
		sessionId = "0";
		return sessionId;
	}

	
	/**
	 * 使用IP的方式申请会话。
	 * 
	 * @param serviceId
	 * @param IP
	 * @param token
	 * @return
	 */
	public String getIPSession(String serviceId, String IP, String token) {
		String sessionId = "-1";
		try {
			// 由链接标识获取数据库的连接信息，并生成连接
			Connection conPlat = ObjectManager.getConnection("plat");
			DataService ds = DataServiceFactory.getInstance()
					.getDataService(conPlat, serviceId);
			// A null IP returns "-1" without consulting the service; otherwise the service's
			// verifyIP result is returned as is.
			if (IP != null) {
				sessionId = ds.verifyIP(IP, token);

			} else {
				sessionId = "-1";
			}

		} catch (Exception e) {
			sessionId = "-1";

		}
		return sessionId;

	}

}
