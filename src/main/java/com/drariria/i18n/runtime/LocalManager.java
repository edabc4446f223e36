/*
 * Resolves and caches the Local for each user id, built from the user's stored language_region
 * settings or else from a system Local for a default language. getLocal fills the cache on a miss.
 * The USER_LOGIN listener from bindEvent rebuilds the Local at login, reconciles it with the
 * locale and localeSelect cookies, rewrites the cookies and session, and stores the result in the
 * same cache. clear and removeLocale evict entries so that the next lookup rebuilds them.
 */
package com.drariria.i18n.runtime;

import com.drariria.Lanbeza;
import com.drariria.i18n.I18n;
import com.drariria.i18n.Local;
import com.drariria.util.UserData;
import com.drariria.util.event.Event;
import com.drariria.util.event.Listener;
import com.drariria.util.event.SystemEvent;
import org.json.JSONException;
import org.json.JSONObject;
import com.torletor.api.core.model.User;
import com.evdedex.KingleServletRequest;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

public class LocalManager {
	protected Cache<String, Local> cache;

	protected LocalManager() {
		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		cache = cacheProvider.createCache(
				"Service.i18n.Local");
	}

	public Local getLocal(String userId, String defaultLocale) {
		if( defaultLocale==null )
			defaultLocale = I18n.getDefaultLanguage();
		// Double-checked lookup with the user's User object as the lock, so concurrent misses for
		// one user build the Local only once.
		Local loc = cache.getElement(userId);
		if (loc == null) {
			User u = User.getUser(userId);
			synchronized (u) {
				loc = cache.getElement(userId);
				if (loc == null) {
					loc = this.getUserLocal(userId, defaultLocale);
					cache.addElement(userId, loc);
					return loc;
				}
			}
		}
		return loc;
	}

	private Local getUserLocal(String userId, String defaultLocale) {
		Local loc = null;
		// user has set lang_region
		if ( UserData.has(userId, "language_region", "main") )
			try {
				// The stored JSON must hold all ten keys; a missing key throws, is caught below,
				// and leads to the default Local.
				JSONObject json = new JSONObject(UserData.get(userId,"language_region", "main"));
				String locale = json.getString("locale");
				// check whether the locale is supported
				if (I18n.isSupport(locale)) {
					// A fresh BaseLocal per user carries the user's own zone, currency and
					// formats, but it shares the Translator of the system Local for the same
					// locale.
					loc = (Local) Class.forName("com.drariria.i18n.runtime.BaseLocal").newInstance();
					String[] args = new String[] { locale,
							json.getString("timezone"),
							json.getString("currency"),
							json.getString("unitSystem"),
							json.getString("dateLong"),
							json.getString("dateShort"),
							json.getString("timeLong"),
							json.getString("timeShort"),
							json.getString("dateTimeLong"),
							json.getString("dateTimeShort") };
					loc.setAttributes(args);
					// set translator
					loc.setTranslator( I18n.getSystemLocal(locale).getTranslator() );
				} else {
					// need to delete this localeString
					UserData.delete(userId,"language_region", "main");
				}
			} catch (Exception ee) {
				ee.printStackTrace();
				loc = null;
			}
		if ( loc== null)
			loc = I18n.getSystemLocal(defaultLocale);
		return loc;
	}

	/**
	 * Registers the login listener and returns its id, which the caller needs in order to
	 * unregister it.
	 */
	public int bindEvent() {
		return SystemEvent.on("USER_LOGIN", new Listener() {
			public void handleEvent(Event event) {
				Object[] args = event.getArguments();
				Lanbeza lanbeza = (Lanbeza) args[0];
				KingleServletRequest req = lanbeza.getRequest();
				HttpSession session = req.getSession();
				// get user id
				String userId = (String) session.getAttribute("user_id");
				// getCookies returns null when the request sent no cookies, so an empty array
				// keeps the loops below simple.
				Cookie[] cookies = req.getCookies();
				if (cookies == null)
					cookies = new Cookie[0];
				// get cookie locale
				Cookie cookieLocale = null;
				for (Cookie c : cookies) {
					if (c.getName().equals("locale")) {
						cookieLocale = c;
						break;
					}
				}
				// get localeSelect
				Cookie cookieLocaleSelect = null;
				for (Cookie c : cookies) {
					if (c.getName().equals("localeSelect")) {
						cookieLocaleSelect = c;
						break;
					}
				}

				String locale = cookieLocale == null ? I18n
						.getDefaultLanguage() : cookieLocale.getValue();
				Local loc = null;
				boolean setCookie = false;
				boolean forceSet = false;
				// user has set lang_region
				if (UserData.has(userId, "language_region", "main")) {
					loc = getUserLocal(userId, locale);
					// A localeSelect cookie that differs from the stored locale means the user
					// picked a new language. The stored JSON is rewritten with that locale, the
					// cached entry is evicted and the Local is rebuilt, and forceSet makes sure
					// the cookie is written.
					if (cookieLocaleSelect != null
							&& !loc.toString().equals(cookieLocaleSelect.getValue())) {
						try {
							String locString = cookieLocaleSelect.getValue();
							JSONObject json = new JSONObject(loc.toJSONString());
							json.put("locale", locString);
							UserData.set( userId, "language_region", "main", json.toString() );
							forceSet = true;
							cache.removeElement(userId);
							loc = getUserLocal(userId,locString);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					setCookie = true;
				} else {
					loc = I18n.getSystemLocal(locale);
					// Without stored settings, the cookie is only created when the request sent
					// none.
					setCookie = cookieLocale == null;
				}
				locale = loc.toString();
				boolean need = I18n.needToTranslate(locale);
				// create cookie
				if (forceSet || (setCookie && need)) {
					cookieLocale = new Cookie("locale", locale);
					cookieLocale.setPath("/");
					cookieLocale.setDomain(KingleSystem.getSessionContext().getDomain());
					cookieLocale.setMaxAge(Integer.MAX_VALUE);
					lanbeza.getResponse().addCookie(cookieLocale);
				} else if (!need) {
					Cookie newCookie = new Cookie("locale", null);
					newCookie.setMaxAge(0);
					newCookie.setPath("/");
					lanbeza.getResponse().addCookie(newCookie);
				}
				// store locale to session
				session.setAttribute("locale", loc.toString());
				// Caches the login result so later getLocal calls for this user skip the lookup.
				cache.addElement(userId, loc);
			}
		});
	}
	public void clear(){
		cache.clear();
	}
	public void removeLocale( String userId ){
		cache.removeElement(userId);
	}
}
