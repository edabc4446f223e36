/*
 * Holds the display settings for one sub-input entry linked to a Program: its index, title, table
 * id, render type, flags, height, control and widget ids, widget type, directory id and widget
 * size. Program.init builds one for each ctrl_subinput row, in index_id order, and stores them in
 * Program.linkProgrames. Every field is public and also has accessors, so callers can change a
 * value either way.
 */
package com.drariria.workbench.program;

public class LinkPrograme
{
  public int index = 0;
  public String title = null;
  public String tableId = null;
  /**
   * sameLevel is a String, not a boolean; Program passes the same_level column through as raw
   * text.
   */
  public String sameLevel = "false";

  public boolean notNull = false;
  public String renderType = "1";
  public String ctrlId = null;
  public String widgetId = null;
  public int height = 40;
  public boolean collapsible = false;
  public boolean collapsed = false;
  public int widgetWidth = 500;
  public int widgetHeight = 400;
  public String widgetType = "";
  public String dirId = "";

  /**
   * Parameters follow the column order of Program's ctrl_subinput and widget_base query, not the
   * field order. Every field is assigned here, so no field initialiser survives construction, and
   * for a blank widget size Program passes 0 rather than 500 or 400.
   */
  public LinkPrograme(int index, String title, String tableId, String sameLevel, String renderType, boolean notNull, boolean collapsible, boolean collapsed, int height, String ctrlId, String widgetId, String widgetType, String dirId, int widgetWidth, int widgetHeight)
  {
    this.index = index;
    this.title = title;
    this.tableId = tableId;
    this.sameLevel = sameLevel;
    this.notNull = notNull;
    this.renderType = renderType;
    this.collapsible = collapsible;
    this.collapsed = collapsed;
    this.height = height;
    this.ctrlId = ctrlId;
    this.widgetId = widgetId;
    this.widgetWidth = widgetWidth;
    this.widgetHeight = widgetHeight;
    this.widgetType = widgetType;
    this.dirId = dirId;
  }

  public String getDirId() {
    return this.dirId;
  }

  public void setDirId(String dirId) {
    this.dirId = dirId;
  }

  public boolean isNotNull() {
    return this.notNull;
  }

  public int getWidgetWidth() {
    return this.widgetWidth;
  }

  public void setWidgetWidth(int widgetWidth) {
    this.widgetWidth = widgetWidth;
  }

  public int getWidgetHeight() {
    return this.widgetHeight;
  }

  public void setWidgetHeight(int widgetHeight) {
    this.widgetHeight = widgetHeight;
  }

  public String getWidgetType() {
    return this.widgetType;
  }

  public void setWidgetType(String widgetType) {
    this.widgetType = widgetType;
  }

  public void setNotNull(boolean notNull) {
    this.notNull = notNull;
  }

  public int getIndex() {
    return this.index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public String getTitle() {
    return this.title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getTableId() {
    return this.tableId;
  }

  public void setTableId(String tableId) {
    this.tableId = tableId;
  }

  /**
   * Despite the is prefix, this returns the stored String, such as "false", not a boolean.
   */
  public String isSameLevel() {
    return this.sameLevel;
  }

  public void setSameLevel(String sameLevel) {
    this.sameLevel = sameLevel;
  }

  public String getRenderType() {
    return this.renderType;
  }

  public void setRenderType(String renderType) {
    this.renderType = renderType;
  }

  public int getHeight() {
    return this.height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public boolean isCollapsible() {
    return this.collapsible;
  }

  public void setCollapsible(boolean collapsible) {
    this.collapsible = collapsible;
  }

  public boolean isCollapsed() {
    return this.collapsed;
  }

  public void setCollapsed(boolean collapsed) {
    this.collapsed = collapsed;
  }

  public String getCtrlId() {
    return this.ctrlId;
  }

  public void setCtrlId(String ctrlId) {
    this.ctrlId = ctrlId;
  }

  public String getWidgetId() {
    return this.widgetId;
  }

  public void setWidgetId(String widgetId) {
    this.widgetId = widgetId;
  }
}
