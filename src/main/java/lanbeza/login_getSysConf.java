/*
 * Returns the login page's configuration as one JSON object: title, logo, auth type, the js_debug
 * value, a new login ticket, and the language configuration for the request when the I18n service
 * is running. With from=portal it also adds "portals", an array of [id, title] pairs taken from
 * the PortalFactory.
 */
package lanbeza;

import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.i18n.I18n;
import com.drariria.sso.ticket.LoginTicketCache;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.workbench.portal.Portal;
import com.drariria.workbench.portal.PortalFactory;
import com.evdedex.core.KingleSystem;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class login_getSysConf extends KingleServlet{
	private LoginTicketCache ltCache;
	private ServletContext app;
	/**
	 * Must run before doGet, since ltCache comes from the servlet context attribute "ltCache" and
	 * addTicket is called on it.
	 */
	public void init(ServletConfig config) throws ServletException{
		app = config.getServletContext();
		ltCache = (LoginTicketCache)app.getAttribute("ltCache");
	}
	public void doGet(Lanbeza lanbeza){
		try{
			String from = lanbeza.getStr("from");
			JSONObject sysConfigJSON = new JSONObject();
			// Only the exact value "portal" adds the portal list; any other value leaves it out.
			if(from.equals("portal")){
				PortalFactory PF = PortalFactory.getInstance();
				Portal[] portals = PF.getPCPoratl();
				JSONArray jarr = new JSONArray();
				for(int i=0;i<portals.length;i++){
					JSONArray row = new JSONArray();
					row.put(portals[i].getPortalId());
					row.put(portals[i].getPortalTitle());
					jarr.put(row);
				}
				sysConfigJSON.put("portals", jarr);
			}
			String jsDebug =(String) KingleSystem.getProperty("js_debug");
			String title = KingleSystem.getApplicationTitle();
			String authType = KingleSystem.getAuthType();
			String logo = KingleSystem.getApplicationLogo();
			// Every call adds a new ticket to the shared cache, and that ticket is returned to the
			// page as "lt".
			String lt = ltCache.addTicket();
			sysConfigJSON.put("success", true);
			sysConfigJSON.put("logo", logo);
			sysConfigJSON.put("jsDebug", jsDebug);
			sysConfigJSON.put("title", title);
			sysConfigJSON.put("authType", authType);
			sysConfigJSON.put("lt", lt);
			if (I18n.isServiceStarted()) {
				sysConfigJSON.put("lang", I18n.getI18nConfig(lanbeza.getRequest()));
			}
			lanbeza.print(sysConfigJSON);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
}
