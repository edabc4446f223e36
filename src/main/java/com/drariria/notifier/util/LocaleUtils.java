/*
 * Looks up display strings, either from a fixed built-in table or from a resource bundle, using
 * the global locale when none is given.
 */
package com.drariria.notifier.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;

/**
 * All static methods.
 *
 */

public class LocaleUtils {

    private static Log logger = LogUtils.getLogger(LocaleUtils.class);

    private LocaleUtils() {
    }

    /**
     * Convenience method
     *
     * @param key
     * @return
     */
    public static String getLocalizedString(String key) {
        GlobalUtils.getLocale();
        // The table holds only these two keys and is rebuilt on each call; any other key makes get
        // return null, so toString throws NullPointerException.
        HashMap map = new HashMap();
        map.put("title","通知系统");
        map.put("message.confirm.reply", "<系统自动消息>  请回复冒号后面的数字已表明您已经收到此消息：");
        return map.get(key).toString();
    }

    public static String getLocalizedString(String key, Locale locale, ResourceBundle resourceBundle) {
        // The locale is only used in the warning text below; the lookup itself goes through the
        // given bundle.
        if (locale == null)
            locale = GlobalUtils.getLocale();
        if (key == null)
            throw new NullPointerException("Key cannot be null");

        String value = null;
        try {
            value = resourceBundle.getString(key);
        }
        catch (MissingResourceException mre) {
            //treat as a warning
            if (logger.isWarnEnabled()) {
                logger.warn("[Notify4b] Missing resource for key: " + key +
                            " in locale " + locale.toString());
            }
            // A missing key yields an empty string instead of an exception.
            value = "";
        }
        return value;
    }

    public static ResourceBundle getResouceBundle(String baseName,
        Locale locale) {
        return ResourceBundle.getBundle(baseName, locale);
    }
}
