/*
 * Column contract extended with combine state, the owning widget and tab, a sign constraint name
 * and the target row.
 */
package com.drariria.ui.core.utils;

import com.drariria.database.Column;

public interface ICombineValueColumn extends Column {
    public boolean isCombine();

    public String getWidgetId();

    public String getSignConstraintName();

    public void setTargetRow(int row);

    public String getSignTab();

    public void setCombineState(String widgetID, String tabID, boolean isEqual);
}
