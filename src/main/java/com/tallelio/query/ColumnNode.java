/*
 * Immutable, serializable description of one column in a custom query: the query it belongs to,
 * the column name, a point value and an ordering number, all fixed by the constructor and exposed
 * only through getters.
 */
package com.tallelio.query;

import java.io.Serializable;

/**
 * 自定义查询列节点
 */
public final class ColumnNode implements Serializable {
    private final String queryName;
    private final String columnName;
    private final String point;
    private final int order;

    public ColumnNode(String queryName, String columnName, String point, int order) {
        this.queryName = queryName;
        this.columnName = columnName;
        this.point = point;
        this.order = order;
    }

    public String getQueryName() {
        return queryName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getPoint() {
        return point;
    }

    public int getOrder() {
        return order;
    }

}
