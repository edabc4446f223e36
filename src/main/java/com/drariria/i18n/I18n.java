/*
 * Holds the process-wide i18n state in static fields and decides which Local object answers for a
 * locale string, a user, a session or the current thread. loadService fills the parallel
 * supported-locale arrays, the flags, the cached language-list JSON and the thread-local slot from
 * an I18NService. Passing null to loadService clears that state, and while no service is loaded
 * most lookups return the shared echo Local. Locale strings are normalised by formatLocale, which
 * getSystemLocal, detectClientLanguage and getI18nConfig all route through. setThreadLocal only
 * works once a service is loaded, because the slot is null before that.
 */
package com.drariria.i18n;

import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.util.json.JSONPart;
import com.evdedex.KingleServletRequest;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * I18n类. 这是I18n系统使用的全局变量和输入输出方法
 */
public class I18n {
	/**
	 * Captured once when the class loads; the TimeZone.setDefault call in updateI18nDefaultSetting
	 * does not change this field.
	 */
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	
	/** 开发地区代码locale, 一般是中文zh_CN。 */
	private static String developLanguage = "zh_CN";
	/** 系统默认回应地区代码locale, 一般是中文zh_CN。 */
	private static String defaultLanguage = "zh_CN";

	/** 是否自动检测客户端语言环境。 */
	private static boolean autodetect = false;
	/** I18n输出实时服务。 */
	private static I18NService service = null;

	/** 所有支持的语言。 */
	private static String supportedLocales[];
	/** 所有支持的语言对象。 */
	private static Local supportedLocals[];
	/** 缓存要传递到I18n配置中的Json支持数据。 */
	private static String supportedJson[];

	/** 线程副本数据。 */
	private static ThreadLocal<Local> threadLocal;

	/** 是否在开发语言下也要翻译。 */
	private static boolean translateDevelopLanguage = false;

	/**
	 * True only when a service is loaded and that service reports itself started.
	 */
	public static boolean isServiceStarted(){
		return service!=null && service.isStarted();
	}
	/**
	 * 输入地区名，获得对应的地区Local对象。（不使用线程变量专用）
	 * 
	 * @param locale
	 *            System standard locale format string, like this: zh_CN.
	 * @return If can find this locale, return it's Local object, otherwise
	 *         return null value.
	 */
	public static Local getSystemLocal(String locale) {
		// With no service the arrays are null, so echo is returned for any input before they would
		// be read.
		if (service == null)
			return echo;
		
		if (locale == null)
			locale = defaultLanguage;

		// An exact match is tried first; only on a miss is the trimmed string normalised, e.g. "
		// zh-cn" becomes "zh_CN". formatLocale can fall back to defaultLanguage, so the result is
		// null only when that default is not among the supported locales.
		Local l = findLocale(locale);
		if (l != null)
			return l;

		l = findLocale(formatLocale(locale.trim()));
		return l;
	}

	/**
	 * 精确查找，仅限于参数就是满足格式的地区（zh_CN)，或者返回null。
	 * @param locale 地区名称
	 * @return 如果没有该local，则返回null。
	 */
	private static Local findLocale(String locale) {
		// supportedLocales and supportedLocals are parallel arrays built in loadService, so index
		// i in one names the Local at index i in the other. A loaded service and a non-null locale
		// are required.
		for (int i = 0; i < supportedLocales.length; i++)
			if (locale.equals(supportedLocales[i]))
				return supportedLocals[i];
		return null;
	}

	
	/**
	 * Declared after defaultLanguage, so the static block below sees "zh_CN";
	 * updateI18nDefaultSetting later resets the echo's attributes.
	 */
	private static Echo echo = new Echo();
	static {
		echo.setAttributes(new String[]{defaultLanguage});
	}
	public static Local getEcho(){
		return echo;
	}
	public static Translator getEchoTranslator(){
		return echo.dumb;
	}
	/**
	 * 根据系统locale获得对应的Local对象。（不使用线程变量专用）
	 * 
	 * @param locale
	 *            系统locale, 比如zh_CN.
	 * @return 如果支持对应的locale，那么返回locale，否则返回null。
	 */
	public static Local getSystemLocal(Locale locale) {
		// The Locale must be non-null; for example, new Locale("zh","CN") becomes "zh_CN" before
		// lookup.
		return I18n.getSystemLocal(formatLocale(locale));
	}

