package com.tallelio.query;

import java.io.Serializable;

/**
 * SQL参数节点模型
 */
public final class ParamNode implements Serializable {
    private final String queryName;
    private final String paramName;
    private final String perfix;
    private final String suffix;
    private final boolean notnull;
    private final String utype;
    private final String defaultValue;

    /**
     * ParamNode
     *
     * @param queryName  String
     * @param paramName  String
     * @param perfix     String
     * @param suffix     String
     * @param notnull    boolean
     * @param utype      String
     * @param defaultValue String
     */
    public ParamNode(String queryName, String paramName, String perfix, String suffix, boolean notnull, String utype, String defaultValue) {
        // Immutable. When an import query substitutes this parameter, perfix and suffix wrap its
        // value. notnull turns a missing value into an exception instead of an omitted
        // placeholder.
        this.queryName = queryName;
        this.paramName = paramName;
        this.perfix = perfix;
        this.suffix = suffix;
        this.notnull = notnull;
        this.utype = utype;
        this.defaultValue = defaultValue;
    }

    /**
     * getQueryName
     *
     * @return String
     */
    public String getQueryName() {
        return queryName;
    }

    /**
     * getParamName
     *
     * @return String
     */
    public String getParamName() {
        return paramName;
    }

    /**
     * getPerfix
     *
     * @return String
     */
    public String getPerfix() {
        return perfix;
    }

    /**
     * getSuffix
     *
     * @return String
     */
    public String getSuffix() {
        return suffix;
    }

    /**
     * isNotNull
     *
     * @return boolean
     */
    public boolean isNotNull() {
        return notnull;
    }

    /**
     * getType
     *
     * @return String
     */
    public String getType() {
        return utype;
    }

    /**
     * 获取默认值
     * @return String
     */
    public String getDefaultValue() {
        return defaultValue;
    }

}
