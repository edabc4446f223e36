/*
 * Serves as both the web application listener and the request filter. On application start it sets
 * the yacus_config system property when needed, starts KingleSystem, and stores five SSO ticket
 * caches in the application context with timeouts from SSO properties. Filter init reads encoding,
 * security and Lanbeza page-engine settings from KingleSystem properties. Each request is wrapped
 * and given CORS headers, then passes the security check and goes either to a Lanbeza page or down
 * the filter chain. The current ConnectionManager is committed when the try block completes,
 * rolled back on a caught error, and its connections are closed in finally.
 */
package com.evdedex;

import com.drariria.sso.ticket.GrantorCache;
import com.drariria.sso.ticket.LoginTicketCache;
import com.drariria.sso.ticket.ProxyGrantingTicket;
import com.drariria.sso.ticket.ProxyTicket;
import com.drariria.sso.ticket.ServiceTicket;
import com.drariria.sso.ticket.ServiceTicketCache;
import com.drariria.sso.ticket.TicketGrantingTicket;
import com.evdedex.core.KingleSystem;
import com.evdedex.core.LoginException;
import com.evdedex.lanbeza.LanbezaCompileException;
import com.evdedex.lanbeza.LanbezaContext;
import com.evdedex.lanbeza.LanbezaInstantiationException;
import com.evdedex.lanbeza.LanbezaNotFoundException;
import com.evdedex.security.HttpSimpleSecurity;
import com.evdedex.sql.ConnectionManager;
import com.drariria.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 其作用是辅助Web的运行。
 *
 */
public class KingleServer implements ServletContextListener, Filter {

    /**
     * Fallbacks in seconds for contextInitialized when an SSO property is missing or not an
     * integer: 7200, 300 and 43200.
     */
    private static final int GRANTING_TIMEOUT_DEFAULT = 60 * 60 * 2;     // 2 hours
    private static final int SERVICE_TIMEOUT_DEFAULT = 60 * 5;           // 5 minute
    private static final int LOGIN_TIMEOUT_DEFAULT = 60 * 60 * 12;       // 12 hours
    private static final Logger log = Logger.getLogger("com.evdedex.application");
    /**
     * Stays null without security-config, and then every request skips the access check.
     */
    private HttpSimpleSecurity hss = null;
    /**
     * Stays null without lanbeza-config, and then every jcp request is answered with 500.
     */
    private LanbezaContext context = null;
    /**
     * When true, the configured charset replaces any encoding the request already declared.
     */
    private boolean ignore = true;
    /**
     * Null leaves request encoding untouched.
     */
    private String charset = null;

