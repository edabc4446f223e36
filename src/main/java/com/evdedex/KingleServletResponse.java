/*
 * Wraps an HTTP response to set UTF-8 content types and to send status messages after discarding
 * anything already buffered. Every sendError and sendMessage overload leads into the four-argument
 * sendMessage. That method resets the buffer and sets the status, then writes either the plain
 * message or, when a Throwable is given, a script block that logs the title, message and error
 * chain to the browser console. The private print helpers turn HTML-special characters into
 * entities and escape characters for a single-quoted script string.
 */
package com.evdedex;

import com.evdedex.lanbeza.LanbezaCompileException;

import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 被封装的Servlet响应对象
 */
public class KingleServletResponse extends HttpServletResponseWrapper {
  private HttpServletResponse response;

  public KingleServletResponse(HttpServletResponse response) {
    super(response);
    this.response = response;
  }

  @Override
  public void setContentType(String type) {
    response.setContentType(type);
  }

  /**
   * 发送XML Header
   */
  public void setXML() {
    setContentType("text/xml;charset=UTF-8");
  }

  /**
   * 发送HTML Header
   */
  public void setHTML() {
    setContentType("text/HTML;charset=UTF-8");
  }

  @Override
  public void sendError(int sc, String title) {
    sendMessage(sc, title, null, null);
  }

  public void sendError(int sc, String title, Throwable t) {
    sendMessage(sc, title, null, t);
  }

  /**
   * 清空缓冲并设置状态码发送消息
   */
  public void sendMessage(int sc, String title) {
    sendMessage(sc, title, null, null);
  }

  public void sendMessage(int sc, String title, String message) {
    sendMessage(sc, title, message, null);
  }

  public void sendMessage(int sc, String title, String message, Throwable t) {
    // Codes of 800 and above are not sent as the status; the response goes out as 200 instead, so
    // sendMessage(801, ...) yields status 200 with the same body.
    if (sc >= 800) {
      clearBuffer(HttpServletResponse.SC_OK);
    } else {
      clearBuffer(sc);
    }

    try {
      PrintWriter out = response.getWriter();

      // With a throwable, the title and message appear only inside console.log calls. Without one,
      // the title is never written and only the message is printed as-is.
      if (t != null) {
        out.println("<SCRIPT>");
        out.println("console.log('服务器端信息提示')");
        out.print("console.log('");
        printHTML(out, title);
        out.print("');");
        if (message != null) {
          out.print("console.log('");
          printHTML(out, message);
          out.print("');");
        }
        if (t instanceof LanbezaCompileException) {
          printCompileTrace(out, ((LanbezaCompileException) t).toString());
        } else {
          printStackTrace(out, t);
        }
        out.println("</SCRIPT>");
      } else if (message != null) {
        out.print(message);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  private final void clearBuffer(int status) {
    try {
      // resetBuffer throws IllegalStateException once the response is committed. That exception is
      // caught and printed, the status is left unchanged, and sendMessage still goes on to write
      // its body.
      response.resetBuffer();
      response.setStatus(status);
    } catch (Exception ex) {
      System.out.println(ex);
    }
  }

  public void setStatus(int status, String msg) {
    // Any call to this overload fails with UnsupportedOperationException.
    throw new UnsupportedOperationException("Deprecated.");
  }

  /**
   *  输出编译错误信息
   */
  private final static void printCompileTrace(PrintWriter out, String traces) {
    // The compile error is logged as a single console.log string rather than as a stack trace.
    out.print("console.log('");
    printSpaceHTML(out, traces);
    out.print("');");
  }

  // 以 console.log 输出错误堆栈，并递归输出后续异常
  private final static void printStackTrace(PrintWriter out, Throwable t) {
    out.print("console.log('");
    printHTML(out, t.getClass().getName());
    out.print("');");
    out.print("console.log('");
    printHTML(out, t.getMessage());
    out.print("');");

    Throwable next = null;

    // The next throwable in the chain comes from getRootCause for a ServletException, from
    // getNextException for a SQLException, and from getCause otherwise; a SQLException also logs
    // its error code and SQL state.
    if (t instanceof ServletException) {
      ServletException se = (ServletException) t;

      next = se.getRootCause();
    } else if (t instanceof SQLException) {
      SQLException qe = (SQLException) t;

      next = qe.getNextException();
      out.print("console.log('");
      out.print(qe.getErrorCode());
      out.print("');");
      out.print("console.log('");
      printHTML(out, qe.getSQLState());
      out.print("');");
    } else {
      next = t.getCause();
    }

    // Each stack frame becomes four console.log calls: class, method, file and line number.
    StackTraceElement[] stes = t.getStackTrace();

    for (int i = 0; i < stes.length; i++) {
      out.print("console.log('");
      printHTML(out, stes[i].getClassName());
      out.print("');");
      out.print("console.log('");
      printHTML(out, stes[i].getMethodName());
      out.print("');");
      out.print("console.log('");
      printHTML(out, stes[i].getFileName());
      out.print("');");
      out.print("console.log('");
      out.print(stes[i].getLineNumber());
      out.print("');");
    }

    if (next != null) {
      // The recursion follows the chain until a throwable has no next one, and each level logs its
      // own class, message and frames.
      printStackTrace(out, next);
    }
  }

  /**
   * Applies the same escaping as printHTML and also turns each space into &nbsp;; only
   * compile-error text goes through it.
   */
  private final static void printSpaceHTML(PrintWriter out, String input) {
    if (input == null) {
      return;
    }
    int n = input.length();

    for (int i = 0; i < n; i++) {
      char c = input.charAt(i);

      switch (c) {
      case '<':
        out.print("&lt;");
        break;

      case '>':
        out.print("&gt;");
        break;

      case '&':
        out.print("&amp;");
        break;

      case '"':
        out.print("&quot;");
        break;

      case ' ':
        out.print("&nbsp;");
        break;

      default:
        printScriptChar(out, c);
      }
    }
  }

  /**
   * Escapes the characters that would end or break a single-quoted script string: "it's" becomes
   * "it\'s", a newline becomes backslash-n, and U+2028 and U+2029 are escaped because JavaScript
   * treats them as line terminators.
   */
  private final static void printScriptChar(PrintWriter out, char c) {
    switch (c) {
    case '\'':
      out.print("\\'");
      break;

    case '\\':
      out.print("\\\\");
      break;

    case '\n':
      out.print("\\n");
      break;

    case '\r':
      out.print("\\r");
      break;

    case '\u2028':
      out.print("\\u2028");
      break;

    case '\u2029':
      out.print("\\u2029");
      break;

    default:
      out.print(c);
    }
  }

  /**
   * Null input prints nothing, so a null message or file name yields an empty console.log('').
   */
  private final static void printHTML(PrintWriter out, String input) {
    if (input == null) {
      return;
    }
    int n = input.length();

    for (int i = 0; i < n; i++) {
      char c = input.charAt(i);

      switch (c) {
      case '<':
        out.print("&lt;");
        break;

      case '>':
        out.print("&gt;");
        break;

      case '&':
        out.print("&amp;");
        break;

      case '"':
        out.print("&quot;");
        break;

      default:
        printScriptChar(out, c);
      }
    }
  }
}
