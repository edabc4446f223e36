/*
 * Configures the i18n service from a parameter map, builds the list of supported Locals from the
 * database at start, and ties per-user locale caching to session and login events. startService
 * reads each row of i18n_language into a BaseLocal with its own BaseTranslator and adds the
 * develop language from i18n_template when it is missing. It then registers the event listeners
 * and hands the service to I18n. stopService removes those registrations, and restart runs stop
 * and then start.
 */
package com.drariria.i18n.runtime;

import com.drariria.Connection;
import com.drariria.i18n.Echo;
import com.drariria.i18n.I18NService;
import com.drariria.i18n.I18n;
import com.drariria.i18n.Local;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.event.Event;
import com.drariria.util.event.Listener;
import com.drariria.util.event.SystemEvent;
import com.drariria.workbench.ObjectManager;

import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Element;

public class Service extends I18NService {
	private String developLanguage = "zh_CN";
	private String defaultLanguage = "zh_CN";
	private Local[] supportLocals;
	private LocalManager lm;
	private int removeLocalCacheEventId,initUserLocalObjectEventId;
	private Map<?, ?> params;

	public Service(Map<?, ?> map) {
		// develop-language falls back to "zh_CN", and default-language falls back to the develop
		// language rather than to a fixed value.
		developLanguage = map.containsKey("develop-language") ? map
				.get("develop-language").toString() : "zh_CN";
		defaultLanguage = map.containsKey("default-language") ? map
				.get("default-language").toString() : developLanguage;
		params = map;
		lm = new LocalManager();
	}

	@Override
	public String getAttribute(String key) {
		Object value = params.get(key);
		return value == null ? null : value.toString();
	}

	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	public String getDevelopLanguage() {
		return developLanguage;
	}

	public Element getConfig() {
		return null;
	}

	public void startService() {
		Param param = new Param();
		try {
			boolean addedDevelopLanguage = false;
			Connection conPlat = ObjectManager.getConnection("plat");
			param.put( "plat", conPlat );
			param.put( "cert", ObjectManager.getConnection("cert") );
			// Each row has ten columns in the order setAttributes expects, so the date patterns
			// are copied too.
			String[][] langs = conPlat.get(
					"select locale,timezone,currency,unit_system,date_long,date_short,time_long,time_short,date_time_long,date_time_short from $[plat].i18n_language"
					, null );
			ArrayList<Local> al = new ArrayList<Local>();
			for (String[] row : langs) {
				Local l = new BaseLocal();
				if( row[0].equals(developLanguage) )
					addedDevelopLanguage = true;
				l.setAttributes(row);
				Translator t = new BaseTranslator(l.toString());
				// load the "static text dictionary"
				t.loadDictionary(param, "table:all");
				// set translator
				l.setTranslator(t);
				al.add(l);
			}
			if( !addedDevelopLanguage ){
				// Only the exact string "true" turns on translation of the develop language;
				// otherwise it gets an Echo and no translator is set.
				String auto = getAttribute("translate-develop-language");
				boolean transDev = auto!=null && auto.equals("true");
				//添加一个template语言
				String[] row = conPlat.getRow("select locale,timezone,currency,unit_system,date_long,date_short,time_long,time_short,date_time_long,date_time_short from $[plat].i18n_template where locale=?"
							,new String[]{developLanguage} );
				Local l = transDev? new BaseLocal():new Echo();
				l.setAttributes(row);
				if( transDev ){
					Translator t = new BaseTranslator(l.toString());
					t.loadDictionary(param, "table:all");
					l.setTranslator(t);
				}
				al.add(l);
			}
			// If any step above throws, the stack trace is printed and supportLocals keeps its
			// previous value, which is null on a first start; the finally block closes both
			// connections either way.
			supportLocals = al.toArray(new Local[al.size()]);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			param.closeAllConnection();
		}
		
		this.removeLocalCacheEventId = SystemEvent.on("SESSION_DESTROY",
				new Listener() {
					public void handleEvent(Event event) {
						Object[] args = event.getArguments();
						// The destroyed session's user id is read from args[1]; removing it makes
						// the next getLocal rebuild the Local.
						String usrId = (String) args[1];
						lm.removeLocale(usrId);
					}
				});
		// The listener ids are kept so that stopService can unregister exactly these two
		// listeners.
		this.initUserLocalObjectEventId = lm.bindEvent();
		I18n.loadService(this);
	}

	public Local[] getSupportLanguages() {
		return supportLocals;
	}

	public void stopService() {
		this.lm.clear();
		SystemEvent.un("SESSION_DESTROY", this.removeLocalCacheEventId);
		SystemEvent.un("USER_LOGIN", this.initUserLocalObjectEventId);
		I18n.loadService(null);
	}

	public Local getLocal(String userId, String userLanguage) {
		return lm.getLocal(userId, userLanguage);
	}

	@Override
	public void restart() {
		this.stopService();
		this.startService();		
	}

	@Override
	public void setLocal(String userId, Local local) {
		lm.cache.setAttribute(userId, local);		
	}
}
