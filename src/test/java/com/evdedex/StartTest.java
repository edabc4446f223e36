package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drariria.util.Password;
import com.evdedex.core.KingleSystem;
import com.torletor.api.core.model.CertManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web application's start and login chain through the real filter, JcpServlet and auth service:
 * /login/index.jcp, the login page, POST /services/rauth/user as login.html calls it, /index.jcp.
 */
public class StartTest {
    /** The seed user of schema-core.sql. */
    private static final String USER = "demo";
    private static final String PASSWORD = "demo";

    /**
     * The service host's start with the shipped config, then the web application on the same started
     * system (SERVER_START runs once per JVM; whichever comes first starts it).
     */
    @BeforeClass
    public static void start() throws Exception {
        com.evdedex.server.KingleServer.serverStartup(
                new String[]{new File("src/main/webapp/WEB-INF/kingle.xml").getAbsolutePath()});
        WebAppTestSupport.base();
    }

    private static String login(String user, String password) throws Exception {
        HttpURLConnection con = WebAppTestSupport.login(user, Password.createPassword(password));
        String body = WebAppTestSupport.body(con);
        assertEquals(body, 200, con.getResponseCode());
        return body.trim();
    }

    @Test
    public void serviceHostStartsTheConfiguredServices() throws Exception {
        KingleSystem.checkStart();
        assertEquals(Arrays.asList("objects", "i18n", "search", "任务服务"), Arrays.asList(KingleSystem.getServiceNames()));
        // The objects service loaded the users from PostgreSQL.
        assertEquals("10", CertManager.getInstance().findUserIdByName(USER));
    }

    /** The built-in names find their own built-in accounts: root is id "1", super is id "0". */
    @Test
    public void builtInUserNamesFindTheirOwnAccounts() throws Exception {
        KingleSystem.checkStart();
        assertEquals("1", CertManager.getInstance().findUserIdByName("root"));
        assertEquals("root", CertManager.getInstance().findUserByName("root").getUserName());
        assertEquals("0", CertManager.getInstance().findUserIdByName("super"));
        assertEquals("super", CertManager.getInstance().findUserByName("super").getUserName());
    }

    /** A load whose queries fail is reported and leaves no half-loaded instance behind. */
    @Test
    public void failedCertLoadLeavesNoInstance() throws Exception {
        KingleSystem.checkStart();
        // the load reuses this thread's cert link, whose aborted transaction fails every query
        EasyConnection cert = KingleSystem.getConnection("cert");
        cert.setAutoCommit(false);
        try {
            cert.query("select 1/0");
        } catch (SQLException e) {
        }
        CertManager.destroy();
        try {
            CertManager.createInstance();
            fail("the failed load is not reported");
        } catch (RuntimeException e) {
            assertNull(CertManager.getInstance());
        } finally {
            CertManager.destroy();
            CertManager.createInstance();
        }
    }

    @Test
    public void loginIndexLeadsToLoginPage() throws Exception {
        HttpURLConnection con = WebAppTestSupport.open("/login/index.jcp", null);
        String body = WebAppTestSupport.body(con);
        assertEquals(body, 200, con.getResponseCode());
        assertTrue(body, body.contains("self.location.replace(\"login.html\")"));
        con = WebAppTestSupport.open("/login/login.html", null);
        body = WebAppTestSupport.body(con);
        assertEquals(200, con.getResponseCode());
        assertTrue(body, body.contains("<script src=\"login.js\"></script>"));
        body = WebAppTestSupport.body(WebAppTestSupport.open("/login/login.js", null));
        assertTrue(body, body.contains("fetch('/services/rauth/user', { method: 'POST'"));
        body = WebAppTestSupport.body(WebAppTestSupport.open("/login/getSysConf.jcp", null));
        assertTrue(body, body.contains("\"authType\":\"md5\""));
    }

    @Test
    public void seedUserLogsInAndReachesDesktop() throws Exception {
        String sessionId = login(USER, PASSWORD);
        assertFalse(sessionId, sessionId.matches("-?\\d*"));
        HttpURLConnection con = WebAppTestSupport.open("/index.jcp", "KSESSIONID=" + sessionId);
        String body = WebAppTestSupport.body(con);
        assertEquals(body, 200, con.getResponseCode());
        assertTrue(body, body.contains("self.location.replace(\"/home/desktop.html\")"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        assertEquals("0", login(USER, "wrong"));
        assertEquals("0", login("no_such_user", PASSWORD));
        // The digest differs from the stored one in letter case only.
        HttpURLConnection con = WebAppTestSupport.login(USER, Password.createPassword(PASSWORD).toUpperCase());
        assertEquals("0", WebAppTestSupport.body(con).trim());
    }

    /** The password is taken from the posted form only, never from the URL, which servers and proxies log. */
    @Test
    public void passwordInTheQueryStringIsNotTaken() throws Exception {
        HttpURLConnection con = WebAppTestSupport.open("/services/rauth/user?userName=" + USER + "&passWd="
                + Password.createPassword(PASSWORD), null);
        String body = WebAppTestSupport.body(con);
        assertEquals(body, 405, con.getResponseCode());
    }

    @Test
    public void indexWithoutSessionGoesToLogin() throws Exception {
        HttpURLConnection con = WebAppTestSupport.open("/index.jcp", null);
        WebAppTestSupport.body(con);
        assertEquals(302, con.getResponseCode());
        assertTrue(con.getHeaderField("Location"), con.getHeaderField("Location").endsWith("/login/index.jcp"));
    }
}
