/*
 * Wraps an HTTP request so that it decodes as UTF-8, records whether the client sent the XML
 * marker header, and swaps the container's HttpSession for a KingleSession held in a shared
 * SessionContext. getSession reuses a session found by the cookie's id, checks it, or creates one
 * and writes its id cookie to the paired response. The createSession overloads start a session for
 * a given user and also set user_name and user_id cookies. Database connections come from a
 * ConnectionManager that is fetched once per request object.
 */
package com.evdedex;

import com.torletor.api.core.model.CertManager;
import com.evdedex.core.KingleSession;
import com.evdedex.core.KingleSystem;
import com.evdedex.core.SessionContext;
import com.evdedex.core.SessionUtil;
import com.evdedex.sql.ConnectionManager;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 被封装的Servlet请求对象
 */
public final class KingleServletRequest extends HttpServletRequestWrapper {
  private static final String XMLHTTP_HEAD = "LANBEZA_METHOD";
  /**
   * This field is static, so the first request that needs it fetches it from KingleSystem and
   * every later instance reuses it.
   */
  private static SessionContext context = null;
  private HttpServletRequest request;
  private HttpServletResponse response;
  /**
   * The session is cached per request object, and once it is set getSession returns it without
   * another lookup.
   */
  private KingleSession session = null;
  private boolean isXML;
  private ConnectionManager cm  = null;

  public KingleServletRequest(HttpServletRequest request, HttpServletResponse response) {
    super(request);
    
    try {
      // The encoding is set in the constructor so that it applies before any parameter is read; if
      // it is unsupported, the failure is ignored.
      setCharacterEncoding("UTF-8");
    } catch (UnsupportedEncodingException e) {
    }

    this.request  = request;
    this.response = response;
    // isXML is true only when the LANBEZA_METHOD header equals "XML" exactly, so a missing header
    // gives false.
    isXML         = "XML".equals(request.getHeader(XMLHTTP_HEAD));
  }

  @Override
  public HttpSession getSession() {
    return getSession(true);
  }
  
  public KingleSession getKingleSession() {
    return session;
  }
  
  public HttpSession getSession(boolean create) {
    if (session != null) {
      return session;
    }
    if (context == null) {
      context = KingleSystem.getSessionContext();
    }
    String sessionId = SessionUtil.getSessionIdFromCookie(request);
    if (sessionId != null) {
      session = context.getSession(sessionId);
    }
    if (session != null) {
      try {
        // If access() throws, the stored session is destroyed and create is forced to false, so
        // this call returns null rather than making a new session.
        session.access();
      } catch (Exception e) {
        context.destroySession(session);
        session = null;
        create = false;
      }
    }
    if (create && session == null) {
      // A new session gets a 180-second idle limit, while its id cookie is built with
      // Integer.MAX_VALUE as the lifetime argument.
      session = context.createSession(null);
      /**
       * 设置session 最大会话时间,默认180s
       */
      session.setMaxInactiveInterval(60 * 3);
      /**
       * 设置session 有效期默认为无限大
       */
      response.addCookie(SessionUtil.createCookie(session.getId(), context
				.getDomain(), Integer.MAX_VALUE));
    }
    return session;
  }
  /**
   * Fills context here if no session lookup has set it yet. Replaces any
   * current session.
   */
  public HttpSession createSession(String user_id,int age) {
    if (context == null) {
      context = KingleSystem.getSessionContext();
    }
    // This overwrites any session the request already holds. The idle limit is 30 minutes, and all
    // three cookies use the caller's age.
    session = context.createSession(user_id);
    /**
     * 设置session 最大会话时间,1800s
     */
    session.setMaxInactiveInterval(60 * 30);
    /**
     * 设置 cookie 有效期为 age
     */
    response.addCookie(SessionUtil.createCookie(session.getId(), context.getDomain(), age));
    // The user name for the cookie is looked up through CertManager by user id; the next overload
    // takes the name from the caller instead and creates the session with createSession1.
    String user_name = CertManager.getUser(user_id).getUserName();
    response.addCookie(SessionUtil.createCookie("user_name", user_name, context.getDomain(), age));
    response.addCookie(SessionUtil.createCookie("user_id", user_id, context.getDomain(),age));
    return session;
  }
  public HttpSession createSession(String user_id,String user_name,int age) {
    if (context == null) {
      context = KingleSystem.getSessionContext();
    }
    session = context.createSession1(user_id);
    /**
     * 设置session 最大会话时间,1800s
     */
    session.setMaxInactiveInterval(60 * 30);
    /**
     * 设置 cookie 有效期为 age
     */
    response.addCookie(SessionUtil.createCookie(session.getId(), context.getDomain(), age));
    
    response.addCookie(SessionUtil.createCookie("user_name", user_name, context.getDomain(), age));
    response.addCookie(SessionUtil.createCookie("user_id", user_id, context.getDomain(),age));
    return session;
  }

  @Override
  public HttpServletRequest getRequest() {
    return request;
  }
  
  public boolean isXML() {
    return isXML;
  }

  /**
   * 获得连接
   * @param sys 系统名称
   */
  public EasyConnection getConnection(String sys) throws SQLException {
    if (cm == null) {
      cm = ConnectionManager.currentManager();
    } 
    return cm.getConnection(sys);
  }
}