	/**
	 * 根据会话中的客户端i18n设置获得对应的Local对象
	 * 
	 * @param lanbeza 请求处理对象
	 * @return 会话中客户端i18n对应的locale的Local对象
	 */
	public static Local getLocal(Lanbeza lanbeza) {
		HttpSession session = lanbeza.getSession();
		String userId = session.getString("user_id");
		// Sessions without a user_id resolve the session's "locale" through the supported list.
		// Logged-in users go to the service's per-user lookup, which yields echo when no service
		// is loaded.
		if (userId == null) {
			return getSystemLocal(session.getString("locale"));
		} else {
			return I18n.getLocal(userId, session.getString("locale"));
		}
	}

	/**
	 * 获取线程变量中的Local对象。
	 * 
	 * @return 获取线程变量中设置的Local对象。 如果没有设置，返回默认语言对应的Local对象。
	 */
	public static Local getLocal() {
		if(service==null) return echo;
		
		// A Local set by setThreadLocal takes priority; otherwise the default language's Local is
		// used, which may be null if that language is unsupported.
		Local loc = threadLocal.get();
		if (loc == null) {
			loc = getSystemLocal(defaultLanguage);
		}
		return loc;
	}

	/**
	 * 使用默认语言得到userId对应的Local对象。
	 * 
	 * @param userId
	 *            用户ID
	 * @return userId对应的Local对象
	 */
	public static Local getLocal(String userId) {
		return I18n.getLocal(userId, defaultLanguage);
	}

	/**
	 * 通过userId获取对应Local。
	 * 
	 * @param userId
	 *            用户ID
	 * @param userLanguage
	 *            用户选定的locale。
	 * @return 返回对应用户的Local对象。
	 */
	public static Local getLocal(String userId, String userLanguage) {
		return service==null?echo:service.getLocal(userId, userLanguage);
	}

	/**
	 * 得到开发国家的代码.
	 * 
	 * @return 开发期间的国家代码.
	 */
	public static String getDevelopLanguage() {
		return developLanguage;
	}

	/**
	 * 得到本地默认地区代码.
	 * 
	 * @return 本地默认地区代码
	 */
	public static String getDefaultLanguage() {
		return defaultLanguage;
	}

	/**
	 * 某个地区是否被支持.
	 * 
	 * @param locale
	 *            地区字串，比如zh_CN.
	 * @return 如果该字串对应地区得到支持，返回true， 否则返回false.
	 */
	public static boolean isSupport(String locale) {
		if (service == null)
			return false;

		for (int i = 0; i < supportedLocales.length; i++)
			if (locale.equals(supportedLocales[i]))
				return true;
		return false;
	}

	/**
	 * 重新加载I18n输出服务
	 * 
	 * @param iservice
	 *            i18n输出服务
	 */
	public static void loadService(I18NService iservice) {
		// Null clears the service state, but developLanguage, defaultLanguage and
		// translateDevelopLanguage keep their last values. threadLocal also becomes null, so
		// setThreadLocal must not be called until a service is loaded again.
		if (iservice == null) {
			service = null;
			supportedLocales = null;
			supportedLocals = null;
			supportedJson = null;
			autodetect = false;
			threadLocal = null;
			return;
		}
		
		service = iservice;
		defaultLanguage = iservice.getDefaultLanguage();
		String timezone = iservice.getAttribute("default-timezone");
		// The JVM default locale is changed only when it differs from the service default. For
		// example, a JVM on en_US with a service default of zh_CN calls Locale.setDefault for
		// zh_CN; a matching locale with no timezone attribute skips the call entirely.
		boolean sameLocale = Locale.getDefault().toString().equals(defaultLanguage);
		if (timezone != null || !sameLocale) {
			updateI18nDefaultSetting(sameLocale?null:defaultLanguage, timezone);
		}

		developLanguage = iservice.getDevelopLanguage();
		supportedLocals = iservice.getSupportLanguages();
		supportedLocales = new String[supportedLocals.length];
		supportedJson = new String[supportedLocals.length];
		String auto = iservice.getAttribute("auto-detect");
		// Auto-detection is on when the attribute is absent, while translate-develop-language is
		// off unless it is exactly "true".
		autodetect = auto == null || auto.equals("true");
		auto = iservice.getAttribute("translate-develop-language");
		translateDevelopLanguage = auto != null && auto.equals("true");
		// A new ThreadLocal drops every Local set under the previous service.
		threadLocal = new ThreadLocal<Local>();

		// For each supported locale i, a JSON array listing every supported locale, with names
		// shown in locale i's language, is cached in supportedJson[i]. That takes n×n entries.
		// Each text reads "<language>--<country>(<language in its own tongue>)".
		for (int i = 0; i < supportedLocals.length; i++) {
			Locale main = supportedLocals[i].getLocale();
			supportedLocales[i] = supportedLocals[i].toString();

			StringBuilder sb = new StringBuilder(
					supportedLocals.length * 30);
			sb.append("[");
			for (int j = 0; j < supportedLocals.length; j++) {
				Locale sub = supportedLocals[j].getLocale();
				JSONPart json = new JSONPart(30);

				json.join("value", sub.toString());
				json.join("text", sub.getDisplayLanguage(main) + "--"
						+ sub.getDisplayCountry(main) + "("
						+ sub.getDisplayLanguage(sub) + ")");

				// sb already holds "[", so a length above 1 means an entry was written and a comma
				// is needed.
				if (sb.length() > 1) {
					sb.append(",");
				}
				sb.append(json.toJSONString());
			}
			sb.append("]");
			supportedJson[i] = sb.toString();
		}
	}

