/*
 * Base servlet that routes each request by HTTP method and by the XML flag on the wrapped request
 * to one of four handler methods. By default each handler answers 403 with a not-finished message
 * through the wrapped response. Subclasses override the handlers they need. Any SQLException
 * thrown by a handler is rethrown as a ServletException that carries it as the cause.
 */
package com.evdedex;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * 引擎服务
 */
public class KingleServlet extends GenericServlet {
  public void service(ServletRequest req, ServletResponse res)
  throws ServletException, IOException {
    // Precondition: the container must pass a KingleServletRequest and a KingleServletResponse,
    // because any other object fails these casts with ClassCastException before a handler runs.
    KingleServletRequest request  = (KingleServletRequest)req;
    KingleServletResponse response = (KingleServletResponse)res;
    // The writer is fetched once and handed to every handler, so all handlers write through this
    // same writer.
    PrintWriter out               = res.getWriter();

    String method = request.getMethod();
    try {
      // The XML checks come first, so a GET that carries the XML header goes to doGetXML and never
      // to doGet.
      if (method.equals("GET") && request.isXML()) {
        doGetXML(request, response, out);
      }
      else if (method.equals("POST") && request.isXML()) {
        doPostXML(request, response, out);
      }
      else if (method.equals("GET")) {
        doGet(request, response, out);
      }
      else if (method.equals("POST")) {
        doPost(request, response, out);
      }
      else {
        // Methods other than GET and POST, such as PUT or DELETE, get a 403 with the method name
        // in the message.
        response.sendMessage(HttpServletResponse.SC_FORBIDDEN, "您访问的页面尚未完成。", method + " 功能尚未实现");
      }
    } catch (SQLException e) {
      throw new ServletException("数据库操作错误", e);
    }
  }

  /***********************************************************************
   *
   * 默认GET方式访问子类需要实现
   *
   * @throws ServletException, IOException, SQLException
   **/
  public void doGet(KingleServletRequest request, KingleServletResponse response, PrintWriter out)
  throws java.sql.SQLException, java.io.IOException, javax.servlet.ServletException {
    response.sendMessage(HttpServletResponse.SC_FORBIDDEN, "您访问的页面尚未完成。GET 功能尚未实现");
  }

  /***********************************************************************
   *
   * 默认POST方式访问子类需要实现
   *
   * @throws ServletException, IOException, SQLException
   **/
  public void doPost(KingleServletRequest request, KingleServletResponse response, PrintWriter out)
  throws java.sql.SQLException, java.io.IOException, javax.servlet.ServletException {
    response.sendMessage(HttpServletResponse.SC_FORBIDDEN, "您访问的页面尚未完成。POST 功能尚未实现");
  }

  /***********************************************************************
   *
   * XML的GET方式访问子类需要实现
   *
   * @throws ServletException, IOException, SQLException
   **/
  public void doGetXML(KingleServletRequest request, KingleServletResponse response, PrintWriter out)
  throws java.sql.SQLException, java.io.IOException, javax.servlet.ServletException {
    response.sendMessage(HttpServletResponse.SC_FORBIDDEN, "您访问的页面尚未完成。GETXML 功能尚未实现");
  }

  /***********************************************************************
   *
   * XML的POST方式访问子类需要实现
   *
   * @throws ServletException, IOException, SQLException
   **/
  public void doPostXML(KingleServletRequest request, KingleServletResponse response, PrintWriter out)
  throws java.sql.SQLException, java.io.IOException, javax.servlet.ServletException {
    response.sendMessage(HttpServletResponse.SC_FORBIDDEN, "您访问的页面尚未完成。POSTXML 功能尚未实现");
  }
}
