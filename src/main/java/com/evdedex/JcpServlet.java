/*
 * Serves every mapped request by asking a LanbezaContext, built in init from servlet init
 * parameters, for the servlet that matches the servlet path and calling its service method. init
 * must run before service, and destroy releases the same context. Lookup failures become 404
 * responses, and compile and instantiation failures become 500 responses.
 */
package com.evdedex;

import com.evdedex.core.KingleSystem;
import com.evdedex.lanbeza.LanbezaCompileException;
import com.evdedex.lanbeza.LanbezaContext;
import com.evdedex.lanbeza.LanbezaInstantiationException;
import com.evdedex.lanbeza.LanbezaNotFoundException;

import java.io.File;
import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 单独使用时的Servlet类。
 * 		
 *		需要在项目中如下配置:
 *			<servlet>
 *			<servlet-name> 自定义 </servlet-name>
 *			<servlet-class> com.evdedex.JcpServlet </servlet-class>
 *			<param-value> 自定义 </param-value>
 *			<param-root> 项目的实际路径 </param-root>
 *			<param-cpath> 类缓存路径 </param-cpath>
 *			<param-jpath> 源代码生成路径 </param-jpath>
 *			</servlet>
 * 			<servlet-mapping>
 *			<servlet-name>自定义</servlet-name>
 *			<url-pattern>*.jcp</url-pattern>
 *			</servlet-mapping>
 *
 */
public final class JcpServlet extends HttpServlet {

    private LanbezaContext context = null;

    /**
     * Falls back for null or empty only; getValue("", "/tmp") gives "/tmp", but getValue(" ",
     * "/tmp") gives " ".
     */
    public static String getValue(String value, String def) {
        return (value == null || "".equals(value)) ? def : value;
    }

    public void init(ServletConfig config) throws ServletException {

        // Called first so that the config is stored and getServletConfig works for this servlet.
        super.init(config);
        try {
            // Unlike jpath and cpath, root has no fallback and is passed on as given, possibly
            // null.
            String root = config.getInitParameter("root");
            String jpath = getValue(config.getInitParameter("jpath"),
                    KingleSystem.getTempDirectory());
            String cpath = getValue(config.getInitParameter("cpath"),
                    KingleSystem.getTempDirectory());
            context = new LanbezaContext(config, jpath, cpath, root);

            ServletContext ctext = config.getServletContext();
            // Only on servers whose info contains "Resin/2": the container class path is split on
            // the platform path separator and each entry that exists is added to the context in
            // canonical form; missing entries are skipped.
            if (ctext.getServerInfo().indexOf("Resin/2") != -1) {
                String paths = (String) ctext.getAttribute("caucho.class.path");
                String[] arr = paths.split(File.pathSeparator);
                for (int i = 0; i < arr.length; i++) {
                    File file = new File(arr[i]);
                    if (file.exists()) {
                        context.putClassPath(file.getCanonicalPath());
                    }
                }
            }
        } catch (IOException e) {
            // Wraps IOException from building the context or resolving canonical paths, so the
            // container sees the servlet as failed to start.
            throw new ServletException("LanbezaServlet 初始化错误!", e);
        }
    }

    public void service(HttpServletRequest req, HttpServletResponse res)
            throws IOException, ServletException {
        Servlet servlet = null;
        try {
            // The servlet path is the lookup key, for example "/shop/list.jcp" under a *.jcp
            // mapping.
            servlet = context.getServlet(req.getServletPath());
            servlet.service(req, res);
        } catch (LanbezaNotFoundException e) {
            sendError(res, HttpServletResponse.SC_NOT_FOUND,
                    "您访问的文件不存在 : " + req.getServletPath(), e);
        } catch (LanbezaCompileException e) {
            sendError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "编译错误 : "
                    + req.getServletPath(), e);
        } catch (LanbezaInstantiationException e) {
            sendError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "初始化错误!", e);
        }
    }

    private static void sendError(HttpServletResponse res, int code, String msg, Exception e)
            throws IOException, ServletException {
        // Only the wrapper response receives the exception; a plain response gets the code and
        // message alone.
        if (res instanceof KingleServletResponse) {
            ((KingleServletResponse) res).sendError(code, msg, e);
        } else {
            res.sendError(code, msg);
        }
    }

    /**
     * Releases the context created in init.
     */
    public void destroy() {
        context.destroy();
    }
}