	/**
	 * 根据用户配置的系统参数修改默认地区和时区
	 */
	public static void updateI18nDefaultSetting(String defaultLanguage, String timezone) {
		// A null language leaves the JVM locale unchanged, and echo keeps the current default
		// language.
		if (defaultLanguage != null) {
			// toLocale needs at least "xx_YY", five characters.
			Locale.setDefault(I18n.toLocale(defaultLanguage));
		}
		if (timezone != null) TimeZone.setDefault(TimeZone.getTimeZone(timezone));
		// The parameter shadows the static field, hence the I18n. qualifier for the fallback.
		echo.setAttributes(new String[]{defaultLanguage != null ? defaultLanguage : I18n.defaultLanguage});
	}

	/**
	 * 将地区字串(比如：zh-cn、zh_CN_xxx)规范化为系统支持的地区格式。<br>
	 * 先规范为xx_YY格式，若不支持，则按主语言、再按地区模糊匹配，最后取默认语言。
	 * 
	 * @param locale
	 *            地区字串
	 * @return 支持的地区字串
	 */
	public static String formatLocale(String locale) {
		if (locale == null)
			return defaultLanguage;

		int len = locale.length();

		// Anything shorter than two characters cannot supply a language code.
		if (len < 2)
			return defaultLanguage;

		/* 如果已经满足要求，则保持不动 */
		if (len == 5 && isSupport(locale))
			return locale;

		/* 修复第二个字母后面的误用 */
		if (len > 4) {
			// Keeps characters 0–1 lowercased and 3–4 uppercased, dropping the separator and any
			// tail. For example, "zh-cn" becomes "zh_CN" and "en_US_POSIX" becomes "en_US". An
			// unsupported five-character input is also rewritten here.
			locale = locale.substring(0, 2).toLowerCase() + "_"
					+ locale.substring(3, 5).toUpperCase();
			if (isSupport(locale))
				return locale;
			len = 5; /* 修复成5 */
		}

		/* 进入模糊搜索算法 */
		if (service != null) {
			/* 主语言 */
			String lang = locale.substring(0, 2).toLowerCase();
			// The first supported locale with the same language wins, so the order from
			// getSupportLanguages matters. For example, "zh_TW" against [en_US, zh_CN] returns
			// "zh_CN".
			for (String s : supportedLocales) {
				if (s.startsWith(lang))
					return s;
			}

			/* 扩展语言 */
			String region = locale.substring(len - 2, len).toUpperCase();
			// This matches on region only when no language matched; "fr_CN" against [en_US, zh_CN]
			// returns "zh_CN". For three- or four-character input, the last two original
			// characters are used.
			for (String s : supportedLocales) {
				if (s.endsWith(region))
					return s;
			}
		}

		/* 如果实在不幸，仅取默认语言 */
		return defaultLanguage;
	}

	/**
	 * 根据地区对象获得支持的地区字串。
	 * 
	 * @param locale
	 *            地区对象。
	 * @return 支持的地区字串。
	 */
	public static String formatLocale(Locale locale) {
		return formatLocale(locale.toString());
	}

