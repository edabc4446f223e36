/*
 * Typed reads over a name-to-string parameter source that subclasses supply through getParameter.
 * Empty strings count as absent: getString maps them to null, so the defaulted getters return def
 * for missing and empty values alike. getInt and getDouble pass the string and the default on to
 * Numbers.
 */
package com.evdedex.core;

import com.evdedex.EasyConnection;
import com.drariria.util.Numbers;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Map;

public abstract class KingleParameter {

    public String getString(String name) {
        String value = getParameter(name);
        return "".equals(value) ? null : value;
    }

    public String getString(String name, String def) {
        String value = getString(name);
        return value == null ? def : value;
    }

    public int getInt(String name, int def) {
        return Numbers.toInt(getString(name), def);
    }

    public double getDouble(String name, double def) {
        return Numbers.toDouble(getString(name), def);
    }

    public abstract String getParameter(String key);

    public abstract Enumeration getParameterNames();

    public abstract Map getParameterMap();


    public abstract EasyConnection getConnection(String argName) throws SQLException ;

}
