/*
 * Checks whether the caller's session, found through the session-id cookie, is still usable, and
 * answers 401 when there is no such session, it has no user id, or it has timed out. A valid POST
 * refreshes the session's access time, while a GET leaves the session untouched, so a client can
 * probe without extending it. A valid session gets an empty response.
 */
package lanbeza;

import com.drariria.KingleServlet;
import com.evdedex.KingleServletRequest;
import com.evdedex.KingleServletResponse;
import com.evdedex.core.KingleSession;
import com.evdedex.core.KingleSystem;
import com.evdedex.core.SessionUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class login_PlatformTimeoutChecker extends KingleServlet {

	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		//当前session
		KingleSession session = null;
		//请求server
		KingleServletRequest request = (KingleServletRequest)req;
		//从cookie中获得sessionId
		String sessionId = SessionUtil.getSessionIdFromCookie(request);
		// Without a cookie, session stays null and the request gets 401.
		if(sessionId != null) {
			//通过sessionId 获得session
			session = KingleSystem.getSessionContext().getSession(sessionId);
		}
		//判断session是否能正确被获得
		if(session == null || session.getUserId() == null || session.isTimeout()) {
			((KingleServletResponse)res).sendError(HttpServletResponse.SC_UNAUTHORIZED, "");
		}
		else {
			//判断数据是否是POST方式，如果是的话刷新session时间
			if(request.getMethod().equals("POST")) {
				session.access();
			}
		}
	}

}