    public void init(FilterConfig config) throws ServletException {
        // The servlet context is handed to the session context before any other setup.
        KingleSystem.getSessionContext().setServletContext(
                config.getServletContext());

        Element charsetConfig = (Element) KingleSystem.getProperty("lanbeza-encoding");
        if (charsetConfig != null) {
            // Both helpers get a fallback argument: true for ignore and null for charset.
            ignore = Strings.getBoolean(charsetConfig.getAttribute("ignore"), true);
            charset = Strings.getString(charsetConfig.getAttribute("charset"), null);
        }

        Element secConfig = (Element) KingleSystem.getProperty("security-config");
        if (secConfig != null) {
            hss = new HttpSimpleSecurity(secConfig);
        }

        Element jcpConfig = (Element) KingleSystem.getProperty("lanbeza-config");
        if (jcpConfig != null) {
            String jpath = getValue(jcpConfig.getAttribute("java-path"),
                    KingleSystem.getTempDirectory());
            // No fallback here, unlike java-path; a missing DOM attribute comes back as "".
            String cpath = jcpConfig.getAttribute("class-path");

            // Each path element becomes a row {url-starts, source-path}; <path url-starts="/app"
            // source-path="/src"/> gives {"/app", "/src"}.
            NodeList list = jcpConfig.getElementsByTagName("path");
            String[][] pathInfo = new String[list.getLength()][2];
            for (int i = 0; i < pathInfo.length; i++) {
                Element el = (Element) list.item(i);
                pathInfo[i][0] = el.getAttribute("url-starts");
                pathInfo[i][1] = el.getAttribute("source-path");
            }
            try {
                // PipeConfig lets the filter config stand in for the servlet config the context
                // expects.
                context = new LanbezaContext(new PipeConfig(config), jpath, cpath, pathInfo);

                ServletContext ctext = config.getServletContext();
                // Same Resin class path handling as in JcpServlet.init.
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
                throw new ServletException("LanbezaServlet 初始化错误!", e);
            }
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain nextFilter) throws ServletException, IOException {

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        KingleServletResponse kres = new KingleServletResponse(res);
        // The request wrapper also gets the raw response.
        KingleServletRequest kreq = new KingleServletRequest(req, res);

        // Headers go on before the OPTIONS check so that preflight answers carry them too.
        addHeadersFor200Response(kres);
        // A preflight request ends here with 200, before encoding, security or any page runs.
        if (req.getMethod().equals("OPTIONS")) {
            res.setStatus(HttpServletResponse.SC_OK);
            return;
        }

        // Must run before parameters are read; with ignore false and a request already in GBK, GBK
        // is kept.
        if (charset != null && (ignore || request.getCharacterEncoding() == null)) {
            request.setCharacterEncoding(charset);
        }

        // The response format follows whether the request is XML.
        if (kreq.isXML()) {
            kres.setXML();
        } else {
            kres.setHTML();
        }

        // Decides in finally between rollback and plain closing.
        boolean onError = false;
        try {

            final String path = req.getServletPath();

            // Takes the last path segment: "/sys/PlatformTimeoutChecker.jcp" gives
            // "PlatformTimeoutChecker.jcp", and a path without '/' is used whole. This page skips
            // the session, the security check and the commit.
            if ("PlatformTimeoutChecker.jcp".equals(path.substring(path.lastIndexOf('/') + 1))) {
                context.getServlet(path).service(kreq, kres);
                return;
            }

            // Fetched before the check because the security check uses the session.
            final HttpSession session = kreq.getSession();

            if (hss != null) {
                // '0' denies access, '2' requires login, '1' accepts
                final char accept = hss.mathAccept(path, session);
                if (accept == '0') {
                    kres.sendError(HttpServletResponse.SC_FORBIDDEN,
                            "<H1>对不起，您无权访问，请通知管理员获取相应权限。</H1>");
                } else if (accept == '2') {
                    // The root page gets a redirect; other pages get 401 with a script that moves
                    // the top window, so pages inside frames also leave to the login page.
                    if (path.equals("/index.jcp")) {
                        kres.sendRedirect("/login/index.jcp");
                    } else {
                        kres.sendMessage(HttpServletResponse.SC_UNAUTHORIZED, "",
                                "<SCRIPT><!--\n top.location.replace('/login/index.jcp'); \n--></SCRIPT>");
                    }
                }
                // Every answer other than '1', even one outside the three codes, ends the request
                // here.
                if (accept != '1') {
                    return;
                }
            }

            // Matches any path ending in these letters, such as "/a.jcp".
            if (path.endsWith("jcp")) {
                if (context == null) {
                    kres.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            "尚未启动jcp引擎,请联络服务提供商!");
                } else {
                    try {
                        // Pages keep UTF-8 when they set a content type without a charset (e.g. application/x-json).
                        kres.setCharacterEncoding("UTF-8");
                        context.getServlet(req.getServletPath()).service(kreq, kres);
                    } catch (LanbezaNotFoundException e) {
                        kres.sendError(HttpServletResponse.SC_NOT_FOUND,
                                "您访问的文件不存在 : " + req.getServletPath());
                    } catch (LanbezaCompileException e) {
                        kres.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                "编译错误 : " + req.getServletPath(), e);
                    } catch (LanbezaInstantiationException e) {
                        log.log(Level.WARNING,
                                "Lanbeza 实例化错误" + req.getServletPath());
                        kres.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                "初始化错误!", e);
                    }
                }
            } else {
                nextFilter.doFilter(kreq, kres);
            }
            // Reached only when nothing was thrown and no early return happened.
            final ConnectionManager cm = ConnectionManager.currentManager(false);
            if (cm != null) {
                cm.commit();
            }
        } catch (LoginException e) {
            log.log(Level.WARNING, "登陆失败", e);

        } catch (ServletException e) {
            // The root cause, not the wrapper, is logged and passed to the error page.
            log.log(Level.WARNING, "内部错误" + e.getMessage(),
                    e.getRootCause());
            onError = true;
            kres.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage(),
                    e.getRootCause());
        } catch (Throwable e) {
            log.log(Level.WARNING, "无法预知的问题", e);
            onError = true;
            kres.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "无法预知的问题", e);
        } finally {

            // Runs on every path, including the early returns for the timeout checker and denied
            // access.
            final ConnectionManager cm = ConnectionManager.currentManager(false);
            if (cm != null) {
                if (onError) {
                    // Rollback comes before close so uncommitted work is dropped.
                    cm.rollback();
                    cm.close();
                } else {
                    // Each connection is closed on its own, and a failure is logged so the
                    // remaining ones still close.
                    final EasyConnection[] arr = cm.clear();
                    for (int i = 0; i < arr.length; i++) {
                        final EasyConnection con = arr[i];
                        try {
                            if (!con.isClosed()) {
                                con.close();
                            }
                        } catch (Throwable e) {
                            log.log(Level.WARNING, "意外!", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Allows any origin and lets browsers cache preflight results for 1728000 seconds, which is 20
     * days.
     */
    private void addHeadersFor200Response(KingleServletResponse response) {
        response.addHeader("Access-Control-Allow-Origin", "*");
        response.addHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS, PUT, DELETE, HEAD");
        response.addHeader("Access-Control-Allow-Headers",
                "X-PINGOTHER, Origin, X-Requested-With, Content-Type, Accept");
        response.addHeader("Access-Control-Allow-Credentials", "true");
        response.addHeader("Access-Control-Max-Age", "1728000");
    }

    /**
     * Forwards init parameters and the servlet context from the filter config and reports the
     * fixed name "Lanbeza".
     */
    private class PipeConfig implements ServletConfig {

        final FilterConfig conf;

        PipeConfig(FilterConfig conf) {
            super();
            this.conf = conf;
        }

        public String getInitParameter(String name) {
            return conf.getInitParameter(name);
        }

        public Enumeration<String> getInitParameterNames() {
            return conf.getInitParameterNames();
        }

        public ServletContext getServletContext() {
            return conf.getServletContext();
        }

        public String getServletName() {
            return "Lanbeza";
        }
    }

    public void destroy() {
        // Null when lanbeza-config was absent.
        if (context != null) {
            context.destroy();
        }
    }

    public void contextInitialized(ServletContextEvent sce) {
        // A value already set, for example on the command line, wins over the context init
        // parameter; either way it is in place before SERVER_START.
        if (System.getProperty("yacus_config") == null) {
            String configFile = sce.getServletContext().getInitParameter("yacus_config");
            if (configFile != null) {
                System.setProperty("yacus_config", configFile);
            }
        }
        KingleSystem.SERVER_START();
        ServletContext app = sce.getServletContext();
        String grantingTimeoutString = (String) KingleSystem.getSSOProperty("grantingTimeout");
        String serviceTimeoutString = (String) KingleSystem.getSSOProperty("serviceTimeout");
        String loginTimeoutString = (String) KingleSystem.getSSOProperty("loginTimeout");

        int grantingTimeout;
        int serviceTimeout;
        int loginTimeout;

        // A missing or non-numeric value falls back; "abc" gives 7200.
        try {
            grantingTimeout = Integer.parseInt(grantingTimeoutString);
        } catch (NumberFormatException ex) {
            grantingTimeout = GRANTING_TIMEOUT_DEFAULT;
        } catch (NullPointerException ex) {
            grantingTimeout = GRANTING_TIMEOUT_DEFAULT;
        }

        try {
            serviceTimeout = Integer.parseInt(serviceTimeoutString);
        } catch (NumberFormatException ex) {
            serviceTimeout = SERVICE_TIMEOUT_DEFAULT;
        } catch (NullPointerException ex) {
            serviceTimeout = SERVICE_TIMEOUT_DEFAULT;
        }

        try {
            loginTimeout = Integer.parseInt(loginTimeoutString);
        } catch (NumberFormatException ex) {
            loginTimeout = LOGIN_TIMEOUT_DEFAULT;
        } catch (NullPointerException ex) {
            loginTimeout = LOGIN_TIMEOUT_DEFAULT;
        }

        // Ticket-granting and proxy-granting caches share grantingTimeout; service and proxy
        // ticket caches share serviceTimeout.
        GrantorCache tgcCache = new GrantorCache(TicketGrantingTicket.class, grantingTimeout);
        GrantorCache pgtCache = new GrantorCache(ProxyGrantingTicket.class, grantingTimeout);
        ServiceTicketCache stCache = new ServiceTicketCache(ServiceTicket.class, serviceTimeout);
        ServiceTicketCache ptCache = new ServiceTicketCache(ProxyTicket.class, serviceTimeout);
        LoginTicketCache ltCache = new LoginTicketCache(loginTimeout);
        // Other code looks these caches up by these attribute names.
        app.setAttribute("tgcCache", tgcCache);
        app.setAttribute("pgtCache", pgtCache);
        app.setAttribute("stCache", stCache);
        app.setAttribute("ptCache", ptCache);
        app.setAttribute("ltCache", ltCache);
    }

    public void contextDestroyed(ServletContextEvent sce) {
        KingleSystem.SERVER_STOP();
    }

    /**
     * Same rule as JcpServlet.getValue: null or "" gives def.
     */
    private static String getValue(String value, String def) {
        return (value == null || "".equals(value)) ? def : value;
    }
}