	/**
	 * 根据浏览器http请求解析用户首选系统环境。
	 * 
	 * @param req
	 *            浏览器http请求。
	 * @return 从请求信息中解析得到的用户系统环境。
	 */
	public static String detectClientLanguage(HttpServletRequest req) {
		if (!autodetect)
			return defaultLanguage;
		String lang = req.getHeader("Accept-Language");
		if (lang == null)
			return defaultLanguage;
		// Only the first comma-separated entry is kept. For example, "en-US,en;q=0.9" leaves
		// "en-US", and formatLocale turns it into "en_US".
		int pos = lang.indexOf(',');
		/* 取第一个 */
		if (pos != -1) {
			lang = lang.substring(0, pos);
		}
		/* 去掉类型 */
		pos = lang.indexOf(':');
		if (pos != -1) {
			lang = lang.substring(0, pos);
		}
		return formatLocale(lang);
	}

	/**
	 * 得到是否自动检探浏览器环境。
	 * 
	 * @return 是否自动检探浏览器环境。
	 */
	public static boolean isAutodetectClientLanguage() {
		return autodetect;
	}

	/**
	 * 是否需要翻译
	 * 
	 * @param locale
	 *            语言环境名称
	 * @return 这个语言环境是否需要翻译
	 */
	public static boolean needToTranslate(String locale) {
		// Assuming develop language zh_CN with the flag off, "zh_CN" gives false and "en_US" gives
		// true.
		return service!=null && locale != null && (translateDevelopLanguage || !locale.equals(developLanguage));
	}

	public static I18NService getService() {
		return service;
	}

	/**
	 * 获得系统当前支持的所有地区并以Json格式返回。
	 * 
	 * @param locale
	 *            当前locale
	 * @return 所有支持的地区组成的Json数据
	 */

	public static String getSupportedLocales(String locale) {
		// Requires a loaded service and a non-null locale; an unmatched locale gets the literal
		// "{}".
		for (int i = 0; i < supportedLocales.length; i++) {
			if (locale.equals(supportedLocales[i])) {
				return supportedJson[i];
			}
		}
		return "{}";
	}

	/**
	 * 用于javascript文件的预处理。如果当前目录下有子目录lang，则加入加载该目录语言包的语句。
	 * 
	 * @param libPath js库根目录
	 * @param src 源文件
	 * @param content javascript文档内容
	 */
	public static void jsPreprocessing(String libPath, File src,
			StringBuffer content) {
		if(service==null) return;
		
		File lang = new File(src.getParent() + File.separator + "lang");
		if (lang.exists()) {
			/* 语言文件和资源名称约定 */
			content.append("Ext.i18n.loadLanguagePackage('");
			// Turns the source directory, relative to libPath, into a dotted name: with libPath
			// "/js" and parent "/js/app/grid", the result is "app.grid". The +1 skips the
			// separator, so the parent must lie under libPath.
			content.append(src.getParent().substring(libPath.length() + 1)
					.replace(File.separatorChar, '.'));
			content.append("');");
		}
	}

	public static Locale toLocale(String locale) {
		// Language comes from characters 0–1 and country from 3–4; shorter input throws
		// StringIndexOutOfBoundsException.
		return new Locale(locale.substring(0, 2), locale.substring(3, 5));
	}

	public static JSONPart getI18nConfig(KingleServletRequest request) {
		String cur = null;
		JSONPart lang = new JSONPart();
		Cookie[] cs = request.getCookies();
		if (cs != null) {
			for (Cookie c : request.getCookies()) {
				// The first cookie named "locale" wins.
				if (c.getName().equals("locale")) {
					cur = c.getValue();
					break;
				}
			}
		}

		// The header is consulted only when auto-detect is on and no cookie was found. Otherwise
		// the cookie value is normalised, and a null value becomes defaultLanguage.
		if (I18n.isAutodetectClientLanguage() && cur == null) {
			cur = I18n.detectClientLanguage(request);
		} else {
			cur = I18n.formatLocale(cur);
		}

		lang.join("currentLanguage", cur);
		lang.join("needToTranslate", I18n.needToTranslate(cur));

		lang.append("languages", I18n.getSupportedLocales(cur));
		return lang;
	}

	/**
	 * 当前线程多语言设置
	 * @param local
	 */
	public static void setThreadLocal(Local local) {
		// Sets what getLocal() returns on this thread; it stays until replaced or until
		// loadService installs a new ThreadLocal.
		I18n.threadLocal.set(local);		
	}
}
