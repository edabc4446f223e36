/*
 * Holds process-wide static settings for the notifier: a configurator, a configured flag, locale,
 * time zone and three lazily built date formatters, plus helpers for system properties and the
 * class loader. Locale and time zone default to the JVM values on first read, and the formatters
 * take both when first built, so setLocale discards them to force a rebuild while setTimeZone
 * updates the existing ones in place.
 */
package com.drariria.notifier.util;

import com.drariria.notifier.NotifierManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.logging.Log;

/**
 * Global utilities that include common utilities.
 */

public class GlobalUtils {

    private static ClassLoaderUtil classLoader = null;
    private static Configurator configurator = null;
    private static boolean isConfigured = false;
    private static Locale locale = null;
    private static TimeZone timeZone = null;
    private static DateFormat dateFormat = null;
    private static DateFormat dateTimeFormat = null;
    private static DateFormat timeFormat = null;
    /**
     * Passed to ClassLoaderUtil as the object whose class loader is the fallback when the thread
     * has no context loader.
     */
    private static NotifierManager notifyManager = NotifierManager.getInstance();
    private static Log logger;

    public static ClassLoader getContextClassLoader() {
        if (classLoader == null) {
        	classLoader = new ClassLoaderUtil(notifyManager);
        }
        return classLoader.getContextClassLoader();
    }

    /**
     * Get system property value. Swallow all possible exceptions.
     *
     * @param key
     * @return
     */
    public static String getSystemProperty(String key) {
        String value = null;
        // Any Throwable from the lookup, such as a SecurityException, is printed and null is
        // returned, so callers see a denied property as an unset one.
        try {
            value = System.getProperty(key);
        } catch (Throwable t) {
            //System.err -- logger not available
            t.printStackTrace();
        }
        return value;
    }

    public static String getSystemProperty(String key, String defaultValue) {
        String value = getSystemProperty(key);
        // Only null falls back to the default; a property set to an empty string is returned as
        // is.
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    public static Configurator getConfigurator() {
        return configurator;
    }

    public static void setConfigurator(Configurator configurator) {
        GlobalUtils.configurator = configurator;
    }

    public static Locale getLocale() {
        // Passing null to setLocale makes the next call fall back to the JVM default again.
        if (locale == null) {
            //use default locale
            locale = Locale.getDefault();
        }
        return locale;
    }

    public static void setLocale(Locale locale) {
        GlobalUtils.locale = locale;
        //Reset all formatter
        timeFormat = null;
        dateFormat = null;
        dateTimeFormat = null;
    }

    /**
     * Formatters are built lazily and shared; formatting is synchronized since DateFormat is not
     * thread-safe.
     */
    public static synchronized String formatDate(Date date) {
        // Built in MEDIUM style for the current locale and zone; a later locale change only takes
        // effect because setLocale nulls this field.
        if (dateFormat == null) {
            dateFormat =
                DateFormat.getDateInstance(DateFormat.MEDIUM, getLocale());
            dateFormat.setTimeZone(getTimeZone());
        }
        return dateFormat.format(date);
    }

    public static synchronized String formatDateTime(Date date) {
         if (dateTimeFormat == null) {
             dateTimeFormat =
                 DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, getLocale());
            dateTimeFormat.setTimeZone(getTimeZone());
         }
         return dateTimeFormat.format(date);
     }


    public static synchronized String formatTime(Date date) {
        if (timeFormat == null) {
            timeFormat =
                DateFormat.getTimeInstance(DateFormat.SHORT, getLocale());
            timeFormat.setTimeZone(getTimeZone());
        }
        return timeFormat.format(date);
    }

    public static TimeZone getTimeZone() {
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }
        return timeZone;
    }

    public static void setTimeZone(TimeZone tz) {
        timeZone = tz;
        // Existing formatters are kept and given the new zone rather than rebuilt; formatters not
        // yet built get the zone from getTimeZone when first created.
        if (timeFormat != null) {
            timeFormat.setTimeZone(tz);
        }
        if (dateFormat != null) {
            dateFormat.setTimeZone(tz);
        }
        if (dateTimeFormat != null) {
            dateTimeFormat.setTimeZone(tz);
        }
    }

    public static boolean isConfigured() {
        return isConfigured;
    }

    public static void setConfigured(boolean isConfigured) {
        GlobalUtils.isConfigured = isConfigured;
    }

}
